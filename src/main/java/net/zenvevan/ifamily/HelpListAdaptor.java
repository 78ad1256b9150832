/*
 * Renders each ServiceLevelUsage row with an icon picked by its level, its name, and either the
 * total and remaining free uses or a per-use price prompt when none remain. The click handling and
 * data loading live in HelpActivity.
 */
package net.zenvevan.ifamily;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Vector;

import net.zenvevan.ifamily.data.ServiceLevelUsage;

public class HelpListAdaptor extends ArrayAdapter<ServiceLevelUsage>
{
	/**
	 * Indexed by level minus one, so level 1 uses the first icon.
	 */
	public static int[] LEVEL_ICONS = {
			R.mipmap.question_red, R.mipmap.question_orange, R.mipmap.question_night,
			R.mipmap.question_green};

	public HelpListAdaptor (@NonNull Context context, Vector<ServiceLevelUsage> items)
	{
		super (context, R.layout.help_list_item, items);
	}

	/**
	 * Inflates a new row view on every call and fills it from the item at that position.
	 */
	@NonNull
	@Override
	public View getView (int position, @Nullable View convertView, @NonNull ViewGroup parent)
	{
		View view = LayoutInflater
				.from (getContext()).inflate (R.layout.help_list_item, parent, false);
		ServiceLevelUsage item = getItem (position);

		int total = item.getTotal();
		int used = item.getUsed();
		int level = item.getLevel();
		// Levels above the array size are clamped; for example, level 6 becomes 4 and uses the
		// last icon.
		if (level>LEVEL_ICONS.length) {
			level = LEVEL_ICONS.length;
		}

		((ImageView)view.findViewById (R.id.type_icon)).setImageResource (LEVEL_ICONS[level-1]);

		((TextView)view.findViewById (R.id.levelPanel)).setText (item.getName());
		// Free uses remain when total exceeds used: total 5 and used 2 show 5 and 3. Otherwise the
		// usage panel is hidden and the price text is shown.
		if (total>used) {
			((TextView)view.findViewById (R.id.total)).setText (total+"");
			((TextView)view.findViewById (R.id.remaining)).setText ((total-used)+"");
		} else {
			view.findViewById (R.id.usagePanel).setVisibility (View.GONE);
			TextView payText = view.findViewById (R.id.payText);
			// A total of 0 means the level never had free uses, so only the price prompt is shown;
			// otherwise the text first says the free uses are used up.
			if (total==0) {
				payText.setText ("请按次支付"+item.getPrice()+"元");
			} else {
				payText.setText ("免费次数已用完,请按次支付"+item.getPrice()+"元");
			}
			payText.setVisibility (View.VISIBLE);
		}
		return view;
	}
}
