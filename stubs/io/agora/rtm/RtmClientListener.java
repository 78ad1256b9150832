package io.agora.rtm;

/**
 * Stand-in for Agora's RtmClientListener (messaging service not served by any registry): a
 * client's events, on a background thread.
 */
public interface RtmClientListener {
    void onConnectionStateChanged(int state, int reason);

    void onMessageReceived(RtmMessage message, String peerId);

    void onTokenExpired();
}
