/*
 * Receives payment results from the WeChat SDK. onCreate and onNewIntent pass the incoming intent
 * to IWXAPI.handleIntent, which calls back onReq or onResp on this activity. A pay response opens
 * a result dialog, and closing that dialog in any way finishes the activity. Other response types
 * are only logged, and onReq does nothing.
 */
package net.zenvevan.ifamily.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import net.zenvevan.ifamily.PayBase;
import net.zenvevan.ifamily.R;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the newest one and not the one the
        // activity was first started with.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "Finish, errCode = " + resp.errCode);
        // Only payment responses get a dialog. Every other type falls through to the log in the
        // else branch.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("支付结果");
            // Every other code is shown as a system error.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                builder.setMessage("支付成功");
                // Only the success branch sets the shared static flag PayBase.shouldClose. Cancel
                // and error leave it unchanged.
                PayBase.shouldClose = true;
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                builder.setMessage("支付取消");
            } else {
                builder.setMessage("支付错误: 系统错误 " );
            }
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            // Runs for the OK button and for any other dismissal, such as back, so every way out
            // of the dialog ends the activity.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            builder.show();
        } else {
            Log.d(TAG, "onResp: " + resp);
        }
    }
}
