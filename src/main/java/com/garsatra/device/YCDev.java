/*
 * Models one YC device as a list row: it keeps armed-away, ready and alarm flags, draws them, and
 * sends radio commands from the row's buttons. onRadioMsg takes tag "70" messages from this
 * device's own id, parses their chi pairs and passes each one to setArmed, which updates the
 * flags. getView reads the flags to set the status text, colour and icon, and to show either arm
 * or disarm. Arm, disarm and panic each send a tag "77" message through mNetworkService, and
 * disarm may first ask for a password.
 */
package com.garsatra.device;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsatra.R;
import com.garsatra.RlanService;

import java.util.Locale;

public class YCDev extends RlanClientDevice {
	public YCDev(String name, String id, int channel) {
		super(RlanService.getServiceType(id), name, id, channel);
		mArmedAway = false; // just to make sure

		// Adds a YCDevAlarm for the same id to the inherited alarm list.
		mAlarmList.add(new YCDevAlarm(id));
	}

	/**
	 * Any value up to 100 counts as set, so 10 or 100 give true and 101 gives false. Only channels
	 * 1, 3 and 4 are stored, and any other channel is ignored.
	 */
	void setArmed(int chn, int ch_value) {
		Boolean bArmed = ch_value <= 100;
		switch (chn) {
		case 1: // armed away
			mArmedAway = bArmed;
			break;
		case 3: // ready status
			mReadyStatus = bArmed;
			break;
		case 4: // alarm
			mAlarm = bArmed;
			break;
		}
	}

	Boolean getArmedAway() {
		return mArmedAway;
	}

	Boolean getReadyStatus() {
		return mReadyStatus;
	}

	/**
	 * Each flag starts false and changes only in setArmed. The click handlers read the value at
	 * the moment of the press, not the value shown when the row was drawn.
	 */
	private Boolean mArmedAway = false;
	private Boolean mReadyStatus = false;
	private Boolean mAlarm = false;

	@Override
	public int getLayoutResource() {
		return R.layout.yc_listitem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The given row is used as it is and is not inflated here, so it must already hold the
		// views of getLayoutResource's layout.
		View rowView = convertView;

		final YCDev sw = this;

		ImageView imgSwitch = (ImageView) rowView.findViewById(R.id.btnSwitch);
		TextView edtName = (TextView) rowView.findViewById(R.id.edtChName);
		TextView txtStatus = (TextView) rowView.findViewById(R.id.switch_status);
		ImageButton btnArm = (ImageButton) rowView.findViewById(R.id.btnArmAway);
		ImageButton btnDisarme = (ImageButton) rowView.findViewById(R.id.btnDisarme);
		ImageButton btnPanic = (ImageButton) rowView.findViewById(R.id.btnPanic);

		edtName.setText(getName());

		// Armed shows red and offers only disarm. Disarmed shows green when ready and yellow when
		// not, and offers only arm.
		if (mArmedAway) {
			txtStatus.setText("ARMED");
			txtStatus.setTextColor(Color.RED);
			imgSwitch.setImageResource(R.drawable.armedaway);

			btnArm.setVisibility(View.GONE);
			btnDisarme.setVisibility(View.VISIBLE);
		} else {
			txtStatus.setText("DISARMED");
			if (mReadyStatus) {
				txtStatus.setTextColor(Color.GREEN);
				imgSwitch.setImageResource(R.drawable.disarmed);
			} else {
				txtStatus.setTextColor(Color.YELLOW);
				imgSwitch.setImageResource(R.drawable.notready);
			}
			btnArm.setVisibility(View.VISIBLE);
			btnDisarme.setVisibility(View.GONE);
		}

		btnArm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If the device is not ready at click time, the press sends nothing.
				if (mReadyStatus) {
					// arm away
					String chMsg = String.format(Locale.US, "cht%d=000001",
							1);
					mNetworkService.sendRadioMsg(sw.getIdString(), "77",
							chMsg);

				}
			}
		});
		btnDisarme.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Context cntx = v.getContext();
				String password = cntx.getSharedPreferences("rlan_preferences", Context.MODE_PRIVATE).getString("rlanpassword", "");

				// With no password set, disarm sends the same channel 1 message as arm, and only
				// while armed away.
				if (password.equals("")) {
					if (sw.getArmedAway()) {
						String chMsg = String.format(Locale.US, "cht%d=000001",
								1);
						mNetworkService.sendRadioMsg(sw.getIdString(),
								"77", chMsg);
					}

				} else {
					LayoutInflater layoutInflaterAndroid = LayoutInflater
							.from(cntx);
					View dialogView = layoutInflaterAndroid.inflate(
							R.layout.qpassword, null);

					AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(cntx);
					alertDialogBuilderUserInput.setView(dialogView);

					final EditText userInputDialogEditText = (EditText) dialogView
							.findViewById(R.id.edtPassword);

					alertDialogBuilderUserInput
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int id) {
											String p = userInputDialogEditText
													.getText().toString();
											// The typed text must equal the stored password
											// exactly, and a mismatch shows an error dialog and
											// sends nothing. The armed state is checked again at
											// this point.
											if (p.equals(password)) {
												if (sw.getArmedAway()) {
													String chMsg = String
															.format(Locale.US,
																	"cht%d=000001",
																	1);
													mNetworkService
															.sendRadioMsg(
																	sw.getIdString(),
																	"77",
																	chMsg);
												}
											} else {
												String msg = mNetworkService
														.getString(R.string.strErrPasswordIncorrect);
												AlertDialog.Builder builder = new AlertDialog.Builder(
														cntx);
												builder.setTitle(R.string.strError);
												builder.setMessage(msg);
												builder.setPositiveButton(
														android.R.string.ok,
														null);
												AlertDialog dlg = builder.create();
												dlg.show();
											}
										}
									})
							.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int id) {
											dialog.dismiss();
										}
									});

					AlertDialog alertDialog = alertDialogBuilderUserInput
							.create();
					alertDialog.show();
				}
			}
		});
		btnPanic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Panic sends on channel 4 whatever the armed or ready state.
				String chMsg = String.format(Locale.US, "cht%d=000001", 4);
				mNetworkService.sendRadioMsg(sw.getIdString(), "77",
						chMsg);
			}
		});
		return rowView;
	}

	@Override
	public boolean onRadioMsg(String sSender, String sTag, String msg) {
		// Returns false and changes nothing for any other tag or a different sender.
		if (!sTag.equals("70"))
			return false;

		if (!getIdString().equals(sSender))
			return false;

		// 20=chi1=10,chi2=11,chi3=12,chi4=13,chm1=41,chm2=4,chm3=5,chm4=6,chs1=71,chs2=8,chs3=9,chs4=10
		String[] chidx, chpairs = msg.split(",");
		// Each comma-separated pair is split once at '='. Pairs with no value, a key under four
		// characters or a key not starting with chi are skipped. For example, "chi1=10,chm1=41"
		// sets armed away and skips chm1.
		for (int ch = 0; ch < chpairs.length; ch++) {
			chidx = chpairs[ch].split("=", 2);
			if (chidx.length < 2 || chidx[0].length() < 4)
				continue;
			if (!chidx[0].substring(0, 3).equals("chi"))
				continue;
			int chn, ch_value;
			try {
				// Only the fourth key character is read, so "chi12" counts as channel 1. A
				// non-numeric part skips the pair.
				chn = Integer.parseInt(chidx[0].substring(3, 4));
				ch_value = Integer.parseInt(chidx[1]);
			} catch (NumberFormatException nfe) {
				continue;
			}
			setArmed(chn, ch_value);
		}
		// True once tag and sender match, even if no pair changed a flag.
		return true;
	}

	public Boolean getAlarm() {
		return mAlarm;
	}
}
