/*
 * Turns command strings into bytes to send and received bytes into uppercase hex text.
 */
package com.velsaro.btmp.bluetooth;

/**
 * Conversions between bytes and hex text, for the headset's commands and replies.
 */
public class BytesTrans {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * "4801" gives {0x48, 0x01}.
	 */
	public static byte[] hexStringToByteArray(String s) {
		// Two characters make one byte, so with an odd length the last character is dropped: "480"
		// gives {0x48}. A pair that is not hex makes parseInt throw.
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	/**
	 * {0x48, 0x01} gives "4801".
	 */
	public static String bytesToHex(byte[] bytes) {
		return bytes2HexString(bytes, bytes.length).replace(" ", "");
	}

	/**
	 * The first len bytes as hex pairs with one space between: {0x55, 0x4B} gives "55 4B".
	 */
	public static String bytes2HexString(byte[] bytes, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			if (i > 0)
				sb.append(' ');
			// The byte is signed, so >> 4 copies its sign bit, and the mask keeps only the high
			// nibble: 0xAB is -85, which shifts to -6, and -6 & 0x0F is 10, giving 'A'.
			sb.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
		}
		return sb.toString();
	}
}
