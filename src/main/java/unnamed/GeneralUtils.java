/*
 * Static helpers used across the program: MIME lookup by file extension, string and URL parsing,
 * HTTP date parsing to epoch milliseconds, display formatting of sizes and times, and pixel-based
 * line wrapping for LCDUI fonts. Byte helpers come in matching pairs that must stay in step:
 * big-endian shortToBytes/intToBytes/longToBytes with readShort/readInt/readLong, charsToBytes
 * with bytesToChars, and the writeNullable/readNullable stream records. Several decoders build a
 * two-byte length header so DataInputStream.readUTF can read raw modified UTF-8. The only shared
 * state is the static timeBuffer, which formatClock and padNumber both rewrite.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GeneralUtils {

	/**
	 * Shared scratch buffer: formatClock clears and refills it, and padNumber replaces it with a
	 * new buffer on every call, so its contents are not stable across calls.
	 */
	private static StringBuffer timeBuffer=new StringBuffer();

	/**
	 * Maps a file name or bare extension to a MIME type using the text after the last '.',
	 * compared in lower case; a name with no dot is treated as the extension itself. "Photo.JPG"
	 * gives "jpg" and "image/jpeg", "archive.tar.gz" gives "gz" and falls through to
	 * "application/octet-stream", and null gives "".
	 */
	public static String getMimeType(String s) {
		if (s == null) {
			return "";
		}
		String fileName = s.toLowerCase();
		String ext = "";
		int index = fileName.lastIndexOf('.');
		if (index != -1) {
			ext = fileName.substring(index + 1);
		} else {
			ext = fileName;
		}

		// images
		// jpeg
		if (ext.equals("jpg") || ext.equals("jpeg")) { // jpeg
			return "image/jpeg";
		}
		// gif,png
		if (ext.equals("gif") || ext.equals("png")) {
			// ext is already lower case here, so "PNG" still yields "image/png".
			return "image/" + ext;
		}
		if (ext.equals("tif") || ext.equals("tiff")) { // tiffs
			return "image/tiff";
		}
		if (ext.equals("bmp")) { // bitmaps
			return "image/x-ms-bmp";
		}

		// audios
		// .aiff, .aif
		if (ext.equals("aif") || ext.equals("aiff")) {
			return "audio/x-aiff";
		}

		// .au, .snd
		if (ext.equals("au") || ext.equals("snd")) {
			return "audio/basic";
		}

		// .mid
		if (ext.equals("mid")) {
			return "audio/x-midi";
		}

		// mp3
		if (ext.equals("mp3")) {
			return "audio/mpeg";
		}

		// realaudio
		// .ra, .ram
		if (ext.equals("ra") || ext.equals("ram")) {
			return "audio/x-pn-realaudio";
		}

		// .rpm
		if (ext.equals("rpm")) {
			return "audio/x-pn-realaudio-plugin";
		}

		// .wav
		if (ext.equals("wav")) {
			return "audio/x-wav";
		}

		// videos
		// .avi
		if (ext.equals("avi")) {
			return "video/x-msvideo";
		}

		// mpeg - .mpe, .mpeg, .mpg
		if (ext.equals("mpg") || ext.equals("mpeg") || ext.equals("mpe")) {
			return "video/mpeg";
		}

		// quick-time - .mov, .qt
		if (ext.equals("mov") || ext.equals("qt")) {
			return "video/quicktime";
		}

		// others
		if (ext.equals("txt")) { // text
			return "text/plain";
		}

		// unknown by default
		return "application/octet-stream";
	}

	/**
	 * Replaces every space with '+' and encodes nothing else; a null input throws
	 * NullPointerException.
	 */
	public static String replaceSpacesWithPlus(final String input) {

		return input.replace(' ', '+');

	}

	/**
	 * True only when every char is an ASCII digit '0' to '9'; null gives false, while the empty
	 * string gives true because the loop never runs. Signs, spaces and non-ASCII digits all fail.
	 */
	public static boolean isDigits(String content)

	{

		if (content == null)
			return false;
		char[] array = content.toCharArray();
		for (int i = 0; i < array.length; i++) {
			if (array[i] < '0' || array[i] > '9')
				return false;
		}

		return true;
	}

	/**
	 * Decodes the bytes as modified UTF-8 by prefixing them with a two-byte
	 * length header; falls back to the platform charset if that fails.
	 * 
	 * @param source
	 * @return
	 */
	public static String decodeModifiedUtf(byte[] source) {

		// Null or empty input gives "" without touching a stream.
		if (source == null || source.length == 0) {
			return "";
		}
		final int limit = source.length;
		// Builds the two-byte big-endian length header that readUTF expects, then the payload; for
		// 3 bytes the header is {0x00, 0x03}.
		byte[] outline = new byte[limit + 2];
		outline[0] = (byte) (limit >> 8);
		outline[1] = (byte) limit;
		System.arraycopy(source, 0, outline, 2, limit);
		ByteArrayInputStream lbAIS = new ByteArrayInputStream(outline);
		DataInputStream lbDIS = new DataInputStream(lbAIS);
		try {
			// readUTF consumes exactly limit bytes and throws on a malformed sequence, which sends
			// control to the fallback below.
			return lbDIS.readUTF();
		} catch (Exception e) {
			// The fallback decodes the untouched bytes with the platform default charset.
			return new String(source);
		} finally {
			try {
				lbDIS.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				lbAIS.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares content, not identity: two nulls are equal, one null is not, the same array returns
	 * true at once, and otherwise lengths must match before the scan, which stops at the first
	 * differing byte.
	 */
	public static boolean bytesEqual(byte source[], byte target[]) {
		if (source == null && target == null) {
			return true;
		}
		if (source == null || target == null) {
			return false;
		}
		if (source == target) {
			return true;
		}
		final int limit;
		if ((limit = source.length) != target.length) {
			return false;
		}
		boolean response = true;
		for (int i = 0; i < limit; i++) {
			if (source[i] != target[i]) {
				response = false;
				break;
			}
		}
		return response;
	}

	
	/**
	 * Two nulls match, and a null never matches a non-null in either order, since
	 * equalsIgnoreCase(null) returns false.
	 */
	public static boolean equalsIgnoreCaseSafe(String a, String b) {
		if (a == null) {
			if (b == null) {
				return true;
			} else {
				return false;
			}
		} else {
			return a.equalsIgnoreCase(b);
		}
	}

	/**
	 * Parses an HTTP-style date into epoch milliseconds and returns 0 for null, empty, too short
	 * or out-of-range input. The text picks the layout: a comma means an RFC 1123 or RFC 850 date,
	 * a leading digit means a dotted "year.month.dayThh:mm:ss" form or a plain millisecond count,
	 * and anything else is read as asctime.
	 */
	public static long parseHttpDate(String dateStr)
	{
		long res = 0;
		
		if (dateStr == null || dateStr.length() <= 0)
		{
			return res;
		}
		
		dateStr = dateStr.trim();
		// RFC 822, updated by RFC 1123
		// RFC 850, obsoleted by RFC 1036
		// asctime()
		int year = 0, month = 0, day = 0, hour = 0, minute = 0, second = 0;
		char delimiter = ' ';
        int indexA,indexB;
		Calendar cal;
		// The GMT zone is used only when "GMT" appears after index 0; otherwise fields are read in
		// the device's default zone.
		if (dateStr.indexOf("GMT") > 0)
		{
			cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		}
		else
		{
			cal = Calendar.getInstance();
		}
		if ((indexA = dateStr.indexOf(',', 0)) >= 0 )
		{
			indexA++;
			// At least 18 characters must follow the comma; shorter remainders return 0 before any
			// parsing.
			if (dateStr.length() - indexA < 18)	return 0;
			
			// A '-' anywhere after the comma selects the dash-separated RFC 850 layout; otherwise
			// delimiter stays ' '.
			if ((indexB = dateStr.indexOf('-', indexA)) > 0)
				delimiter = '-';
			
			// Only the dash layout takes this branch; the space-separated RFC 1123 layout is
			// handled by the else branch below.
			if ((indexB = dateStr.indexOf(delimiter, indexA)) > 0
					&& delimiter == '-')
			{
				try
				{
					// Trace for "Sunday, 06-Nov-94 08:49:37 GMT": " 06" trims to day 6, "Nov"
					// gives month 10, "94" gives year 94 (mapped to 1994 below), then hour 8,
					// minute 49, and the two chars after the second colon give second 37.
					day = Integer.parseInt(dateStr.substring(indexA, indexB)
							.trim());
					indexA = indexB + 1;
					indexB = dateStr.indexOf('-', indexA);
					month = parseMonthIndex(dateStr.substring(indexA, indexB)
							.trim());
					indexA = indexB + 1;
					indexB = dateStr.indexOf(' ', indexA);
					year = Integer.parseInt(dateStr.substring(indexA, indexB)
							.trim());
					indexA = indexB + 1;
					indexB = dateStr.indexOf(':', indexA);
					hour = Integer.parseInt(dateStr.substring(indexA, indexB)
							.trim());
					indexA = indexB + 1;
					indexB = dateStr.indexOf(':', indexA);
					minute = Integer.parseInt(dateStr.substring(indexA, indexB)
							.trim());
					indexA = indexB + 1;
					second = Integer.parseInt(dateStr.substring(indexA,
							indexA + 2).trim());
				}
				catch (NumberFormatException nfe)
				{
					// Only NumberFormatException is caught, and fields not yet parsed stay 0. A
					// failure before the day is set therefore ends in the range check returning 0,
					// while index errors from a missing delimiter propagate to the caller.
					nfe.printStackTrace();
				}
			}
			else
			{
				// RFC 850
				dateStr = dateStr.substring(indexA).trim();
				// Trace for "Sun, 06 Nov 1994 08:49:37 GMT": the trimmed remainder is "06 Nov 1994
				// 08:49:37 GMT", so the first space ends day 6, the next space (delimiter is ' ')
				// ends "Nov" (month 10), then year 1994, hour 8, minute 49 and second 37 follow.
				int startIndex = dateStr.indexOf(" ");
				
				try
				{
					day = Integer.parseInt(dateStr.substring(0, startIndex).trim());
					indexA = startIndex + 1;
					indexB = dateStr.indexOf(delimiter, indexA);
					month = parseMonthIndex(dateStr.substring(indexA, indexB).trim());
					
					indexA = indexB + 1;
					indexB = dateStr.indexOf(' ', indexA);
					year = Integer.parseInt(dateStr.substring(indexA, indexB).trim());
					indexA = indexB + 1;
					indexB = dateStr.indexOf(':', indexA);
					
					hour = Integer.parseInt(dateStr.substring(indexA, indexB).trim());
					indexA = indexB + 1;
					indexB = dateStr.indexOf(':', indexA);
					
					minute = Integer.parseInt(dateStr.substring(indexA, indexB)
							.trim());
					indexA = indexB + 1;
					second = Integer.parseInt(dateStr.substring(indexA,
							indexA + 2).trim());
				}
				catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
		}
		else if (dateStr.charAt(0) >= '0'
				&& dateStr.charAt(0) <= '9')
		{
			// obsolete format
			indexA = dateStr.indexOf('T');
			// A 'T' after index 0 marks the dotted form: "2010.11.07T09:05:30.000" yields year
			// 2010, month value 11, day 7, hour 9, minute 5, second 30, and parse errors here are
			// not caught. Without a 'T' the whole string is returned through Long.parseLong as a
			// millisecond count, bypassing the range checks.
			if (indexA > 0)
			{
				// The dotted form needs at least 21 characters; shorter strings return 0.
				if (dateStr.length() < 21)	return 0;
				indexA = dateStr.indexOf('.', 0);
				year = Integer.parseInt(dateStr.substring(0, indexA).trim());
				indexA++;
				
				indexB = dateStr.indexOf('.', indexA);
				month = Integer.parseInt(dateStr.substring(indexA, indexB)
						.trim());
				indexA = indexB + 1;
				
				indexB = dateStr.indexOf('T', indexA);
				day = Integer.parseInt(dateStr.substring(indexA, indexB).trim());
				indexA = indexB + 1;
				
				indexB = dateStr.indexOf(':', indexA);
				hour = Integer.parseInt(dateStr.substring(indexA, indexB).trim());
				indexA = indexB + 1;
				
				indexB = dateStr.indexOf(':', indexA);
				minute = Integer.parseInt(dateStr.substring(indexA, indexB)
						.trim());
				indexA = indexB + 1;
				
				second = Integer.parseInt(dateStr.substring(indexA, indexA + 2)
						.trim());
			}
			else
			{
				// pure number milli seconds
				return Long.parseLong(dateStr);
			}
		}
		else
		{
			// asctime, no GMT
			if (dateStr.length() < 24)	return 0;
			// Asctime trace for "Sun Nov  6 08:49:37 1994": the first two spaces enclose "Nov"
			// (month 10), day 6 follows, then 8, 49 and 37, and the year is the text after the
			// last space, 1994. Strings shorter than 24 chars already returned 0.
			indexA = dateStr.indexOf(' ', 0);
			indexB = dateStr.indexOf(' ', indexA + 1);
			month = parseMonthIndex(dateStr.substring(indexA + 1, indexB).trim());
			indexA = indexB;
			
			// Skips the padding space asctime puts before a single-digit day, so "Nov  6" still
			// finds "6".
			while (dateStr.charAt(indexA + 1) == ' ') {
				indexA++;
			}
			indexB = dateStr.indexOf(' ', indexA + 1);
			day = Integer.parseInt(dateStr.substring(indexA + 1, indexB).trim());
			indexA = indexB;
			
			indexB = dateStr.indexOf(':', indexA + 1);
			hour = Integer.parseInt(dateStr.substring(indexA + 1, indexB).trim());
			indexA = indexB;
			
			indexB = dateStr.indexOf(':', indexA + 1);		
			minute = Integer.parseInt(dateStr.substring(indexA + 1, indexB).trim());
			indexA = indexB;
			
			second = Integer.parseInt(dateStr.substring(indexA + 1,
					indexA + 1 + 2).trim());
			year = Integer.parseInt(dateStr.substring(dateStr.lastIndexOf(' ') + 1));
		}
		// find right year
		if (year >= 69 && year <= 99)
		{
			// Two-digit years pivot at 69: 69 to 99 become 1969 to 1999, 0 to 68 become 2000 to
			// 2068, and four-digit years pass through unchanged.
			year += 1900;
		}
		else if (year >= 0 && year <= 68)
		{
			year += 2000;
		}
		// set values
		if (second < 0 || second > 59 || minute < 0 || minute > 59 || hour < 0
				|| hour > 23 || day <= 0 || day > 31 || month < 0
				|| month > 11 || year < 1970)
			return 0;
		// Years before 1970, including 1969 from a two-digit 69, and out-of-range day, month or
		// time values were rejected just above with 0. Day 31 is accepted for every month and left
		// to Calendar.
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		
		// Only year through second are set; other fields, including milliseconds, keep whatever
		// Calendar.getInstance filled in.
		res = cal.getTime().getTime();
		
		return res;
    }
	
	/**
	 * Case-insensitive lookup of an English three-letter month abbreviation to its 0-based
	 * Calendar index, so "nov" gives 10. Null or an unknown name falls back to 0, which reads as
	 * January and passes the range check.
	 */
	private static int parseMonthIndex(String strMonth)
	{
		int result = 0;
		String monthsS[] = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
				"Aug", "Sep", "Oct", "Nov", "Dec" };
		for (int i = 0; i <= 11; i++)
		{
			if (GeneralUtils.equalsIgnoreCaseSafe(strMonth, monthsS[i]))
			{
				result = i;
				break;
			}
		}
		return result;
	}

	

	/**
	 * Decodes the bytes as big-endian UTF-16 pairs through bytesToString, not through a charset,
	 * before trimming; null stays null.
	 */
	public static String trimControlChars(byte[] data) {
		return data == null ? null : trimControlChars(bytesToString(data));
	}

	/**
	 * Null input throws. The same instance is returned when nothing is trimmed; "\t hi\r\n"
	 * becomes "hi", and an all-blank string becomes "".
	 */
	public static String trimControlChars(String string) {
		// Strips leading and trailing characters up to and including ' ',
		// which covers the control characters as well as the space.

		int start = 0;
		int end = string.length();

		char[] chars = string.toCharArray();

		// The start < end test in both loops keeps them from crossing, so an all-blank input ends
		// with start == end.
		while (start < end && chars[start] <= ' ') {
			start++;
		}

		while (start < end && chars[end - 1] <= ' ') {
			end--;
		}

		if (start > 0 || end < string.length()) {
			return string.substring(start, end);
		}

		return string;
	}

	
	/**
	 * Splits on runs of tab, space, CR and LF only, dropping empty tokens: "  a\tb \n" gives ["a",
	 * "b"], and a blank string gives an empty array. Other whitespace such as form feed stays
	 * inside tokens.
	 */
	public static String[] splitOnWhitespace(String aString) {
		Vector result = new Vector();
		StringBuffer substring = new StringBuffer();

		char chars[] = aString.toCharArray();

		

		for (int i = 0; i < chars.length; i++) {
			switch(chars[i]) {
				case '\t':
				case ' ':
				case '\n':
				case '\r':
					if (substring.length() > 0) {
						result.addElement(substring.toString());
						substring.setLength(0);
					}
					break;
				default:
					substring.append(chars[i]);
					break;
			}
		}

		// Flushes the last token when the input does not end in a separator.
		if (substring.length() > 0) {
			result.addElement(substring.toString());
			substring.setLength(0);
		}

		String response[] = new String[result.size()];

		for (int i = 0; i < response.length; i++) {
			response[i] = (String) result.elementAt(i);
		}

		return response;
	}

	/**
	 * Strips everything up to and including "xhtml=" when it occurs after index 0, then decodes a
	 * fixed set of percent escapes in both hex cases; any other escape stays as it is.
	 */
	public static String decodePercentEscapes(String source) {
		if (source == null) {
			return null;
		}

		// Keep only the part after "xhtml="
		int xhtmlIndex = source.indexOf("xhtml=");
		if(xhtmlIndex>0)
		{
			source = source.substring(xhtmlIndex+6, source.length());
		}
		
		String retVal = replaceFrom(source, 0, "%3d", "=");
		retVal = replaceFrom(retVal, 0, "%3D", "=");
		retVal = replaceFrom(retVal, 0, "%26", "&");
		// "%25" is decoded after "%26" and "%3d", so "%2526" becomes "%26" and is not turned into
		// "&". The later replacements for ?, +, : and / do see the produced text, so "%252F" ends
		// as "/".
		retVal = replaceFrom(retVal, 0, "%25", "%");
		retVal = replaceFrom(retVal, 0, "%3f", "?");
		retVal = replaceFrom(retVal, 0, "%3F", "?");
		retVal = replaceFrom(retVal, 0, "%2b", "+");
		retVal = replaceFrom(retVal, 0, "%2B", "+");
		retVal = replaceFrom(retVal, 0, "%3A", ":");
		retVal = replaceFrom(retVal, 0, "%3a", ":");
		retVal = replaceFrom(retVal, 0, "%2F", "/");
		retVal = replaceFrom(retVal, 0, "%2f", "/");
		return retVal;
	}

	/**
	 * Recursively replaces every occurrence of charList at or after position and returns only the
	 * text from position on. With position 0, replaceFrom("a%26b%26", 0, "%26", "&") gives "a&b&".
	 * Recursion depth grows with the number of matches.
	 */
	public static String replaceFrom(String source, int position, String charList, String replacement) {
		int index = source.indexOf(charList, position);
		if (index == -1) {
			return source.substring(position);
		}

		int length = charList.length();

		StringBuffer buffer = new StringBuffer();
		buffer.append(source.substring(position, index));
		buffer.append(replacement);
		buffer.append(replaceFrom(source, index + length, charList, replacement));

		source = buffer.toString();

		return source;
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * Loads an image resource by name through Image.createImage; an IOException is logged and
	 * yields null, while other exceptions propagate.
	 */
	public static Image loadImage(String name) {
		Image img = null;
		try {
			img = Image.createImage(name);
		} 
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return img;
	}

	public static byte[] getBytesUtf8(String ascii) {
		byte[] bytes = null;
		// Null or empty input returns null rather than an empty array.
		if (ascii == null || ascii.length() == 0) {
			return null;
		}		
		
		try {
			bytes = ascii.getBytes("UTF-8");
			if (bytes.length == 0) {
				bytes = ascii.getBytes();
			}
		} catch (Exception ex) {
			// Any failure of the UTF-8 call, such as an unsupported charset on the device, falls
			// back to the platform default encoding.
			bytes = ascii.getBytes();
			ex.printStackTrace();
		}
		return bytes;
	}

	public static String stripProtocolPrefix(String url) {
		if (url == null || url.length() < 8) {
			return url;
		}
		if (url.startsWith("page://") || url.startsWith("hotpre://") || url.startsWith("dttp://")) {
			int index = url.indexOf("http://");
			if (index == -1) {
				index = url.indexOf("https://");
			}
			if (index != -1) {
				url = url.substring(index);
			}
		}
		return url;
	}

	public static String removeSessionId(String url) {
		String sidParamName = "sid=";
		int sidStartIndex = url.indexOf(sidParamName);
		if (sidStartIndex == -1) {
			return url;
		}

		StringBuffer buf = new StringBuffer();

		String[] splitByQuestion = GeneralUtils.splitBy(url, "?");
		buf.append(splitByQuestion[0]);
		buf.append("?");
		if (splitByQuestion.length == 2) {
			String[] splitByAmpersand = GeneralUtils.splitBy(splitByQuestion[1], "&");
			for (int i = 0; i < splitByAmpersand.length; i++) {
				// skip the sid param.
				if (splitByAmpersand[i].indexOf(sidParamName) != -1) {
					continue;
				}

				// only add ampersand if it is not the first string in the URL.
				String sofar = buf.toString();
				// The buffer ends in '?' until the first kept parameter is appended, so this check
				// decides whether a '&' separator is needed.
				char lastchar = sofar.charAt(sofar.length() - 1);
				if (lastchar != '?') {
					buf.append("&");
				}

				buf.append(splitByAmpersand[i]);
			}

		}

		url = buf.toString();
		return url;
	}

	/**
	 * Writes a boolean presence flag, followed by writeUTF data only when the string is non-null;
	 * readNullableUtf reads this exact layout.
	 */
	public static void writeNullableUtf(DataOutputStream dos, String data) throws IOException {
		if (data != null) {
			dos.writeBoolean(true);
			dos.writeUTF(data);
		} else {
			dos.writeBoolean(false);
		}
	}

	/**
	 * Reads the flag written by writeNullableUtf; false yields null without reading further.
	 */
	public static String readNullableUtf(DataInputStream dis) throws IOException {
		boolean hasData = dis.readBoolean();
		if (hasData) {
			return dis.readUTF();
		} else {
			return null;
		}
	}

	/**
	 * Writes a 4-byte length and then the bytes, with -1 marking null and 0 an empty array, so
	 * readNullableBytes can restore the difference.
	 */
	public static void writeNullableBytes(DataOutputStream dos, byte[] data) throws IOException {
		if (data != null && data.length > 0) {
			dos.writeInt(data.length);
			dos.write(data);
		} else if (data != null && data.length == 0) {
			dos.writeInt(0);
		} else {
			dos.writeInt(-1);
		}
	}

	public static byte[] readNullableBytes(DataInputStream dis) throws IOException {
		byte[] response = null;
		int length = dis.readInt();
		// A positive length reads exactly that many bytes, blocking or throwing EOFException if
		// the stream is shorter; 0 gives an empty array and any negative value gives null.
		if (length > 0) {
			byte[] data = new byte[length];
			dis.readFully(data);
			response = data;
		} else if (length == 0) {
			response = new byte[0];
		}
		return response;
	}
	
	/**
	 * Uses the same length-header approach as decodeModifiedUtf, but for a slice starting at
	 * offset. Unlike it, any failure, including a bad offset, is swallowed and "" is returned,
	 * with no platform-charset fallback.
	 */
	public static String readUtfFromBytes(byte[] data, int offset, int length) {
		String respose = "";
		if(data == null || length == 0) {
			return respose;
		}
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {			
			byte[] outline = new byte[length + 2];
			outline[0] = (byte) (length >> 8);
			outline[1] = (byte) length;
			System.arraycopy(data, offset, outline, 2, length);
			bais = new ByteArrayInputStream(outline);
			dis = new DataInputStream(bais);
			respose = dis.readUTF();
		} catch (IOException ioEx) {
			// do nothing
		} catch (Exception ex) {
			// do nothing
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ioEx) {
					// do nothing
				}
			}
			if (bais != null) {
				try {
					bais.close();
				} catch (IOException ioEx) {
					// do nothing
				}
			}
		}
		return respose;
	}
	
	/**
	 * Returns the raw, undecoded value of paramName, or "" when it is absent or any input is null
	 * or empty. Matches are tried in the order "?name=", "&name=", then a leading "name=", so a
	 * "?" match wins even when an "&" match comes first. For qs "a=1&b=2" and "b", "&b=" is at 3,
	 * the value starts at 3+1+1+1 = 6, and the result is "2".
	 */
	public static String getQueryParam(final String paramName, final String qs) {

		// validate inputs
		if (paramName == null || qs == null || paramName.length() == 0 || qs.length() == 0) {
			return "";
		}

		// Find the first location of the param name in the query string.
		// Accept ? params and & params to compose any querystring/postdata
		// thing anyone throws at us.
		int paramLength = paramName.length();
		int paramNameStart = qs.indexOf("?" + paramName + "=");
		int fromthis = qs.indexOf("&" + paramName + "=");
		boolean startsWithParam = qs.startsWith(paramName + "=");
		if (paramNameStart != -1) {
			paramNameStart += (1 + paramLength + 1);
		} else if (fromthis != -1) {
			paramNameStart = fromthis + 1 + paramLength + 1; // start position
			// after param name
			// and equals
		} else {
			if (startsWithParam == false) {
				return "";
			}
			paramNameStart = paramLength + 1;
		}

		// Handle the value of this param; find the next ampersand and extract
		// everything up until it (*excluding* the ampersand).
		// If the value is the last parameter, the above will produce a -1, and
		// we should fetch everything up to the end of the string.
		String retval;
		// The value ends at the next '&' after its start, so a parameter with an empty value, as
		// in "b=&c=1", yields "".
		int ampersandPos = qs.indexOf('&', paramNameStart);
		if (ampersandPos == -1) {
			// the value is last, so go up until end.
			retval = qs.substring(paramNameStart);
		} else {
			// value is somewhere in the middle so get it and stop at the right
			// place.
			retval = qs.substring(paramNameStart, ampersandPos);
		}

		return retval;
	}

	/**
	 * Encodes each char on its own into one to three bytes, so a surrogate pair becomes two 3-byte
	 * sequences rather than one 4-byte one. 'é' (0xE9) gives 0xC3 0xA9, and null returns null.
	 */
	public static byte[] encodeUtf8(String original) {
		if (original == null) {
			return null;
		}
		
		int numberOfChars = original.length();
		// Four bytes per char is a worst-case bound; the result is copied out at the exact length
		// n.
		byte[] bytes = new byte[numberOfChars << 2];
		int n = 0;
		for (int i = 0; i < numberOfChars; i++) {
			char c = original.charAt(i);
			if (c < 0x80) {
				bytes[n++] = (byte) c;
			} else if (c < 0x800) {
				bytes[n++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
				bytes[n++] = (byte) (0x80 | (c & 0x3F));
			} else if (c < 0x10000) {
				bytes[n++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
				bytes[n++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				bytes[n++] = (byte) (0x80 | (c & 0x3F));
			} else if (c < 0x200000) {
				bytes[n++] = (byte) (0xF0 | ((c >> 18) & 0x07));
				bytes[n++] = (byte) (0x80 | ((c >> 12) & 0x3F));
				bytes[n++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				bytes[n++] = (byte) (0x80 | (c & 0x3F));
			}
		}
		byte[] utf8bytes = new byte[n];
		for (int i = 0; i < n; i++) {
			utf8bytes[i] = bytes[i];
		}
		return utf8bytes;
	}

	
	/**
	 * Writes two uppercase hex digits per byte with no separator, so {0x0A, 0xFF} gives "0AFF";
	 * masking with 0xFF stops negative bytes from printing as "FFFFFFxx". A null array throws.
	 */
	public static String toHexString(byte[] bytes) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			String s = Integer.toHexString(b & 0xFF);
			s = s.toUpperCase();

			if (s.length() <= 1) {
				buf.append('0').append(s);
			} else {
				buf.append(s);
			}
		}
		return buf.toString();
	}
	
    /**
     * Splits on each exact occurrence of separator and keeps empty pieces: "a&&b" split by "&"
     * gives ["a", "", "b"], and a string without the separator gives a one-element array.
     */
    public static String[] splitBy(String source,String separator)
    {
        Vector result = new Vector();
        int index1 = 0;
        int index2 = 0;
        while((index2 = source.indexOf(separator,index1)) != -1)
        {
            result.addElement(source.substring(index1,index2));
            index1 = index2 + separator.length();
        }
        result.addElement(source.substring(index1,source.length()));
        String response[] = new String[result.size()];
        for(int i = 0;i < response.length;i++)
            response[i] = (String)result.elementAt(i);
        return response;
    }

    /**
     * Big-endian read, so {0x01, 0x02} at offset 0 gives 258; the cast makes values above 0x7FFF
     * negative. It is the inverse of shortToBytes.
     */
    public static short readShort(byte[] data,int offset)
    {
        return (short)
        (
          ((data[offset + 0] & 0xff) << 8)
        + ((data[offset + 1] & 0xff) << 0)
        );
    }
    
    /**
     * Linear search that returns the first matching index, or -1 when there is none.
     */
    public static int indexOfInt(int value,int values[])
    {
        for(int i = 0;i < values.length;i++)
        {
            if(value == values[i])
                return i;
        }
        return -1;
    }
    
    /**
     * Reads eight bytes big-endian; each byte is masked and widened to long before shifting, so
     * high bytes are not sign-extended. It is the inverse of longToBytes.
     */
    public static long readLong(byte[] data,int offset)
    {
        return
        (
          ((long)(data[offset + 0] & 0xff) << 56)
        + ((long)(data[offset + 1] & 0xff) << 48)
        + ((long)(data[offset + 2] & 0xff) << 40)
        + ((long)(data[offset + 3] & 0xff) << 32)
        + ((long)(data[offset + 4] & 0xff) << 24)
        + ((long)(data[offset + 5] & 0xff) << 16)
        + ((long)(data[offset + 6] & 0xff) << 8)
        + ((long)(data[offset + 7] & 0xff))
        );
    }
    
    /**
     * Big-endian four-byte read and the inverse of intToBytes, so {0, 0, 1, 2} gives 258.
     */
    public static int readInt(byte[] data,int offset)
    {
        return 
        (
          ((data[offset + 0] & 0xff) << 24)
        + ((data[offset + 1] & 0xff) << 16)
        + ((data[offset + 2] & 0xff) << 8)
        + ((data[offset + 3] & 0xff) << 0)
        );
    }
	
	
	/**
	 * Performs the same "xhtml=" stripping as decodePercentEscapes without decoding: "a?xhtml=b"
	 * gives "b", but a string starting with "xhtml=" is kept whole because the index must be above
	 * 0.
	 */
	public static String stripXhtmlPrefix(String url) {
		if(url == null)
			return null;
		// Keep only the part after "xhtml="
		int xhtmlIndex = url.indexOf("xhtml=");
		if(xhtmlIndex>0)
		{
			url = url.substring(xhtmlIndex+6, url.length());
		}
		
		return url;
	}
	
	/**
	 * Derives a download file name from the filename part of Content-Disposition, or else from the
	 * last path segment of an http URL without its query. The result is then decoded through
	 * UrlUtils.decodeUrl and cut to its last path segment again. For attachment;
	 * filename="docs/a.txt" the value is "docs/a.txt" and the result is "a.txt".
	 */
	public static String getFileName(String url, String contentDisposition) {
		
		String fileName = "";
		
		try{
			if (contentDisposition != null && !contentDisposition.trim().equals("")) {
	            String[] infoArray = GeneralUtils.splitBy(contentDisposition, ";");
	            
	            for (int i = 0; i < infoArray.length; i ++) {
	            	String _info = infoArray[i].trim();
		            // The first part starting with "filename" is used, and the loop stops there
		            // even when that part has no usable value.
		            if (_info.startsWith("filename")) {
		                int _index = _info.indexOf("=");
		                if (_info.length() > _index + 1 && _index > 0) {
		                	if (_info.charAt(_index + 1) == '\"') {
		                		// skip the opening quote
		                		_index ++;
		                	}
		                    
		                    // The closing quote is dropped only when it is the final character, so
		                    // any text after it is kept.
		                    if (_info.charAt(_info.length() - 1) == '\"') {
		                    	fileName = _info.substring(_index + 1, _info.length() - 1);
			                } else {
			                	fileName = _info.substring(_index + 1);
							}
		                } 
		                
		                break;
		            } 
	            }
	        }

			
			// Without a filename in the Content-Disposition header,
			// the filename is taken from the URL.
			fileName = lastPathSegment(fileName);
			if (fileName.trim().equals("") && url.indexOf("http://") != -1) {
				int questionIndex = url.indexOf("?");
				if (questionIndex > 0) {
					fileName = url.substring("http://".length(), url.indexOf("?"));
					
					fileName = lastPathSegment(fileName);
				} else {
					fileName = lastPathSegment(url);
				}
			}
		} catch (Throwable t) {
			// Any failure is logged, and the name built so far goes on to decoding.
			t.printStackTrace();
		}
		
		fileName = lastPathSegment(UrlUtils.decodeUrl(fileName, true));

		return fileName;
	}
	
	/**
	 * Returns the text after the last '/' or '\', so "a/b\c.txt" gives "c.txt"; a trailing
	 * separator gives "", and text without separators comes back whole.
	 */
	private static String lastPathSegment(final String input) {
        final StringBuffer result = new StringBuffer();

        for (int i = input.length() - 1; i >= 0; i--) {
            // both forward and back slashes count as path separators
            if (input.charAt(i) != '/' && input.charAt(i) != '\\') {
                result.insert(0, input.charAt(i));
            } else {
                return result.toString();
            }
        }
        
        // it never found a path separator.
        return result.toString();
    }
	
	/**
	 * Any nonzero byte reads as true, matching booleanToBytes, which writes 1 or 0.
	 */
	public static boolean readBoolean(byte[] data,int offset)
    {
        if(data[offset] == 0)
            return false;
        return true;
    }
    
    public static byte[] booleanToBytes(boolean data)
    {
        if(data)
            return new byte[]{0x01};
        return new byte[]{0x00};            
    }
    
    /**
     * Writes the high byte first, the layout readShort expects.
     */
    public static byte[] shortToBytes(short data)
    {
        return new byte[]
        {
            (byte)(data >> 8),
            (byte)(data)
        };
    }
    
    /**
     * Big-endian, so 258 gives {0, 0, 1, 2}, matching readInt.
     */
    public static byte[] intToBytes(int data)
    {
        return new byte[]
        {
            (byte)(data >> 24),
            (byte)(data >> 16),
            (byte)(data >> 8),
            (byte)(data)
        };
    }
    
    /**
     * Byte i takes the bits shifted right by 8*(7-i), so byte 0 is the most significant, matching
     * readLong.
     */
    public static byte[] longToBytes(long data)
    {
        byte response[] = new byte[8];
        for(int i = 0;i < 8;i++)
        response[i] = (byte)(data >> (8 * (7 - i)));
        return response;
    }
    
    /**
     * Packs each pair of bytes big-endian into one char, so {0x00, 0x41} gives 'A'; length >> 1
     * drops an odd trailing byte, and null stays null.
     */
    public static char[] bytesToChars(byte[] data,int offset,int length)
    {
        if(data == null)
            return null;
        final int limit = length >> 1;
        char response[] = new char[limit];
        for(int i = 0;i < limit;i++)
        {
            final byte current[] = new byte[]
            {
                data[offset + (i << 1)],
                data[(offset + (i << 1)) + 1]
            };
            // The high byte is not masked, but a negative value's sign bits land above bit 15 and
            // are cut off by the char cast, so 0xFF 0xFF still gives 0xFFFF.
            response[i] = (char)
            (
              (current[0] << 8)
            | (current[1] & 0xff));
        }
        return response;
    }
    
    /**
     * Inverse of bytesToChars: two bytes per char, high byte first; a null array throws.
     */
    public static byte[] charsToBytes(char[] data)
    {
        byte[] response = new byte[data.length << 1];
        for(int i = 0;i < data.length;i++)
        {
            final byte current[] = new byte[]
            {
                (byte)(data[i] >> 8),
                (byte)(data[i])
            };
            response[i << 1] = current[0];
            response[(i << 1) + 1] = current[1];
        }
        return response;
    }
    
    public static String bytesToString(byte[] data)
    {
        // Reads the bytes as big-endian UTF-16 code units rather than through a charset;
        // stringToBytes produces this layout.
        return data == null ? null : new String(bytesToChars(data, 0, data.length));
    }
    
    public static byte[] stringToBytes(String data)
    {
        return data == null ? null : charsToBytes(data.toCharArray());
    }
    
    /**
     * Returns a new boxed value one higher; null throws, and Integer.MAX_VALUE wraps to
     * Integer.MIN_VALUE.
     */
    public static Integer increment(Integer value)
    {
        int response = value.intValue();
        response++;
        return new Integer(response);
    }
    
    /**
     * Works like increment but adds any amount, with the same int wrap-around on overflow.
     */
    public static Integer addInt(Integer value,int amount)
    {
        int response = value.intValue();
        response += amount;
        return new Integer(response);
    }
    
    /**
     * When the array is longer than 4 bytes and starts with 0x01, returns the bytes from index 4
     * on, each XORed with the byte at index 1, skipping bytes 2 and 3. Anything else is returned
     * as the same array. For example, {0x01, 0x0F, a, b, 0xF0} gives {0xFF}.
     */
    public static byte[] unmaskPayload(byte[] variablePayload)
    {
        if((variablePayload == null) || (variablePayload.length <= 4))
            return variablePayload;
        if(variablePayload[0] != 0x01)
            return variablePayload;
        final byte maskingKey = variablePayload[1];
        byte[] response = new byte[variablePayload.length - 4];
        for(int i = 4;i < variablePayload.length;i++)
            response[i - 4] = (byte)(variablePayload[i] ^ maskingKey);
        return response;
    }
    
    /**
     * Breaks text into char[] lines no wider than width pixels, measured with font.charWidth. '\n'
     * forces a break; on overflow at a printable ASCII char it backs up to just after the last
     * space or other non-printable char in the line. With every char 4 pixels wide, width 14 and
     * "ab cd", 'c' would reach 16, so the break moves to index 3 and the lines are "ab " and "cd".
     */
    public static Vector wrapText(String string, Font font, int width,
			int maxLines) {
		Vector lines = new Vector(5);

		if (string == null || string.length() == 0) {
			return lines;
		}

		int lbPixels = 0;
		int index = 0;

		int lbStart = 0;

		char[] lbLine;
		char[] lbText = string.toCharArray();
		
		int lineCount = lines.size();
		
		char lbCharacter;

		while (index < lbText.length && lineCount < Integer.MAX_VALUE) {

			if (lbText[index] == '\n') {
				// We have a hard break. Create a line up to the break.
				lbPixels = 0;
				// The '\n' itself belongs to neither line, and a text ending in '\n' gets no
				// trailing empty line.
				lbLine = new char[index - lbStart];
				System.arraycopy(lbText, lbStart, lbLine, 0, lbLine.length);
				lines.addElement(lbLine);
				lbStart = index + 1;
			} else {
				// Go ahead and calculate the character's width.
				lbCharacter = lbText[index];
				final int width1 = font.charWidth(lbCharacter);
				if ((lbPixels + width1 > width) && lbCharacter > ' ' && lbCharacter < 0x7F) {
					// We have overflowed our window while moving through
					// non-whitespace characters. Think back to our
					// last whitespace character and use that as a break
					// point.

					for (int lbIndex = index - 1; lbIndex > lbStart; lbIndex--) {
						// The scan stops above lbStart, so a break is never placed at the line's
						// first char; a line with no earlier break point is cut at the overflow.
						if (lbText[lbIndex] > ' ' && lbText[lbIndex] < 0x7F) {
							// Not a break point
							continue;
						}
						// Found the previous whitespace character.
						// Break right after it.
						index = lbIndex + 1;
						break;
					}
				}

				// Accumulate the pixel length of the character
				lbPixels += width1;

				// This fires for any char, including whitespace and non-ASCII chars that skip the
				// back-up; after a back-up, lbPixels still exceeds width, so this branch always
				// runs.
				if (lbPixels > width) {

					lbPixels = 0;

					// We have a soft break. Create a line up to the break.
					if (index == lbStart) {
						// A single char wider than width would otherwise give an empty line and
						// never advance; stepping past it puts that char alone on a line.
						index++;
					}
					lbLine = new char[index - lbStart];
					System.arraycopy(lbText, lbStart, lbLine, 0, lbLine.length);
					lines.addElement(lbLine);
					lineCount++;
					lbStart = index;
					// Decrementing before the index += 1 below makes the char at the new lbStart
					// be measured again, from zero, on the next line.
					index--;
				} else if (index == lbText.length - 1) {
					// We have reached the end of the string. Create the
					// last line.
					lbLine = new char[index + 1 - lbStart];
					System.arraycopy(lbText, lbStart, lbLine, 0, lbLine.length);
					lines.addElement(lbLine);
					return lines;
				}
			}
			index += 1;
		}
		return lines;
	}

    /**
     * Formats a byte count for display: below 1024 as bytes, below 100 KB with one truncated
     * tenth, up to 1 MB as whole KB, below 10 MB with two decimals and above with one. 1536 gives
     * (512/103 = 4) "1.4KB", 200000 gives "195KB", and 0 or negative gives "0KB".
     */
    public static String formatSize(long size) {
		StringBuffer sb = new StringBuffer();
		if (size <= 0) {
			sb.append("0KB");
		} else if (size < 1024) {
			sb.append(size).append("B");
		} else if (size < 1024 * 100) {
			// Dividing the remainder by 103, about 1024 / 10, yields a tenth from 0 to 9.
			long f = (size % 1024) / 103;
			sb.append(size / 1024).append('.');
			sb.append(f).append("KB");
		} else if (size < 1024 * 1024) {
			sb.append(size / 1024).append("KB");
		} else if (size < 1024 * 1024 * 10) { // < 10M
			// Dividing by 10486, about 1 MB / 100, yields hundredths from 0 to 99; 1572864 gives
			// 49 and "1.49MB", and values below 10 are zero-padded, so 1049000 gives "1.00MB".
			long f = (size % (1024 * 1024)) / 10486;
			sb.append(size / (1024 * 1024)).append('.');
			if (f < 10)
				sb.append("0");
			sb.append(f).append("MB");
		} else {
			// Dividing by 104858 yields tenths from 0 to 9, truncated, so 15.5 MB shows "15.4MB".
			long f = (size % (1024 * 1024)) / 104858;
			sb.append(size / (1024 * 1024)).append('.').append(f).append("MB");
		}
		return sb.toString();
	}
    
    /**
     * Applies the same wrapping rules as wrapText, including the back-up to the last break point
     * and the forced advance past an over-wide char.
     */
    public static Vector wrapTextFlagged(String string, Font font, int width,
			boolean flagCJK) {
		Vector lines = new Vector(5);

		if (string == null || string.length() == 0) {
			return lines;
		}

		int lbPixels = 0;

		int lbStart = 0;
		char[] lbLine;
		char[] lbText = string.toCharArray();
		char lbCharacter;

		for (int i = 0; i < lbText.length;) {

			if (lbText[i] == '\n') {
				// We have a hard break. Create a line up to the break.
				lbPixels = 0;

				lbLine = new char[i - lbStart];
				System.arraycopy(lbText, lbStart, lbLine, 0, lbLine.length);
				lines.addElement(lbLine);
				lbStart = i + 1;
			} else {
				// Go ahead and calculate the character's width.
				lbCharacter = lbText[i];

				final int width1 = font.charWidth(lbCharacter);
				if ((lbPixels + width1 > width) && lbCharacter > ' ' && lbCharacter < 0x7F) {
					// We have overflowed our window while moving through
					// non-whitespace characters. Think back to our
					// last whitespace character and use that as a break
					// point.

					for (int lbIndex = i - 1; lbIndex > lbStart; lbIndex--) {
						if (lbText[lbIndex] > ' ' && lbText[lbIndex] < 0x7F) {
							// Not a break point
							continue;
						}
						// Found the previous whitespace character.
						// Break right after it.
						i = lbIndex + 1;
						break;
					}
				}

				// Accumulate the pixel length of the character
				lbPixels += width1;

				if (lbPixels > width) {

					lbPixels = 0;

					// We have a soft break. Create a line up to the break.
					if (i == lbStart) {
						i++;
					}
					lbLine = new char[i - lbStart];
					System.arraycopy(lbText, lbStart, lbLine, 0, lbLine.length);
					lines.addElement(lbLine);
					lbStart = i;
					i -= 1;
				} else if (i == lbText.length - 1) {
					// We have reached the end of the string. Create the
					// last line.
					lbLine = new char[i + 1 - lbStart];
					System.arraycopy(lbText, lbStart, lbLine, 0, lbLine.length);
					lines.addElement(lbLine);
					return lines;
				}
			}
			i += 1;
		}
		return lines;
	}
    
    /**
     * Formats time as zero-padded 24-hour "hh:mm" in the fixed GMT+08:00 zone, building the text
     * in the shared timeBuffer; 9:05 there gives "09:05".
     */
    public static String formatClock(long time) {
    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
		Date date = new Date(time);
		String result = null;
		if (timeBuffer == null) {
			timeBuffer = new StringBuffer((2 + 1) + (2 + 1) + 7);
			cal.setTime(date);
			int hour = cal.get(Calendar.HOUR_OF_DAY); // hour
			int minute = cal.get(Calendar.MINUTE); // minute

			// hh:mm
			if (hour < 10) {
				timeBuffer.append("0").append(hour).append(":");
			} else {
				timeBuffer.append(hour).append(":");
			}

			if (minute < 10) {
				timeBuffer.append("0").append(minute);
			} else {
				timeBuffer.append(minute);
			}
			result = timeBuffer.toString();

		} else {
			// refresh date
			date.setTime(time);
			cal.setTime(date);

			// no string is produced when the minute is zero
			int mins = cal.get(Calendar.MINUTE);
			if (mins == 0) {
				return result;
			}

			int hour = cal.get(Calendar.HOUR_OF_DAY); // hour
			int minute = mins; // minute
			// Clearing the shared buffer first keeps the previous call's text out of this result.
			timeBuffer.setLength(0);

			// hh:mm
			if (hour < 10) {
				timeBuffer.append("0").append(hour).append(":");
			} else {
				timeBuffer.append(hour).append(":");
			}

			if (minute < 10) {
				timeBuffer.append("0").append(minute);
			} else {
				timeBuffer.append(minute);
			}
			result = timeBuffer.toString();
		}
		return result;
	}
    
    /**
     * Formats time as "MM-dd HH:mm" in the fixed GMT+08:00 zone, for example "03-07 09:05";
     * Calendar.MONTH is 0-based, hence the +1.
     */
    public static String formatDateTime(long time) {
    	Date date = new Date(time);
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
		calendar.setTime(date);
		
		StringBuffer sb = new StringBuffer();
		sb.append(padNumber(calendar.get(Calendar.MONTH) + 1, 2)).append("-");
		sb.append(padNumber(calendar.get(Calendar.DATE), 2)).append(' ');
		sb.append(padNumber(calendar.get(Calendar.HOUR_OF_DAY), 2)).append(':');
		sb.append(padNumber(calendar.get(Calendar.MINUTE), 2));
		return sb.toString();
    }
    
    /**
     * Left-pads the decimal form of number with '0' up to length digits, so (5, 2) gives "05" and
     * (123, 2) stays "123"; it replaces the shared timeBuffer on every call.
     */
    private static String padNumber(int number, int length) {
		timeBuffer = new StringBuffer();
		timeBuffer.append(number);
		int padCount = length - timeBuffer.length();
		for (int i = 0; i < padCount; i++) {
			timeBuffer.insert(0, '0');
		}
		return timeBuffer.toString();
	}
    
    /**
     * Appends "&tmpbpen=" and the value only when the value is non-empty and the URL already has a
     * '?' after index 0; otherwise the URL is returned unchanged. splitTmpParam takes the result
     * apart again.
     */
    public static String appendTmpParam(String url, String tmpbpen) {
		if (tmpbpen != null && tmpbpen.length() > 0) {
			if (url.indexOf('?') > 0) {
				url = new StringBuffer().append(url).append("&tmpbpen=").append(tmpbpen).toString();
			}
		}
		return url;
	}

	/**
	 * Split url by &tmpbpen then get item[0] and item[1]
	 * @param url
	 * @return String[], String[0] is URL, String[1] is tmpbpen
	 */

	public static String[] splitTmpParam(String url) {
		// urls[1] stays null when the parameter is missing, and urls[0] is null for a null url.
		String[] urls = new String[2];
		urls[0] = url;
		if (url != null) {
			int pos = url.indexOf("&tmpbpen=");
			if (pos > 0) {
				urls[0] = url.substring(0, pos);
				// 9 is the length of "&tmpbpen=", so urls[1] is everything after it, including any
				// later parameters.
				urls[1] = url.substring(pos + 9);
			}
		}

		return urls;
	}
	
	/**
	 * Checks whether a "QCookie" containing "msid=" exists for the host of url
	 * (and, if given, the host of referUrl is the same)
	 * @param referUrl
	 * @param url
	 * @return
	 */
	
	public static boolean hasSessionCookie(final String referUrl, final String url) {
		// A null url gives false; when referUrl is given, its host must equal the target host,
		// ignoring case.
		if (url == null) {
			return false;
		}
		String destinationHost = UrlUtils.getHost(url);
		if (referUrl != null) {
			String referHost = UrlUtils.getHost(referUrl);
			if (!destinationHost.equalsIgnoreCase(referHost)) {
				return false;
			}
		}

		String fullDestinationUrlWithProtocol = "http://" + destinationHost;
		CookieManager qCookieManager = CookieManager.getInstance();
		String stringheader = (String) qCookieManager.getCookieHeaders(fullDestinationUrlWithProtocol, false).get("QCookie");
		if (stringheader != null) {
			// Lowercasing makes the "msid=" search case-insensitive, and it matches anywhere in
			// the header value.
			stringheader = stringheader.toLowerCase();
			if (stringheader.indexOf("msid=") >= 0) {
				return true;
			}
		}
		return false;
	}




}
