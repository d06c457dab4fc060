// Stand-in for an outside Base64 utility: hands on to java.util.Base64.
package com.prosyst.util.encode;

public class Base64 {

	/**
	 * Standard Base64 with no line breaks; the line length argument is not used.
	 */
	public static byte[] encode(byte[] data, int lineLength) {
		return java.util.Base64.getEncoder().encode(data);
	}
}
