/*
 * Handles a two-step cellphone sign-up. The first button asks the server to text a confirmation
 * number to the entered phone number. The save button sends the number, password and confirmation
 * number to register. On success it returns the credentials to the calling activity and finishes.
 * Failures map server codes to messages.
 */
package net.zenvevan.ifamily;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		Button cb = (Button)findViewById(R.id.getConfirmationNum);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onConfirmationNumber(v);
			}
		});
		Button rb = (Button)findViewById(R.id.saveButton);
		rb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRegister(v);
			}
		});
	}

	public void onConfirmationNumber(final View btnView) {
		// The number is re-read from the field in onRegister, so it can be edited between the two
		// steps.
		final String userId = ((EditText) findViewById(R.id.loginId)).getText().toString();

		if (!MyUtil.isCellphone(userId)) {
			Toast.makeText(this, "非法手机号，请重新正确填写", Toast.LENGTH_SHORT).show();
			return;
		}

		// The button stays disabled while the request is in flight to block repeated sends.
		// commonPostProcessing turns it back on.
		btnView.setEnabled(false);
		PairList pl = new PairList("login", "send_register_confirmation_number");
		pl.add("userId", userId);
		JsonResponseHandler.sendHTTPRequest(this, pl, null, new JsonResponseHandler() {
			@Override
			public void handleSuccess(JSONObject resp) throws JSONException {
				Intent intent = new Intent();
				intent.putExtra("userId", userId);
				// RESULT_FIRST_USER + 7 (that is, 8) is set without finishing, so leaving now
				// reports the number to the caller with this code. A later successful registration
				// overwrites it.
				RegisterActivity.this.setResult(Activity.RESULT_FIRST_USER + 7, intent);
				Toast.makeText(RegisterActivity.this, "验证码已发送，请注意查看短信", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void commonPostProcessing() {
				btnView.setEnabled(true);
			}
		});
	}

	public void onRegister(View v) {
		final String userId = ((EditText) findViewById(R.id.loginId)).getText().toString();

		if (!MyUtil.isCellphone(userId)) {
			Toast.makeText(this, "非法手机号，请重新正确填写", Toast.LENGTH_SHORT).show();
			return;
		}
		final String password = ((EditText) findViewById(R.id.password)).getText().toString();

		// Only length is checked: an empty password or one of 5 characters is rejected, and 6 is
		// accepted.
		if (password.length() < 6) {
			Toast.makeText(this, "密码至少6个字", Toast.LENGTH_SHORT).show();
			return;
		}
		PairList pl = new PairList("login", "register");
		pl.add("userId", userId);
		pl.add("password", password);
		// The confirmation number is sent unchecked, even empty, and the server decides.
		pl.add("confirmationNumber",  ((EditText) findViewById(R.id.confirmationNum)).getText().toString());
		pl.add("type", 1);
		JsonResponseHandler.sendHTTPRequest(this, pl, null, new JsonResponseHandler() {
			@Override
			public void handleSuccess(JSONObject resp) throws JSONException {
				Intent intent = new Intent();
				intent.putExtra("password", password);
				intent.putExtra("user_name", userId);
				intent.putExtra("password", password);
				// RESULT_FIRST_USER (1) plus the extras lets the caller sign in with the new
				// credentials.
				RegisterActivity.this.setResult(Activity.RESULT_FIRST_USER, intent);
				RegisterActivity.this.finish();
			}

			@Override
			public void handleFailure(Context ctx, int retCode, String msg) {
				RegisterActivity.this.showFailure(retCode);
			}
		});
	}

	private void showFailure(int retCode) {
		// Codes 2, 3 and 4 get specific messages. Any other code falls back to the generic retry
		// message.
		int msgId = R.string.registration_failed_try_again;
		switch(retCode) {
		case 2:
			msgId = R.string.registration_failed_code;
			break;
			
		case 3:
			msgId = R.string.registration_failed_bound;
			break;

		case 4:
			msgId = R.string.registration_failed_invalid;
			break;
		}
		Toast.makeText(getApplicationContext(), msgId, Toast.LENGTH_LONG).show();
	}
	
}
