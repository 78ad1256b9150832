/*
 * Shows and rebinds the user's EKG and blood-pressure devices, which arrive as the Parcelable
 * extras "ekgDevice" and "bpDevice". Tapping a row asks for confirmation if a device is already
 * bound, checks camera permission, then opens BarcodeScannerActivity with request code 5. The
 * scanned code is confirmed in a dialog and sent in a userDevice/bind request, and the reply
 * builds the new Device. Changed devices go back to the caller with result code 5. mChangeEkg
 * remembers which device was being changed across the permission request, so a grant resumes that
 * same change.
 */
package net.zenvevan.ifamily;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.zenvevan.ifamily.util.Device;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDeviceActivity extends AppCompatActivity {
    /**
     * Null means no device is bound. initUI then shows a placeholder label instead of toString.
     */
    Device mBPDevice;
    Device mEKGDevice;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_my_device );

        if ( savedInstanceState != null ) {
            MyUtil.restartApp( this );
        }

        Toolbar toolbar = ( Toolbar ) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setDisplayShowHomeEnabled( true );
        getSupportActionBar().setIcon( R.mipmap.zenvevan_icon );

        mBPDevice = getIntent().getParcelableExtra("bpDevice");
        mEKGDevice = getIntent().getParcelableExtra("ekgDevice");
        initUI();
    }

    /**
     * Each label is the device's toString, or a fixed placeholder when the device is null.
     */
    public void initUI()
    {
        ( ( TextView ) findViewById( R.id.ekgName ) ).setText( mEKGDevice != null ? mEKGDevice.toString() : "无" );
        ( ( TextView ) findViewById( R.id.bpName ) ).setText( mBPDevice != null ? mBPDevice.toString() : "无" );
    }

    /**
     * Returns true only when the camera is already granted. Otherwise it starts a request, after a
     * rationale dialog when the system asks for one, and returns false. The flow then continues in
     * onRequestPermissionsResult with code 23.
     */
    private boolean getCameraPermission() {
        if ( ContextCompat.checkSelfPermission( this , android.Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this , android.Manifest.permission.CAMERA ) ) {
                AlertDialog.Builder builder = new AlertDialog.Builder( MyDeviceActivity.this );
                builder.setTitle( R.string.no_bt_permission ).setMessage( R.string.camera_permission )
                        .setPositiveButton( R.string.ok , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog , int id ) {
                                ActivityCompat.requestPermissions( MyDeviceActivity.this , new String[]{ android.Manifest.permission.CAMERA } , 23 );
                            }
                        } );
                builder.create().show();
            }
            else {
                ActivityCompat.requestPermissions( this , new String[]{ android.Manifest.permission.CAMERA } , 23 );
            }

            return false;
        }

        return true;
    }

    private void confirmDeviceChange( final boolean isEKG ) {
        // The dialog cannot be dismissed by back or by touching outside it. Cancel does nothing,
        // and OK starts the scan.
        new AlertDialog.Builder( this )
                .setCancelable( false )
                .setMessage( R.string.confirm_device_change )
                .setPositiveButton( R.string.ok , new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog , int which ) {
                        changeDevice( isEKG );
                    }
                } )
                .setNegativeButton( R.string.cancel , new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog , int which ) {
                    }
                } )
                .show();
    }

    /**
     * Which device the pending change is for. changeDevice sets it before checking permission so a
     * later grant can retry the same change.
     */
    boolean mChangeEkg;
    public void onEKGDevice( View view ) {
        // A null view means the call came from the scan-again button. That skips the confirmation
        // and goes straight to scanning.
        if ( mEKGDevice != null && view != null ) {
            confirmDeviceChange( true );
        }
        else {
            changeDevice( true );
        }
    }

    public void onBPDevice( View view ) {
        // Blood-pressure devices need API 18 (JELLY_BEAN_MR2) or later. Below that, only a toast
        // is shown.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            Toast.makeText( getApplicationContext() , R.string.sdk_too_low , Toast.LENGTH_LONG ).show();
            return;
        }

        if ( mBPDevice != null && view != null ) {
            confirmDeviceChange( false );
        }
        else {
            changeDevice( false );
        }
    }

    private void changeDevice( boolean isEKG ) {
        mChangeEkg = isEKG;
        // Without permission this stops here. onRequestPermissionsResult calls back in with
        // mChangeEkg once the user grants it.
        if ( !getCameraPermission() ) return;

        Intent intent = new Intent( this , BarcodeScannerActivity.class );
        // onActivityResult reads isEKG from the returned intent, and defaults to true when it is
        // absent.
        intent.putExtra( "isEKG" , isEKG );
        startActivityForResult( intent , 5 );
    }

    /**
     * These flags are set only after a successful bind. onBackPressed returns only the devices
     * whose flag is true.
     */
    boolean mIsBPChanged = false;
    boolean mIsEKGChanged = false;
    private void bindDevice( final boolean isEKG , final String code ) {
        PairList params = new PairList( "userDevice" , "bind" );
        params.add( "serialNumber" , code );
        // The serial number is the scanned code, and the type constant picks EKG or blood
        // pressure.
        params.add( "type" , isEKG ? Device.DEVICE_TYPE_EKG : Device.DEVICE_TYPE_BP );
        JsonResponseHandler.sendHTTPRequest( this , params , null , new JsonResponseHandler() {
            @Override
            public void handleSuccess( JSONObject result ) throws JSONException {
                // Any missing key throws JSONException before the fields below are assigned, so
                // nothing changes on a bad reply.
                JSONObject device = result.getJSONObject( "device" );
                JSONObject deviceModel = device.getJSONObject( "model" );
                Device newDevice = new Device( device.getInt( "id" ) ,
                        deviceModel.getString( "device_name" ) ,
                        deviceModel.getString( "device_model" ) ,
                        deviceModel.getInt( "device_type" ) ,
                        deviceModel.getString( "bt_device_name" ) ,
                        code ,
                        device.getInt( "capability" ) ,
                        deviceModel.getInt( "version" ) ,
                        result.getInt( "customerType" ) );

                if ( isEKG ) {
                    mEKGDevice = newDevice;
                    mIsEKGChanged = true;
                }
                else {
                    mBPDevice = newDevice;
                    mIsBPChanged = true;
                    // A blood-pressure model with a nonzero version stores true for the
                    // two-interval setting. A version 0 model leaves that setting as it was.
                    if ( newDevice.version != 0 ) {
                        MyUtil.saveIsTwoIntervals( MyDeviceActivity.this , true );
                    }
                }

                ( (TextView) findViewById( isEKG ? R.id.ekgName : R.id.bpName ) ).setText( code );
            }
        } );
    }

    @Override
    public void onActivityResult( int requestCode , int resultCode , Intent data ) {
        super.onActivityResult( requestCode , resultCode , data );

        if ( data == null ) return;
        // A returned intent without isEKG is treated as an EKG scan.
        final boolean isEKG = data.getBooleanExtra( "isEKG" , true );

        if ( requestCode == 5 ) {
            final String code = data.getStringExtra( "code" );

            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setCancelable( false );
            // The dialog text is scan_confirm followed by the scanned code. OK binds the device,
            // and scan again restarts the scan without asking to confirm.
            builder.setMessage( getString( R.string.scan_confirm ) + code )
                    .setPositiveButton( R.string.ok , new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog , int id ) {
                            bindDevice( isEKG , code );
                        }
                    } )
                    .setNegativeButton( R.string.scan_again , new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog , int id ) {
                            if ( isEKG ) {
                                // Passing null skips the confirm-change dialog and goes back to
                                // the permission check and the scanner.
                                onEKGDevice( null );
                            }
                            else {
                                onBPDevice( null );
                            }
                        }
                    } );
            builder.create().show();
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId();
        if ( id == android.R.id.home ) {
            onBackPressed();
            return true;
        }

        // Items other than home return false and do not reach the super call.
        return false;
    }

    @Override
    public void onBackPressed() {
        if ( mIsBPChanged || mIsEKGChanged ) {
            Intent data = new Intent();

            if ( mIsBPChanged ) {
                data.putExtra( "bpDevice" , mBPDevice );
            }

            if ( mIsEKGChanged ) {
                data.putExtra( "ekgDevice" , mEKGDevice );
            }

            // Result code 5 is used. If neither device changed, no result is set.
            setResult( 5 , data );
        }

        finish();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode , String permissions[] , int[] grantResults )
    {
        switch ( requestCode ) {
            case 23: {
                // Only a grant of the first permission resumes the change. An empty result or a
                // denial shows the toast.
                if ( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) ) {
                    changeDevice( mChangeEkg );
                }
                else {
                    Toast.makeText( this , R.string.no_camera_permission , Toast.LENGTH_LONG ).show();
                }

                return;
            }
        }
    }
}
