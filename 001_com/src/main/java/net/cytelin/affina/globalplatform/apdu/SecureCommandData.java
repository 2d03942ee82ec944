/*
 * Wraps a command APDU for secure channel processing, adding either a key-data flag or an array of
 * offset fragment sets to what SimpleCommandData holds. The key-data flag alone decides what
 * containsFragmentSets reports. The description puts a class label in front of the content
 * description that the superclass builds.
 */
package net.cytelin.affina.globalplatform.apdu;

import com.evvalio.sds.translator.apdu.CommandAPDU;

public class SecureCommandData extends SimpleCommandData   {
    private static final long serialVersionUID = 4816947041371499310L;
	private boolean isKeyData;
    private OffsetFragmentSetArray[] offsetFragmentSetArrays;
    
    private SecureCommandData(CommandAPDU capdu) {

    	super(capdu);
    }
    
    /**
     * Takes the APDU out of another CommandData; one of the fragment-set constructors chains
     * through here.
     */
    private SecureCommandData(CommandData capdu) {

    	super(capdu.getCommandAPDU());
    }
    
    /**
     * Stores the key-data flag and leaves the fragment set array null.
     */
    public SecureCommandData(CommandData capdu,boolean isKeyData) {
    	super(capdu.getCommandAPDU());
    	this.isKeyData = isKeyData;
    }

    /**
     * Also passes to the superclass whether the secure channel generated the command.
     */
    public SecureCommandData(CommandData capdu,boolean isGenBySecureChannel,boolean isKeyData) {
        super(capdu.getCommandAPDU(),isGenBySecureChannel);
        this.isKeyData = isKeyData;
    }

    @Override
    public boolean isKeyData() {
        return isKeyData;
    }

	/**
	 * The fragment-set constructors leave isKeyData false, so containsFragmentSets returns true
	 * for them.
	 */
	public SecureCommandData(CommandData capdu,OffsetFragmentSetArray[] fragmentSetArr) {
    	this(capdu);
    	this.offsetFragmentSetArrays = fragmentSetArr;
    }
    
    public SecureCommandData(CommandAPDU capdu,OffsetFragmentSetArray[] fragmentSetArr) {
    	this(capdu);
    	this.offsetFragmentSetArrays = fragmentSetArr;
    }

    @Override
    public CommandAPDU getCommandAPDU() {
        
        return super.getCommandAPDU();
    }

    /**
     * Fragment sets are present unless the command carries key data.
     */
    @Override
    public boolean containsFragmentSets() {
        return !isKeyData;
    }

	/**
	 * Returns the stored array itself, or null when the object was built with a key-data
	 * constructor.
	 */
	public OffsetFragmentSetArray[] getOffestFragmentSetArrays() {
		return offsetFragmentSetArrays;
	}
	
    /**
     * Produces human readable string output to represent class state.
     *
     * @return String equivalent to output produced from getDescription().
     */
    @Override
    public String toString() {
        return getDescription();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("SecureCommandData: ");
        buffer.append(getContentDescription());

        return buffer.toString();
    }
}
