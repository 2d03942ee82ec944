/*
 * Translates MULTOS card status words of the form 9Dxx into readable messages. Each constructor
 * builds a table keyed by the low status byte and fills it through setErrors. toString then checks
 * the inherited errorByte and looks up its second byte, returning null when the status is not 9Dxx
 * or has no entry.
 */
package com.evvalio.sdsextensions.translator.multos;

import com.evvalio.sds.translator.apdu.StatusCodeErrorTranslator;

import java.util.Hashtable;

public class MultosErrors extends StatusCodeErrorTranslator
{
	/**
	 * Maps the low status byte, boxed as an Integer, to its message; each message ends with the
	 * full status word in hex.
	 */
	private Hashtable codeTranslation; 

	/**
	 * Hands the status bytes to the superclass before filling the table that toString reads.
	 */
	public MultosErrors(byte[] errCode)
	{
		super(errCode);
		codeTranslation = new Hashtable(20);	
		setErrors();
	}

	public MultosErrors()
	{
		codeTranslation = new Hashtable(20);	
		setErrors();
	}

	/**
	 * Keys are the hex low byte written in decimal, e.g. 0x1D is 29 for 9D1D; every key is below
	 * 0x80, so it matches the signed byte value looked up in toString.
	 */
	public void setErrors()
	{
		codeTranslation.put(new Integer(5), "Incorrect certificate type (9D05)");
		codeTranslation.put(new Integer(7), "Incorrect session data size (9D07)");
		codeTranslation.put(new Integer(8), "Incorrect DIR file record size (9D08)");
		codeTranslation.put(new Integer(9), "Incorrect FCI record size (9D09)");
		codeTranslation.put(new Integer(16), "Insufficient memory to load application (9D10)");
		codeTranslation.put(new Integer(17), "Invalid application id (9D11)");
		codeTranslation.put(new Integer(18), "Duplicate application id (9D12)");
		codeTranslation.put(new Integer(21), "Application not open (9D15)");
		codeTranslation.put(new Integer(23), "Invalid offset (9D17)");
		codeTranslation.put(new Integer(24), "Application already loaded (9D18)");
		codeTranslation.put(new Integer(25), "Invalid certificate (9D19)");
		codeTranslation.put(new Integer(26), "Invalid signature (9D1A)");
		codeTranslation.put(new Integer(27), "Invalid key transformation unit (9D1B)");
		codeTranslation.put(new Integer(29), "MSM controls not set (9D1D)");
		codeTranslation.put(new Integer(30), "Application signature does not exist(9D1E)");
		codeTranslation.put(new Integer(31), "KTU does not exist (9D1F)");
		codeTranslation.put(new Integer(32), "Application not loaded (9D20)");
		codeTranslation.put(new Integer(48), "Check data parameter is incorrect (invalid start address) (9D30)");
		codeTranslation.put(new Integer(49), "Check data parameter is incorrect (invalid length) (9D31)");
		codeTranslation.put(new Integer(50), "Check data parameter is incorrect (illegal memory check area) (9D32)");
		codeTranslation.put(new Integer(64), "Invalid MSM controls ciphertext (9D40)");
		codeTranslation.put(new Integer(65), "MSM controls set (9D41)");
		codeTranslation.put(new Integer(66), "Set MSM Controls data length less than 2 bytes (9D42)");
		codeTranslation.put(new Integer(67), "Invalid msm controls data length (9D43)");
		codeTranslation.put(new Integer(68), "Excess msm controls ciphertext (9D44)");
		codeTranslation.put(new Integer(69), "Verification of msm controls data failed (9D45)");
		codeTranslation.put(new Integer(80), "Invalid mcd issuer class (9D50)");
		codeTranslation.put(new Integer(81), "Invalid mcd issuer number (9D51)");
		codeTranslation.put(new Integer(82), "Invalid mcd class (9D52)");
		codeTranslation.put(new Integer(83), "Invalid mcd number (9D53)");
		codeTranslation.put(new Integer(84), "Invalid app provider class (9D54)");
		codeTranslation.put(new Integer(85), "Invalid app provider number (9D55)");
		codeTranslation.put(new Integer(86), "Invalid app class (9D56)");
		codeTranslation.put(new Integer(87), "Invalid app number (9D57)");
	}

	@Override
	public String toString()
	{
		if (errorByte == null)
			return null;
            
		// Only the 9D class of status words is handled; any other first byte gives null.
		if (errorByte[0]!= (byte)0x9D)
			return null;
        
		// The byte widens to a signed int, so for 9D1A errorByte[1] is 26 and the result is
		// "Invalid signature (9D1A)"; a code with no entry, such as 9D06, gives null.
		return (String) codeTranslation.get(new Integer(errorByte[1]));
	}
}
