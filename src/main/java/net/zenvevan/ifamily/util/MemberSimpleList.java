/*
 * A list of MemberSimple entries that Android can pass between components as a Parcelable. It also
 * offers linear lookups of a member by id or name, or of the position of an id. writeToParcel
 * writes the elements as a typed list, and CREATOR reads them back in the same order into a new
 * instance.
 */
package net.zenvevan.ifamily.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import net.zenvevan.ifamily.data.MemberSimple;

public class MemberSimpleList extends ArrayList<MemberSimple> implements Parcelable {
    public static final Parcelable.Creator<MemberSimpleList> CREATOR = new Parcelable.Creator<MemberSimpleList>() {
        public MemberSimpleList createFromParcel(Parcel in) {
            MemberSimpleList myList = new MemberSimpleList();
            // Each element is rebuilt through MemberSimple.CREATOR, matching the writeTypedList
            // call in writeToParcel.
            List<MemberSimple> list = in.createTypedArrayList(MemberSimple.CREATOR);
            myList.addAll(list);
            return myList;
        }

        public MemberSimpleList[] newArray(int size) {
            return new MemberSimpleList[size];
        }
    };
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(this);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Scans from the front and returns the first member with this id, or null when none matches or
     * the list is empty.
     */
    public MemberSimple getMember(int id) {
        MemberSimple member = null;
        for(int index=0; index<this.size(); index++) {
            if(this.get(index).getId()==id) {
                member = this.get(index);
                break;
            }
        }
        return member;
    }

    /**
     * Returns the first member whose name equals the argument exactly, case-sensitively, or null
     * when there is none.
     */
    public MemberSimple getMember(String name) {
        MemberSimple member = null;
        for(int index=0; index<this.size(); index++) {
            if(this.get(index).getName().equals(name)) {
                member = this.get(index);
                break;
            }
        }
        return member;
    }

    /**
     * Same scan as getMember(int) but returns the index, or -1 when the id is absent; e.g. ids [4,
     * 9] with 9 gives 1.
     */
    public int getMemberPos(int memberId) {
        int pos = -1;
        for(int index=0; index<this.size(); index++) {
            if(this.get(index).getId()==memberId) {
                pos = index;
                break;
            }
        }
        return pos;
    }
}
