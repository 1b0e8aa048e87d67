package unnamed;

/**
 * A chunk of a form-submit reply handed to the page listener: the bytes, whether it is the last one, and the request id.
 */
public final class FileEntry {
    public byte[] data;
    public boolean complete;
    public String name;
}
