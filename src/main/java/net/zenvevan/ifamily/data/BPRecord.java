package net.zenvevan.ifamily.data;

import java.util.Date;

/**
 * One blood-pressure reading, single or from a 24-hour session, with the indexes the server works
 * out for it.
 */
public class BPRecord {
    public int systolic;
    public int diastolic;
    public int heartRate;
    public int avg_art_pressure;
    public int o2Index;
    public int stroke_index;
    public int heart_burden;
    public int meanArtPre;
    public int alcoholIndex;
    public String dtStr;
    public Date dateTime;
}
