package io.agora.rtm;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Agora's RtmClient (messaging service not served by any registry): no network.
 * Login always succeeds and registers the client under its uid in this process, until logout; a message to a
 * peer reaches the client logged in under that uid here (its listener's onMessageReceived),
 * otherwise the send fails. Callbacks come on a background thread, as from the service.
 */
public class RtmClient {
    private static final int ERR_NOT_LOGGED_IN = 1;
    private static final int ERR_PEER_UNREACHABLE = 2;
    private static final Map<String, RtmClient> sLoggedIn = new ConcurrentHashMap<>();

    private final RtmClientListener mListener;
    private volatile String mUid;

    private RtmClient(RtmClientListener listener) {
        mListener = listener;
    }

    public static RtmClient createInstance(Context context, String appId, RtmClientListener listener)
            throws Exception {
        return new RtmClient(listener);
    }

    public RtmMessage createMessage() {
        return new RtmMessage();
    }

    public void login(String token, final String uid, final ResultCallback<Void> callback) {
        mUid = uid;
        sLoggedIn.put(uid, this);
        succeedLater(callback);
    }

    /** Takes the client out of the registry, so that messages to its uid fail again. */
    public void logout(final ResultCallback<Void> callback) {
        if (mUid != null) {
            sLoggedIn.remove(mUid, this);
            mUid = null;
        }
        succeedLater(callback);
    }

    public void sendMessageToPeer(final String peerId, RtmMessage message, SendMessageOptions options,
                                  final ResultCallback<Void> callback) {
        final String fromUid = mUid;
        final RtmClient peer = peerId == null ? null : sLoggedIn.get(peerId);
        final RtmMessage delivered = new RtmMessage();
        delivered.setText(message.getText());
        background(new Runnable() {
            @Override
            public void run() {
                if (fromUid == null) {
                    fail(callback, new ErrorInfo(ERR_NOT_LOGGED_IN, "not logged in"));
                } else if (peer == null) {
                    fail(callback, new ErrorInfo(ERR_PEER_UNREACHABLE, "peer " + peerId + " is not online"));
                } else {
                    if (peer.mListener != null) {
                        peer.mListener.onMessageReceived(delivered, fromUid);
                    }
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }
        });
    }

    private static void succeedLater(final ResultCallback<Void> callback) {
        background(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    private static void fail(ResultCallback<Void> callback, ErrorInfo errorInfo) {
        if (callback != null) {
            callback.onFailure(errorInfo);
        }
    }

    private static void background(Runnable runnable) {
        new Thread(runnable).start();
    }
}
