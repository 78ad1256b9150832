package cn.jpush.android.api;

/**
 * Stand-in for JPush's CustomMessage (push service not served by any registry): a pushed message
 * with its body and its extra payload.
 */
public class CustomMessage {
    public String message;
    public String extra;
}
