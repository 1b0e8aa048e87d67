/*
 * Tracks one file download: its target path, byte counts and status, and writes received chunks to
 * a file on the device. open opens or creates baseDir plus fileName and keeps the connection and
 * output stream in fields that write, resume and closeStreams share, so write depends on an
 * earlier successful open. Failures in these methods set status 4. serialize and deserialize store
 * a task as length-prefixed UTF-8 strings and 4-byte ints, and draw renders it as a progress row
 * with a status icon.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DownloadTask {
   public String fileName = "";
   public int flags = 0;
   public String url = "";
   public int downloaded = 0;
   public int total = 0;
   /**
    * Status codes as used by draw and getStatusText: 0 waiting, 1 downloading, 2 paused, 3
    * complete, and 4 is set by every caught failure below; -1 and -2 are drawn with the header row
    * height.
    */
   public int status = 0;
   public int priority = 0;
   public String label = "";
   public String method = "GET";
   /**
    * Directory the file is created in; open adds a trailing slash when it is missing.
    */
   public String baseDir = "file:///e:/";
   public boolean resumable = true;
   public String note = "";
   private Folder folder;
   private FileConnection connection = null;
   private DataOutputStream outputStream = null;

   public DownloadTask(Folder folder) {
      this.folder = folder;
   }

   public final void draw(Graphics g, int y, int index, boolean selected, boolean highlighted) {
      Image iconImage = null;
      int iconIndex = 0;
      // Each known status picks its own icon; any other status keeps index 0, the same icon as a
      // completed task.
      if (this.status == 0) {
         iconIndex = 4;
      } else if (this.status == 1) {
         iconIndex = 1;
      } else if (this.status == 2) {
         iconIndex = 3;
      } else if (this.status == 3) {
         iconIndex = 0;
      } else if (this.status == 4) {
         iconIndex = 2;
      }

      // Without an icon array, iconImage stays null when the row is drawn.
      if (this.folder.icons != null) {
         iconImage = this.folder.icons[iconIndex];
      }

      int rowHeight = FileListView.itemHeight2;
      if (this.status == -2 || this.status == -1) {
         rowHeight = FileListView.headerHeight;
      }

      WidgetRenderer.drawProgressItem(g, this.fileName, this.downloaded, this.total, selected, y, index, rowHeight, iconImage, this);
   }

   public final void open() {
      if (!this.baseDir.endsWith("/")) {
         this.baseDir = this.baseDir + "/";
      }

      try {
         this.connection = (FileConnection)Connector.open(this.baseDir + this.fileName);
         // Creating a missing file first lets openDataOutputStream work on a new path.
         if (!this.connection.exists()) {
            this.connection.create();
         }

         this.outputStream = this.connection.openDataOutputStream();
      } catch (Exception e) {
         // closeStreams clears both fields, so a later resume sees no open streams and tries
         // again.
         this.status = 4;
         this.closeStreams();
         e.printStackTrace();
      }
   }

   public final void write(byte[] bb) {
      try {
         if (this.outputStream != null) {
            this.outputStream.write(bb, 0, bb.length);
            // downloaded counts only bytes actually handed to the stream; isComplete compares it
            // with total.
            this.downloaded += bb.length;
         } else {
            // Writing before open, or after a failed open, ends here and marks the task failed.
            throw new IOException("dos == null,can't write");
         }
      } catch (Exception e) {
         this.status = 4;
         e.printStackTrace();
      }
   }

   public final void resume() {
      // Only tasks with positive flags are resumed, and a task whose streams are still open is
      // left alone.
      if (this.flags > 0) {
         if (this.connection != null && this.outputStream != null) {
            return;
         }

         // Any half-open connection is dropped before reopening.
         this.closeStreams();
         this.open();
         // When bytes were already recorded, the file's current contents are read back through the
         // same connection in 2048-byte chunks and passed to the output stream.
         if (this.downloaded > 0) {
            // A failed open has already cleared the connection and set status 4.
            if (this.connection == null) {
               return;
            }

            DataInputStream inputStream = null;

            try {
               try {
                  inputStream = this.connection.openDataInputStream();
                  byte[] buffer = new byte[2048];

                  int b;
                  while((b = inputStream.read(buffer, 0, buffer.length)) >= 0) {
                     this.outputStream.write(buffer, 0, b);
                  }
               } catch (IOException e) {
                  this.status = 4;
                  this.closeStreams();
                  e.printStackTrace();
               }
            } finally {
               // The input stream is closed whether or not the copy failed.
               if (inputStream != null) {
                  try {
                     inputStream.close();
                  } catch (IOException e) {
                     e.printStackTrace();
                  }
               }

            }

         }
      }
   }

   public final boolean isComplete() {
      // A task whose total is still 0 counts as complete at once.
      if (this.downloaded >= this.total) {
         return true;
      } else {
         return false;
      }
   }

   public final void closeStreams() {
      try {
         // Both fields are nulled in the finally even when a close throws, so later calls always
         // see a closed task.
         if (this.outputStream != null) {
            this.outputStream.close();
         }

         if (this.connection != null) {
            ((Connection)this.connection).close();
         }
      } catch (IOException e) {
         this.status = 4;
         e.printStackTrace();
      } finally {
         this.outputStream = null;
         this.connection = null;
      }
   }

   public final byte[] serialize() {
      // Record layout: fileName and url (each a 4-byte length then UTF-8 bytes), downloaded,
      // total, status, flags, then baseDir the same way; label, note, method, priority and
      // resumable are not stored.
      ByteBuilder data = new ByteBuilder();
      writeString(this.fileName, data);
      writeString(this.url, data);
      writeInt(this.downloaded, data);
      writeInt(this.total, data);
      // Waiting (0) or downloading (1) tasks are stored as paused (2), so a restored task does not
      // appear active; every other status is kept as is.
      if (this.status != 1 && this.status != 0) {
         writeInt(this.status, data);
      } else {
         writeInt(2, data);
      }

      writeInt(this.flags, data);
      writeString(this.baseDir, data);
      return data.toByteArray();
   }

   /**
    * Reads the fields in the order serialize writes them and returns the offset just past this
    * record, so several records can be read back to back from one array.
    */
   public final int deserialize(byte[] data, int offset) {
      int length = GeneralUtils.readInt(data, offset);
      offset += 4;
      this.fileName = readString(offset, length, data);
      offset += length;
      length = GeneralUtils.readInt(data, offset);
      offset += 4;
      this.url = readString(offset, length, data);
      offset += length;
      this.downloaded = GeneralUtils.readInt(data, offset);
      offset += 4;
      this.total = GeneralUtils.readInt(data, offset);
      offset += 4;
      this.status = GeneralUtils.readInt(data, offset);
      offset += 4;
      this.flags = GeneralUtils.readInt(data, offset);
      offset += 4;
      length = GeneralUtils.readInt(data, offset);
      offset += 4;
      this.baseDir = readString(offset, length, data);
      return offset + length;
   }

   private static void writeInt(int n, ByteBuilder builder) {
      byte[] data = ByteBuilder.intToBytes(n);
      builder.append(data);
   }

   private static void writeString(String str, ByteBuilder builder) {
      byte[] data;
      // The length prefix is the UTF-8 byte count, not the character count, which is what
      // readString copies back.
      int len = (data = GeneralUtils.encodeUtf8(str)).length;
      byte[] lenBytes = ByteBuilder.intToBytes(len);
      builder.append(lenBytes);
      builder.append(data);
   }

   private static String readString(int offset, int length, byte[] data) {
      // The slice is copied out first so decoding can start at index 0.
      byte[] tmp = new byte[length];
      System.arraycopy(data, offset, tmp, 0, length);
      return GeneralUtils.readUtfFromBytes(tmp, 0, length);
   }

   public final String toString() {
      return "downloadBytes = " + this.downloaded + " totalBytes = " + this.total + " status = " + this.status;
   }

   public final String getStatusText() {
      // The labels read completed, pause, wait and loading; any other status, including 4, shows
      // Loss.
      return this.status == 3 ? "Завершено" : (this.status == 2 ? "Пауза" : (this.status == 0 ? "Ждите" : (this.status == 1 ? "Загрузка" : "Loss")));
   }
}
