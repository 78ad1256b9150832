/*
 * Public mutable pair: a date string and its integer score.
 */
package net.zenvevan.ifamily.data;

public class ReportScore {
    public String dtStr;
    public int score;
}
