/*
 * Mutable record of a page item's kind, strings, row and column, and colors, the last four
 * defaulting to -1.
 */
package unnamed;

public final class PageInfo {

	public int kind;

	public String label;

	public String source;

	public String target;

	public String detail;

	public int rowIndex = -1;

	public int colIndex = -1;

	public int linkColor = -1;

	public int visitedColor = -1;

}
