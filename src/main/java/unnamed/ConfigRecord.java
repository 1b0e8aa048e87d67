package unnamed;

// Holds a settings object, a key/value property list and a flags value.
public final class ConfigRecord {

    // Settings object
    public CssSelector config;

    // Key/value properties
    public KeyValueList properties;

    // Flag bits
    public short flags;

    public ConfigRecord() {
        // Fields zero-initialized by default
    }

    // All-argument constructor matching the three-field layout
    public ConfigRecord(CssSelector config, KeyValueList properties, short flags) {
        // The fields keep the references passed in, so changes made through the caller's objects
        // show up here.
        this.config = config;
        this.properties = properties;
        this.flags = flags;
    }
}
