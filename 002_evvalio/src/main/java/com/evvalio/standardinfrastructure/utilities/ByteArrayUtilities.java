package com.evvalio.standardinfrastructure.utilities;

/**
 * Conversions between byte arrays and hex strings.
 */
public class ByteArrayUtilities
{
	/**
	 * Renders bytes as upper case hex without spaces ("01A2").
	 */
	public static String stringify_nospaces(byte[] data)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++)
		{
			sb.append(hex(data[i]));
		}
		return sb.toString();
	}

	/**
	 * Reads a hex string, with or without spaces between the bytes; an odd
	 * number of digits is read as if a 0 led them.
	 */
	public static byte[] byteify(String hex)
	{
		hex = hex.replaceAll("\\s", "");
		if (hex.length() % 2 != 0)
		{
			hex = "0" + hex;
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	/**
	 * @return the byte as two upper case hex digits
	 */
	protected static String hex(byte b)
	{
		String s = Integer.toHexString(b & 0xFF).toUpperCase();
		return s.length() == 1 ? "0" + s : s;
	}
}
