/*
 * Exercises the balance screens under Robolectric against the test server. Each test seeds an
 * account on the server, opens a screen from the main screen or through startActivityForResult,
 * and then checks both what the screen shows and what the server holds. payScreen builds the next
 * started PayWebBaseActivity and keeps its controller, so a test can pause and resume it around a
 * payment. weChatAnswers hands a PayResp to WXPayEntryActivity and reads back the message of the
 * dialog that this raises. The main field holds the main screen, so a test can start a second
 * screen from it.
 */
package net.zenvevan.ifamily;

import static net.zenvevan.ifamily.AccountTest.PHONE;
import static net.zenvevan.ifamily.AccountTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import net.zenvevan.ifamily.data.Transaction;
import net.zenvevan.ifamily.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Balance, recharge and plans, transactions, referral and sharing, WeChat Pay result, binding a service. */
public class BalanceTest extends AppTestBase {

    /**
     * Set by open or directly from mainScreen(), and reused by tests that start a screen from the
     * main screen a second time.
     */
    private MainActivity main;

    /**
     * Seeds the account with two members and a balance of 30, then shows the main screen and taps
     * the given button. Returns the activity that tap started, as cls.
     */
    private <T extends Activity> T open(int button, Class<T> cls) throws Exception {
        account(PHONE, "secret1", new String[]{"张三", "李四"});
        // Set after the account exists, so callers can wait for 30.00元 on first load.
        server.account(PHONE).balance = 30;
        main = mainScreen();
        click(main, button);
        return next(main, cls);
    }

    /** Like next(), for a pay screen that must be paused and resumed around WeChat. */
    private ActivityController<PayWebBaseActivity> payScreen(Activity from) {
        // Waits until the activity has asked to start another, then takes that intent. It builds
        // the pay screen from the intent through create, start and resume, and hands back the
        // controller rather than the activity so pause and resume can be replayed.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(PayWebBaseActivity.class, shadowOf(from).getNextStartedActivity()).setup();
    }

    /** WeChat answers the payment (only a test can hand it a paid one); returns the message shown. */
    private String weChatAnswers(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        // A new entry activity for each answer, since the assertion below expects it to be
        // finishing afterwards.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        entry.onResp(resp);
        // The message is read before the positive button dismisses the dialog.
        String message = dialogMessage();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(entry.isFinishing());
        return message;
    }

    @Test
    public void balanceMenusOpenTheirPagesAndOnlyAPaidReturnReloadsIt() throws Exception {
        MyBalanceActivity balance = open(R.id.moneyButton, MyBalanceActivity.class);
        // The first load shows the 30 seeded by open.
        waitFor(() -> text(balance, R.id.balance).equals("30.00元"));
        // Raised only on the server, so 50.00元 appears on the balance screen only if it reloads.
        server.account(PHONE).balance = 50;

        shadowOf(balance).clickMenuItem(R.id.price_menu);
        PayWebBaseActivity plans = payScreen(balance).get();
        assertEquals("服务价格", plans.getTitle().toString());
        assertEquals("https://service.example/php/pages/plans_introduction/family_plans.php",
                shadowOf((WebView) plans.findViewById(R.id.webView)).getLastLoadedUrl());
        // The dialog count is taken before returning unpaid from the plans page, and an unchanged
        // count afterwards is taken as no reload.
        int shown = ShadowDialog.getShownDialogs().size();
        plans.onBackPressed();
        returnResult(plans, balance);
        assertEquals("no reload unpaid", shown, ShadowDialog.getShownDialogs().size());

        shadowOf(balance).clickMenuItem(R.id.recharge_menu);
        ActivityController<PayWebBaseActivity> recharge = payScreen(balance);
        assertEquals("充值", recharge.get().getTitle().toString());
        assertEquals("https://service.example/php/pages/patient_common/add_funds.php",
                shadowOf((WebView) recharge.get().findViewById(R.id.webView)).getLastLoadedUrl());
        // The pause and resume bracket WeChat's answer. A cancel (-2) must leave the recharge page
        // open and the balance still at 30.00元.
        recharge.pause();
        assertEquals("支付取消", weChatAnswers(-2));
        recharge.resume();
        assertFalse(recharge.get().isFinishing());
        assertEquals("30.00元", text(balance, R.id.balance));

        // Second round, with 0: the page returns isPaid true, and the balance screen reloads the
        // server's 50.00 yuan.
        recharge.pause();
        assertEquals("支付成功", weChatAnswers(0));
        recharge.resume();
        returnResult(recharge.get(), balance);
        assertTrue(shadowOf(recharge.get()).getResultIntent().getBooleanExtra("isPaid", false));
        waitFor(() -> text(balance, R.id.balance).equals("50.00元"));
    }

    @Test
    public void transactionsShowChargesNewestFirstAndLoadMoreOnScroll() throws Exception {
        account(PHONE, "secret1", new String[]{"张三"});
        server.account(PHONE).balance = 200;
        // The only member's id, as a string for the requests below.
        String member = String.valueOf(server.account(PHONE).members.keySet().iterator().next());
        // Logs in directly, so the pay_single_usage requests are made for this account.
        request("login", "login", "userId", PHONE, "password", "secret1", "type", "2", "version", "21");
        for (int k = 0; k < 25; k++) {   // pay-per-use helps: 24 quick ones, then one of level 2
            request("finance", "pay_single_usage", "memberId", member, "type", k < 24 ? "1" : "2");
            server.endSession(Integer.parseInt(member));
        }
        main = mainScreen();
        click(main, R.id.moneyButton);
        MyBalanceActivity balance = next(main, MyBalanceActivity.class);
        press(balance, "交易记录");
        TransactionActivity list = next(balance, TransactionActivity.class);

        ListView view = list.findViewById(R.id.listView);
        waitFor(() -> view.getAdapter() != null);
        // A first page holds 20 of the 25 charges. Newest first puts the single type-2 use,
        // charged last, at index 0, shown as -10.00.
        assertEquals(20, view.getAdapter().getCount());
        Transaction newest = (Transaction) view.getAdapter().getItem(0);
        assertEquals("主治医师单次咨询", newest.getName());
        TextView amount = view.getAdapter().getView(0, null, view).findViewById(R.id.amount);
        assertEquals("-10.00", amount.getText().toString());

        // Selecting the last loaded row fetches the remaining 5. Index 24 is then the oldest
        // charge, the first quick use.
        view.setSelection(19);
        waitFor(() -> view.getAdapter().getCount() == 25);
        assertEquals("快速咨询单次咨询", ((Transaction) view.getAdapter().getItem(24)).getName());
    }

    @Test
    public void referralShowsQrCodeOfMallAndEachButtonHandsItsRequestToWeChat() throws Exception {
        JSONObject promotion = (JSONObject) server.config.remove("promotion");   // the promotion fails to load
        ReferralActivity failed = open(R.id.referralButton, ReferralActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());   // the request's spinner is gone
        press(failed, "发送二维码图片");   // no QR code: nothing to send
        // The promotion is restored and the referral screen is opened again from the same main
        // screen.
        server.config.put("promotion", promotion);
        click(main, R.id.referralButton);
        ReferralActivity referral = next(main, ReferralActivity.class);
        waitFor(() -> text(referral, R.id.desc_text).equals(promotion.optString("description")));
        // The QR bitmap's pixels are fed to ZXing's QRCodeReader, and the decoded text must equal
        // the promotion's mall_url.
        Bitmap qr = ((BitmapDrawable) ((ImageView) referral.findViewById(R.id.qc_image)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(promotion.getString("mall_url"), new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        List<SendMessageToWX.Req> sent = new ArrayList<>();
        // The real API is kept, so the proxy passes every call on to it after recording each
        // sendReq request. The static field stays replaced for the rest of the test.
        IWXAPI weChat = ReferralActivity.api;
        ReferralActivity.api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) sent.add((SendMessageToWX.Req) args[0]);
                    return method.invoke(weChat, args);
                });
        press(referral, "发送给微信好友");
        press(referral, "分享到朋友圈");
        press(referral, "发送二维码图片");
        // One request per button, in press order: a webpage to a chat, a webpage to the timeline,
        // and an image to a chat. checkArgs confirms that the SDK accepts each one.
        assertEquals(3, sent.size());
        for (BaseReq req : sent) assertTrue(req.checkArgs());
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.get(0).scene);
        assertEquals(promotion.getString("info_url"), ((WXWebpageObject) sent.get(0).message.mediaObject).webpageUrl);
        assertEquals(promotion.getString("title"), sent.get(0).message.title);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.get(1).scene);
        assertTrue(sent.get(1).message.mediaObject instanceof WXWebpageObject);
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.get(2).scene);
        assertTrue(sent.get(2).message.mediaObject instanceof WXImageObject);

        // AppRegister must be registered for WeChat's refresh broadcast. The broadcast is then
        // sent with no further check on what the receiver does.
        Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        assertTrue(shadowOf(app).getReceiversForIntent(refresh).stream().anyMatch(r -> r instanceof AppRegister));
        app.sendBroadcast(refresh);
        waitFor(() -> true);
    }

    @Test
    public void bindServiceListsMembersBelowLevelOneAndBindsTheTappedOne() throws Exception {
        account(PHONE, "secret1", new String[]{"张三", "李四"});
        // The two member ids, in the key order of the server's map.
        int[] ids = server.account(PHONE).members.keySet().stream().mapToInt(Integer::intValue).toArray();
        request("login", "login", "userId", PHONE, "password", "secret1", "type", "2", "version", "21");
        // Binds service 100001 to the first member beforehand, which leaves only the second member
        // to be listed.
        request("service", "bind_service", "serviceId", "100001", "memberId", String.valueOf(ids[0]));
        main = mainScreen();
        // Starts the bind screen for service 100002 with request code 3, passing on the users
        // parcel the main screen was started with.
        main.startActivityForResult(new Intent(main, BindServiceActivity.class).putExtra("serviceId", 100002)
                .putExtra("users", (Parcelable) main.getIntent().getParcelableExtra("users")), 3);
        BindServiceActivity bind = next(main, BindServiceActivity.class);

        ListView list = bind.findViewById(R.id.members);
        // Only 李四, the member not bound beforehand, is offered.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("李四", list.getAdapter().getItem(0).toString());
        // Tapping the row finishes the screen with result code 3, the member's name and the
        // service id, and the server now holds level 3 for that member.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(bind::isFinishing);
        assertEquals(3, shadowOf(bind).getResultCode());
        assertEquals("李四", shadowOf(bind).getResultIntent().getStringExtra("memberName"));
        assertEquals(100002, shadowOf(bind).getResultIntent().getIntExtra("serviceId", 0));
        assertEquals(3, server.member(ids[1]).level);
    }
}
