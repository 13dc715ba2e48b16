/*
 * Keeps one persistent framed connection to a gateway host, logs in, fetches device, room, profile
 * and schedule lists, and passes them with connection events to one registered client.
 * NetworkTask's background loop reads credentials from shared preferences, picks a host (a saved
 * setting, a device found by UPnP discovery, or a fixed relay), connects over plain TCP or TLS and
 * reads length-prefixed frames. It publishes each frame to onProgressUpdate, which runs on the
 * main thread and turns XML payloads into lists, login results and radio messages. Outgoing
 * commands go through SendTask, a second background task that writes queued frames in order to the
 * socket NetworkTask owns. Reset and onDestroy queue an empty event so that socket is closed only
 * after the messages queued before it, while per-query timers resend login and list queries every
 * second until an answer arrives.
 */
package com.garsatra.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.garsatra.DeviceGroup;
import com.garsatra.Profile;
import com.garsatra.ProfileAction;
import com.garsatra.R;
import com.garsatra.RlanClientDevId;
import com.garsatra.device.RlanClientDevCreator;
import com.garsatra.device.RlanClientDevice;
import com.evdelix.ControlPoint;
import com.evdelix.ControlPointListener;
import com.evdelix.Device;
import com.evdelix.UPNP;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RlanNetworkService  extends Service implements ControlPointListener {
	
    /**
     * Name of the preferences file from which the background loop reads rlanid, rlanpassword,
     * host, autoconnect and localconnectonly.
     */
    public static final String PREFS_NAME = "rlan_preferences";

    /**
     * The only client that receives callbacks; each registration replaces it, while mClientCount
     * just counts registrations, so callbacks go to the last registered client whenever the count
     * is above zero.
     */
    RlanNetworkServiceEvents mClient;
    private NetworkTask networkTask = new NetworkTask();
    int mClientCount = 0;
    /**
     * Notification ids: the ongoing service notification uses 0 and alarms use 1, so a new alarm
     * notification replaces the previous alarm one but never the service one.
     */
    int mServiceNotificationId = 0;
    int mAlarmNotificationId = 1;
    /**
     * Set by the background loop once a socket connects and cleared by Close and Reset; while
     * false, each pass of the loop tries to connect again.
     */
    boolean connected = false;
    /**
     * One retry timer shared by the login, device-list and room-list queries: starting any of
     * these queries cancels the previous timer, and the matching answer handlers cancel it too.
     */
    private Timer mTimer = null;
    
    /**
     * Answer flags read by the retry timers: each query clears its flag and the handler for its
     * answer sets it, which stops further resends.
     */
    Boolean mHaveLoginAns = false;
    Boolean mHaveDeviceList = false;
    Boolean mHaveRoomList = false;
    Boolean mHaveProfileList = false;

    /**
     * Devices found by UPnP discovery, keyed by serial number; ControlPoint callbacks add and
     * remove entries while the background loop looks up mRlanid, so every access synchronizes on
     * the map.
     */
    final Map<String, Device> mDevices = new TreeMap<String, Device>();
    
    /**
     * Rebuilt from every device's alarm list by shareDevList and checked against each incoming
     * radio message by parseAlarms.
     */
    List<RlanAlarmBase> mAlarms = new ArrayList<RlanAlarmBase>();
    
    /**
     * Schedules per device id; each schedule answer replaces the whole list for that device.
     */
    Map<String, List<Schedule>> mSchedules = new TreeMap<String, List<Schedule>>();

    /**
     * While null, the background loop polls preferences every five seconds for the id and
     * password; Close and Reset set it back to null to force a fresh read.
     */
    String mRlanid = null;
    String mRlanPwd = "";
    /**
     * Empty means no host chosen yet, which makes the next pass of the loop choose one.
     */
    String mHost = "";
    /**
     * True selects a plain socket to port 1122 on a local host; false selects TLS to the fixed
     * relay on port 1123, preceded by an identity frame.
     */
    Boolean mConnectLocally = false;
    
    
    /**
     * Every client gets the same LocalBinder, so all of them share one service instance and one
     * connection.
     */
    @Override
    public IBinder onBind(Intent intent) {
    	return mBinder;
    }
    /*
     * Binder Class
     */
    public class LocalBinder extends Binder {
    	public RlanNetworkService getService() {
    		return RlanNetworkService.this;
    	}
    	/**
    	 * Replays the current connection state right away, so a client that binds after a change
    	 * still learns whether the service is connecting, connected, failed or disconnected; a
    	 * discovery state is not replayed.
    	 */
    	public void RegisterEventHandler(String clientName, RlanNetworkServiceEvents client) {
    		mClientCount++;
    		mClient = client;
            if(mConnStatus == RlanEvent.eIntSocketConnecting) {
            	client.onConnecting();
            } else if(mConnStatus == RlanEvent.eIntSocketConnectFailed) {
            	client.onConnectFailed();
            } else if(mConnStatus == RlanEvent.eIntSocketConnected) {
            	client.onConnected();
            } else if(mConnStatus == RlanEvent.eIntSocketDisconnected) {
            	client.onDisconnected();
            }
            
    	}
    	/**
    	 * Only lowers the count; mClient keeps pointing at the last registered client.
    	 */
    	public void UnregisterEventHandler(String clientName) {
    		mClientCount--;
    	}
    }
    
    private final IBinder mBinder = new LocalBinder();
    
    public String getHost() {
    	return mHost;
    }
    

	/**
	 * Only a changed value triggers Reset, which drops the connection and clears the host so the
	 * background loop chooses one again on its next pass.
	 */
	public void setHost(String host) {
		if(!mHost.equals(host)) {
			mHost = host;
			Reset();
		}
	}
	
	public final String wifiIpAddress(Context context) {
		String ip_address = "";
		WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
		int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

		// Convert little-endian to big-endian if needed
		if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
		  ipAddress = Integer.reverseBytes(ipAddress);
		}

		// toByteArray gives the shortest two's-complement form, so an address of 0 yields a single
		// byte, which getByAddress rejects, and the method then returns null.
		byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();
		try {
			ip_address = InetAddress.getByAddress(ipByteArray).getHostAddress();
		} catch (UnknownHostException ex) {
		  Log.e("WIFIIP", "Unable to get host address.");
		  ip_address = null;
		}

		return ip_address;
	}
	
	/**
	 * Like the other setters, an unchanged value does nothing, while a change resets the
	 * connection so the host is chosen again under the new mode.
	 */
	public void setAutoConnect(boolean bAutoConnect) {
		if (mbAutoConnect != bAutoConnect ) {
			mbAutoConnect = bAutoConnect;
			Reset();
		}
	}

	public void setLocalConnectOnly(boolean bConnectLocally) {
		if (mConnectLocally != bConnectLocally) {
			mConnectLocally = bConnectLocally;
			Reset();
		}
	}
	
    /**
     * Runs the connect-and-read loop on a pool thread; publishProgress hands each status event or
     * received frame to onProgressUpdate on the main thread, and its socket and stream fields are
     * also used by SendTask for writing.
     */
    private class NetworkTask extends AsyncTask<Void, RlanEvent, Boolean> {
        Socket nsocket;
        DataInputStream nis;
        DataOutputStream nos;
        private SendTask sendTask = new SendTask();
        
        
        @SuppressWarnings("unused")
		@SuppressLint("TrulyRandom")
		@Override
        protected Boolean doInBackground(Void... params) { // This runs on a different thread
        	// Preferences for the mode are read once when the task starts; later changes arrive
        	// only through the setters.
        	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    		mConnectLocally = settings.getBoolean("localconnectonly", false);
    		mbAutoConnect = settings.getBoolean("autoconnect", true);
        	// SendTask runs on the thread-pool executor because the default serial executor would
        	// queue it behind this task, which does not return until cancelled.
        	sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        	// If ControlPoint cannot be created it stays null, so discovery searches are skipped,
        	// but the loop still runs and can use a saved host or the relay.
        	ControlPoint controlPoint = null;
        	try {
        		controlPoint = new ControlPoint();
				controlPoint.registerListener(RlanNetworkService.this);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

            while(!isCancelled()) {
            	try {
            		
            		// Blocks the loop until an id has been saved, checking every five seconds; the
            		// password is read again along with it.
            		while(mRlanid == null) {
                		mRlanid = settings.getString("rlanid", null);
                		mRlanPwd = settings.getString("rlanpassword", "");
                		if(mRlanid == null) {
                			Thread.sleep(5000);
                		}
                	}

            		
            		// A host is chosen only when none is set, so an established host survives
            		// later passes until Close or Reset clears it.
            		if( mHost.equals("")) 
            		{
            			if(mConnectLocally) {
                    		// With auto-connect off the saved host is used as is; if that is empty
                    		// too, the pass ends in the five-second sleep and tries again.
                    		if(!mbAutoConnect) {
                    			mHost = settings.getString("host", "");
                    		} else {
                    			// Find device on network by ssdp 
                    			if(mRlanid != null) {
                    				// Discovery results are keyed by serial number, so the gateway
                    				// is found when its serial number equals the saved id.
                    				synchronized(mDevices) {
                    					if(mDevices.containsKey(mRlanid)) {
                        					mHost = mDevices.get(mRlanid).IP;
                        				}
                    				}
                    			}
                
	                    		// With no matching device yet, the client is told discovery is
	                    		// running and an SSDP search is sent; onDeviceAdd fills mDevices
	                    		// from the replies, so a later pass can find the host.
	                    		if(mHost.equals("")) {
	                   				RlanEvent newEvent = new RlanEvent();
	                   				newEvent.msgType = RlanEvent.eIntSocketDevDiscover;
	                   				newEvent.msgLen = 0;
	                   				publishProgress(newEvent);
	                   				try {
	                   					if (controlPoint != null)  controlPoint.search("ST:" + UPNP.DEVICE_RLAN);
	                   				} catch (IOException e) {
	                   					e.printStackTrace();
	                   				}
	                   			} 
                    		}
            			} else {
            				mHost = "relay.example";
            			}
            		}

                    
                    if(!mHost.equals("")) {
	            		// Commands queued while disconnected are dropped before a new attempt, so
	            		// nothing stale reaches the new socket.
	            		if(!connected) {
	            	        RlanEvent newEvent = new RlanEvent();
	            	        newEvent.msgType = RlanEvent.eIntSocketConnecting;
	            	        newEvent.msgLen = 0;
	        				sendTask.Clear();
	            	        publishProgress(newEvent);
	        				if(mConnectLocally) {
	        					// The connect waits at most ten seconds; a refused connection is
	        					// caught here and ends as a connect-failed event, while a timeout
	        					// is another IOException and reaches the outer handler with its
	        					// pause.
	        					SocketAddress sockaddr = new InetSocketAddress(mHost, 1122);
	                            nsocket = new Socket(); 
	                            try {
									nsocket.connect(sockaddr, 10000); // 10 secs
								} catch (ConnectException e) {
									e.printStackTrace();
								}
	        				} else {
	        					// The trust store is loaded from a raw resource, and the TLS
	        					// context uses only the trust managers built from it to check the
	        					// relay's certificate.
	        					char[] password = "".toCharArray();
	        					KeyStore ks = KeyStore.getInstance("BKS");
	        					ks.load(getResources().openRawResource(R.raw.ks), password);
	        					
	        					TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	        					tmf.init(ks); 
	        					SSLContext sslContext = SSLContext.getInstance("TLS");
	        					sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
	        					SocketFactory factory = sslContext.getSocketFactory();
	        					// This call connects at once and throws on failure, so a TLS
	        					// socket that returns is already connected.
	        					nsocket = factory.createSocket(mHost, 1123);
	        				}
	
	                        if(nsocket.isConnected()) {
	                        	connected = true;
	                        	nsocket.setKeepAlive(true);
	                            nis = new DataInputStream(nsocket.getInputStream());
	                            nos = new DataOutputStream(nsocket.getOutputStream());
	                            // In relay mode the id is queued ahead of the login, so the far
	                            // end receives it as the first frame on the connection.
	                            if(mConnectLocally == false) {
	                            	RlanEvent event = new RlanEvent();
	                                event.msgType = RlanEvent.eIdentity;
	                                event.msgLen = mRlanid.length();
	                                event.msg = mRlanid.getBytes();
	                            	sendTask.SendDataToNetwork(event);
	                            }
	                            RlanEvent connectedEvent = new RlanEvent();
	                            connectedEvent.msgType = RlanEvent.eIntSocketConnected;
	                            connectedEvent.msgLen = 0;
	                            publishProgress(connectedEvent);

	                            // Queues the login and starts its one-second retry timer; the
	                            // answer arrives later through the read loop.
	                            sendLoginRequest();
								
	                        } else {
	                        	RlanEvent failedEvent = new RlanEvent();
	                        	failedEvent.msgType = RlanEvent.eIntSocketConnectFailed;
	                        	failedEvent.msgLen = 0;
	                            publishProgress(failedEvent);
	                        }
	            		} else {
	            			// Reached when a pass starts with the connected flag still set; a
	            			// socket that is no longer connected is dropped and the client is
	            			// told.
	            			if(!nsocket.isConnected()) {
	            				connected = false;
	            				nis = null;
	                            nos = null;
	                            nsocket = null;
	            				RlanEvent event = new RlanEvent();
	            				event.msgType = RlanEvent.eIntSocketDisconnected;
	            				event.msgLen = 0;
	            				publishProgress(event);
	            			}
	            		}
                    }
                    // Each frame is a type and a length as little-endian ints, then the payload;
                    // DataInputStream reads big-endian, so reverseBytes converts, for example the
                    // bytes 05 00 00 00 read as 0x05000000 become 5.
                    if(connected) {
                    	try {
                    		do {

                    			RlanEvent newEvent = new RlanEvent();
	                            newEvent.msgType = Integer.reverseBytes(nis.readInt());
	                            newEvent.msgLen = Integer.reverseBytes(nis.readInt());
	                            // Negative types are kept for the local connection states handled
	                            // in onProgressUpdate, so a received frame with one is read but
	                            // never published.
	                            if(newEvent.msgType >= 0) {
	                            	if(newEvent.msgLen > 0) {
		                            	newEvent.msg = readMessage(nis, newEvent.msgLen);
	                            	}
	                            	publishProgress(newEvent);
	                            }
	                            // Cancellation is only noticed after a frame; a read that is
	                            // blocked ends only when the socket is closed, which is why
	                            // onDestroy also queues a close.
	                            if (isCancelled()) break;
                    		} while(true);
                    	} catch (IOException e) {
                    		// Any read error, including a socket closed by Reset, goes through
                    		// Close, which clears the credentials and host so the next pass reads
                    		// preferences and chooses a host again.
                    		Close();
                        }
                    } else {
                    	Thread.sleep(5000);
                    }
                } catch (IOException e) {
                	e.printStackTrace();
                	// a connection that could not be made is tried again after the same pause as a refused local one
                	try {
                		Thread.sleep(5000);
                	} catch (InterruptedException stopped) {
                	}
                } catch (Exception e) { 
                	e.printStackTrace();
                } finally {
                	// Runs after every pass, so the streams and socket of a finished connection
                	// are closed whether the pass ended by a read error or by an exception.
                	try {
	                	if (nis != null)  nis.close();
		                if (nos != null)  nos.close();
		                if (nsocket != null)  nsocket.close();
                	} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) { 
	                	e.printStackTrace();
	                }
                }           
            }
           // After cancellation the sender task is stopped and discovery is shut down before the
           // task returns.
           sendTask.cancel(true);
           if (controlPoint != null)  controlPoint.unregisterListener();
           if (controlPoint != null)  controlPoint.close();
           return true;
        }
        
        /**
         * Closes the streams and socket and clears the flag, id, password and host, but publishes
         * no disconnected event itself.
         */
        private void Close() {
        	try {
	        	connected = false; 
	        	if (nis != null)  nis.close();
	    		if (nos != null)  nos.close();
	    		if (nsocket != null)  nsocket.close();
	            
	    		mRlanid = null;
	    		mRlanPwd = "";
	    		mHost = "";
        	} catch (IOException e) {
			}
        }
        
        // Reads the payload in chunks so memory grows only with the data actually received
        private byte[] readMessage(DataInputStream in, int len) throws IOException {
        	// For a length of 20000 the loop reads at most 8192, 8192 and 3616 bytes; a read may
        	// return fewer, in which case it just goes round again, and an end of stream before
        	// the full length throws EOFException, which the read loop handles like any other
        	// IOException.
        	byte[] chunk = new byte[8192];
        	ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, chunk.length));
        	int remaining = len;
        	while (remaining > 0) {
        		int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
        		if (n < 0) throw new EOFException();
        		out.write(chunk, 0, n);
        		remaining -= n;
        	}
        	return out.toByteArray();
        }
        
        @Override
        protected void onProgressUpdate(RlanEvent... events) {
            for(RlanEvent event : events)
            {
            	
            if(event.msgType < 0)
            {
                // Negative types are connection states; the latest one is kept so
                // RegisterEventHandler can replay it to a client that binds later.
                mConnStatus = event.msgType;
            	
                if(mClientCount > 0) {
	                if(mConnStatus == RlanEvent.eIntSocketConnecting ) {
	                	mClient.onConnecting();
	                } else if(mConnStatus == RlanEvent.eIntSocketConnectFailed) {
	                	mClient.onConnectFailed();
	                } else if(mConnStatus == RlanEvent.eIntSocketConnected) {
	                	mClient.onConnected();
	                } else if(mConnStatus == RlanEvent.eIntSocketDisconnected) {
	                	// On disconnect the device, room and profile lists are emptied and the
	                	// empty lists are shared before the client hears of the disconnect.
	                	_profileList.clear();
	            		shareProfiles();
	                	_devGroupList.clear();
	            		shareGroupList();
	                	_devList.clear();
	            		shareDevList();
	                	mClient.onDisconnected();
	                } else if(mConnStatus == RlanEvent.eIntSocketDevDiscover) {
	                	mClient.onDevDiscover();
	                }
                }

                if(mConnStatus != -1) { 
	                if(mConnStatus == RlanEvent.eIntSocketConnectFailed) { 
	                	Toast.makeText(RlanNetworkService.this, "connect failed", Toast.LENGTH_SHORT).show();
	                }
	                else if(mConnStatus == RlanEvent.eIntSocketConnected) { 
	                	Toast.makeText(RlanNetworkService.this, "connected", Toast.LENGTH_SHORT).show();
	                }
	                else if(mConnStatus == RlanEvent.eIntSocketDisconnected) { 
	                	Toast.makeText(RlanNetworkService.this, "disconnected", Toast.LENGTH_SHORT).show();
	                }
                }
            }
            else if(event.msgType == RlanEvent.eAnsLogin) {
            		// The answer cancels the shared retry timer so no further login is sent.
            		mHaveLoginAns = true;
            		if(mTimer != null) {
    	        		mTimer.cancel();
    	        		mTimer = null;
    	        	}
            		// The payload holds two little-endian ints: the answer code in bytes 0 to 3
            		// and the user in bytes 4 to 7; a payload of fewer than eight bytes gives a
            		// user of 0.
            		ByteBuffer buf = ByteBuffer.wrap(event.msg);
            		int nBytes = event.msgLen;
            		int nAnsCode;
            		int nUsr;
            		if (nBytes >= 4) {
            			nAnsCode = Integer.reverseBytes(buf.getInt(0));
            			nBytes -= 4;
            		} else {
            			nAnsCode = 1;
            		}
            		if (nBytes >= 4) {
            			nUsr = Integer.reverseBytes(buf.getInt(4));
            		} else {
            			nUsr = 0;
            		}
            		
            		// Any nonzero answer code counts as a successful login.
            		mbLoggedIn = (nAnsCode != 0);
                    if(mbLoggedIn) {
                    	Toast.makeText(RlanNetworkService.this, R.string.notif_loginok, Toast.LENGTH_SHORT ).show();
                        // A successful login starts the chain of queries: the device list answer
                        // in turn requests the room and profile lists.
                        sendDevListQry();
                    } else {
                    	Toast.makeText(RlanNetworkService.this, R.string.notif_loginfail, Toast.LENGTH_SHORT ).show();
                    }
            		
                    if(mClientCount > 0) {
                		mClient.onLoginAns(nAnsCode != 0, nUsr);
                	}
            } 
            else if(event.msgType == RlanEvent.eDbgMsgRadioMsg || event.msgType == RlanEvent.eMsgRlanClientMsg) // radio message
            {
            	try {
					// The payload is ASCII: 8 characters of sender, 8 of target, 2 of tag and the
					// rest as body, the same fixed widths that sendRlanClientMsg and sendRadioMsg
					// concatenate; a payload shorter than 18 bytes is dropped.
					if(event.msgLen >= 18) {
						RlanRadioMessage message = new RlanRadioMessage(
							new String(event.msg, 0, 8, "US-ASCII"), 
							new String(event.msg, 8, 8, "US-ASCII"), 
							new String(event.msg, 16, 2, "US-ASCII"), 
							new String(event.msg, 18, event.msgLen - 18, "US-ASCII"));
			
				    	// Alarms are checked before the client sees the message, so matching
				    	// alarms fire even when no client is registered.
				    	parseAlarms(message);
				    	
						if(mClientCount > 0) {
			        		mClient.onRadioMsg(message);
			        	}
				    }
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (StringIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
            	
            	
            } else if(event.msgType == RlanEvent.eAnsGetDevList) {
            	// Expects a root whose children are devices, each with id, fs and channels
            	// children, and each channel with id, name, attr and actions children.
            	mHaveDeviceList = true;
            	if(mTimer != null) {
	        		mTimer.cancel();
	        		mTimer = null;
	        	}
            	DocumentBuilderFactory dbf;
				try {
					dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db;
					
						db = dbf.newDocumentBuilder();
					
					InputSource ins = new InputSource();
				    ins.setCharacterStream(new StringReader( new String( event.msg, "UTF-8")));
				    Document doc = db.parse(ins);
				    Element root = doc.getDocumentElement();
				    _devList.clear();
				    
				    
		            NodeList devs = root.getChildNodes();
		    		for(int ii=0; ii<devs.getLength(); ii++) { // foreach dev

		    			NodeList devItems = ((Element)devs.item(ii)).getChildNodes();
		    			String id = null;
		    			String serial = null;
		    			
		    			for(int j=0; j<devItems.getLength(); j++) { // foreach devItem

		    				Node item = devItems.item(j);
		    				if(item.getNodeName().equals("id")) {
		    					Node item1 = item.getFirstChild();
		    					if(item1 != null && item1.getNodeType() == Node.TEXT_NODE) {
		    						id = item1.getNodeValue();
		    					}
		    				} else if (item.getNodeName().equals("fs")) {
		    					Node item1 = item.getFirstChild();
		    					if(item1 != null && item1.getNodeType() == Node.TEXT_NODE) {
		    						serial = item1.getNodeValue();
		    					}
		    				} else if (id != null && item.getNodeName().equals("channels")) {
		    					NodeList channels = item.getChildNodes();
		    					for(int k=0; k<channels.getLength(); k++) { // foreach chn
		    						NodeList chnItems = channels.item(k).getChildNodes();
		    						int chan = -1;
		    						String devName = null;
		        	    			
		        	    			RlanClientDevice device = null;

		        	    			for(int l=0; l<chnItems.getLength(); l++) { // foreach chnItem
		        	    				Node item2 = chnItems.item(l);
		        	    				if(item2.getNodeName().equals("id")) {
		        	    					Node item3 = item2.getFirstChild();
			    	    					if(item3 != null && item3.getNodeType() == Node.TEXT_NODE) {
			    	    						chan = Integer.parseInt(item3.getNodeValue());
			    	    					}
		        	    				} else if(item2.getNodeName().equals("name")) {
		        	    					Node item3 = item2.getFirstChild();
			    	    					if(item3 != null && item3.getNodeType() == Node.TEXT_NODE) {
			    	    						devName = item3.getNodeValue();
			    	    					}
		        	    				} else if (device != null) {
		        	    					if(item2.getNodeName().equals("attr")) {
		        	    						NodeList attrs = item2.getChildNodes();
		        	    						for(int m=0; m<attrs.getLength(); m++) {
		        	    							Node item3 = attrs.item(m);
		        	    							Node item4 = item3.getFirstChild();
		        	    							if(item4 != null && item4.getNodeType() == Node.TEXT_NODE) {
		        	    								String attr = item4.getNodeValue();
		        	    								device.addAttr(item3.getNodeName(), attr);
		        	    			        			
		        	    							}
		        	    						}
		        	    					} else if(item2.getNodeName().equals("actions")) {
		        	    						NodeList attrs = item2.getChildNodes();
		        	    						for(int m=0; m<attrs.getLength(); m++) {
		        	    							Node item3 = attrs.item(m);
		        	    	        				String itemId = item3.getAttributes().getNamedItem("id").getNodeValue();
		        	    	        				String itemName = item3.getAttributes().getNamedItem("name").getNodeValue();
		        	    							device.addAction(itemId, itemName);
		        	    						}
		        	    					}
		        	    				}

		        	    				// create the device as soon as its name and channel are known,
		        	    				// so that following attr/actions items are applied to it
		        	    				if( device == null && devName != null && chan != -1)
		        	    				{
		        	    					// The device is given the service so it can send its
		        	    					// own commands through it.
		        	    					device = RlanClientDevCreator.create(id, devName, chan);
		        	    					device.registerService(RlanNetworkService.this);
		        	    					
		        	    					if(serial != null)
		        	    						device.setFS(serial);
		        	    				}
		        	    				
		        	    				// A device is added once the channel's last child has been
		        	    				// processed; a channel without both a name and an id never
		        	    				// produces a device, and alarm devices are pinged as soon
		        	    				// as they are added.
		        	    				if(device != null && l == chnItems.getLength() -1) {
		        	    					_devList.add(device);
		        	    					if(device.getType() == RlanClientDevice.DeviceType.eAlarm) {
		        	    						sendCmdPing(device.getIdString());
		        	    					}
		        	    				}
		        	    			}
		    					}
		    				}
		    			}
		    		}

				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Sharing and the follow-up room and profile queries happen even if parsing
				// failed, so a client still gets a list, possibly empty.
				shareDevList();
            	// The room query restarts the shared retry timer; the profile query that follows
            	// it has none.
            	sendRoomListQry();
            	sendProfileListQry();
			}
            else if(event.msgType == RlanEvent.eRoomList) {
            	// Expects rooms as children of the root with id and name attributes, each holding
            	// device elements with id and ch attributes; a device whose ch does not parse as a
            	// number is left out of its room.
            	mHaveRoomList = true;
            	if(mTimer != null) {
	        		mTimer.cancel();
	        		mTimer = null;
	        	}
            	DocumentBuilderFactory dbf;
				try {
					dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db;
					
						db = dbf.newDocumentBuilder();
					
					InputSource ins = new InputSource();
				    ins.setCharacterStream(new StringReader( new String( event.msg, "UTF-8")));
				    Document doc = db.parse(ins);
				    Element root = doc.getDocumentElement();

		            _devGroupList.clear();

		            
		            
		            NodeList groups = root.getChildNodes();
		    		for(int ii=0; ii<groups.getLength(); ii++) { // foreach room
		    			Element item = (Element)groups.item(ii);
	    				String idStr = item.getAttribute("id");
	    				String nameStr = item.getAttribute("name");
	    				
	    				NodeList devItems = item.getChildNodes();
	    				DeviceGroup group = new DeviceGroup(idStr, nameStr);
	    				
	    				for(int j=0; j<devItems.getLength(); j++) { // foreach devItem
		    				
		    					Element device = (Element)devItems.item(j);
		    					try {
		    						String devId = device.getAttribute("id");
		    						int devChnn = Integer.parseInt(device.getAttribute("ch"));
		    	    					group.addDevice(new RlanClientDevId(devId, devChnn));

		    					} catch (NumberFormatException e) {}
		        	    			
		        	    			
		        	    		}
	    				
		    			
		        	    		_devGroupList.add(group);
		    					
		    				}
		    			

				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				shareGroupList();
            } 
            else if(event.msgType == RlanEvent.eAnsGetSchedules) {
            	
            	DocumentBuilderFactory dbf;
				try {
					dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db;
					
						db = dbf.newDocumentBuilder();
					
					InputSource ins = new InputSource();
				    ins.setCharacterStream(new StringReader( new String( event.msg, "UTF-8")));
				    Document doc = db.parse(ins);
				    Element root = doc.getDocumentElement();

		            // Schedules are kept only for devices already in the device list; children
		            // with unknown ids are ignored.
		            NodeList dev_scheds = root.getChildNodes();
		    		for(int ii=0; ii<dev_scheds.getLength(); ii++) { // foreach dev
		    			Node devItem = dev_scheds.item(ii);
	    				String devId = ((Element) devItem).getAttribute("id");
	    				
	    				NodeList schedItems = devItem.getChildNodes();

		        	    for (RlanClientDevice device : _devList) {
		        	    	if(device.getIdString().equals(devId)) {
			        	    	List<Schedule> scheds = new ArrayList<Schedule>();
			        	    	for(int j=0; j<schedItems.getLength(); j++) { // foreach schedule
				        	    	Element schedItem = (Element)schedItems.item(j);
				        	    	
				    				try {
				    					// Every numeric attribute must parse, an absent one reads
				    					// as an empty string and fails too, and any failure drops
				    					// just that schedule.
				    					Schedule sched = new Schedule();
				    					sched.setMday(Integer.parseInt(schedItem.getAttribute("mday")));
				    					sched.setWday(Integer.parseInt(schedItem.getAttribute("wday")));
				    					sched.setHour(Integer.parseInt(schedItem.getAttribute("hour")));
				    					sched.setMinute(Integer.parseInt(schedItem.getAttribute("minute")));
				    					sched.setSecond(Integer.parseInt(schedItem.getAttribute("second")));
				    					Element msg = (Element)schedItem.getElementsByTagName("msg").item(0);
				    					sched.setMsg(msg.getAttribute("from"), msg.getAttribute("to"), 
				    							msg.getAttribute("tag"), msg.getAttribute("data"));
				    					scheds.add(sched);

				    				} catch (NumberFormatException e) {}
				    				
		        	    		}
			        	    	// Stores the list under the first matching device id and stops
			        	    	// searching, replacing any earlier schedules for it.
			        	    	mSchedules.put(devId, scheds);
				        	    break;
		        	    	}
		        	    }
		        	    
	    			}
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
            else if(event.msgType == RlanEvent.eActionLists) {
            	// This query has no retry timer, so the flag is set but nothing waits on it.
            	mHaveProfileList = true;
            	DocumentBuilderFactory dbf;
				try {
					dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db;
					
						db = dbf.newDocumentBuilder();
					
					InputSource ins = new InputSource();
				    ins.setCharacterStream(new StringReader( new String( event.msg, "UTF-8")));
				    Document doc = db.parse(ins);
				    Element root = doc.getDocumentElement();
				    _profileList.clear();
				    
				    
		            NodeList groups = root.getChildNodes();
		    		for(int ii=0; ii<groups.getLength(); ii++) { // foreach profile
		    			Element item = (Element)groups.item(ii);
	    				String idStr = item.getAttribute("id");
	    				String nameStr = item.getAttribute("name");
	    				
	    				NodeList devItems = item.getChildNodes();
	    				Profile profile = new Profile(idStr, nameStr);
	    				
	    				
	    				for(int j=0; j<devItems.getLength(); j++) { // foreach action
		    				
		    					Element device = (Element)devItems.item(j);
		    					try {
		    						
		    						// An action is kept only if its target device is in the device
		    						// list and that device's action map knows the action id;
		    						// otherwise it is skipped, so the device list must arrive
		    						// before profiles.
		    						int order = Integer.parseInt(device.getAttribute("order"));
		    						String actionId = device.getAttribute("actionid");
		    						String targetDevId = device.getAttribute("to");
		    	    					for (RlanClientDevice selDev : _devList) {
		    	    						if(selDev.getIdString().equals(targetDevId)) {
		    	    							String action = selDev.getActionMap().get(actionId);
		    	    							if(action != null) {
		    	    								profile.addAction(order, new ProfileAction(actionId, selDev, action));
		    	    								break;
		    	    							}
		    	    						}
		    	    					}

		    					} catch (NumberFormatException e) {}
		        	    			
		        	    			
		        	    		}
	    				
		    			
		        	    		_profileList.add(profile);
		    					
		    				}
		    			

				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				shareProfiles();
            }
            else
            {
            	// All other frame types are passed on unparsed to the client.
            	if(mClientCount > 0) {
            		mClient.onEvent(event);
            	}
            }
            }
            
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	if(result)
        		Log.i("AsyncTask", "onPostExecute: Completed with an Error.");
        }
        
        @Override
        protected void onCancelled() {
        }

		/**
		 * A single-consumer queue guarded by its own monitor: producers on any thread add and
		 * notify, and this task writes frames in the order they were queued.
		 */
		private class SendTask extends AsyncTask<Void, RlanEvent, Boolean> {
			
			private final Deque<RlanEvent> msgQueue = new LinkedList<RlanEvent>();

			void Clear() {
				synchronized(msgQueue) {
					msgQueue.clear();
				}
			}
			
			/**
			 * Can be called from any thread; the frame is written later on the sender's thread.
			 */
			void SendDataToNetwork(RlanEvent cmdToSend) {
				synchronized(msgQueue) {
					msgQueue.add(cmdToSend);
					msgQueue.notify();
				}
			}
			
			/**
			 * Writes frames while holding the queue lock, so producers wait for a batch of writes
			 * to finish; each frame is written like a read one, with type and length as
			 * little-endian ints followed by the payload.
			 */
			protected Boolean doInBackground(Void... params) {
				try {
				synchronized(msgQueue) {
					while ( !isCancelled() ) {
						msgQueue.wait();
						while(!msgQueue.isEmpty()) {
							RlanEvent cmd = msgQueue.poll();
							try {
								if (cmd.msgType == null) {
									if (nsocket != null)  nsocket.close(); // a reset or the service's end, after the messages queued before it
								}
								else if ( nsocket.isConnected() )
								{
									nos.writeInt(Integer.reverseBytes(cmd.msgType));
									nos.writeInt(Integer.reverseBytes(cmd.msgLen));
									if(cmd.msgLen > 0) nos.write(cmd.msg, 0, cmd.msgLen);
								}
							} catch (Exception e) {e.printStackTrace();}
						}
					}
				} } catch (InterruptedException e) {e.printStackTrace();}
				return true;
			}
		}

       


    }
    
    /**
     * Reflects the last login answer; it is not cleared when the connection drops.
     */
    public Boolean isLoggedIn() {
    	return mbLoggedIn;
    }
    
    
    /**
     * Called on the main thread; the close marker goes through the send queue, so commands queued
     * before the reset are still written first, and the closed socket then breaks the blocked
     * read, whose Close handling starts a fresh connection.
     */
    public void Reset() {
    	connected = false; 
    	// the id, password and address are read again once the connection is closed
    	mRlanid = null;
    	mHost = "";
    	networkTask.sendTask.SendDataToNetwork(new RlanEvent());
    }
    
    /*
     * Data handling, network communication
     */
    Integer mConnStatus = RlanEvent.eIntSocketDisconnected;
    boolean mbLoggedIn = false;
    boolean mbAutoConnect = true;
    
    /**
     * The lists are filled in onProgressUpdate and cleared by the query methods, and the getters
     * return these same objects, so clients see every later change.
     */
    private List<RlanClientDevice> _devList= new ArrayList<RlanClientDevice>();
    private List<DeviceGroup> _devGroupList = new ArrayList<DeviceGroup>();
    private List<Profile> _profileList = new ArrayList<Profile>();
    
    // Escapes text placed into XML element content
    private static String escapeXml(String text) {
    	// Only ampersand and angle brackets are replaced, which suits element text; the ampersand
    	// goes first so the entities added afterwards are not escaped again, turning a<b&c into
    	// a&lt;b&amp;c.
    	if(text == null)
    		return null;
    	return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
    /**
     * The payload is the raw id, not XML.
     */
    public void sendHistoryRequest(String id) {
    	RlanEvent event = new RlanEvent();
        event.msgType = RlanEvent.eQryMsgHistory;
        event.msgLen = id.length();
        event.msg = id.getBytes();
    	networkTask.sendTask.SendDataToNetwork(event);
    }
    
    /**
     * Called by the background loop on connect and by the timer thread on each retry; every call
     * schedules the next retry, so login is resent each second until the answer sets
     * mHaveLoginAns.
     */
    public void sendLoginRequest()
    {
    	String rlanid = mRlanid; // read once: a reset on the main thread may clear it meanwhile
    	if(rlanid == null)
    		return;
    	
    	mHaveLoginAns = false;
    	Timer lastTimer = mTimer; // read once: the main thread may clear it meanwhile
    	if(lastTimer != null) lastTimer.cancel();
    	mTimer = new Timer();
    	mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            	if(!mHaveLoginAns)
            		sendLoginRequest();
            }
        }, 1000);
    	
    	//Create XML
    	String str_xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        str_xml = str_xml.concat("<root>");
        str_xml = str_xml.concat("<loginid>"+escapeXml(rlanid)+"</loginid>");
        str_xml = str_xml.concat("<password>"+escapeXml(mRlanPwd)+"</password>");
        str_xml = str_xml.concat("</root>");
        RlanEvent event = new RlanEvent();
        event.msgType = RlanEvent.eQryLogin;
        event.msgLen = str_xml.getBytes().length;
        event.msg = str_xml.getBytes();
    	networkTask.sendTask.SendDataToNetwork(event);
    }
    
    /**
     * Sends the new password only; the password used for later logins is still the one in
     * preferences.
     */
    public void sendUpdPasswordRequest(String password) {
    	String str_xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        str_xml = str_xml.concat("<root>");
        str_xml = str_xml.concat("<password>"+escapeXml(password)+"</password>");
        str_xml = str_xml.concat("</root>");
        RlanEvent event = new RlanEvent();
        event.msgType = RlanEvent.eCmdSetPassword;
        event.msgLen = str_xml.getBytes().length;
        event.msg = str_xml.getBytes();
        networkTask.sendTask.SendDataToNetwork(event);
    }
    
    /**
     * Runs on the main thread from the login answer and again through its timer, which posts back
     * to the main thread; the list is cleared before the query so stale devices are never shown
     * next to new ones.
     */
    public void sendDevListQry() {
    	_devList.clear();
    	RlanEvent event = new RlanEvent();
        event.msgType = RlanEvent.eGetDevList;
        event.msgLen = 0;
    	networkTask.sendTask.SendDataToNetwork(event);

    	mHaveDeviceList = false;
    	if(mTimer != null) mTimer.cancel();
    	mTimer = new Timer();
    	mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            	new Handler(Looper.getMainLooper()).post(() -> { // the main thread owns the list
            		if(!mHaveDeviceList)
            			sendDevListQry();
            	});
            }
        }, 1000);
    }
    
    /**
     * Same retry scheme as the device list query, and it shares the same timer, so starting it
     * cancels any pending device-list retry.
     */
    public void sendRoomListQry() {
    	_devGroupList.clear();
    	RlanEvent event = new RlanEvent();
        event.msgType = RlanEvent.eCmdGetRoomList;
        event.msgLen = 0;
    	networkTask.sendTask.SendDataToNetwork(event);

    	mHaveRoomList = false;
    	if(mTimer != null) mTimer.cancel();
    	mTimer = new Timer();
    	mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            	new Handler(Looper.getMainLooper()).post(() -> { // the main thread owns the list
            		if(!mHaveRoomList)
            			sendRoomListQry();
            	});
            }
        }, 1000);
    }
    
    /**
     * Fields are joined without separators, so the receiver splits them by width; sender and
     * target must be 8 characters and the tag 2, as the parser of radio messages expects.
     */
    public void sendRlanClientMsg(String sender, String target, String tag, String body) {
    	RlanEvent event = new RlanEvent();
        event.msgType = RlanEvent.eMsgRlanClientMsg;
        String data = sender.concat(target).concat(tag).concat(body);
        event.msg = data.getBytes();
        event.msgLen = event.msg.length;
    	networkTask.sendTask.SendDataToNetwork(event);
    }
 

    public void sendRadioMsg(String target, String tag, String body) 
    {
    	// Needs the id because the sender is cut from it; calling this before the id is read does
    	// nothing.
    	if(mRlanid == null)
    		return;
        RlanEvent event = new RlanEvent();
        event.msgType = RlanEvent.eDbgMsgRadioMsg;
        // The sender is characters 2 to 9 of the id, so an id of AB12345678 gives 12345678; an id
        // shorter than ten characters throws StringIndexOutOfBoundsException.
        String data = mRlanid.substring(2, 10);
        data = data.concat(target);
        data = data.concat(tag);
        data = data.concat(body);
        event.msg = data.getBytes();
        event.msgLen = event.msg.length;
    	networkTask.sendTask.SendDataToNetwork(event);
    	// Shows a Toast, so this has to be called on a thread with a looper, as onProgressUpdate
    	// is.
    	Toast.makeText(this, "command sent", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * A ping is a radio message with tag 01 and an empty body.
     */
    public void sendCmdPing(String rlandevid)
    {
    	sendRadioMsg(rlandevid, "01", "");
    }


    
    
    /**
     * The name and attribute values are escaped, while the device id and the attribute keys, used
     * as element names, are written as given; extra must not be null, and an empty map leaves out
     * the attr element.
     */
    public void sendCmdAddDevice(String rlandevid, int chn, String name, Map<String, String> extra) {
    	ByteArrayOutputStream bos = null;
    	bos = new ByteArrayOutputStream();
    	try {
    		bos.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes("UTF-8"));
    		bos.write("<root><devices>".getBytes("UTF-8"));
    		bos.write(("<id>"+rlandevid+"</id>").getBytes("UTF-8"));
    		bos.write(("<channel>"+Integer.toString(chn)+"</channel>").getBytes("UTF-8"));
    		bos.write(("<name>").getBytes("UTF-8"));
    		bos.write(escapeXml(name).getBytes("UTF-8"));
    		bos.write(("</name>").getBytes("UTF-8"));
    		
    		if(!extra.isEmpty()) {
    			bos.write("<attr>".getBytes("UTF-8"));
    			for (String key_ext : extra.keySet()) {
	    			bos.write(("<").concat(key_ext).concat(">").
	    					concat(escapeXml(extra.get(key_ext))).
	    					concat("</").concat(key_ext).concat(">").getBytes("UTF-8"));
	    		}
	    			bos.write("</attr>".getBytes("UTF-8"));
    		}
    		
    		bos.write("</devices></root>".getBytes("UTF-8"));
    	} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

        RlanEvent event = new RlanEvent();
        event.msgType = RlanEvent.eCmdAddDevice;
        event.msg = bos.toByteArray();
        event.msgLen = event.msg.length;
    	networkTask.sendTask.SendDataToNetwork(event);
    }
    
    public void sendCmdDelDevice(String rlandevid, int chn) {
    	String str_xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        str_xml = str_xml.concat("<root><devices>");
        str_xml = str_xml.concat(("<id>"+rlandevid+"</id>"));
        str_xml = str_xml.concat(("<channel>"+Integer.toString(chn)+"</channel>"));
        str_xml = str_xml.concat("</devices></root>");
        RlanEvent event = new RlanEvent();
        event.msgType = RlanEvent.eCmdDelDevice;
        event.msg = str_xml.getBytes();
        event.msgLen = event.msg.length;
    	networkTask.sendTask.SendDataToNetwork(event);
    }
    
    
    public String sendCmdAddRoom(String name) {
    	// The room id is generated here and returned, so the caller can refer to the new room
    	// before the next room list arrives.
    	String id = UUID.randomUUID().toString();

    	ByteArrayOutputStream bos = null;
    	bos = new ByteArrayOutputStream();
    	try {
    		bos.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes("UTF-8"));
    		bos.write("<root><room>".getBytes("UTF-8"));
    		bos.write(("<id>"+id+"</id>").getBytes("UTF-8"));
    		bos.write(("<name>"+escapeXml(name)+"</name>").getBytes("UTF-8"));
    		bos.write("</room></root>".getBytes("UTF-8"));
    	} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        RlanEvent event = new RlanEvent();
        event.msgType = RlanEvent.eCmdAddRoom;
        event.msg = bos.toByteArray();
        event.msgLen = event.msg.length;
    	networkTask.sendTask.SendDataToNetwork(event);
    	
    	return id;
    }
    

    /**
     * Assigns one channel of a device to a room; the ids are written into the XML unescaped.
     */
    public void sendCmdAddDeviceToRoom(String roomid, String rlandevid, int devChn) {

    	ByteArrayOutputStream bos = null;
    	bos = new ByteArrayOutputStream();
    	try {
    		bos.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes("UTF-8"));
    		bos.write("<root><device>".getBytes("UTF-8"));
    		bos.write(("<id>"+rlandevid+"</id>").getBytes("UTF-8"));
    		bos.write(("<ch>"+devChn+"</ch>").getBytes("UTF-8"));
    		bos.write(("<room>"+roomid+"</room>").getBytes("UTF-8"));
    		bos.write("</device></root>".getBytes("UTF-8"));
    	} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        RlanEvent event = new RlanEvent();
        event.msgType = RlanEvent.eCmdAddDeviceToRoom;
        event.msg = bos.toByteArray();
        event.msgLen = event.msg.length;
    	networkTask.sendTask.SendDataToNetwork(event);

    }
    
    public void sendCmdDelRoom(String id) {
    	String str_xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        str_xml = str_xml.concat("<root><room>");
        str_xml = str_xml.concat(("<id>"+id+"</id>"));
        str_xml = str_xml.concat("</room></root>");

        RlanEvent event = new RlanEvent();
        event.msgType = RlanEvent.eCmdDelRoom;
        event.msg = str_xml.getBytes();
        event.msgLen = event.msg.length;
    	networkTask.sendTask.SendDataToNetwork(event);
    }
    
    
    /**
     * Unlike the device and room queries, no retry is scheduled, so a lost answer leaves the
     * profile list empty until the next query.
     */
    public void sendProfileListQry() {
    	_profileList.clear();
    	RlanEvent event = new RlanEvent();
        event.msgType = RlanEvent.eGetActionLists;
        event.msgLen = 0;
    	networkTask.sendTask.SendDataToNetwork(event);
    	mHaveProfileList = false;

        
    }
    
    /**
     * The answer is handled by the schedule branch of onProgressUpdate and read back through
     * getDevSchedules.
     */
    public void sendScheduleQry(String rlandevid) {
    	
    	String str_xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        str_xml = str_xml.concat("<root>");
        str_xml = str_xml.concat(("<id>"+rlandevid+"</id>"));
        str_xml = str_xml.concat("</root>");
        RlanEvent event = new RlanEvent();
        event.msgType = RlanEvent.eCmdGetSchedules;
        event.msg = str_xml.getBytes();
        event.msgLen = event.msg.length;
    	networkTask.sendTask.SendDataToNetwork(event);
    }
    
    /**
     * As with rooms, the profile id is generated locally and returned for later action and execute
     * commands.
     */
    public String sendCmdAddProfile(String name) {
    	String id = UUID.randomUUID().toString();

    	String str_xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        str_xml = str_xml.concat("<root><profile>");
        str_xml = str_xml.concat(("<id>"+id+"</id>"));
        str_xml = str_xml.concat(("<name>"+escapeXml(name)+"</name>"));
        str_xml = str_xml.concat("</profile></root>");
        RlanEvent event = new RlanEvent();
        event.msgType = RlanEvent.eCmdAddActionList;
        event.msg = str_xml.getBytes();
        event.msgLen = event.msg.length;
    	networkTask.sendTask.SendDataToNetwork(event);
    	return id;
    }
    
    public void sendCmdDelProfile(String id) {
    	String str_xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        str_xml = str_xml.concat("<root><profile>");
        str_xml = str_xml.concat(("<id>"+id+"</id>"));
        str_xml = str_xml.concat("</profile></root>");
        RlanEvent event = new RlanEvent();
        event.msgType = RlanEvent.eCmdDelActionList;
        event.msg = str_xml.getBytes();
        event.msgLen = event.msg.length;
    	networkTask.sendTask.SendDataToNetwork(event);
    }
    
    /**
     * The order element matches the order attribute read back when profiles are parsed.
     */
    public void sendCmdAddActionToProfile(String id, String action, int order, String rlandevid) {
    	String str_xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        str_xml = str_xml.concat("<root><action>");
        str_xml = str_xml.concat(("<actionlistid>"+id+"</actionlistid>"));
        str_xml = str_xml.concat(("<actionid>"+action+"</actionid>"));
        str_xml = str_xml.concat(("<order>"+order+"</order>"));
        str_xml = str_xml.concat(("<to>"+rlandevid+"</to>"));
        str_xml = str_xml.concat("</action></root>");
        RlanEvent event = new RlanEvent();
        event.msgType = RlanEvent.eCmdAddActionToActionList;
        event.msg = str_xml.getBytes();
        event.msgLen = event.msg.length;
    	networkTask.sendTask.SendDataToNetwork(event);
    }
    
    public void sendCmdExecProfile(String id) {
    	String str_xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        str_xml = str_xml.concat("<root><actionlist>");
        str_xml = str_xml.concat(("<id>"+id+"</id>"));
        str_xml = str_xml.concat("</actionlist></root>");
        RlanEvent event = new RlanEvent();
        event.msgType = RlanEvent.eCmdExecActionList;
        event.msg = str_xml.getBytes();
        event.msgLen = event.msg.length;
    	networkTask.sendTask.SendDataToNetwork(event);
    }
    
    
    public void sendCmdSetAckMsg(String id, String ackMsg) {
    	String str_xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        str_xml = str_xml.concat("<root>");
        str_xml = str_xml.concat(("<id>"+id+"</id>"));
        str_xml = str_xml.concat(("<msg>"+escapeXml(ackMsg)+"</msg>"));
        str_xml = str_xml.concat("</root>");
        RlanEvent event = new RlanEvent();
        event.msgType = RlanEvent.eCmdSetAckMsg;
        event.msg = str_xml.getBytes();
        event.msgLen = event.msg.length;
    	networkTask.sendTask.SendDataToNetwork(event);
    }
	
	/**
	 * Creating the channel on every call is allowed and keeps it present; the flag makes the
	 * notification ongoing so the user cannot swipe it away.
	 */
	private void showNotification(int notificationId, int messageId, Boolean static_notif) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel("rlan", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		nm.notify(notificationId, new Notification.Builder(this, "rlan").setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name)).setContentText(getString(messageId)).setOngoing(static_notif).build());
    }
    
    @Override
    public void onCreate() {
        // The network task starts as soon as the service is created, before any client binds.
        networkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        showNotification(mServiceNotificationId, R.string.app_name, true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed, so the connection is
        // restored without a client.
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.i("service", "onDestroy");
        // Cancelling with interrupt ends the sleeps and the retry waits, but the socket close
        // queued next is what ends a read.
        networkTask.cancel(true);
        networkTask.sendTask.SendDataToNetwork(new RlanEvent()); // closes the socket: a blocked read does not end on the interrupt
    }

	@Override
	public void onStateChange(Boolean alive) {
	}

	/**
	 * Called from ControlPoint's thread; the serial number key is what the background loop
	 * compares with the saved id.
	 */
	@Override
	public void onDeviceAdd(Device device) {
		synchronized(mDevices) {
			mDevices.put(device.serialNumber, device);
		}
	}

	@Override
	public void onDeviceRemove(Device device) {
		synchronized(mDevices) {
			mDevices.remove(device.serialNumber);
		}
	}
	
	/**
	 * Returns the live list, which changes on the main thread, so callers should read it there.
	 */
	public List<RlanClientDevice> getDevList() {
		return _devList;
	}
	
	public List<DeviceGroup> getDevGroupList() {
		return _devGroupList;
	}
	
	public List<Profile> getProfileList() {
		return _profileList;
	}
    
    
    /**
     * Alarms are rebuilt from the current devices, so parseAlarms never matches a device that has
     * left the list.
     */
    private void shareDevList() {
    	mAlarms.clear();
    	for (RlanClientDevice device : _devList) {
    		for(RlanAlarmBase alarm : device.getAlarmList()) {
    			mAlarms.add(alarm);
    		}
    	}
    	if(mClientCount > 0) {
			mClient.onDevList(_devList);
    	}
    }
    
	private void shareGroupList() {
		
		if(mClientCount > 0) {
			mClient.onRoomList(_devGroupList);
    	}
	}
	
	private void shareProfiles() {
		if(mClientCount > 0) {
    		mClient.onProfileList(_profileList);
    	}
	}

	/**
	 * Every matching alarm posts the same notification id, so when several match only the last
	 * notification remains, but each alarm still runs.
	 */
	private void parseAlarms(RlanRadioMessage message) {
		for(RlanAlarmBase alarm : mAlarms) {
			if(alarm.isMatch(message)) {
				showNotification(mAlarmNotificationId, R.string.alarmEvent, false);
				alarm.Execute(this);
			}
		}
	}
	
	/**
	 * Returns null for a device whose schedules have not been received yet.
	 */
	public List<Schedule> getDevSchedules(String rlandevid) {
		return mSchedules.get(rlandevid);
	}
}
