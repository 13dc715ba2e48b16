/*
 * Callbacks for deleting or editing a single profile action.
 */
package com.garsatra;

public interface RlanProfileActionEvents {

	void OnDelete(ProfileAction action);
	void OnEdit(ProfileAction action);

}
