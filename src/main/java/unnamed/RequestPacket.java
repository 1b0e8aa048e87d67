/*
 * Request envelope in JCE tagged form. writeTo emits ten fields under tags 1 to 10, and readFrom
 * reads them back under the same tags, all marked required, so the two methods must stay in step.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public final class RequestPacket extends JceStruct {
   public short version;
   private byte packetType;
   private int requestId;
   public int messageType;
   public String servantName = "";
   public String funcName = "";
   public byte[] buffer;
   private int timeout;
   private Hashtable context;
   private Hashtable status;

   public final void writeTo(ByteSink os) throws IOException {
      os.write(this.version, 1);
      os.write(this.packetType, 2);
      os.write(this.requestId, 3);
      os.write(this.messageType, 4);
      os.write(this.servantName, 5);
      os.write(this.funcName, 6);
      os.write(this.buffer, 7);
      os.write(this.timeout, 8);
      os.write(this.context, 9);
      os.write(this.status, 10);
   }

   public final void readFrom(ByteSource source) throws IOException {
      this.version = source.read(this.version, 1, true);
      this.packetType = source.read(this.packetType, 2, true);
      this.requestId = source.read(this.requestId, 3, true);
      this.messageType = source.read(this.messageType, 4, true);
      this.servantName = source.read(this.servantName, 5, true);
      this.funcName = source.read(this.funcName, 6, true);
      this.buffer = source.readBytes(7, true);
      this.timeout = source.read(this.timeout, 8, true);
      // Each map is seeded with one empty-string entry before it is handed to readMap, and the
      // field then takes the map that readMap returns.
      this.context = new Hashtable();
      this.context.put("", "");
      this.context = (Hashtable)source.readMap(this.context, 9, true);
      this.status = new Hashtable();
      this.status.put("", "");
      this.status = (Hashtable)source.readMap(this.status, 10, true);
   }

   /**
    * Fully qualified struct name that this type reports.
    */
   public final String getStructName() {
      return "com.qq.taf.RequestPacket";
   }
}
