/*
 * Joins two byte arrays into one new array, the first array's bytes followed by the second's.
 */
package com.cydalin.common;

public class ByteArrayUtils {
	public static byte[] concat(byte[] buff1,byte[] buff2) {
		return ByteArrayUtils.concatArrays(buff1,buff2);
	}

	/**
	 * A null src1 yields a fresh copy of src2; lengths 3 and 2 give a 5-byte array with src2
	 * starting at index 3.
	 */
	private static byte[] concatArrays(byte[] src1, byte[] src2) {
		int buflen = 0;
		byte[] buf = null;
		if (src1 != null) {
			buflen = src1.length + src2.length;
			buf = new byte[buflen];
			System.arraycopy(src1, 0, buf, 0, src1.length);
			System.arraycopy(src2, 0, buf, src1.length, src2.length);
		} else {
			buflen = src2.length;
			buf = new byte[buflen];
			System.arraycopy(src2, 0, buf, 0, src2.length);
		}
		return buf;
	}
}
