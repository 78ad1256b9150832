/*
 * Parcelable description of a measuring device: identity strings, a type code, a capability bit
 * mask and two version numbers. The constructor screens the serial number, and writeToParcel and
 * CREATOR move the nine fields in one fixed order. A round trip through a Parcel therefore
 * rebuilds the device through the constructor, which applies that screening again.
 */
package net.zenvevan.ifamily.util;

import android.os.Parcel;
import android.os.Parcelable;

public class Device implements Parcelable {
    public static final int DEVICE_TYPE_BP = 1;
    public static final int DEVICE_TYPE_EKG = 2;

    /**
     * Capability flags are distinct bits combined with OR in capability; for example CAP_BP |
     * CAP_BP_SCREEN gives 0x06.
     */
    public static final int CAP_EKG = 0x01;
    public static final int CAP_BP = 0x02;
    public static final int CAP_BP_SCREEN = 0x04;
    public static final int CAP_DYN_BT = 0x08;
    public static final int CAP_ALCOHOL = 0x10;

    public int id;
    public String name;
    public String model;
    public int type;
    public String btDeviceName;
    public String serialNo;
    public int capability;
    public int version;
    public int userVersion;

    /**
     * Keeps serialNo only when it is longer than five characters and starts with neither listed
     * prefix; otherwise the field stays null, so "12345" is dropped.
     */
    public Device(int id, String name, String model, int type, String btDeviceName
            , String serialNo, int capability, int version, int userVersion){
        this.id = id;
        this.name = name;
        this.model = model;
        this.type = type;
        this.btDeviceName = btDeviceName;
        // a missing serial number is parceled as null
        if(serialNo != null && serialNo.length() > 5 && !serialNo.startsWith("XXXXX") && !serialNo.startsWith("YYYYY"))
            this.serialNo = serialNo;
        this.capability = capability;
        this.version = version;
        this.userVersion = userVersion;
    }

    @Override
    public String toString(){
        // Shows the serial number when the constructor kept one, otherwise the model, which may
        // itself be null.
        if(serialNo == null)
            return model;
        else
            return serialNo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Field order here must match the read order in createFromParcel, or values land in the
        // wrong fields.
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeString(model);
        parcel.writeInt(type);
        parcel.writeString(btDeviceName);
        parcel.writeString(serialNo);
        parcel.writeInt(capability);
        parcel.writeInt(version);
        parcel.writeInt(userVersion);
    }

    public final static Parcelable.Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel parcel) {
            // Java evaluates arguments left to right, so these reads follow the write order
            // exactly.
            return new Device(parcel.readInt(), parcel.readString(), parcel.readString(),parcel.readInt(),
                parcel.readString(), parcel.readString(), parcel.readInt(),  parcel.readInt(), parcel.readInt());
        }

        @Override
        public Device[] newArray(int i) {
            return new Device[i];
        }
    };
}
