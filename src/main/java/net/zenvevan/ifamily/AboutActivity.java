/*
 * Shows the app's about screen: a web view loads the user agreement page, two text views render
 * HTML links that open when tapped, and a version view shows the product name, the release
 * version, the full version name and the maker. The release version is the full version name cut
 * at the first dot found from index 2 onward.
 */
package net.zenvevan.ifamily;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {
    public static String agreementUrl = "[示例家庭]<a href=\"http://vendor.example/php/pages/agreement/agree_p_family.php\">《用户协议》</a>";
    public static String zenvevanWeb = "[示例]网址: <a href=\"http://www.vendor.example\">http://www.vendor.example</a>";
    public static String privacyUrl = "了解[示例家庭]<a href=\"http://vendor.example/php/pages/common/privacy_policy.php\">《隐私协议》</a>";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        WebView webView = (WebView) findViewById(R.id.agreement);
        webView.loadUrl("http://vendor.example/php/pages/agreement/agree_p_family.php");
        TextView tv = (TextView)findViewById(R.id.webAddress);
        tv.setText(Html.fromHtml(zenvevanWeb));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv = (TextView)findViewById(R.id.privacy);
        tv.setText(Html.fromHtml(privacyUrl));
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        TextView version = (TextView) findViewById(R.id.version);
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
            // Searching from index 2 skips the major number's dot, so "1.2.3" gives pos 3 and
            // substring(0, 3) gives "1.2". With no later dot, pos is -1 and substring throws; the
            // empty catch then leaves the version view unset.
            int pos = versionName.indexOf('.', 2);
            String target =
                    "产品名称:生理数据采集分析软件-示例家庭" + "\n软件发布版本:" + versionName.substring(0, pos) +
                    "\n软件完整版本:" + versionName +
                    "\n生产单位:示例科技有限公司";
            version.setText(target);
        }
        catch (Exception e) {
        }
    }

}
