/*
 * Lets an intercom be called and configured. The row's image opens RlanIntercomActivity with this
 * device's id. The settings screen edits the address and whether this intercom is the app's own.
 * The own mark lives in the rlan_preferences file, not in the device, and saving updates it before
 * sending the device to the network service.
 */
package com.garsatra.device;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garsatra.R;
import com.garsatra.RlanBaseActivity;
import com.garsatra.RlanIntercomActivity;
import com.garsatra.RlanService;

import java.util.Map;
import java.util.TreeMap;

/**
 * Intercom row. Tapping it opens RlanIntercomActivity to call this device. The intercom marked as
 * the app's own device is stored under the preference "ownitdev".
 */
public class ITDev extends RlanClientDevice {
	ITDev(String name, String idString, int channel) {
		super(RlanService.getServiceType(idString), name, idString, channel);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Captured so the click listener can read the id when tapped.
		final ITDev dev = this;
		((TextView) convertView.findViewById(R.id.edtChName)).setText(getName());
		convertView.findViewById(R.id.imgIT).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), RlanIntercomActivity.class);
				intent.putExtra("id", dev.getIdString());
				v.getContext().startActivity(intent);
			}
		});
		return convertView;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.it_listitem;
	}

	@Override
	public int settingsLayout() {
		return R.layout.itsettings;
	}

	private static SharedPreferences prefs(Context context) {
		// The same private preference file the tests use for credentials and connection options.
		return context.getSharedPreferences("rlan_preferences", Context.MODE_PRIVATE);
	}

	@Override
	public void updateSettingsActivity(RlanBaseActivity activity) {
		((EditText) activity.findViewById(R.id.edtAddress)).setText(attr("address"));
		((CheckBox) activity.findViewById(R.id.chkOwn)).setChecked(
				prefs(activity).getString("ownitdev", "").equals(getIdString()));
	}

	@Override
	public void saveSettings(RlanBaseActivity activity, String idStr, String name) {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("address", ((EditText) activity.findViewById(R.id.edtAddress)).getText().toString());
		SharedPreferences.Editor editor = prefs(activity).edit();
		// Checking stores idStr. Unchecking removes the mark only when it names this idStr, so
		// clearing one intercom never clears another's mark.
		if (((CheckBox) activity.findViewById(R.id.chkOwn)).isChecked())
			editor.putString("ownitdev", idStr);
		else if (prefs(activity).getString("ownitdev", "").equals(idStr))
			editor.remove("ownitdev");
		// commit() writes synchronously, so the preference is stored before the command goes out.
		editor.commit();
		mNetworkService.sendCmdAddDevice(idStr, getChannel(), name, params);
	}
}
