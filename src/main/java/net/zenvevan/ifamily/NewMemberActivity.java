package net.zenvevan.ifamily;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.zenvevan.ifamily.data.Member;
import net.zenvevan.ifamily.data.PHP_Constants;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a family member, or edits the one Member.fillIntent put in the intent. "isOwner" marks the
 * account's first member. On save the result data holds the saved member (Member.fillIntent).
 */
public class NewMemberActivity extends AppCompatActivity {
    private Member mMember;
    private boolean mIsOwner;
    private int mIconIdx = 0;
    private String mHealthInfo = "";
    private String mMedicalExtra = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            MyUtil.restartApp(this);
            return;
        }
        setContentView(R.layout.activity_new_member);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mIsOwner = getIntent().getBooleanExtra("isOwner", false);
        mMember = Member.create(getIntent());
        if (mMember == null) {
            setTitle(R.string.add_member);
        } else {
            setTitle(R.string.modify);
            ((EditText) findViewById(R.id.name)).setText(mMember.getName());
            ((EditText) findViewById(R.id.phone)).setText(mMember.getPhone());
            ((EditText) findViewById(R.id.number)).setText(mMember.getNumber());
            setNumber(R.id.age, mMember.getAge());
            setNumber(R.id.height, mMember.getHeight());
            setNumber(R.id.weight, mMember.getWeight());
            ((RadioButton) findViewById(mMember.isMale() ? R.id.male : R.id.female)).setChecked(true);
            mIconIdx = mMember.getIconIdx();
            mHealthInfo = mMember.getHealthInfo();
            mMedicalExtra = mMember.getMedicalExtra();
        }
        showIcon();
        showHealthInfo();
    }

    private void setNumber(int viewId, int value) {
        if (value > 0) {
            ((EditText) findViewById(viewId)).setText(String.valueOf(value));
        }
    }

    private int getNumber(int viewId) {
        try {
            return Integer.parseInt(((EditText) findViewById(viewId)).getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void showIcon() {
        ((ImageView) findViewById(R.id.headIcon)).setImageResource(MyUtil.getUserIconId(mIconIdx));
    }

    private void showHealthInfo() {
        TextView tv = (TextView) findViewById(R.id.healthInfo);
        ArrayList<String> lines = Member.createHealthInfoDisplay(mHealthInfo);
        if (lines == null) {
            tv.setText(R.string.not_entered);
        } else if (lines.isEmpty() && mMedicalExtra.isEmpty()) {
            tv.setText(R.string.all_none);
        } else {
            String text = TextUtils.join("\n", lines);
            if (!mMedicalExtra.isEmpty()) {
                text += (text.isEmpty() ? "" : "\n") + getString(R.string.extra_medical_info) + mMedicalExtra;
            }
            tv.setText(text);
        }
    }

    public void onChooseIcon(View v) {
        Intent intent = new Intent(this, IconChoiceActivity.class);
        intent.putExtra("iconIdx", mIconIdx);
        startActivityForResult(intent, 9);
    }

    public void onHealthInfo(View v) {
        Intent intent = new Intent(this, HealthInfoActivity.class);
        intent.putIntegerArrayListExtra("setItems", Member.getHealthItemIds(mHealthInfo));
        intent.putExtra("extraMedical", mMedicalExtra);
        startActivityForResult(intent, 20);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) return;
        if (requestCode == 9) {
            mIconIdx = data.getIntExtra("iconIdx", mIconIdx);
            showIcon();
        } else if (requestCode == 20) {
            mHealthInfo = data.getStringExtra("healthInfo");
            mMedicalExtra = data.getStringExtra("extraMedical");
            showHealthInfo();
        }
    }

    public void onSave(final View v) {
        final String name = ((EditText) findViewById(R.id.name)).getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.name_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        final String phone = ((EditText) findViewById(R.id.phone)).getText().toString();
        final String number = ((EditText) findViewById(R.id.number)).getText().toString();
        final int age = getNumber(R.id.age);
        final int height = getNumber(R.id.height);
        final int weight = getNumber(R.id.weight);
        final boolean male = ((RadioButton) findViewById(R.id.male)).isChecked();

        PairList params;
        if (mMember == null) {
            params = new PairList(PHP_Constants.FILE_MEMBER, PHP_Constants.ACTION_MEMBER_ADD);
        } else {
            params = new PairList(PHP_Constants.FILE_MEMBER, PHP_Constants.ACTION_MEMBER_MODIFY);
            params.add("memberId", mMember.getId());
        }
        params.add("name", name);
        params.add("phone", phone);
        params.add("number", number);
        params.add("age", age);
        params.add("height", height);
        params.add("weight", weight);
        params.add("sex", male);
        params.add("icon_idx", mIconIdx);
        params.add("health_info", mHealthInfo);
        params.add("medical_extra", mMedicalExtra);
        if (mMember == null) {
            params.add("is_owner", mIsOwner);
        }

        v.setEnabled(false);
        JsonResponseHandler.sendHTTPRequest(this, params, null, new JsonResponseHandler() {
            @Override
            public void handleSuccess(JSONObject resp) throws JSONException {
                int id = mMember == null ? resp.getInt("id") : mMember.getId();
                Member saved = new Member(id, name, phone, number, age, height, weight, male,
                        mIconIdx, mHealthInfo, mMedicalExtra);
                Intent data = new Intent();
                saved.fillIntent(data);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void commonPostProcessing() {
                v.setEnabled(true);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
