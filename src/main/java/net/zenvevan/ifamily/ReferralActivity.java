/*
 * Fetches promotional links from the server, turns the mall link into a QR bitmap, and shares
 * either the info page or that QR image through the WeChat SDK. onCreate registers the static api
 * and sends the request. Its success callback fills the URL, description and title fields that
 * sendToWX later reads. The image share does nothing until the QR bitmap exists. The page share
 * uses infoUrl and title as they stand when tapped.
 */
package net.zenvevan.ifamily;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralActivity extends AppCompatActivity {

    /**
     * Requested QR width and height in pixels. The bitmap uses the dimensions the encoder actually
     * returns.
     */
    private static final int qrSize = 500;

    private String mallUrl;
    private String infoUrl;
    private String desc;
    private String title;
    private Bitmap qrImage;

    /**
     * Static and replaced on each onCreate, so it always refers to the most recent registration.
     */
    public static IWXAPI api;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            MyUtil.restartApp(this);
            return;
        }
        setContentView(R.layout.activity_referral);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

        api = WXAPIFactory.createWXAPI(this, null);

        // A failed registration only logs and toasts; the screen stays usable and sendToWX still
        // calls this api.
        boolean success = api.registerApp("YOUR_WECHAT_APP_ID");
        if (!success) {
            Log.e("referral", "register wxapp failed");
            Toast.makeText(this, "register wxapp failed", Toast.LENGTH_SHORT).show();
        }
        PairList pl = new PairList("promotion", "get_promotional_url");
        JsonResponseHandler.sendHTTPRequest(this, pl, null, new JsonResponseHandler() {

            @Override
            public void handleSuccess(JSONObject resp) throws JSONException {
                // getString throws JSONException when mall_url, info_url or description is
                // missing, so the QR is never built. Only title is optional.
                mallUrl = resp.getString("mall_url");
                infoUrl = resp.getString("info_url");
                desc = resp.getString("description");
                if (resp.has("title")) {
                    title = resp.getString("title");
                } else {
                    // Fallback share title used when the server omits "title".
                    title = "家用心电图机，提前发现心脏病征兆";
                }
                ((TextView)findViewById(R.id.desc_text)).setText(desc);
                try {
                    // The encoder returns null after its own toast on IllegalArgumentException, so
                    // the null check skips the image. WriterException is caught just below.
                    qrImage = textToImageEncode(mallUrl);
                    if (qrImage != null) {
                        ((ImageView) findViewById(R.id.qc_image)).setImageBitmap(qrImage);
                    }
                } catch (WriterException ex) {
                    Log.d("Referral", ex.toString());
                    Toast.makeText(ReferralActivity.this, R.string.system_problem, Toast.LENGTH_LONG).show();
                }

            }

        });
    }

    Bitmap textToImageEncode(String value) throws WriterException {
        BitMatrix bitMatrix;
        try {
            bitMatrix = new MultiFormatWriter().encode(
                    value,
                    BarcodeFormat.QR_CODE,
                    qrSize,   qrSize, null
            );

        } catch (IllegalArgumentException e) {

            Toast.makeText(this, R.string.system_problem, Toast.LENGTH_LONG).show();
            return null;
        }
        int bitMatrixWidth = bitMatrix.getWidth();
        int bitMatrixHeight = bitMatrix.getHeight();
        // The pixels are laid out row by row: with width 500, module (x=3, y=2) lands at index
        // 2*500+3 = 1003.
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];
        for (int y = 0; y < bitMatrixHeight; y++) {
            int offset = y * bitMatrixWidth;
            for (int x = 0; x < bitMatrixWidth; x++) {
                // Dark modules become opaque black and the rest opaque white.
                pixels[offset + x] = bitMatrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        // ARGB_4444 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444);
        bitmap.setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;
    }

    public void sendToWX(View view) {
        WXMediaMessage msg = new WXMediaMessage();
        String type;
        // The two share buttons send a web page; any other button sends the QR image, and nothing
        // until qrImage has loaded.
        if (view.getId() == R.id.send_moments_b || view.getId() == R.id.send_friend_b) {
            WXWebpageObject webpageObj = new WXWebpageObject(infoUrl);
            msg.mediaObject = webpageObj;
            msg.title = title;
            msg.description = "心电狗";
            msg.thumbData = MyUtil.bmpToByteArray(BitmapFactory.decodeResource(this.getResources(), R.mipmap.zenvevan_icon), true);
            type = "webpage";
        } else {
            if (qrImage == null) return;
            WXImageObject imageObj = new WXImageObject(qrImage);
            // The thumbnail is the QR image scaled down to 16x16.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(qrImage ,16, 16, true);
            msg.mediaObject = imageObj;
            msg.thumbData = MyUtil.bmpToByteArray(thumbBmp, true);  // 设置缩略图
            type = "img";
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(type);
        req.message = msg;

        // Only the moments button posts to the timeline. Every other button, the image share
        // included, goes to a chat session.
        req.scene  = view.getId() == R.id.send_moments_b ?  SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
    private String buildTransaction(final String type) {
        // Prefixing the type to the current millisecond count gives each request a distinct
        // transaction id, for example "img" followed by the millis digits. A null type yields just
        // the digits.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
