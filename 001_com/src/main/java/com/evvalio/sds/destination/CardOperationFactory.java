/*
 * Keeps a registry of prototype add, delete and command card operations, keyed first by
 * destination type and then by platform, and hands out fresh instances of the registered classes
 * on request. registerOperations fills a three-slot array for each type and platform pair, and the
 * deregister methods empty those slots and drop the entries. The create methods map the
 * destination id to a type, find the pair and build a new object of the prototype's class through
 * its no-argument constructor. One shared factory is reached through getInstance, and every method
 * that touches the registry is synchronized on it.
 */
package com.evvalio.sds.destination;

import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.DeleteOperation;
import com.evvalio.sds.cardoperation.SimpleAddOperation;
import com.evvalio.sds.cardoperation.SimpleDeleteOperation;
import com.evvalio.sds.destination.exception.CreateOperationException;
import com.evvalio.sds.destination.exception.DestinationNotSupportedException;
import com.evvalio.sds.destination.exception.NoDestinationManagerException;
import com.evvalio.sds.destination.exception.PlatformNotSupportedException;

import java.util.HashMap;
import java.util.Iterator;

public class CardOperationFactory {

	private DestinationManager m_destinationManager = null;
	/**
	 * Created on the first getInstance call and returned unchanged by later calls.
	 */
	private static CardOperationFactory m_instance = null;

	/**
	 * Maps an Integer destination type to a HashMap, which maps an Integer platform to a
	 * CardOperation array of NUM_OF_OPERATIONS slots.
	 */
	private HashMap m_destTypeMap = new HashMap(5);

	/**
	 * Slot indexes into each operations array: add, delete and command.
	 */
	private final static int NUM_OF_OPERATIONS = 3;
	private final static int ADD_OPERATION = 0;
	private final static int DEL_OPERATION = 1;
	private final static int CMD_OPERATION = 2;

	/**
	 * Protected so that callers go through getInstance, while subclasses can still be constructed.
	 */
	protected CardOperationFactory() {
	}

	public static CardOperationFactory getInstance() {
       if(m_instance == null) {
    	   m_instance = new CardOperationFactory();
       }
		return m_instance;
	}


	/**
	 * A null argument is ignored, so the previously set manager stays in place.
	 */
	public synchronized void setDestinationManager(DestinationManager manager) {
		if(manager != null) {
			m_destinationManager = manager;
		}
	}

	/**
	 * Null operations are stored as given; the matching create method then returns null for that
	 * slot.
	 */
	public synchronized void registerOperations(int intType, int platform,
			AddOperation addOperation, DeleteOperation deleteOperation,
			CommandOperation commandOperation) {
		Integer type = new Integer(intType);
      // For example, calling this for type 1 and platform 1 creates the platform map for type 1; a
      // later call for type 1 and platform 2 adds a second array to that map, and repeating type 1
      // and platform 1 overwrites the first array in place.
      if (m_destTypeMap.containsKey(type)) {
		  HashMap platformMap = (HashMap)m_destTypeMap.get(type);
		  if(platformMap.containsKey(new Integer(platform))) {
			  CardOperation[] operations = (CardOperation[])platformMap.get(new Integer(platform));
			  operations[ADD_OPERATION] = addOperation;
			  operations[DEL_OPERATION] = deleteOperation;
			  operations[CMD_OPERATION] = commandOperation;
		  }
		  else {
			  CardOperation[] operations = new CardOperation[NUM_OF_OPERATIONS];
			  operations[ADD_OPERATION] = addOperation;
			  operations[DEL_OPERATION] = deleteOperation;
			  operations[CMD_OPERATION] = commandOperation;

			  platformMap.put(new Integer(platform), operations);
		  }
      }
      else {
		  CardOperation[] operations = new CardOperation[NUM_OF_OPERATIONS];
		  operations[ADD_OPERATION] = addOperation;
		  operations[DEL_OPERATION] = deleteOperation;
		  operations[CMD_OPERATION] = commandOperation;

		  HashMap platformMap = new HashMap(5);
		  platformMap.put(new Integer(platform), operations);
		  m_destTypeMap.put(type, platformMap);
      }
	}

	/**
	 * An unknown type or platform leaves the registry unchanged. The type entry is removed once
	 * its last platform is gone.
	 */
	public synchronized void deregisterOperations(int intType, int platform)
	{
		Integer type = new Integer(intType);
		if(m_destTypeMap.containsKey(type))
		{
			HashMap platformMap = (HashMap)m_destTypeMap.get(type);
			if(platformMap.containsKey(new Integer(platform)))
			{
				CardOperation[] operations = (CardOperation[]) platformMap.get(new Integer(platform));
				// The slots are cleared before the array is removed, so any caller still holding
				// the array sees empty slots.
				for(int i=0; i<operations.length; i++)
				{
					operations[i] = null;
				}
				platformMap.remove(new Integer(platform));
			}
			if(platformMap.isEmpty())
			{
				m_destTypeMap.remove(type);
			}
		}
	}


	/**
	 * Clears and removes every platform registered under the type in one step.
	 */
	public synchronized void deregisterOperations(int intType)
	{
		Integer type = new Integer(intType);
		if(m_destTypeMap.containsKey(type))
		{
			HashMap platformMap = (HashMap)m_destTypeMap.get(type);
			Iterator iter = platformMap.values().iterator();
			while(iter.hasNext())
			{
				CardOperation[] operations = (CardOperation[]) iter.next();
				for(int i=0; i<operations.length; i++)
				{
					operations[i] = null;
				}
			}
			platformMap.clear();
			m_destTypeMap.remove(type);
		}
	}
	
	/**
	 * An unknown type throws DestinationNotSupportedException and an unknown platform throws
	 * PlatformNotSupportedException. A pair whose add slot is null returns null without an
	 * exception.
	 */
	public synchronized AddOperation createAddOperation(String destinationId, int platform)
	throws DestinationNotSupportedException, PlatformNotSupportedException,
	CreateOperationException, NoDestinationManagerException {
		AddOperation add = null;
		Integer destType = new Integer(getDestinationType(destinationId));
		if(m_destTypeMap.containsKey(destType)) {
			HashMap platformMap = (HashMap)m_destTypeMap.get(destType);
			if(platformMap.containsKey(new Integer(platform))) {
				CardOperation[] operations = (CardOperation[])platformMap.get(new Integer(platform));
				// Create an instance of the registered operation.
				if(operations.length >= ADD_OPERATION && operations[ADD_OPERATION] != null) {
					CardOperation addOperation = operations[ADD_OPERATION];
					Class addClass = addOperation.getClass();
					try {
						// newInstance calls the class's no-argument constructor, so no field
						// values are copied from the registered prototype. A missing or
						// inaccessible constructor, or a failing static initializer, is rethrown
						// as CreateOperationException carrying the original exception text.
						add = (AddOperation) addClass.newInstance();
					}
					catch(IllegalAccessException iae) {
						throw new CreateOperationException("IllegalAccessException: "+ iae);
					}
					catch(InstantiationException ie) {
						throw new CreateOperationException("InstantiationException: "+ ie);
					}
					catch(ExceptionInInitializerError eiie) {
						throw new CreateOperationException("ExceptionInInitializerError: "+ eiie);
					}
					catch(SecurityException se) {
						throw new CreateOperationException("SecurityException: "+ se);
					}
				}
			}
			else {
				throw(new PlatformNotSupportedException());
			}
		}
		else {
			throw(new DestinationNotSupportedException());
		}		
		return add;
	}
	
	/**
	 * Follows the same lookup and error rules as createAddOperation, using the delete slot.
	 */
	public synchronized DeleteOperation createDeleteOperation(String destinationId, int platform)
	throws DestinationNotSupportedException, PlatformNotSupportedException,
	CreateOperationException, NoDestinationManagerException {
		DeleteOperation del = null;
		Integer destType = new Integer(getDestinationType(destinationId));
		if(m_destTypeMap.containsKey(destType)) {
			HashMap platformMap = (HashMap)m_destTypeMap.get(destType);
			if(platformMap.containsKey(new Integer(platform))) {
				CardOperation[] operations = (CardOperation[])platformMap.get(new Integer(platform));
				// Create an instance of the registered operation.
				if(operations.length >= DEL_OPERATION && operations[DEL_OPERATION] != null) {
					CardOperation delOperation = operations[DEL_OPERATION];
					Class delClass = delOperation.getClass();
					try {
						del = (DeleteOperation) delClass.newInstance();
					}
					catch(IllegalAccessException iae) {
						throw new CreateOperationException("IllegalAccessException: "+ iae);
					}
					catch(InstantiationException ie) {
						throw new CreateOperationException("InstantiationException: "+ ie);
					}
					catch(ExceptionInInitializerError eiie) {
						throw new CreateOperationException("ExceptionInInitializerError: "+ eiie);
					}
					catch(SecurityException se) {
						throw new CreateOperationException("SecurityException: "+ se);
					}
				}
			}
			else {
				throw(new PlatformNotSupportedException());
			}
		}
		else {
			throw(new DestinationNotSupportedException());
		}		
		return del;
	}
	
	/**
	 * Follows the same lookup and error rules as createAddOperation, using the command slot; a
	 * pair registered with a null command returns null.
	 */
	public synchronized CommandOperation createCommandOperation(String destinationId, int platform)
	throws DestinationNotSupportedException, PlatformNotSupportedException,
	CreateOperationException, NoDestinationManagerException {
		CommandOperation command = null;
		Integer destType = new Integer(getDestinationType(destinationId));
		if(m_destTypeMap.containsKey(destType)) {
			HashMap platformMap = (HashMap)m_destTypeMap.get(destType);
			if(platformMap.containsKey(new Integer(platform))) {
				CardOperation[] operations = (CardOperation[])platformMap.get(new Integer(platform));
				// Create an instance of the registered operation.
				if(operations.length >= CMD_OPERATION && operations[CMD_OPERATION] != null) {
					CardOperation cmdOperation = operations[CMD_OPERATION];
					Class cmdClass = cmdOperation.getClass();
					try {
						command = (CommandOperation) cmdClass.newInstance();
					}
					catch(IllegalAccessException iae) {
						throw new CreateOperationException("IllegalAccessException: "+ iae);
					}
					catch(InstantiationException ie) {
						throw new CreateOperationException("InstantiationException: "+ ie);
					}
					catch(ExceptionInInitializerError eiie) {
						throw new CreateOperationException("ExceptionInInitializerError: "+ eiie);
					}
					catch(SecurityException se) {
						throw new CreateOperationException("SecurityException: "+ se);
					}
				}
			}
			else {
				throw(new PlatformNotSupportedException());
			}
		}
		else {
			throw(new DestinationNotSupportedException());
		}		
		return command;
	}
	
	// Every destination is currently treated as destination type 1.
	private int getDestinationType(String destinationId)
	throws NoDestinationManagerException {
		// The destinationId is not examined, so every lookup uses type 1 and operations registered
		// under any other type are never reached by the create methods.
		int destType = 1;
		
		return destType;
	}

	/**
	 * Registers type 1 and platform 1 with a null command, builds an add operation, then
	 * deregisters the type and tries again to show the failure path.
	 */
	public static void main(String[] args) {
		System.out.println("Start CardOperationFactory Simple Test");

		CardOperationFactory factory = CardOperationFactory.getInstance();

		AddOperation myAdd = new SimpleAddOperation();
		// The AID is set only on the prototype; the instance built by createAddOperation comes
		// from its constructor, so this value is not carried over.
		myAdd.setAID("TestAID");
		factory.registerOperations(1,
				1,
				myAdd,
				new SimpleDeleteOperation(), 
				null);
		
		try {
			AddOperation add = factory.createAddOperation("a destination id", 1);
			System.out.println("AID (should be null): " + add.getAID());
			Class addClass = add.getClass();
			System.out.println("Add class name (should be SimpleAddOperation): " + addClass.getName());
			factory.deregisterOperations(1);
			// Type 1 was removed on the line before, so this throws
			// DestinationNotSupportedException, which the catch below prints.
			add = factory.createAddOperation("a destination id", 1);
		}
		catch (Exception e) {
			System.out.println("Exception: " + e);
		}
		System.out.println("Test Done.");

	}

}
