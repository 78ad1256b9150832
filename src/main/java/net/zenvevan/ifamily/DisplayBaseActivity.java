/*
 * Base for the display screens. onCreate restarts the app on recreation, has the subclass set its
 * layout, installs the toolbar, and reads the member, report and data-type extras. goToReport
 * later forwards those extras to ReportActivity, and the report button is hidden for any user
 * version other than 2.
 */
package net.zenvevan.ifamily;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import net.zenvevan.ifamily.util.MyUtil;

public abstract class DisplayBaseActivity extends AppCompatActivity {
    protected int mDataType;
    protected int mMemberId;
    protected int mReportId;
    protected String mMemberName;
    protected Activity me = this;
    int mUserVersion = 1; // the report button is shown only for version 2

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null)
        {
            Log.d(getLocalClassName(), "restarted, exiting");
            MyUtil.restartApp(this);
            return;
        }

        // Subclasses must set a layout that contains R.id.toolbar here, because the lines below
        // look it up and dereference the action bar.
        setMyContentView();

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

        Intent intent = getIntent();

        // These are the defaults when an extra is absent: data type 2, and member id and report id
        // 0. The report id arrives as recId but is forwarded as reportId.
        mDataType = intent.getIntExtra("dataType", 2);
        mMemberId = intent.getIntExtra("memberId", 0);
        mReportId = intent.getIntExtra("recId", 0);
        mMemberName = intent.getStringExtra("memberName");

        mUserVersion = intent.getIntExtra("userVersion", 1);

        View reportButton = findViewById(R.id.getReportButton);
        // The null check lets subclass layouts leave the button out.
        if (mUserVersion != 2 && reportButton != null) {
            reportButton.setVisibility(View.GONE);
        }
    }
    
    abstract void setMyContentView();

    public void onGetReportClicked(View v) {
        goToReport();
    }

    public void goToReport() {
        Intent intent = new Intent(me, ReportActivity.class);

        intent.putExtra("memberId", mMemberId);
        intent.putExtra("memberName", mMemberName);
        intent.putExtra("reportId", mReportId);
        intent.putExtra("reportType", mDataType);
        intent.putExtra("userVersion", mUserVersion);

        startActivity(intent);
    }

}
