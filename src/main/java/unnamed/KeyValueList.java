package unnamed;

import java.util.Vector;

// A vector of key-value KeyValue pairs parsed from semicolon-delimited text.
public final class KeyValueList {

    // Internal list of KeyValue objects used as key-value pairs
    Vector entries;

    // Create an empty KeyValueList
    public KeyValueList() {
        // Starts empty and grows one slot at a time.
        entries = new Vector(0, 1);
    }

    // Copy constructor — deep-copies all entries from other
    public KeyValueList(KeyValueList other) {
        entries = new Vector(0, 1);
        int count = other.entries.size();
        for (int i = 0; i < count; i++) {
            KeyValue src = (KeyValue) other.entries.elementAt(i);
            KeyValue dst = new KeyValue();
            // Source names and values must be non-null, since each one is copied into a new
            // String.
            dst.name = new String(src.name);
            dst.value = new String(src.value);
            entries.addElement(dst);
        }
    }

    // Parse a semicolon-delimited "key:value; key:value;" string into entries.
    // Whitespace (space, \t, \r, \n) is stripped from keys and values.
    // The parse tolerates a missing trailing semicolon once a key is set.
    public KeyValueList(String s) {
        entries = new Vector(0, 1);
        char[] chars = s.toCharArray();
        String pendingKey = null;
        String pendingValue = null;
        int pos = 0;
        int len = chars.length;
        StringBuffer buf = new StringBuffer();
        while (pos < len) {
            switch (chars[pos]) {
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                    break; // strip whitespace
                case ':':
                    // A second ':' before ';' replaces the key, e.g. "a:b:c;" yields key "b" with
                    // value "c".
                    pendingKey = buf.toString();
                    buf.setLength(0);
                    break;
                case ';':
                    // Text before a ';' with no key is discarded, e.g. "x;" adds nothing.
                    if (pendingKey != null) pendingValue = buf.toString();
                    buf.setLength(0);
                    break;
                default:
                    buf.append(chars[pos]);
                    break;
            }
            pos++;
            // The pair is stored right after its ';', so an empty value from "a:;" is kept.
            if (pendingKey != null && pendingValue != null) {
                KeyValue rule = new KeyValue();
                rule.name = pendingKey;
                rule.value = pendingValue;
                addEntry(rule);
                pendingKey = null;
                pendingValue = null;
            }
        }
        // Handle last entry with no trailing semicolon
        if (pendingKey != null && pendingValue == null && buf.length() > 0) {
            String trailingValue = buf.toString();
            buf.setLength(0);
            KeyValue rule = new KeyValue();
            rule.name = pendingKey;
            rule.value = trailingValue;
            addEntry(rule);
        }
    }

    // Add or update a rule entry. If a matching key already exists,
    // its value is replaced; otherwise the rule is appended.
    public final void addEntry(KeyValue rule) {
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            KeyValue existing = (KeyValue) entries.elementAt(i);
            // Keys match case-insensitively. A duplicate replaces the value but keeps the first
            // key's spelling and position.
            if (GeneralUtils.equalsIgnoreCaseSafe(existing.name, rule.name)) {
                existing.value = rule.value;
                return;
            }
        }
        entries.addElement(rule);
    }

    // Return the KeyValue at the given position index.
    public final KeyValue entryAt(int index) {
        return (KeyValue) entries.elementAt(index);
    }

    // Return the value for a matching key, or "" if not found.
    public final String getValue(String key) {
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            KeyValue rule = (KeyValue) entries.elementAt(i);
            if (GeneralUtils.equalsIgnoreCaseSafe(rule.name, key)) {
                return rule.value;
            }
        }
        // A missing key and an empty value both return "".
        return "";
    }
}
