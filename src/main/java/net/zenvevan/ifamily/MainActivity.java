/*
 * Serves as the home screen after login. onCreate takes the blood-pressure device, EKG device,
 * member list and user id from the launching intent. It then posts a keep-alive request, retries
 * setting the push tag on a timer, fills the member spinner and may prompt for a device.
 * onClickHandler routes each button to its feature screen, passing the selected member, the device
 * serial and the member list. onActivityResult merges member edits (request 26) and device changes
 * (request 5) back into the shared fields. setVisibility switches the blood-pressure panels
 * between the two device user versions and runs again on every resume.
 */
package net.zenvevan.ifamily;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.jpush.android.api.JPushInterface;

import java.util.HashSet;
import java.util.Set;

import net.zenvevan.ifamily.data.MemberSimple;
import net.zenvevan.ifamily.push.MyJPushMessageReceiver;
import net.zenvevan.ifamily.util.Device;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MemberSimpleList;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    protected Spinner mUserSpinner;
    protected ArrayAdapter<MemberSimple> mUsersAdapter;
    protected ImageView mIcon;
    /**
     * Id of the member chosen in the spinner. It is sent as "memberId" to every measurement and
     * message screen.
     */
    protected int mCurrentMemberId = 0;
    public MemberSimpleList mUsers = new MemberSimpleList();
    public String mUserId;
    protected Activity me = this;
    private Handler mHandler;
    /**
     * Counts push-tag attempts made by the timer in subscribePush; it is reset to 0 each time that
     * method runs.
     */
    public static int mJpushSeq;
    public static boolean isRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A non-null saved state means the process is being restored rather than freshly launched,
        // so the app is restarted and none of the setup below runs.
        if(savedInstanceState != null) {
            Log.d(TAG, "not top, existing");
            MyUtil.restartApp(this);
            return;
        }
        // Registers this activity with the push receiver; onDestroy clears the registration with
        // null.
        MyJPushMessageReceiver.setMainActivity(this);
        Intent intent = getIntent();
        Parcelable p;
        p  = intent.getParcelableExtra("bpDevice");
        if(p != null) {
            mBPDevice = (Device)p;
        }
        p = intent.getParcelableExtra("ekgDevice");
        if(p != null) {
            mEKGDevice  = (Device)p;
        }
        // Replaces the empty list built at the field, so the spinner shows the list passed by the
        // launcher.
        mUsers = intent.getParcelableExtra("users");
        mUserId = intent.getStringExtra("userId");

        sendKeepAlivePush();
        setUserList();

        final String push;
        if((push = intent.getStringExtra("startOption")) != null) {
            Log.d(TAG, push);
            MyJPushMessageReceiver.handleNotification(me, push);
        }
        // setVisibility runs here only when no prompt dialog was shown; onResume calls it again in
        // either case.
        if(checkBPDevices()) {
            setVisibility();
        }
   }

    protected void setVisibility() {
        // A missing device is treated like user version 2: the level-monitoring text, the v2
        // screening text and the alcohol panel are shown.
        if(mBPDevice == null || mBPDevice.userVersion == 2) {
            ((TextView)findViewById(R.id.bp_mon_text)).setText(R.string.bp_level_mon);
            findViewById(R.id.bp_screen_text_v2).setVisibility(View.VISIBLE);
            findViewById(R.id.bp_screen_text).setVisibility(View.GONE);
            findViewById(R.id.alcohol_panel).setVisibility(View.VISIBLE);
        } else {
            ((TextView)findViewById(R.id.bp_mon_text)).setText(R.string.bp_mon);
            findViewById(R.id.bp_screen_text_v2).setVisibility(View.GONE);
            findViewById(R.id.bp_screen_text).setVisibility(View.VISIBLE);
            findViewById(R.id.alcohol_panel).setVisibility(View.GONE);
        }
    }

    private boolean checkBPDevices() {
        // The prompt appears only when neither device is set and MyUtil.getNoDeviceReminder
        // returns false. The "no more reminder" button in onClickHandler calls
        // MyUtil.saveNoDeviceReminder with the same false first flag.
        if(mBPDevice == null && mEKGDevice == null && !MyUtil.getNoDeviceReminder(me, false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(me);
            builder.setMessage(R.string.noBPDevice)
                   .setPositiveButton(R.string.set_device, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           Intent intent = new Intent(me, MyDeviceActivity.class);
                           // Request code 5 routes the returned devices into the device branch of
                           // onActivityResult.
                           startActivityForResult(intent, 5);
                       }
                   });
            builder.create().show();
            return false;
        }
        return true;
    }

    /**
     * Posts the keep-alive request, then starts the push-tag retries without waiting for the
     * response.
     */
    private void sendKeepAlivePush() {
        PairList rq = new PairList("login", "send_push_keep_alive");
        rq.add("userId", mUserId);
        rq.add("appType", 2);
        JsonResponseHandler.sendHTTPRequest(this, rq, null, true, new JsonResponseHandler() {
            @Override
            public void handleSuccess(JSONObject jsonObj) throws JSONException {
                Log.d(TAG, "handleSuccess:  sent push keep alive");
            }
        });
        subscribePush();
    }

    public void sendPushTagSet() {
        PairList rq = new PairList("login", "push_tag_set");
        rq.add("userId", mUserId);
        JsonResponseHandler.sendHTTPRequest(this, rq, null, true, new JsonResponseHandler() {
            @Override
            public void handleSuccess(JSONObject jsonObj) throws JSONException {
            }
        });
    }

    /**
     * Binds the adapter directly to mUsers, so onActivityResult can edit that list in place and
     * refresh the spinner with notifyDataSetChanged.
     */
    public void setUserList() {
// Populate spinner list with members
        mUserSpinner = (Spinner) findViewById(R.id.memberChoice);
        mUsersAdapter = new ArrayAdapter<MemberSimple>(me, R.layout.spinner_item, mUsers);
        mUsersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mUserSpinner.setAdapter(mUsersAdapter);

        mUserSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                MemberSimple ms = mUsers.get(position);
                // A repeated selection of the same member leaves the id unchanged.
                if(mCurrentMemberId == ms.getId()) return;
                mCurrentMemberId = ms.getId();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}  // Android requires this
        });
    }
    /**
     * Request code 26 returns member edits and 5 returns device changes to onActivityResult; the
     * other screens start without a result.
     */
    public void onClickHandler(View v) {
        Intent intent = null;
        switch(v.getId()){
            case R.id.myMemberButton:
                intent = new Intent(me, MyMembersActivity.class);
                intent.putExtra("users", (Parcelable) mUsers);
                startActivityForResult(intent, 26);
                break;
            case R.id.accountButton:
                intent = new Intent(me, MyAccountActivity.class);
                intent.putExtra("userId", mUserId);
                startActivity(intent);
                break;
            case R.id.deviceButton:
                intent = new Intent(me, MyDeviceActivity.class);
                if(mBPDevice != null) intent.putExtra("bpDevice", mBPDevice);
                if(mEKGDevice != null) intent.putExtra("ekgDevice", mEKGDevice);
                startActivityForResult(intent, 5);
                break;
            case R.id.contactsButton:
                intent = new Intent(me, AlertContactActivity.class);
                startActivity(intent);
                break;
            case R.id.referralButton:
                intent = new Intent(me, ReferralActivity.class);
                startActivity(intent);
                break;
            case R.id.moneyButton:
                intent = new Intent(me, MyBalanceActivity.class);
                startActivity(intent);
                break;
            case R.id.stroke_warning_button:
            case R.id.screen_button:
            case R.id.dyn_button:
            case R.id.alcohol_button:
            case R.id.bpButton:
                // Every blood-pressure feature needs a BP device. Without one a dialog explains
                // this, and only the main BP button also offers to stop the reminder at start-up.
                if(mBPDevice == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(me);
                    builder.setMessage(R.string.noBPDevice)
                           .setPositiveButton(R.string.ack, null);
                    if(v.getId() == R.id.bpButton) {
                        builder.setNegativeButton(R.string.no_more_reminder, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MyUtil.saveNoDeviceReminder(me, false, true);
                            }
                        });
                    }
                    builder.create().show();
                    return;
                }
                // Report types depend on the device user version: the BP button sends 8 for
                // version 2 and 2 otherwise, and screening sends 10 or 4. Stroke warning always
                // sends 9 and dynamic BP sends 3; the alcohol screen gets no report type.
                switch(v.getId()) {
                    case R.id.alcohol_button:
                        intent = new Intent(me, AlcoholActivity.class);
                        break;

                    case R.id.stroke_warning_button:
                        intent = new Intent(me, BPActivity.class);
                        intent.putExtra("reportType", 9);
                        break;
                    case R.id.bpButton:
                        intent = new Intent(me, BPActivity.class);
                        intent.putExtra("reportType", mBPDevice.userVersion == 2 ? 8:2);
                        break;
                    case R.id.screen_button:
                        // Screening and dynamic BP also need their capability bit in the device's
                        // capability mask. Without it a notice is shown and no screen opens.
                        if((mBPDevice.capability & Device.CAP_BP_SCREEN) == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(me);
                            builder.setMessage(R.string.no_bp_screen)
                                    .setPositiveButton(R.string.ack, null);
                            builder.create().show();
                            return;
                        }
                        intent = new Intent(me, BPScreenActivity.class);
                        intent.putExtra("reportType", mBPDevice.userVersion == 2 ? 10:4);
                        break;
                    case R.id.dyn_button:
                        if((mBPDevice.capability & Device.CAP_DYN_BT) == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(me);
                            builder.setMessage(R.string.no_dyn_bt)
                                    .setPositiveButton(R.string.ack, null);
                            builder.create().show();
                            return;
                        }
                        intent = new Intent(me, DynamicBPActivity.class);
                        intent.putExtra("version", mBPDevice.version);
                        intent.putExtra("reportType", 3);
                        break;
                    default:
                        break;
                }
                // Extras shared by every BP-family screen are added after the inner switch chooses
                // the target, so each case only sets its own extras.
                intent.putExtra("memberId",  mCurrentMemberId);
                intent.putExtra("serialNo", mBPDevice == null ?  "":mBPDevice.serialNo);
                intent.putExtra("users", (Parcelable) mUsers);
                intent.putExtra("userVersion", mBPDevice.userVersion);
                startActivity(intent);
                break;
            case R.id.ekgButton:
                if(mEKGDevice == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(me);
                    builder.setMessage(R.string.noEkgDevice)
                           .setPositiveButton(R.string.ack, null);
                    builder.create().show();
                    return;
                }
                intent = new Intent(me, EKGActivity.class);
                intent.putExtra("memberId",  mCurrentMemberId);
                intent.putExtra("serialNo", mEKGDevice.serialNo);
                // An EKG device with user version 2 uses report type 11, otherwise 1.
                intent.putExtra("reportType", mEKGDevice.userVersion == 2 ? 11:1);
                intent.putExtra("users", (Parcelable) mUsers);
                intent.putExtra("userVersion", mEKGDevice.userVersion);
                startActivity(intent);
                break;
            case R.id.interactButton:
                gotoMessage();
                break;
            case R.id.aboutButton:
                intent = new Intent(me, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.serviceButton:
                intent = new Intent(me, PayWebBaseActivity.class);
                intent.putExtra("title", R.string.my_doctor);
                intent.putExtra("homePage", "https://service.example/pages/my_doctor.php");
                startActivity(intent);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data is ignored for both request codes.
        if(data == null) return;
        if(requestCode == 26) {
            // Edits are applied in a fixed order: modified members replace the entry at their id's
            // position, added ones are appended, and deleted ones are removed by position.
            MemberSimpleList modifiedMembers = data.getParcelableExtra("modifiedMembers");
            if(modifiedMembers != null) {
                for (MemberSimple ms : modifiedMembers) {
                    int pos = mUsers.getMemberPos(ms.getId());
                    mUsers.set(pos, ms);
                }
            }
            MemberSimpleList addedMembers = data.getParcelableExtra("addedMembers");
            if(addedMembers != null) {
                for (MemberSimple ms : addedMembers) {
                    mUsers.add(ms);
                }
            }
            MemberSimpleList deletedMembers = data.getParcelableExtra("deletedMembers");
            if(deletedMembers != null) {
                for (MemberSimple ms : deletedMembers) {
                    int pos = mUsers.getMemberPos(ms.getId());
                    mUsers.remove(pos);
                }
            }
            mUsersAdapter.notifyDataSetChanged();
            // the spinner reports no change when another member takes the deleted one's row
            if(mUsers.getMember(mCurrentMemberId) == null && !mUsers.isEmpty()) {
                // Picks the member now at the spinner's old row, clamped to the last row. For
                // example, if row 2 of three is deleted, the list has two rows and min(2, 1)
                // selects row 1.
                mCurrentMemberId = mUsers.get(Math.min(mUserSpinner.getSelectedItemPosition(), mUsers.size() - 1)).getId();
            }
        } else if(requestCode == 5) {
            Parcelable p;
            // Each device is replaced only when the result carries it, so an absent extra keeps
            // the current device.
            p = data.getParcelableExtra("bpDevice");
            if(p != null) {
                mBPDevice = (Device)p;
                Log.d(TAG, "onActivityResult: bp device changed to " + mBPDevice);
            }
            p = data.getParcelableExtra("ekgDevice");
            if(p != null) {
                mEKGDevice = (Device)p;
                Log.d(TAG, "onActivityResult: ekg device changed to " + mEKGDevice);
            }

            // Updates the panels at once for a new device user version.
            setVisibility();
        }
    }

    /**
     * Retries the push tag for the user id. The first attempt runs after 10 s and later attempts
     * every 20 s, until MyJPushMessageReceiver.sTagSet becomes true or more than 20 attempts have
     * been made. Each call resets the counter and the receiver's state.
     */
    private void subscribePush() {
        mHandler = new Handler();
        mJpushSeq = 0;
        MyJPushMessageReceiver.sLastJpushAction = 0;
        MyJPushMessageReceiver.sTagId = mUserId;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once the tag is confirmed the timer stops. The has_push toast appears only if
                // success came after more than 10 attempts, that is after the no_push warning was
                // shown.
                if(MyJPushMessageReceiver.sTagSet) {
                    if(mJpushSeq > 10)
                        Toast.makeText(me, R.string.has_push, Toast.LENGTH_LONG).show();
                    return;
                }
                Set<String> ss = new HashSet<String>();
                ss.add(mUserId);
                // Each attempt passes a fresh sequence number to JPushInterface.setTags, starting
                // at 1.
                JPushInterface.setTags(me, ++mJpushSeq, ss);
                Log.d(TAG, "setTag:" + mJpushSeq);
                // The no_push warning is shown once, on the 10th attempt, about 190 s after the
                // first post (10 s plus nine 20 s waits).
                if(mJpushSeq == 10) {
                    Toast.makeText(me, R.string.no_push, Toast.LENGTH_LONG).show();
                }

                // After the 21st attempt the counter exceeds 20 and no further run is posted.
                if(mJpushSeq > 20) return;
                mHandler.postDelayed(this, 20*1000);
            }
        }, 10*1000);
    }

    /**
     * Asks the server for the selected member's message session and opens the interaction screen
     * when the response arrives.
     */
    protected void gotoMessage() {
        mUsers.getMember(mCurrentMemberId);
        PairList rq = new PairList("message", "get_session");
        rq.add("memberId", String.valueOf(mCurrentMemberId));
        JsonResponseHandler.sendHTTPRequest(this, rq, null, new JsonResponseHandler() {
            @Override
            public void handleSuccess(JSONObject jsonObj) throws JSONException {
                int sessionId = jsonObj.getInt("sessionId");
                Intent intent = new Intent(me, InteractionActivity.class);
                intent.putExtra("memberId", mCurrentMemberId);
                intent.putExtra("users", (Parcelable) mUsers);
                // A session id of 0 or less opens the interaction screen without session extras,
                // and "type" is read only when a session exists.
                if(sessionId > 0) {
                    int type = jsonObj.getInt("type");
                    intent.putExtra("sessionId", sessionId);
                    intent.putExtra("type", type);

                }
                startActivity(intent);
            }
        });
    }
    @Override
    protected void onDestroy() {
        MyJPushMessageReceiver.setMainActivity(null);
        // Removes the pending push-retry runnable, so it cannot run against a destroyed activity.
        if(mHandler != null) mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        setVisibility();
    }

    /**
     * Log tag shared by this activity's debug output.
     */
    private static String TAG = "Main";
    public Device mBPDevice;
    public Device mEKGDevice;
    /**
     * Account type written by LoginActivity from the login response.
     */
    public static int myType;
    public void onDismissPushWarning(View v) {
        findViewById(R.id.pushFailedWarning).setVisibility(View.GONE);
    }
}
