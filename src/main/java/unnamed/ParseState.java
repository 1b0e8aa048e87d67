package unnamed;

final class ParseState {
	int count = 0;
	String[] names = null;
	String[] values = null;

	boolean complete = false;
}
