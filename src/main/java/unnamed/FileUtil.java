package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

// JSR-75 FileConnection wrapper. At most four handles can be open at once;
// close handles via closeHandle() when done.
public final class FileUtil {

    // Handle state
    private static int nextHandleId = 0;
    /**
     * The initial capacity of 4 matches the open-handle limit checked in isNewHandleAllowed.
     */
    private static Vector openHandles = new Vector(4);
    /**
     * Null when the platform does not define this property.
     */
    public static String memoryCardRoot = System.getProperty("fileconn.dir.memorycard");

    public static boolean isFileConnectionSupported() {
        // The property is defined only where the JSR-75 FileConnection API is present.
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    // Open a FileConnection at (dirPath + name), creating the file (or the directory
    // when name is empty) if it is missing.
    // Returns handle ID (>0) or -1 on failure. hm is a Connector access mode.
    public static int openOrCreate(String name, String dirPath, int hm) {
        // Refused when four handles are already open, when this URL already has a handle, or when
        // both name and dirPath are empty.
        if (!isNewHandleAllowed(name, dirPath)) {
            return -1;
        }
        String url = buildUrl(name, dirPath);
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(url, hm);
            if (!fc.exists()) {
                // An empty name means the URL names the directory itself, so a directory is
                // created instead of a file.
                if (name == null || name.equals("")) {
                    fc.mkdir();
                } else {
                    fc.create();
                }
            }
        } catch (Exception e) {
            // A failed open or create is closed here and gets no handle, so nothing is left
            // holding a connection.
            if (fc != null) {
                try { fc.close(); } catch (Exception e2) {}
            }
            fc = null;
        }
        if (fc != null) {
            // Ids start at 1 and only increase, so they are never reused and never collide with
            // the -1 failure value.
            nextHandleId++;
            FileHandle h = new FileHandle(nextHandleId, url, fc);
            openHandles.addElement(h);
            return h.id;
        }
        return -1;
    }

    private static boolean isNewHandleAllowed(String name, String dirPath) {
        String url = buildUrl(name, dirPath);
        if (name.length() == 0 && dirPath.length() == 0) {
            return false;
        }
        if (openHandles.size() >= 4) {
            return false;
        }
        for (int i = 0; i < openHandles.size(); i++) {
            FileHandle fh = (FileHandle) openHandles.elementAt(i);
            // Only one handle per URL, so two handles can never share a file.
            if (fh.path.equals(url)) {
                return false;
            }
        }
        return true;
    }

    // Open an existing file with the given Connector access mode.
    // Returns handle ID or -1 if the file does not exist or cannot be opened.
    public static int openExisting(String name, String dirPath, int hm) {
        if (!isNewHandleAllowed(name, dirPath)) {
            return -1;
        }
        String url = buildUrl(name, dirPath);
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(url, hm);
            if (!fc.exists()) {
                fc.close();
                fc = null;
            }
        } catch (Exception e) {
            if (fc != null) {
                try { fc.close(); } catch (Exception e2) {}
            }
            fc = null;
        }
        if (fc != null) {
            nextHandleId++;
            FileHandle h = new FileHandle(nextHandleId, url, fc);
            openHandles.addElement(h);
            return h.id;
        }
        return -1;
    }

    // Opens an input stream over the file for the given handle id. Returns null on failure.
    public static DataInputStream openInputStream(int handleId) {
        // -1 is the failure result of the open methods and never a real id.
        if (handleId == -1) {
            return null;
        }
        for (int i = 0; i < openHandles.size(); i++) {
            FileHandle fh = (FileHandle) openHandles.elementAt(i);
            if (fh.id == handleId) {
                return fh.openStream();
            }
        }
        return null;
    }

    // Returns the byte size of the file for the given handle id. Returns -1 on failure.
    public static long getFileSize(int handleId) {
        if (handleId == -1) {
            return -1L;
        }
        for (int i = 0; i < openHandles.size(); i++) {
            FileHandle fh = (FileHandle) openHandles.elementAt(i);
            if (fh.id == handleId) {
                try {
                    // Errors are reported as -1, the same as an unknown id.
                    return fh.connection.fileSize();
                } catch (IOException e) {
                    return -1L;
                }
            }
        }
        return -1L;
    }

    // Close all streams and connection for the given handle, and remove it from the list.
    public static void closeHandle(int handleId) {
        for (int i = 0; i < openHandles.size(); i++) {
            FileHandle fh = (FileHandle) openHandles.elementAt(i);
            if (fh.id == handleId) {
                // The stream is closed before its connection. An unknown id does nothing.
                if (fh.stream != null) {
                    try { fh.stream.close(); } catch (IOException e) {}
                    fh.stream = null;
                }
                if (fh.connection != null) {
                    try { fh.connection.close(); } catch (IOException e) {}
                    fh.connection = null;
                }
                // Removing the entry frees a slot under the four-handle limit.
                openHandles.removeElementAt(i);
                return;
            }
        }
    }

    // List files in the given directory path. Pass "" to list filesystem roots.
    // Opens a temporary READ connection to query; always closes it after.
    public static Enumeration listFiles(String dirPath, boolean hidden) {
        if (dirPath.equals("")) {
            // Roots come from the registry, so no connection is opened.
            return FileSystemRegistry.listRoots();
        }
        FileConnection fc = null;
        String url = buildUrl("", dirPath);
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ);
            // Entries are plain strings, and directory names end with '/'.
            Enumeration e = fc.list("*", true);
            // Cleared so the finally block does not close it again.
            fc.close();
            fc = null;
            return e;
        } catch (Exception e) {
            return null;
        } finally {
            if (fc != null) {
                try { fc.close(); } catch (IOException e) {}
            }
        }
    }

    // Build an absolute file:/// URL for (dirPath + fileName).
    public static String buildUrl(String name, String dirPath) {
        if (name == null) {
            name = "";
        }
        if (dirPath == null) {
            dirPath = "";
        }
        String url = dirPath + name;
        if (!url.startsWith("file:///")) {
            url = "file:///" + url;
        }
        return url;
    }

    // Delete the file at (dirPath + fileName). Returns true on success.
    public static boolean deleteFile(String name, String dirPath) {
        String url = buildUrl(name, dirPath);
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(url);
            // A missing file still counts as a successful delete.
            if (fc.exists()) {
                fc.delete();
            }
            fc.close();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (fc != null) {
                try { fc.close(); } catch (IOException e) {}
            }
        }
    }

    // Read all bytes from an InputStream, growing the buffer as needed.
    public static byte[] readAll(InputStream is) throws IOException {
        int total = 0;
        byte[] buf = null;
        int read;
        do {
            if (buf == null) {
                buf = new byte[128];
            } else if (total == buf.length) {
                // The buffer doubles (128, 256, 512...) before each full read, so the requested
                // length is never zero. The loop stops only when read returns 0 or -1.
                byte[] tmp = new byte[buf.length << 1];
                System.arraycopy(buf, 0, tmp, 0, buf.length);
                buf = tmp;
            }
            read = is.read(buf, total, buf.length - total);
            if (read > 0) {
                total += read;
            }
        } while (read > 0);
        // Trimmed to the exact length. An empty stream gives a zero-length array.
        byte[] result = new byte[total];
        System.arraycopy(buf, 0, result, 0, total);
        return result;
    }

    // Rename the file at (dirPath + fileName) to newName.
    // Tries the rename up to six times.
    public static boolean renameFile(String name, String dirPath, String newName) {
        String url = buildUrl(name, dirPath);
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(url);
            if (!fc.exists()) {
                return false;
            }
            boolean success = false;
            // Attempts 0 to 5, six in all, stopping at the first success. Each failure is
            // swallowed.
            for (int attempt = 0; attempt <= 5 && !success; attempt++) {
                try {
                    fc.rename(newName);
                    success = true;
                } catch (Exception e) {}
            }
            fc.close();
            return success;
        } catch (Exception e) {
            return false;
        } finally {
            if (fc != null) {
                try { fc.close(); } catch (IOException e) {}
            }
        }
    }

    // Return true if a file or directory exists at (dirPath + fileName).
    public static boolean fileExists(String name, String dirPath) {
        String url = buildUrl(name, dirPath);
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ);
            if (fc.exists()) {
                fc.close();
                return true;
            }
        } catch (Exception e) {
        } finally {
            if (fc != null) {
                try { fc.close(); } catch (IOException e) {}
            }
        }
        return false;
    }

    // Extract the file name from a full path by taking the portion after the last '/'.
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int lastSlash = path.lastIndexOf(47);
        return path.substring(lastSlash + 1, path.length());
    }

    // Extract the directory part of a full path by taking everything up to and including
    // the last '/', then stripping the "file:///" scheme prefix.
    public static String getParentPath(String path) {
        if (path == null) {
            return "";
        }
        int lastSlash = path.lastIndexOf(47);
        String parent = path.substring(0, lastSlash + 1);
        return parent.substring("file:///".length(), parent.length());
    }

    // Split a file name into [name-without-extension, extension-lowercase].
    // If there is no dot, returns [name, ""].
    public static String[] splitExtension(String name) {
        String[] result = new String[2];
        // 46 is '.'. Requiring dotIdx > 0 means ".cfg" has no extension. E.g. "Song.MP3" gives
        // ["Song", "mp3"] and "a." gives ["a", ""].
        int dotIdx = name.lastIndexOf(46);
        if (dotIdx > 0) {
            result[0] = name.substring(0, dotIdx);
            if (dotIdx + 1 < name.length()) {
                result[1] = name.substring(dotIdx + 1);
            } else {
                result[1] = "";
            }
        } else {
            result[0] = name;
            result[1] = "";
        }
        result[1] = result[1].toLowerCase();
        return result;
    }

    // Return false if the name is blank or contains characters illegal in file names.
    public static boolean isValidFileName(String name) {
        // Whitespace-only names are rejected as well.
        if (name == null || name.trim().equals("")) {
            return false;
        }
        // Nine characters: < > \ / : * ? | and the double quote.
        String illegal = "<>\\/:*?|\"";
        char[] badChars = illegal.toCharArray();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            for (int j = 0; j < badChars.length; j++) {
                if (c == badChars[j]) {
                    return false;
                }
            }
        }
        return true;
    }

    // Return a name in (dirPath + name) that does not yet exist, appending
    // an incrementing (N) suffix before the extension if there is a collision.
    // On platform 1, .jar/.jad extensions are replaced with _jar/_jad.
    public static String uniqueFileName(String dirPath, String name) {
        String[] parts = splitExtension(name);
        String base = parts[0];
        String ext = parts[1];
        int suffix = 1;
        Vector existing = new Vector();
        Enumeration e = listFiles(dirPath, true);
        if (e != null) {
            while (e.hasMoreElements()) {
                existing.addElement((String) e.nextElement());
            }
        }
        String dot = ".";
        // On platform 1 the name is rewritten even when nothing collides, e.g. "x.jar" becomes
        // "x_jar".
        if (DeviceInfo.getPlatformId() == 1 && ("jar".equals(ext) || "jad".equals(ext))) {
            dot = "_";
            name = base + dot + ext;
        }
        for (int i = 0; i < existing.size(); i++) {
            if (name.equalsIgnoreCase((String) existing.elementAt(i))) {
                name = base + "(" + suffix + ")" + dot + ext;
                suffix++;
                // The scan restarts after each rename so the new name is checked against every
                // entry, case-insensitively. E.g. with "a.txt" and "a(1).txt" present, "a.txt"
                // becomes "a(2).txt".
                i = -1;
            }
        }
        return name;
    }

    // Check whether writing a file of totalSize bytes at (dirPath + fileName) is possible.
    // Returns a status code: 5 no FileConnection API, 4 directory missing or error,
    // 3 not enough free space, 6 access denied, 2 or 0 writable.
    public static int prepareWrite(String name, String dirPath, long totalSize) {
        if (!isFileConnectionSupported()) {
            return 5;
        }
        String dirUrl = buildUrl("", dirPath);
        FileConnection fc = null;
        int result = 0;
        try {
            fc = (FileConnection) Connector.open(dirUrl, Connector.READ);
            if (!fc.exists()) {
                result = 4;
            } else if (totalSize + 524288L > fc.availableSize()) {
                result = 3;
            } else {
                try {
                    // If this succeeds, result 2 skips the write probe. Any exception leaves
                    // result 0, which runs the probe.
                    fc.setFileConnection(name);
                    result = 2;
                } catch (Exception e) {
                    result = 0;
                    e.printStackTrace();
                }
            }
        } catch (SecurityException e) {
            // SecurityException is caught before the general case so that denied access maps to 6,
            // not 4.
            result = 6;
        } catch (Exception e) {
            result = 4;
        } finally {
            if (fc != null) {
                try { fc.close(); } catch (IOException e) {}
            }
        }
        // Probe write access by creating and deleting the target file
        if (result == 0) {
            String fileUrl = buildUrl(name, dirPath);
            try {
                fc = (FileConnection) Connector.open(fileUrl);
                if (!fc.exists()) {
                    fc.create();
                }
                fc.delete();
            } catch (SecurityException e) {
                result = 6;
            } catch (Exception e) {
                result = 4;
            } finally {
                if (fc != null) {
                    try { fc.close(); } catch (IOException e) {}
                }
            }
        }
        return result;
    }

    // Return true if the URL at (dirPath + fileName) is a directory.
    public static boolean isDirectory(String name, String dirPath) {
        FileConnection fc = null;
        try {
            // Opened in the default READ_WRITE mode, unlike fileExists.
            fc = (FileConnection) Connector.open(buildUrl(name, dirPath));
            return fc.isDirectory();
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (IOException e2) {}
        }
    }
}
