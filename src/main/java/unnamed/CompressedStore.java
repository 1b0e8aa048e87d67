package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes and reads a page's node tree for the snapshot kept with the tab,
 * sharing equal styles through the DomNode style pool.
 */
public final class CompressedStore {

    // Node the painter skips (PageModel.treeRoot).
    public DomNode backup;

    public static void writeRecord(DataOutputStream out, DomNode node) throws IOException {
        DomNode.clearPool();
        node.writeTo(out);
    }

    public static void readRecord(DataInputStream in, DomNode node) throws IOException {
        DomNode.clearPool();
        node.readFrom(in);
        DomNode.releasePool();
    }

    public static void releaseRecord(DomNode node) {
        DomNode.releasePool();
    }
}
