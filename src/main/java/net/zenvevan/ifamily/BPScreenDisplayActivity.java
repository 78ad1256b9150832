/*
 * Shows a single blood-pressure screening record for one member: onCreate requests the record from
 * the server, and the response handler fills the layout in. The request depends on mDataType: 4
 * uses the userData/getScreenData call keyed by "id", and any other value uses the
 * userDataV2/get_data_detail call keyed by "report_id". mUserVersion decides two things: whether
 * the report button stays visible, and whether the record sits under a "data" wrapper.
 * mMemberName, mReportId, mDataType and mUserVersion are inherited from DisplayBaseActivity.
 */
package net.zenvevan.ifamily;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

public class BPScreenDisplayActivity extends DisplayBaseActivity {
    int mMemberId;

    @Override
    void setMyContentView() {
        this.setContentView(R.layout.activity_bpscreen_display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) this.findViewById(R.id.member_name)).setText(mMemberName);
        PairList list;
        // The report button is shown only for version-2 users.
        if (mUserVersion != 2) {
            this.findViewById(R.id.getReportButton).setVisibility(View.GONE);
        }

        if (mDataType==4) {
            list = new PairList("userData", "getScreenData");
            list.add("id", mReportId);
        } else {
            list = new PairList("userDataV2", "get_data_detail");
            list.add("report_id", mReportId);
        }


        JsonResponseHandler.sendHTTPRequest(this, list, null,new JsonResponseHandler() {
            @Override
            public void handleSuccess(JSONObject resp) throws JSONException {
                // Version-2 responses nest the record under "data", while other versions carry the
                // fields at the top level.
                if (mUserVersion == 2) {
                    resp = resp.getJSONObject("data");
                }
                int type = resp.getInt("type");
                TextView typeDisplay = (TextView) findViewById(R.id.bp_screen_type);
                // A type of 1 gets the first label and every other value gets the second, but only
                // type 2 takes the side-and-ratio branch below.
                typeDisplay.setText(type == 1?"上肢血管筛查":"下肢血管筛查");
                int systol1 = resp.getInt("systolic_1");
                int systol2 = resp.getInt("systolic_2");
                String result;
                if (type == 2) {
                    int side = resp.getInt("side");
                    TextView sideView = (TextView) findViewById(R.id.bp_screen_side);
                    sideView.setText(side==1?"身体左侧":"身体右侧");
                    sideView.setVisibility(View.VISIBLE);
                    // The ratio is the second systolic value over the first, printed to three
                    // decimals; for example, 130 and 120 give 1.083. Because the division is done
                    // in float, a systolic_1 of 0 yields Infinity (or NaN when both are 0) instead
                    // of throwing.
                    float ratio = (float)systol2 / (float) systol1;
                    result = "踝臂指数:" + String.format("%.3f",ratio);
                    TextView firstTitle = (TextView) findViewById(R.id.bp_first_title);
                    TextView secTitle = (TextView) findViewById(R.id.bp_sec_title);
                    // For the left side, the first title keeps its layout text and only the second
                    // changes; the right side relabels both titles.
                    if (side == 1) {
                        secTitle.setText(R.string.left_ankle_2);
                    } else {
                        firstTitle.setText(R.string.right_arm);
                        secTitle.setText(R.string.right_ankle_2);
                    }
                } else {
                    // Any type other than 2 shows the absolute gap between the two systolic
                    // readings; for example, 135 and 128 give 7mmHg.
                    int diff = Math.abs(systol1 - systol2);
                    result = "双臂血压差:"+diff+"mmHg";
                }

                ((TextView) findViewById(R.id.highPressureMeasure1)).setText(String.valueOf(systol1));
                ((TextView) findViewById(R.id.lowPressureMeasure1)).setText(String.valueOf(resp.getInt("diastolic_1")));
                ((TextView) findViewById(R.id.highPressureMeasure2)).setText(String.valueOf(systol2));
                ((TextView) findViewById(R.id.lowPressureMeasure2)).setText(String.valueOf(resp.getInt("diastolic_2")));

                TextView screenValue = (TextView) findViewById(R.id.bp_screen_data);
                screenValue.setText(result);
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home/up button simply closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
