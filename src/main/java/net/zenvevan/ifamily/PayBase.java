package net.zenvevan.ifamily;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import net.zenvevan.ifamily.data.PHP_Constants;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the pay screens. It starts a WeChat payment, and closes with "isPaid" true once
 * WXPayEntryActivity reports a successful one through shouldClose; leaving without paying gives
 * no result data.
 */
public abstract class PayBase extends AppCompatActivity {
    public static boolean shouldClose = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldClose) {
            shouldClose = false;
            finishPay(true);
        }
    }

    @Override
    public void onBackPressed() {
        finishPay(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The result data of a paid page; subclasses add what their caller reads back.
     */
    protected Intent getPayResult() {
        Intent data = new Intent();
        data.putExtra("isPaid", true);
        return data;
    }

    protected void finishPay(boolean isPaid) {
        setResult(isPaid ? RESULT_OK : RESULT_CANCELED, isPaid ? getPayResult() : null);
        finish();
    }

    /**
     * Asks the server for a WeChat order of this amount (yuan) and hands it to WeChat; the result
     * comes back through WXPayEntryActivity.
     */
    protected void startWeChatPay(double amount) {
        PairList params = new PairList(PHP_Constants.FINANCE, PHP_Constants.ACTION_CREATE_WECHAT_ORDER);
        params.add("amount", amount);
        JsonResponseHandler.sendHTTPRequest(this, params, null, new JsonResponseHandler() {
            @Override
            public void handleSuccess(JSONObject order) throws JSONException {
                PayReq req = new PayReq();
                req.appId = order.getString("appid");
                req.partnerId = order.getString("partnerid");
                req.prepayId = order.getString("prepayid");
                req.packageValue = order.getString("package");
                req.nonceStr = order.getString("noncestr");
                req.timeStamp = order.getString("timestamp");
                req.sign = order.getString("sign");

                IWXAPI api = WXAPIFactory.createWXAPI(PayBase.this, req.appId);
                api.registerApp(req.appId);
                if (!api.sendReq(req)) {
                    Toast.makeText(PayBase.this, R.string.wechat_pay_failed, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
