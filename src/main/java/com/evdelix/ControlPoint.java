/*
 * Discovers devices over SSDP on one UDP socket. search() sends an M-SEARCH and opens a timed
 * search window. A daemon thread, started by the constructor, reads every answer and NOTIFY; for
 * each new location it fetches the description over HTTP to get the serial number. It reports
 * adds, removals and the opening and closing of the window to the registered listener. Only that
 * thread reaches mDevices, while mSearchEnd is shared with callers of search() under the object's
 * lock.
 */
package com.evdelix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SSDP control point: sends M-SEARCH requests, fetches the description of each answer and
 * reports the devices; an ssdp:byebye NOTIFY removes them. The system property ssdp.address
 * (host:port) replaces the SSDP group address.
 */
public class ControlPoint {
	
	/**
	 * Sent as the MX header and also sets the search window length: 2 * 1000 = 2000 ms after each
	 * search().
	 */
	private static final int MX = 2;
	/**
	 * The lazy group plus \s* trims whitespace around the serial; an element holding only spaces
	 * yields an empty string, which handle treats as no device.
	 */
	private static final Pattern SERIAL = Pattern.compile("<serialNumber>\\s*([^<]*?)\\s*</serialNumber>");
	private final DatagramSocket mSocket;
	/**
	 * Keyed by USN, or by LOCATION when an answer carries no USN; guarded by its own monitor.
	 */
	private final Map<String, Device> mDevices = new HashMap<String, Device>();
	private volatile ControlPointListener mListener;
	private volatile boolean mClosed;
	private long mSearchEnd; // 0: no search window open

	public ControlPoint() throws IOException {
		mSocket = new DatagramSocket();
		// The 200 ms receive timeout wakes the loop, so it notices close() and the end of a search
		// window even when no packet arrives.
		mSocket.setSoTimeout(200);
		Thread thread = new Thread(this::receive, "ControlPoint");
		// A daemon thread never keeps the JVM alive; the loop ends once close() sets mClosed.
		thread.setDaemon(true);
		thread.start();
	}
	
	public void registerListener(ControlPointListener listener) {
		mListener = listener;
	}
	
	public void unregisterListener() {
		mListener = null;
	}
	
	public void search(String headerLine) throws IOException {
		if (mClosed) return;
		String addr = System.getProperty("ssdp.address", "239.255.255.250:1900");
		int colon = addr.lastIndexOf(':');
		// headerLine is inserted verbatim as one header after MX, so it must come without its own
		// CRLF.
		byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: " + addr + "\r\nMAN: \"ssdp:discover\"\r\nMX: " + MX + "\r\n"
				+ headerLine + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
		boolean open;
		// Only the first search of an idle period fires state(true); a search inside an open
		// window just moves its end to 2000 ms after now.
		synchronized (this) {
			open = mSearchEnd == 0;
			mSearchEnd = System.currentTimeMillis() + MX * 1000;
		}
		if (open) state(true);
		mSocket.send(new DatagramPacket(msg, msg.length,
				new InetSocketAddress(addr.substring(0, colon), Integer.parseInt(addr.substring(colon + 1)))));
	}
	
	public void close() {
		// The flag is set before the socket closes, so the receive thread's resulting exception is
		// not printed and no listener call follows.
		mClosed = true;
		mSocket.close();
	}
	
	private void state(boolean search) {
		// Read once into a local, so an unregisterListener between the check and the call cannot
		// leave a null to call.
		ControlPointListener listener = mListener;
		if (listener != null && !mClosed) listener.onStateChange(search);
	}
	
	private void receive() {
		byte[] buf = new byte[4096];
		// Each pass handles at most one datagram and then checks the window. handle may block on
		// HTTP fetches with 2000 ms timeouts, so state(false) can arrive later than the window
		// end.
		while (!mClosed) {
			try {
				// A fresh packet per pass restores the full 4096-byte length; longer datagrams are
				// cut to 4096 bytes.
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				mSocket.receive(packet);
				handle(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
			} catch (SocketTimeoutException e) {
			} catch (Exception e) {
				// Parse and fetch errors, such as a malformed LOCATION, are printed and the loop
				// goes on; after close() the socket error ends the loop silently.
				if (!mClosed) e.printStackTrace();
			}
			boolean closed = false;
			// Uses the same lock as search(), so a window that search() is just extending is never
			// closed early.
			synchronized (this) {
				if (mSearchEnd != 0 && System.currentTimeMillis() >= mSearchEnd) {
					mSearchEnd = 0;
					closed = true;
				}
			}
			if (closed) state(false);
		}
	}
	
	private void handle(String text) throws IOException {
		// The first line is the request or status line. The rest are headers: names are
		// lower-cased and values trimmed, a later duplicate replaces an earlier one, and lines
		// with no colon past index 0 are skipped.
		String[] lines = text.split("\r?\n");
		Map<String, String> headers = new HashMap<String, String>();
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
		}
		String location = headers.get("location");
		// A byebye carries no LOCATION, so matching its USN against the key stored from the answer
		// is what finds the device.
		String key = headers.containsKey("usn") ? headers.get("usn") : location;
		ControlPointListener listener = mListener;
		// Only a NOTIFY whose nts is ssdp:byebye, in any case, removes a device; other NOTIFY
		// messages and status lines other than HTTP/1.1 200 are ignored.
		if (lines[0].toUpperCase().startsWith("NOTIFY") && "ssdp:byebye".equalsIgnoreCase(headers.get("nts"))) {
			Device dev;
			synchronized (mDevices) {
				dev = mDevices.remove(key);
			}
			// A byebye for an unknown key reports nothing.
			if (dev != null && listener != null && !mClosed) listener.onDeviceRemove(dev);
		} else if (lines[0].toUpperCase().startsWith("HTTP/1.1 200") && location != null) {
			synchronized (mDevices) {
				// Repeated answers for a known key are dropped before any HTTP request.
				if (mDevices.containsKey(key)) return;
			}
			URL url = new URL(location);
			String serial = fetchSerial(url);
			// A failed fetch or a description without a serial stores nothing, so a later answer
			// for the same key is fetched again.
			if (serial == null || serial.isEmpty()) return;
			Device dev = new Device();
			dev.IP = url.getHost();
			dev.serialNumber = serial;
			synchronized (mDevices) {
				mDevices.put(key, dev);
			}
			if (listener != null && !mClosed) listener.onDeviceAdd(dev);
		}
	}
	
	private static String fetchSerial(URL url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Bounds each connect and read at 2000 ms, which is how long one unreachable location
			// can stall the receive loop per stage.
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(2000);
			try {
				InputStream in = conn.getInputStream(); // throws on a 4xx/5xx answer
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				// Reads to the end of the stream before matching, so the pattern sees the whole
				// description.
				for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
				Matcher m = SERIAL.matcher(out.toString("UTF-8"));
				// Only the first serialNumber element counts.
				return m.find() ? m.group(1) : null;
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

}
