/*
 * Lists a member set supplied by the caller and binds the chosen member to a service. The service
 * id and the member list arrive as intent extras. initList shows only members whose level is below
 * 1, and a tap sends a bind_service request with both ids. On success the activity finishes with
 * result code 3, returning the member's name and the service id.
 */
package net.zenvevan.ifamily;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import net.zenvevan.ifamily.data.MemberSimple;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

public class BindServiceActivity extends AppCompatActivity {

    /**
     * Service to bind; it defaults to 0 when the extra is absent.
     */
    private int mServiceId;

    ArrayList<MemberSimple> mUsers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated instance restarts the app rather than restoring, so mServiceId and mUsers
		// never need saving.
		if (savedInstanceState != null) {
			Log.d(getLocalClassName(), "restarted, exiting");
			MyUtil.restartApp(this);
			return;
		}

		setContentView(R.layout.activity_bind_servicectivity);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.mipmap.zenvevan_icon);

        // read the service id and the members from the intent
        Intent intent = getIntent();
        mServiceId = intent.getIntExtra("serviceId", 0);
		// The "users" extra must be present, because initList reads its size directly.
		mUsers = intent.getParcelableExtra("users");

		initList();
	}

	private void initList()
	{
		ArrayAdapter<MemberSimple> inputAdapter = new ArrayAdapter<MemberSimple>(this,
				android.R.layout.simple_list_item_1);

		for (int i = 0; i < mUsers.size(); i++) {
			MemberSimple user = mUsers.get(i);

			// Members at level 1 or above are left out, so only level 0 or lower can be chosen.
			if (user.getLevel() >= 1) {
				continue;
			}

			inputAdapter.add(user);
		}

		// set adapter for ListView
		ListView list= (ListView) findViewById(R.id.members);
		list.setAdapter(inputAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The adapter holds only the filtered members, so the position indexes that
				// filtered list and not mUsers.
				MemberSimple user = (MemberSimple) parent.getItemAtPosition(position);
				PairList pairList = new PairList("service", "bind_service");
				pairList.add("serviceId", "" + mServiceId);

				int memberId = user.getId();
				// Kept final so the response callback can still return the name once the request
				// completes.
				final String memberName = user.getName();

				pairList.add("memberId", "" + memberId);

				JsonResponseHandler.sendHTTPRequest(BindServiceActivity.this, pairList, null, new JsonResponseHandler() {
					@Override
					public void handleSuccess(JSONObject response) throws JSONException {
						Intent data = new Intent();
						data.putExtra("memberName", memberName);
						data.putExtra("serviceId", mServiceId);

						// Result code 3 hands the bound member's name and the service id back to
						// the caller.
						setResult(3, data);
						finish();
					}
				});
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("ServiceList", "MenuItemSelected");

		int id = item.getItemId();
		// The up arrow closes the screen without binding anyone.
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
