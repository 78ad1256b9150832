package net.zenvevan.ifamily.data;

/**
 * A member's use of one help level: free uses in total and used, the price of a paid use, and how
 * long a doctor takes to answer.
 */
public class ServiceLevelUsage {
    private int level;
    private String name;
    private int total;
    private int used;
    private double price;
    private int waitMinutes;

    public ServiceLevelUsage(int level, String name, int total, int used, double price, int waitMinutes) {
        this.level = level;
        this.name = name;
        this.total = total;
        this.used = used;
        this.price = price;
        this.waitMinutes = waitMinutes;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public int getTotal() {
        return total;
    }

    public int getUsed() {
        return used;
    }

    public double getPrice() {
        return price;
    }

    public int getWaitMinutes() {
        return waitMinutes;
    }
}
