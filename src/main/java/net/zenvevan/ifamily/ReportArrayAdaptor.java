package net.zenvevan.ifamily;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Vector;

import net.zenvevan.ifamily.data.HistoryRecordData;

/**
 * Rows of a measurement history: time and score, with a delete checkbox while deleting.
 */
public class ReportArrayAdaptor extends ArrayAdapter<HistoryRecordData> {
    private boolean showDelete = false;

    public ReportArrayAdaptor(Context context, Vector<HistoryRecordData> items) {
        super(context, R.layout.report_list_item, items);
    }

    public void setShowDelete(boolean showDelete) {
        this.showDelete = showDelete;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.report_list_item, parent, false);
        final HistoryRecordData item = getItem(position);

        ((TextView) view.findViewById(R.id.report_time)).setText(item.getTime());
        if (item.getScore() > 0) {
            ((TextView) view.findViewById(R.id.report_score)).setText(getContext().getString(R.string.report_score, item.getScore()));
        }

        CheckBox cb = (CheckBox) view.findViewById(R.id.deleteCheck);
        if (showDelete) {
            cb.setVisibility(View.VISIBLE);
            cb.setChecked(item.isSelected());
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.setSelected(isChecked);
                }
            });
        } else {
            cb.setVisibility(View.GONE);
        }
        return view;
    }
}
