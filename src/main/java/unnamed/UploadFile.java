package unnamed;

/**
 * The file part of a multipart form upload: its part header, the file size and the open file handle (FileUtil).
 */
public final class UploadFile {
    public byte[] data;
    public int size;
    public int handle;
}
