package com.evvalio.sds.translator.utils;

import java.io.ByteArrayOutputStream;

public class ByteArray {
	public static byte[] hexStringToByteArray(String hexString)
	{
		if (hexString == null)
			return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int stringLength = hexString.length();
		int i=0;
		while (i < stringLength)
		{
			// We assume hex string comes in pairs - a byte is represented by two characters.
			// That translates to 00 through FF = 0 through 255
			int nextByte = Character.digit( hexString.charAt(i++), 16);
			nextByte <<= 4;
			if (i < stringLength)
				nextByte |= Character.digit( hexString.charAt(i++), 16);
			bos.write(nextByte);
		}
		return bos.toByteArray();
	}
	
	//This method is used to display a byte array in HEX format instead of plain text 
	public static String byteArrayToHexString(byte[] byteArray)
	{
		if (byteArray == null)
			return null;
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteArray.length; ++i)
		{
			// Convert the byte to an int - without this, negative values would become huge numbers
			int nextByte = byteArray[i] & 0xff;
			// Pad values below 0x10 with a leading 0 so every byte takes two characters.
			if (nextByte < 16)
				sb.append('0');
			sb.append(Integer.toHexString(nextByte));
		}
		return sb.toString();
	}
	

}
