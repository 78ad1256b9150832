package net.zenvevan.ifamily.data;

/**
 * The free-text row of the medical-history list; name holds the text.
 */
public class HealthTextItem extends IdName {

    public HealthTextItem(int id, String name) {
        super(id, name);
    }
}
