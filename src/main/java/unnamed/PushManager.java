/*
 * Keeps a single push manager that turns server push descriptions into timed polling requests.
 * handleRequest records each push packet in pendingPushes under its push id. It groups the packet
 * with others of the same app id and frequency under one scheduler request id and books a timer.
 * When the timer fires, onSelect collects every packet on that request id and reportPush sends
 * them as one HTTP request, whose reply onResponse uses to reschedule and to sum new-message
 * counts for an on-screen notice. start() must run first to set the sender and load pushes saved
 * in savedPushes and record store 8.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** push 管理 */
public final class PushManager implements PushListener {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    // 维护的推送请求
    private Hashtable pendingPushes = new Hashtable();
    /**
     * Static and null until loadSavedPushes runs; indexOfId and saveSavedPushes read it directly,
     * so start() must run before handleRequest can save or delete rows.
     */
    private static Vector savedPushes = null; // 本地保存的push数据, String[]{id,数据,频率}

    /**
     * Zero until onResponse sees a positive iPushTime; reportPush sends it as a header on every
     * request.
     */
    private int pushTime = 0; // 服务器返回的时间, 每次请求都带上

    private HttpCommunicator pushSender; // 发送push请求用的HttpCommunicator
    private BrowserController pushContext; // 上下文

    private PushManager() { // 单实例, 构造函数设为私有
    }

    /** 在第一次使用推送之前, 需要调用此方法 */
    public final void start() { // 使用上下文中的HttpCommunicator发送push请求
        // Every push request goes out through the navigator's network communicator; until start()
        // runs, pushSender is null and reportPush sends nothing.
        pushContext = BrowserController.getNavigator(); // 取的是 BrowserController 持有的引用
        pushSender = pushContext.network;
        // 初始化的时候, 直接把本地已保存的推送频率重新预约上
        loadSavedPushes();
        if (savedPushes != null && savedPushes.size() > 0) {
            for (int i = 0; i < savedPushes.size(); i++) {
                String[] row = (String[])savedPushes.elementAt(i);
                // Each saved row is rebuilt as a type 0x03E9 packet with app id "1", so
                // findRequestId joins it to any pending packet with app id "1" and the same
                // frequency. The first timer is booked at 60 seconds, and later firings use the
                // stored frequency through onSelect.
                int pushId = Integer.valueOf(row[0]).intValue();
                String protoHttp = row[1];
                int pushFreq = Integer.valueOf(row[2]).intValue();
                // 编造个请求, 塞进去
                int requestId = findRequestId(String.valueOf(1), pushFreq);
                DomNode pushPacket = DomNode.createByType(0x03E9);
                pushPacket.attributes[0] = GeneralUtils.intToBytes(pushId);
                pushPacket.attributes[1] = GeneralUtils.intToBytes(pushFreq);
                // Attribute 3 is set to 1, the same flag value handleRequest uses to persist a
                // push.
                pushPacket.attributes[3] = GeneralUtils.shortToBytes((short)1); // 非0
                pushPacket.attributes[7] = GeneralUtils.stringToBytes(String.valueOf(1));
                pushPacket.attributes[6] = GeneralUtils.stringToBytes(protoHttp);
                this.storePacket(requestId, pushPacket);
                this.scheduleRefresh(requestId, 60); // 最短刷新间隔
            }
        }
    }

    /** 暂存push请求数据到维护列表里 */
    private void storePacket(int requestId/*要刷新的请求ID*/, DomNode pushPacket/*要刷新的请求*/) {// 暂存push请求数据到维护列表里
        // Keyed by push id, so a push id is tied to only one request id at a time.
        int pushId = GeneralUtils.readInt(pushPacket.attributes[0], 0);
        Vector pendingPush = new Vector();
        pendingPush.addElement(String.valueOf(requestId));
        pendingPush.addElement(pushPacket);
        pendingPushes.put(String.valueOf(pushId), pendingPush);
    }

    /** 取已有的APPID, 找到就用已有的请求ID, 找不到就分配新的 */
    private int findRequestId(String appId, int pushFreq) {// 取已有的APPID, 找到就用已有的请求ID, 找不到就分配新的
        // Scans every pending packet; the first one with the same app id (attribute 7) and
        // frequency (attribute 1) lends its request id, so such packets share one timer and go out
        // together in onSelect. A null appId never matches and always gets a fresh id from
        // Scheduler.newId().
        String requestId = null;
        Enumeration keys = pendingPushes.keys();
        while (keys.hasMoreElements()) {
            String pushId = (String)keys.nextElement();
            Vector pendingPush = (Vector)pendingPushes.get(pushId);
            DomNode pushPacket = (DomNode)pendingPush.elementAt(1);
            String pushAppId = GeneralUtils.bytesToString(pushPacket.attributes[7]);
            int pushFreqThis = GeneralUtils.readInt(pushPacket.attributes[1], 0);
            if (appId != null && appId.equals(pushAppId) && pushFreq == pushFreqThis) { // 同APPID且同频率的, 沿用其请求ID
                requestId = (String)pendingPush.elementAt(0);
                break;
            }
        }
        int id = requestId != null ? Integer.valueOf(requestId).intValue() : Scheduler.newId();
        return id;
    }

    /** 服务器下某个push */
    public final void handleRequest(DomNode pushPacket) {
        // Only type 0x03E9 packets are treated as pushes; anything else is ignored.
        if (pushPacket.getTypeCode() != 0x03E9) { // 不是个Push包
            return;
        }

        try {
            int pushId = GeneralUtils.readInt(pushPacket.attributes[0], 0);
            String action = GeneralUtils.bytesToString(pushPacket.attributes[2]);
            // A "del" action drops the push from both the pending map and the saved list, then
            // rewrites the store. The timer is not cancelled here; when it fires, onSelect cancels
            // it if no other packet shares that request id.
            if (action.equalsIgnoreCase("del")) { // 服务器要删除这个推送
                this.pendingPushes.remove(String.valueOf(pushId));
                int pos = indexOfId(String.valueOf(pushId)); // 若本地有需要删除之
                if (pos >= 0) {
                    savedPushes.removeElementAt(pos);
                }
                saveSavedPushes();
                return;
            }

            String appId = GeneralUtils.bytesToString(pushPacket.attributes[7]);
            int pushFreq = GeneralUtils.readInt(pushPacket.attributes[1], 0);
            // 同APP的, 直接覆盖掉
            int requestId = findRequestId(appId, pushFreq);
            // 维护至维护列表
            storePacket(requestId, pushPacket);
            // 预约之
            this.scheduleRefresh(requestId, pushFreq);
            // A value of 1 in attribute 3 marks a push to keep across restarts. Example: push id 7
            // with frequency 300 already at position 2 is removed and reinserted at position 0 as
            // {"7", url, "300"}; an id not yet saved is appended.
            int refresh = GeneralUtils.readShort(pushPacket.attributes[3], 0);
            if (refresh == 1) { // 需要本地保存的, 写入本地列表
                String protoHttp = GeneralUtils.bytesToString(pushPacket.attributes[6]);
                String[] row = new String[3];
                row[0] = String.valueOf(pushId);
                row[1] = protoHttp != null ? protoHttp : ""; // 1 http协议串
                row[2] = String.valueOf(pushFreq); // 请求间隔
                int pos = indexOfId(row[0]); // 已有这个PUSHID的, 则替换掉, 并置于顶端
                if (pos != -1) {
                    savedPushes.removeElementAt(pos);
                    savedPushes.insertElementAt(row, 0);
                }
                else {
                    savedPushes.addElement(row); // 新的Push放后面
                }
                saveSavedPushes();
            }
        } catch (Exception e) {
            // Any exception is swallowed, leaving in place whatever steps already ran before it.
            ;
        }
    }

    /**
     * 预约下次刷新
     * @param requestId 要预约的刷新请求号
     * @param pushFreq 下次刷新的时间 - 秒
     */
    private boolean scheduleRefresh(int requestId/*要预约的刷新请求号*/, int pushFreq/*刷新频率*/) {// 预约下次刷新, 在TaskScheduler中定下定时任务
        // 不刷新了
        if (pushFreq <= 0) { // 删除已有的对此PUSH的预定
            // A frequency of zero or less cancels the timer for this request id and returns false.
            Scheduler.getInstance().cancel(requestId);
            return false;
        }
        else if (pushFreq < 60) { // 最短刷新间隔, 不小于60秒
            // Example: 30 seconds becomes 60, so the timer is set for 60000 ms; 300 seconds gives
            // 300000 ms.
            pushFreq = 60;
        }
        // pushFreq为秒, 转换时记得要换到毫秒, 1000
        Scheduler.getInstance().schedule(requestId, pushFreq * 1000, this);
        return true;
    }

    /** 把这些推送组成一个push请求发给服务器 */
    private void reportPush(Vector pushPackets/*要发出的Push请求*/) {// 汇报, 把这些推送组成一个push请求发给服务器
        Vector vPushReq = new Vector();
        String proHttp = null;
        String software = null;
        if (pushPackets == null || pushPackets.size() == 0) {
            return;
        }

        int pushCount = pushPackets.size();
        for (int i = 0; i < pushCount; i++)
        {
            DomNode pushPacket = (DomNode)pushPackets.elementAt(i);
            int appId = GeneralUtils.readInt(pushPacket.attributes[0], 0);

            // The URL comes from the first packet whose attribute 6 gives a non-null string; for
            // push ids 101 and 102, a null or empty one is replaced with the login name from
            // TrafficHelper.
            if (proHttp == null) // 只添加一个http串过去
            {
                proHttp = GeneralUtils.bytesToString(pushPacket.attributes[6]);
                if ((proHttp == null || proHttp.equals("")) && (appId == 101 || appId == 102)) { // 为空时, 这里传过去的是登录名
                    proHttp = TrafficHelper.getUserName();
                }
            }

            // The first non-null attribute 7 becomes the content type of the whole request.
            if (software == null) {
                software = GeneralUtils.bytesToString(pushPacket.attributes[7]);
            }

            // Each packet adds one 0x002B struct carrying its push id as wAppId; onResponse uses
            // the returned wAppId to find the pending entry again.
            JceStruct pushRequest = JceStruct.create((short)0x002B);
            pushRequest.setField("wAppId", new Integer(appId));
            vPushReq.addElement(pushRequest);
        }

        HttpRequest pushReq = new HttpRequest(proHttp);
        pushReq.setGzip(true);
        pushReq.putHeader("BrokerRequestType", "Push");
        // Sends back the last positive time the server returned, or 0 before any reply.
        pushReq.putHeader("iPushTime", String.valueOf(pushTime));
        pushReq.setContentType(software);

        pushReq.setRedirectUrl(NamedItem.nextId());
        // The struct list is attached as redirectChain, alongside a new id from NamedItem.nextId()
        // set as the redirect URL.
        pushReq.redirectChain = vPushReq; // 包体加入redirURL的chain成员

        if (pushSender != null) {
            pushSender.fetch(pushReq);
        }
    }

    // onSelect()作为定时器回调函数, 由TaskScheduler在预约时间到时触发
    public final void onSelect(int callId/*触发定时预约时的request id*/) {
        // Collects every pending packet on callId. nFreq ends as the frequency of the last match
        // in Hashtable order, which is the same for all matches because findRequestId only shares
        // request ids between packets of equal frequency.
        Vector vDomNode = new Vector();
        int nFreq = 0;
        Enumeration keys = pendingPushes.keys();
        DomNode request;
        while (keys.hasMoreElements()) {
            String pushId = (String)keys.nextElement();
            Vector pendingPush = (Vector)pendingPushes.get(pushId);
            int requestId = Integer.valueOf((String)pendingPush.elementAt(0)).intValue();
            if (callId == requestId) { // 找到此Request Id对应的DomNode
                request = (DomNode)pendingPush.elementAt(1);
                nFreq = GeneralUtils.readInt(request.attributes[1], 0);
                vDomNode.addElement(request);
            }
        }
        // Rescheduling happens before sending; if nothing matched, nFreq stays 0, so the timer is
        // cancelled and nothing is sent.
        scheduleRefresh(callId, nFreq); // 按当时的时间重新预约
        if (nFreq > 0) { // 预约了，才发出
            reportPush(vDomNode);
        }
    }

    /**
     * 处理push的返回包体
     */
    public final void onResponse(final JceStruct pushResponse/*push的返回包体*/) {
        if (pushResponse == null) {
            return;
        }

        // A positive server time replaces pushTime for the next request; zero or less keeps the
        // old one.
        int iTmp = (Integer)pushResponse.getField("iPushTime");
        if (iTmp > 0) { // 服务器返回的时间优先
            pushTime = iTmp;
        }

        Vector vPushRespContentList = (Vector)pushResponse.getField("vPushRespContentList");
        if (vPushRespContentList == null || vPushRespContentList.size() == 0) {
            return;
        }

        int nTmpCount = 0;
        int nTmpLen = vPushRespContentList.size();
        JceStruct pushResult;
        for (int i = 0; i < nTmpLen; i++) {
            pushResult = (JceStruct)vPushRespContentList.elementAt(i);
            short wStatusCode = (Short)pushResult.getField("wStatusCode");
            // A non-zero status returns at once, so counts from earlier items are not shown.
            if (wStatusCode != 0) { // Push返回失败
                return;
            }

            // push ok
            short wAppId = (Short)pushResult.getField("wAppId");
            short wWaitPushTime = (Short)pushResult.getField("wWaitPushTime");
            byte cType = (Byte)pushResult.getField("cType");
            byte[] vContent = (byte[])pushResult.getField("vContent");
            String sContent = GeneralUtils.decodeModifiedUtf(vContent);
            // 重新预约下次push
            Vector pendingPush = (Vector)pendingPushes.get(String.valueOf(wAppId));
            int requestId = Integer.valueOf((String)pendingPush.elementAt(0));
            // A positive wait replaces the timer booked in onSelect with the server's delay, still
            // clamped to at least 60 seconds.
            if (wWaitPushTime > 0) {
                this.scheduleRefresh(requestId, wWaitPushTime);
            }

            // 解析短响应体
            sContent = sContent.toLowerCase();
            switch (wAppId) {
            case 0x0065: { // 101
                int pos01 = sContent.indexOf("offlinemsgnum");
                int posEqual = sContent.indexOf("=");
                if (pos01 >= 0 && posEqual >= 0) {
                    String substr = sContent.substring(posEqual + 1);
                    nTmpCount += Integer.valueOf(substr);
                }
                break;
            }
            case 0x0066: { // 102
                int pos01 = sContent.indexOf("newmentionednum");
                int posEqual = sContent.indexOf("=");
                if (pos01 >= 0 && posEqual >= 0) {
                    String substr = sContent.substring(posEqual + 1);
                    nTmpCount += Integer.valueOf(substr);
                }
                break;
            }
            default:
                break;
            }
        }

        // Shows one notice for the total across all items, for 5000 ms; screens wider than 176
        // pixels get the full form.
        if (nTmpCount > 0) {
            // 宽屏用完整提示, 否则用简单提示
            if (MainCanvas.getInstance().getWidth() > 176) {
                MainCanvas.getInstance().showMessageFull(nTmpCount + "条新消息，刷新消息盒", 5000L, -1, -1, true, 1);
            }
            else {
                MainCanvas.getInstance().showMessageFor(nTmpCount + "条新消息，刷新消息盒", 5000L);
            }
        }
    }

    private static int indexOfId(String pushId) { // 在已保存的Push列表中根据ID找位置
        // An empty id never matches; otherwise the first row whose id equals pushId is returned,
        // or -1.
        if (pushId.length() == 0) {
            return -1;
        }

        for (int i = 0; i < savedPushes.size(); i++) {
            String[] item = (String[])savedPushes.elementAt(i);
            String _id = item[0];
            if (_id.equals(pushId)) { // equals 不可以用==
                return i;
            }
        }
        return -1;
    }

    private static boolean loadSavedPushes() {
        // Loads only once per run; later calls keep the in-memory list, which handleRequest edits
        // directly. Always returns true.
        if (savedPushes != null) {
            return true;
        }

        savedPushes = new Vector();
        Vector records = RecordStoreCache2.getInstance().loadRecordList((byte) 8);
        if (records.size() > 0) {
            try {
                for (int i = 0; i < records.size(); i++) {
                    byte[] bytes = (byte[])records.elementAt(i);
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    DataInputStream dis = new DataInputStream(bais);
                    // Each record holds three modified-UTF strings in the order saveSavedPushes
                    // writes them: id, URL, frequency.
                    String[] item = new String[3];
                    item[0] = dis.readUTF(); // id
                    item[1] = dis.readUTF(); // http串
                    item[2] = dis.readUTF(); // frequence
                    savedPushes.addElement(item);
                    dis.close();
                    bais.close();
                }
            } catch (Exception e) {
                ;
            }
        }
        return true;
    }

    private static void saveSavedPushes() {
        // Rewrites the whole list on each call: each row becomes one record of three writeUTF
        // strings, handed to record store 8 in list order, so a row moved to the front by
        // handleRequest is written first.
        int savedCount = savedPushes.size();
        try {
            Vector vRecord = new Vector();
            for (int i = 0; i < savedCount; i++){
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                String[] item = (String[])savedPushes.elementAt(i);
                dos.writeUTF(item[0]);
                dos.writeUTF(item[1]);
                dos.writeUTF(item[2]);
                baos.flush();
                dos.close();
                baos.close();
                vRecord.addElement(baos.toByteArray());
            }
            RecordStoreCache2.getInstance().saveRecords((byte) 8, vRecord);
        } catch (Exception e) {
            ;
        }
    }
}
