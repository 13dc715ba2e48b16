/*
 * Draws one infra beam row from two fields that RlanInfraActivity sets: the armed flag picks the
 * beam image, and the last event number fills a text. The row reflects the setters only when it is
 * drawn again.
 */
package com.garsatra.device;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsatra.R;
import com.garsatra.RlanService;

/**
 * One infra beam of the infra barrier. The controller's reports, read by RlanInfraActivity, set
 * its armed state and its last event.
 */
public class IBDev extends RlanClientDevice {
	private boolean mArmed = false;
	/**
	 * Null means no event is known; the row then shows an empty text, as it also does after
	 * resetLastEv.
	 */
	private Integer mLastEv = null;

	public IBDev(String name, String idString, int channel) {
		super(RlanService.getServiceType(idString), name, idString, channel);
	}

	public void setArmed(boolean armed) {
		mArmed = armed;
	}

	public void setLastEv(Integer lastEv) {
		mLastEv = lastEv;
	}

	public void resetLastEv() {
		mLastEv = null;
	}

	/**
	 * Draws from the current fields: irbeamon when armed, irbeamoff otherwise.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		((TextView) convertView.findViewById(R.id.edtChName)).setText(getName());
		((ImageView) convertView.findViewById(R.id.imgIB)).setImageResource(mArmed ? R.drawable.irbeamon : R.drawable.irbeamoff);
		((TextView) convertView.findViewById(R.id.edtLastEv)).setText(mLastEv == null ? "" : mLastEv.toString());
		return convertView;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.ib_listitem;
	}
}
