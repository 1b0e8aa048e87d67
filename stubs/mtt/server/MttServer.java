/*
 * Stand-in for the browser vendor's servers (Tencent's MTT WUP/JCE services), which can't be had:
 * one small HTTP server on 127.0.0.1 that decodes each WUP packet the client POSTs and answers
 * from it, with the client's own codec (RequestPacket, UniPacket, and JceStruct's table of the
 * structs and their fields, which gives the wire tags).
 *  - <base>proxy, func "proxy": the compression proxy; fetches the asked page or images (from a
 *    server on this machine) and replies an "Rsp" packet (for a page, with its security verdict),
 *    then per item a "Ctn" packet and its bytes (text re-encoded as UTF-8);
 *  - <base>proxy, func "push": replies the messages queued for the asked push apps;
 *  - <base>proxy, func "security": replies the danger level of the link from the block list;
 *  - <base>sync, funcs "verify" / "update" / "stat": GUID and Q-AUTH, the server lists, the update
 *    offer (from the client's version in its Q-UA against latestVersion / minVersion); statistics
 *    are taken without a reply.
 * Start by hand: java -cp target/classes mtt.server.MttServer [port]   (port 8088 by default,
 * the browser's default server address; another port: start the browser with -Dmtt.server=http://127.0.0.1:<port>/)
 */
package mtt.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import unnamed.ByteSource;
import unnamed.GeneralUtils;
import unnamed.JceStruct;
import unnamed.RequestPacket;
import unnamed.UniPacket;

public class MttServer implements HttpHandler {
    // settings
    public String base;
    public Vector searchNames = new Vector(); // search sites, names and urls
    public Vector searchUrls = new Vector();
    public Vector trustedHosts = new Vector();
    public Vector blockList = new Vector();   // hosts the security check calls dangerous
    public String securityText = "Этот сайт может быть опасен";
    public String latestVersion = "1.0.8";    // an older client is offered the update
    public String minVersion = "0";           // an older client must update
    public String updateUrl;
    public String updateText = "";
    public short pushWait = 60;               // seconds to the next push poll

    // what came in
    public final Vector calls = new Vector(); // func names, oldest first
    public String lastGuid, lastAuth;

    private final Vector pushQueue = new Vector(); // Object[] { Short appId, String content }
    private int guids;

    public MttServer(int port) throws java.io.IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        // each call on a thread of its own: a proxied fetch of an address on this server's own base waits on another call
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        updateUrl = base + "download";
    }

    public static void main(String[] args) throws java.io.IOException {
        MttServer s = new MttServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("MTT stand-in on " + s.base);
    }

    public synchronized void queuePush(int appId, String content) {
        pushQueue.addElement(new Object[] { new Short((short) appId), content });
    }

    public void handle(HttpExchange x) throws java.io.IOException {
        byte[] body = readAll(x.getRequestBody());
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try {
            RequestPacket head = new RequestPacket();
            head.readFrom(new ByteSource(body, 4));
            UniPacket in = new UniPacket();
            in.decode(body);
            String func = head.funcName;
            calls.addElement(func);
            if (x.getRequestURI().getPath().endsWith("sync")) {
                JceStruct req = (JceStruct) in.getStruct(JceStruct.create((short) 35), "Req");
                if (!func.equals("stat")) {
                    reply.write(packet(func, "Rsp", sync(req)));
                }
            } else {
                JceStruct req = (JceStruct) in.getStruct(JceStruct.create((short) 30), "Req");
                if (func.equals("push")) {
                    reply.write(packet(func, "BrokerPushResponse", push(req)));
                } else if (func.equals("security")) {
                    reply.write(packet(func, "BrokerSecurityResponse", security((String) req.getField("sURL"))));
                } else {
                    proxy(req, reply);
                }
            }
        } catch (Exception e) {
            x.sendResponseHeaders(400, -1);
            x.close();
            return;
        }
        x.getResponseHeaders().add("Content-Type", "application/octet-stream");
        x.sendResponseHeaders(200, reply.size() == 0 ? -1 : reply.size());
        OutputStream os = x.getResponseBody();
        reply.writeTo(os);
        os.close();
    }

    // verify and update: the same reply, GUID and Q-AUTH, lists and the update offer
    private synchronized JceStruct sync(JceStruct req) {
        String guid = (String) req.getField("sGUID");
        if (guid.length() == 0) {
            guid = Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(++guids);
        }
        JceStruct rsp = JceStruct.create((short) 36);
        rsp.setField("sGUID", guid);
        rsp.setField("sAuth", Integer.toHexString((guid + base).hashCode()));
        rsp.setField("vSearchName", searchNames);
        rsp.setField("vSearchUrl", searchUrls);
        Vector proxies = new Vector();
        proxies.addElement(base + "proxy");
        rsp.setField("vProxyUrl", proxies);
        rsp.setField("vTrustedHost", trustedHosts);
        String qua = (String) req.getField("sQUA");
        int ve = qua.indexOf("VE=");
        String version = ve < 0 ? "0" : qua.substring(ve + 3, qua.indexOf('&', ve) < 0 ? qua.length() : qua.indexOf('&', ve));
        if (older(version, latestVersion)) {
            rsp.setField("sUpdateUrl", updateUrl);
            rsp.setField("cForceUpdate", new Byte((byte) (older(version, minVersion) ? 1 : 0)));
            rsp.setField("sUpdateText", updateText);
        }
        lastGuid = guid;
        lastAuth = (String) rsp.getField("sAuth");
        return rsp;
    }

    // dotted version a older than b
    private static boolean older(String a, String b) {
        String[] x = GeneralUtils.splitBy(a, "."), y = GeneralUtils.splitBy(b, ".");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) {
                return p < q;
            }
        }
        return false;
    }

    // the queued messages of the apps asked for
    private synchronized JceStruct push(JceStruct req) {
        JceStruct rsp = JceStruct.create((short) 47);
        rsp.setField("iPushTime", new Integer((int) (System.currentTimeMillis() / 1000)));
        Vector asked = (Vector) req.getField("vPushReq");
        Vector list = (Vector) rsp.getField("vPushRespContentList");
        for (int i = 0; i < asked.size(); i++) {
            Short app = (Short) ((JceStruct) asked.elementAt(i)).getField("wAppId");
            for (int j = 0; j < pushQueue.size(); j++) {
                Object[] message = (Object[]) pushQueue.elementAt(j);
                if (app.equals(message[0])) {
                    JceStruct content = JceStruct.create((short) 48);
                    content.setField("wAppId", app);
                    content.setField("wWaitPushTime", new Short(pushWait));
                    content.setField("vContent", utf8((String) message[1]));
                    list.addElement(content);
                    pushQueue.removeElementAt(j--);
                }
            }
        }
        return rsp;
    }

    private JceStruct security(String url) {
        JceStruct rsp = JceStruct.create((short) 50);
        rsp.setField("sURL", url);
        if (blockList.contains(hostOf(url))) {
            rsp.setField("cLevel", new Byte((byte) 2));
            rsp.setField("sMsg", securityText);
        }
        return rsp;
    }

    // fetches the page (cType 0) or the images (cType 1): Rsp, then Ctn + bytes for each
    private void proxy(JceStruct req, ByteArrayOutputStream reply) throws Exception {
        boolean batch = ((Byte) req.getField("cType")).byteValue() == 1;
        Vector urls = batch ? (Vector) req.getField("vURL") : new Vector();
        if (!batch) {
            urls.addElement(req.getField("sURL"));
        }
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        for (int i = 0; i < urls.size(); i++) {
            String url = (String) urls.elementAt(i);
            StringBuffer header = new StringBuffer();
            byte[] data = fetch(url, req, header);
            JceStruct ctn = JceStruct.create((short) 34);
            ctn.setField("cContentType", new Byte((byte) (batch ? 5 : 0)));
            ctn.setField("sHttpHeader", header.toString());
            ctn.setField("iContentDataLen", new Integer(data.length));
            ctn.setField("sURL", url);
            ctn.setField("wImgCacheFNV", new Short((short) url.hashCode()));
            items.write(packet("proxy", "Ctn", ctn));
            items.write(data);
        }
        JceStruct rsp = JceStruct.create((short) 33);
        rsp.setField("iRspContentLen", new Integer(items.size()));
        rsp.setField("sPageEncodeName", "UTF-8");
        String page = (String) req.getField("sURL");
        if (!batch) {
            rsp.setField("stSecurityResp", security(page));
        }
        reply.write(packet("proxy", "Rsp", rsp));
        items.writeTo(reply);
    }

    // one request as the client asked it; header gets the status line and the reply headers
    private static byte[] fetch(String url, JceStruct req, StringBuffer header) {
        try {
            HttpURLConnection hc = (HttpURLConnection) new URL(url).openConnection();
            String method = (String) req.getField("sMethod");
            hc.setRequestMethod(method.length() == 0 ? "GET" : method);
            Hashtable headers = (Hashtable) req.getField("mHeader");
            for (Enumeration e = headers.keys(); e.hasMoreElements(); ) {
                String name = (String) e.nextElement();
                hc.setRequestProperty(name, (String) headers.get(name));
            }
            String cookie = (String) req.getField("sCookie");
            if (cookie.length() > 0) {
                hc.setRequestProperty("Cookie", cookie);
            }
            byte[] body = (byte[]) req.getField("vBody");
            if (method.equals("POST")) {
                hc.setDoOutput(true);
                hc.getOutputStream().write(body);
            }
            int code = hc.getResponseCode();
            byte[] data = readAll(code < 400 ? hc.getInputStream() : hc.getErrorStream());
            header.append("HTTP/1.1 ").append(code).append(' ').append(hc.getResponseMessage());
            String type = hc.getContentType() == null ? "" : hc.getContentType();
            int charset = type.toLowerCase().indexOf("charset=");
            if (type.startsWith("text/") || type.indexOf("xml") >= 0) {
                data = new String(data, charset < 0 ? "UTF-8" : type.substring(charset + 8).trim()).getBytes("UTF-8");
                type = (charset < 0 ? type : type.substring(0, charset)).trim();
                type = (type.endsWith(";") ? type : type + ";") + " charset=utf-8";
            }
            header.append("\r\nContent-Type: ").append(type);
            for (int i = 1; hc.getHeaderField(i) != null; i++) {
                if ("Set-Cookie".equalsIgnoreCase(hc.getHeaderFieldKey(i))) {
                    header.append("\r\nSet-Cookie: ").append(hc.getHeaderField(i));
                }
            }
            if (!hc.getURL().toString().equals(url)) {
                header.append("\r\nCurUrl: ").append(hc.getURL());
            }
            return data;
        } catch (Exception e) {
            header.setLength(0);
            header.append("HTTP/1.1 502 Bad Gateway\r\nContent-Type: text/html; charset=utf-8");
            return utf8("<html><body>Proxy: " + e + "</body></html>");
        }
    }

    private static byte[] packet(String func, String name, JceStruct struct) throws java.io.IOException {
        UniPacket p = new UniPacket();
        p.setEncoding("UTF-8");
        p.setServantName("MTT");
        p.setFuncName(func);
        p.put(name, struct);
        return p.encode();
    }

    private static String hostOf(String url) {
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            return url;
        }
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        return out.toByteArray();
    }
}
