package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 请求过滤: 直连时请求原样发出; 经代理 (压缩) 时把请求编成 WUP 包 POST 给代理,
 * 代理的回应流交给每个请求各自的 ResponseParser
 */
public final class ParserContext {
    public boolean enabled = true; // 直连; 关掉时页面和图片都经代理

    private Hashtable parsers = new Hashtable();  // 请求号 -> ResponseParser
    private Hashtable requests = new Hashtable(); // 请求号 -> HttpRequest

    /** 直连得到的内容是否要改经代理: 编译过的 WML 只有代理能转成页面 */
    public final boolean checkContent(String url, String contentType, String contentLength, String firstChunk) {
        return contentType != null && contentType.indexOf("application/vnd.wap.wmlc") >= 0
                && ServerSyncManager.getProxyAddress() != null;
    }

    /** 取实际要发出的请求: 直连时为原请求, 经代理时为发给代理的 POST, 没有代理地址时为 null */
    public final HttpRequest resolve(HttpRequest e, int type) {
        if (this.enabled && !e.isGzip()) {
            return e;
        }
        String proxy = ServerSyncManager.getProxyAddress();
        if (proxy == null) {
            return null;
        }
        if (e.getRedirectUrl() != null) {
            onRedirect(e.getRedirectUrl()); // 重发时丢掉上次没读完的
        }
        try {
            JceStruct req = JceStruct.create((short) 30);
            TrafficHelper.addListener(req);
            req.setField("sURL", e.getOriginalUrl());
            req.setField("sMethod", e.getMethod());
            if (e.getHeaders() != null) {
                req.setField("mHeader", e.getHeaders());
            }
            if (e.getBodyBytes() != null) {
                req.setField("vBody", e.getBodyBytes());
            }
            String func = "proxy";
            byte kind = 0;
            String broker = e.getHeader("BrokerRequestType");
            if ("Push".equals(broker)) {
                func = "push";
                kind = 2;
                req.setField("vPushReq", e.redirectChain);
            } else if ("Security".equals(broker)) {
                func = "security";
                kind = 3;
                req.setField("sReferer", e.getContentType());
            } else if (e.chunks != null) {
                kind = 1;
                req.setField("vURL", e.chunks);
            }
            req.setField("cType", new Byte(kind));
            HttpCommunicator network = HttpCommunicator.getInstance();
            if (network.isCookiesEnabled() || e.trusted) {
                Object cookie = network.cookieManager.getCookieHeaders(e.getOriginalUrl(), e.secure).get("Cookie");
                if (cookie != null) {
                    req.setField("sCookie", cookie.toString());
                }
            }

            UniPacket packet = new UniPacket();
            packet.setEncoding("UTF-8");
            packet.setServantName("MTT");
            packet.setFuncName(func);
            packet.setRequestType(TrafficHelper.getCount());
            packet.put("Req", req);

            HttpRequest post = new HttpRequest(type, proxy, packet.encode());
            post.setMethod("POST");
            post.putHeader("Content-Type", "application/octet-stream");
            post.setGzip(true);
            return post;
        } catch (Exception ex) {
            return null;
        }
    }

    /** 代理回应的一段数据, 交给这个请求的 ResponseParser; 返回有了数据的请求 */
    public final Object[] process(HttpRequest e, byte[] data, int offset, int length, boolean more, byte[] directWap) {
        String id = e.getRedirectUrl() != null ? e.getRedirectUrl() : "";
        ResponseParser parser;
        synchronized (this.parsers) {
            parser = (ResponseParser) this.parsers.get(id);
            if (parser == null) {
                parser = new ResponseParser();
                this.parsers.put(id, parser);
                this.requests.put(id, e);
            }
        }
        return parser.feedData(e, data, offset, length, more, directWap);
    }

    /** 请求的回应流结束: 存下代理转来的 cookie, 丢掉它的 ResponseParser */
    public final void onRedirect(String id) {
        if (id == null) {
            return;
        }
        ResponseParser parser;
        HttpRequest e;
        synchronized (this.parsers) {
            parser = (ResponseParser) this.parsers.remove(id);
            e = (HttpRequest) this.requests.remove(id);
        }
        if (parser != null && parser.cookies != null && e != null) {
            HttpCommunicator.getInstance().cookieManager.storeParsed(e.getOriginalUrl(), parser.cookies);
        }
    }

    /** 页面关闭: 丢掉这个页面的请求的 ResponseParser */
    public final void setFilterData(String pageId) {
        synchronized (this.parsers) {
            Vector ids = new Vector();
            for (Enumeration keys = this.requests.keys(); keys.hasMoreElements(); ) {
                String id = (String) keys.nextElement();
                if (pageId.equals(((HttpRequest) this.requests.get(id)).getContentType())) {
                    ids.addElement(id);
                }
            }
            for (int i = 0; i < ids.size(); i++) {
                this.requests.remove(ids.elementAt(i));
                this.parsers.remove(ids.elementAt(i));
            }
        }
    }
}
