/*
 * Adapts a list of measurement summaries to list rows. Each row shows a type icon and label, the
 * trimmed date and time, a health or quality indicator, and a delete checkbox while delete mode is
 * on. The static arrays are indexed by the summary's type minus one, so types 1 to 5 map to their
 * icons and labels. The selection state for deletion lives in each item rather than in the row
 * view.
 */
package net.zenvevan.ifamily;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import net.zenvevan.ifamily.data.UserDataSummary;

public class MeasureDataArrayAdaptor extends ArrayAdapter<UserDataSummary> {
    /**
     * Labels for types 1 to 5, where types 1 and 4 share the blood pressure label; typeIconIds
     * gives the matching icons in the same order.
     */
    public static int[] viewTypeIds = {R.string.blood_pressure, R.string.ekg, R.string.report, R.string.blood_pressure, R.string.bp_screen};
    public static int[] typeIconIds = {R.mipmap.heart, R.mipmap.heart_rate, R.mipmap.report, R.mipmap.hours_24, R.mipmap.screen3};
    /**
     * Indicators for health levels 1 and 2 on rows other than type 3; healthIconIds covers levels
     * 1 to 3 for type 3.
     */
    public static int[] dataQuality = {R.mipmap.check, R.mipmap.xmark};
    public static int[] healthIconIds = {R.mipmap.emotion_face_smile, R.mipmap.emotion_face, R.mipmap.emotion_face_sad};
    private boolean showDelete = false;

    public MeasureDataArrayAdaptor(Context context, Vector<UserDataSummary> items) {
        super(context, R.layout.measurement_list_item, items);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Each call inflates a new row and ignores convertView, so each row is built only from its
        // item.
        View view = layoutInflater.inflate(R.layout.measurement_list_item, parent, false);
        try {
            final UserDataSummary item = getItem(position);

            ImageView ivIcon = (ImageView) view.findViewById(R.id.type_icon);
            // A type outside 1 to 5 throws here; the catch below logs it and returns the row only
            // partly filled.
            ivIcon.setImageResource(typeIconIds[item.getType() - 1]);

            TextView tv1 = (TextView) view.findViewById(R.id.textView1);
            tv1.setText(viewTypeIds[item.getType() - 1]);

            String text = item.getDateTime();
            // Shows the text between the first '-' and the last ':'. For example, "YYYY-MM-DD
            // hh:mm:ss" becomes "MM-DD hh:mm".
            int beginIndex = text.indexOf('-') + 1;
            int endIndex = text.lastIndexOf(':');

            tv1 = (TextView) view.findViewById(R.id.textView2);
            // With no '-' the begin index is 0, and with no ':' the end index is -1; either way
            // the field keeps its layout text.
            if(beginIndex > 0 && endIndex > 0) {
                text = text.substring(beginIndex, endIndex);
                tv1.setText(text);
            }
            int healthLevel = item.getHealthLevel();

            // Level 0 hides the indicator, and a type 4 row with level 0 gets its own icon.
            if(healthLevel == 0) {
                view.findViewById(R.id.health_level).setVisibility(View.INVISIBLE);
                if(item.getType() == 4) {
                    ivIcon.setImageResource(R.mipmap.non24_dyn_bp);
                }
            } else
                if(item.getType() != 3)
                     ((ImageView)view.findViewById(R.id.health_level)).setImageResource(dataQuality[healthLevel-1]);
                else  ((ImageView)view.findViewById(R.id.health_level)).setImageResource(healthIconIds[healthLevel-1]);

            CheckBox cb = (CheckBox) view.findViewById(R.id.deleteCheck);
            // Rows of type 3 never show a delete checkbox.
            if(showDelete && item.getType() != 3) {
                cb.setVisibility(View.VISIBLE);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        item.setSelected(isChecked);
                    }
                });
                // The listener is attached before this sync, so checking the box here writes the
                // same value back into the item.
                if (cb.isChecked() != item.isSelected()) cb.setChecked(item.isSelected());
            } else {
                cb.setVisibility(View.GONE);
            }
        } catch(Exception e) {
            Log.e("report", "exception:" + e.toString());
        }
        return view;
    }
    public void setShowDelete(boolean showDelete) {
        this.showDelete = showDelete;
    }
}
