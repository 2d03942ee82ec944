package com.evvalio.sdsextensions.translator.multos.tag;

import java.util.Vector;

/**
 * This class represents a single instance of BER-TLV TLV tuple. The TLV is
 * represented by three sub elements as follows :
 * <ul>
 * <li>the Tag</li>
 * <li>the Length field</li>
 * <li>the Value</li> 
 * </ul>
 * This class is the highest level representation of a tuple and data may be
 * obtained from a single instance by querying the particular element in the 
 * tuple you are interested in.
 * <p>This class also processes all messages recieved in the input byte array
 * intelligently. It determines as to if the elements data can be broken down 
 * to childElements as per the BER-TLV data definitions standard. Such that 
 * compund data types are correctly evaluated for values and possible
 * elements. For more detail on this see the method getContainedElements.</p>
 */
public class TaggedData implements Cloneable {

	/**
	 * The reference to the tag object for the element.
	 */
	private Tag m_tag;
	/**
	 * The length object of the element.
	 */
	private Length m_length;
	/**
	 * The value object of the element.
	 */
	private Value m_value;
	
	/**
	 * Constructor to create a new TLV element object. 
	 * 
	 * @param data the raw data.
	 */
	public TaggedData(byte[] data) {
		m_tag = new Tag(data);
		data = pruneFront(data, m_tag.getByteLength());
		m_length = new Length(data);
		data = pruneFront(data, m_length.getByteLength());
		long valueLength = m_length.getLength();
		// Rejects a declared length that is negative or longer than the bytes left after the tag
		// and length. Trailing bytes are allowed, so a child can be parsed from the front of its
		// siblings. For example, if 5 bytes remain and the length is 3, the value takes 3 bytes
		// and 2 are left over.
		if (valueLength < 0 || valueLength > data.length) {
			String message = "The length exceeds the available value data";
			throw new IllegalArgumentException(message);
		}
		// The cast cannot truncate because the check above bounds the length by an int array size.
		m_value = new Value(data, (int) valueLength);
	}	

	public TaggedData(byte[] tagData, byte[] lengthData, byte[] valueData) {
		m_tag = new Tag();
		m_tag.setTagBytes(tagData);
		m_length = new Length();
		m_length.setLengthBytes(lengthData);
		m_value = new Value();
		m_value.setValueBytes(valueData);
	}

	public TaggedData(byte[] tagData, byte[] valueData) {
		m_tag = new Tag();
		m_tag.setTagBytes(tagData);
		// The length is derived from the value, so the two always agree here, unlike the
		// three-array constructor.
		m_length = new Length(valueData.length);
		m_value = new Value();
		m_value.setValueBytes(valueData);
	}

	/**
	 * Method to return a clone of this object.
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		TaggedData theCopy;
		theCopy = new TaggedData(m_tag.getTagBytes(),
									m_length.getLengthBytes(),
									m_value.getValueBytes());
		return theCopy;
	}
	
	/**
	 * Method to obtain the raw data of the TLV represented by this object.
	 *   
	 * @return the bytes held by this object.
	 */
	public byte[] getBytes() {
		byte[] bytes;

		// The total is the tag, length and value sizes added together. For example, 1 + 1 + 3
		// gives a 5-byte array.
		bytes = new byte[m_tag.getByteLength() + m_length.getByteLength() + m_value.getByteLength()];
		int length;
		int offset = 0;
		length = m_tag.getByteLength();
		System.arraycopy(m_tag.getTagBytes(), 0, bytes, offset, length);
		offset = offset + length;

		length = m_length.getByteLength();
		System.arraycopy(m_length.getLengthBytes(), 0, bytes, offset, length);
		offset = offset + length;

		length = m_value.getByteLength();
		System.arraycopy(m_value.getValueBytes(), 0, bytes, offset, length);
		
		return bytes; 
	}
	
	/**
	 * Method to get the tag bytes of the element. 
	 * 
	 * @return the tag of the element.
	 */
	public byte[] getTagBytes() {
		return m_tag.getTagBytes();
	}

	/**
	 * Method to get the raw length bytes of the element. 
	 * 
	 * @return the length bytes of the element.
	 */
	public byte[] getLengthBytes() {
		return m_length.getLengthBytes();
	}
	
	/**
	 * Method to get the raw value bytes of the element.
	 * 
	 * @return the value bytes of the element.
	 */
	public byte[] getValueBytes() {
		return m_value.getValueBytes();
	}
	
	public boolean isCompound() {
		return m_tag.isCompoundTag();
	}
	
	public long getByteLength() {
		return m_tag.getByteLength() + m_length.getByteLength() + m_value.getByteLength();
	}
	
	/**
	 * Method that returns an object array containing all of the 
	 * contained elements within this TLV object.
	 * 
	 * <p>
	 * An element is treated as compound when its Tag marks a
	 * constructed encoding, that is when bit 6 of the first tag
	 * byte is set.
	 * </p>
	 * <p>
	 * If the element is not a compound data element an empty
	 * array is returned.
	 * </p> 
	 * 
	 * @return the elements within the data portion of the TLV.
	 */
	public TaggedData[] getContainedElements() {
		
		TaggedData aTlv = null;
		Vector tlvVector = new Vector();
		
		if (isCompound() ){
			byte[] bytes = getValueBytes();
			// An empty compound value yields an empty array without parsing anything.
			boolean finished = bytes.length == 0;
			while (finished == false) {
				aTlv = new TaggedData(bytes);  
				tlvVector.addElement(aTlv);
				
				// The loop ends only when a child uses exactly the remaining bytes. A child that
				// overruns the remaining bytes throws from the constructor instead.
				if (aTlv.getByteLength() == bytes.length) {
					finished = true;
				} else {
					bytes = pruneFront(bytes, (int) aTlv.getByteLength());
				}
			}

			if (aTlv != null) {	
				if (aTlv.getByteLength() != bytes.length) {
					// - Debug line
					System.err.println(
						getClass().getName() + ": unmatched data in TLV");
				}
			}
		}
		
		TaggedData[] tlvs = null;
		// A primitive element gives an empty array, never null.
		if (isCompound() == true) {
			tlvs = new TaggedData[tlvVector.size()];
			tlvVector.copyInto(tlvs);
		} else {
			tlvs = new TaggedData[0];
		}				
		return tlvs;
		
	}

	/**
	 * The prune count must not exceed data.length, or the array allocation throws.
	 */
	private byte[] pruneFront(byte[] data, int prune) {
		byte[] prunedData = new byte[data.length - prune];
		System.arraycopy(data, prune, prunedData, 0, data.length - prune);
		return prunedData;
	}

}
