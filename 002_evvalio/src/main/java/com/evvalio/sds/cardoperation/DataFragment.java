/*
 * Holds one piece of data placed at an image offset inside a fragmented buildable image. It
 * carries a data array and a clear-data array, plus optional start and length positioning and a
 * PIN flag. The offset goes to the Fragment superclass, and the arrays are stored as the
 * references passed in. toString renders both arrays as upper-case text through
 * BuildableImageHelper.
 */
package com.evvalio.sds.cardoperation;

import com.evvalio.sds.exception.InvalidArgumentException;

/**
 * <p>Title: DataFragment</p>
 *
 * <p>Description: Class implementation for a Data Fragment in a FragmentedDataBuildableImage. </p>
 *
 */
public class DataFragment extends Fragment
{
    private byte[]  m_data      = null;
    private byte[]  m_clearData = null;

    //Positioning information
    private int m_start  = -1;
    /**
     * A value of -1 means no positioning was supplied, as with the no-argument and three-argument
     * constructors. The positioned constructors accept only 0 or more, so start 4 with length 0 is
     * valid.
     */
    private int m_length = -1;
    /**
     * Only the six-argument constructor can set this flag; every other path leaves it false.
     */
    private boolean m_isPin = false;


    public DataFragment()
    {
    }

    public DataFragment(int offset,
                        byte[] data,
                        byte[] clearData,
                        int start,
                        int len) throws InvalidArgumentException
    {
        super(offset);

        // The arrays are kept by reference, so later changes made by the caller show through
        // getData and getClearData, and null is accepted for either array.
        m_data = data;
        m_clearData = clearData;

        // A negative start, such as -1, throws InvalidArgumentException, so -1 can only come from
        // the constructors that take no positioning.
        if (start >= 0)
            m_start = start;
        else
            throw new InvalidArgumentException("Start must not be negative.");

        if (len >= 0)
            m_length = len;
        else
            throw new InvalidArgumentException("Length must not be negative.");
    }

    public DataFragment(int offset,
                        byte[] data,
                        byte[] clearData,
                        int start,
                        int len,
                        boolean ispinfragment) throws InvalidArgumentException
    {
        super(offset);

        m_data = data;
        m_clearData = clearData;

        if (start >= 0)
            m_start = start;
        else
            throw new InvalidArgumentException("Start must not be negative.");

        // The PIN flag is recorded only after the length passes its check, so a negative length
        // throws before the flag is set.
        if (len >= 0) {
            m_length = len;
            m_isPin = ispinfragment;
        }
        else
            throw new InvalidArgumentException("Length must not be negative.");
    }

    public DataFragment(int offset,
                        byte[] data,
                        byte[] clearData) throws InvalidArgumentException
    {
        super(offset);

        m_data = data;
        m_clearData = clearData;
    }

    public byte[] getData()
    {
        return m_data;
    }

    public byte[] getClearData()
    {
        return m_clearData;
    }

    public int getStart()
    {
        return m_start;
    }

    public int getLength()
    {
        return m_length;
    }

    public boolean isPIN()
    {
        return m_isPin;
    }

    public String toString()
    {
        // No space separates the offset from "bytes", so an offset of 16 prints as offset=16bytes.
        StringBuffer buf = new StringBuffer("DataFragment: offset=" + getImageOffset() + "bytes");
        buf.append(", start=" + getStart());
        buf.append(", length=" + getLength());
        buf.append(", isPIN=" + m_isPin);
        String imageString = null;

        byte[] image = getData();
        if (image == null)
            buf.append(", data=[null]");
        else {
            // The full array length is passed as the count, and the helper's text is upper-cased
            // before it is quoted.
            imageString = BuildableImageHelper.ByteBufferToStr(image, image.length);
            imageString = imageString.toUpperCase();
            buf.append(", data=\"" + imageString + "\"");
        }

        image = getClearData();
        if (image == null)
            buf.append(", clearData=[null]");
        else { 
            imageString = BuildableImageHelper.ByteBufferToStr(image, image.length);
            imageString = imageString.toUpperCase();
            // Only this branch ends with a newline, so when clearData is null the string has no
            // trailing line break.
            buf.append(", clearData=\"" + imageString + "\"\n");
        }

        return buf.toString();
    }
}
