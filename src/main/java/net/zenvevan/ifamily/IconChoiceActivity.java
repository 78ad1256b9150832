/*
 * Shows every head-icon resource in MyUtil.USER_HEAD_ICON_IDS as a list and, when one is tapped,
 * returns its position as "iconIdx" with result code 9 before closing.
 */
package net.zenvevan.ifamily;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import net.zenvevan.ifamily.util.MyUtil;

public class IconChoiceActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A restored instance is not rebuilt; the app is restarted and setup is skipped.
		if (savedInstanceState!=null) {
			Log.d (getLocalClassName(), "restarted, exiting");
			MyUtil.restartApp(this);
			return;
		}
		setContentView (R.layout.activity_icon_choice);
		getIntent().getIntExtra("iconIdx", 0);

		// getView picks the image by position straight from USER_HEAD_ICON_IDS, so the list must
		// hold exactly one item per array entry, which the loop below ensures.
		ArrayAdapter<Integer> adaptor = new ArrayAdapter<Integer> (this, R.layout.image_view)
		 {
			 @NonNull
			 @Override
			 public View getView (int position, @Nullable View convertView,
								  @NonNull ViewGroup parent)
			 {
				 View icon = LayoutInflater
						 .from (getContext())
						 .inflate (R.layout.image_view, parent, false);
				 ImageView iView = icon.findViewById (R.id.icon);
				 iView.setImageResource (MyUtil.USER_HEAD_ICON_IDS[position]);
				 return icon;
			 }
		 };

		for (int i=0; i<MyUtil.USER_HEAD_ICON_IDS.length; i++) {
			adaptor.add (MyUtil.USER_HEAD_ICON_IDS[i]);
		}

		ListView listView = findViewById (R.id.listView);
		listView.setAdapter (adaptor);

		listView.setOnItemClickListener (new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id)
			{
				// The result is the index into USER_HEAD_ICON_IDS, not the resource id itself.
				Intent intent = new Intent();
				intent.putExtra("iconIdx", position);

				setResult(9, intent);
				finish();
			}
		});
	}
}
