package com.evvalio.sds.cardoperation;

import com.evvalio.sds.exception.InvalidArgumentException;

import java.io.Serializable;
import java.math.BigDecimal;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.ValueHolderInterface;

/**
 * <p>Title: Fragment</p>
 *
 * <p>Description: Class implementation for the Fragment: base class for
 *                 fragments such as a Data Fragment in a
 *                 FragmentedDataBuildableImage.</p>
 */
public class Fragment implements Serializable
{
    protected BigDecimal m_primaryKey;

    /**
     * byte offset of this fragment in the image.
     */
    private int m_imageOffset;

    private ValueHolderInterface m_parent = new ValueHolder();

    public Fragment()
    {
    }

    public Fragment(int offset) throws InvalidArgumentException
    {
        if (offset >= 0)
            m_imageOffset = offset;
        else
            throw new InvalidArgumentException("Image Offset must be non negative");
    }

    public int getImageOffset()
    {
        return m_imageOffset;
    }

    /**
     * Specify the parent FragmentSet for this Fragment
     *
     * @param parent the owning FragmentSet
     */
    public void setParent(FragmentSet parent)
    {
        m_parent.setValue(parent);
    }
}
