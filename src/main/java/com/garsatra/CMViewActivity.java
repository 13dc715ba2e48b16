/*
 * Builds a stream address from the intent extras and opens it in an installed video player, then
 * closes itself when the player returns. startVideoPlayback finds the player package through
 * getPackageNameForVLC and launches it with request code 0. onActivityResult turns that request's
 * return into RESULT_OK for this activity's caller. If no player is found, the store page opens
 * and nothing is launched.
 */
package com.garsatra;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.garsatra.device.RlanClientDevice;
import com.garsatra.service.RlanEvent;
import com.garsatra.service.RlanRadioMessage;

import java.util.List;
import java.util.Locale;

public class CMViewActivity extends RlanBaseActivity 
{

    @Override public void onCreate(Bundle iBundle) 
    {
        super.onCreate(iBundle);
        setContentView(R.layout.cmviewactivity);
    	Intent in = this.getIntent();
    	Bundle b = in.getExtras();
    	String protocol = b.getString("protocol");    
    	String ip = b.getString("address");
    	String username = b.getString("username");
    	String password = b.getString("password");
    	String url = b.getString("path");
    	if (username == null)
     		username = "";
    	if (password == null)
    		password = "";
    	if (url == null)
    		url = "";
    	    	    	                     	    
        String address = username.isEmpty() && password.isEmpty() ? protocol + ip + url : protocol + username + ":" + password + "@" + ip + url;
    	    	
    	startVideoPlayback(address, true);
    }

	private void startVideoPlayback(String path, boolean skipChooser)
	{
		// Detection accepts any package starting with "org.videolan.vlc", and the argument only
		// names the store page opened when none is found.
		String packageName = getPackageNameForVLC("org.videolan.vlc.betav7neon");
		if (packageName!="") 
		{
			final Intent intent;
		    if (skipChooser) 
		    {
		      final Uri uri = Uri.parse(path);
		      intent = new Intent();
		      // The activity class is derived from whichever matching package was found and is
		      // started as an explicit component.
		      intent.setComponent(new ComponentName(packageName, packageName+".gui.video.VideoPlayerActivity"));
		      intent.setAction(Intent.ACTION_VIEW);
		      intent.setData(uri);
		    } 
		    else
		    {
		      final Uri uri = Uri.parse(path);
		      intent = new Intent();
		      intent.setAction(Intent.ACTION_VIEW);
		      intent.setDataAndType(uri, "video/mp2t");
		    }
		    startActivityForResult(intent, 0);
		}
	}
	
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Any return from the player, whatever its result code, closes this screen with RESULT_OK.
		if (requestCode == 0) 
		{
			setResult(RESULT_OK);
		    finish();
		}
	}
	
	// returns the installed VLC package name, or "" after sending the user to the store
	private String getPackageNameForVLC(String appName)
	{
		try
		{
			// A MAIN/LAUNCHER query lists every launchable app, and their package names are then
			// scanned.
			Intent playerIntent = new Intent(Intent.ACTION_MAIN);
			playerIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			playerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			final List<ResolveInfo> supportingApps = getPackageManager().queryIntentActivities(
					playerIntent, 0);
			for (ResolveInfo resolveInfo : supportingApps) 
			{
				String packageN = resolveInfo.activityInfo.packageName;
				if (packageN.toLowerCase(Locale.ENGLISH).startsWith("org.videolan.vlc"))       
					return packageN;
			}
			        
			openPlayStore(appName);
		}
		catch (Exception e) 
		{
			// A failing query is handled the same way as a missing player.
			openPlayStore(appName);
		}   		
		return "";               
    }
    
	private void openPlayStore(String appName)
	{
		Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + appName));
		goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(goToMarket);	
	}

	
	@Override void OnServiceConnected() {}
	@Override void OnServiceDisconnected() {}
	@Override public void onRoomList(List<DeviceGroup> iRooms) {}
	@Override public void onProfileList(List<Profile> iProfileList) {}
	@Override public void onRadioMsg(RlanRadioMessage iMsg) {}
	@Override public void onEvent(RlanEvent iEvent) {}
	@Override public void onDevList(List<RlanClientDevice> iSensorList) {}
    
}
