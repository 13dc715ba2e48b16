/*
 * Push-to-talk intercom between this client and one peer, whose address comes from the Intent's
 * "id" extra. Setup runs over the service's client messages. On binding it sends "01", and the
 * peer's "02" reply carries its IP and enables the speak button. "03" asks for a call, "04"
 * accepts it, "05" refuses as busy and "06" hangs up. While the button is held or a call is
 * active, raw 16-bit mono PCM at 44100 Hz is read from the microphone on a background thread and
 * sent as UDP datagrams to port 50005 of the peer IP. Another thread receives on that port and
 * plays the data through an AudioTrack while the status is INCALL. The UI thread and these worker
 * threads communicate only through the volatile fields and the closable receive socket.
 */
package com.garsatra;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.garsatra.device.RlanClientDevice;
import com.garsatra.service.RlanEvent;
import com.garsatra.service.RlanRadioMessage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

public class RlanIntercomActivity extends RlanBaseActivity implements
		AudioTrack.OnPlaybackPositionUpdateListener {

	enum Status_t {
		IDLE, CONNECTING, CONNECTED, INCALL
	};

	/**
	 * Volatile because the receive thread polls it on every loop pass while the UI thread changes
	 * it.
	 */
	volatile Status_t mStatus = Status_t.IDLE;

	private String mOwnAddress;
	private String mOtherAddress;
	private String mOtherIP;
	private String mOwnIP;

	Button mSendAudioButton;

	/**
	 * The stream thread keeps sending while this is true. Clearing it ends that loop after the
	 * current read.
	 */
	private volatile boolean currentlySendingAudio = false;

	private AudioRecord recorder;

	private static int[] mSampleRates = new int[] { 8000, 11025, 22050, 44100 };

	private static final int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDING_RATE = 44100;
	private static final int PORT = 50005;
	private static String TAG = "Intercom";

	/**
	 * The minimum record buffer for 44100 Hz mono 16-bit, computed once when the class loads. It
	 * is the datagram size; the recorder gets ten times it and the player twice it.
	 */
	private static int BUFFER_SIZE = AudioRecord.getMinBufferSize(RECORDING_RATE, CHANNEL,
			FORMAT);

	private boolean touched = false;
	private DatagramSocket mReceiveSocket;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences settings = getSharedPreferences(
				"rlan_preferences", MODE_PRIVATE);
		// Own client address, empty if never stored.
		mOwnAddress = settings.getString("ownitdev", "");

		setContentView(R.layout.intercomm);

		Bundle extras = getIntent().getExtras();
		// Peer address; this assumes the Intent carries extras.
		mOtherAddress = extras.getString("id");

		mSendAudioButton = (Button) findViewById(R.id.btnIntercomSpeak);
		mSendAudioButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Press starts streaming. Release stops it and calls performClick only if a press
				// was seen first, so click handling still runs for this touch-driven button.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startStreamingAudio();
					touched = true;
					return true;
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					stopStreamingAudio();
					if (touched) {
						v.performClick();
					}
					touched = false;

					return true;
				}

				// Other actions, such as moves, are reported as not handled.
				return false;
			}
		});

		// Stays disabled until the peer's "02" reply supplies its IP.
		mSendAudioButton.setEnabled(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen stops transmission and closes the activity, so sending does not go on
		// in the background.
		stopStreamingAudio();
		finish();
	}

	/**
	 * Tries rates in ascending order, then 8-bit before 16-bit, then mono before stereo. It
	 * returns the first recorder that initializes and releases the ones that don't, or null if
	 * none works. The first attempt is 8000 Hz, 8-bit, mono.
	 */
	public AudioRecord findAudioRecord() {
		for (int rate : mSampleRates) {
			for (short audioFormat : new short[] {
					AudioFormat.ENCODING_PCM_8BIT,
					AudioFormat.ENCODING_PCM_16BIT }) {
				for (short channelConfig : new short[] {
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.CHANNEL_IN_STEREO }) {
					try {
						Log.d(TAG, "Attempting rate " + rate + "Hz, bits: "
								+ audioFormat + ", channel: "
								+ channelConfig);
						int bufferSize = AudioRecord.getMinBufferSize(rate,
								channelConfig, audioFormat);

						if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
							// check if we can instantiate and have a success
							AudioRecord recorder = new AudioRecord(
									MediaRecorder.AudioSource.DEFAULT, rate,
									channelConfig, audioFormat, bufferSize);

							if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
								return recorder;
							recorder.release();
						}
					} catch (Exception e) {
						Log.e(TAG, rate + "Exception, keep trying.", e);
					}
				}
			}
		}
		return null;
	}

	protected void startCall() {
		// A call can start only from CONNECTED. It moves to CONNECTING and sends the "03" request.
		if (mStatus != Status_t.CONNECTED)
			return;
		mStatus = Status_t.CONNECTING;
		mNetworkService.sendRlanClientMsg(mOwnAddress, mOtherAddress, "03", "");
	}

	protected void stopCall() {
		if (mStatus == Status_t.IDLE)
			return;

		// Set to IDLE before stopping, so the receive loop fails its INCALL check. Closing the
		// socket also unblocks a pending receive.
		mStatus = Status_t.IDLE;
		mNetworkService.sendRlanClientMsg(mOwnAddress, mOtherAddress, "06", "");
		stopStreamingAudio();
		stopReceiving();
	}

	private void startStreamingAudio() {
		Log.i(TAG, "Starting the audio stream");
		currentlySendingAudio = true;
		startStreaming();
	}

	private void stopStreamingAudio() {
		Log.i(TAG, "Stopping the audio stream");
		currentlySendingAudio = false;
		if (recorder != null)
			recorder.release();
		recorder = null;
	}

	private void startStreaming() {
		Log.i(TAG, "Starting the background thread to stream the audio data");

		Log.d(TAG, "Creating the AudioRecord");
		if (recorder != null)
			recorder.release();
		// A fresh recorder is made on every press. If it fails to initialize the method returns
		// quietly and nothing is sent.
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDING_RATE,
				CHANNEL, FORMAT, BUFFER_SIZE * 10);
		if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
			return;

		Log.d(TAG, "AudioRecord recording...");
		recorder.startRecording();

		Thread streamThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try (DatagramSocket socket = new DatagramSocket()) {
					Log.d(TAG, "Creating the buffer of size " + BUFFER_SIZE);
					byte[] buffer = new byte[BUFFER_SIZE];

					Log.d(TAG, "Connecting to " + mOtherIP + ":" + PORT);
					// Resolved on the worker thread because name lookup may touch the network,
					// which Android forbids on the main thread.
					InetAddress destAddress = InetAddress.getByName(mOtherIP);
					Log.d(TAG, "Connected to " + mOtherIP + ":" + PORT);

					Log.d(TAG, "Creating the reuseable DatagramPacket");
					while (currentlySendingAudio) {
						// Each read becomes one datagram of readSize bytes, and the buffer is
						// reused. At 2 bytes per mono sample, 4096 bytes carry 2048 samples, about
						// 46 ms at 44100 Hz.
						int readSize = recorder.read(buffer, 0, buffer.length);

						DatagramPacket packet = new DatagramPacket(buffer,
								readSize, destAddress, PORT);
						socket.send(packet);
					}
					Log.d(TAG, "AudioRecord finished recording");
				} catch (Exception e) {
					Log.e(TAG, "Exception: " + e);
				}
			}
		});

		streamThread.start();
	}

	void startReceiving() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				AudioTrack audioTrack = new AudioTrack(
						AudioManager.STREAM_MUSIC,
						RECORDING_RATE, AudioFormat.CHANNEL_OUT_MONO,
						FORMAT, BUFFER_SIZE * 2, AudioTrack.MODE_STREAM);

				// The marker at BUFFER_SIZE frames calls onMarkerReached, which does nothing.
				audioTrack.setNotificationMarkerPosition(BUFFER_SIZE);
				audioTrack.setPlaybackPositionUpdateListener(RlanIntercomActivity.this);
				audioTrack.play();

				// created unbound so that it can be bound to the fixed port below
				try (DatagramSocket socket = mReceiveSocket = new DatagramSocket(null)) {
					// Must be set before bind so the fixed port can be bound again while an
					// earlier socket is still closing.
					socket.setReuseAddress(true);
					socket.bind(new InetSocketAddress(PORT));

					byte[] buf = new byte[BUFFER_SIZE];
					// receive blocks, so a status change is noticed only after the next packet
					// arrives or the socket is closed.
					while (mStatus == Status_t.INCALL) {
						DatagramPacket pkt = new DatagramPacket(buf,
								buf.length);
						socket.receive(pkt);
						audioTrack.write(pkt.getData(), 0, pkt.getLength());
					}
				} catch (Exception e) {
					Log.e(TAG, "Exception: " + e);
				}
				audioTrack.release();
			}
		});
		t.start();
	}

	void stopReceiving() {
		if (mReceiveSocket != null)
			mReceiveSocket.close();
	}

	@Override
	public void onEvent(RlanEvent evt) {
	}

	@Override
	public void onRadioMsg(RlanRadioMessage msg) {
		// Messages addressed to any other client are ignored.
		if (msg._sTarget.equals(mOwnAddress) == false)
			return;

		// Any sender asking with "01" gets this client's IP back in "02".
		if (msg._sTag.equals("01")) {
			mNetworkService.sendRlanClientMsg(mOwnAddress,
					msg._sSender, "02", mOwnIP);
		} else if (msg._sTag.equals("02") && msg._sSender.equals(mOtherAddress)) {
			mOtherIP = msg._sMsgBody;
			mSendAudioButton.setEnabled(true);
		} else if (msg._sTag.equals("03")) {
			// An idle client accepts with "04" and starts both sending and receiving at once. In
			// any other state it answers "05" BUSY.
			if (mStatus == Status_t.IDLE) {
				mStatus = Status_t.INCALL;
				mNetworkService.sendRlanClientMsg(mOwnAddress,
						msg._sSender, "04", "");
				startStreamingAudio();
				startReceiving();
			} else
				mNetworkService.sendRlanClientMsg(mOwnAddress,
						msg._sSender, "05", "BUSY");
		} else if (msg._sTag.equals("04")) {
			mStatus = Status_t.INCALL;
			startStreamingAudio();
			startReceiving();
		} else if (msg._sTag.equals("05")) {
			// A refused call returns to CONNECTED and shows an error dialog whose OK button only
			// dismisses it.
			mStatus = Status_t.CONNECTED;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.lblCallFailed);
			builder.setTitle(R.string.lblError);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
						}
					});
			builder.setCancelable(true);
			builder.create().show();
		} else if (msg._sTag.equals("06")) {
			// The peer hung up; both directions of audio stop.
			mStatus = Status_t.IDLE;
			stopStreamingAudio();
			stopReceiving();
		}
	}

	@Override
	public void onProfileList(List<Profile> profileList) {
	}

	@Override
	public void onRoomList(List<DeviceGroup> roomList) {
	}

	@Override
	public void onDevList(List<RlanClientDevice> list) {
	}

	@Override
	void OnServiceConnected() {
		onDevList(mNetworkService.getDevList());
		onProfileList(mNetworkService.getProfileList());
		// Own IP, sent to peers in "02" replies.
		mOwnIP = mNetworkService.wifiIpAddress(this);

		RlanClientDevice dev = null;
		// Finds the peer by its ID. If the peer is not listed or no own address is set, the
		// activity closes.
		for (RlanClientDevice d : mNetworkService.getDevList()) {
			if (d.getId().mId.equals(mOtherAddress)) {
				dev = d;
				break;
			}
		}

		if (mOwnAddress == null || dev == null) {
			finish();
			return;
		}

		// The initial peer IP comes from the device's "address" attribute; a later "02" reply
		// overwrites it.
		mOtherIP = dev.attr("address");
		setTitle(dev.getName());

		// Asks the peer for its IP; the "02" reply enables the speak button.
		mNetworkService.sendRlanClientMsg(mOwnAddress,
				mOtherAddress, "01", "");

	}

	@Override
	void OnServiceDisconnected() {
	}

	@Override
	public void onMarkerReached(AudioTrack track) {
	}

	@Override
	public void onPeriodicNotification(AudioTrack track) {

	}
}
