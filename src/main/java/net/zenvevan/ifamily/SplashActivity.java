/*
 * Launch screen that first asks the server whether this build must or may be upgraded, then logs
 * in with saved credentials or through the login screen, fetches the member list and paired
 * devices, and hands them to the main screen. Control runs getVersion, handleVersionResult,
 * gotoMain, then doLogin or the login screen, getUserEqpt, handleUserEqptResult and
 * startMainActivity. onActivityResult resumes that chain after the login, agreement and new-member
 * screens return. An upgrade downloads the package through the system download manager, and
 * downloadReceiver opens the installer when the download with the stored id finishes. The fields
 * appURL and downloadReference carry state from the version reply to the download and its
 * receiver.
 */
package net.zenvevan.ifamily;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookiePolicy;

import me.leolin.shortcutbadger.ShortcutBadger;

import net.zenvevan.ifamily.data.HTTPQueue;
import net.zenvevan.ifamily.data.MemberSimple;
import net.zenvevan.ifamily.data.MyCookieManager;
import net.zenvevan.ifamily.push.MyJPushMessageReceiver;
import net.zenvevan.ifamily.util.Device;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MemberSimpleList;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

	/**
	 * Package download address, read from the version reply only when the upgrade code is above 0,
	 * and parsed by updateApp.
	 */
	String appURL;
	/**
	 * Id returned by DownloadManager.enqueue; downloadReceiver and getDownloadProgress compare
	 * download ids against it, and it stays 0 until a download is queued.
	 */
	long downloadReference = 0;
	/**
	 * Assigned in updateApp; the receiver and getDownloadProgress query through it, so they depend
	 * on updateApp having run.
	 */
	DownloadManager dlMgr = null;
	ProgressDialog pd = null;

	/**
	 * Logged-in user id, set by doLogin or from the login screen's result, and passed on to the
	 * main screen.
	 */
	String mUserId;
	/**
	 * Version value reported by the login reply or the login screen, 1 when absent.
	 */
	int mUserVersion = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		if (!isTaskRoot()) {
			// Android launched another instance of the root activity into an existing task
			//  so just quietly finish and go away, dropping the user back into the activity
			//  at the top of the stack (ie: the last state of this task)
			String str = getIntent().getStringExtra("startOption");
			// A notification option carried in the intent is still handled before this duplicate
			// instance finishes.
			if (str != null) {
				Log.d("Splash", str);
				MyJPushMessageReceiver.handleNotification(this, str);
			}
			finish();
		}
		else {
			// On a real launch this runs first; a preference flag limits it to a single broadcast.
			addShortcut();

			// Set cookie policy
			CookieSyncManager.createInstance(this);
			// Enables cookie storage for WebView content.
			CookieManager.getInstance().setAcceptCookie(true);
			MyCookieManager mcm = new MyCookieManager(null, CookiePolicy.ACCEPT_ALL);

			// Remove all badges
			MyJPushMessageReceiver.badgeCount = 0;
			// Clears the launcher badge together with the in-memory count the push receiver keeps,
			// so both restart from zero.
			ShortcutBadger.removeCount(SplashActivity.this);

			// The request queue must exist before getVersion, which calls HTTPQueue.getInstance
			// and queues the version request on it.
			HTTPQueue.init(this.getApplicationContext());
			// Installs the cookie manager created above as the process-wide default java.net
			// cookie handler.
			CookieHandler.setDefault(mcm);

			// Starts the launch chain; every later step runs from network callbacks, dialogs or
			// child screen results.
			getVersion();

			//Init jpush
			JPushInterface.init(this);
		}
	}

	/**
	 * Resumes the launch chain after a child screen returns: request 1 is the login screen, 14 the
	 * agreement screen and 5 the new-member screen. Any path that does not return early ends in
	 * finishAffinity, closing this task's activities. That covers a login result with no data, a
	 * declined agreement and an unknown request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 1) {
			if (intent != null) {
				// The login screen reports the user's version and id; the version defaults to 1
				// when absent.
				mUserVersion = intent.getIntExtra("patient_version", 1);
				mUserId = intent.getStringExtra("userId");

				// Agreement is required before the member list is fetched; its result comes back
				// here as request 14.
				if (intent.getBooleanExtra("needAgreement", false)) {
					intent = new Intent(this, AgreementActivity.class);
					startActivityForResult(intent, 14);
					return;
				}
				else {
					getUserEqpt();
					return;
				}
			}
		}
		else if (requestCode == 14) {
			// A result lacking the agreed flag counts as agreement because the default is true;
			// only an explicit false or missing result data declines.
			if (intent != null && intent.getBooleanExtra("agreed", true)) {
				getUserEqpt();
				return;
			}
			else {
				// Declining calls MyUtil.deleteLogin and then falls through to finishAffinity.
				MyUtil.deleteLogin(getApplicationContext(), true);
			}
		}
		else if (requestCode == 5) {
			// Returning from member creation re-requests the summary, whatever the result code.
			getUserEqpt();
			return;
		}

		finishAffinity();
	}

	/**
	 * Builds the member list and the optional blood-pressure and EKG devices from the user summary
	 * reply. With no members it opens member creation as the account owner instead, and request 5
	 * in onActivityResult re-requests the summary. A missing or malformed device object only
	 * leaves that device null.
	 */
	private void handleUserEqptResult(JSONObject json) {
		MemberSimpleList users = new MemberSimpleList();

		Device ds_bp = null;
		Device ds_ekg = null;
		try {
			JSONArray json_users = json.getJSONArray("members");
			if (json_users.length() == 0) {
				Intent create_user = new Intent(this, NewMemberActivity.class);
				create_user.putExtra("isOwner", true);
				startActivityForResult(create_user, 5);
				return;
			}
			int idx;
			for (idx = 0; idx < json_users.length(); idx++) {
				JSONObject usr = json_users.getJSONObject(idx);
				users.add(new MemberSimple(usr.getInt("id"),
						usr.getString("name"),
						usr.getInt("icon_idx"),
						usr.getInt("level"),
						usr.getInt("age"),
						usr.getInt("doctor_icon_idx"),
						usr.getInt("doctor_level"),
						usr.getInt("valid_ekg")));
			}

			try {
				JSONObject json_eqpt = json.getJSONObject("bp_device");
				JSONObject json_model = json_eqpt.getJSONObject("model");
				ds_bp = new Device(json_eqpt.getInt("id"),
						json_model.getString("device_name"),
						json_model.getString("device_model"),
						Device.DEVICE_TYPE_BP,
						json_model.getString("bt_device_name"),
						json_eqpt.getString("serial_number"),
						json_eqpt.getInt("capability"),
						json_eqpt.getInt("version"),
						json_eqpt.getInt("customer_type"));
				// A device whose serial number is null is passed on as null, the same as an absent
				// device.
				if (ds_bp.serialNo == null)
					ds_bp = null;
			}
			catch (JSONException e1) {
				Log.d("splash", e1.toString());
			}
			try {
				JSONObject json_eqpt = json.getJSONObject("ekg_device");
				JSONObject json_model = json_eqpt.getJSONObject("model");
				ds_ekg = new Device(json_eqpt.getInt("id"),
						json_model.getString("device_name"),
						json_model.getString("device_model"),
						Device.DEVICE_TYPE_EKG,
						json_model.getString("bt_device_name"),
						json_eqpt.getString("serial_number"),
						json_eqpt.getInt("capability"),
						json_eqpt.getInt("version"),
						json_eqpt.getInt("customer_type"));
				if (ds_ekg.serialNo == null)
					ds_ekg = null;
			}
			catch (JSONException e1) {
				Log.d("splash", e1.toString());
			}
		}
		catch (JSONException e) {
			// Reached when members is missing or an entry lacks a field; users keeps the entries
			// added before the failure, and the main screen still starts below.
			Log.d("JSON Exception", e.toString());
		}

		startMainActivity(users, ds_bp, ds_ekg);
	}

	
	/**
	 * Requests the user summary of members and devices and routes the reply to
	 * handleUserEqptResult; only success is overridden, so errors get JsonResponseHandler's own
	 * handling.
	 */
	private void getUserEqpt() {
		JsonResponseHandler jh = new JsonResponseHandler() {
			@Override
			public void handleSuccess(JSONObject json) throws JSONException {
				handleUserEqptResult(json);
			}
		};
		PairList query = new PairList("userDevice", "getUserSummary");
		HTTPQueue.getInstance();
		JsonResponseHandler.sendHTTPRequest(this, query, null, jh);
	}

	/**
	 * Forwards a pending notification option and the parsed data to the main screen, where either
	 * device extra may be null. Finishing here keeps the launch screen off the back stack.
	 */
	private void startMainActivity(MemberSimpleList users, Device ds_bp, Device ds_ekg) {
		Intent main = new Intent(this, MainActivity.class);
		if (getIntent().getStringExtra("startOption") != null)
			main.putExtra("startOption", getIntent().getStringExtra("startOption"));
		main.putExtra("bpDevice", ds_bp);
		main.putExtra("ekgDevice", ds_ekg);
		main.putExtra("userId", mUserId);
		main.putExtra("users", (Parcelable) users);
		startActivity(main);
		finish();
	}

	/**
	 * Logs in with the given credentials and records the user id before the reply arrives. On
	 * success it continues to the agreement screen or the summary fetch. The request always sends
	 * type 2 and this build's version code.
	 */
	public void doLogin(final String userId, final String pwd) {
		PairList query = new PairList("login", "login");
		query.add("userId", userId);
		query.add("password", pwd);
		mUserId = userId;
		query.add("type", "2");
		query.add("version", BuildConfig.VERSION_CODE);

		JsonResponseHandler login_handler = new JsonResponseHandler() {
			@Override
			public void handleSuccess(JSONObject json) throws JSONException {
				// Stores the account type in MainActivity's static field before that screen
				// starts.
				MainActivity.myType = json.getInt("type");
				mUserVersion = json.getInt("patient_version");

				// The mere presence of need_agreement opens the agreement screen, whatever its
				// value.
				if (json.has("need_agreement")) {
					Intent intent = new Intent(SplashActivity.this, AgreementActivity.class);
					startActivityForResult(intent, 14);
				}
				else
					getUserEqpt();
			}

			// After a system error the login screen gets both user name and password; a plain
			// failure below passes only the user name.
			@Override
			public void handleSystemError(Context ctx) {
				Intent login = new Intent(SplashActivity.this, LoginActivity.class);
				login.putExtra("user_name", userId);
				login.putExtra("password", pwd);
				startActivityForResult(login, 1);
			}

			@Override
			public void handleFailure(Context ctx, int status, String errorMsg) {
				Intent login = new Intent(SplashActivity.this, LoginActivity.class);
				login.putExtra("user_name", userId);
				startActivityForResult(login, 1);
			}

		};

		JsonResponseHandler.sendHTTPRequest(this, query, null, login_handler);
	}

	/**
	 * Returns the saved user name and password from default preferences, or two nulls when no user
	 * name is saved. The password can be an empty string when only a name was stored.
	 */
	public String[] getSavedLogin() {
		String[] ret = {null, null};

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String userName = sp.getString("user_name", "");
		if (userName.length() > 0) {
			ret[0] = userName;
			ret[1] = sp.getString("password", "");
		}
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	/**
	 * Asks the server whether this build is current, sending the version code, os android and type
	 * 2. When the upgrade code is 0 or less, version and url are not read and newVersion stays -1.
	 * A reply missing a needed field, or any network error, shows the retry dialog.
	 */
	private void getVersion() {
		// Version request URL
		PairList query = new PairList("version");
		query.add("version", BuildConfig.VERSION_CODE);
		query.add("os", "android");
		query.add("type", "2");

		// Version request
		final HTTPQueue httpQueue = HTTPQueue.getInstance();
		String url = httpQueue.makeURL(query);
		Log.d("Register", "request=<"+url+">");

		JsonObjectRequest s = new JsonObjectRequest(url, null,
	            new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						Log.d("Register", "response=<"+json+">");
						try {
							int upgradability = json.getInt("upgrade");
							int newVersion = -1;
							if (upgradability > 0)
								newVersion = json.getInt("version");
							if (upgradability > 0)
								appURL = json.getString("url");

							handleVersionResult(upgradability, newVersion);
						} 
						catch (JSONException e) {
							postSystemError();
						}
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError e) {
						Log.d("Splash", "onErrorResponse: "+e);
						postSystemError();
					}
				});

		httpQueue.addToRequestQueue(s);
	}


	/**
	 * Chooses between continuing, offering an upgrade and forcing one. Code 0 continues, and code
	 * 1 also continues when the offered version equals the one the user chose to skip. Example:
	 * code 1 with version 12 and saved skip version 12 goes straight to gotoMain. With code 2, the
	 * dialog's other button exits.
	 */
	protected void handleVersionResult(Integer upgradability, int newVersion) {
		Log.d("Version result code", upgradability.toString());

        findViewById(R.id.splash_progress).setVisibility(View.GONE);

        if (upgradability == 0) {
        	gotoMain();
        	return;
        }
        else if (upgradability == 1 && newVersion == MyUtil.getIgnoreVersion(this)) {
        	gotoMain();
        	return;
        }
        else {
            // The completion receiver is registered before the user decides, so a download started
            // from this dialog can be caught; choosing to skip unregisters it.
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            registerReceiver(downloadReceiver, filter);
        }
		
        // Only code 1 is optional; any other code that reaches here forces the upgrade.
        final boolean mustUpgrade = (upgradability != 1);

    	AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
    	int msgLabelId = (mustUpgrade ? R.string.must_upgrade : R.string.upgrade_choice);
    	int btnLabelId = (mustUpgrade ? R.string.exit : R.string.remind_me_later);

    	builder.setCancelable(false);
        builder.setMessage(msgLabelId)
        	   .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {  
                                     public void onClick(DialogInterface dialog, int id) {
											 // Writing the package to public Downloads needs
											 // storage permission. When it is missing, it is
											 // requested with code 25, and
											 // onRequestPermissionsResult starts the download once
											 // granted.
											 if (ContextCompat.checkSelfPermission(SplashActivity.this,
													 Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
												 // Should we show an explanation?
												 if (ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this,
														 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
													 // Explain to the user why we need to write to external storage
													 AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
													 builder.setTitle(R.string.no_write_perm)
															 .setMessage(R.string.write_perm)
															 .setCancelable(false)
															 .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
																 public void onClick(DialogInterface dialog, int id) {
																	 ActivityCompat.requestPermissions(SplashActivity.this,
																			 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																			 25);
																 }
															 });
													 builder.create().show();
												 }
												 else {
													 ActivityCompat.requestPermissions(SplashActivity.this,
															 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
															 25);
												 }
											 }
                                             else {
												 updateApp();
                                             }
                                       }
                                    })
               .setNegativeButton(btnLabelId, new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog, int id) {
											// Declining a mandatory upgrade ends the process
											// outright.
											if (mustUpgrade)
												System.exit(0);
											else {
												// Skipping saves this version so the same offer is
												// not shown again, then removes the receiver
												// registered above and continues launching.
												MyUtil.saveIgnoreVersion(SplashActivity.this, newVersion);
												unregisterReceiver(downloadReceiver);
												gotoMain();
											}
                                       }
                                    });
        builder.create().show();
	}

	/**
	 * Handles the storage permission request made with code 25: a granted result starts the
	 * download, otherwise only a toast is shown.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 25: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					updateApp();
				}
				else {
					Toast.makeText(this, R.string.no_write_perm, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Queues the package download from appURL into public Downloads and keeps the returned id for
	 * downloadReceiver. It then shows a notice whose confirm button exits the process.
	 */
	private void updateApp() {
		dlMgr = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);

		Log.d("Splash", "Download address:"+appURL);
		Uri downloadUri = Uri.parse(appURL);

		DownloadManager.Request request = new DownloadManager.Request(downloadUri);
		// The download is not allowed while roaming, and the system shows a notification when it
		// completes.
		request.setAllowedOverRoaming(false);
		request.setTitle(getString(R.string.app_download));
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		// The file name is fixed, inside the public Downloads folder.
		File dest = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"iFamily.apk");
		request.setDestinationUri(Uri.fromFile(dest));

		downloadReference = dlMgr.enqueue(request);
		Log.d("Splash", "dl ref:"+downloadReference+", dest="+dest.getAbsolutePath());

		AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
		builder.setMessage(R.string.download_hint)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						System.exit(0);
					}
				});
		builder.show();
	}

	/**
	 * A saved non-empty password means an automatic login. Otherwise the login screen opens, with
	 * the saved user name if there is one, and reports back as request 1.
	 */
	private void gotoMain() {
		String[] login = getSavedLogin();
		String user_name = login[0];
		String password = login[1];
		if (password != null && password.length() > 0) {
			doLogin(user_name, password);
			return;
		}
		else {
			Intent login_intent = new Intent(this, LoginActivity.class);
			if (user_name != null && user_name.length() > 0)
				login_intent.putExtra("user_name", user_name);
			startActivityForResult(login_intent, 1);
		}
	}

	/**
	 * Failure dialog that cannot be cancelled without a choice: retry shows the progress indicator
	 * again and repeats getVersion, while exit finishes this screen.
	 */
	protected void postSystemError() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(R.string.system_problem)
		 .setTitle(R.string.network_problem);
		
		b.setPositiveButton(R.string.try_again, new Dialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				findViewById(R.id.splash_progress).setVisibility(View.VISIBLE);
				getVersion();
			}
			
		});
		
		b.setNegativeButton(R.string.exit, new Dialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				SplashActivity.this.finish();
			}
		});
    	AlertDialog dlg = b.create();
    	dlg.setCancelable(false);
    	dlg.show();
	}

	/**
	 * Returns the queued download's progress as a percentage, 100 once the system marks it
	 * successful. Example: 1,000,000 of 4,000,000 bytes gives 100,000,000 / 4,000,000 = 25, and a
	 * total of 0 or less gives 0. Needs updateApp to have run so dlMgr and downloadReference are
	 * set.
	 */
	public int getDownloadProgress() {
		DownloadManager.Query downloadQuery = new DownloadManager.Query();
		//set the query filter to our previously Enqueued download 
		downloadQuery.setFilterById(downloadReference);

		//Query the download manager about downloads that have been requested.
		Cursor cursor = dlMgr.query(downloadQuery);
		cursor.moveToFirst();
		int bytes_downloaded = cursor.getInt(cursor
				.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
		int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
		int dl_status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
		cursor.close();
		
		if (dl_status == DownloadManager.STATUS_SUCCESSFUL) 
			return 100;
		else
			return bytes_total > 0 ? bytes_downloaded * 100 / bytes_total : 0;
	}

	/**
	 * Reacts to download-complete broadcasts, acting only on the one whose id matches
	 * downloadReference. It opens the package installer on the downloaded file with read
	 * permission granted, then unregisters itself and finishes this screen.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (downloadReference == reference) {
				if (pd != null)
					pd.cancel();

				Log.v("Splash", "Downloading of the new app version complete");
				Intent install_intent = new Intent(Intent.ACTION_VIEW);

				DownloadManager.Query q = new DownloadManager.Query();
				q.setFilterById(reference);
				Cursor c = dlMgr.query(q);
				// With no cursor only a toast is shown, and the receiver stays registered.
				if (c == null) {
					Toast.makeText(getApplicationContext(), "FAILED: Unable to read downloaded file",
							Toast.LENGTH_LONG).show();
				}
				else {
					c.moveToFirst();
					String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					c.close();
					// The installer gets the download manager's URI for the file; the local URI
					// read above is only logged.
					Uri apkUri = dlMgr.getUriForDownloadedFile(reference);
					Log.d("Splash", "file2 at " + localUri);
					install_intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
					install_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(install_intent);
					unregisterReceiver(this);
					finish();
				}
			}
		}
	};

	/**
	 * Asks the launcher, through its install-shortcut broadcast, to place a home screen icon that
	 * starts this screen. The flag is saved before the broadcast, so the request is made at most
	 * once even if the launcher ignores it.
	 */
	private void addShortcut() {
		//Adding shortcut for the app
		//on Home screen
		//Check if already added with flag variable is the first time
		SharedPreferences appprefs =
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean isLauncherCreated =
				appprefs.getBoolean("is_launcher_created", false);

		if (!isLauncherCreated) {

			// Save value to preference so that next time we don't create the shortcut.
			appprefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor edt = appprefs.edit();
			edt.putBoolean("is_launcher_created", true);
			edt.commit();

			Intent shortcutIntent = new Intent(getApplicationContext(), SplashActivity.class);

			shortcutIntent.setAction(Intent.ACTION_MAIN);

			Intent addIntent = new Intent();
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(getApplicationContext(),
							R.mipmap.install_icon));

			addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			addIntent.putExtra("duplicate", false);  //don't duplicate an existing shortcut
			getApplicationContext().sendBroadcast(addIntent);
		}
	}

}
