/*
 * Runs one voice call screen, either placing a call or taking an incoming one. The launching
 * intent supplies the RTC token, channel, uid and call id; a ringtone plays until the remote user
 * joins, the call is answered, or a push says the peer rejected or cancelled. The RTC engine runs
 * its callbacks through mRtcEventHandler, which hands UI work back to the main thread. Answer,
 * reject and hang-up are each reported to the server with mCallId. onDestroy stops the ring,
 * leaves the channel and drops the push handler that onResume registered.
 */
package net.zenvevan.ifamily;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import net.zenvevan.ifamily.push.MyJPushMessageReceiver;
import net.zenvevan.ifamily.push.PushHandler;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneActivity extends AppCompatActivity implements PushHandler {

	private static final String TAG = "PhoneActivity";

	/**
	 * Created only by connect(); it stays null for an incoming call that is rejected before being
	 * answered, which onDestroy checks.
	 */
	private RtcEngine mRtcEngine;

	/**
	 * At most one of mMediaPlayer and mRingtone plays: the Ringtone path is used only when
	 * MediaPlayer setup throws.
	 */
	private MediaPlayer mMediaPlayer; // 响铃
	private Ringtone mRingtone;
	/**
	 * Created only on the Ringtone fallback path, so it is bound to the looper of the thread that
	 * called playPhoneRing.
	 */
	private Handler mHandler;

	private String mToken;
	private String mChannelName;

	/**
	 * Missing intent extras default to 0 for both mUid and mCallId.
	 */
	private int mUid;

	private int mCallId;

	/**
	 * Built during construction so it already exists when RtcEngine.create receives it.
	 */
	private final IRtcEngineEventHandler mRtcEventHandler = createIRtcEngineEventHandler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance restarts the app and returns before any layout or call state is set
		// up.
		if (savedInstanceState != null) {
			Log.d(getLocalClassName(), "restarted, exiting");
			MyUtil.restartApp(this);
			return;
		}
		setContentView(R.layout.activity_phone);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

		Intent intent = getIntent();
		mToken = intent.getStringExtra("accessToken");
		mChannelName = intent.getStringExtra("channelName");
		mUid = intent.getIntExtra("uid", 0);
		mCallId = intent.getIntExtra("callId", 0);
		boolean makeCall = intent.getBooleanExtra("makeCall", false);
		// The caller hides the tool panel and joins the channel at once. The callee hides the call
		// controls with INVISIBLE, which keeps their layout space, until answerPhoneCall shows
		// them.
		if (makeCall) {
			findViewById(R.id.toolPanel).setVisibility(View.GONE);
			((TextView)findViewById(R.id.callFrom)).setText(R.string.waiting);
			connect();
		} else {
			findViewById(R.id.phone_op_panel).setVisibility(View.INVISIBLE);
		}
		// Both sides ring: the caller hears it as a dialing tone until onConnected or a push stops
		// it.
		playPhoneRing();
	}

	public void playPhoneRing() {
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(this, alert);
			// Looping keeps the ring going until stopRing stops and releases the player.
			mMediaPlayer.setLooping(true);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			mMediaPlayer = null;

			mHandler = new Handler();

			try {
				mRingtone = RingtoneManager.getRingtone(this, alert);
				// Ringtone has no looping here, so this runnable plays it again and reposts itself
				// every 3000 ms. Once stopRing sets mRingtone to null, the next run skips both
				// play and repost, which ends the loop.
				Runnable playRingLater =  new Runnable() {
					@Override
					public void run() {
						if (mRingtone != null) {
							mRingtone.play();
							mHandler.postDelayed(this, 3000);
						}
					}
				};
				mHandler.post(playRingLater);
			} catch (Exception se) {
				se.printStackTrace();
			}
		}
	}

	private void answerPhoneCall() {
		// The ring stops before joining, so it never overlaps call audio.
		stopRing();
		findViewById(R.id.phone_op_panel).setVisibility(View.VISIBLE);
		findViewById(R.id.toolPanel).setVisibility(View.GONE);
		connect();
		PairList pl = new PairList("service", "answer_call");
		pl.add("callId", mCallId);
		JsonResponseHandler.sendHTTPRequest(this, pl, null, true, new JsonResponseHandler() {

			@Override
			public void handleFailure(Context ctx, int retCode, String msg) {
				// Only code 71 is handled here: the server's message is shown and OK closes the
				// screen. Other failure codes have no handling in this override.
				if (retCode == 71) {
					final AlertDialog.Builder  dialogBuilder = new AlertDialog.Builder (ctx);
					dialogBuilder.setMessage(msg)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								PhoneActivity.this.finish();
							}
						})
						.create().show();
				}
			}

			@Override
			public void handleSuccess(JSONObject resp) throws JSONException {
				
			}
		});
	}

	private void connect() {
		initializeAgoraEngine();
		// The join result is only logged. Success or failure shows up later through
		// mRtcEventHandler.
		int ret = joinChannel(mToken, mChannelName);
		Log.d(TAG, "Join channel ret=" + ret);
	}

	private void initializeAgoraEngine() {
		try {
			mRtcEngine = RtcEngine.create(getBaseContext(), "YOUR_AGORA_APP_ID", mRtcEventHandler);
			mRtcEngine.setChannelProfile(0);
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			// Any engine creation error is rethrown unchecked, so the activity crashes instead of
			// continuing with a null engine.
			throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
		}
	}

	private int joinChannel(String token, String channelName) {

		int ret = mRtcEngine.joinChannel(token, channelName, "Extra Optional Data", mUid);

		// The speakerphone is turned off right after joining, so audio starts on the earpiece and
		// the speaker toggle starts unselected.
		mRtcEngine.setEnableSpeakerphone(false);

		return ret;
	}

	public void onLocalAudioMuteClicked(View view) {
		ImageView iv = (ImageView) view;
		// The selected state is the mute flag: selecting tints the icon with the primary colour
		// and mutes the local stream. A negative engine result is only logged.
		if (iv.isSelected()) {
			iv.setSelected(false);
			iv.clearColorFilter();
		} else {
			iv.setSelected(true);
			iv.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
		}

		int ret = mRtcEngine.muteLocalAudioStream(iv.isSelected());
		if (ret < 0) {
			Log.d(TAG, "onLocalAudioMuteClicked: failed to mute,error=" + ret);
		}
	}

	public void onSwitchSpeakerphoneClicked(View view) {
		ImageView iv = (ImageView) view;
		if (iv.isSelected()) {
			iv.setSelected(false);
			iv.clearColorFilter();
		} else {
			iv.setSelected(true);
			iv.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
		}

		// A selected icon means the speaker is on.
		mRtcEngine.setEnableSpeakerphone(view.isSelected());
	}

	public void onEndCallClicked(View view) {
		PairList pl = new PairList("service", "hangup_call");
		pl.add("callId", mCallId);
		JsonResponseHandler.sendHTTPRequest(this, pl, null, true, new JsonResponseHandler() {
			@Override
			public void handleSuccess(JSONObject resp) throws JSONException {
				
			}
			
		});
		// The screen finishes without waiting for the server reply, and onDestroy then leaves the
		// channel.
		finish();
	}

	private IRtcEngineEventHandler createIRtcEngineEventHandler() {
		return new IRtcEngineEventHandler() {
			@Override
			public void onUserMuteAudio(final int uid, final boolean muted) {
				// These callbacks go through runOnUiThread because their targets touch views or
				// show dialogs.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onRemoteUserVoiceMuted(uid, muted);
					}
				});
			}

			@Override
			public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
				Log.d(TAG, "joint");
			}

			@Override
			public void onUserJoined(int uid, int elapsed) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The remote user joining is what counts as connected: the ring stops and
						// the status text changes.
						PhoneActivity.this.onConnected();
					}
				});
			}

			@Override
			public void onUserOffline(final int uid, final int reason) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onRemoteUserLeft(uid, reason);
					}
				});
			}

			@Override
			public void onError(int err) {
				Log.d(TAG, "error:" + err);
			}
		};
	}

	private void onConnected() {
		stopRing();
		TextView tv = (TextView)findViewById(R.id.callFrom);
		tv.setText(R.string.connected);
	}

	private void onRemoteUserLeft(int uid, int reason) {
		final AlertDialog.Builder  dialogBuilder = new AlertDialog.Builder (this);
		// Any remote user going offline ends the call from this side once the dialog is confirmed.
		dialogBuilder.setMessage(R.string.otherEndHangup)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PhoneActivity.this.finish();
					}
				})
				.create().show();
	}
	
	public void onRejectClicked(View view) {
		PairList pl = new PairList("service", "reject_call");
		// The reject request sends fromDoctor as false along with the call id, then finishes at
		// once.
		pl.add("fromDoctor", false);
		pl.add("callId", mCallId);
		JsonResponseHandler.sendHTTPRequest(this, pl, null, true, new JsonResponseHandler() {
			@Override
			public void handleSuccess(JSONObject resp) throws JSONException {				
			}
			
		});
		finish();
	}

	private void onRemoteUserVoiceMuted(int uid, boolean muted) {
	}

	public void onAnswerClicked(View view) {
		answerPhoneCall();
	}

	/**
	 * Each branch checks for null and clears its field, so repeated calls from answer, connect,
	 * push and destroy paths do nothing after the first.
	 */
	private void stopRing() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mRingtone != null) {
			mRingtone.stop();
			mRingtone = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Registered on every resume, so this screen receives pushes while it is in front.
		MyJPushMessageReceiver.setHandler(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		stopRing();
		// Teardown order is leave the channel, drop the reference, then destroy the engine.
		if (mRtcEngine != null) {
			mRtcEngine.leaveChannel();
			mRtcEngine = null;
			RtcEngine.destroy();
		}
		// Unregisters the push handler set in onResume so pushes no longer reach a finished
		// activity; a screen that has registered since keeps its own.
		if (MyJPushMessageReceiver.getHandler() == this) {
			MyJPushMessageReceiver.setHandler(null);
		}

		super.onDestroy();
	}

	@Override
	public boolean handleNotification(String msgStr) {
		try {
			// A payload without an int "type" throws JSONException, which is logged and answered
			// with false, as are all other types.
			JSONObject msg = new JSONObject(msgStr);
			int type = msg.getInt("type");
			// 21: call rejected, 22: call cancelled
			if (type == 21 || type == 22) {
				final int msgId = (type == 21) ? R.string.peerRejectCall : R.string.peerCancelledCall; 
				// Posting to the main looper builds the dialog on the UI thread, whatever thread
				// delivers the push.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						PhoneActivity.this.stopRing(); // 停止拨号音
						final AlertDialog.Builder  dialogBuilder = new AlertDialog.Builder (PhoneActivity.this);
						dialogBuilder.setMessage(msgId)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									PhoneActivity.this.finish();
								}
							})
							.create().show();
					}
				});
				// True marks the push as consumed. The dialog's OK then finishes the screen.
				return true;
			}
		} catch (JSONException ex) {
			Log.d(TAG, ex.toString());
		}
		return false;
	}

	@Override
	public int getType() {
		// Returns 21, the value handleNotification treats as a rejected call.
		return 21;
	}
}
