/*
 * Summary of one record for a member: the ids, type, time and health level are fixed at
 * construction, while a selected flag, starting false, can be toggled afterwards.
 */
package net.zenvevan.ifamily.data;

public class UserDataSummary {
    /**
     * Private, unlike the protected fields below, so subclasses can reach id only through getId.
     */
    private int id;
    protected int memberId;
    protected int rec_id;
    protected int type;
    protected String dateTime;
    protected int healthLevel;
    /**
     * Not a constructor parameter, so every new instance begins unselected.
     */
    protected boolean selected = false;

    public UserDataSummary(int id, int memberId, int rec_id,
                           int type, String dateTime, int healthLevel) {
        this.memberId = memberId;
        this.rec_id = rec_id;
        this.type = type;
        this.dateTime = dateTime;
        this.healthLevel = healthLevel;
        this.id = id;
    }

    public int getMemberId() {
        return memberId;
    }

    public int getRec_id() {
        return rec_id;
    }

    public int getType() {
        return type;
    }

    public String getDateTime() {
        return dateTime;
    }

    public int getHealthLevel() {
        return healthLevel;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getId() {
        return id;
    }
}
