/*
 * Builds one list row per IdName from a single layout, showing a category heading, a free-text
 * note field or a checkbox option depending on the item's exact class. Edits flow straight back
 * into the items: checkbox changes set isSet on the option, and typed text replaces the note
 * item's name, so rows rebuilt while scrolling show current values. The note field built last is
 * exposed through extraInfoText for the activity to read on save.
 */
package net.zenvevan.ifamily;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Vector;

import net.zenvevan.ifamily.data.HealthCategoryInfo;
import net.zenvevan.ifamily.data.HealthCategoryItem;
import net.zenvevan.ifamily.data.HealthTextItem;
import net.zenvevan.ifamily.data.IdName;

public class HealthInfoListAdaptor extends ArrayAdapter<IdName> {
    /**
     * Null until the note row is first built; after that it points to the most recently inflated
     * note field.
     */
    public EditText extraInfoText;

    public HealthInfoListAdaptor(Context context, Vector<IdName> items) {
        super(context, R.layout.health_info_category, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final IdName lineItem = getItem(position);
        // Always inflate a fresh view
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View lineV = inflater.inflate(R.layout.health_info_category, parent, false);
        // The class checks are exact, so any subclass of these types falls to the option branch
        // and is cast to HealthCategoryItem.
        if (lineItem.getClass() == HealthCategoryInfo.class) {
            View catPanel = lineV.findViewById(R.id.health_cat_panel);
            catPanel.setVisibility(View.VISIBLE);
            View itemPanel = lineV.findViewById(R.id.health_item_panel);
            itemPanel.setVisibility(View.GONE);

            TextView tv = (TextView) lineV.findViewById(R.id.health_info_categor_name);
            tv.setText(lineItem.name);
        } else if (lineItem.getClass() == HealthTextItem.class) {
            View otherInfoPanel = lineV.findViewById(R.id.otherInfoText);
            otherInfoPanel.setVisibility(View.VISIBLE);
            View itemPanel = lineV.findViewById(R.id.health_item_panel);
            itemPanel.setVisibility(View.GONE);
            // Each rebuild replaces this reference, so the activity reads whichever note field is
            // currently shown.
            extraInfoText = (EditText) lineV.findViewById(R.id.otherInfoText);

            extraInfoText.setText(lineItem.name);

            extraInfoText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Copies the typed text into the item, so a row inflated later starts with the
                    // edited text.
                    lineItem.name = extraInfoText.getText().toString();
                }
            });
        } else {
            TextView tv = (TextView) lineV.findViewById(R.id.health_item_name);
            tv.setText(lineItem.name);
            final CheckBox checkBox = (CheckBox) lineV.findViewById(R.id.health_item_check);

            // The tag carries the option this box belongs to, and the listener reads it back.
            checkBox.setTag(lineItem);

            // The fresh view starts unticked, so only true needs setting; this runs before the
            // listener is attached.
            if (((HealthCategoryItem) lineItem).isSet) {
                checkBox.setChecked(true);
            }
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    HealthCategoryItem i = (HealthCategoryItem) checkBox.getTag();
                    i.isSet = isChecked;
                }
            });
        }
        return lineV;
    }
}
