/*
 * Holds four strings for one radio message (sender, target, tag and body), filled by the
 * constructor but kept public and mutable.
 */
package com.garsatra.service;

public class RlanRadioMessage {
	//RlanRadioMessage Fields
	public String _sSender;
	public String _sTarget;
	public String _sTag;
	public String _sMsgBody;
	
	public RlanRadioMessage( String sender, String target, String tag, String msgBody) {
		_sSender = sender;
		_sTarget = target;
		_sTag = tag;
		_sMsgBody = msgBody;
	}
	
}
