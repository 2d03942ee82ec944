package com.evvalio.sds.cardoperation;

import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.standardinfrastructure.security.EncryptedKey;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.ValueHolderInterface;

/**
 * This class encapsulates a key and a set of image fragments (key fragments and data fragments)
 * belonging to a parent {@link BuildableImage}.
 *
 */
public class FragmentSet implements Serializable {

    private static final Logger log = Logger.getLogger(FragmentSet.class);

    /**
     *  The database primary key.
     */
    protected BigDecimal m_primaryKey;

    /**
     * The key associated with this fragment set.
     */
    private ValueHolderInterface m_key = new ValueHolder();

    /**
     *  The key fragments associated with this fragment set.
     */
    private ValueHolderInterface m_keyFragments = new ValueHolder(new ArrayList<KeyFragment>(5));

    /**
     * The data fragments associated with this fragment set.
     */
    private ValueHolderInterface m_dataFragments = new ValueHolder(new ArrayList<DataFragment>(5));

    /**
     * Parent Image
     */
    private ValueHolderInterface m_parent = new ValueHolder();

    /**
     * Getters for unit of work support
     * @return the key
     */
    public EncryptedKey getKey() {
		return (EncryptedKey) m_key.getValue();
	}

	/**
     * @return a read-only iterator over the key fragments
     */
    public Iterator getKeyFragments() { return Collections.unmodifiableList(get_m_keyFragments()).iterator(); }

    private List<KeyFragment> get_m_keyFragments() {
		return (List<KeyFragment>) m_keyFragments.getValue();
	}
    
	private List<DataFragment> get_m_dataFragments() {
		return (List<DataFragment>) m_dataFragments.getValue();
	}

	/**
     * @return a read-only iterator over the data fragments
     */
    public Iterator getDataFragments() { return Collections.unmodifiableList(get_m_dataFragments()).iterator(); }


    /**
     * A no-args constructor for FragmentSet.
     */
    public FragmentSet() {}

    /**
     * Basic Constructor
     * @param key
     * @throws InvalidArgumentException
     */
    public FragmentSet(EncryptedKey key) throws InvalidArgumentException {
        if (key != null) {
            m_key.setValue(key);
        } else {
            throw new InvalidArgumentException("Image Key is NULL.");
        }
    }

    /**
     * Return the number of fragments added
     * @return int
     */
    public int getNumberOfFragments() {
        return get_m_keyFragments().size() + get_m_dataFragments().size();
    }

    /**
     * Add a {@link com.evvalio.sds.cardoperation.KeyFragment} to the FragmentSet
     * @param fragment
     * @throws com.evvalio.sds.exception.InvalidArgumentException
     */
    public void addKeyFragment(KeyFragment fragment) throws InvalidArgumentException {
        if (fragment != null) {
            get_m_keyFragments().add(fragment);
            fragment.setParent(this);
        }
    }

    /**
     * Add a {@link com.evvalio.sds.cardoperation.DataFragment} to the FragmentSet
     * @param fragment
     * @throws com.evvalio.sds.exception.InvalidArgumentException
     */
    public void addDataFragment(DataFragment fragment) throws InvalidArgumentException {
        if (fragment != null) {
            get_m_dataFragments().add(fragment);
            fragment.setParent(this);
        }
    }

    /**
     * Set the parent key image
     */
    public void setParent(BuildableImage parent) {
    	m_parent.setValue(parent);
    }

    /**
     * String representation of object.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("FragmentSet: numberOfFragments=" + getNumberOfFragments());
        buf.append("\nKey:").append(m_key.toString());
        buf.append("\nKeyFragments:\n");
        Iterator iter = get_m_keyFragments().iterator();
        if (iter == null || !iter.hasNext()) {
            buf.append("[No Key Fragments Provided]");
        }
        while (iter != null && iter.hasNext()) {
            buf.append( ((KeyFragment)iter.next()).toString());
        }
        
        buf.append("\nDataFragments:\n");
        iter = get_m_dataFragments().iterator();
        if (iter == null || !iter.hasNext()) {
            buf.append("[No Data Fragments Provided]");
        }
        while (iter != null && iter.hasNext()) {
            buf.append( ((DataFragment)iter.next()).toString());
        }
        return buf.toString();
    }
}
