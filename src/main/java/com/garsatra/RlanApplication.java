/*
 * Keeps one application-wide binding to RlanNetworkService, requested when the application is
 * created; the binder it returns is kept in a public field until the service disconnects.
 */
package com.garsatra;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garsatra.service.RlanNetworkService;

public class RlanApplication extends Application implements ServiceConnection {

    /**
     * Stays null until onServiceConnected runs and again after a disconnect, so callers must check
     * it before use.
     */
    public  RlanNetworkService.LocalBinder mBinder;
    private    boolean  mIsBound = false;
	
	void doBindService() {
		// Establish a connection with the service.
		bindService(new Intent(this, 
				RlanNetworkService.class), this, Context.BIND_AUTO_CREATE);
		// Set as soon as binding is requested, before any connection arrives.
		mIsBound = true;
	}	
	
	public void doUnbindService() {
		// The flag keeps unbindService from being called on a connection that is not bound, which
		// Android rejects with an exception.
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(this);
			mIsBound = false;
		}
	}
	
	@Override
	public void onCreate()  {
		super.onCreate();
		doBindService();
	}


	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mBinder = (RlanNetworkService.LocalBinder)service;
	}


	@Override
	public void onServiceDisconnected(ComponentName name) {
		// A disconnect does not unbind, so mIsBound stays true.
		mBinder = null;
	}
}
