package com.evvalio.sds.cardoperation;

import com.evvalio.sds.exception.InvalidArgumentException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.ValueHolderInterface;

public class BuildableImageLeaf extends BuildableImage implements Serializable
{
    private static final Logger log = Logger.getLogger(BuildableImageLeaf.class);

                    /** The image data for this node.  This image data is NOT complete, i.e there are fragment sets to be downloaded that will contain the other data for the file */
    private byte[] m_image;

        /** List of fragment sets associated with this operation.
         *  These are not all added at once, but
         *  bundled together in fragment sets.
         *  Each fragment set has a fragment number
         *  associated with it.
         */
    private ValueHolderInterface m_fragmentSets = new ValueHolder(new ArrayList(5));


    public BuildableImageLeaf()
    {
    }

    /**
     * ctor.
     * @param image the image to be associated with this node. Must not be null or zero in length.
     * @param name the file name associated with the image.  If null, no name will be added to the image description
     * @throws InvalidArgumentException if the image is null or empty
     */
    public BuildableImageLeaf(final byte[] image, final String name) throws InvalidArgumentException
    {
        super(name);
        if (image != null && image.length > 0)
        {
            m_image = new byte[image.length];
            System.arraycopy(image, 0, m_image, 0, image.length);
        }
        else
        {
            throw new InvalidArgumentException("Image is null");
        }
    }





    /**
     * Return the list of fragment sets held by this node.
     * @return !null
     */
    private List<FragmentSet> getFragmentSets()
    {
     return (List<FragmentSet>)m_fragmentSets.getValue();
    }


    /**
     * Return a copy of the image associated with this node
     * @return byte array representing this node's image data, or null if no image exists
     */
    @Override
    public byte[] getImageData()
    {
        if (m_image == null)
        {
            return null;
        }
        byte[] imageCopy = new byte[m_image.length];
        System.arraycopy(m_image, 0, imageCopy, 0, m_image.length);
        return imageCopy;
    }

    /**
     * Returns length of image associated with this image node.
     * @return -1 if no image exists otherwise length of image
     */
    @Override
    public int getImageDataLength()
    {
        int length = -1;
        if (m_image != null)
        {
            length = m_image.length;
        }
        return length;
    }

    /**
     * Adds a fragment set to this node and makes this node its parent.
     * @param fragSet ignored if null
     */
    @Override
    public void addImageFragmentSet(final FragmentSet fragSet)
    {
        if (fragSet != null)
        {
            getFragmentSets().add(fragSet);
            fragSet.setParent(this);
        }
    }

    /**
     * Return all fragment sets associated with this fragment
     * @return !null read-only Iterator over all fragment sets
     */
    @Override
    public Iterator getImageFragmentSets()
    {
        return Collections.unmodifiableList(getFragmentSets()).iterator();
    }

    @Override
    public int getNumberOfImageFragmentSets()
    {
        return getFragmentSets().size();
    }

    /**
     * Return true if this leaf node has fragment sets to build from
     * @return true if there is at least one fragment set
     */
    @Override
    public boolean buildRequired()
    {
        return getFragmentSets().size() > 0;
    }

    public int fragmentSetsSize()
    {
        return getFragmentSets().size();
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer("BuildableImageLeaf: name="+getName());
        buf.append(", fragmentSets="+getNumberOfImageFragmentSets());
        byte[]image = getImageData();
        if (image == null)
        {
            buf.append(", imageSize=0bytes");
            buf.append(", image=[null]");
        }
        else
        {


            String imageString = BuildableImageHelper.ByteBufferToStr(image, image.length);

            imageString =imageString.toUpperCase();
            buf.append(", imageSize="+getImageDataLength()+"bytes");
            buf.append(", image=\""+imageString+"\"");
        }

        buf.append("\nFragmentSets:\n");
        Iterator iter = getImageFragmentSets();
        if (iter == null || !iter.hasNext())
        {
            buf.append("[There are no fragment sets]");
        }
        for (; iter!=null && iter.hasNext();)
        {
            FragmentSet fs = (FragmentSet)iter.next();
            buf.append(fs.toString());
        }
        buf.append("\n");
        return buf.toString();
    }
}
