package net.zenvevan.ifamily.data;

import net.zenvevan.ifamily.ReportListItem;

/**
 * One record of a member's measurement history: the report id, the id of the stored data it was
 * made from (reference_id), its time "yyyy-MM-dd HH:mm:ss", health level and score.
 */
public class HistoryRecordData extends ReportListItem {
    private int id;
    private int recId;
    private int memberId;
    private String time;
    private int healthIndex;
    private int score;

    public HistoryRecordData(int id, int recId, int memberId, String time, int healthIndex, int score) {
        this.id = id;
        this.recId = recId;
        this.memberId = memberId;
        this.time = time;
        this.healthIndex = healthIndex;
        this.score = score;
    }

    public int getId() {
        return id;
    }

    public int getRecId() {
        return recId;
    }

    public String getTime() {
        return time;
    }

    public int getScore() {
        return score;
    }
}
