/*
 * Single callback for an asynchronous operation, identified by its OP_ code, completing.
 */
package net.zenvevan.ifamily.blueTooth;

public interface BTResultCallback {
    void finished(int action, boolean success);
}
