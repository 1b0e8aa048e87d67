/*
 * Decodes text that arrives in byte chunks and carries an unfinished tail from one call to the
 * next in pendingBytes. Each method first prepends that tail. The UTF-8 and GB2312 methods then
 * decode the longest complete prefix, keep the rest, and record their charset name. On failure all
 * merged bytes are kept and null is returned, so the next call retries with more data.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class TextDecoder {
	public String charset;
	public byte[] pendingBytes;

	public TextDecoder() {
		this.charset = null;
		this.pendingBytes = null;
	}

	public static boolean isGb2312(String name) {
		return GeneralUtils.equalsIgnoreCaseSafe(name, "GB2312");
	}

	public static boolean isUtf8(String name) {
		return GeneralUtils.equalsIgnoreCaseSafe(name, "utf-8") || GeneralUtils.equalsIgnoreCaseSafe(name, "utf8") || GeneralUtils.equalsIgnoreCaseSafe(name, "utf_8");
	}

	private void appendPending(byte[] bytes) {
		if(bytes != null && bytes.length != 0) {
			if(this.pendingBytes == null) {
				// With nothing pending, the passed array itself is stored, not a copy.
				this.pendingBytes = bytes;
			} else {
				byte[] combined = new byte[this.pendingBytes.length + bytes.length];
				System.arraycopy(this.pendingBytes, 0, combined, 0, this.pendingBytes.length);
				System.arraycopy(bytes, 0, combined, this.pendingBytes.length, bytes.length);
				this.pendingBytes = combined;
			}
		}
	}

	public String decodeUtf8(byte[] data) {
		int prefixLength;
		byte[] merged;
		if(this.pendingBytes != null && this.pendingBytes.length > 0) {
			merged = new byte[data.length + this.pendingBytes.length];
			System.arraycopy(this.pendingBytes, 0, merged, 0, this.pendingBytes.length);
			System.arraycopy(data, 0, merged, this.pendingBytes.length, data.length);
			this.pendingBytes = null;
		} else {
			merged = data;
		}

		try {
			int index = merged.length - 1;
			byte[] utfBytes;

			// find the last complete character; the rest is kept for the next call
			while(true) {
				byte current;
				// A byte below 0x80 ends a character. Everything after it can only be continuation
				// bytes or longer lead bytes, and those wait for the next call.
				if(((current = merged[index]) & 128) == 0) {
					this.pendingBytes = new byte[merged.length - index - 1];
					System.arraycopy(merged, index + 1, this.pendingBytes, 0, this.pendingBytes.length);
					prefixLength = index + 1;
					break;
				}

				if((current & 224) == 192 || (current & 240) == 224) {
					int needed = (current & 224) == 192 ? 2 : 3;
					// Example: 41 E4 B8 has the three-byte lead E4 at index 1, with only two bytes
					// from there, so end is 1. "A" is decoded and E4 B8 wait. If the scan runs off
					// the front, the exception path keeps everything.
					int end = merged.length - index >= needed ? index + needed : index;
					this.pendingBytes = new byte[merged.length - end];
					System.arraycopy(merged, end, this.pendingBytes, 0, this.pendingBytes.length);
					prefixLength = end;
					break;
				}

				--index;
			}

			// readUTF expects a two-byte length prefix
			(utfBytes = new byte[prefixLength + 2])[0] = (byte)(prefixLength >> 8);
			utfBytes[1] = (byte)prefixLength;
			System.arraycopy(merged, 0, utfBytes, 2, prefixLength);
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(utfBytes));
			// readUTF decodes only one- to three-byte sequences; anything else throws and lands in
			// the catch block.
			String text = stream.readUTF();
			this.charset = "UTF-8";
			return text;
		} catch (Exception e) {
			(new StringBuffer()).append("UFT转码失败，错误原因为：").append(e.getMessage()).toString();
			// Clearing first matters. The try block may already have stored the tail, which merged
			// also contains, so appending without the reset would duplicate those bytes.
			this.pendingBytes = null;
			this.appendPending(merged);
			return null;
		}
	}

	public String decodeGb2312(byte[] data) {
		byte[] merged;
		if(this.pendingBytes != null && this.pendingBytes.length > 0) {
			merged = new byte[data.length + this.pendingBytes.length];
			System.arraycopy(this.pendingBytes, 0, merged, 0, this.pendingBytes.length);
			System.arraycopy(data, 0, merged, this.pendingBytes.length, data.length);
			this.pendingBytes = null;
		} else {
			merged = data;
		}

		byte[] complete = null;

		try {
			int index = merged.length - 1;

			// find the last complete character; an unpaired trailing byte is kept for the next call
			while(index >= 0 && (merged[index] & 255) >= 129) {
				--index;
			}

			// Trailing bytes of 0x81 or more are taken as pairs, and an odd count holds the last
			// one back. Example: 41 B0 A1 B0 has three such bytes, so index becomes 2, 41 B0 A1 is
			// decoded and B0 waits.
			index = merged.length - 1 - (merged.length - 1 - index) % 2;

			if(index < merged.length - 1) {
				this.pendingBytes = new byte[merged.length - index - 1];
				System.arraycopy(merged, index + 1, this.pendingBytes, 0, this.pendingBytes.length);
			}

			int length;
			complete = new byte[length = index + 1];
			System.arraycopy(merged, 0, complete, 0, length);
			String text = new String(complete, "gb2312");
			this.charset = "gb2312";
			return text;
		} catch (Exception e) {
			// If the lowercase charset name throws, the same bytes are tried with the uppercase
			// name. A null complete also fails here and falls to the inner catch.
			try {
				String text = new String(complete, "GB2312");
				this.charset = "GB2312";
				return text;
			} catch (Exception e1) {
				(new StringBuffer()).append("GB2312转码失败，错误原因为：").append(e.getMessage()).toString();
				this.pendingBytes = null;
				this.appendPending(merged);
				return null;
			}
		}
	}

	/**
	 * Decodes the whole merged buffer with the given encoding, holds back no partial tail, and
	 * leaves charset unchanged.
	 */
	public String decodeWith(String encoding, byte[] data) {
		byte[] merged;
		if(this.pendingBytes != null && this.pendingBytes.length > 0) {
			merged = new byte[data.length + this.pendingBytes.length];
			System.arraycopy(this.pendingBytes, 0, merged, 0, this.pendingBytes.length);
			System.arraycopy(data, 0, merged, this.pendingBytes.length, data.length);
			this.pendingBytes = null;
		} else {
			merged = data;
		}

		try {
			String text = new String(merged, encoding);
			return text;
		} catch (Exception e) {
			(new StringBuffer()).append(encoding).append("转码失败，错误原因为：").append(e.getMessage()).toString();
			this.appendPending(merged);
			return null;
		}
	}
}
