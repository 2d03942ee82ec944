/*
 * Abstract base for a named image that can have a parent. Every content query gives an empty
 * answer: null data and iterators, length -1, zero sets and false. Both add methods ignore their
 * argument.
 */
package com.evvalio.sds.cardoperation;

import java.math.BigDecimal;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.ValueHolderInterface;

public abstract class BuildableImage {
   private static final Logger log = Logger.getLogger(BuildableImage.class);

   protected BigDecimal	m_primaryKey;
   private String 	m_name;
   /**
    * Created non-null, so setParent can store into this EclipseLink holder right away.
    */
   private ValueHolderInterface m_parent = new ValueHolder();

  public BuildableImage() {
    super();
  }

  /**
   * Protected, so only subclasses can supply a name; the public constructor leaves it null.
   */
  protected BuildableImage(String name) {
    this.m_name = name;
  }

  public byte[] getImageData() {
    return null;
  }

  public int getImageDataLength() {
    return -1;
  }

  public Iterator getBuildableImages() {
    return null;
  }

  public BuildableImage getBuildableImage(String name) {
    return null;
  }

  public String getName() {
    return m_name;
  }

  public void addImageFragmentSet(FragmentSet fragSet) {
    //Do nothing
  }

  public Iterator getImageFragmentSets() {
    return null;
  }

  public int getNumberOfImageFragmentSets() {
    return 0;
  }

  public void addBuildableImage(BuildableImage image) {
    //Do nothing
  }

  public boolean hasChild() {
    return false;
  }

  public boolean buildRequired() {
    return false;
  }

    public void setParent(BuildableImage parent) {
        this.m_parent.setValue(parent);
    }
}
