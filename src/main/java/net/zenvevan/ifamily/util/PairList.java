/*
 * An ordered list of string key/value pairs that JsonResponseHandler turns into a request URL
 * through HTTPQueue.makeURL. Each constructor puts "php" first and, in the two-argument form,
 * "action" second. The typed add overloads turn numbers with String.valueOf and booleans into "1"
 * or "0", and repeated keys are kept as separate entries.
 */
package net.zenvevan.ifamily.util;

import android.util.Pair;

import java.util.ArrayList;

public class PairList extends ArrayList<Pair<String,String>> {

    public PairList(String php) {
        super();
        add("php", php);
    }

    public PairList(String php, String action) {
        super();
        add("php", php);
        add("action", action);
    }

    public void add(String key, String value) {
        this.add(new Pair<String, String>(key, value));
    }

    public void add(String key, int value) {
        this.add(new Pair<String, String>(key, String.valueOf(value)));
    }

    public void add(String key, long value) {
        this.add(new Pair<String, String>(key, String.valueOf(value)));
    }

    /**
     * String.valueOf may use exponent form, e.g. 1.0E10 for 1e10f.
     */
    public void add(String key, float value) {
        this.add(new Pair<String, String>(key, String.valueOf(value)));
    }

    public void add(String key, double value) {
        this.add(new Pair<String, String>(key, String.valueOf(value)));
    }

    /**
     * Sent as "1" for true and "0" for false, not as "true" or "false".
     */
    public void add(String key, boolean value) {
        this.add(new Pair<String, String>(key, value?"1":"0"));
    }
}
