/*
 * Detects an image's format and pixel size from the first bytes of its data. parse tests for the
 * PNG signature, then GIF, JPEG and BMP-family tags, and sets format 1 to 4, or leaves 0 when none
 * match. getFileExtension maps that code to a suffix and defaults to .png.
 */
package unnamed;

public final class ImageInfo
{
	private int format;
	public int width, height;

	// Reads the format and dimensions from PNG, GIF, JPEG or BMP headers.
	public static ImageInfo parse(byte[] data) {
		if (data == null) {
			return null;
		} else {
			ImageInfo info = new ImageInfo();
			try {
			if ((data[0] & 255) == 137 && (data[1] & 255) == 80 && (data[2] & 255) == 78 && (data[3] & 255) == 71 && (data[4] & 255) == 13 && (data[5] & 255) == 10 && (data[6] & 255) == 26 && (data[7] & 255) == 10) {
				info.format = 1;
				int start = -1;

				// Width and height follow the IHDR tag; only their low 16 bits are read.
				for (int i = 0; i < data.length - 3; ++i) {
					if (data[i] == 73 && data[i + 1] == 72 && data[i + 2] == 68 && data[i + 3] == 82) {
						start = i + 3;
						break;
					}
				}

				if (start > 0) {
					info.width = (data[start + 3] & 255) << 8 | data[start + 4] & 255;
					info.height = (data[start + 7] & 255) << 8 | data[start + 8] & 255;
				}

				return info;
			} else {
				if (data[0] == 71 && data[1] == 73 && data[2] == 70) {
					info.format = 2;
					// GIF stores the screen size little-endian at bytes 6 to 9, so the bytes 0x40
					// 0x01 give a width of 320.
					info.width = data[6] & 255 | (data[7] & 255) << 8;
					info.height = data[8] & 255 | (data[9] & 255) << 8;
				} else if ((data[0] & 255) == 255 && (data[1] & 255) == 216) {
					info.format = 3;
					// Only data whose first segment is FFE0 gets a size; other JPEGs keep format 3
					// with a zero size.
					if ((data[2] & 255) == 255 && (data[3] & 255) == 224) {
						int start = -1;

						// The size is taken from the first 0xFFCx marker.
						for (int i = 0; i < data.length - 1; ++i) {
							if ((data[i] & 255) == 255 && (data[i + 1] & 240) == 192) {
								start = i + 1;
								break;
							}
						}

						if (start > 0) {
							info.height = (data[start + 4] & 255) << 8 | data[start + 5] & 255;
							info.width = (data[start + 6] & 255) << 8 | data[start + 7] & 255;
						}

						return info;
					}
				} else if (data[0] == 66 && data[1] == 77 || data[0] == 66 && data[1] == 65 || data[0] == 67 && data[1] == 73
						|| data[0] == 67 && data[1] == 80 || data[0] == 73 && data[1] == 67 || data[0] == 80 && data[1] == 84) {
					info.format = 4;
					// These are the little-endian low 16 bits of the width and height in the BMP
					// info header.
					info.width = data[18] & 255 | (data[19] & 255) << 8;
					info.height = data[22] & 255 | (data[23] & 255) << 8;
				}

				return info;
			}
			} catch (ArrayIndexOutOfBoundsException e) {
				// Data too short for these checks yields a fresh result with format 0 and a zero
				// size.
				return new ImageInfo();
			}
		}
	}

	public static String getFileExtension(byte[] data) {
		if (data == null) {
			return null;
		} else {
			String extension = ".png";
			// A failed or unmatched parse gives format 0, which maps to .png just as PNG does.
			switch(parse(data).format) {
			case 0:
			case 1:
				extension = ".png";
				break;
			case 2:
				extension = ".gif";
				break;
			case 3:
				extension = ".jpg";
				break;
			case 4:
				extension = ".bmp";
			}

			return extension;
		}
	}
}
