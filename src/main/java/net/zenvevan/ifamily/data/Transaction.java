package net.zenvevan.ifamily.data;

/**
 * One line of the balance history: amount, what it was for, and the date ("yyyy-MM-dd ...").
 */
public class Transaction {
    private double amount;
    private String name;
    private String date;

    public Transaction(double amount, String name, String date) {
        this.amount = amount;
        this.name = name;
        this.date = date;
    }

    public double getAmount() {
        return amount;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }
}
