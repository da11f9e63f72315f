// Stand-in for the servers the app talks to, which cannot be had here: the content server ("MPP":
// users, catalog, channel items, favourites, search), the image CDNs and the image resize service,
// the channel extras list, the upgrade list, the OMS message server and the install-ad call. One
// small JDK-only HTTP/1.1 server (plain sockets, so headers keep their spelling, e.g. "ETag") on 127.0.0.1:80 (HTTP) and :443 (HTTPS, key stubs/server/stub.p12), choosing
// by Host header and path; its content is in stubs/data. Tests and the start command call start()
// in-process; `java stubs/server/stubserver/StubServer.java` runs it alone.
package stubserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StubServer {
    /** The app's public key (Utils.hashUnique): epw and hash values are raw RSA of the plain text. */
    static final BigInteger MODULUS = new BigInteger("93265698485094182236068098624162236419853545444096144244679264973436968950546271497378008543315370080429116991494073884922571067009392354716888092225543897397506118924422690957393040862326319915661122298201465562031085947919884866349139332616031798190656276244018199198817654473624095617658413327672282213997");
    static final BigInteger EXPONENT = BigInteger.valueOf(17);

    static class User {
        String name;
        String password;
        String email = "";
        List<String> favorites = new ArrayList<>();
    }

    private static StubServer sInstance;

    final File data;
    final Map<String, User> users = new LinkedHashMap<>();
    /** Reminders asked for, install-ad calls received: what was sent, in order. */
    public final List<String> reminders = Collections.synchronizedList(new ArrayList<>());
    public final List<String> installAds = Collections.synchronizedList(new ArrayList<>());
    private int nextAnonymous = 1;
    private final SecureRandom random = new SecureRandom();

    StubServer(File data) {
        this.data = data;
    }

    /** One request: what the handlers read, and the response they send. */
    static class HttpExchange {
        String host = "";
        String path;
        String rawQuery;
        final Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];
        OutputStream out;

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /** Starts the server once in this JVM and returns it. */
    public static synchronized StubServer start() throws Exception {
        if (sInstance == null) {
            File base = new File("stubs");
            StubServer server = new StubServer(new File(base, "data"));
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(base, "server/stub.p12"))) {
                keys.load(in, "stubpass".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "stubpass".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
            server.listen(new ServerSocket(80, 50, loopback));
            server.listen(ssl.getServerSocketFactory().createServerSocket(443, 50, loopback));
            sInstance = server;
        }
        return sInstance;
    }

    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });

    private void listen(ServerSocket socket) {
        workers.execute(() -> {
            while (true) {
                try {
                    Socket client = socket.accept();
                    workers.execute(() -> serve(client));
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        });
    }

    /** Reads one request (request line, headers, Content-Length body), answers it and closes. */
    private void serve(Socket client) {
        // Answers one request per connection and then closes it, where an HTTP/1.1 server keeps a
        // connection open for further requests by default. send adds Connection: close so clients
        // do not try to reuse it.
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            HttpExchange ex = new HttpExchange();
            String[] request = line(in).split(" ");
            for (String header = line(in); header.length() > 0; header = line(in)) {
                int colon = header.indexOf(':');
                ex.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
            }
            URI uri = URI.create(request[1]);
            ex.path = uri.getRawPath();
            ex.rawQuery = uri.getRawQuery();
            if (ex.header("Host") != null)
                ex.host = ex.header("Host").replaceAll(":\\d+$", "");
            // Only a body with a Content-Length header is read. A chunked request body, which
            // HTTP/1.1 servers must accept, is taken as empty here.
            if (ex.header("Content-Length") != null)
                ex.body = in.readNBytes(Integer.parseInt(ex.header("Content-Length")));
            ex.out = c.getOutputStream();
            handle(ex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
            if (b != '\r')
                line.append((char) b);
        return line.toString();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub server on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    // ---- dispatch ---------------------------------------------------------------------------------

    void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.host;
            String path = ex.path;
            Map<String, String> params = params(ex);
            if (host.equals("channels.example") && path.equals("/channels.xml")) {
                send(ex, 200, "text/xml", read("channels.xml"), null);
            } else if (host.equals("s3-us-west-1.amazonaws.com") && path.equals("/utility-files/resize_hash.txt")) {
                send(ex, 200, "text/plain", text("resize_hash.txt").getBytes(StandardCharsets.UTF_8), null);
            } else if (host.equals("imgres.resize-service.example")) {
                resize(ex, params);
            } else if (host.equals("ads.appia.com")) {
                installAds.add(ex.rawQuery);
                send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8), null);
            } else if (host.startsWith("oms")) {
                omsEvents(ex, params);
            } else if (path.startsWith("/mpp/")) {
                mpp(ex, path.substring(path.lastIndexOf('/') + 1), params);
            } else if (path.equals("/upgrades.xml")) {
                send(ex, 200, "text/xml", read("upgrades.xml"), null);
            } else {
                File file = art(path);
                if (file == null)
                    send(ex, 404, "text/plain", new byte[0], null);
                else
                    send(ex, 200, file.getName().endsWith(".html") ? "text/html" : "image/png", Files.readAllBytes(file.toPath()), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    /** CDN paths "/kind/.../name" map to stubs/data/art/kind/name. */
    File art(String path) {
        String[] parts = path.split("/");
        if (parts.length < 3)
            return null;
        File file = new File(data, "art/" + parts[1] + "/" + parts[parts.length - 1]);
        return file.isFile() ? file : null;
    }

    byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(data, name).toPath());
    }

    String text(String name) throws IOException {
        return new String(read(name), StandardCharsets.UTF_8).trim();
    }

    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = ex.rawQuery;
        String body = new String(ex.body, StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body, String etag) throws IOException {
        // The reason phrase is "OK" for 200 and the word "Status" for every other code, unlike the
        // standard phrases a regular server sends; clients go by the number.
        StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " " + (code == 200 ? "OK" : "Status") + "\r\n");
        head.append("Content-Type: ").append(type).append("\r\n");
        if (etag != null)
            head.append("ETag: ").append(etag).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        ex.out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        ex.out.write(body);
        ex.out.flush();
    }

    static void sendXml(HttpExchange ex, String xml) throws IOException {
        send(ex, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8), null);
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- MPP ----------------------------------------------------------------------------------------

    static String hashUnique(String plain) {
        byte[] out = new BigInteger(1, plain.getBytes(StandardCharsets.UTF_8)).modPow(EXPONENT, MODULUS).toByteArray();
        byte[] block = new byte[128];
        int copy = Math.min(out.length, 128);
        System.arraycopy(out, out.length - copy, block, 128 - copy, copy);
        return Base64.getEncoder().encodeToString(block);
    }

    void mpp(HttpExchange ex, String servlet, Map<String, String> p) throws Exception {
        synchronized (users) {
            switch (servlet) {
            case "newUser": {
                User user = new User();
                user.name = "-" + (nextAnonymous++);
                user.password = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
                if ("1".equals(p.get("populate")))
                    user.favorites.addAll(Arrays.asList(text("default_favorites.txt").split(",")));
                users.put(user.name, user);
                sendXml(ex, "<user><username>" + escape(user.name) + "</username><password>" + escape(user.password) + "</password></user>");
                return;
            }
            case "setUser":
                setUser(ex, p);
                return;
            case "browser":
                send(ex, 200, "text/xml", read("catalog.xml"), null);
                return;
            case "rss":
                if (p.containsKey("remain"))
                    channelItems(ex, p.get("remain"));
                else
                    favorites(ex, p);
                return;
            case "search":
                sendXml(ex, search(p.getOrDefault("key", "")));
                return;
            default:
                send(ex, 404, "text/plain", new byte[0], null);
            }
        }
    }

    private User signedIn(Map<String, String> p) {
        User user = users.get(p.getOrDefault("user", ""));
        return user != null && hashUnique(user.password).equals(p.get("epw")) ? user : null;
    }

    void setUser(HttpExchange ex, Map<String, String> p) throws IOException {
        if ("1".equals(p.get("send"))) {
            reminders.add(p.getOrDefault("email", "") + p.getOrDefault("newuser", ""));
            send(ex, 200, "text/xml", new byte[0], null);
            return;
        }
        if (!p.containsKey("email")) { // sign in
            User user = users.get(p.getOrDefault("user", ""));
            if (user == null)
                sendXml(ex, "<r><error>Unknown user name</error></r>");
            else if (!hashUnique(user.password).equals(p.get("epw")))
                sendXml(ex, "<r><error>invalid password</error></r>");
            else
                sendXml(ex, "<r><user>" + escape(user.name) + "</user><password>" + escape(user.password) + "</password></r>");
            return;
        }
        User current = signedIn(p);
        String newName = p.getOrDefault("newuser", "");
        String email = p.get("email");
        if (current == null) {
            sendXml(ex, "<r><error>invalid password</error></r>");
        } else if (newName.length() > 0 && !newName.equals(current.name) && users.containsKey(newName)) {
            sendXml(ex, "<r><error>User name " + escape(newName) + " is already in use</error></r>");
        } else if (email.length() > 0 && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            sendXml(ex, "<r><error>Invalid email address</error></r>");
        } else {
            if (newName.length() > 0 && !newName.equals(current.name)) {
                users.remove(current.name);
                current.name = newName;
                users.put(newName, current);
            }
            if (p.getOrDefault("newpw", "").length() > 0)
                current.password = p.get("newpw");
            current.email = email;
            sendXml(ex, "<r><user>" + escape(current.name) + "</user><password>" + escape(current.password) + "</password></r>");
        }
    }

    Document catalog() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(data, "catalog.xml"));
    }

    /** The user's favourites as a catalog: one bookmark per channel, copied from the catalog. */
    void favorites(HttpExchange ex, Map<String, String> p) throws Exception {
        User user = signedIn(p);
        if (user == null) {
            sendXml(ex, "<catalog><error>invalid password</error></catalog>");
            return;
        }
        if (p.containsKey("chanadd") && !user.favorites.contains(p.get("chanadd")))
            user.favorites.add(p.get("chanadd"));
        if (p.containsKey("chandelete"))
            user.favorites.remove(p.get("chandelete"));
        Document doc = catalog();
        Map<String, Element> bookmarks = new HashMap<>();
        NodeList channels = doc.getElementsByTagName("channel");
        for (int i = 0; i < channels.getLength(); i++) {
            Element channel = (Element) channels.item(i);
            bookmarks.put(channel.getAttribute("id"), (Element) channel.getParentNode());
        }
        StringBuilder xml = new StringBuilder("<catalog>");
        for (String id : user.favorites) {
            if (bookmarks.containsKey(id))
                xml.append(serialize(bookmarks.get(id)));
        }
        sendXml(ex, xml.append("</catalog>").toString());
    }

    void channelItems(HttpExchange ex, String channelId) throws Exception {
        File file = new File(data, "items/" + channelId.replaceAll("[^0-9A-Za-z_-]", "") + ".xml");
        if (!file.isFile()) {
            sendXml(ex, "<rss><channel><error>Unknown channel</error></channel></rss>");
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
        // If-None-Match is matched only as one exact string, where HTTP also allows a list of tags
        // or "*". The 304 reply still carries the ETag, with an empty body.
        if (etag.equals(ex.header("If-None-Match")))
            send(ex, 304, "text/xml", new byte[0], etag);
        else
            send(ex, 200, "text/xml", body, etag);
    }

    String search(String keyword) throws Exception {
        StringBuilder xml = new StringBuilder("<rss><channel>");
        String key = keyword.toLowerCase(Locale.ROOT);
        File[] files = new File(data, "items").listFiles();
        Arrays.sort(files);
        for (File file : files) {
            NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                if (key.length() > 0 && (text(item, "title") + " " + text(item, "description")).toLowerCase(Locale.ROOT).contains(key))
                    xml.append(serialize(item));
            }
        }
        return xml.append("</channel></rss>").toString();
    }

    static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent();
    }

    static String serialize(Node node) throws Exception {
        StringWriter out = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }

    // ---- images, OMS ----------------------------------------------------------------------------------

    /** Scales the image named by url= to w x h, when ssp is the key served at resize_hash.txt. */
    void resize(HttpExchange ex, Map<String, String> p) throws Exception {
        if (!text("resize_hash.txt").equals(p.get("ssp"))) {
            send(ex, 403, "text/plain", "bad ssp".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        File source = art(URI.create(p.get("url")).getPath());
        if (source == null) {
            send(ex, 404, "text/plain", new byte[0], null);
            return;
        }
        int w = Integer.parseInt(p.get("w")), h = Integer.parseInt(p.get("h"));
        BufferedImage in = ImageIO.read(source);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(in, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(out, "png", png);
        send(ex, 200, "image/png", png.toByteArray(), null);
    }

    /** The OMS events for the asking app: an event's app (empty = any) and pro flag (empty = any) must match. */
    void omsEvents(HttpExchange ex, Map<String, String> p) throws Exception {
        NodeList events = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(data, "oms_events.xml")).getElementsByTagName("event");
        StringBuilder xml = new StringBuilder("<events>");
        for (int i = 0; i < events.getLength(); i++) {
            Element event = (Element) events.item(i);
            String app = event.getAttribute("app"), pro = event.getAttribute("pro");
            if ((app.isEmpty() || app.equals(p.get("app"))) && (pro.isEmpty() || pro.equals(p.get("pro"))))
                xml.append(serialize(event));
        }
        sendXml(ex, xml.append("</events>").toString());
    }
}
