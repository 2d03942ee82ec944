package com.evvalio.securecrypto.generickeyvalue;

/**
 * A data fragment: <code>length</code> bytes from <code>start</code> of the
 * clear data (or of the data when there is no clear data) go into the image
 * at the offset.
 */
public class SCIFragOffsetData extends SCIFragOffset {

	private byte[] m_data;
	private byte[] m_clearData;
	private int m_start;
	private int m_length;

	public SCIFragOffsetData(int offset, byte[] data, byte[] clearData, int start, int length) {
		this(offset, SCIFragmentType.DATA, data, clearData, start, length);
	}

	SCIFragOffsetData(int offset, SCIFragmentType type, byte[] data, byte[] clearData, int start, int length) {
		super(offset, type);
		m_data = data;
		m_clearData = clearData;
		m_start = start;
		m_length = length;
	}

	/**
	 * @return the bytes this fragment puts into the image.
	 */
	public byte[] getFragmentValue() {
		byte[] source = m_clearData != null ? m_clearData : m_data;
		int start = m_start < 0 ? 0 : m_start;
		int length = m_length < 0 ? source.length - start : m_length;
		byte[] value = new byte[length];
		System.arraycopy(source, start, value, 0, length);
		return value;
	}
}
