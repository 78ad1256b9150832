/*
 * Carries a member's summary values between screens as a Parcelable. writeToParcel writes eight
 * fields in a fixed order, and CREATOR reads them back in that same order and passes them straight
 * to the constructor, whose parameter order matches. Adding or moving a field therefore means
 * changing the constructor, writeToParcel and createFromParcel together. The EKG count can be
 * raised in place, and toString gives the name so that adapters display it.
 */
package net.zenvevan.ifamily.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A family member as the account summary lists it. The selection flag only serves list screens
 * and does not travel in a Parcel.
 */
public class MemberSimple implements Parcelable {
    private int id;
    private String name;
    private int iconIdx;
    private int level;
    private int age;
    private int doctorIconIdx;
    private int doctorLevel;
    // number of valid EKG recordings
    private int ekgCount;
    private boolean selected;

    public MemberSimple(int id, String name, int iconIdx, int level, int age, int doctorIconIdx, int doctorLevel, int validEkg) {
        this.id = id;
        this.name = name;
        this.iconIdx = iconIdx;
        this.level = level;
        this.age = age;
        this.doctorIconIdx = doctorIconIdx;
        this.doctorLevel = doctorLevel;
        this.ekgCount = validEkg;
    }

    /**
     * Rebuilds a member from the eight values writeToParcel wrote; the selection flag keeps its
     * default, so every copy read back starts unselected.
     */
    public static final Parcelable.Creator<MemberSimple> CREATOR = new Parcelable.Creator<MemberSimple>() {
        public MemberSimple createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so each read fills the constructor parameter
            // in the same position as its write: id, name, iconIdx, level, age, doctorIconIdx,
            // doctorLevel, ekgCount.
            return new MemberSimple(in.readInt(), in.readString(), in.readInt(), in.readInt(),
                    in.readInt(), in.readInt(), in.readInt(), in.readInt());
        }

        public MemberSimple[] newArray(int size) {
            return new MemberSimple[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order is the layout createFromParcel depends on; swapping two writeInt calls
        // would not fail but would quietly swap the two values in every copy.
        out.writeInt(id);
        out.writeString(name);
        out.writeInt(iconIdx);
        out.writeInt(level);
        out.writeInt(age);
        out.writeInt(doctorIconIdx);
        out.writeInt(doctorLevel);
        out.writeInt(ekgCount);
    }

    @Override
    public int describeContents() {
        // Zero means the contents hold no file descriptors.
        return 0;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIconIdx() {
        return iconIdx;
    }

    public int getLevel() {
        return level;
    }

    public int getAge() {
        return age;
    }

    public int getDoctorIconIdx() {
        return doctorIconIdx;
    }

    public int getDoctorLevel() {
        return doctorLevel;
    }

    public int getEkgCount() {
        return ekgCount;
    }

    /**
     * Changes only this object; a copy already passed on through a Parcel keeps its old count.
     */
    public void incrementEkgCount() {
        ekgCount++;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    // lists and spinners show the name
    @Override
    public String toString() {
        return name;
    }
}
