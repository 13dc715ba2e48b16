/*
 * Lets a camera be viewed and configured. The row's image starts the viewer with the camera's
 * attributes. The settings screen loads each attribute into a field, and saving sends the edited
 * values in an add-device command.
 */
package com.garsatra.device;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garsatra.CMViewActivity;
import com.garsatra.R;
import com.garsatra.RlanBaseActivity;
import com.garsatra.RlanService;

import java.util.Map;
import java.util.TreeMap;

/**
 * IP camera row. Tapping the image opens CMViewActivity with the stream's attributes.
 */
public class CMDev extends RlanClientDevice {
	/**
	 * The attributes a camera keeps, each edited in its own field of cmsettings.
	 */
	private static final String[] ATTRS = { "protocol", "address", "username", "password", "path" };
	/**
	 * Parallel to ATTRS: FIELDS[i] is the field for ATTRS[i], so both arrays must keep the same
	 * length and order.
	 */
	private static final int[] FIELDS = { R.id.edtProto, R.id.edtAddress, R.id.edtUserName, R.id.edtPassword, R.id.edtPath };

	CMDev(String name, String idString, int channel) {
		super(RlanService.getServiceType(idString), name, idString, channel);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		((TextView) convertView.findViewById(R.id.edtChName)).setText(getName());
		// Attributes are read when the image is tapped, not when the row is drawn, so the viewer
		// gets the values current at that moment.
		convertView.findViewById(R.id.imgCM).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), CMViewActivity.class);
				for (String key : ATTRS)
					intent.putExtra(key, attr(key));
				v.getContext().startActivity(intent);
			}
		});
		return convertView;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.cm_listitem;
	}

	@Override
	public int settingsLayout() {
		return R.layout.cmsettings;
	}

	@Override
	public void updateSettingsActivity(RlanBaseActivity activity) {
		// Copies each stored attribute into its field, in ATTRS order.
		for (int i = 0; i < ATTRS.length; i++)
			((EditText) activity.findViewById(FIELDS[i])).setText(attr(ATTRS[i]));
	}

	@Override
	public void saveSettings(RlanBaseActivity activity, String idStr, String name) {
		// The map holds every attribute name, each with the text of its field, even when that text
		// is empty.
		Map<String, String> params = new TreeMap<String, String>();
		for (int i = 0; i < ATTRS.length; i++)
			params.put(ATTRS[i], ((EditText) activity.findViewById(FIELDS[i])).getText().toString());
		// The device is sent again under the caller's id and name, on this device's channel.
		mNetworkService.sendCmdAddDevice(idStr, getChannel(), name, params);
	}
}
