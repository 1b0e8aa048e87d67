package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * JCE 结构体基类
 * <p>子类 (RequestPacket) 覆盖 writeTo/readFrom; 无字段表时作为 UniAttribute:
 * 在 tag 0 写一个 map&lt;名字, map&lt;类名, 结构体数据&gt;&gt; (UniPacket 通过 super 使用).
 * 由 create(结构号) 建的通用结构体按下面的字段表编解码, 字段以名字存取.</p>
 */
public class JceStruct {
    // 结构号 类名 字段名:类型 ... (tag 为字段的位置, 从 0 起)
    // 类型: b byte, s short, i int, l long, S string, B byte[], L list<string>, M map<string,string>,
    //       数字 = 该结构号的结构体, *数字 = 该结构号的结构体 list
    private static final String[] SCHEMAS = {
        "30 MTT.Req sURL:S sMethod:S mHeader:M vBody:B cType:b vURL:L vPushReq:*43 sGUID:S sQUA:S sCookie:S sReferer:S",
        "31 MTT.BookMark bType:b iID:i iParentId:i sTitle:S sUrl:S",
        "32 MTT.BookMarkList vBookMark:*31",
        "33 MTT.Rsp iRspContentLen:i cDirectWap:b stPushResp:47 stSecurityResp:50 sPageEncodeName:S",
        "34 MTT.Ctn cContentType:b sHttpHeader:S iContentDataLen:i sURL:S wImgCacheFNV:s",
        "35 MTT.SyncReq sGUID:S sQUA:S lRecvBytes:l lSentBytes:l lUseTime:l",
        "36 MTT.SyncRsp sGUID:S sAuth:S vSearchName:L vSearchUrl:L vProxyUrl:L vTrustedHost:L mUrl:M vKeyword:L sUpdateUrl:S cForceUpdate:b sUpdateText:S",
        "43 MTT.PushReq wAppId:s",
        "47 MTT.BrokerPushResponse iPushTime:i vPushRespContentList:*48",
        "48 MTT.PushRespContent wStatusCode:s wAppId:s wWaitPushTime:s cType:b vContent:B",
        "50 MTT.BrokerSecurityResponse sURL:S cLevel:b sMsg:S"
    };

    short id; // 结构号, 0 为非通用结构
    private String className;
    private String[] names;
    private String[] types;
    private Object[] values;

    protected String encoding = "UTF-8";
    private Hashtable attributes = new Hashtable();

    /** 按结构号新建一个通用结构体, 字段为缺省值 */
    public static JceStruct create(short id) {
        JceStruct struct = new JceStruct();
        String prefix = id + " ";
        for (int i = 0; i < SCHEMAS.length; i++) {
            if (SCHEMAS[i].startsWith(prefix)) {
                String[] words = GeneralUtils.splitBy(SCHEMAS[i], " ");
                int count = words.length - 2;
                struct.id = id;
                struct.className = words[1];
                struct.names = new String[count];
                struct.types = new String[count];
                struct.values = new Object[count];
                for (int j = 0; j < count; j++) {
                    int colon = words[j + 2].indexOf(':');
                    struct.names[j] = words[j + 2].substring(0, colon);
                    struct.types[j] = words[j + 2].substring(colon + 1);
                    struct.values[j] = struct.newValue(j, false);
                }
                break;
            }
        }
        return struct;
    }

    // 字段的缺省值, 或读取时用的原型
    private Object newValue(int index, boolean proto) {
        String type = this.types[index];
        switch (type.charAt(0)) {
        case 'b': return new Byte((byte) 0);
        case 's': return new Short((short) 0);
        case 'i': return new Integer(0);
        case 'l': return new Long(0L);
        case 'S': return "";
        case 'B': return new byte[0];
        case 'M': {
            Hashtable map = new Hashtable();
            if (proto) {
                map.put("", "");
            }
            return map;
        }
        case 'L': {
            Vector list = new Vector();
            if (proto) {
                list.addElement("");
            }
            return list;
        }
        case '*': {
            Vector list = new Vector();
            if (proto) {
                list.addElement(create(Short.parseShort(type.substring(1))));
            }
            return list;
        }
        default:
            return proto ? create(Short.parseShort(type)) : null;
        }
    }

    private int indexOf(String name) {
        if (this.names != null) {
            for (int i = 0; i < this.names.length; i++) {
                if (this.names[i].equals(name)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public Object getField(String name) {
        int i = indexOf(name);
        return i < 0 ? null : this.values[i];
    }

    public void setField(String name, Object value) {
        int i = indexOf(name);
        if (i >= 0) {
            this.values[i] = value;
        }
    }

    public String getClassName() {
        return this.className;
    }

    public void writeTo(ByteSink os) throws IOException {
        if (this.names == null) {
            os.write(this.attributes, 0);
            return;
        }
        for (int i = 0; i < this.values.length; i++) {
            if (this.values[i] != null) {
                os.write(this.values[i], i);
            }
        }
    }

    public void readFrom(ByteSource is) throws IOException {
        if (this.names == null) {
            Hashtable inner = new Hashtable(1);
            inner.put("", new byte[0]);
            Hashtable proto = new Hashtable(1);
            proto.put("", inner);
            this.attributes = (Hashtable) is.readMap(proto, 0, false);
            if (this.attributes == proto) {
                this.attributes = new Hashtable();
            }
            return;
        }
        for (int i = 0; i < this.values.length; i++) {
            Object proto = newValue(i, true);
            Object value = is.read(proto, i, false);
            if (value != proto) {
                this.values[i] = value;
            }
        }
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /** 以名字放入一个结构体 */
    public void put(String name, JceStruct struct) throws IOException {
        ByteSink os = new ByteSink();
        os.setEncoding(this.encoding);
        os.write(struct, 0);
        Hashtable inner = new Hashtable(1);
        inner.put(struct.getClassName(), os.toByteArray());
        this.attributes.put(name, inner);
    }

    /** 按原型取出以名字放入的结构体, 没有时为 null (类名不检查) */
    public Object getStruct(Object proto, String name) {
        Hashtable inner = (Hashtable) this.attributes.get(name);
        if (inner == null || inner.isEmpty()) {
            return null;
        }
        ByteSource is = new ByteSource((byte[]) inner.elements().nextElement());
        is.setEncoding(this.encoding);
        return is.read(proto, 0, true);
    }
}
