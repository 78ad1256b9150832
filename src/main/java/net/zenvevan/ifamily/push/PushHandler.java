/*
 * Lets an Activity consume push JSON first; true means handled.
 */
package net.zenvevan.ifamily.push;

public interface PushHandler {
    boolean handleNotification(String notification);
    int getType();
}
