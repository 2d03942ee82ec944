/*
 * Declares a serializable contract for turning add, delete and command card operations into APDU
 * operations, and for turning APDU operations back into operation results. Each operation kind has
 * an encode and decode pair. Encoding can fail on translation or on reaching the crypto engine,
 * while decoding can fail only on translation.
 */
package com.evvalio.sds.translator;

import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.DeleteOperation;
import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.translator.apdu.ApduOperation;
import com.evvalio.sds.translator.exception.CryptoEngineConnectionException;
import com.evvalio.sds.translator.exception.TranslationFailureException;

import java.io.Serializable;

public interface ApduTranslator extends Serializable {
	public abstract ApduOperation encodeAddOperation(AddOperation addOp) throws TranslationFailureException, CryptoEngineConnectionException; 

	/**
	 * Reads the card's reply to an encoded add operation and reports its outcome as an
	 * OperationResult.
	 */
	public abstract OperationResult decodeAddOperation(ApduOperation apduOp) throws TranslationFailureException;
	
	public abstract ApduOperation encodeDeleteOperation(DeleteOperation deleteOp) throws TranslationFailureException, CryptoEngineConnectionException;

	public abstract OperationResult decodeDeleteOperation(ApduOperation apduOp) throws TranslationFailureException;

	public abstract ApduOperation encodeCommandOperation(CommandOperation commandOp) throws TranslationFailureException, CryptoEngineConnectionException;

	public abstract OperationResult decodeCommandOperation(ApduOperation apduOp) throws TranslationFailureException ;
}
