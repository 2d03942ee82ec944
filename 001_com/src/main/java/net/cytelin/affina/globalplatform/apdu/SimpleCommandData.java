/*
 * Wraps a command APDU so it can be handled as command data, sending header and body reads to the
 * wrapped APDU rather than to the inherited CommandAPDU state. Alongside the APDU it carries an
 * optional tag, a secure-channel origin flag and P1/P2 mask and counter flags, which this class
 * only stores. Whether processing stops on error is decided from the header bytes alone, by a
 * lookup in a fixed static table. Text output is built from the wrapped APDU's header and body in
 * hex.
 */
package net.cytelin.affina.globalplatform.apdu;

import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SimpleCommandData  extends CommandAPDU implements CommandData {

    private static final long serialVersionUID = 5503147673969630905L;

    /**
     * Every header and body read in this class goes through this field, so a null here makes those
     * reads throw NullPointerException.
     */
    private CommandAPDU apdu;

    private String tag;

    private boolean useP1Mask = false;
    
    private boolean maskLastP1 = false;

    private byte p1Mask = (byte) 0x00;

    private boolean useP2Mask = false;
    
    private boolean maskLastP2 = false;

    private byte p2Mask= (byte)0x00;
    
    private boolean useP1Counter = false;
    
    private boolean useP2Counter = false;
    
    private boolean isStopOnError = true;
    
    /**
     * Keys are header hex strings in the form stringify_nospaces produces, and lookups match the
     * exact string; only the two listed headers map to false.
     */
    private static final Map<String, Boolean> stopOnErrorMap = new HashMap<String, Boolean>();
    
    static {
    	stopOnErrorMap.put("84E40000", Boolean.FALSE);
    	stopOnErrorMap.put("84E40080", Boolean.FALSE);
    }
    
    private boolean isGeneratedBySecureChannel = false;
    private boolean isKeyData;

    
    public SimpleCommandData(CommandAPDU commandApdu,String tag) {
        apdu = commandApdu;
        this.tag = tag;
    }

    /**
     * Leaves tag null and the secure-channel flag false.
     */
    public SimpleCommandData(CommandAPDU commandApdu) {
        apdu = commandApdu;
    }
    
    public SimpleCommandData(CommandAPDU capdu,boolean isGenBySecureChannel) {
        this(capdu);
        this.isGeneratedBySecureChannel = isGenBySecureChannel;
    }
    
    /**
     * A malformed header and data pair makes the CommandAPDU constructor throw
     * MalformedAPDUException, so no object is created.
     */
    public SimpleCommandData(byte[] header, byte[] data) throws MalformedAPDUException {
    	apdu = new CommandAPDU(header,data);
    }

    public CommandAPDU getCommandAPDU() {
        return apdu;
    }

    public boolean containsFragmentSets() {
        return false;
    }

	@Override
	public byte[] getIsoBody() {
		return getCommandAPDU().getIsoBody();
	}

	@Override
	public byte[] getIsoHeader() {
		return getCommandAPDU().getIsoHeader();
	}
	
    public void printString() {
        System.out.println(toString());
    }
    
    /**
     * Uses the JVM default time zone and locale; the pattern gives two-digit day, month and year,
     * an underscore, then 24-hour hours, minutes and seconds, 13 characters in all.
     */
    public static String getDateFormattedForUpdateRequestFile() {
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy_HHmmss");
        return sdf.format(date);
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


    public String getTag() {
        return tag;        
    }


	public boolean isUseP1Mask() {
		return useP1Mask;
	}

	public void setUseP1Mask(boolean useP1Mask) {
		this.useP1Mask = useP1Mask;
	}

	public boolean isMaskLastP1() {
		return maskLastP1;
	}

	public void setMaskLastP1(boolean maskLastP1) {
		this.maskLastP1 = maskLastP1;
	}

	public byte getP1Mask() {
		return p1Mask;
	}

	public void setP1Mask(byte p1Mask) {
		this.p1Mask = p1Mask;
	}

	public boolean isUseP2Mask() {
		return useP2Mask;
	}

	public void setUseP2Mask(boolean useP2Mask) {
		this.useP2Mask = useP2Mask;
	}

	public boolean isMaskLastP2() {
		return maskLastP2;
	}

	public void setMaskLastP2(boolean maskLastP2) {
		this.maskLastP2 = maskLastP2;
	}

	public byte getP2Mask() {
		return p2Mask;
	}

	public void setP2Mask(byte p2Mask) {
		this.p2Mask = p2Mask;
	}

	public boolean isUseP1Counter() {
		return useP1Counter;
	}

	public void setUseP1Counter(boolean useP1Counter) {
		this.useP1Counter = useP1Counter;
	}

	public boolean isUseP2Counter() {
		return useP2Counter;
	}

	public void setUseP2Counter(boolean useP2Counter) {
		this.useP2Counter = useP2Counter;
	}


    public String getDescription() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("SimpleCommandData: ");
        buffer.append(getContentDescription());

        return buffer.toString();
    }


    /**
     * Yields two newline-terminated lines, Header and Body, each as unspaced hex; getDescription
     * puts the class label in front.
     */
    protected String getContentDescription() {
        StringBuilder buffer = new StringBuilder();

        buffer.append("Header: " + ByteArrayUtilities.stringify_nospaces(getCommandAPDU().getIsoHeader())).append("\n");

        buffer.append("Body: " + ByteArrayUtilities.stringify_nospaces(getCommandAPDU().getIsoBody())).append("\n");
        
        return buffer.toString();
    }


	public boolean isKeyData() {
		return false;
	}


	private String getHeaderBytes() {
		return ByteArrayUtilities.stringify_nospaces(getCommandAPDU().getIsoHeader());
	}


	// Commands whose header is not in the map stop on error
	public boolean isStopOnError() {
		// A header rendered as "84E40080" yields false; a header missing from the table, such as
		// "84E60000", leaves retVal null and the method returns true.
		String key = getHeaderBytes();
		Boolean retVal = stopOnErrorMap.get(key);
		return retVal == null ? true : retVal;
	}


	/**
	 * True only when the object was built by the constructor taking a boolean and that boolean was
	 * true.
	 */
	public boolean isGeneratedBySecureChannel() {
		return isGeneratedBySecureChannel;
	}



}
