/*
 * Shows the user's account balance fetched from the server, and opens web pages for recharging and
 * for price plans. setData sends a finance/get_user_balance request through JsonResponseHandler.
 * Its success callback stores "balance" in mBalance and calls setBalance to show it. Both web
 * pages use request code 2, and a result with isPaid true triggers a new fetch. A restored
 * instance restarts the app instead of building the screen.
 */
package net.zenvevan.ifamily;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBalanceActivity extends AppCompatActivity {
    /**
     * The last balance the server returned. It stays 0 until the first successful response.
     */
    double mBalance = 0;
    /**
     * This activity, passed as the context argument of the balance request.
     */
    MyBalanceActivity me = this;

    @Override
    protected void onCreate(Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        if ( savedInstanceState != null ) {
            Log.d( getLocalClassName() , "restarted, exiting" );
            MyUtil.restartApp( this );
            return;
        }

        setContentView( R.layout.activity_my_balance );

        Toolbar toolbar = ( Toolbar ) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setDisplayShowHomeEnabled( true );
        getSupportActionBar().setIcon( R.mipmap.zenvevan_icon );

        setData();
    }

    private void setData() {
        // The request carries only the finance/get_user_balance pair and no other parameters.
        PairList params = new PairList("finance", "get_user_balance" );
        JsonResponseHandler.sendHTTPRequest( me , params , null , new JsonResponseHandler() {
            @Override
            public void handleSuccess( JSONObject result ) throws JSONException {
                // getDouble throws JSONException if "balance" is missing, so setBalance is skipped
                // and the old value stays on screen.
                mBalance = result.getDouble( "balance" );
                setBalance();
            }
        } );
    }

    /**
     * The format uses grouping and two decimals, then adds the currency suffix. For example,
     * 1234.5 becomes "1,234.50" followed by the suffix. Separators follow the default locale.
     */
    private void setBalance() {
        ( (TextView) findViewById( R.id.balance ) ).setText( String.format( "%1$,.2f", mBalance ) + "元" );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 covers both the recharge and price-plan pages. A null intent or isPaid
        // false leaves the shown balance as it is.
        if ( requestCode == 2 ) {
            if ( data == null ) return;

            if ( data.getBooleanExtra( "isPaid" , false ) ) {
                setData();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_balance, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId();

        if ( id == R.id.recharge_menu ) {
            onRecharge();
            return true;
        }
        else if ( id == R.id.price_menu ) {
            // Unlike recharge, this branch does not return true. It falls through to the super
            // call.
            showPrepayPlans();
        }
        else if ( id == android.R.id.home ) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void loadTransactions( View view ) {
        startActivity( new Intent( this , TransactionActivity.class ) );
    }

    private void onRecharge()
    {
        Intent intent = new Intent(this, PayWebBaseActivity.class);
        // The title is stored as an int resource id, not a string, so the receiving activity must
        // read it as an int.
        intent.putExtra("title", R.string.recharge);
        intent.putExtra( "homePage" , "https://service.example/php/pages/patient_common/add_funds.php" );
        // Request code 2 makes the return from this page refresh the balance when it reports
        // isPaid.
        startActivityForResult( intent , 2 );
    }

    private void showPrepayPlans()
    {
        Intent intent = new Intent(this, PayWebBaseActivity.class);
        intent.putExtra("title", R.string.price_plans);
        intent.putExtra( "homePage" , "https://service.example/php/pages/plans_introduction/family_plans.php" );
        startActivityForResult( intent , 2 );
    }
}
