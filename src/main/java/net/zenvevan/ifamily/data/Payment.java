/*
 * Holds five integer payment fields that the constructor sets once; the fields are
 * package-private, so other classes in this package can also read or change them directly.
 */
package net.zenvevan.ifamily.data;

public class Payment {

	int amount;
    int description;
    int orderId;
    int reason;
    int type;

	public Payment(int amount, int description, int orderId, int reason, int type) {
		this.amount = amount;
        this.description = description;
        this.orderId = orderId;
        this.reason = reason;
        this.type = type;
	}

	public int getAmount() {
		return amount;
	}

    public int getDescription() {
        return description;
    }

    public int getOrderId() {
        return orderId;
    }

    public int getReason() {
        return reason;
    }

    public int getType() {
        return type;
    }
}
