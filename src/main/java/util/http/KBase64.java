/*
 * Encodes text as Base64 over its UTF-8 bytes, using the alphabet and pad character held in
 * Shared. The output gets four characters for every started group of three bytes.
 */
package util.http;

import java.nio.charset.StandardCharsets;

public class KBase64 {

	/**
	 * Base64 of the text's UTF-8 bytes, written with the alphabet Shared.chars and padded with
	 * Shared.pad.
	 */
	public static String encode(String text) {
		byte[] in = text.getBytes(StandardCharsets.UTF_8);
		StringBuilder out = new StringBuilder((in.length + 2) / 3 * 4);
		for (int i = 0; i < in.length; i += 3) {
			// Trailing bytes that are missing stay zero. For "ok", n = 0x6F6B00 gives the indices
			// 27, 54 and 44, then one pad.
			int n = (in[i] & 0xff) << 16;
			if (i + 1 < in.length) n |= (in[i + 1] & 0xff) << 8;
			if (i + 2 < in.length) n |= in[i + 2] & 0xff;
			out.append(Shared.chars.charAt(n >> 18 & 63));
			out.append(Shared.chars.charAt(n >> 12 & 63));
			out.append(i + 1 < in.length ? Shared.chars.charAt(n >> 6 & 63) : Shared.pad);
			out.append(i + 2 < in.length ? Shared.chars.charAt(n & 63) : Shared.pad);
		}
		return out.toString();
	}
}
