/*
 * Flat view of one service with member, level, doctor, price, months and expiry; most fields are
 * set only in the constructor, while expiry, active state, member name and doctor level can be
 * changed later through setters.
 */
package net.zenvevan.ifamily.data;

/**
 * simple service contract without detail information
 */
public class ServiceSimple {

    private int id;
    private String memberName;
    private String expires_on;
    private String levelName;
    private boolean isActive;
    private double price;
    private int months;
    private int level;
    private String doctorName;
    private int doctorLevel;

    public void setExpires_on(String expires_on) {
        this.expires_on = expires_on;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public double getPrice() {
        return price;
    }

    public int getMonths() {
        return months;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * isActive arrives as an int and becomes true only for exactly 1; 0, 2 and -1 all give false.
     */
    public ServiceSimple(int id, int isActive, String memberName, String expires_on, int level, String levelName, double price, int months, String doctorName, int doctorLevel) {
        this.id = id;
        this.memberName = memberName;
        // The expiry is kept as the given string; no date parsing or checking happens here.
        this.expires_on = expires_on;
        this.levelName = levelName;
        this.isActive = isActive == 1 ? true : false;
        this.price = price;
        this.months = months;
        this.level = level;
        this.doctorName = doctorName;
        this.doctorLevel = doctorLevel;
    }

    public int getId() {
        return id;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getMemberName() {
        return memberName;
    }

    public String getExpires_on() {
        return expires_on;
    }

    public String getLevelName() {
        return levelName;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public int getLevel() {
        return level;
    }

    public int getDoctorLevel() {
        return doctorLevel;
    }

    public void setDoctorLevel(int doctorLevel) {
        this.doctorLevel = doctorLevel;
    }
}
