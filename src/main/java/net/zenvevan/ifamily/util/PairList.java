package net.zenvevan.ifamily.util;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Ordered key/value parameters handed to HTTPQueue.makeURL. Duplicate keys are kept, not replaced.
 */
public class PairList extends ArrayList<Pair<String,String>> {

    /**
     * The one-argument form sets only "php". The two-argument form also adds "action".
     */
    public PairList(String action) {
        super();
        add("php", action);
    }

    public PairList(String php, String action) {
        super();
        add("php", php);
        add("action", action);
    }

    public void add(String php, String action) {
        this.add(new Pair<String, String>(php, action));
    }

    public void add(String php, int value) {
        this.add(new Pair<String, String>(php, String.valueOf(value)));
    }

    public void add(String php, long value) {
        this.add(new Pair<String, String>(php, String.valueOf(value)));
    }

    public void add(String php, float value) {
        this.add(new Pair<String, String>(php, String.valueOf(value)));
    }

    public void add(String php, double value) {
        this.add(new Pair<String, String>(php, String.valueOf(value)));
    }

    /**
     * Booleans are sent as "1" or "0", not "true" or "false".
     */
    public void add(String php, boolean value) {
        this.add(new Pair<String, String>(php, value?"1":"0"));
    }
}
