/*
 * Builds the recovery operations for a MULTOS add or delete. Both add-verify and delete-verify
 * convert the operation's AID string to bytes with byteify and wrap them, tagged COMMAND_BODY, in
 * a command operation of type 12. The delete variant also calls onlyNoApplicationIsSuccess. Every
 * undo and command-recovery method returns null. A main builds an add with AID "0" and encodes its
 * verify command with the MULTOS translator.
 */
package com.evvalio.sdsextensions.cardoperation.multos4;

import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.BuildableImageLeaf;
import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.DefaultRecoveryOpFactory;
import com.evvalio.sds.cardoperation.DeleteOperation;
import com.evvalio.sds.cardoperation.SimpleAddOperation;
import com.evvalio.sds.cardoperation.SimpleCommandOperation;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.sdsextensions.translator.multos.Multos4ApduTranslator;
import com.evvalio.standardinfrastructure.systemlogging.Message;

public class MultosDefaultRecoveryOpFactory implements DefaultRecoveryOpFactory
{
	public CardOperation getAddVerify(AddOperation addOp) throws InvalidArgumentException
	{
		String aid = addOp.getAID();
		CommandOperation selectFileCommand = null;

		Message.trace("MultosDefaultRecoveryOpFactory.getAddVerify(): Aid="+aid);

		// A null or empty AID fails here, before byteify is attempted.
		if (aid == null || aid.length() <=0)
			throw new InvalidArgumentException("MultosDefaultRecoveryOpFactory.getAddVerify() : AID in supplied AddOperation is NOT SET!");

		// If byteify throws InvalidArgumentException, the catch replaces it with a message saying
		// the AID is INVALID and drops the original exception.
		try
		{
			byte [] aidData = ByteArrayUtilities.byteify(aid);
			
			selectFileCommand = new SimpleCommandOperation(12, new BuildableImageLeaf(aidData, "COMMAND_BODY"));

			selectFileCommand.setId("Multos4-Add-Verify-Command_" + System.currentTimeMillis());
		}
		catch(InvalidArgumentException iae)
		{
			throw new InvalidArgumentException("MultosDefaultRecoveryOpFactory.getAddVerify() : AID in supplied AddOperation is INVALID");
		}
        
		return selectFileCommand;
	}
	
	/**
	 * Returns null, so MULTOS adds get no undo; delete undo and both command methods below return
	 * null in the same way.
	 */
	public CardOperation getAddUndo(AddOperation addOp) throws InvalidArgumentException
	{
		return null;
	}
	
	public CardOperation getDeleteVerify(DeleteOperation delOp) throws InvalidArgumentException
	{
	    String aid = delOp.getAID();
	    CommandOperation selectFileCommand = null;

		Message.trace("MultosDefaultRecoveryOpFactory.getDeleteVerify(): Aid="+aid);

		if (aid == null || aid.length() <=0)
			throw new InvalidArgumentException("MultosDefaultRecoveryOpFactory.getDeleteVerify() : AID in supplied DeleteOperation is NOT SET!");

		try
		{
			byte [] aidData = ByteArrayUtilities.byteify(aid);
			
			// This builds the same command as getAddVerify. The only differences are the
			// onlyNoApplicationIsSuccess call and the id prefix.
			selectFileCommand = new SimpleCommandOperation(12, new BuildableImageLeaf(aidData, "COMMAND_BODY"));

			selectFileCommand.onlyNoApplicationIsSuccess();

			selectFileCommand.setId("Multos4-Delete-Verify-Command_" + System.currentTimeMillis());
		}
		catch(InvalidArgumentException iae)
		{
			throw new InvalidArgumentException("MultosDefaultRecoveryOpFactory.getDeleteVerify() : AID in supplied DeleteOperation is invalid");
		}
        
        return selectFileCommand;
	}
	
	public CardOperation getDeleteUndo(DeleteOperation delOp) throws InvalidArgumentException
	{
	   return null;
	}
	
	public CardOperation getCommandVerify(CommandOperation cmdOp) throws InvalidArgumentException
	{
		return null;
	}
	
	public CardOperation getCommandUndo(CommandOperation cmdOp) throws InvalidArgumentException
	{
		return null;
	}
	
    public static void main(String[] args)
    {
		try {
			AddOperation addOp = new SimpleAddOperation();
			addOp.setAID("0");
			
			MultosDefaultRecoveryOpFactory factory = new MultosDefaultRecoveryOpFactory();
			
			CardOperation co = factory.getAddVerify(addOp);
			
			Multos4ApduTranslator translator = new Multos4ApduTranslator();
			// Unlike the Java Card main, this casts and encodes the result without a null check,
			// because getAddVerify either returns a command or throws. Any failure, including one
			// from byteify on "0", is printed.
			translator.encodeCommandOperation((CommandOperation)co);
		} catch (Throwable t) {
			t.printStackTrace();
		}
    }  
}
