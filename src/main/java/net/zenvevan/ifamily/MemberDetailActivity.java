/*
 * Shows one family member's details, taken from the launching intent, and lets the user edit them.
 * onCreate builds mMember with Member.create and setData writes it into the views. An edit screen
 * started with request code 1 can send back an intent; that member replaces mMember, sets modified
 * and is redrawn. On back or the up button, a modified member is returned to the caller under
 * "member"; otherwise the activity just finishes. A restored instance restarts the app instead of
 * rebuilding the screen.
 */
package net.zenvevan.ifamily;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import net.zenvevan.ifamily.data.Member;
import net.zenvevan.ifamily.util.MyUtil;

public class MemberDetailActivity extends AppCompatActivity {
    /**
     * The member being shown. It is replaced whenever an edit comes back, and setData must run
     * after each replacement.
     */
    Member mMember;
    /**
     * Set only when an edit result arrives, and never cleared. onBackPressed returns the member to
     * the caller only while this is true.
     */
    boolean modified = false;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // restore
        if ( savedInstanceState != null ) {
            Log.d( getLocalClassName() , "restarted, exiting" );
            MyUtil.restartApp( this );
            // Returning here skips setContentView and Member.create, so this instance never fills
            // its views.
            return;
        }

        setContentView( R.layout.activity_member_detail );
        Toolbar toolbar = ( Toolbar ) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        // getSupportActionBar returns the toolbar only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setDisplayShowHomeEnabled( true );
        getSupportActionBar().setIcon( R.mipmap.zenvevan_icon );

        mMember = Member.create( getIntent() );
        setData();
    }

    /**
     * Writes every field of mMember into its view. It reads mMember, so it may only run after
     * onCreate or onActivityResult has set it.
     */
    public void setData() {
        ((TextView)findViewById( R.id.member_name )).setText( mMember.getName());
        ((TextView)findViewById( R.id.member_phone )).setText( mMember.getPhone() );
        ((TextView)findViewById( R.id.member_no )).setText( mMember.getNumber() );

        // Zero or negative age, height or weight shows not_entered, the layout's default text.
        if ( mMember.getAge() > 0 ) {
            ((TextView) findViewById(R.id.member_age)).setText("" + mMember.getAge());
        }
        else {
            ((TextView) findViewById(R.id.member_age)).setText(R.string.not_entered);
        }

        // Height uses the same rule as age: a value above zero is shown, and anything else shows
        // not_entered.
        if ( mMember.getHeight() > 0 ) {
            ((TextView)findViewById( R.id.member_height )).setText( String.valueOf(mMember.getHeight()));
        }
        else {
            ((TextView) findViewById(R.id.member_height)).setText(R.string.not_entered);
        }

        ((TextView)findViewById(R.id.member_sex)).setText(mMember.isMale() ? "男" : "女");

        if ( mMember.getWeight() > 0 ) {
            ((TextView) findViewById(R.id.member_weight)).setText(String.valueOf(mMember.getWeight()));
        }
        else {
            ((TextView) findViewById(R.id.member_weight)).setText(R.string.not_entered);
        }

        ( (ImageView) findViewById( R.id.headIcon ) ).setImageResource( MyUtil.getUserIconId( mMember.getIconIdx() ) );

        // There are three outcomes. A null list shows not_entered. An empty list with no extra
        // medical text shows all_none. Anything else joins the list lines and the extra text.
        ArrayList<String> healthInfos = Member.createHealthInfoDisplay( mMember.getHealthInfo());
        if ( healthInfos == null ) {
            ((TextView) findViewById(R.id.member_health_info)).setText(R.string.not_entered);
        }
        else if ( healthInfos.isEmpty() && mMember.getMedicalExtra().isEmpty() ) {
            ((TextView) findViewById(R.id.member_health_info)).setText(R.string.all_none);
        }
        else {
            String healthInfo = "";
            if (!healthInfos.isEmpty()) {
                healthInfo = healthInfos.get(0);
                // Joining starts from the first entry and puts a newline before each later one.
                // For ["a","b","c"] this gives "a\nb\nc" with no trailing newline.
                for (int i = 1; i < healthInfos.size(); ++i) {
                    healthInfo += "\n";
                    healthInfo += healthInfos.get(i);
                }
            }

            if ( !mMember.getMedicalExtra().isEmpty() ) {
                // The newline only separates the extra text from list lines. With an empty list,
                // the extra text starts the first line.
                if ( !healthInfo.isEmpty() ) {
                    healthInfo += "\n";
                }
                // The extra_medical_info label is followed directly by the extra text, with no
                // separator added.
                healthInfo += getResources().getString( R.string.extra_medical_info );
                healthInfo += mMember.getMedicalExtra();
            }

            ((TextView) findViewById(R.id.member_health_info)).setText(healthInfo);
        }
    }

    // react to the edited member coming back
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only request code 1 counts, which is the one used when the edit screen starts. The
        // result code is not checked, so any returned intent is taken as an edit.
        if ( requestCode == 1 && intent != null ) {
            mMember = Member.create( intent );
            modified = true;
            setData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_member_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId();

        if ( id == R.id.modify_member ) {
            Intent intent = new Intent( this, NewMemberActivity.class );
            // fillIntent copies the member into the intent for NewMemberActivity. This branch then
            // falls through to the super call instead of returning true.
            mMember.fillIntent( intent );
            startActivityForResult(intent, 1);
        }
        else if ( id == android.R.id.home ) {
            // The up button goes through onBackPressed so that an edited member is still handed
            // back.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        if ( modified ) {
            Intent data = new Intent();
            data.putExtra( "member", mMember );
            // The result code is 1, not RESULT_OK (-1), so the caller must test for 1 to pick up
            // the member.
            setResult( 1, data );
        }

        // The activity finishes either way. Without an edit no result is set, and the caller gets
        // the default canceled result.
        finish();
    }
}
