/*
 * Holds when a device's radio message is sent: day of month, day of week, hour, minute and second,
 * all stored as given, with no range checks. The message is built from four strings, and each call
 * to setMsg replaces the previous one.
 */
package com.garsatra.service;

/**
 * One scheduled radio message of a device: when it is sent (day of month, day of week, time) and
 * the message itself.
 */
public class Schedule {
	private int mMday;
	private int mWday;
	private int mHour;
	private int mMinute;
	private int mSecond;
	private RlanRadioMessage mMsg;

	public int getMday() { return mMday; }
	public void setMday(int mday) { mMday = mday; }
	public int getWday() { return mWday; }
	public void setWday(int wday) { mWday = wday; }
	public int getHour() { return mHour; }
	public void setHour(int hour) { mHour = hour; }
	public int getMinute() { return mMinute; }
	public void setMinute(int minute) { mMinute = minute; }
	public int getSecond() { return mSecond; }
	public void setSecond(int second) { mSecond = second; }
	public RlanRadioMessage getMsg() { return mMsg; }

	public void setMsg(String from, String to, String tag, String data) {
		// Builds a new message each call; until the first call getMsg returns null.
		mMsg = new RlanRadioMessage(from, to, tag, data);
	}
}
