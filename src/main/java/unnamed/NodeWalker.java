package unnamed;

import java.util.Vector;

/**
 * Singleton that recursively walks a document tree and assigns default
 * style values to its nodes.
 */
public final class NodeWalker {

    private static NodeWalker instance = null;

    protected static NodeWalker getInstance() {
        if (instance == null) {
            instance = new NodeWalker();
        }
        return instance;
    }

    /**
     * Entry point: walk the whole document tree.
     *
     * @param document The document instance
     */
    public final void layout(Document document) {
        if (document == null || document.isEmpty()) {
            return;
        }
        Vector origin = null;
        try {
            origin = new Vector();
            layoutNode(document, document.root, origin);
        } catch (Exception e) {
            return;
        } finally {
            if (origin != null) {
                origin.removeAllElements();
            }
        }
    }

    /**
     * Recursively assign styles to a node and its children.
     */
    private void layoutNode(Document doc, DomNode current, Vector origin) {
        ComputedStyle computed;
        // Only nodes with children (except type 493) and type 132 are processed further;
        // a leaf keeps no style of its own unless a rule gives it one, so that it takes its parent's
        int childCount = current.getChildCount();
        boolean branch = childCount > 0 && current.getTypeCode() != 493
                || current.getTypeCode() == 132;
        if (current instanceof TextNode) {
            current.poolEntry = null;  // a text run takes what it inherits from its parent, as that is now, at the next layout
        }
        // Create a default style if the node has none yet
        if (current.poolEntry == null && branch) {
            current.poolEntry = computed = new ComputedStyle();
            computed.background = new ItemInfo(); // ensure background
            computed.style.fontSize = 8;
            computed.style.fontStyle = 0;
        }
        if (doc.mainSheet != null) {
            doc.mainSheet.apply(current);
        }
        if (doc.importedSheet != null) {
            doc.importedSheet.apply(current);
        }
        computed = current.poolEntry;

        if (branch) {
            switch (current.getTypeCode()) {

                case -266:
                case 266:
                case 281:
                    computed.style.fillMeterA((short) 100);
                    break;

                case -220:
                case 220:
                    computed.style.setAmount(8, (short) 100);
                    break;

                case 138:
                case 212:
                case 217:
                    computed.style.fillMeterA((short) 100);
                    computed.style.setAmount(16, (short) 100);
                    break;

                case 187:
                case 192:
                    computed.style.fillMeterA((short) 100);
                    computed.style.setAmount(8, (short) 100);
                    break;

                case 197:
                case 202:
                    computed.style.fillMeterA((short) 100);
                    computed.style.setAmount(0, (short) 100);
                    break;

                case 661:
                    computed.style.fillMeterB((short) 100);
                    break;
            }
            // These node types are not pooled and their children are not visited
            switch (current.getTypeCode()) {
                case -111:
                case 111:
                case 132:
                    return;

                default:
                    break;
            }

            // Share a pooled style entry when one is returned
            Object[] col = null;
            if ((col = DomNode.findOrAddPoolEntry(origin, current.poolEntry)) != null) {
                current.poolEntry = (ComputedStyle) col[0];
            }
            // Recurse into children
            for (DomNode k = current.firstChild; k != null; k = k.nextSibling) {
                layoutNode(doc, k, origin);
            }
        }
    }
}
