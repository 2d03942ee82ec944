package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.TranslationException;

import java.io.Serializable;

/**
 * An interface defining the behaviour of an object translating BureauDataObjects and 
 * BureauErrors in to and from messages exchanged with a bureau.
 */
public interface BureauMessageTranslator
{
	/**
	 * Translate a BureauDataObject to XML.
	 * 
	 * @param data BureauDataObject to translate
	 * 
	 * @return XML representation of the BureauDataObject.
	 */
	public String translateToXML(BureauDataObject data) throws TranslationException;
	
	/**
	 * Translate a BureauError to XML.
	 * 
	 * @param error BureauError to translate
	 * 
	 * @return XML representation of the BureauError.
	 */
	public String translateToXML(BureauError error) throws TranslationException;

	/**
	 * Translate a BureauDataObject to a serializable object.
	 * 
	 * @param data BureauDataObject to translate
	 * 
	 * @return Object representation of the BureauDataObject.
	 */
	public Serializable translateToObject(BureauDataObject data) throws TranslationException;
	
	/**
	 * Translate a BureauError to a serializable object.
	 * 
	 * @param error BureauError to translate
	 * 
	 * @return Object representation of the BureauError.
	 */
	public Serializable translateToObject(BureauError error) throws TranslationException;

	/**
	 * Translate an XML message into a BureauDataObject.
	 * 
	 * @return BureauDataObject built from the message
	 */
	public BureauDataObject translateFromXML(String message) throws TranslationException; 

	/**
	 * Translate a message object into a BureauDataObject.
	 * 
	 * @return BureauDataObject built from the message
	 */
	public BureauDataObject translateFromObject(Object message)  throws TranslationException;
}
