package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 与浏览器服务器的同步: 启动验证 (GUID, Q-AUTH), 升级检查, 统计上报,
 * 以及服务器下发的列表 (搜索站点, 可信域名, 代理地址, 服务地址)
 * <p>请求都是 WUP 包 (servant "MTT", 请求结构 35 名为 "Req", 回应结构 36 名为 "Rsp"),
 * POST 到 serverBase + "sync". 最近一次验证的回应存在 db3, 下次启动先用它.</p>
 */
public final class ServerSyncManager implements Runnable {
    // 服务器地址, 可由系统属性 mtt.server 设定
    public static String serverBase = "http://127.0.0.1:8088/";

    // 服务地址
    public static String myUrl;
    public static String mboxUrl;
    public static String infoUrl;
    public static String serviceUrl;
    public static String ndUrl;
    public static String novelUrl;
    public static String fileUploadUrl;
    public static String shareUrl;
    public static String bookmarkUrl;
    public static String securityReportUrl;
    private static String startUrl;

    public static int displayWidth;
    public static int displayHeight;
    public static boolean hasRmsData = false; // RMS 中有上次验证的回应

    private static final int RECORD_SYNC = 524320; // db3 中保存验证回应的记录
    private static final int VERIFY = 1;
    private static final int UPDATE = 2;
    private static final int STAT = 3;

    private static String guid = "";
    private static String qua = "";
    private static int requestId = 0;
    private static long sessionStart = 0L;
    private static JceStruct syncData; // 最近一次验证的回应

    private static String[] links;        // 服务链接, 按序号取
    private static String[] searchNames;  // 列表 0: 搜索站点
    private static String[] searchUrls;
    private static String[] proxyUrls;    // 列表 5: 代理地址
    private static int proxyIndex = 0;
    private static String[] trustedHosts;
    private static String[] keywords;

    private static String pendingUrl = null; // 升级地址
    private static boolean updateForced = false;
    private boolean updateCancelled = false;
    private Vector jobs = new Vector();

    static {
        initFavorites();
    }

    /** 启动时调用: 缺省值, 读 GUID 和上次验证的回应 */
    public static void initSession() {
        sessionStart = System.currentTimeMillis();
        String base = System.getProperty("mtt.server");
        if (base != null && base.length() > 0) {
            serverBase = base;
        }
        initFavorites();
        byte[] raw = RecordStore2.readFirstRecord("guid_db", 1);
        if (raw != null) {
            loadGuid(raw);
        }
        byte[] saved = RecordStoreCache2.getDb3().getData(RECORD_SYNC);
        hasRmsData = saved != null;
        if (hasRmsData) {
            try {
                JceStruct rsp = JceStruct.create((short) 36);
                ByteSource is = new ByteSource(saved);
                rsp.readFrom(is);
                applyLists(rsp);
                syncData = rsp;
            } catch (Exception e) {
            }
        }
    }

    /** 服务地址和列表的缺省值 */
    public static void initFavorites() {
        myUrl = serverBase + "my";
        mboxUrl = serverBase + "mbox";
        infoUrl = serverBase + "info";
        serviceUrl = serverBase + "service";
        ndUrl = serverBase + "nd";
        novelUrl = serverBase + "novel";
        fileUploadUrl = serverBase + "fileupload";
        shareUrl = serverBase + "share";
        bookmarkUrl = serverBase + "bookmark";
        securityReportUrl = serverBase + "securityreport";
        startUrl = "tencent://homepage/";
        links = new String[] { serverBase + "search?q=", serverBase + "help", serverBase + "feedback", serverBase + "update" };
        searchNames = new String[] { "Поиск" };
        searchUrls = new String[] { serverBase + "search?q=" };
        proxyUrls = new String[] { serverBase + "proxy" };
        proxyIndex = 0;
        trustedHosts = new String[] { UrlUtils.getHost(serverBase) };
        keywords = new String[0];
    }

    /** 把最近一次验证的回应存入 RMS */
    public static void flushDataStore() {
        if (syncData == null) {
            return;
        }
        try {
            ByteSink os = new ByteSink();
            syncData.writeTo(os);
            RecordStoreCache2.getDb3().putBytes(RECORD_SYNC, os.toByteArray());
            hasRmsData = true;
        } catch (Exception e) {
        }
    }

    public static void loadGuid(byte[] raw) {
        guid = new String(raw).trim();
    }

    public static void saveGuid() {
        if (guid.length() > 0) {
            RecordStore2.writeFirstRecord(guid.getBytes(), "guid_db", 1);
        }
    }

    /** Q-UA: 版本&平台&编号&屏宽&屏高&字高 */
    public static String buildQuaString(int width, int height, int fontHeight) {
        qua = new StringBuffer().append(new String(DeviceInfo.tagBytes))
                .append("&VE=").append(DeviceInfo.versionBytes[0]).append('.').append(DeviceInfo.versionBytes[1])
                .append('.').append(DeviceInfo.versionBytes[2])
                .append("&PL=").append(DeviceInfo.getPlatform())
                .append("&CO=").append(DeviceInfo.code)
                .append("&W=").append(width).append("&H=").append(height).append("&F=").append(fontHeight)
                .toString();
        return qua;
    }

    /** 给请求结构填上 GUID 和 Q-UA */
    public static void fillBaseParams(JceStruct struct) {
        struct.setField("sGUID", guid);
        struct.setField("sQUA", qua);
    }

    public static synchronized int nextRequestId() {
        return ++requestId;
    }

    /** 本地加密用的密钥 */
    public static byte[] deriveKey(CryptoCipher cipher) {
        byte[] key = new byte[DeviceInfo.dataBytes.length];
        System.arraycopy(DeviceInfo.dataBytes, 0, key, 0, key.length);
        return key;
    }

    public static String getProxyUrl(int index) {
        return index >= 0 && index < links.length ? links[index] : null;
    }

    /** 列表 5 为代理地址, 其余为搜索站点地址 */
    public static String[] getProxyUrls(int list) {
        return list == 5 ? proxyUrls : searchUrls;
    }

    public static String[] getProxyNames(int list) {
        return searchNames;
    }

    /** 当前的代理地址 */
    public static String getProxyAddress() {
        return proxyIndex < proxyUrls.length ? proxyUrls[proxyIndex] : null;
    }

    /** 已在用最后一个代理地址时为 true */
    public static boolean isProxyEnabled(int list) {
        return proxyIndex >= proxyUrls.length - 1;
    }

    /** 当前代理不通: 换下一个 */
    public static void removeProxyUrl(int list) {
        if (proxyIndex < proxyUrls.length - 1) {
            proxyIndex++;
        }
    }

    public static String[] getKeywordList() {
        return keywords;
    }

    public static void loadStringList(Vector items, int recordId) {
        for (int i = 0; i < keywords.length; i++) {
            items.addElement(keywords[i]);
        }
    }

    public static boolean isTrustedHost(String host) {
        if (host != null && host.indexOf("://") > 0) {
            host = UrlUtils.getHost(host);
        }
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        for (int i = 0; i < trustedHosts.length; i++) {
            String trusted = trustedHosts[i];
            if (host.equals(trusted) || host.endsWith("." + trusted)) {
                return true;
            }
        }
        return false;
    }

    public static boolean matchesPattern(String text, Vector patterns) {
        if (text == null || patterns == null) {
            return false;
        }
        for (int i = 0; i < patterns.size(); i++) {
            String pattern = (String) patterns.elementAt(i);
            if (pattern != null && pattern.length() > 0 && text.indexOf(pattern) >= 0) {
                return true;
            }
        }
        return false;
    }

    // 服务器下发的列表和地址, 空的保留原值
    private static void applyLists(JceStruct rsp) {
        String[] list;
        String[] urls = toArray(rsp.getField("vSearchUrl"));
        if ((list = toArray(rsp.getField("vSearchName"))) != null && urls != null && urls.length == list.length) {
            searchNames = list;
            searchUrls = urls;
        }
        if ((list = toArray(rsp.getField("vProxyUrl"))) != null) {
            proxyUrls = list;
            proxyIndex = 0;
        }
        if ((list = toArray(rsp.getField("vTrustedHost"))) != null) {
            trustedHosts = list;
        }
        if ((list = toArray(rsp.getField("vKeyword"))) != null) {
            keywords = list;
        }
        Hashtable map = (Hashtable) rsp.getField("mUrl");
        for (Enumeration e = map.keys(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            String url = (String) map.get(name);
            if (name.equals("myUrl")) myUrl = url;
            else if (name.equals("mboxUrl")) mboxUrl = url;
            else if (name.equals("infoUrl")) infoUrl = url;
            else if (name.equals("serviceUrl")) serviceUrl = url;
            else if (name.equals("ndUrl")) ndUrl = url;
            else if (name.equals("novelUrl")) novelUrl = url;
            else if (name.equals("fileUploadUrl")) fileUploadUrl = url;
            else if (name.equals("shareUrl")) shareUrl = url;
            else if (name.equals("bookmarkUrl")) bookmarkUrl = url;
            else if (name.equals("securityReportUrl")) securityReportUrl = url;
            else if (name.equals("startUrl")) startUrl = url;
            else if (name.startsWith("link")) {
                int i = Integer.parseInt(name.substring(4));
                if (i >= 0 && i < links.length) {
                    links[i] = url;
                }
            }
        }
    }

    private static String[] toArray(Object list) {
        Vector v = (Vector) list;
        if (v == null || v.size() == 0) {
            return null;
        }
        String[] array = new String[v.size()];
        v.copyInto(array);
        return array;
    }

    public final String getStartPage() {
        return startUrl;
    }

    public final String getPendingUrl() {
        return pendingUrl;
    }

    public final boolean isUpdateForced() {
        return updateForced;
    }

    public final void clearPendingUrl() {
        pendingUrl = null;
    }

    public final void cancelPendingRequest() {
        this.updateCancelled = true;
    }

    public final void retryVerify() {
        start(VERIFY);
    }

    public final void sendUpdateCheck() {
        this.updateCancelled = false;
        start(UPDATE);
    }

    public final void sendStat() {
        start(STAT);
    }

    /** 统计包: 收发流量和本次使用时间 */
    public final byte[] buildStatPacket() {
        JceStruct req = JceStruct.create((short) 35);
        fillBaseParams(req);
        req.setField("lRecvBytes", new Long(HttpCommunicator.getTotalBytesReceived()));
        req.setField("lSentBytes", new Long(HttpCommunicator.getTotalBytesSent()));
        req.setField("lUseTime", new Long(System.currentTimeMillis() - sessionStart));
        return buildPacket("stat", req);
    }

    private static byte[] buildPacket(String func, JceStruct req) {
        try {
            UniPacket packet = new UniPacket();
            packet.setEncoding("UTF-8");
            packet.setServantName("MTT");
            packet.setFuncName(func);
            packet.setRequestType(nextRequestId());
            packet.put("Req", req);
            return packet.encode();
        } catch (Exception e) {
            return null;
        }
    }

    private void start(int job) {
        synchronized (this.jobs) {
            this.jobs.addElement(new Integer(job));
        }
        new Thread(this).start();
    }

    public final void run() {
        int job;
        synchronized (this.jobs) {
            job = ((Integer) this.jobs.elementAt(0)).intValue();
            this.jobs.removeElementAt(0);
        }
        JceStruct rsp = null;
        try {
            byte[] packet;
            if (job == STAT) {
                packet = buildStatPacket();
            } else {
                JceStruct req = JceStruct.create((short) 35);
                fillBaseParams(req);
                packet = buildPacket(job == VERIFY ? "verify" : "update", req);
            }
            byte[] reply = post(packet);
            if (job != STAT && reply != null) {
                UniPacket unipacket = new UniPacket();
                unipacket.setEncoding("UTF-8");
                unipacket.decode(reply);
                rsp = (JceStruct) unipacket.getStruct(JceStruct.create((short) 36), "Rsp");
            }
        } catch (Exception e) {
        }

        if (job == VERIFY && rsp != null) {
            String id = (String) rsp.getField("sGUID");
            if (id.length() > 0) {
                guid = id;
                saveGuid();
            }
            HttpCommunicator.getInstance().setQAuth((String) rsp.getField("sAuth"));
            HttpCommunicator.getInstance().setQGuid(guid);
            applyLists(rsp);
            syncData = rsp;
            flushDataStore();
            onUpdateInfo(rsp, false);
        } else if (job == UPDATE && !this.updateCancelled) {
            onUpdateInfo(rsp, true);
        }
    }

    // 有新版本时弹出升级对话框; 手动检查时也告知没有新版本或检查失败
    private static void onUpdateInfo(JceStruct rsp, boolean manual) {
        String text = null;
        int dialog = BrowserController.DIALOG_UPDATE_CHECK;
        int mode = 1;
        if (rsp != null && ((String) rsp.getField("sUpdateUrl")).length() > 0) {
            pendingUrl = (String) rsp.getField("sUpdateUrl");
            updateForced = ((Byte) rsp.getField("cForceUpdate")).byteValue() == 1;
            text = (String) rsp.getField("sUpdateText");
            if (text.length() == 0) {
                text = updateForced ? "Эта версия больше не поддерживается. Необходимо обновление."
                        : "Доступна новая версия браузера.";
            }
            dialog = updateForced ? BrowserController.DIALOG_UPDATE_REQUIRED : BrowserController.DIALOG_UPDATE_INFO;
            mode = 2;
        } else if (manual) {
            text = rsp != null ? "Установлена последняя версия." : "Не удалось проверить обновления.";
        }
        if (text != null) {
            BrowserController.getNavigator().loadUrlAt(text, mode, dialog);
        }
    }

    // POST 一个包到服务器, 返回回应的内容
    private static byte[] post(byte[] packet) throws Exception {
        HttpConnection hc = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            hc = (HttpConnection) Connector.open(serverBase + "sync", Connector.READ_WRITE, true);
            hc.setRequestMethod(HttpConnection.POST);
            hc.setRequestProperty("Content-Type", "application/octet-stream");
            hc.setRequestProperty("Content-Length", String.valueOf(packet.length));
            os = hc.openOutputStream();
            os.write(packet);
            os.close();
            os = null;
            if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            is = hc.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) > 0) {
                bytes.write(buffer, 0, len);
            }
            return bytes.toByteArray();
        } finally {
            try {
                if (os != null) os.close();
                if (is != null) is.close();
                if (hc != null) hc.close();
            } catch (Exception e) {
            }
        }
    }
}
