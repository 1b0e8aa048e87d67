package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

// An open file of FileUtil: its handle id, URL, connection and the input stream opened on it.
public final class FileHandle {

    public int id;

    public String path;

    public FileConnection connection;

    public InputStream stream;

    public FileHandle(int id, String path, FileConnection connection) {
        this.id = id;
        this.path = path;
        this.connection = connection;
    }

    // Opens (once) a data input stream over the file. Returns null on failure.
    public final DataInputStream openStream() {
        try {
            if (this.stream == null) {
                this.stream = this.connection.openDataInputStream();
            }
            return (DataInputStream) this.stream;
        } catch (Exception e) {
            return null;
        }
    }
}
