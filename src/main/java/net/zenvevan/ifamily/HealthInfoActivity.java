/*
 * Lets the user tick medical-history options grouped by category, plus a free-text note, and
 * returns the choices to the calling activity. onCreate reads the earlier chosen option ids and
 * note from the intent, then requests the category list. setForm builds categories from the
 * response's types array, attaches each options entry to its category by type_id, marks earlier
 * choices, and flattens everything into a HealthInfoListAdaptor. On save,
 * createMedHistJsonStringAndExtra turns the adapter rows back into JSON, and the activity finishes
 * with result code 20; saving is ignored until setForm has created the adapter.
 */
package net.zenvevan.ifamily;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import net.zenvevan.ifamily.data.HealthCategoryInfo;
import net.zenvevan.ifamily.data.HealthCategoryItem;
import net.zenvevan.ifamily.data.HealthTextItem;
import net.zenvevan.ifamily.data.IdName;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthInfoActivity extends AppCompatActivity {
    static final String TAG = "HealthInfo";
    /**
     * Option ids ticked earlier, taken from the setItems extra; may be null.
     */
    protected ArrayList<Integer> checkItemList;
    protected String extraMedical;
    protected HealthInfoListAdaptor myAdaptor;
    /**
     * Maps category id to category; setForm fills it and uses it to find each option's parent.
     */
    HashMap<Integer, HealthCategoryInfo> categoryInfoHashMap = new HashMap<Integer, HealthCategoryInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When saved state is present, the activity restarts the app and skips layout and loading.
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            MyUtil.restartApp(this);
            return;
        }
        setContentView(R.layout.activity_health_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);
        Intent it = getIntent();
        checkItemList = it.getIntegerArrayListExtra("setItems");
        extraMedical = it.getStringExtra("extraMedical");

        getCategoryInfo();
    }

    private void setForm(JSONObject child) {
        try {
            Vector<HealthCategoryInfo> categoryList = new Vector<HealthCategoryInfo>();
            JSONArray types = child.getJSONArray("types");
            JSONArray options = child.getJSONArray("options");
            HashMap<Integer, HealthCategoryItem> itemMap = new HashMap<Integer, HealthCategoryItem>();

            // All categories are created first, so options can be attached whatever their order in
            // the options array.
            for (int i = 0; i < types.length(); i++) {
                JSONObject category = types.getJSONObject(i);
                HealthCategoryInfo catInfo = new HealthCategoryInfo(category.getInt("id"), category.getString("name"));
                categoryInfoHashMap.put(category.getInt("id"), catInfo);
                categoryList.add(catInfo);
            }
            for (int i = 0; i < options.length(); i++) {
                JSONObject item = options.getJSONObject(i);
                int catId = item.getInt("type_id");
                HealthCategoryInfo cat = categoryInfoHashMap.get(catId);
                HealthCategoryItem catItem = new HealthCategoryItem(item.getInt("id"), item.getString("name"));
                cat.items.add(catItem);
                itemMap.put(item.getInt("id"), catItem);
            }
            // Marks previously chosen items; an id no longer in the option list is skipped.
            if (checkItemList != null) {
                for (int id : checkItemList) {
                    HealthCategoryItem item = itemMap.get(id);
                    if (item != null) item.isSet = true;
                }
            }
            // Row order is each category followed by its options, and
            // createMedHistJsonStringAndExtra relies on this to give each option its category id.
            // Example: types [id 3] and options [ids 7 and 8, type_id 3] give rows 3, 7, 8, 1000,
            // 1001.
            Vector<IdName> adaptorItems = new Vector<IdName>();
            for (HealthCategoryInfo cat : categoryList) {
                adaptorItems.add(cat);
                for (HealthCategoryItem catItem : cat.items) {
                    adaptorItems.add(catItem);
                }
            }
            // Ids 1000 and 1001 mark the note header and the note row; the save step skips every
            // id of 1000 or more.
            adaptorItems.add(new HealthCategoryInfo(1000, getResources().getString(R.string.extra_medical_info)));
            adaptorItems.add(new HealthTextItem(1001, extraMedical));
            myAdaptor =
                    new HealthInfoListAdaptor(this, adaptorItems);
            ListView listView = (ListView) findViewById(R.id.health_category_list);

            // Assign adapter to ListView
            listView.setAdapter(myAdaptor);
        } catch (JSONException ex) {
            // A malformed response is only logged, which leaves myAdaptor null, so save does
            // nothing.
            Log.d(TAG, ex.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Nothing to save until the categories have loaded.
        if (id == R.id.save_menu_item && myAdaptor != null) {
            Intent resInt = new Intent();
            String[] mhAndExtra = createMedHistJsonStringAndExtra();
            // healthInfo carries the {types, values} JSON, and extraMedical carries the note text.
            resInt.putExtra("healthInfo", mhAndExtra[0]);
            resInt.putExtra("extraMedical", mhAndExtra[1]);
            setResult(20, resInt);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the selection JSON at index 0 and the note at index 1, or null if building the JSON
     * throws. Every category row with an id below 1000 goes into types, even one with no ticked
     * options. Only ticked options go into values, each tagged with the id of the nearest category
     * row above it.
     */
    private String[] createMedHistJsonStringAndExtra() {
        try {
            String[] medHistJsonStringAndExtra = new String[2];
            JSONArray types = new JSONArray();
            JSONArray values = new JSONArray();
            JSONObject cat = null;
            int curCatId = 0;
            for (int i = 0; i < myAdaptor.getCount(); i++) {
                IdName item = myAdaptor.getItem(i);

                JSONObject a = new JSONObject();
                // Rows with id 1000 or more (the note header and the note) are left out, and so
                // would be any server id of that size.
                if (item.id < 1000) {
                    if (item.getClass() == HealthCategoryInfo.class) {
                        cat = new JSONObject();
                        // With rows 3 (category), 7 (ticked) and 8 (unticked), types gets {name,
                        // id 3} and values gets {type_id 3, name, id 7}.
                        curCatId = item.id;
                        a = cat;
                        a.put("name", item.name);
                        a.put("id", item.id);
                        types.put(a);
                    } else {
                        HealthCategoryItem healthCategoryItem = ((HealthCategoryItem) item);
                        if (healthCategoryItem.isSet) {
                            a.put("type_id", curCatId);
                            a.put("name", item.name);
                            a.put("id", item.id);
                            values.put(a);
                        }
                    }
                }
            }
            JSONObject m = new JSONObject();
            m.put("types", types);
            m.put("values", values);
            medHistJsonStringAndExtra[0] = m.toString();
            // The text field exists only once its row has been displayed; until then the
            // extraMedical passed in is returned.
            medHistJsonStringAndExtra[1] = myAdaptor.extraInfoText == null ? extraMedical : myAdaptor.extraInfoText.getText().toString();
            return medHistJsonStringAndExtra;
        } catch (JSONException ex) {
            Log.d(TAG, ex.toString());
        }
        return null;
    }

    private void getCategoryInfo() {
        PairList params = new PairList("medicalHistory", "getTypes");
        JsonResponseHandler.sendHTTPRequest(this, params, null, new JsonResponseHandler() {
            @Override
            public void handleSuccess(JSONObject response) throws JSONException {
                setForm(response);
            }
        });
    }


}
