/*
 * Adapts member records to list rows whose name comes from the base ArrayAdapter. It adds a delete
 * checkbox in delete mode and hides the next arrow in delete or view-only mode. As in the
 * measurement list, the checked state is kept in each member item.
 */
package net.zenvevan.ifamily;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

import net.zenvevan.ifamily.data.MemberSimple;

public class MemberArrayAdaptor extends ArrayAdapter<MemberSimple> {
    private boolean showDelete = false;
    /**
     * Set within the package; when true, the next arrow is hidden even outside delete mode.
     */
    boolean viewOnly = false;

    public void setShowDelete(boolean showDelete) {
        this.showDelete = showDelete;
    }
    public MemberArrayAdaptor(Context context, ArrayList<MemberSimple> members) {
        super(context, R.layout.member_list_item, R.id.member_name, members);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class fills R.id.member_name with the item's text and reuses convertView, so
        // row views are recycled.
        View view = super.getView(position, convertView, parent);

        CheckBox cb = (CheckBox) view.findViewById(R.id.deleteCheck);
        final MemberSimple item = getItem(position);
        view.findViewById(R.id.nextArrow).setVisibility((showDelete || viewOnly) ? View.GONE : View.VISIBLE);

        if(showDelete) {
            cb.setVisibility(View.VISIBLE);
            // A recycled row is given a new listener for its current item before the checkbox is
            // synced, so the old item's selection is not changed.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.setSelected(isChecked);
                }
            });
            if(cb.isChecked() != item.isSelected()) cb.setChecked(item.isSelected());
        } else {
            cb.setVisibility(View.GONE);
        }
        return view;
    }
}
