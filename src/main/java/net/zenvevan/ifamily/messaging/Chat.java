/*
 * Opens a one-to-one text chat with a peer over the Agora RTM client. getTokenAndNotifyDoctor
 * posts a "start_chat" request for the member, stores the returned peer uid, and then calls
 * startChat with the returned token and uid. startChat builds and initializes a ChatManager,
 * registers the listener and logs in. Incoming messages are only logged, and only when they come
 * from the stored peer. stopChat logs out. sendPeerMessage needs startChat to have run first,
 * because it uses both mRtmClient and mChatManager.
 */
package net.zenvevan.ifamily.messaging;

import android.app.Activity;
import android.util.Log;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;

import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

public class Chat {
    private static final String TAG = "Chat";
    private ChatManager mChatManager;
    private RtmClient mRtmClient;
    private Activity mContext;
    private int mMemberId;
    /**
     * Only the "start_chat" reply sets this, so it is null until then and the peer filter in
     * onMessageReceived matches nothing.
     */
    private String doctorUid;

    public Chat(Activity context, int memberId) {
        mContext = context;
        mMemberId = memberId;
    }

    /**
     * The order matters: init must run before the listener is registered and the client is
     * fetched. A login failure is only logged; nothing retries it or reports it to the caller.
     */
    public void startChat(String token, String uid) {
        mChatManager = new ChatManager(mContext);
        mChatManager.init();
        mChatManager.registerListener(new MyRtmClientListener());
        mRtmClient = mChatManager.getRtmClient();

        mRtmClient.login(token, uid, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                Log.d(TAG, "login success!");
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.d(TAG, "login failure!");
            }
        });
    }

    public void getTokenAndNotifyDoctor() {
        PairList params = new PairList("service", "start_chat");
        params.add("memberId", mMemberId);

        JsonResponseHandler.sendHTTPRequest(mContext, params, null, new JsonResponseHandler() {
            @Override
            public void handleSuccess(JSONObject json) throws JSONException {
                String accessToken = json.getString("access_token");
                String uid = json.getString("uid");
                // The peer uid is stored before startChat so that the listener filter already
                // knows the peer by the time login succeeds and messages can arrive.
                doctorUid = json.getString("peerUid");

                Log.d(TAG, "starting chat with peer <" + doctorUid + ">");

                startChat(accessToken, uid);
            }
        });
    }

    /**
     * Relies on startChat having set mRtmClient and mChatManager, and on doctorUid having been set
     * by the reply. A send failure is only logged.
     */
    private void sendPeerMessage(String textMsg) {
        RtmMessage message = mRtmClient.createMessage();
        message.setText(textMsg);

        mRtmClient.sendMessageToPeer(doctorUid, message, mChatManager.getSendMessageOptions(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                // do nothing
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.d(TAG, "onFailure: " + errorInfo.getErrorDescription());
            }
        });
    }

    /** Logs the RTM client out, so no more messages reach this chat. */
    public void stopChat() {
        // If the chat was never started, the client is null and stopping does nothing.
        if (mRtmClient != null) {
            mRtmClient.logout(null);
        }
    }


    class MyRtmClientListener implements RtmClientListener {
        @Override
        public void onConnectionStateChanged(final int state, final int reason) {
            mContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onMessageReceived(final RtmMessage message, final String peerId) {
            String msg = message.getText();
            // Text from any peer other than the stored one is dropped without being logged.
            if (peerId.equals(doctorUid)) {
                Log.d(TAG, "msg:" + msg);
            }
        }

        @Override
        public void onTokenExpired() {
        }
    }
}
