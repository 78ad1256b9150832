/*
 * Array adapter that turns each BPRecord into a bp_list_item row showing the pressure, the date
 * string and the heart rate.
 */
package net.zenvevan.ifamily;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

import net.zenvevan.ifamily.data.BPRecord;

public class BPListAdaptor extends ArrayAdapter<BPRecord> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View itemView = inflater.inflate(R.layout.bp_list_item, parent, false);
        BPRecord record = getItem(position);
        TextView bloodPressure = (TextView) itemView.findViewById(R.id.bloodPressure);
        bloodPressure.setText(record.systolic + "/" + record.diastolic);
        TextView date = (TextView) itemView.findViewById(R.id.dateTime);
        date.setText("" + record.dtStr);
        TextView heartRate = (TextView) itemView.findViewById(R.id.heartRate);
        heartRate.setText("" + record.heartRate);
        return itemView;
    }

    public BPListAdaptor(Context context, Vector<BPRecord> bpRecords) {
        super(context, R.layout.bp_list_item, bpRecords);
    }
}
