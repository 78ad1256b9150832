/*
 * Array adapter that shows each transaction row with its name, its amount to two decimals and a
 * shortened date. getView inflates a fresh row view for every position.
 */
package net.zenvevan.ifamily;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

import net.zenvevan.ifamily.data.Transaction;

public class TransactionArrayAdaptor extends ArrayAdapter<Transaction> {

	public TransactionArrayAdaptor(Context context, Vector<Transaction> lines) {
		super(context, R.layout.transaction_list_item, lines);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(getContext());

		Transaction trans = getItem(position);

		View view = inflater.inflate(R.layout.transaction_list_item, parent, false);

		((TextView)view.findViewById(R.id.name)).setText(trans.getName());
		((TextView)view.findViewById(R.id.amount)).setText(String.format("%.2f", trans.getAmount()));
		((TextView)view.findViewById(R.id.date)).setText(trans.getDate().substring(5, 10));

		return view;
	}
}
