/*
 * Fixed table of five member levels, each pairing a number with the name that toString returns for
 * display.
 */
package net.zenvevan.ifamily.data;

class MemberLevel {
    /**
     * Indexes are 1-based, so MEMBER_LEVELS[0] has index 1 and MEMBER_LEVELS[4] has index 5.
     */
    public static final MemberLevel[] MEMBER_LEVELS = {new MemberLevel(1, "铜"), new MemberLevel(2, "银"), new MemberLevel(3, "金"), new MemberLevel(4, "钻石"), new MemberLevel(5, "VIP")};

    public int index;
    public String displayName;

    public MemberLevel(int index, String name) {
        this.index = index;
        this.displayName = name;
    }

    public String toString() {
        return displayName;
    }
}
