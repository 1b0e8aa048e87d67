package unnamed;

/**
 * Texts of links that lead to the next page of a text, best match first.
 */
public final class LinkKeywords {
	private static final String[] KEYWORDS = { "Следующая страница", "Следующая", "Далее", "Вперед", "Вперёд",
			"След.", "Next page", "Next", ">>", "»" };

	public static String[] getKeywords() {
		return KEYWORDS;
	}
}
