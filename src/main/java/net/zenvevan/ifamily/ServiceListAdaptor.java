/*
 * Binds each ServiceSimple to a service row, choosing which panels and buttons show from three
 * states: no expiry date (not activated), an expiry date with no member name, and an expiry date
 * with a member name. Each clickable button gets the ServiceSimple as its tag, so click handlers
 * can read which service a tapped row belongs to. The status icon follows isActive in every state.
 */
package net.zenvevan.ifamily;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import net.zenvevan.ifamily.data.ServiceSimple;

public class ServiceListAdaptor extends ArrayAdapter<ServiceSimple> {

	public ServiceListAdaptor(Context context,
			Vector<ServiceSimple> services) {
		// The layout passed here does not decide what rows look like, because the getView override
		// inflates service_list_item itself on every call.
		super(context, R.layout.measurement_list_item, services);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View itemView = inflater.inflate(R.layout.service_list_item, parent,
				false);
		ServiceSimple serviceSimple = getItem(position);

		TextView tv = (TextView) itemView.findViewById(R.id.service_level);
		tv.setText(serviceSimple.getLevelName());
		
		String memberName = serviceSimple.getMemberName();
		// Starts VISIBLE so the unactivated branch keeps the activate panel shown; the activated
		// branch hides it unless a member name is present.
		int activePanelVis = View.VISIBLE;

		String exp = serviceSimple.getExpires_on();
		// An empty expiry string is what marks a service as not yet activated; getExpires_on must
		// not return null here.
		if (exp.isEmpty()) {
            //-- 未激活的状态
			itemView.findViewById(R.id.expirePanel).setVisibility(View.GONE);
			itemView.findViewById(R.id.memberPanel).setVisibility(View.GONE);

			// level 6 cannot be activated
			if (serviceSimple.getLevel() != 6) {
				// The tag lets the activate handler know which service to act on; level 6 instead
				// gets INVISIBLE, which keeps the button's space in the layout.
				itemView.findViewById(R.id.activateButton).setTag(
						serviceSimple);
			} else {
				itemView.findViewById(R.id.activateButton).setVisibility(
						View.INVISIBLE);
			}
			
			itemView.findViewById(R.id.cancelButton).setTag(serviceSimple);

		} else {
			itemView.findViewById(R.id.memberPanel).setVisibility(View.VISIBLE);
			activePanelVis = View.GONE;
			// Example: with an expiry date and a non-empty member name, activePanel and the renew
			// button show and the bound button is GONE; with an empty member name, activePanel is
			// GONE and the bound button shows.
			if (!memberName.isEmpty()) {
				//-- 已绑定的状态
				activePanelVis = View.VISIBLE;
				
				TextView nameView = (TextView) itemView
						.findViewById(R.id.member_name);
				nameView.setText(memberName);
				
				View btn = itemView.findViewById(R.id.renewButton);
				btn.setVisibility(View.VISIBLE);
				btn.setTag(serviceSimple);
				
			}
			
			View btn = itemView.findViewById(R.id.boundButton);
			btn.setTag(serviceSimple);
			btn.setVisibility(memberName.isEmpty() ? View.VISIBLE : View.GONE);

			// A dated but inactive service shows the expired string in place of its date.
			if (serviceSimple.isActive()) {
				tv = (TextView) itemView.findViewById(R.id.expire_date);
				tv.setText(exp);
			} else {
				tv = (TextView) itemView.findViewById(R.id.expire_date);
				tv.setText(R.string.expired);
			}

			// 已激活则不需要再显示激活键
			itemView.findViewById(R.id.activateButton)
					.setVisibility(View.INVISIBLE);
			itemView.findViewById(R.id.cancelButton).setVisibility(View.GONE);

		}
		itemView.findViewById(R.id.activePanel).setVisibility(activePanelVis);

		ImageView imageView = (ImageView) itemView.findViewById(R.id.type_icon);
		// Uses platform presence icons, online for active and busy otherwise, so unactivated rows
		// also get the busy icon.
		imageView.setImageResource(serviceSimple.isActive() ? android.R.drawable.presence_online : android.R.drawable.presence_busy);
		
		return itemView;
	}

}
