package com.evvalio.sdsextensions.translator.multos.tag;

import com.evvalio.sds.translator.utils.UnsignedByte;

import java.util.Vector;

/**
 * A class to represent the length data in a Tag Length Value triplet.
 * In BER-TLV the Length field is expressed in bytes and uses a variable
 * Length representation. 
 * <p>
 * Length fields have the following format :
 * <ul>
 * <li>
 * If the first byte has b8 = 0 then the length field consists of only 
 * this one byte on the range "0" to "127"
 * </li>
 * <li>
 * If the first byte has b8 = 1 then the length field consists of this
 * first byte plus the following n consecutive bytes, where the first byte
 * has bits 7 to 1 set to n and bit 8 to 1, and the n bytes following 
 * give the length of the data field in a binary representation
 * </li>
 * </ul>
 * </p>
 * <p>
 * The data contained herein is only valid for the limits set by the 
 * implementation of this class. Here the length may be represented by
 * at most seven bytes following the first length byte.
 * </p>
 * 
 */
class Length {
	
	private final static byte s_bytes_follow_bit = (byte) 0x80;
	private final static byte s_bytes_follow = (byte) 0x80;
	private final static byte s_no_bytes_follow = (byte) 0x00;
	private final static byte s_num_following_bytes_bits = (byte) 0x7F;

	/**
	 * The length value in decimal.
	 */
	private long m_length = 0;
	/**
	 * The byte representation of the length.
	 */
	private byte[] m_lengthBytes = new byte[0];

	/**
	 * Default constructor for a Length object.
	 *
	 */
	public Length() {
		m_lengthBytes = new byte[0];
		m_length = 0;
	}
	
	/**
	 * Constructor that extracts out the length bytes from the passed in byte 
	 * array.
	 * 
	 * @param data the byte array to extract the length bytes from.
	 */
	public Length(byte[] data) {		
		m_lengthBytes = extractLengthBytes(data);
		setLengthBytes(m_lengthBytes);
	}
	
	/**
	 * Constructor to create a Length object from the supplied <code>long</code>.
	 * @param newLength the new length of the Length object in decimal.
	 */
	public Length(long newLength) {
		m_length = newLength;
		m_lengthBytes = determineBytesFor(newLength);
	}
	
	/**
	 * Method to retrieve the length in decimal of the Length object.
	 * 
	 * @return the length in decimal of the Length object.
	 */
	public long getLength() {
		return m_length;
	}
	
	/**
	 * Method to retrieve the lenght bytes that constitute the Length
	 * object.
	 * 
	 * @return the byte sequence that represents the Length object.
	 */
	public byte[] getLengthBytes() {
		byte[] copy = new byte[m_lengthBytes.length];
		System.arraycopy(m_lengthBytes, 0, copy, 0, m_lengthBytes.length);
		return copy;
	}
	
	/**
	 * Method to set the lenght of the Length object. The length 
	 * is set by passing in the required length as an array of bytes.
	 * 
	 * @param newLength the byte array representation of the length to
	 * 	be used.
	 */
	public void setLengthBytes(byte[] newLength) {
		m_lengthBytes = new byte[newLength.length];
		System.arraycopy(newLength, 0, m_lengthBytes, 0, newLength.length);
		m_length = determineLengthFrom(m_lengthBytes);
	}

	/**
	 * Method to determine how many bytes constituted the Length object.
	 * 
	 * @return the byte length of the Length object as an int.
	 */
	public int getByteLength() {
		return m_lengthBytes.length;
	}
	
	/**
	 * Private method that implements the identification and extraction
	 * of the data field length bytes from the supplied byte array.
	 * <p>
	 * Compound length bytes are identified by the first byte having its
	 * eighth bit set to 1. The bits from 1 to 7 of that first byte
	 * represent the number of Length compounding bytes that follow.
	 * The rest of the byte array passed in is not considered to form
	 * part of the Length object.
	 * </p>
	 *   
	 * @param bytes the byte to evaluate.
	 * @return the length bytes taken from the passed in data.
	 */
	private byte[] extractLengthBytes(byte[] bytes) {
		byte[] lengthBytes;
		int numBytes;
		UnsignedByte ub;
		byte numBytesByte;
		UnsignedByte numBytesUB;
		
		ub = new UnsignedByte(bytes[0]);		
		if (ub.isBitSet(7) == true) {
			// the length bytes are compound bytes
			numBytesByte = ub.getBits(s_num_following_bytes_bits);
			numBytesUB = new UnsignedByte(numBytesByte);
			numBytes = numBytesUB.intValue();
			lengthBytes = new byte[numBytes + 1];
			for(int loop = 0; loop < numBytes + 1; loop++) {
					lengthBytes[loop] = bytes[loop];
			}
		} else {
			lengthBytes = new byte[1];
			lengthBytes[0] = bytes[0];			
		}
		return lengthBytes;
	}

	/**
	 * Method to determine the length in decimal of the supplied
	 * byte sequence.
	 * <p>
	 * If the length bytes are not valid an 
	 * <code>IllegalArgumentException</code> is thrown. Since this 
	 * method is called from the constructor of the Length object
	 * it is important that the passed in bytes are a valid length
	 * as identified in the elements inline documentation.
	 * </p>
	 * @param bytes the length bytes to evaluate
	 * @return the length of the supplied bytes in decimal
	 */
	private long determineLengthFrom(byte[] bytes) {
		long length;
		
		UnsignedByte ub = new UnsignedByte(bytes[0]);		
		if (ub.isBitSet(7) == true) {
			// the length bytes are compound bytes
			byte numBytesByte = ub.getBits(s_num_following_bytes_bits);
			UnsignedByte numBytesUB = new UnsignedByte(numBytesByte);
			int numBytes = numBytesUB.intValue();

			if (bytes.length != numBytes + 1) {
				length = 0;
				String message = "The length bytes are not formatted correctly";
				throw new IllegalArgumentException(message);
			}
			
			byte[] lengthBytes = new byte[numBytes];
			System.arraycopy(bytes, 1, lengthBytes, 0, numBytes);
			
			// now detrmine the length of the byte array
			length = evaluate(lengthBytes);
		} else {
			if (bytes.length == 0) {
				length = 0;
				String message = "The length bytes are not formatted correctly";
				throw new IllegalArgumentException(message);
			}

			length = (long) bytes[0];
		}
		
		return length;
	}

	/**
	 * Method to determine the byte length of bytes that will be 
	 * used to represent the supplied length. If the supplied length
	 * is greater than 127 then it is going to require more than one
	 * byte to represent it.   
	 * @param newLength the length in decimal notation to evaluate.
	 * @return the byte array required to represent the supplied length.
	 */
	private byte[] determineBytesFor(long newLength) {
		byte[] lengthBytes;
		if (newLength < 128) {
			lengthBytes = new byte[1];
			lengthBytes[0] = (byte) newLength;
		} else {		
			boolean done = false;
			long value = newLength, div, mod;
			Vector byteValues = new Vector();
			while (done == false) {
				div = value / 256;
				mod = value % 256;
				byteValues.addElement(new Integer((int) mod));
				if (div > 0) {
					value = div;
				} else {
					done = true;
				}
			}
			if (byteValues.size() > 7) {
				// throw an exception as the length must be represented
				// in seven bytes or less.
				String message = "Length must be representable in 7 bytes or less";
				throw new IllegalArgumentException(message);
			}
			
			// allow for the byte that tells us how many bytes follow 
			// the length byte
			lengthBytes = new byte[byteValues.size() + 1];
			UnsignedByte ub = new UnsignedByte((byte) byteValues.size());
			ub.setBit(7, true);
			lengthBytes[0] = ub.byteValue();

			// now copy the bytes into the array
			for(int loop = 0; loop < byteValues.size(); loop++) {
				Integer anInt = (Integer) byteValues.elementAt(byteValues.size() - loop - 1);
				byte aByte = (byte) anInt.intValue();
				lengthBytes[loop + 1] = aByte;
			}
		}
		return lengthBytes;		
	}

	/**
	 * Method to evaluate the passed in bytes value into a single 
	 * decimal number. The bytes passed in are evaluated from left
	 * to right. 
	 * @param bytes the bytes to evaluate into a decimal number.
	 * @return the decimal represented by the bytes.
	 */
	private long evaluate(byte[] bytes) {
		UnsignedByte ub;
		long value = 0;
		
		if (bytes.length < 8
			&& bytes.length > 0) {
			for(int loop = 0; loop < bytes.length; loop++) {
				ub = new UnsignedByte(bytes[loop]);
				value = (long) (value
				 	+ ub.intValue() * Math.pow(256, bytes.length - loop - 1));
			}
		} else {
			// only 1 to 7 length bytes are supported
			value = 0;
			String message = "Can only handle lengths represent between 1 to 7 bytes";			
			throw new IllegalArgumentException(message);
		}		
		return value;
	}


}
