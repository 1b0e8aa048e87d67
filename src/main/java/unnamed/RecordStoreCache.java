/*
 * Keeps cache entries as records of a MIDP record store and tracks how many bytes may still be
 * used in the inherited count. Both constructors delete any store left under the name and then
 * open a new empty one, so each instance starts empty. Entries are written with addRecord, read
 * back by record id and deleted, with each store call serialized on lock. Deleting an entry wakes
 * any thread waiting on waitLock, and onCleared deletes the store without reopening it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreCache extends ResourceCache {
  private String storeName = "cache";
  private RecordStore store = null;
  /**
   * Empty arrays used only as monitors.
   */
  private Object waitLock = new int[0];
  private Object lock = new int[0];

  public RecordStoreCache() {
    this.closeStore();
    this.onIdle();
  }

  public RecordStoreCache(String storeName) {
    this.storeName = storeName;
    this.closeStore();
    this.onIdle();
  }

  /**
   * Opens the store, creating it if missing, and refreshes count. Failures are ignored, leaving
   * the store field as it was.
   */
  public final void onIdle() {
    Object lock;
    synchronized (lock = this.lock) {
      try {
        this.store = RecordStore2.openStore(this.storeName, true);
        this.updateAvailable();
      } catch (Exception ex) {}
    }
  }

  // closes the record store and deletes it
  private void closeStore() {
    Object lock;
    synchronized (lock = this.lock) {
      try {
        if (this.store != null)
          this.store.closeRecordStore();
      } catch (Exception ex) {}

      RecordStore2.deleteStore(this.storeName);
    }
  }

  public final int getCount() {
    this.updateAvailable();
    return super.count;
  }

  /**
   * Writes the task into a new record and returns its record id. Returns -1 when count is not
   * positive, the store is not open or writing fails.
   */
  protected final int loadEntry(PushTask task) {
    if (this.getCount() <= 0) return -1;
    int res = -1;
    if (this.store != null) {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);

      try {
        task.write(dataStream);
        dataStream.flush();
        byte[] data = byteStream.toByteArray();
        Object lock = null;
        synchronized (lock = this.lock) {
          res = this.store.addRecord(data, 0, data.length);
        }

        this.updateAvailable();
      } catch (Exception ex) {}
    }

    return res;
  }

  protected final boolean isValid(PushTask task) {
    // Reads the record whose id is task.index back into task. Returns false on a negative index,
    // no store or any read failure.
    if (task != null && task.index >= 0) {
      try {
        if (this.store == null)
          return false;
        else {
          byte[] data;
          Object lock;
          synchronized (lock = this.lock) {
            data = this.store.getRecord(task.index);
          }

          ByteArrayInputStream byteStream =
              new ByteArrayInputStream(data);
          DataInputStream dataStream = new DataInputStream(byteStream);
          task.read(dataStream);
          return true;
        }
      } catch (Exception ex) {
        return false;
      }
    } else return false;
  }

  protected final void disposeEntry(PushTask task) {
    try {
      if (task == null || task.index < 0)
        return;
      if (this.store == null)
        return;
      Object lock;
      synchronized (lock = this.lock) {
        this.store.deleteRecord(task.index);
      }
      this.updateAvailable();
      Object nullLock = null;
      // Wakes any thread waiting on waitLock once the record is gone.
      synchronized (nullLock = this.waitLock) {
        this.waitLock.notifyAll();
      }
    } catch (Exception ex) {}
  }

  private void updateAvailable() {
    try {
      Object lock;
      synchronized (lock = this.lock) {
        // 50k limit
        super.count = Math.max(0, this.store.getSizeAvailable() - 51200);
      }
    } catch (Exception ex) {
      super.count = 0;
    }
  }

  public final void onCleared() {
    this.closeStore();
  }
}
