package com.evvalio.sdsextensions.translator.multos.tag;

import com.evvalio.sds.translator.utils.UnsignedByte;

/**
 * A class that represents a BER-TLV tag. 
 * <p>
 * BER-TLV tags can range from being a single byte long to
 * being many bytes long. This class makes no attempt to
 * verify the compliance of a set of tag bytes with the 
 * existing set of standard BER-TLV tags as this is outside
 * of the scope of its use.
 * </p>
 */
class Tag {

	/**
	 * The byte array that holds the Tag bytes.
	 */
	private byte [] m_tagValue;

	/**
	 * Default constructor for a Tag object.
	 *
	 */
	public Tag() {
		m_tagValue = new byte[0];
	}	

	/**
	 * Constructor to pull out the Tag bytes from the supplied 
	 * byte array. The given data is examined for the tag bytes. 
	 * From this the tag bytes are extracted and used to setup 
	 * the object.
	 * @param data the byte array to extract the tag bytes from.
	 */
	public Tag(byte[] data) {
		super();
		m_tagValue = extractTagBytes(data);
	}
	
	/**
	 * Method to set the bytes used to constitute the Tag.
	 * @param newTag the value to set the Tag object to.
	 */
	public void setTagBytes(byte[] newTag) {
		m_tagValue = new byte[newTag.length];
		System.arraycopy(newTag, 0, m_tagValue, 0, newTag.length);
	}
	
	/**
	 * Method to retrieve the bytes used to constitute the Tag.
	 * @return the array of bytes that represent the Tag.
	 */
	public byte[] getTagBytes() {
		byte[] copy = new byte[m_tagValue.length];
		System.arraycopy(m_tagValue, 0, copy, 0, m_tagValue.length);
		return copy;
	}

	/**
	 * Method to determine the size in bytes of the Tag.
	 * @return the size in bytes of the Tag.
	 */
	public int getByteLength() {
		return m_tagValue.length;
	}
	
	/**
	 * Method to determine if the tag that is represented by the
	 * Tag object is of a constructed encoding.  
	 * 
	 * @return true if the Tag is constructed.
	 */
	public boolean isCompoundTag() {
		boolean compound = false;
		UnsignedByte ub = new UnsignedByte(m_tagValue[0]);
		compound = ((ub.isBitSet(5))); 
		return compound;		
	}

	/**
	 * Because the Tag class does not understand BER-TLV tags this
	 * method simply takes the first byte in the given data array
	 * and returns it as a byte array.
	 * @param bytes the byte array to extract the tag from.
	 * @return the byte array containing the tag bytes. 
	 */
	byte[] extractTagBytes(byte[] bytes) {
		byte[] copy = new byte[1];
		copy[0] = bytes[0];
		return copy;
	}
}
