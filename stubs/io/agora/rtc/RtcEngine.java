package io.agora.rtc;

import android.content.Context;

import java.util.Random;

/**
 * Stand-in for Agora's RtcEngine (voice-call service not served by any registry): no audio and no
 * network. One engine at a time; joining a channel is reported to the handler with
 * onJoinChannelSuccess on a background thread, as the service reports it. The other party (the
 * doctor, played by a test) joins through remoteUserJoined.
 */
public class RtcEngine {
    private static final int ERR_INVALID_ARGUMENT = -2;

    private static RtcEngine sInstance;

    private final IRtcEngineEventHandler mHandler;
    private volatile String mChannel;

    private RtcEngine(IRtcEngineEventHandler handler) {
        mHandler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler)
            throws Exception {
        sInstance = new RtcEngine(handler);
        return sInstance;
    }

    public static synchronized void destroy() {
        sInstance = null;
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    /** uid 0 lets the engine pick one. */
    public int joinChannel(String token, final String channelName, String optionalInfo, int uid) {
        if (channelName == null || channelName.isEmpty()) {
            return ERR_INVALID_ARGUMENT;
        }
        final int joinedUid = uid != 0 ? uid : new Random().nextInt(Integer.MAX_VALUE) + 1;
        mChannel = channelName;
        new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.onJoinChannelSuccess(channelName, joinedUid, 0);
            }
        }).start();
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int leaveChannel() {
        mChannel = null;
        return 0;
    }

    /**
     * Another user (the doctor) joins the channel the engine is in: onUserJoined on a background
     * thread. False when the engine is in no channel.
     */
    public static synchronized boolean remoteUserJoined(final int uid) {
        final RtcEngine engine = sInstance;
        if (engine == null || engine.mChannel == null) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                engine.mHandler.onUserJoined(uid, 0);
            }
        }).start();
        return true;
    }
}
