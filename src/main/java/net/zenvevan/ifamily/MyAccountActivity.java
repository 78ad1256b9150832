/*
 * An account screen that shows the login phone from the "userId" extra. It opens screens to change
 * the login phone (request 8) or the password (request 7) and saves what they return in the
 * default shared preferences. Logout removes the saved password, keeps the user name and
 * relaunches the app's launch activity. It then deletes the push tag
 * MyJPushMessageReceiver.sTagId, sets sLastJpushAction to 1 and finishes.
 */
package net.zenvevan.ifamily;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.jpush.android.api.JPushInterface;

import java.util.HashSet;
import java.util.Set;

import net.zenvevan.ifamily.push.MyJPushMessageReceiver;
import net.zenvevan.ifamily.util.MyUtil;

public class MyAccountActivity extends AppCompatActivity {
    private int provinceId;
    private int cityId;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_my_account );

        if ( savedInstanceState != null ) {
            MyUtil.restartApp( this );
        }

        Toolbar toolbar = ( Toolbar ) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setDisplayShowHomeEnabled( true );
        getSupportActionBar().setIcon( R.mipmap.zenvevan_icon );

        Intent intent = getIntent();

        ( (TextView) findViewById( R.id.phone_number ) ).setText( intent.getStringExtra( "userId" ) );
    }

    public void onModifyUserId( View view ) {
        Intent i = new Intent( this, ChangeLoginActivity.class );
        // Request code 8 marks a login change for onActivityResult, which saves the result under
        // "user_name".
        startActivityForResult( i, 8 );
    }

    public void onChangePassword( View view ) {
        Intent i = new Intent( this, ChangePwActivity.class );
        // Request code 7 marks a password change, saved under "password".
        startActivityForResult( i, 7 );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // The new login phone (8) or password (7) becomes the saved login the next start uses.
        if ( data != null && ( requestCode == 8 || requestCode == 7 ) ) {
            // commit writes synchronously before returning, so the new value is stored before
            // anything else reads it.
            PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).edit()
                    .putString( requestCode == 8 ? "user_name" : "password", data.getStringExtra( requestCode == 8 ? "userId" : "password" ) ).commit();
            // Only a login change updates the visible phone number, because the password is never
            // shown.
            if ( requestCode == 8 ) {
                ( (TextView) findViewById( R.id.phone_number ) ).setText( data.getStringExtra( "userId" ) );
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if ( item.getItemId() == android.R.id.home ) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    public void onLogout( View view ) {
        // Passing true keeps "user_name", so logout removes only the password.
        deleteLogin( true );

        Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
        launchIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK );
        startActivity( launchIntent );

        Set< String > tagSet = new HashSet< String >();
        tagSet.add( MyJPushMessageReceiver.sTagId );
        // MainActivity.mJpushSeq is sent as the request's sequence number together with the
        // one-tag set.
        JPushInterface.deleteTags( this , MainActivity.mJpushSeq , tagSet );
        // The receiver's static field is left at 1 so it can tell which push action ran last.
        MyJPushMessageReceiver.sLastJpushAction = 1;

        finish();
    }

    /**
     * The password is always removed. "user_name" is also removed only when keepUserId is false.
     */
    public void deleteLogin( boolean keepUserId ) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor prefEdit = settings.edit();

        if ( !keepUserId ) {
            prefEdit.remove( "user_name" );
        }

        prefEdit.remove( "password" );
        // The removals take effect together in this single synchronous commit.
        prefEdit.commit();
    }
}
