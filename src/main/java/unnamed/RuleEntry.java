package unnamed;

/**
 * A rule Engine registers for the home page's mtt menu blocks of one name (RequestLoader.requestHomepage):
 * a list of labels and values to add as inputs (replace rules), or one parameter to append (append rules).
 */
public final class RuleEntry {
    public String name;
    public String[] values;
    public String[] labels;
    public short index;
    public String restricted;
    public String valueLabelDelimiter;
    public String labelValueDelimiter;
}
