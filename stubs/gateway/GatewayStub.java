/*
 * Stand-in for the radio-LAN gateway, its relay service and its SSDP announcer; not the real device.
 * It plays them on 127.0.0.1 only, from the state in a data file (default stubs/gateway.xml), so that
 * the app's own network code runs against it:
 * - port 1122: plain TCP, the app's local connection;
 * - port 1123: TLS, the relay, with the key pair in relay.p12 beside the data file (else stubs/relay.p12;
 *   PKCS12, store and key password "relaystub", certificate CN=relay.example, trusted by the app's
 *   res/raw/ks). The client's first frame is type -1 carrying the gateway id; another id closes it;
 * - with an SSDP port: answers M-SEARCH for RlanDevice:1 (or ssdp:all) on UDP 127.0.0.1:PORT with a
 *   LOCATION on its own HTTP server (127.0.0.1), and says ssdp:byebye to its searchers on stop().
 * Frames: int32 type LE, int32 length LE, payload. Only login is answered before a good login.
 * State changes stay in memory. Log lines (the list "log", also printed):
 *   ready ID | connect local | connect relay ID | refused relay ID | disconnect local|relay
 *   login ID ok | login ID failed | ignored TYPE (before login) | unknown TYPE LENGTH | error TYPE EXCEPTION
 *   devices | rooms | profiles | schedules DEVID | history DEVID
 *   radio SENDER TARGET TAG BODY   (type 1 from the app)
 *   client SENDER TARGET TAG BODY  (type 41 from the app, passed on to the other clients)
 *   report SENDER TARGET TAG BODY  (report(): sent to the clients as type 1)
 *   adddevice DEVID CH NAME | deldevice DEVID CH | addroom ID NAME | delroom ID | roomdevice ROOMID DEVID CH
 *   addprofile ID NAME | addaction PROFILEID ORDER ACTIONID DEVID | delprofile ID
 *   password NEW | runprofile ID | ack ID MSG | ssdp search HOST:PORT ST | ssdp byebye HOST:PORT
 * Run: java -cp target/stub gateway.GatewayStub [dataFile] [--ssdp PORT]; each line on standard input,
 * "SENDER TARGET TAG BODY", is a radio report (see report()).
 */
package gateway;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GatewayStub {
    public static final String URN = "urn:schemas-upnp-org:device:RlanDevice:1";
    public static final String STORE_PASSWORD = "relaystub";
    /** Every frame received and every event, one line each (formats above). */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public final String id;
    public volatile String password;

    private final Document doc;
    private final Element root, devices, rooms, profiles, schedules, reports;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final Set<InetSocketAddress> searchers = ConcurrentHashMap.newKeySet();
    private final String uuid, usn;
    private ServerSocket local, relay;
    private DatagramSocket ssdp;
    private HttpServer http;
    private volatile boolean stopped;
    private List<Thread> acceptors = List.of();

    public GatewayStub(Path dataFile) throws Exception {
        this(dataFile, 1122, 1123, -1);
    }

    /** Binds and starts at once; ssdpPort -1 = no SSDP, 0 = any free port (see ssdpPort()). */
    public GatewayStub(Path dataFile, int localPort, int relayPort, int ssdpPort) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setIgnoringComments(true);
        doc = f.newDocumentBuilder().parse(dataFile.toFile());
        root = doc.getDocumentElement();
        strip(root);
        id = root.getAttribute("id");
        password = root.getAttribute("password");
        devices = child(root, "devices");
        rooms = child(root, "rooms");
        profiles = child(root, "profiles");
        schedules = child(root, "schedules");
        reports = child(root, "reports");
        uuid = "uuid:" + UUID.nameUUIDFromBytes(id.getBytes(UTF_8));
        usn = uuid + "::" + URN;
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        try {
            Path p12 = dataFile.resolveSibling("relay.p12");
            if (!Files.exists(p12)) p12 = Path.of("stubs", "relay.p12");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(p12)) {
                ks.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            local = new ServerSocket(localPort, 50, lo);
            relay = tls.getServerSocketFactory().createServerSocket(relayPort, 50, lo);
            if (ssdpPort >= 0) {
                http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
                http.createContext("/description.xml", ex -> {
                    byte[] b = description().getBytes(UTF_8);
                    ex.getResponseHeaders().set("Content-Type", "text/xml");
                    ex.sendResponseHeaders(200, b.length);
                    ex.getResponseBody().write(b);
                    ex.close();
                });
                http.start();
                ssdp = new DatagramSocket(new InetSocketAddress(lo, ssdpPort));
                thread(this::answerSearches);
            }
        } catch (Exception e) {
            stop();
            throw e;
        }
        acceptors = List.of(thread(() -> accept(local, false)), thread(() -> accept(relay, true)));
        log("ready " + id + " local=" + localPort + " relay=" + relayPort + (ssdp == null ? "" : " ssdp=" + ssdpPort() + " http=" + http.getAddress().getPort()));
    }

    public int ssdpPort() {
        return ssdp == null ? -1 : ssdp.getLocalPort();
    }

    /** The state part "devices", "rooms", "profiles", "schedules" or "reports" as XML; the first three are the app's lists. */
    public synchronized String xml(String part) throws Exception {
        return str(child(root, part));
    }

    /** Waits for a log line starting with prefix (any line in the log so far counts); null on timeout. */
    public String await(String prefix, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (log) {
            while (true) {
                for (String line : log) if (line.startsWith(prefix)) return line;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                log.wait(left);
            }
        }
    }

    /** "SENDER TARGET TAG BODY" (ids 8 characters, tag 2, BODY may be empty): sent to every logged-in
     *  client as a type-1 radio message and kept as the sender's last report for that tag. */
    public synchronized void report(String line) {
        String[] f = line.split(" ", 4);
        if (f.length < 3 || f[0].length() != 8 || f[1].length() != 8 || f[2].length() != 2) {
            log("bad report " + line);
            return;
        }
        Element r = null;
        for (Element e : kids(reports)) if (e.getAttribute("from").equals(f[0]) && e.getAttribute("tag").equals(f[2])) r = e;
        if (r == null) r = add(reports, "report", null);
        r.setAttribute("from", f[0]);
        r.setAttribute("to", f[1]);
        r.setAttribute("tag", f[2]);
        r.setAttribute("body", f.length > 3 ? f[3] : "");
        log("report " + msg(new String(radio(r), UTF_8)));
        for (Conn c : conns) if (c.loggedIn) c.send(1, radio(r));
    }

    /** Closes every socket and the HTTP server, after a ssdp:byebye to each searcher. */
    public void stop() {
        stopped = true;
        if (ssdp != null) {
            for (InetSocketAddress a : searchers) {
                send(a, "NOTIFY * HTTP/1.1\r\nHOST: 127.0.0.1:" + ssdp.getLocalPort() + "\r\nNT: " + URN
                        + "\r\nNTS: ssdp:byebye\r\nUSN: " + usn + "\r\n\r\n");
                log("ssdp byebye " + a.getAddress().getHostAddress() + ":" + a.getPort());
            }
            ssdp.close();
        }
        if (http != null) http.stop(0);
        close(local);
        close(relay);
        // the ports are free once no accept() holds them
        for (Thread t : acceptors) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                break;
            }
        }
        for (Conn c : conns) close(c.socket);
    }

    private class Conn {
        final Socket socket;
        volatile boolean loggedIn;

        Conn(Socket s) {
            socket = s;
        }

        synchronized void send(int type, byte[] p) {
            ByteBuffer b = ByteBuffer.allocate(8 + p.length).order(ByteOrder.LITTLE_ENDIAN).putInt(type).putInt(p.length).put(p);
            try {
                socket.getOutputStream().write(b.array());
            } catch (IOException e) {
                close(socket);
            }
        }
    }

    private void accept(ServerSocket server, boolean viaRelay) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                thread(() -> serve(s, viaRelay));
            } catch (IOException e) {
                // closed by stop(), or a failed accept
            }
        }
    }

    private void serve(Socket s, boolean viaRelay) {
        Conn c = new Conn(s);
        boolean first = viaRelay;
        if (!viaRelay) log("connect local");
        conns.add(c);
        if (stopped) close(s); // accepted while stop() ran
        try (s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                int type = Integer.reverseBytes(in.readInt()), len = Integer.reverseBytes(in.readInt());
                if (len < 0 || len > 1 << 20) break;
                byte[] p = in.readNBytes(len);
                if (p.length < len) break;
                if (first) {
                    String gw = new String(p, UTF_8);
                    if (type != -1 || !gw.equals(id)) {
                        log("refused relay " + gw);
                        break;
                    }
                    log("connect relay " + gw);
                    first = false;
                    continue;
                }
                try {
                    handle(c, type, p);
                } catch (Exception e) {
                    log("error " + type + " " + e);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            conns.remove(c);
            log("disconnect " + (viaRelay ? "relay" : "local"));
        }
    }

    private synchronized void handle(Conn c, int type, byte[] p) throws Exception {
        String text = new String(p, UTF_8);
        if (type == 14) {
            Element r = parse(p);
            String who = t(r, "loginid");
            c.loggedIn = who.equals(id) && t(r, "password").equals(password);
            log("login " + who + (c.loggedIn ? " ok" : " failed"));
            int ok = c.loggedIn ? 1 : 0; // status 1: the service-expired notice, as no expiry is checked here
            c.send(15, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(ok).putInt(ok).array());
            return;
        }
        if (!c.loggedIn) {
            log("ignored " + type);
            return;
        }
        switch (type) {
            case 6 -> answer(c, 7, "devices", devices);
            case 24 -> answer(c, 25, "rooms", rooms);
            case 31 -> answer(c, 32, "profiles", profiles);
            case 39 -> {
                String dev = t(parse(p), "id");
                Element d = find(schedules, dev);
                if (d == null) (d = doc.createElement("device")).setAttribute("id", dev);
                log("schedules " + dev);
                c.send(40, ("<root>" + str(d) + "</root>").getBytes(UTF_8));
            }
            case 18 -> {
                log("history " + text);
                for (Element r : kids(reports)) if (r.getAttribute("from").equals(text)) c.send(1, radio(r));
            }
            case 1 -> log("radio " + msg(text));
            case 41 -> {
                log("client " + msg(text));
                for (Conn o : conns) if (o != c && o.loggedIn) o.send(41, p);
            }
            case 21 -> {
                Element r = parse(p), d = find(devices, t(r, "id"));
                String dev = t(r, "id"), ch = t(r, "channel"), name = t(r, "name");
                if (d == null) {
                    d = add(devices, "device", null);
                    add(d, "id", dev);
                    add(d, "channels", null);
                }
                Element chs = child(d, "channels"), chn = find(chs, ch), old, attr = child(child(r, "devices"), "attr");
                if (chn == null) {
                    chn = add(chs, "channel", null);
                    add(chn, "id", ch);
                    add(chn, "name", null);
                }
                child(chn, "name").setTextContent(name);
                if ((old = child(chn, "attr")) != null) chn.removeChild(old);
                if (attr != null) chn.insertBefore(doc.importNode(attr, true), child(chn, "actions"));
                log("adddevice " + dev + " " + ch + " " + name);
            }
            case 22 -> {
                Element r = parse(p), d = find(devices, t(r, "id"));
                String dev = t(r, "id"), ch = t(r, "channel");
                Element chn = d == null ? null : find(child(d, "channels"), ch);
                if (chn != null) {
                    chn.getParentNode().removeChild(chn);
                    if (kids(child(d, "channels")).isEmpty()) devices.removeChild(d);
                }
                for (Element room : kids(rooms))
                    for (Element m : kids(room)) if (m.getAttribute("id").equals(dev) && m.getAttribute("ch").equals(ch)) room.removeChild(m);
                log("deldevice " + dev + " " + ch);
            }
            case 26, 33 -> {
                Element r = parse(p), list = type == 26 ? rooms : profiles;
                String key = t(r, "id"), name = t(r, "name");
                remove(list, key);
                Element e = add(list, type == 26 ? "room" : "profile", null);
                e.setAttribute("id", key);
                e.setAttribute("name", name);
                log((type == 26 ? "addroom " : "addprofile ") + key + " " + name);
            }
            case 27, 35 -> {
                String key = t(parse(p), "id");
                remove(type == 27 ? rooms : profiles, key);
                log((type == 27 ? "delroom " : "delprofile ") + key);
            }
            case 28 -> {
                Element r = parse(p), room = find(rooms, t(r, "room"));
                String dev = t(r, "id"), ch = t(r, "ch");
                boolean there = false;
                for (Element m : room == null ? List.<Element>of() : kids(room))
                    there |= m.getAttribute("id").equals(dev) && m.getAttribute("ch").equals(ch);
                if (room != null && !there) {
                    Element m = add(room, "device", null);
                    m.setAttribute("id", dev);
                    m.setAttribute("ch", ch);
                }
                log("roomdevice " + t(r, "room") + " " + dev + " " + ch);
            }
            case 34 -> {
                Element r = parse(p), prof = find(profiles, t(r, "actionlistid"));
                if (prof != null) {
                    Element a = add(prof, "action", null);
                    a.setAttribute("order", t(r, "order"));
                    a.setAttribute("actionid", t(r, "actionid"));
                    a.setAttribute("to", t(r, "to"));
                }
                log("addaction " + t(r, "actionlistid") + " " + t(r, "order") + " " + t(r, "actionid") + " " + t(r, "to"));
            }
            case 23 -> log("password " + (password = t(parse(p), "password")));
            case 37 -> log("runprofile " + t(parse(p), "id"));
            case 38 -> {
                Element r = parse(p);
                log("ack " + t(r, "id") + " " + t(r, "msg"));
            }
            default -> log("unknown " + type + " " + p.length);
        }
    }

    private void answer(Conn c, int type, String what, Element list) throws Exception {
        log(what);
        c.send(type, str(list).getBytes(UTF_8));
    }

    /**
     * This stub only answers M-SEARCH. A UPnP device also multicasts ssdp:alive NOTIFY messages on
     * its own, but none are ever sent here, so a client that only listens for announcements never
     * finds this gateway.
     */
    private void answerSearches() {
        byte[] buf = new byte[4096];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                ssdp.receive(in);
                String req = new String(buf, 0, in.getLength(), UTF_8), st = "";
                for (String l : req.split("\r?\n")) if (l.toUpperCase().startsWith("ST:")) st = l.substring(3).trim();
                if (!req.startsWith("M-SEARCH") || !in.getAddress().isLoopbackAddress()) continue; // answers loopback only
                InetSocketAddress from = (InetSocketAddress) in.getSocketAddress();
                log("ssdp search " + from.getAddress().getHostAddress() + ":" + from.getPort() + " " + st);
                if (!st.contains(URN) && !st.equals("ssdp:all")) continue;
                searchers.add(from);
                send(from, "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://127.0.0.1:"
                        + http.getAddress().getPort() + "/description.xml\r\nSERVER: Java UPnP/1.0 gateway-stand-in\r\nST: "
                        + URN + "\r\nUSN: " + usn + "\r\n\r\n");
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private String description() {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor>"
                + "</specVersion><device><deviceType>" + URN + "</deviceType><friendlyName>Radio-LAN gateway stand-in</friendlyName>"
                + "<manufacturer>stand-in</manufacturer><modelName>stand-in</modelName><serialNumber>" + id
                + "</serialNumber><UDN>" + uuid + "</UDN></device></root>";
    }

    private void send(InetSocketAddress to, String text) {
        byte[] b = text.getBytes(UTF_8);
        try {
            ssdp.send(new DatagramPacket(b, b.length, to));
        } catch (IOException e) {
            log("ssdp error " + e);
        }
    }

    private void log(String line) {
        System.out.println(line);
        synchronized (log) {
            log.add(line);
            log.notifyAll();
        }
    }

    private static Thread thread(Runnable r) {
        Thread t = new Thread(r, "gateway-stub");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void close(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    // "SENDER TARGET TAG BODY" from a radio/client payload (sender 8, target 8, tag 2, body)
    private static String msg(String p) {
        return p.length() < 18 ? p : p.substring(0, 8) + " " + p.substring(8, 16) + " " + p.substring(16, 18) + " " + p.substring(18);
    }

    private static byte[] radio(Element r) {
        return (r.getAttribute("from") + r.getAttribute("to") + r.getAttribute("tag") + r.getAttribute("body")).getBytes(UTF_8);
    }

    private static Element parse(byte[] p) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(p)).getDocumentElement();
    }

    private static String str(Node n) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(n), new StreamResult(w));
        return w.toString();
    }

    // drops the whitespace between elements, so the lists go out as the app's parsers read them
    private static void strip(Node n) {
        for (Node k = n.getFirstChild(), next; k != null; k = next) {
            next = k.getNextSibling();
            if (k.getNodeType() == Node.TEXT_NODE && k.getTextContent().isBlank()) n.removeChild(k);
            else strip(k);
        }
    }

    private static List<Element> kids(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
        return l;
    }

    private static Element child(Element e, String tag) {
        for (Element k : kids(e)) if (k.getTagName().equals(tag)) return k;
        return null;
    }

    // text of the first element named tag below e, "" if none
    private static String t(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent();
    }

    // the child whose id (attribute, or <id> element) is key
    private static Element find(Element parent, String key) {
        for (Element k : kids(parent)) if ((k.hasAttribute("id") ? k.getAttribute("id") : t(k, "id")).equals(key)) return k;
        return null;
    }

    private static void remove(Element parent, String key) {
        Element e = find(parent, key);
        if (e != null) parent.removeChild(e);
    }

    private Element add(Element parent, String tag, String text) {
        Element e = doc.createElement(tag);
        if (text != null) e.setTextContent(text);
        return (Element) parent.appendChild(e);
    }

    public static void main(String[] args) throws Exception {
        Path data = Path.of("stubs", "gateway.xml");
        int ssdpPort = -1;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--ssdp")) ssdpPort = Integer.parseInt(args[++i]);
            else data = Path.of(args[i]);
        }
        GatewayStub stub = new GatewayStub(data, 1122, 1123, ssdpPort);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) if (!line.isBlank()) stub.report(line);
        Thread.currentThread().join(); // standard input closed: keep serving
    }
}
