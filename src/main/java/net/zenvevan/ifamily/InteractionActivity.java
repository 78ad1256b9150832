/*
 * Runs a chat screen between the selected family member and their doctor, where the user can send
 * text, a photo or a recorded voice clip, and can start a phone call. Messages come first from a
 * per-member cache file and then from the server. Newer messages are fetched by fetchTimelineAsync
 * and older pages by loadListData, and both write what they receive back to the cache. The static
 * sSelectedMemberId and mSessionId are shared state that the member spinner, the help screen
 * result, push notifications and new intents all rewrite before they refetch. Microphone
 * permission gates both voice input and calls, and mPermissionForPhone records which of the two
 * should resume once permission is granted.
 */
package net.zenvevan.ifamily;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;

import com.google.common.base.Stopwatch;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import net.zenvevan.ifamily.data.MemberSimple;
import net.zenvevan.ifamily.data.Message;
import net.zenvevan.ifamily.messaging.Chat;
import net.zenvevan.ifamily.push.MyJPushMessageReceiver;
import net.zenvevan.ifamily.push.PushHandler;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MemberSimpleList;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;
import net.zenvevan.ifamily.util.ReverseScrollListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractionActivity extends AppCompatActivity implements PushHandler {

  /**
   * Icon indices of the selected member and of that member's doctor, taken from mSelectedMember in
   * onCreate and reset in onNewIntent when another member is chosen.
   */
  public static int sMemberIconIdx;
  public static int sDoctorIconIdx;
  public static String TAG = "MESSAGE";
  /**
   * Id of the member whose conversation is shown, where 0 means none; server requests and the
   * cache file name are all keyed by it.
   */
  public static int sSelectedMemberId;
  /**
   * Running session id for the selected member; 0 shows the help button instead of the tool panel
   * and makes sendMsg open HelpActivity instead of sending.
   */
  private static int mSessionId;
  MemberSimpleList mUsers;
  Handler mHandler;
  Chat chat;

  // Audio recording
  private static final String LOG_TAG = "AudioRecordTest";
  /**
   * Path of the temporary recording: setRecordingFileName sets it before each recording, the voice
   * branch of sendMsg reads it, and a successful send renames the file to a name based on the
   * message id.
   */
  private static String mFileName = null;

  /**
   * Times the current recording; stopRecording turns the elapsed time into whole seconds for
   * audioLength.
   */
  private Stopwatch stopwatch;
  private Handler mRecHandler;

  /**
   * Tells onRequestPermissionsResult which action asked for the microphone: true resumes
   * makePhoneCall, false finishes the switch to voice input.
   */
  boolean mPermissionForPhone;

  /**
   * status of UI (compound widgets).
   */
  private boolean isVoiceInput = false;
  /**
   * Either camera or send button.
   */
  private boolean isCameraMode = true;
  // Pagination of listview items
  static final int PAGE_SIZE = 10;
  /**
   * Number of messages the list can reach: the server's total plus what the adapter held when
   * loadListData got its answer, raised further by fetchTimelineAsync for new arrivals; the scroll
   * listener keeps loading while the adapter holds fewer.
   */
  int mTotalItemCount = 0;
  private MediaRecorder mRecorder = null;
  private MediaPlayer mPlayer = null;
  // View and controls
  private ImageButton choiceB;
  private EditText txtInput;
  private Button voiceB;
  private ImageButton sendB;
  private SwipyRefreshLayout swipeContainer;
  // UI effects and interactions
  private ReverseScrollListener mScrollListener;
  // recording
  private boolean isRecording;
  private MemberSimple mSelectedMember;
  /**
   * Length of the last recording in whole seconds, sent as "length" and stored in the voice
   * Message.
   */
  private int audioLength;
  /**
   * Formats the local time stamped on messages this activity sends, because the send response
   * supplies only an id.
   */
  static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  // List UI
  private ListView mListView;
  /**
   * After the cache sort, index 0 holds the highest id; new and sent messages are inserted at 0,
   * and older pages are appended at the end.
   */
  private MessageArrayAdaptor mListAdaptor;

  /**
   * Check if there is running session.
   * Adjust input view accordingly.
   * Create display list and fetch data from server.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_interaction);
    // A non-null state means the system is recreating this activity, and that case is passed to
    // MyUtil.restartApp.
    if (savedInstanceState != null) {
      MyUtil.restartApp(this);
    }

    // ActionBar
    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setIcon(R.mipmap.zenvevan_icon);

    // Get parameters.
    Intent intent = getIntent();
    // Users, session and member all come from the launching intent, and a missing extra gives 0;
    // setUserList later replaces a 0 member id with the first member's id.
    mUsers = intent.getParcelableExtra("users");
    mSessionId = intent.getIntExtra("sessionId", 0);
    sSelectedMemberId = intent.getIntExtra("memberId", 0);

    // Adjust top panel
    int waitMinutes = intent.getIntExtra("waitMinutes", 0);
    // A positive wait time shows the info panel with the minutes, and the posted runnable hides it
    // again after 5000 ms.
    if (waitMinutes > 0) {
      TextView tv = (TextView) findViewById(R.id.waitMinutes);
      tv.setText("" + waitMinutes);
      this.findViewById(R.id.infoPanel).setVisibility(View.VISIBLE);
      mHandler = new Handler();
      mHandler.postDelayed(new Runnable() {
        public void run() {
          InteractionActivity.this.findViewById(R.id.infoPanel).setVisibility(View.GONE);
        }
      }, 5000);
    }

    // Icons
    mSelectedMember = mUsers.getMember(sSelectedMemberId);
    sDoctorIconIdx = mSelectedMember.getDoctorIconIdx();
    sMemberIconIdx = mSelectedMember.getIconIdx();

    // 选择病人
    setUserList();

    // setUserList has already run at this point, and its spinner listener uses mListAdaptor, which
    // is only assigned further down.
    mListView = (ListView) findViewById(R.id.messageList);
    //Add pull to refresh to the top
    swipeContainer = (SwipyRefreshLayout) findViewById(R.id.swipeContainer);
    //Setup refresh listener which triggers new data loading
    swipeContainer.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // A pull asks the server for messages newer than those shown; the fetch's
        // commonPostProcessing stops the refresh indicator afterwards.
        fetchTimelineAsync(0);
      }
    });

    choiceB = (ImageButton) findViewById(R.id.inputChoice);
    txtInput = (EditText) findViewById(R.id.inputText);
    voiceB = (Button) findViewById(R.id.recording);
    sendB = (ImageButton) findViewById(R.id.sendButton);

    // bind events
    choiceB.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onInputChoice(v);
      }
    });
    voiceB.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        // Pressing the talk button starts recording and lifting it stops and sends; returning true
        // for every event keeps the rest of the gesture coming to this button. A cancelled gesture
        // reaches neither case, and the 60-second timer in startRecording then stops the
        // recording.
        switch (MotionEventCompat.getActionMasked(motionEvent)) {
          case MotionEvent.ACTION_DOWN:
            Log.d(InteractionActivity.TAG, "*************************Down");
            onRecord(true);
            return true;
          case MotionEvent.ACTION_UP:
            Log.d(InteractionActivity.TAG, "*************************Up");
            onRecord(false);
            return true;
        }
        return true;
      }
    });
    /**
     * Setup Input text listener,
     * Decide camera/send button index
     */
    txtInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        // An empty field shows the camera button and any text shows the send button;
        // changeCameraButtonMode ignores calls that keep the same mode.
        changeCameraButtonMode(txtInput.getText().length() == 0);
      }
    });
    sendB.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The same button opens the photo chooser in camera mode and sends the typed text in send
        // mode.
        if (isCameraMode) {
          choosePhoto();
        } else {
          sendMsg(null);
        }
      }
    });
    // Without a session the help button replaces the tool panel, so a session must first be
    // started through HelpActivity.
    if (mSessionId == 0) {
      findViewById(R.id.helpButton).setVisibility(View.VISIBLE);
      findViewById(R.id.toolPanel).setVisibility(View.GONE);
    } else {
      startChat();
    }

    // The adapter has to exist before initData, which fills it from the cache or the server.
    mListAdaptor = new MessageArrayAdaptor(this, new Vector<Message>());
    mListView.setAdapter(mListAdaptor);

    //Set the colors of the Swipe-To-Refresh circular indicator
    swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
        android.R.color.holo_green_light,
        android.R.color.holo_orange_light,
        android.R.color.holo_red_light);
    initData();
  }

  /**
   * 创建Menu
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_interaction, menu);
    return true;
  }

  /**
   * Menu item selected
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Log.d("ServiceList", "MenuItemSelected");
    final int id = item.getItemId();

    switch (id) {
      // The phone item falls through to the superclass call after starting the call flow; only
      // home finishes the activity and returns true directly.
      case R.id.phone_menu:
        makePhoneCall();
        break;
      case android.R.id.home:
        finish();
        return true;
      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * A call needs the microphone; without it a request is made, and once it is granted
   * onRequestPermissionsResult calls this method again because mPermissionForPhone is true.
   */
  private void makePhoneCall() {
    mPermissionForPhone = true;
    if (!getRecordingPermission()) {
      return;
    }
    getTokenAndNotifyDoctor();
  }

  /**
   * Asks the server's "start_call" service for an access token, channel name and call id for the
   * selected member, then opens PhoneActivity with them and makeCall set to true; a missing key
   * throws inside handleSuccess, so PhoneActivity is not opened.
   */
  private void getTokenAndNotifyDoctor() {
    // 从服务器获得token
    final PairList pa = new PairList("service", "start_call");
    pa.add("memberId", sSelectedMemberId);
    JsonResponseHandler myJsonResponse = new JsonResponseHandler() {

      @Override
      public void handleSuccess(JSONObject jsonObject) throws JSONException {
        String token = jsonObject.getString("access_token");
        String channelName = jsonObject.getString("channel_name");
        int callId = jsonObject.getInt("callId");
        Log.d(InteractionActivity.TAG, "token = <" + token + ">, channelName=<" + channelName + ">");

        Intent intent = new Intent(getApplicationContext(), PhoneActivity.class);
        intent.putExtra("accessToken", token);
        intent.putExtra("channelName", channelName);
        intent.putExtra("uid", sSelectedMemberId);
        intent.putExtra("callId", callId);
        intent.putExtra("makeCall", true);
        startActivity(intent);
      }
    };
    JsonResponseHandler.sendHTTPRequest(InteractionActivity.this, pa, null, myJsonResponse);
  }

  /**
   * Opens a chooser for any image type under request code 5; the picked URI comes back through
   * onActivityResult and is sent as a photo message.
   */
  private void choosePhoto() {
    Intent i = new Intent();
    i.setType("image/*");
    i.setAction(Intent.ACTION_GET_CONTENT);

    // startActivityForResult dispatches onActivityResult(), defined below.
    startActivityForResult(Intent.createChooser(i, "请选择图片"), 5);
  }

  /**
   * Opens HelpActivity for the current member under request code 7; a positive sessionId in its
   * result switches this screen into session mode.
   */
  public void gotoHelp(View v) {
    Intent i = new Intent(this, HelpActivity.class);
    i.putExtra("memberId", sSelectedMemberId);
    i.putExtra("users", (Parcelable) mUsers);
    startActivityForResult(i, 7);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
    super.onActivityResult(requestCode, resultCode, returnedIntent);
    // Code 5 with RESULT_OK means a photo was picked; a null intent leaves nothing
    // to send.
    if ((requestCode == 5) && (resultCode == RESULT_OK)) {

      if (returnedIntent == null) {
        return;
      }

      Uri selectedImage = returnedIntent.getData();
      Log.d(TAG, "got photo at" + selectedImage);
      sendMsg(selectedImage);
    } else if (requestCode == 7) {
      if (returnedIntent != null) {
        mSessionId = returnedIntent.getIntExtra("sessionId", 0);
        if (mSessionId > 0) {
          findViewById(R.id.helpButton).setVisibility(View.GONE);
          findViewById(R.id.toolPanel).setVisibility(View.VISIBLE);
          startChat();
          // Adjust top panel
          int waitMinutes = returnedIntent.getIntExtra("waitMinutes", 150);
          TextView tv = (TextView) findViewById(R.id.waitMinutes);
          tv.setText("" + waitMinutes);
          findViewById(R.id.infoPanel).setVisibility(View.VISIBLE);
          mHandler = new Handler();
          mHandler.postDelayed(new Runnable() {
            public void run() {
              InteractionActivity.this.findViewById(R.id.infoPanel).setVisibility(View.GONE);
            }
          }, 5000);
        }
      }
    }
  }

  /**
   * Streams the content URI into the local file in 1024-byte blocks until read returns -1; any
   * IOException is logged and returns false, which makes the photo branch of the send callback add
   * no message.
   */
  private boolean copyFile(Uri fromURI, String localFileName) {
    try (InputStream fin = getContentResolver().openInputStream(fromURI);
         FileOutputStream fout = new FileOutputStream(localFileName)) {
      byte[] buffer = new byte[1024];
      for (; ; ) {
        int r = fin.read(buffer);
        if (r == -1) {
          break;
        }
        fout.write(buffer, 0, r);
      }
      fout.flush();
    } catch (IOException e) {
      Log.d(TAG, "Copy file error:" + e.toString());
      return false;
    }

    return true;
  }

  /**
   * Send message to server.
   */
  private void sendMsg(final Uri selectedImage) {
    // Without a session nothing is sent, and HelpActivity is opened instead so a session can be
    // requested.
    if (mSessionId == 0) {
      Log.d(LOG_TAG, "no session");
      gotoHelp(null);
      return;
    }
    // A message counts as text only when there is no image and the text field is visible; no image
    // with the field hidden, as in voice mode, means the just-recorded audio at mFileName.
    final boolean isText = selectedImage == null && txtInput.getVisibility() == View.VISIBLE;
    final String text = txtInput.getText().toString();
    PairList pa = new PairList("message", "member_add");
    JSONObject jo = new JSONObject();
    try {
      jo.put("memberId", sSelectedMemberId);
      jo.put("sessionId", mSessionId);
      Log.d("add chat memberId", "" + sSelectedMemberId);
      // Check the image selected and get all its details
      if (selectedImage != null) {
        // The photo is read into one large buffer in reads of 10240 bytes until the end, doubling
        // the buffer when the next read would not fit; a total of 0 bytes ends the method before
        // any request is made.
        InputStream in = getContentResolver().openInputStream(selectedImage);
        int len;
        int totalLen = 0;
        byte[] data = new byte[10000000];
        for (; ; ) {
          if (totalLen + 10240 > data.length) {
            data = Arrays.copyOf(data, data.length * 2);
          }
          len = in.read(data, totalLen, 10240);
          if (len < 0) {
            break;
          }
          totalLen += len;
        }
        in.close();
        Log.d(TAG, "read photo <" + totalLen + ">");
        if (totalLen == 0) {
          return;
        }
        // Only the bytes actually read, offsets 0 to totalLen, are Base64-encoded into "photo".
        String imageB64String = Base64.encodeToString(data, 0, totalLen, Base64.DEFAULT);
        Log.d(TAG, "photo file string size=" + imageB64String.length());
        jo.put("photo", imageB64String);
      } else if (isText) {
        jo.put("text", text);
        hideKeyboard();
      } else {
        // The recording is read with one read plus one retry if that read came back partial; if
        // the file is still short, the send is abandoned with a log entry.
        File f = new File(mFileName);
        FileInputStream fis = new FileInputStream(f);
        final int fileLen = (int) f.length();
        byte[] data = new byte[fileLen];
        int len = fis.read(data);
        if (len > 0 && len < fileLen) {
          len += fis.read(data, len, fileLen - len);
          if (len < fileLen) {
            Log.d(TAG, "read photo error:expect<" + fileLen + "> but got <" + len + ">");
            fis.close();
            return;
          }
        }
        fis.close();
        String audioB64String = Base64.encodeToString(data, Base64.DEFAULT);
        jo.put("length", audioLength);
        jo.put("audio", audioB64String);
      }
    } catch (Exception e) {
      // A failure while building the body is reported by a toast, and nothing is sent.
      Toast.makeText(this, "没有空间", Toast.LENGTH_LONG).show();
      return;
    }
    // The send button stays disabled until commonPostProcessing re-enables it, so taps cannot
    // start a second send while this one is pending.
    sendB.setEnabled(false);
    JsonResponseHandler myJsonResponse = new JsonResponseHandler() {
      @Override
      public void handleSuccess(JSONObject jsonObject) throws JSONException {
        changeCameraButtonMode(true);
        // The id the server returns becomes the message's list id and names every local file
        // stored for it.
        int id = jsonObject.getInt("id");
        Message msg = null;
        Date date = Calendar.getInstance().getTime();
        String time = formatter.format(date);
        // For text, the text that was sent becomes the message, and clearing the field afterwards
        // leaves the button in camera mode.
        if (isText) {
          // text message
          // append message list
          msg = new Message(id, mSessionId, true, time,
              text, "", 0, "");
          txtInput.setText("");
        } else if (selectedImage != null) {
          // photo is chosen, we use its URI to get the photo file.
          String fileName = MyUtil.createMsgPhotoFileName(id);
          getContentResolver();
          // Create local photo file.
          if (!copyFile(selectedImage, fileName)) {
            return;
          }
          // Extract thumbnail
          String jsonThumbnailStr = jsonObject.getString("thumbnail");
          byte[] thumbnailData = Base64.decode(jsonThumbnailStr, Base64.DEFAULT);
          String thumbnailFile = MyUtil.createMsgThumbnailFileName(id);
          try {
            FileOutputStream fout = new FileOutputStream(thumbnailFile);
            fout.write(thumbnailData);
            fout.close();
          } catch (IOException e) {
          }
          // create the message
          // append message list
          msg = new Message(id, mSessionId, true, time,
              "", "", 0, thumbnailFile);
        } else {
          // audio file just recorded
          File oldfile = new File(mFileName);
          // rename the local audio file and create message
          File newfile = new File(MyUtil.createMsgAudioFileName(id));
          // The temporary recording is renamed to its name based on the id, so its path is stored
          // with the message and the fixed temporary path is free for the next recording.
          oldfile.renameTo(newfile);
          // append message list
          msg = new Message(id, mSessionId, true, time,
              "", newfile.getAbsolutePath(), audioLength, "");
        }
        // The sent message goes to index 0, as fetchTimelineAsync does for new messages, and the
        // selection then moves to the last position.
        mListAdaptor.insert(msg, 0);
        mListAdaptor.notifyDataSetChanged();
        mListView.setSelection(mListAdaptor.getCount() - 1);
      }

      @Override
      public void commonPostProcessing() {
        super.commonPostProcessing();
        sendB.setEnabled(true);
      }

    };
    JsonResponseHandler.sendHTTPRequest(InteractionActivity.this, pa, jo, myJsonResponse);
  }

  /**
   * Swaps the send button's icon only when the mode actually changes; isCameraMode decides what a
   * tap on that button does.
   */
  private void changeCameraButtonMode(boolean toCameraMode) {
    if (isCameraMode == toCameraMode) {
      return;
    }
    isCameraMode = toCameraMode;
    if (toCameraMode) {
      sendB.setImageResource(R.mipmap.camera64);
    } else {
      sendB.setImageResource(R.mipmap.send);
    }
  }

  /**
   * Hide keyboard
   */
  private void hideKeyboard() {
    // Capture the current focused view before the activity goes away.
    View view = getCurrentFocus();
    // Without a focused view there is no window token to hide the keyboard from, so nothing is
    // done.
    if (view != null) {
      // Force the keyboard to go away.
      InputMethodManager imm =
          (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  /**
   * 在OnCreate里调用
   */
  public void initData() {
    // With no member there is nothing to load, so only a toast is shown.
    if (sSelectedMemberId == 0) {
      Toast.makeText(this, R.string.member_no_service, Toast.LENGTH_LONG).show();
      return;
    }
    // First load the cached data
    try {
      String cache = getCachedMsg();
      if (cache != null) {
        // The cache file holds comma-separated JSON objects with no enclosing brackets (see
        // addToCache), so brackets are added here to parse it as an array.
        cache = "[" + cache + "]";
        Vector<Message> messages = new Vector<>();
        Log.d("msg cache", "size=" + cache.length());
        JSONArray obj = new JSONArray(cache);
        // Parsing order does not matter because of the sort below, which orders by descending id:
        // for example ids 3, 7, 5 become 7, 5, 3, putting the newest at index 0.
        // A message cached again, as when a member switch reloads the newest page, is listed once.
        Set<Integer> ids = new HashSet<>();
        for (int i = obj.length() - 1; i >= 0; --i) {
          Message message = createMessageFromCache(obj.getJSONObject(i));
          if (ids.add(message.getId())) {
            messages.add(message);
          }
        }
        Log.d("msg cache", "object ct=" + obj.length());
        Collections.sort(messages, new Comparator<Message>() {
          @Override
          public int compare(Message msg1, Message msg2) {
            return msg2.getId() - msg1.getId();
          }
        });
        mListAdaptor.addAll(messages);
        mListView.setSelection(messages.size() - 1);
        // Try to fetch messages newer than cached
        // Update UI
        fetchTimelineAsync(0);
        // A page of 0 asks only how many older messages the server holds, which the scroll
        // listener loads as on a first open.
        loadListData(getLastDataId(), 0);
        return;
      }
    } catch (JSONException e) {
      Log.d("msg cache", e.toString());
      // Cache text that cannot be parsed as JSON is deleted, so the next write starts a fresh
      // file, and the first 20 messages then come from the server.
      File f = new File(MyUtil.getMemberCacheFileName(sSelectedMemberId));
      f.delete();
    }
    //  Fetch old messages from server, 20 at a time
    loadListData(0, 20);
  }

  /**
   * Get cached message string for member.
   */
  public String getCachedMsg() {
    // Returns null when the file is missing or empty; both cases send initData to the server.
    String filename = MyUtil.getMemberCacheFileName(sSelectedMemberId);
    File f = new File(filename);
    String cache = null;
    try {

      FileInputStream fi = new FileInputStream(f);

      int size = (int) f.length();
      if (size > 0) {
        Log.d("Message Cache", "size=" + size);
        byte[] buffer = new byte[size];
        // The whole file is read with a single read call sized to the file length and decoded as
        // UTF-8.
        fi.read(buffer, 0, size);
        Log.d("Message Cache", "ct=" + buffer.length);
        fi.close();
        cache = new String(buffer, "UTF-8");
      }
    } catch (IOException e) {
    }
    return cache;
  }

  /**
   * Write messages to cached file.
   *
   * @param messages
   */
  private void addToCache(Vector<Message> messages) {
    // Writes messages as JSON using the same keys that createMessageFromCache reads back, with isOut
    // as 1 or 0 and file paths in place of file contents.
    JSONArray array = new JSONArray();
    try {
      for (Message message : messages) {
        JSONObject json = new JSONObject();
        json.put("id", message.getId());
        json.put("sessionId", message.getSessionId());
        json.put("isOut", message.isOut() ? 1 : 0);
        json.put("time", message.getTime());
        json.put("msgText", message.getText());
        json.put("audio", message.getAudioFileName());
        json.put("seconds", message.getAudioFileLength());
        json.put("thumbnail", message.getThumbNail());
        array.put(json);
      }
    } catch (JSONException e) {
      Log.d("Msg Cache", "create json error:" + e.toString());
    }
    if (array.length() == 0) {
      return;
    }

    String filename = MyUtil.getMemberCacheFileName(sSelectedMemberId);
    File f = new File(filename);
    String outJson;
    // The array's brackets are removed and a comma is put in front when the file already exists.
    // For example, a first write of [{a},{b}] stores {a},{b}; a later write of [{c}] appends ,{c},
    // giving {a},{b},{c}, which initData wraps back into [{a},{b},{c}].
    if (!f.exists()) {
      // first cache write
      outJson = array.toString();
      outJson = outJson.substring(1, outJson.length() - 1);
    } else {
      outJson = array.toString();
      outJson = "," + outJson.substring(1, outJson.length() - 1);
    }
    Log.d("Cache", "out json:" + outJson.length());
    try {
      // Opened in append mode so earlier cached messages are kept.
      FileOutputStream out = new FileOutputStream(f, true);
      out.write(outJson.getBytes());
      out.close();
      Log.d("Cache", "write:" + f.length());
    } catch (IOException e) {
    }
  }

  /**
   * Parses a server page, appends it to the end of the list and caches it; if an element fails to
   * parse, the messages parsed before it are still added.
   */
  public void appendData(JSONArray jsonArray) {
    int len = jsonArray.length();
    Vector<Message> messages = new Vector<>();
    try {
      for (int i = 0; i < len; ++i) {
        Message msg = createMessage(jsonArray.getJSONObject(i));
        // A message that fails to parse is skipped.
        if (msg != null) {
          messages.add(msg);
        }
      }
    } catch (JSONException e) {
      Log.d("Msg cache", "Parsing error:" + e.toString());
    }
    if (messages.size() > 0) {
      // The selection is shifted by the number of added messages to keep the same items in view;
      // for example, with position 2 visible and 10 messages added, position 12 is selected.
      int first = mListView.getFirstVisiblePosition() + messages.size();
      mListAdaptor.addAll(messages);
      addToCache(messages);
      mListView.setSelection(first);
    }
  }

  /**
   * 获取消息：刷新消息框
   */
  public void fetchTimelineAsync(final int page) {
    // Requests messages newer than those shown (isOld 0), PAGE_SIZE at most; with an empty list
    // there is no reference id, so the first 20 are loaded through loadListData instead.
    final PairList pa = new PairList("message", "member_get");
    if (sSelectedMemberId == 0) {
      Toast.makeText(this, R.string.member_no_service, Toast.LENGTH_LONG).show();
      return;
    }
    pa.add("member_id", String.valueOf(sSelectedMemberId));
    // get new messages
    pa.add("isOld", "0");
    // getFirstDataId reads the id at the last adapter position, which becomes lastMsgId.
    int lastDataId = this.getFirstDataId();
    if (mListAdaptor.getCount() == 0) {
      loadListData(0, 20);
    } else {
      pa.add("lastMsgId", "" + lastDataId);
      pa.add("limit", "" + PAGE_SIZE);
      JsonResponseHandler myJsonResponse = new JsonResponseHandler() {
        @Override
        public void handleSuccess(JSONObject jsonObject) throws JSONException {
          // A total of 0 adds nothing, but commonPostProcessing still stops the refresh indicator.
          int total = jsonObject.getInt("total");
          if (total == 0) {
          } else {
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            Vector<Message> messages = new Vector<>();
            try {
              for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                Message msg = createMessage(obj);
                // A message that fails to parse is skipped.
                if (msg == null) {
                  continue;
                }
                // Each message is inserted at index 0 in the order received, so for a response of
                // ids 8 then 9, id 9 ends up at index 0.
                mListAdaptor.insert(msg, 0);
                messages.add(msg);
              }
            } catch (JSONException e) {
              Log.d("Refreshing message", e.toString());
            }
            if (messages.size() > 0) {
              addToCache(messages);
              mListView.smoothScrollByOffset(messages.size());
              // New arrivals raise the expected total so the scroll listener's count comparison
              // stays in step.
              mTotalItemCount += messages.size();
            }
          }
        }

        @Override
        public void commonPostProcessing() {
          // Runs after every outcome, so the refresh indicator always stops.
          swipeContainer.setRefreshing(false);
        }
      };
      JsonResponseHandler.sendHTTPRequest(InteractionActivity.this, pa, null, true, myJsonResponse);
    }
  }

  // Choice box
  public void setUserList() {
    // Copies the members into a list that backs the spinner, selects the current member, and
    // reloads the conversation when the user picks another member.
    ArrayList<MemberSimple> list = new ArrayList<MemberSimple>();
    for (MemberSimple m : mUsers) {
      list.add(m);
    }
    findViewById(R.id.memberChoice).setVisibility(View.VISIBLE);
    findViewById(R.id.warning).setVisibility(View.GONE);
    // Find index.
    int selected = -1;
    // When the id is 0 or not in the list, selected stays -1 and the fallback below applies.
    if (sSelectedMemberId != 0) {
      for (int i = 0; i < list.size(); ++i) {
        MemberSimple m = list.get(i);
        if (m.getId() == sSelectedMemberId) {
          selected = i;
          mSelectedMember = m;
          break;
        }
      }
    }
    Spinner spinner = (Spinner) findViewById(R.id.memberChoice);
    ArrayAdapter<MemberSimple> adapter = new ArrayAdapter<MemberSimple>(this, R.layout.spinner_item, list);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    // With -1 the spinner is given no valid position here; the fallback below sets
    // sSelectedMemberId to the first member, so the spinner's own first-item callback sees an
    // unchanged id and returns.
    spinner.setSelection(selected);
    //选择示例，响应选择事件
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      // 当用户选择了内容的时候，触发该事件
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        final int memberId = list.get(position).getId();
        // Picking the member already shown does nothing, which also makes selections made in code
        // for the current member harmless.
        if (memberId == sSelectedMemberId) {
          return;
        }
        sSelectedMemberId = memberId;
        mSelectedMember = list.get(position);
        sMemberIconIdx = mSelectedMember.getIconIdx();
        sDoctorIconIdx = mSelectedMember.getDoctorIconIdx();
        stopChat();
        // Clear message list.
        mListAdaptor.clear();
        // Notify server for new session
        final PairList pa = new PairList("message", "get_session");
        // Asks the server for the new member's session: 0 hides the tool panel if a session was
        // showing, a positive id shows it if none was, and mSessionId takes the new value either
        // way.
        pa.add("memberId", String.valueOf(sSelectedMemberId));
        JsonResponseHandler myJsonResponse = new JsonResponseHandler() {
          @Override
          public void handleSuccess(JSONObject jsonObject) throws JSONException {
            int sessionId = jsonObject.getInt("sessionId");
            if (sessionId == 0) {
              if (mSessionId > 0) {
                // End a session
                findViewById(R.id.helpButton).setVisibility(View.VISIBLE);
                findViewById(R.id.toolPanel).setVisibility(View.GONE);
              }
            } else {
              if (mSessionId == 0) {
                // Start a session
                findViewById(R.id.helpButton).setVisibility(View.GONE);
                findViewById(R.id.toolPanel).setVisibility(View.VISIBLE);
              }
              startChat();
            }
            mSessionId = sessionId;
          }
        };
        JsonResponseHandler.sendHTTPRequest(InteractionActivity.this, pa, null, myJsonResponse);

        // The list reload starts at once, alongside the session request rather than after it.
        InteractionActivity.this.loadListData(0, 20);
      }

      public void onNothingSelected(AdapterView<?> parent)
      {
      }
    });
    if (selected == -1) {
      sSelectedMemberId = list.get(0).getId();
    } else if (selected > 0) {
      spinner.setSelection(selected);
    }
  }

  /**
   * Trigger from UI flow.
   * Fetch old messages from server.
   */
  public void loadListData(final int lastMsgId, int limit) {
    // lastMsgId 0 loads the most recent page and then selects the last position; otherwise the
    // server is asked for messages older than that id (isOld 1).
    final boolean loadRecent = lastMsgId == 0;
    final PairList pa = new PairList("message", "member_get");
    pa.add("member_id", String.valueOf(sSelectedMemberId));
    pa.add("isOld", "1");
    pa.add("limit", String.valueOf(limit));
    if (!loadRecent) {
      pa.add("lastMsgId", "" + lastMsgId);
    }
    JsonResponseHandler myJsonResponse = new JsonResponseHandler() {
      @Override
      public void handleSuccess(JSONObject jsonObject) throws JSONException {
        int total = jsonObject.getInt("total");
        if (total > 0) {
          // The server's total plus what is already listed becomes the count the scroll listener
          // compares against.
          mTotalItemCount = total + mListAdaptor.getCount();
          JSONArray jsonArray = jsonObject.getJSONArray("data");
          appendData(jsonArray);
          if (loadRecent) {
            mListView.setSelection(mListAdaptor.getCount() - 1);
          }
          // set listener only if server still has more
          if (mTotalItemCount > mListAdaptor.getCount()) {
            addScrollListener(mListAdaptor.getCount());
          } else {
            // When everything expected has been loaded, further scrolling stops triggering loads
            // until a later load installs a new listener.
            mListView.setOnScrollListener(null);
            mScrollListener = null;
          }
        }
      }
    };
    JsonResponseHandler.sendHTTPRequest(InteractionActivity.this, pa, null, myJsonResponse);
  }

  /**
   * Installs the load-more listener once; while mScrollListener is non-null, later calls return
   * immediately. prevTotal tells it how many items are already listed.
   */
  public void addScrollListener(int prevTotal) {
    if (mScrollListener != null) {
      return;
    }
    Log.d("Message", "Set scroll listener");
    // Register the current activity to handle the selected item event.
    mScrollListener = new ReverseScrollListener() {
      @Override
      public boolean onLoadMore(int page, int totalItemsCount) {
        Log.d("Message", "total=" + mTotalItemCount + ",current=" + totalItemsCount);
        // Loads at most PAGE_SIZE of the missing messages: for example, with 35 expected and 20
        // listed, 15 are missing and 10 are requested.
        if (totalItemsCount < mTotalItemCount) {
          int len = mTotalItemCount - totalItemsCount;
          if (len > PAGE_SIZE) {
            len = PAGE_SIZE;
          }
          // getLastDataId supplies the id at adapter position 0 as the reference for the older
          // page.
          loadListData(getLastDataId(), len);
        }
        return true;
      }
    };
    mScrollListener.setPreviousTotalItemCount(prevTotal); // starting totalItemCount
    mListView.setOnScrollListener(mScrollListener);
  }

  /**
   * Returns the id at adapter position 0, or 0 for an empty list, which loadListData treats as a
   * request for the most recent page.
   */
  int getLastDataId() {
    if (mListAdaptor.isEmpty()) {
      return 0;
    } else {
      return mListAdaptor.getItem(0).getId();
    }
  }

  /**
   * Returns the id at the last adapter position, or 0 for an empty list; fetchTimelineAsync sends
   * it as lastMsgId.
   */
  int getFirstDataId() {
    if (mListAdaptor.isEmpty()) {
      return 0;
    } else {
      return mListAdaptor.getItem(mListAdaptor.getCount() - 1).getId();
    }
  }

  /**
   * Get an message item from JSON data from server.
   *
   * @param obj
   */
  private Message createMessage(JSONObject obj) {
    // Builds a Message from server JSON and writes any Base64 audio or thumbnail to a local file
    // named from the id; audio takes precedence, so only one of the two is saved. Any failure is
    // logged and returns null.
    try {
      int id = obj.getInt("id");
      //save file
      String audioFile = "";
      String jsonAudioStr = obj.getString("audio");
      String thumbNail = "";
      String jsonThumbnailStr = obj.getString("thumbnail");
      if (!jsonAudioStr.isEmpty()) {
        byte[] data = Base64.decode(jsonAudioStr, Base64.DEFAULT);
        audioFile = MyUtil.createMsgAudioFileName(id);
        File f = new File(audioFile);
        FileOutputStream fs = new FileOutputStream(f);
        fs.write(data);
        fs.close();
      } else if (!jsonThumbnailStr.isEmpty()) {
        byte[] data = Base64.decode(jsonThumbnailStr, Base64.DEFAULT);
        thumbNail = MyUtil.createMsgThumbnailFileName(id);
        FileOutputStream fs = new FileOutputStream(thumbNail);
        fs.write(data);
        fs.close();
      }
      // The server uses "session_id" here, while the cache uses "sessionId", which is why cache
      // entries go through createMessageFromCache.
      return new Message(id, obj.getInt("session_id"), obj.getInt("isOut") == 1,
          obj.getString("time"),
          obj.getString("msgText"),
          audioFile, obj.getInt("seconds"),
          thumbNail);
    } catch (Exception e) {
      Log.d(TAG, "Msg error:" + e.toString());
    }
    return null;
  }

  /**
   * Create message from cache.
   *
   * @param obj
   */
  private Message createMessageFromCache(JSONObject obj) {
    // Builds a Message from a cache entry whose audio and thumbnail fields already hold local file
    // paths, so nothing is decoded or written; a failure returns null.
    try {
      int id = obj.getInt("id");
      String audiofile = obj.getString("audio");
      return new Message(id, obj.getInt("sessionId"), obj.getInt("isOut") == 1,
          obj.getString("time"),
          obj.getString("msgText"),
          audiofile, obj.getInt("seconds"),
          obj.getString("thumbnail"));
    } catch (Exception e) {
      Log.d(TAG, "Msg2 error:" + e.toString());
    }
    return null;
  }

  //region UI Logic

  void setWidgetOnInputChoice(boolean isVoice) {
    // is voice input
    if (isVoice) {
      voiceB.setVisibility(View.VISIBLE);
      txtInput.setVisibility(View.GONE);
      choiceB.setImageResource(R.mipmap.write);
      // Voice mode forces camera mode so the button picks photos while the text field is hidden;
      // text mode restores the mode that matches the field's content.
      changeCameraButtonMode(true);
      hideKeyboard();
    } else {
      voiceB.setVisibility(View.GONE);
      txtInput.setVisibility(View.VISIBLE);
      choiceB.setImageResource(R.mipmap.sound);
      changeCameraButtonMode(txtInput.getText().length() == 0);
    }
  }

  /**
   * The flag is flipped before the permission check so that onRequestPermissionsResult can finish
   * the switch on a grant, or flip it back on a denial.
   */
  public void onInputChoice(View view) {
    isVoiceInput = !isVoiceInput;
    if (isVoiceInput) {
      mPermissionForPhone = false;
      if (!getRecordingPermission()) {
        return;
      }
    }
    setWidgetOnInputChoice(isVoiceInput);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registers this activity for push messages only while it is in the foreground; onPause
    // removes it again.
    MyJPushMessageReceiver.setHandler(this);
    hideKeyboard();
  }
  //endregion

  /**
   * Start/stop recording
   *
   * @param start
   */
  private void onRecord(boolean start) {
    // The red background marks an active recording, and stopRecording resets it to transparent.
    if (start) {
      startRecording();
      voiceB.setBackgroundColor(Color.RED);
    } else {
      stopRecording();
    }
  }

  /**
   * Plays or releases the recording at mFileName.
   */
  private void onPlay(boolean start) {
    if (start) {
      startPlaying();
    } else {
      stopPlaying();
    }
  }

  /**
   * Plays the given file from the start; a failed prepare is only logged.
   */
  public void startPlaying(String fn) {
    mPlayer = new MediaPlayer();
    try {
      mPlayer.setDataSource(fn);
      mPlayer.prepare();
      mPlayer.start();
    } catch (IOException e) {
      Log.e(LOG_TAG, "prepare() failed");
    }
  }

  private void startPlaying() {
    mPlayer = new MediaPlayer();
    try {
      mPlayer.setDataSource(mFileName);
      mPlayer.prepare();
      mPlayer.start();
    } catch (IOException e) {
      Log.e(LOG_TAG, "prepare() failed");
    }
  }

  /**
   * Releases the player and clears the field, so a later onPause finds nothing to release.
   */
  private void stopPlaying() {
    mPlayer.release();
    mPlayer = null;
  }

  /**
   * Returns true only when RECORD_AUDIO is already granted; otherwise it asks for it under request
   * code 13, after a rationale dialog if the user declined before, and returns false so the caller
   * waits for onRequestPermissionsResult.
   */
  private boolean getRecordingPermission() {
    if (ContextCompat.checkSelfPermission(InteractionActivity.this,
        Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.RECORD_AUDIO)) {
        //This is called if user has denied the permission before
        //In this case I am just asking the permission again
        final AlertDialog.Builder builder = new AlertDialog.Builder(InteractionActivity.this);
        builder.setMessage(R.string.record_permission)
            .setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    // Callback on onRequestPermissionsResult
                    ActivityCompat.requestPermissions(InteractionActivity.this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        13);
                  }
                });
        AlertDialog alert = builder.create();
        alert.show();
      } else {
        // Callback on onRequestPermissionsResult
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.RECORD_AUDIO},
            13);
      }
      return false;
    }
    return true;
  }

  /**
   * Start Audio recording
   * Auto stop after some time.
   */
  private void startRecording() {
    // The temporary path is set first because the recorder writes to mFileName; the recording is
    // mono AAC in an MPEG-4 container.
    setRecordingFileName();
    mRecorder = new MediaRecorder();
    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    mRecorder.setOutputFile(mFileName);
    mRecorder.setAudioChannels(1);
    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    try {
      mRecorder.prepare();
    } catch (IOException e) {
      Log.e(LOG_TAG, "prepare() failed");
      // An unprepared recorder throws on start, so after a failed prepare it is released and
      // nothing is recorded.
      mRecorder.release();
      mRecorder = null;
      return;
    }
    mRecorder.start();
    stopwatch = Stopwatch.createStarted();
    isRecording = true;
    //  Auto stop after recording 1 mins
    // The timer of an earlier recording is removed, so it cannot stop this one.
    if (mRecHandler != null) {
      mRecHandler.removeCallbacksAndMessages(null);
    }
    mRecHandler = new Handler();
    // The timer's call to stopRecording does nothing if the button was already released, because
    // isRecording is false by then.
    mRecHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        stopRecording();
      }
    }, 60000);
  }

  /**
   * Check ask for permission result.
   * 13 record audio.
   *
   * @param requestCode
   * @param permissions
   * @param grantResults
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      // Request code 13 is the microphone request; on a grant, mPermissionForPhone chooses between
      // retrying the call and entering voice mode.
      case 13: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          if (mPermissionForPhone) {
            // permission granted, proceed
            // Call again
            makePhoneCall();
          } else {
            setWidgetOnInputChoice(true);
          }
        } else {
          //  cancelled or denied
          final AlertDialog.Builder builder = new AlertDialog.Builder(InteractionActivity.this);
          builder.setPositiveButton(R.string.ok, null)
              .setMessage(R.string.no_permission);
          AlertDialog alert = builder.create();
          alert.show();
          // A denied voice switch undoes the toggle that onInputChoice made before asking.
          if (!mPermissionForPhone) {
            // Revoke input selection for record
            isVoiceInput = false;
          }
        }
        break;
      }
    }
  }

  /**
   * Guarded by isRecording because both the button release and the 60-second timer call it.
   */
  private void stopRecording() {
    if (!isRecording) {
      return;
    }
    voiceB.setBackgroundColor(Color.TRANSPARENT);
    try {
      // MediaRecorder's stop throws when no valid audio was captured, for example after a very
      // short press; it is caught so the recorder is still released.
      mRecorder.stop();
    } catch (RuntimeException stopException) {
    }
    mRecorder.release();
    mRecorder = null;
    isRecording = false;
    stopwatch.stop();
    // Seconds are truncated, so 1.9 s gives 1, which is below the limit of 2 and shows the
    // too-short toast; 2 s or more is sent at once.
    audioLength = (int) stopwatch.elapsed(TimeUnit.SECONDS);
    if (audioLength < 2) {
      Toast.makeText(InteractionActivity.this, R.string.recording_too_short, Toast.LENGTH_SHORT).show();
    } else {
      sendMsg(null);
    }
  }

  /**
   * Sets the fixed temporary file that every recording overwrites.
   */
  public void setRecordingFileName() {
    mFileName = MyUtil.getTmpDir();
    mFileName += "/audiorecordtest.3gp";
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops push handling and releases any recorder or player so the microphone and audio output
    // are not held while the activity is in the background.
    MyJPushMessageReceiver.setHandler(null);
    if (mRecorder != null) {
        // only one recorder is used for this activity.
        mRecorder.release();
        mRecorder = null;
        // The released recording is dropped: the timer and the button's release then do nothing.
        isRecording = false;
    }
    if (mPlayer != null) {
      mPlayer.release();
      mPlayer = null;
    }
  }

  @Override
  public void onDestroy() {
    stopChat();
    super.onDestroy();
  }

  /**
   * Starts the RTM chat of the selected member, whose session is open, after ending any earlier
   * one.
   */
  private void startChat() {
    stopChat();
    chat = new Chat(this, sSelectedMemberId);
    chat.getTokenAndNotifyDoctor();
  }

  private void stopChat() {
    if (chat != null) {
      chat.stopChat();
      chat = null;
    }
  }

  @Override
  public int getType() {
    // Notifications whose "type" equals this value are claimed by handleNotification.
    return 2;
  }

  /**
   * Returns true only for a matching type about the member on screen; other members, other types
   * or bad JSON return false.
   */
  @Override
  public boolean handleNotification(String data) {
    try {
      JSONObject json = new JSONObject(data);
      if (json.getInt("type") != getType()) {
        return false;
      }
      if (json.getInt("memberId") == sSelectedMemberId) {
        // Fetch only new messages from server on the main thread
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
          @Override
          public void run() {
            fetchTimelineAsync(0);
          }
        });
        return true;
      }
    } catch (JSONException e) {
      Log.d(TAG, e.toString());
    }
    return false;
  }

  /**
   * Applies a session and member delivered to the already running activity.
   */
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    int memberId = intent.getIntExtra("memberId", 0);
    intent.getIntExtra("msgId", 0);
    int originalSessionId = mSessionId;
    mSessionId = intent.getIntExtra("sessionId", 0);
    // Coming from no session, the tool panel is shown whatever session id the intent carried.
    if (originalSessionId == 0) {
      // Start a session
      findViewById(R.id.helpButton).setVisibility(View.GONE);
      findViewById(R.id.toolPanel).setVisibility(View.VISIBLE);
    }
    if (memberId == sSelectedMemberId) {
      if (originalSessionId == 0 && mSessionId > 0) {
        startChat();
      }
      fetchTimelineAsync(0);
    } else {
      Spinner spinner = (Spinner) findViewById(R.id.memberChoice);
      for (int i = 0; i < spinner.getCount(); ++i) {
        MemberSimple m = (MemberSimple) spinner.getItemAtPosition(i);
        if (m.getId() == memberId) {
          mSelectedMember = m;
          sMemberIconIdx = m.getIconIdx();
          sDoctorIconIdx = m.getDoctorIconIdx();
          // onItemSelected sees the new id, clears the list and loads this member's conversation.
          spinner.setSelection(i);
          break;
        }
      }
    }
  }
}
