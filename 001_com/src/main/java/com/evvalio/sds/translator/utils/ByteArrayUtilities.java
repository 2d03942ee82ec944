package com.evvalio.sds.translator.utils;

/**
 * Conversions between byte arrays, hex strings and numbers used by the APDU
 * translators.
 */
public class ByteArrayUtilities extends com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities
{
	/**
	 * Renders bytes as upper case hex ("01A2"), the form the translators store
	 * card responses in and read back by position.
	 */
	public static String stringify(byte[] data)
	{
		return stringify_nospaces(data);
	}

	/**
	 * Reads a hex string without spaces.
	 */
	public static byte[] byteify_nospaces(String hex)
	{
		return byteify(hex);
	}

	/**
	 * Renders the first length bytes as hex without spaces.
	 */
	public static String ByteBufferToStr(byte[] data, int length)
	{
		byte[] part = new byte[length];
		System.arraycopy(data, 0, part, 0, length);
		return stringify_nospaces(part);
	}

	/**
	 * @return a followed by b
	 */
	public static byte[] addByteArrays(byte[] a, byte[] b)
	{
		byte[] sum = new byte[a.length + b.length];
		System.arraycopy(a, 0, sum, 0, a.length);
		System.arraycopy(b, 0, sum, a.length, b.length);
		return sum;
	}

	/**
	 * @return the unsigned big-endian number the bytes hold
	 */
	public static long evaluate(byte[] data)
	{
		long value = 0;
		for (int i = 0; i < data.length; i++)
		{
			value = (value << 8) | (data[i] & 0xFF);
		}
		return value;
	}

	/**
	 * @return true when the string is made of an even number of hex digits
	 */
	public static boolean isAsciiHex(String s)
	{
		return s != null && s.length() % 2 == 0 && s.matches("[0-9A-Fa-f]*");
	}

	/**
	 * @return data with pad bytes put in front of it up to length bytes
	 */
	public static byte[] padLeft(byte[] data, int length, byte pad)
	{
		if (data.length >= length)
		{
			return data;
		}
		byte[] padded = new byte[length];
		java.util.Arrays.fill(padded, 0, length - data.length, pad);
		System.arraycopy(data, 0, padded, length - data.length, data.length);
		return padded;
	}

	/**
	 * @return the value as big-endian bytes without leading zero bytes (none for 0)
	 */
	public static byte[] renderToBytes(int value)
	{
		int length = 0;
		for (int v = value; v != 0; v >>>= 8)
		{
			length++;
		}
		return renderToBytes(value, length);
	}

	/**
	 * @return the value as length big-endian bytes
	 */
	public static byte[] renderToBytes(int value, int length)
	{
		byte[] data = new byte[length];
		for (int i = length - 1; i >= 0; i--, value >>>= 8)
		{
			data[i] = (byte) value;
		}
		return data;
	}
}
