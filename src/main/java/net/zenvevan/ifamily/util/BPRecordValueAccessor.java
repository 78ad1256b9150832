/*
 * Abstract hook returning one integer value read from a BPRecord.
 */
package net.zenvevan.ifamily.util;

import net.zenvevan.ifamily.data.BPRecord;

public abstract class BPRecordValueAccessor {
    public abstract int getBPValue(BPRecord bpRecord);
}
