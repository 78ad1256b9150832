/*
 * Creates the RTM client in init and fans its three callbacks out to every registered listener.
 * init must run before getRtmClient or getSendMessageOptions, which return null until then. A
 * listener can be registered before or after init, because each callback walks the list only when
 * an event arrives.
 */
package net.zenvevan.ifamily.messaging;

import android.content.Context;
import android.util.Log;

import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;
import io.agora.rtm.SendMessageOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the RTM client of a chat and passes its events on to every registered listener.
 */
public class ChatManager {
    private static final String TAG = "ChatManager";
    private Context mContext;
    private RtmClient mRtmClient;
    private SendMessageOptions mSendMsgOptions;
    /**
     * Listeners are called in the order they were registered.
     */
    private List<RtmClientListener> mListenerList = new ArrayList<RtmClientListener>();

    public ChatManager(Context context) {
        mContext = context;
    }

    public void init() {
        try {
            // This anonymous listener is the one the client calls; each of its methods forwards
            // the same arguments to every entry in mListenerList.
            mRtmClient = RtmClient.createInstance(mContext, "YOUR_AGORA_APP_ID", new RtmClientListener() {
                @Override
                public void onConnectionStateChanged(int state, int reason) {
                    for (RtmClientListener listener : mListenerList) {
                        listener.onConnectionStateChanged(state, reason);
                    }
                }

                @Override
                public void onMessageReceived(RtmMessage message, String peerId) {
                    for (RtmClientListener listener : mListenerList) {
                        listener.onMessageReceived(message, peerId);
                    }
                }

                @Override
                public void onTokenExpired() {
                    for (RtmClientListener listener : mListenerList) {
                        listener.onTokenExpired();
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "RTM client not created: " + e);
            // The failure is rethrown unchecked, so init does not return normally and the send
            // options stay null.
            throw new RuntimeException(e);
        }
        // Reached only after the client was created.
        mSendMsgOptions = new SendMessageOptions();
    }

    public void registerListener(RtmClientListener listener) {
        mListenerList.add(listener);
    }

    public RtmClient getRtmClient() {
        return mRtmClient;
    }

    public SendMessageOptions getSendMessageOptions() {
        return mSendMsgOptions;
    }
}
