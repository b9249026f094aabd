/*
 * Converts between byte arrays and hex text, writing uppercase digits.
 */
package ObleNo;

import java.util.HexFormat;

class JDescomHex {

	static String toHexString(byte[] b) {
		return HexFormat.of().withUpperCase().formatHex(b);
	}

	static byte[] fromHexString(String s) {
		return HexFormat.of().parseHex(s);
	}
}
