/*
 * Collects the steps a user's hand would take on the app's screens: context menu choices, dialog
 * buttons and list rows. List rows are views built straight from the adapters, not the ones laid
 * out on screen. The steps that change state call AppTestBase.idle() afterwards, so handlers
 * posted by the click have run before the caller checks.
 */
package com.garsatra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps on the app's screens that several tests take: menus, dialogs and list rows. */
final class Screens {

	/** Chooses a context menu entry for a list row, as a long press and a tap on the entry do. */
	static void contextItem(Activity activity, int id, int position) {
		// Only the position is real here: the target view is null and the id is 0.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
		// onContextItemSelected is called directly, so no menu is built and onCreateContextMenu is
		// not run on this path.
		activity.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		AppTestBase.idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		// Returns null when no alert dialog has been shown yet.
		return dialog() == null ? null : shadowOf(dialog()).getMessage().toString();
	}

	/** Presses a button (AlertDialog.BUTTON_...) of the dialog shown last. */
	static void press(int button) {
		dialog().getButton(button).performClick();
		AppTestBase.idle();
	}

	/** The row a list shows at that position. */
	static View row(ListView list, int position) {
		// Builds a new row view with nothing to recycle, so it is not the one on screen; clicks on
		// it reach the listeners the adapter attaches.
		return list.getAdapter().getView(position, null, list);
	}

	/** The text of one view in each row of a list. */
	static List<String> texts(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
		return texts;
	}

	/** The row whose view textId shows that text. */
	static View row(ListView list, int textId, String text) {
		// Takes the first row with that text; the text must be present, since a missing one gives
		// position -1.
		return row(list, texts(list, textId).indexOf(text));
	}
}
