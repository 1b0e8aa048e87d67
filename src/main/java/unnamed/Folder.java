package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// The download tasks (newest first) and the folder downloads are saved to.
// The list is kept in db3 under 65540, one DownloadTask.serialize() after another.
public final class Folder {

    private static Folder instance;

    private static String baseDir;

    public Vector tasks = new Vector();

    // State icons, by the icon index DownloadTask.draw() picks
    public Image[] icons;

    private boolean loaded;

    public static synchronized Folder getInstance() {
        if (instance == null) {
            instance = new Folder();
            instance.load();
        }
        return instance;
    }

    // The folder chosen last, else the memory card, else e:/
    public static String getBaseDir() {
        if (baseDir == null) {
            Folder folder = getInstance();
            if (folder.tasks.size() > 0) {
                baseDir = ((DownloadTask) folder.tasks.elementAt(0)).baseDir;
            } else if (FileUtil.memoryCardRoot != null) {
                baseDir = FileUtil.memoryCardRoot;
            } else {
                baseDir = "file:///e:/";
            }
        }
        return baseDir;
    }

    // Remembers the folder the user chose for the next download
    public static void openFolder(String dir) {
        if (dir != null && dir.length() > 0) {
            baseDir = dir;
        }
    }

    public final int getCount() {
        return this.tasks.size();
    }

    public final boolean exists(String url) {
        for (int i = 0; i < this.tasks.size(); i++) {
            if (((DownloadTask) this.tasks.elementAt(i)).url.equals(url)) {
                return true;
            }
        }
        return false;
    }

    // Writes the task list
    public final synchronized void flush() {
        ByteBuilder data = new ByteBuilder();
        for (int i = 0; i < this.tasks.size(); i++) {
            data.append(((DownloadTask) this.tasks.elementAt(i)).serialize());
        }
        if (this.tasks.size() == 0) {
            RecordStoreCache2.getDb3().remove(65540);
        } else {
            RecordStoreCache2.getDb3().writeBytes(65540, data.toByteArray(), true);
        }
    }

    // Reads the task list once, and the icons
    public final synchronized void load() {
        if (!this.loaded) {
            this.loaded = true;
            byte[] data = RecordStoreCache2.getDb3().getData(65540);
            int offset = 0;
            try {
                while (data != null && offset < data.length) {
                    DownloadTask task = new DownloadTask(this);
                    offset = task.deserialize(data, offset);
                    this.tasks.addElement(task);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.icons == null) {
            this.icons = new Image[5];
            for (int i = 0; i < 5; i++) {
                this.icons[i] = WidgetRenderer.loadScaledImage("/download.png", i, 0, 16, 16);
            }
        }
    }

    // Writes the list and lets the icons go (the download tab is left)
    public final void save() {
        flush();
        this.icons = null;
    }

    // At exit: closes the files being written and writes the list
    public final void cleanup() {
        for (int i = 0; i < this.tasks.size(); i++) {
            ((DownloadTask) this.tasks.elementAt(i)).closeStreams();
        }
        flush();
    }
}
