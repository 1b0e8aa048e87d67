package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Receives the load messages of one page (MenuList.onMessage).
 */
public interface ResultListener2
{
	/** 100 page parsed, 101/105 image, 104 files, 106. */
	void onDataWithList(int kind, Object first, Vector rest);

	/** 1000: a timed link: page id, url, referer. */
	void onRecord(String id, String url, String referer);

	/** 1004: a download: url, file name, length, headers. */
	void onRecordWithParams(String url, String fileName, String length, Hashtable params);

	/** 1005: a page was visited: title, url. */
	void onPair(String title, String url);

	/** 500-999: progress. */
	void onList(int kind, Vector values);

	/** 5000 and up: errors and notices. */
	void onMessage(int kind, String text);
}
