package net.zenvevan.ifamily.data;

/**
 * A row of the medical-history list: a server id and its text.
 */
public class IdName {
    public int id;
    public String name;

    public IdName(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
