/*
 * Abstract alarm rule: a subclass decides whether a radio message matches, then acts through an
 * Android Service.
 */
package com.garsatra.service;

import android.app.Service;

public abstract class RlanAlarmBase {
	protected String _source;
	public RlanAlarmBase( String source) {
		_source = source;
	}
	
	public abstract Boolean isMatch(  RlanRadioMessage rlanRadioMessage);
	
	public abstract void Execute( Service srv);

}
