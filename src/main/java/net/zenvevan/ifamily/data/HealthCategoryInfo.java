package net.zenvevan.ifamily.data;

import java.util.Vector;

/**
 * A medical-history category and its options.
 */
public class HealthCategoryInfo extends IdName {
    public Vector<HealthCategoryItem> items = new Vector<HealthCategoryItem>();

    public HealthCategoryInfo(int id, String name) {
        super(id, name);
    }
}
