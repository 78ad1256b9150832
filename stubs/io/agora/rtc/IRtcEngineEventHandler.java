package io.agora.rtc;

/**
 * Stand-in for Agora's IRtcEngineEventHandler (voice-call service not served by any registry): the
 * engine's callbacks, on a background thread; each does nothing unless overridden.
 */
public abstract class IRtcEngineEventHandler {

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onError(int err) {
    }
}
