/*
 * Runs ControlPoint against two loopback helpers. An HttpServer serves one description, and a UDP
 * socket, set through ssdp.address, receives the M-SEARCH in place of the SSDP group. The listener
 * turns every callback into a string on a queue, and the test checks the exact sequence: window
 * opened, one add, one remove, window closed, then silence.
 */
package com.evdelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class ControlPointTest {

	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	private String next() throws InterruptedException {
		// Waits up to 5 s; a null on timeout makes the following assertEquals fail.
		return events.poll(5, TimeUnit.SECONDS);
	}

	private static void send(DatagramSocket s, DatagramPacket to, String text) throws Exception {
		byte[] b = text.getBytes(StandardCharsets.US_ASCII);
		// Answers to the source address of the received M-SEARCH, which is the control point's own
		// socket.
		s.send(new DatagramPacket(b, b.length, to.getSocketAddress()));
	}

	@Test
	public void searchAddsReadableDevicesAndByebyeRemovesThem() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", ex -> { // a description everywhere, but /gone.xml answers 404
			byte[] b = ("<root><device><deviceType>" + UPNP.DEVICE_RLAN + "</deviceType>"
					+ "<serialNumber>RLAN0000042</serialNumber></device></root>").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/gone.xml") ? 404 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		int deadPort;
		// A loopback port whose ServerSocket is closed again at once, used as a LOCATION from
		// which no description can be fetched.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			deadPort = ss.getLocalPort();
		}
		String base = "http://127.0.0.1:" + http.getAddress().getPort();
		try (DatagramSocket responder = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			responder.setSoTimeout(5000);
			// Set before the control point is built; search() reads the property on each call, so
			// the M-SEARCH reaches responder.
			System.setProperty("ssdp.address", "127.0.0.1:" + responder.getLocalPort());
			ControlPoint cp = new ControlPoint();
			cp.registerListener(new ControlPointListener() {
				public void onDeviceAdd(Device dev) { events.add("add " + dev.IP + " " + dev.serialNumber); }
				public void onDeviceRemove(Device dev) { events.add("remove " + dev.IP + " " + dev.serialNumber); }
				public void onStateChange(Boolean bSearch) { events.add("state " + bSearch); }
			});
			cp.search("ST:" + UPNP.DEVICE_RLAN);
			DatagramPacket req = new DatagramPacket(new byte[2048], 2048);
			responder.receive(req);
			String msg = new String(req.getData(), 0, req.getLength(), StandardCharsets.US_ASCII);
			assertTrue(msg, msg.startsWith("M-SEARCH * HTTP/1.1\r\n") && msg.contains("\r\nMAN: \"ssdp:discover\"\r\n")
					&& msg.contains("\r\nST:" + UPNP.DEVICE_RLAN + "\r\n") && msg.endsWith("\r\n\r\n"));
			String answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: " + UPNP.DEVICE_RLAN + "\r\n";
			// Of the three answers only uuid:c must yield a device: gone.xml gets a 404 and the
			// dead port gives no description. The third answer's lower-case header names check
			// that header matching ignores case.
			send(responder, req, answer + "LOCATION: " + base + "/gone.xml\r\nUSN: uuid:a\r\n\r\n");
			send(responder, req, answer + "LOCATION: http://127.0.0.1:" + deadPort + "/desc.xml\r\nUSN: uuid:b\r\n\r\n");
			send(responder, req, answer + "location: " + base + "/desc.xml\r\nusn: uuid:c\r\n\r\n");
			// state true comes first because search() reports it before sending.
			assertEquals("state true", next());
			assertEquals("add 127.0.0.1 RLAN0000042", next());
			// The byebye has only a USN to match on, and its nts header name is lower-case.
			send(responder, req, "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: " + UPNP.DEVICE_RLAN
					+ "\r\nnts: ssdp:byebye\r\nUSN: uuid:c\r\n\r\n");
			assertEquals("remove 127.0.0.1 RLAN0000042", next());
			// The window closes 2000 ms after search(), and nothing else may arrive in the next
			// 300 ms.
			assertEquals("state false", next());
			assertNull(events.poll(300, TimeUnit.MILLISECONDS));
			cp.close();
		} finally {
			http.stop(0);
		}
	}

}
