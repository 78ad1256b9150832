/*
 * Fetches a solution and reminder by id, offers a paid unlock when the server reports it locked,
 * and reads the solution aloud with text-to-speech. onCreate starts the fetch and the TTS engine
 * together; since either may finish first, the TTS init callback and displaySolution each check
 * the other's state before showing the play button. A confirmed unlock calls the server; status 61
 * opens a top-up page, and its result either retries unlock or closes the activity.
 */
package net.zenvevan.ifamily;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

public class SolutionActivity extends AppCompatActivity {
	TextToSpeech mTTS;
	int mSolutionId;
	/**
	 * Stays null until the fetch succeeds; set from the response before the unlocked flag is
	 * checked.
	 */
	String mSolution;
	String mReminder;
	/**
	 * Outer-activity reference used as the Intent context inside the anonymous failure handler.
	 */
	Activity me = this;
	boolean mIsTTSReady;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_solution);

		// When the activity is recreated with saved state, the app is restarted and the method
		// returns before the toolbar, fetch or TTS are set up, so mTTS stays null.
		if (savedInstanceState != null) {
			Log.d(getLocalClassName(), "restarted, exiting");
			MyUtil.restartApp(this);
			return;
		}

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

		setTitle(R.string.solution);

		// A missing extra yields 0, which is sent to the server as the id unchanged.
		mSolutionId = getIntent().getIntExtra("solutionId", 0);

		getSolution();

		mTTS = new TextToSpeech(this, new TextToSpeech.OnInitListener() {

				@Override
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS) {
						// Speech uses the China locale; the ready flag is raised only on a
						// successful init.
						mTTS.setLanguage(Locale.CHINA);

						mIsTTSReady = true;

						if (mSolution != null) {
							findViewById(R.id.play_audio)
									.setVisibility(View.VISIBLE);
						}


					} else {
						String errMsg = getString(R.string.tts_error, status);
						Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
					}

				}
			});

	}

	private void getSolution() {
		PairList params = new PairList("report", "patient_get_solution");
		params.add("id", mSolutionId);

		JsonResponseHandler jsonResponseHandler = new JsonResponseHandler() {
			@Override
			public void handleSuccess(JSONObject response) throws JSONException {
				mSolution = response.getString("solution");
				mReminder = response.getString("reminder");
				// Only an integer 1 counts as unlocked; for any other value the fee is read and
				// formatted into the pay prompt.
				boolean isUnlocked = response.getInt("unlocked") == 1;

				if (isUnlocked) {
					displaySolution();
				}
				else {
					double fee = response.getDouble("fee");

					String msg = SolutionActivity.this.getString(R.string.unlockPayChoice, fee);
					new AlertDialog.Builder(SolutionActivity.this)
							.setTitle(R.string.solution).setMessage(msg)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Yes sends the unlock request; No closes the activity without
									// showing anything.
									unlock();
								}
							})
							.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									SolutionActivity.this.finish();
								}
							}).create().show();
				}
			}
		};

		JsonResponseHandler.sendHTTPRequest(this, params,
				null, jsonResponseHandler);
	}

	private void displaySolution() {
		TextView tv;

		tv = (TextView) findViewById(R.id.solution);
		tv.setText(mSolution);

		tv = findViewById(R.id.reminder);
		tv.setText(mReminder);

		if (mIsTTSReady)
			findViewById(R.id.play_audio).setVisibility(View.VISIBLE);

	}

	private void unlock() {
		PairList params = new PairList("report", "unlock_solution");
		params.add("id", mSolutionId);

		JsonResponseHandler jsonResponseHandler = new JsonResponseHandler() {
			@Override
			public void handleSuccess(JSONObject response) throws JSONException {
				// The success body is not read; displaySolution shows the mSolution and mReminder
				// already stored by the first fetch.
				displaySolution();
			}

			@Override
			public void handleFailure(Context context, int statusCode, String errMsg) {
				// 61: balance too low, top up first and unlock afterwards
				if (statusCode == 61){
					Intent intent = new Intent(me, PayWebBaseActivity.class);
					intent.putExtra("title", R.string.unlock_solution);
					intent.putExtra("homePage", "https://pay.example/php/pages/patient_common/add_funds.php");

					// Request code 2 is not checked in onActivityResult, which decides only from
					// the isPaid extra.
					SolutionActivity.this.startActivityForResult(intent, 2);
				}
				else {
					// Every other status falls back to the handler's default failure handling.
					super.handleFailure(context, statusCode, errMsg);
				}
			}
		};

		JsonResponseHandler.sendHTTPRequest(this, params,
				null, jsonResponseHandler);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("ServiceList", "MenuItemSelected");
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			break;
		}

		return false;
	}

	public void playAudio(View btnView) {

		// The one button toggles: it speaks the whole solution, flushing any queue, or stops
		// speech already under way.
		if (!mTTS.isSpeaking()) {
			mTTS.speak(mSolution, TextToSpeech.QUEUE_FLUSH, null);
		}
		else {
			mTTS.stop();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result with no Intent data leaves the activity open and does not retry unlock.
		if (data == null) return;

		// isPaid true retries the unlock now that funds were added; false or absent closes the
		// activity.
		if (!data.getBooleanExtra("isPaid", false)) {
			finish();
		}
		else {
			unlock();
		}
	}

	@Override
	protected void onDestroy() {
		// Don't forget to shutdown tts!
		if (mTTS != null) {
			mTTS.shutdown();
		}
		super.onDestroy();
	}
}
