package net.zenvevan.ifamily.data;

/**
 * One option of a medical-history category; isSet when the member has it.
 */
public class HealthCategoryItem extends IdName {
    public boolean isSet;

    public HealthCategoryItem(int id, String name) {
        super(id, name);
    }
}
