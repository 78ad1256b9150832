/*
 * Shows the agreement text and a tappable privacy link, then reports the user's choice to the
 * calling activity. Declining finishes the screen right away. Accepting first sends a
 * "login"/"agreement" request, and only when that request succeeds does the screen finish with an
 * "agreed" extra.
 */
package net.zenvevan.ifamily;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.zenvevan.ifamily.data.Agreement;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementActivity extends AppCompatActivity {
    public static String privacyUrl = "了解[示例]<a href=\"http://vendor.example/php/pages/common/privacy_policy.php\">《隐私协议》</a>";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        ((TextView)findViewById(R.id.agreement)).setText(Html.fromHtml(Agreement.agreement));
        TextView tv = (TextView)findViewById(R.id.privacy);
        tv.setText(Html.fromHtml(privacyUrl));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void onSubmit(View view) {
        RadioGroup rg = (RadioGroup)findViewById(R.id.radioGrp);
        int choice = rg.getCheckedRadioButtonId();
        // Both outcomes set result code 14; only acceptance attaches the "agreed" extra, so the
        // two are told apart by the intent. If no button is checked, getCheckedRadioButtonId
        // returns -1 and the code takes the accept path.
        if (choice == R.id.no) {
            setResult(14);
            finish();
            return;
        }

        PairList pl = new PairList("login", "agreement");
        JsonResponseHandler.sendHTTPRequest(this, pl, null, new JsonResponseHandler()  {
            public void handleSuccess(JSONObject jsonResponse) throws JSONException {
                Intent intent = new Intent();
                intent.putExtra("agreed", true);
                setResult(14, intent);
                finish();
            }
        });
    }
}
