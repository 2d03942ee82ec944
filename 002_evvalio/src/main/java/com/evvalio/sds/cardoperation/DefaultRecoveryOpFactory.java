package com.evvalio.sds.cardoperation;

import com.evvalio.sds.exception.InvalidArgumentException;

/**
 * <p>Title: DefaultRecoveryOpFactory</p>
 *
 * <p>Description: Interface declaration for the DefaultRecoveryOpFactory: a class
 *                 specific to a platform for providing default verify and undo
 *                 operations for AddOperation, DeleteOperation and CommandOperation.
 * </p>
 */
public interface DefaultRecoveryOpFactory
{
    public CardOperation getAddVerify(AddOperation op) throws InvalidArgumentException;


    public CardOperation getAddUndo(AddOperation op) throws InvalidArgumentException;


    public CardOperation getDeleteVerify(DeleteOperation op) throws InvalidArgumentException;


    public CardOperation getDeleteUndo(DeleteOperation op) throws InvalidArgumentException;

    public CardOperation getCommandVerify(CommandOperation op) throws InvalidArgumentException;

    public CardOperation getCommandUndo(CommandOperation op) throws InvalidArgumentException;
}
