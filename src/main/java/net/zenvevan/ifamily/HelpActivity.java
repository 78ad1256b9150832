/*
 * Lets the user pick a family member and a service level and then opens or returns a help session
 * for that choice. When the member spinner selects someone, a "get_session" request checks for an
 * open session; if there is none, "get_service_usage" fills a HelpListAdaptor with one
 * ServiceLevelUsage per level and builds the reply-time text. Tapping a level either starts a
 * session directly, when free uses remain, or goes through "pay_single_usage", which may send the
 * user to PayActivity and retry when it returns. Every success path ends in finishChoice. The
 * mIsSending flag is shared by both request paths so only one of them runs at a time.
 */
package net.zenvevan.ifamily;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Vector;

import net.zenvevan.ifamily.data.MemberSimple;
import net.zenvevan.ifamily.data.ServiceLevelUsage;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MemberSimpleList;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpActivity extends AppCompatActivity
{
	public static String TAG = "Help";
	/**
	 * Rows for the level list; it is filled by getServiceDetails or showServicePrice and read back
	 * by position in the click handler and onActivityResult.
	 */
	HelpListAdaptor mAdaptor;
	MemberSimpleList mUsers;
	MemberSimple mSelectedMember;
	/**
	 * True when opened from the main screen. It decides whether the member spinner can be changed
	 * and whether finishChoice opens InteractionActivity or returns a result.
	 */
	boolean mFromMain;
	/**
	 * Set before a session or payment request is sent and cleared in its commonPostProcessing, so
	 * repeated taps are dropped until the reply is handled.
	 */
	boolean mIsSending;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A restored instance has lost the extras-derived state, so the app is restarted and the
		// rest of setup is skipped.
		if (savedInstanceState!=null) {
			Log.d (getLocalClassName(), "restarted, exiting");
			MyUtil.restartApp(this);
			return;
		}
		setContentView (R.layout.activity_help);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar (toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon (R.mipmap.zenvevan_icon);

		Intent intent = getIntent();
		mUsers = intent.getParcelableExtra ("users");

		mFromMain = intent.getBooleanExtra ("fromMain", false);
		int memberId = intent.getIntExtra ("memberId", 0);
		// mSelectedMember must be set before setUserList, which reads its id to choose the initial
		// spinner position.
		mSelectedMember = mUsers.getMember (memberId);

		setUserList (mUsers);

		ListView listView = findViewById (R.id.levelList);
		listView.setAdapter (mAdaptor=new HelpListAdaptor (this, new Vector<>()));
		listView.setOnItemClickListener (new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id)
			{
				ServiceLevelUsage item = mAdaptor.getItem (position);

				int choiceType = item.getLevel();

				// Remaining free uses decide the path. For example, total 3 and used 1 leave 2, so
				// a session is started; total 3 and used 3, or total 0, leave 0, so payment is
				// tried.
				if (item.getTotal()-item.getUsed()>0) {
					sendHelpRequest (choiceType, item.getWaitMinutes());
				} else {
					payWithZenvevanMoney (item);
				}
			}
		});
	}

	private void payWithZenvevanMoney (ServiceLevelUsage usage) {
		// Like sendHelpRequest, repeated taps must not pay twice while the payment is pending.
		if (mIsSending) {
			return;
		} else {
			mIsSending = true;
		}

		PairList params = new PairList ("finance", "pay_single_usage");
		params.add ("price", usage.getPrice());
		params.add ("type", usage.getLevel());
		params.add ("memberId", mSelectedMember.getId());
		// Sends 0 when the member's doctor level is 1 or lower and 1 otherwise; for example, level
		// 2 sends 1.
		params.add ("hasService", mSelectedMember.getDoctorLevel()<=1?0:1);

		JsonResponseHandler.sendHTTPRequest (this, params, null, new JsonResponseHandler (){

			@Override
			public void handleSuccess (JSONObject response)
					throws JSONException
			{
				// A "need_amount" reply means the payment could not be made yet; PayActivity is
				// given that amount plus the level so onActivityResult can find the row again. Any
				// other reply is a created session.
				if ( response.has ("need_amount")) {
					Intent intent = new Intent (HelpActivity.this, PayActivity.class);
					intent.putExtra ("price", response.getDouble ("need_amount"));
					intent.putExtra ("level", usage.getLevel());
					intent.putExtra ("name", usage.getName());
					startActivityForResult (intent, 12);
				} else {
					int sessionId = response.getInt ("id");
					int totalMinutes = response.getInt ("wait_minutes");
					finishChoice (sessionId, usage.getLevel(), totalMinutes, true);
				}
			}

			@Override
			public void commonPostProcessing ()
			{
				mIsSending = false;
			}
		});

	}

	@Override
	public void onActivityResult(int req, int code, Intent data) {
		super.onActivityResult(req, code, data);
		// Request 12 is the PayActivity launch above. The returned level is matched against the
		// rows, and the payment is retried for each row with that level.
		if (req == 12) {
			if (null==data) {
				return;
			}
			int level = data.getIntExtra ("level", 0);
			for (int i=0; i<mAdaptor.getCount(); i++) {
				if ((mAdaptor.getItem (i).getLevel())==level) {
					payWithZenvevanMoney (mAdaptor.getItem (i));
				}
			}

		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d ("ServiceList", "MenuItemSelected");
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				finish();
				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void getServiceDetails ()
	{
		// Clearing before the request keeps old rows from another member visible only until the
		// reply arrives.
		mAdaptor.clear();
		mAdaptor.notifyDataSetInvalidated();
		PairList params = new PairList ("message", "get_service_usage");
		params.add ("memberId", ""+mSelectedMember.getId());
		JsonResponseHandler.sendHTTPRequest (this, params, null, new JsonResponseHandler()
		{
			@Override
			public void handleSuccess (JSONObject response)
					throws JSONException
			{
				JSONArray jsonArray = response.getJSONArray ("types");

				String content = "";

				for (int i = 0; i<jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject (i);
					int type = jsonObject.getInt ("type");
					String name = jsonObject.getString ("name");
					int total = jsonObject.getInt ("total");
					int used = jsonObject.getInt ("used");
					double price = jsonObject.getDouble ("price");
					int minutes = jsonObject.getInt ("wait_minutes");
					ServiceLevelUsage item = new ServiceLevelUsage (type, name,
							total, used, price, minutes);
					mAdaptor.add (item);

					minutes = jsonObject.getInt ("wait_minutes");
					// Whole hours are shown in hours and anything else in minutes: 120 gives "2"
					// hours, 90 gives "90" minutes, and 0 gives "0" hours.
					boolean needHour = (minutes%60==0);
					if (!content.isEmpty())
					{
						content += "\n\n";
					}
					if (needHour) {
						content += " "+name+": 大夫将在"+(minutes/60)+"小时内回复";
					} else {
						content += " "+name+": 大夫将在"+minutes+"分钟内回复";
					}
				}

				TextView desc = HelpActivity.this.findViewById (R.id.help_desc);
				desc.setText (content);

				mAdaptor.notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * Loads the general price list. Total and used are 0, so every row takes the pay path in the
	 * click handler, and HelpListAdaptor shows the per-use price prompt.
	 */
	private void showServicePrice ()
	{
		mAdaptor.clear();
		mAdaptor.notifyDataSetInvalidated();
		PairList params = new PairList ("service", "getServiceTypes");

		JsonResponseHandler.sendHTTPRequest (this, params, null, new JsonResponseHandler()
		{
			@Override
			public void handleSuccess (JSONObject response)
					throws JSONException
			{
				JSONArray jsonArray = response.getJSONArray ("types");

				String content = "";

				for (int i = 0; i<jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject (i);
					int type = jsonObject.getInt ("type");
					String name = jsonObject.getString ("name");
					double price = jsonObject.getDouble ("price");
					int minutes = jsonObject.getInt ("wait_minutes");
					ServiceLevelUsage item = new ServiceLevelUsage (type, name,
							0, 0, price, minutes);
					mAdaptor.add (item);

					minutes = jsonObject.getInt ("wait_minutes");
					boolean needHour = (minutes%60==0);
					if (!content.isEmpty())
					{
						content += "\n\n";
					}
					if (needHour) {
						content += name+": 大夫将在"+(minutes/60)+"小时内回复";
					} else {
						content += name+": 大夫将在"+minutes+"分钟内回复";
					}
				}

				TextView desc = HelpActivity.this.findViewById (R.id.help_desc);
				desc.setText (content);

				mAdaptor.notifyDataSetInvalidated();
			}
		});
	}

	public void setUserList (ArrayList<MemberSimple> members)
	{
		Spinner spinner = (Spinner)findViewById (R.id.memberChoice);

		ArrayAdapter<MemberSimple> userAdapter = new ArrayAdapter<> (this, R.layout.spinner_item,
				members);
		userAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter (userAdapter);

		// The spinner starts on the member passed in through the intent.
		spinner.setSelection (mUsers.getMemberPos(mSelectedMember.getId()));

		// When not opened from the main screen, the member is fixed and the spinner cannot be
		// changed.
		if (!mFromMain) {
			spinner.setEnabled (false);
		}

		spinner.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
			{
				// Each selection replaces mSelectedMember, so any later usage, session or payment
				// request uses the new member.
				mSelectedMember = mUsers.get (position);

				PairList params = new PairList ("message", "get_session");
				params.add ("memberId", String.valueOf(mSelectedMember.getId()));

				JsonResponseHandler.sendHTTPRequest (HelpActivity.this, params, null, new JsonResponseHandler()
				{
					@Override
					public void handleSuccess (JSONObject response)
							throws JSONException
					{
						int sessionId = response.getInt ("sessionId");
						// A session id of 0 means there is no open session, so the level list is
						// shown. Otherwise the existing session is passed on with 0 wait minutes
						// and newEntry false.
						if (sessionId==0) {
							getServiceDetails();
						} else {
							int level = response.getInt("type");
							finishChoice (sessionId, level, 0, false);
						}
					}
				});
			}

			@Override
			public void onNothingSelected (AdapterView<?> parent)
			{

			}
		});
	}

	private void sendHelpRequest (final int level, int waitMinutes)
	{
		if (mIsSending) {
			return;
		} else {
			mIsSending = true;
		}

		PairList params = new PairList ("message", "start_service_session");
		params.add ("memberId", ""+mSelectedMember.getId());
		params.add ("type", level);

		JsonResponseHandler.sendHTTPRequest (HelpActivity.this, params, null, new JsonResponseHandler()
		{

			@Override
			public void handleSuccess (JSONObject response)
					throws JSONException
			{
				int sessionId = response.getInt ("id");
				finishChoice (sessionId, level, waitMinutes, true);
			}

			@Override
			public void commonPostProcessing ()
			{
				mIsSending = false;
			}
		});
	}

	/**
	 * Routes a chosen session either forward to InteractionActivity (from the main screen) or back
	 * to the caller as a result.
	 */
	private void finishChoice (int sessionId, int level, int waitMinutes, boolean newEntry)
	{
		if (mFromMain) {
			gotoMessage (sessionId, level, waitMinutes, newEntry);
		} else {
			backToMessage (sessionId, waitMinutes, level);
		}
	}

	private void gotoMessage (int sessionId, int level, int waitMinutes, boolean newEntry)
	{
		Intent intent = new Intent (this, InteractionActivity.class);
		intent.putExtra ("sessionId", sessionId);
		intent.putExtra ("memberId", mSelectedMember.getId());
		intent.putExtra ("type", level);
		intent.putExtra ("isNew", newEntry);
		intent.putExtra ("waitMinutes", waitMinutes);
		intent.putExtra ("users", (Parcelable) mUsers);
		startActivity (intent);
		// Finishing means Back from the message screen does not return to this chooser.
		finish();
	}

	private void backToMessage (int sessionId, int waitMinutes, int level)
	{
		Intent intent = new Intent();
		intent.putExtra ("level", level);
		intent.putExtra ("sessionId", sessionId);
		intent.putExtra ("waitMinutes", waitMinutes);
		// Result code 7 carries the level, session id and wait minutes back to the activity that
		// started this one.
		setResult (7, intent);
		finish();
	}

}
