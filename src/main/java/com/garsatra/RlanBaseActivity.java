/*
 * Binds each subclass activity to RlanNetworkService in onCreate. Once connected, it registers the
 * activity as an event handler under its class name and then calls the subclass hook
 * OnServiceConnected. The binder, the service reference and the registration flag are shared with
 * subclasses. mIsRegistered is kept in the saved state bundle so that onActivityResult can
 * register again after a recreation. onDestroy removes the registration and then unbinds. The
 * default handlers show login dialogs and finish the activity when the connection drops.
 */
package com.garsatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.garsatra.service.RlanNetworkService;
import com.garsatra.service.RlanNetworkServiceEvents;

abstract public class RlanBaseActivity extends Activity implements RlanNetworkServiceEvents, ServiceConnection {
	protected RlanNetworkService mNetworkService;
	public RlanNetworkService.LocalBinder mBinder = null;
	private boolean mIsBound = false;
	/**
	 * True once onServiceConnected has registered this activity; restored from the bundle when the
	 * activity is recreated.
	 */
	private boolean mIsRegistered = false;
    /**
     * Key used to register with the binder, set in onCreate to the name of the concrete subclass.
     */
    public String mClassName = null;

    void doBindService(){
		bindService(new Intent(this, RlanNetworkService.class), this, Context.BIND_AUTO_CREATE);
		// Marked bound as soon as the bind is requested, so doUnbindService unbinds even if the
		// connection callback has not arrived yet.
		mIsBound = true;
	}
	
	void doUnbindService(){
		// Guard keeps unbindService from running twice or without an earlier bind.
		if(mIsBound){
			unbindService(this);
			mIsBound = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mClassName = getClass().getName();
		
		if (savedInstanceState != null) 
			mIsRegistered = savedInstanceState.getBoolean("isRegistered");

		// Binding is asynchronous, so mBinder and mNetworkService stay null until
		// onServiceConnected runs.
		doBindService(); 
	}
	
	/**
	 * Subclass hook that runs after the binder is stored and the handler registered, so
	 * mNetworkService can be used inside it.
	 */
	abstract void OnServiceConnected();
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Registers this activity again under its class name after returning from a child
		// activity, in place of its earlier registration. Before the service has connected again
		// (after a recreation) there is no binder yet; onServiceConnected registers then.
		if (mIsRegistered && mBinder != null) {
			mBinder.UnregisterEventHandler(mClassName);
			mBinder.RegisterEventHandler(mClassName, this);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters and unbinds before super.onDestroy, while the activity is still valid.
		if (mBinder != null)
			mBinder.UnregisterEventHandler(mClassName);
		doUnbindService();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    outState.putBoolean("isRegistered", mIsRegistered);
	}
    
	@Override
	protected void onStart() {
		super.onStart();
	} 
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}	

	public void onServiceConnected(ComponentName className, IBinder service) {
		mBinder = (RlanNetworkService.LocalBinder) service;
		// Registers before calling the subclass hook, so events that follow can already reach this
		// activity.
		mBinder.RegisterEventHandler(mClassName, this);
		mNetworkService = mBinder.getService();
		mIsRegistered = true;
		OnServiceConnected();
	}

	public void onServiceDisconnected(ComponentName className) {
		// Drops the registration and clears both references before telling the subclass, so
		// subclass code there sees a null service.
		mBinder.UnregisterEventHandler(mClassName);
		mNetworkService = null;
		mBinder = null;
		OnServiceDisconnected();
	}
	
	abstract void OnServiceDisconnected();
	
    @Override
	public void onLoginAns(Boolean loggedIn, int status) {
		// Not logged in shows the check-password dialog, and logged in with status 1 shows the
		// service-expired dialog; any other status shows nothing.
		if (!loggedIn) {
	           AlertDialog.Builder builder = new AlertDialog.Builder(this);
	           builder.setMessage(R.string.strErrCheckPassword)
	                   .setTitle(R.string.strErrLoginFailed)
	                   .setPositiveButton(android.R.string.ok, null)
	                   .setCancelable(true);
	           AlertDialog dialog = builder.create();
	           dialog.show();
		} else if (status == 1) {
	           AlertDialog.Builder builder = new AlertDialog.Builder(this);
	           builder.setMessage(R.string.strErrServiceExpired)
	                   .setTitle(R.string.strErrLoginSuccess)
	                   .setPositiveButton(android.R.string.ok, null)
	                   .setCancelable(true);
	           AlertDialog dialog = builder.create();
	           dialog.show();
		}
	}
	
	@Override
	public void onDisconnected() {
		// A disconnect ends the activity and reports RESULT_OK to the activity that started it.
		setResult(RESULT_OK, new Intent());
		finish();
	}
	
	@Override
	public void onConnected() {
	}
	
	@Override
	public void onDevDiscover() {
	}

	@Override
	public void onConnectFailed() {
	}

	@Override
	public void onConnecting() {
	}
}
