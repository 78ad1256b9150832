/*
 * Shows the user's transaction history as a list loaded page by page from the server. The first
 * request asks for twice PAGE_SIZE rows and builds the adapter. If the server reports more rows, a
 * scroll listener requests the next ones, at most PAGE_SIZE at a time, and appends them to the
 * same adapter. mTotalItemCount is refreshed by every reply and decides when loading stops.
 */
package net.zenvevan.ifamily;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Vector;

import net.zenvevan.ifamily.data.Transaction;
import net.zenvevan.ifamily.util.EndlessScrollListener;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionActivity extends AppCompatActivity {
	private static String TAG = "Money";
	protected ListView mListView;
	protected int mTotalItemCount = 0;
	protected EndlessScrollListener mScrollListener;
	/**
	 * Rows per follow-up request; the first request asks for twice this many.
	 */
	public static final int PAGE_SIZE = 10;

	public static boolean isForeground = false;

	protected ArrayAdapter<Transaction> mListAdaptor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transaction);

		// A restored instance restarts the app rather than rebuilding its state here.
		if (savedInstanceState != null) {
			MyUtil.restartApp(this);
		}

		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		mListView = findViewById(R.id.listView);

		loadListData(0, PAGE_SIZE*2);
	}

	/**
	 * Requests up to limit rows beginning at start; start 0 marks the first load, which creates
	 * the adapter, while any other start appends rows.
	 */
	public void loadListData(int start, int limit) {
		PairList query = new PairList("finance", "get_user_transaction");
		query.add("start", String.valueOf(start));
		query.add("limit", String.valueOf(limit));
		final boolean isInit = (start == 0);

		JsonResponseHandler jh = new JsonResponseHandler() {
			@Override
			public void handleSuccess(JSONObject json) throws JSONException {
				mTotalItemCount = json.getInt("total");
				// A total of 0 leaves the list with no adapter.
				if (mTotalItemCount > 0) {
					JSONArray data = json.getJSONArray("data");
					if (isInit) {
						initListData(data);
						// The listener is installed only when the first page does not hold every
						// row.
						if (mTotalItemCount > data.length()) {
							Log.d(TAG, "Set scroll listener");
							mScrollListener = new EndlessScrollListener() {
								@Override
								public boolean onLoadMore(int page, int total) {
									Log.d(TAG, "total="+mTotalItemCount+",current="+total);
									// Example: with a total of 35 and 20 rows shown, it loads 10
									// rows from 20, then 5 rows from 30; at 35 the listener
									// removes itself.
									if (total < mTotalItemCount) {
										int limit = mTotalItemCount - total;
										if (limit > PAGE_SIZE)
											limit = PAGE_SIZE;
										loadListData(total, limit);
										return true;
									}
									mListView.setOnScrollListener(null);
									Log.d(TAG, "Unset scroll listener");
									return false;
								}
							};
							mListView.setOnScrollListener(mScrollListener);
							// Seeds the listener with the row count already shown.
							mScrollListener.setPreviousTotalItemCount(data.length());
						}
					}
					else {
						Vector<Transaction> add_list = new Vector<>();
						// A malformed row stops parsing, but the rows read before it are still
						// appended.
						try {
							for (int idx = 0; idx < data.length(); idx++) {
								JSONObject obj = data.getJSONObject(idx);
								add_list.add(createTransaction(obj));
							}
						} catch (JSONException e) {
						}
						if (add_list.size() > 0) {
							TransactionArrayAdaptor adaptor
									= (TransactionArrayAdaptor) mListView.getAdapter();
							adaptor.addAll(add_list);
						}
						mListView.invalidate();
					}
				}
			}
		};
		JsonResponseHandler.sendHTTPRequest(this, query, null, jh);
	}

	private Transaction createTransaction(JSONObject obj) throws JSONException {
		return new Transaction(
				obj.getDouble("amount"),
				obj.getString("name"),
				obj.getString("date")
		);
	}

	/**
	 * Builds the adapter from the first page; a malformed row drops the whole page, and no adapter
	 * is set.
	 */
	public void initListData(JSONArray data) {
		Vector<Transaction> list = new Vector<>();
		int idx = 0;
		try {
			for (idx = 0; idx < data.length(); idx++) {
				JSONObject obj = data.getJSONObject(idx);
				list.add(createTransaction(obj));
			}
			TransactionArrayAdaptor adaptor = new TransactionArrayAdaptor(this, list);
			mListView.setAdapter(adaptor);
		}
		catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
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
