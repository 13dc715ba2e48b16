/*
 * Lists a profile's configured actions, one row per action, showing its device name and action
 * name next to a delete button. Delete first asks for confirmation; on yes it removes the action
 * through the adapter and redraws the list.
 */
package com.garsatra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RlanProfileActionsListAdapter extends ArrayAdapter<ProfileAction> {

	/**
	 * Holds the list given to the constructor, the same one passed to super; getCount and getItem
	 * read it directly.
	 */
	private List<ProfileAction> actions = new ArrayList<ProfileAction>();

	public RlanProfileActionsListAdapter(RlanProfileDetailsActivity theProfDetailsParent, int textViewResourceId, List<ProfileAction> objects) {
		super(theProfDetailsParent, textViewResourceId, objects);
		actions = objects;
	}

	public int getCount() {
		return this.actions.size();
	}

	public ProfileAction getItem(int index) {
		return this.actions.get(index);
	}

	@Override
	public View getView(int pos, View inView, ViewGroup parent) {
		View v = inView;
		// Rows are recycled: a view is inflated only when none is passed in, and the texts and
		// delete listener are set again on every bind.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.profile_configured_actions_listitem, parent, false);
		}

		// Captured on each bind, so the delete button of a recycled row always refers to the
		// action that row currently shows.
		final ProfileAction curAction = getItem(pos);

		((TextView) v.findViewById(R.id.edtActionDest)).setText(curAction.getDevice().getName());
		((TextView) v.findViewById(R.id.edtActionName)).setText(curAction.getName());

		
	    ImageButton delButton = (ImageButton) v.findViewById(R.id.btnDel);
	    delButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            // One listener serves both dialog buttons; only BUTTON_POSITIVE removes the
	            // action, so "no" just closes the dialog.
	            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    if (which == DialogInterface.BUTTON_POSITIVE) {
	                    	RlanProfileActionsListAdapter.this.remove(curAction);
	                        notifyDataSetChanged();
	                    }
	                }
	            };
	            
	            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	            builder.setMessage("Delete action: " +
	                               curAction.getDevice().getName() + ":" + curAction.getName() + "?").setPositiveButton(android.R.string.yes, dialogClickListener)
	                .setNegativeButton(android.R.string.no, dialogClickListener).show();
	        }
	    });

		return v;
	}
}
