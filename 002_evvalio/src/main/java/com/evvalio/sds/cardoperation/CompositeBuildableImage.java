/*
 * Groups several BuildableImage children under one named image, keyed by each child's name. Adding
 * a child stores it and points the child's parent back to this composite, and a child added under
 * an existing name replaces the earlier one. Lookup, iteration, adding and the child check all
 * synchronize on this instance. toString walks the children and appends each one's own text, so
 * nested composites print recursively.
 */
package com.evvalio.sds.cardoperation;

import com.evvalio.sds.exception.InvalidArgumentException;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>Title: CompositeBuildableImage</p>
 *
 * <p>Description: Class implementation for the CompositeBuildableImage:
 * an image composed of multiple BuildableImages</p>
 *
 */
public class CompositeBuildableImage extends BuildableImage implements Serializable
{
    /**
     * Children keyed by their getName() value; the capacity of 5 is only a starting size, and the
     * map grows as children are added.
     */
    private Map m_buildableImages = new HashMap(5);


    public CompositeBuildableImage()
    {
    }

    public CompositeBuildableImage(BuildableImage image, String name) throws InvalidArgumentException
    {
        // The name goes to the superclass before the null check, so a null image still ends
        // construction with InvalidArgumentException rather than leaving a childless composite.
        super(name);

        if (image != null)
            addBuildableImage(image);
        else
            throw new InvalidArgumentException("Buildable Image must not be NULL.");
    }

    public synchronized Iterator getBuildableImages()
    {
        // Callers get a read-only view, so calling remove on this iterator throws
        // UnsupportedOperationException and children can only be added through addBuildableImage.
        return Collections.unmodifiableMap(m_buildableImages).values().iterator();
    }

    public synchronized BuildableImage getBuildableImage(String name)
    {
        return (BuildableImage) m_buildableImages.get(name);
    }

    public synchronized void addBuildableImage(BuildableImage image)
    {
        if (image != null) {
            // A null image is ignored without error, and the parent back-link is set only after
            // the child is stored.
            m_buildableImages.put(image.getName(), image);
            image.setParent(this);
        }
    }

    public synchronized boolean hasChild()
    {
        return (m_buildableImages.size() > 0);
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer("CompositeBuildableImage: name=" + getName());

        buf.append("\nContained BuildableImages (size=" + m_buildableImages.size() + "):\n");

        Iterator iter = getBuildableImages();
        if (iter == null || ! iter.hasNext())
            buf.append("[There are no contained BuildableImages]");

        while (iter != null && iter.hasNext()) {
            BuildableImage bi = (BuildableImage) iter.next();
            buf.append(bi.toString());
        }
        buf.append("\n");

        return buf.toString();
    }
}
