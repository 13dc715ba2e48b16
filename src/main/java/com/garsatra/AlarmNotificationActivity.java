/*
 * Shows an alarm dialog and loops the chosen alarm sound on the ring stream until the user
 * dismisses it. onCreate builds the player in mMediaPlayer, and the OK button finishes the
 * activity, so onDestroy stops and releases that same player.
 */
package com.garsatra;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class AlarmNotificationActivity extends Activity
{
	/**
	 * Stays null if setup fails before the player is constructed, which is why onDestroy checks it
	 * before stopping.
	 */
	MediaPlayer mMediaPlayer;
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm);
		
		SharedPreferences prefs = getSharedPreferences("rlan_preferences", MODE_PRIVATE);
	    try
	    {
		   Uri defValue = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
	
		    // Any failure in this block, including having neither a chosen nor a default alarm
		    // sound, leaves the alarm silent while the dialog still shows.
		    String defaultSound = defValue != null ? defValue.toString() : null;
	        // A stored "rlanalarm" value takes priority, and the system default alarm URI is used
	        // only when that key is absent.
	        String alarmSound = prefs.getString("rlanalarm", defaultSound);
	                  	   
	         
	        Uri alarmUri = Uri.parse(alarmSound);
	
	        mMediaPlayer = new MediaPlayer();
	        mMediaPlayer.setDataSource(this, alarmUri);
	        
	        // only play when the ringer is not muted
	        final AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	        if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) 
	        {
	        	mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
	        	mMediaPlayer.setLooping(true);
	        	// The synchronous prepare has to come before start, and looping keeps the sound
	        	// going until onDestroy stops it.
	        	mMediaPlayer.prepare();
	        	mMediaPlayer.start();
	        }
	     } 
	     catch (Exception e) {}
	        

	     Button btnOk = (Button) findViewById(R.id.btnOk);
	     btnOk.setOnClickListener(new View.OnClickListener()
	     {
	      public void onClick(View v)
	      {
	       AlarmNotificationActivity.this.finish();
	       
	      }
	     });        
	}
   @Override
   protected void onDestroy ( )
   {
	   if (mMediaPlayer != null) {
		   mMediaPlayer.stop();
		   mMediaPlayer.release();
	   }
	   // The player is released before the superclass teardown runs, so sound ends when the dialog
	   // closes.
	   super.onDestroy();
   }
}
