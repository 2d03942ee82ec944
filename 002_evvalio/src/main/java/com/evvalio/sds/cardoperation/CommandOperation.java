/*
 * Describes one command sent to a card, either as a named SDS command identified by an integer id
 * or as a raw APDU made of class, instruction and two parameter bytes plus an expected response
 * length, each with an optional body image held in a value holder. The constructor that is called
 * sets the command type, and the header fields stay null unless an APDU-style constructor ran.
 * Delivery visitors reach the command through visit or deliverVisit, and default verify and undo
 * operations come from a platform's DefaultRecoveryOpFactory. setResult can rewrite the outcome
 * when onlyNoApplicationIsSuccess was called before the result arrives.
 */
package com.evvalio.sds.cardoperation;

import com.evvalio.sds.deliverypackage.DeliveryPackageVisitor;
import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import org.apache.log4j.Logger;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.ValueHolderInterface;

/**
 * <p>
 * Title: CommandOperation
 * </p>
 *
 * <p>
 * Description: CommandOperation is the base class for all Command Operations.
 * </p>
 *
 */
public abstract class CommandOperation extends CardOperationImpl
{
    private static final Logger log;

	static {
        log = Logger.getLogger(CommandOperation.class);
    }
    
	/**
	 * Codes stored in m_commandType; getCommandTypeString names 1 and 2 and reports any other
	 * value, including 0, as UNKNOWN_COMMAND.
	 */
	public static final int UNKNOWN_COMMAND_TYPE = 0;
    public static final int SDS_COMMAND_TYPE     = 1;
    public static final int APDU_COMMAND_TYPE    = 2;
    public static final int UNSPECIFIED_COMMAND_ID = 0;

    protected int m_commandType = UNKNOWN_COMMAND_TYPE;;
    
    //Command ID
    protected int m_commandId = UNSPECIFIED_COMMAND_ID;

    // Header - Four mandatory bytes
    protected Byte m_cla = null;
    /**
     * Header bytes are boxed so that null means no header was supplied; only the two APDU-style
     * constructors fill them, and toString prints ?? for a null byte.
     */
    protected Byte m_ins = null;
    protected Byte m_param1 = null;
    protected Byte m_param2 = null;

    // Optional body information
    protected Integer m_lc = null;
    /**
     * getLe reports 0 while m_le is null; m_lc is printed by toString, but getLc does not read it.
     */
    protected Integer m_le = null;
    /**
     * Only the full constructor assigns the tag name; every other constructor leaves it null.
     */
    protected String  tagName;

    // Commands body
    protected ValueHolderInterface m_buildableImageBody = new ValueHolder();
    /**
     * Set by onlyNoApplicationIsSuccess and read in setResult; nothing here clears it once set.
     */
    protected boolean m_onlyNoApplicationIsSuccess = false;

    /**
     * Leaves the type UNKNOWN, the id at 0, every header field null and the body holder empty.
     */
    public CommandOperation()
    {
    }

    /**
     * Named command without a body, so getCommandBody returns null and getLc returns 0.
     */
    protected CommandOperation(int commandId)
    {
        m_commandType = SDS_COMMAND_TYPE;

        m_commandId = commandId;
    }

    protected CommandOperation(int commandId, BuildableImage body)
    {
        m_commandType = SDS_COMMAND_TYPE;
        m_commandId = commandId;

        m_buildableImageBody.setValue(body);
    }

    /**
     * Raw APDU form: the command id stays UNSPECIFIED_COMMAND_ID and m_lc stays null.
     */
    protected CommandOperation(byte cla,
                               byte instruction,
                               byte param1,
                               byte param2,
                               int le,
                               BuildableImage body)
    {
        m_commandType = APDU_COMMAND_TYPE;

        m_cla    = new Byte(cla);
        m_ins    = new Byte(instruction);
        m_param1 = new Byte(param1);
        m_param2 = new Byte(param2);
        m_le     = new Integer(le);

        m_buildableImageBody.setValue(body);
    }

    /**
     * The caller picks the command type, so header bytes and an id can both be present whatever
     * the type.
     */
    protected CommandOperation(int commandType,
                               int commandId,
                               byte cla,
                               byte instruction,
                               byte param1,
                               byte param2,
                               int le,
                               int lc,
                               String tagname,
                               BuildableImage body)
    {
        m_commandId   = commandId;
        m_commandType = commandType;

        m_cla       = new Byte(cla);
        m_ins       = new Byte(instruction);
        m_param1    = new Byte(param1);
        m_param2    = new Byte(param2);
        m_le        = new Integer(le);
        m_lc        = new Integer(lc);
        
        m_buildableImageBody.setValue(body);
        tagName = tagname;
    }

    public int getCommandId()
    {
        return m_commandId;
    }

    public int getCommandType()
    {
        return m_commandType;
    }

    public BuildableImage getCommandBody()
    {
        return (BuildableImage) m_buildableImageBody.getValue();
    }

    public Byte getCla()
    {
        return m_cla;
    }

    public Byte getIns()
    {
        return m_ins;
    }

    public Byte getParam1()
    {
        return m_param1;
    }

    public Byte getParam2()
    {
        return m_param2;
    }

    public int getLe()
    {
        if (m_le != null) {
            return m_le.intValue();
        }
        else {
            return 0;
        }
    }

    /**
     * Derived from the body image, not from m_lc: a body holding 12 bytes of image data gives 12,
     * and no body gives 0.
     */
    public int getLc()
    {
        if (getCommandBody() != null)
            return getCommandBody().getImageDataLength();
        else
            return 0;
    }

    /**
     * Both entry points dispatch to visitCommandOperation, one on the package visitor and one on
     * the delivery visitor.
     */
    public boolean visit(DeliveryPackageVisitor visitor) throws VisitFailedException,
                                                                ExternalProblemException,
                                                                CardTerminalException
    {
        return visitor.visitCommandOperation(this);
    }

    protected boolean deliverVisit(DeliveryVisitor visitor) throws VisitFailedException,
                                                                   ExternalProblemException,
                                                                   CardTerminalException
    {
        return visitor.visitCommandOperation(this);
    }

    /**
     * Returns null when the factory rejects this command with InvalidArgumentException; the
     * failure is only traced.
     */
    protected CardOperation getDefaultVerify(DefaultRecoveryOpFactory operationFactory)
    {
        CardOperation defaultVerify = null;
        try {
            defaultVerify = operationFactory.getCommandVerify(this);
        }
        catch (InvalidArgumentException e) {
            Message.trace("Failed to get default Command Verify: " + e.toString());
        }
        return defaultVerify;
    }

    protected CardOperation getDefaultUndo(DefaultRecoveryOpFactory operationFactory)
    {
        CardOperation defaultUndo = null;

        try {
            defaultUndo = operationFactory.getCommandUndo(this);
        }
        catch (InvalidArgumentException e) {
            Message.trace("Failed to get default Command Undo: " + e.toString());
        }

        return defaultUndo;
    }

    /**
     * One-way switch: once called, every later non-null result passed to setResult is rewritten.
     */
    public void onlyNoApplicationIsSuccess()
    {
        m_onlyNoApplicationIsSuccess = true;
    }

    protected void setResult(OperationResult result)
    {
        // A null result, or any result while the flag is unset, passes through unchanged;
        // otherwise the outcome is inverted around NO_APPLICATION.
        if (result != null && m_onlyNoApplicationIsSuccess) {
            // Failure code 8: no application found on the card
            if (!result.isSuccessful() &&
                result.getFailureCode() == OperationFailCodes.NO_APPLICATION) {
                result = new OperationResult(true,
                    "No Application Found on Card. OnlyNoApplicationIsSuccess was specified.",
                    OperationFailCodes.SUCCESS);
            }
            else {
                // Every other result, including a successful one, becomes a failure with
                // APPLICATION_EXISTS.
                result = new OperationResult(false,
                    "Application Found on Card. OnlyNoApplicationIsSuccess was specified.",
                    OperationFailCodes.APPLICATION_EXISTS);
            }
        }

        super.setResult(result);
    }

    public static String getCommandTypeString(int commandType)
    {
        String cmdType = null;
        switch (commandType) {
            case CommandOperation.SDS_COMMAND_TYPE:
                cmdType = "SDS_NAMED_COMMAND";
                break;
            case CommandOperation.APDU_COMMAND_TYPE:
                cmdType = "RAW_APDU_COMMAND";
                break;
            default:
                cmdType = "UNKNOWN_COMMAND";
                break;
        }
        return cmdType;
    }
    
    
    public String getTagName() {
		return tagName;
	}

	/**
	 * Bytes are printed in hex through intValue, which sign-extends, so a byte of -1 shows as
	 * cla=0xffffffff(-1).
	 */
	public String toString()
    {
        StringBuffer buf = new StringBuffer("CommandOperation: OnlyNoApplicationIsSuccess("
                                            + m_onlyNoApplicationIsSuccess + ")");
        buf.append(",commandId=" + m_commandId);
        buf.append(",commandType=" + getCommandTypeString(m_commandType) + ":" + m_commandType);
        buf.append(",apdu[" + "cla=0x" + (m_cla == null ? "??" : Integer.toHexString(m_cla.intValue())) + "(" + m_cla + ")");
        buf.append(",ins=0x" + (m_ins == null ? "??" : Integer.toHexString(m_ins.intValue())) + "(" + m_ins + ")");
        buf.append(",param1=0x" + (m_param1 == null ? "??" : Integer.toHexString(m_param1.intValue())) + "(" + m_param1 + ")");
        buf.append(",param2=0x" + (m_param2 == null ? "??" : Integer.toHexString(m_param2.intValue())) + "(" + m_param2 + ")");
        buf.append(",lc=" + m_lc + ",le=" + m_le + "]");

        buf.append("," + super.toString());

        buf.append("\nCommand Body Images:\n"
                   + (getCommandBody() == null ? "null" : getCommandBody().toString()));

        return buf.toString();
    }
}
