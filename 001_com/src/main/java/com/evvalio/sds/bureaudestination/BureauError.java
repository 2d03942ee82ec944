package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.InvalidParameterException;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class holds the details of a destination error that has occured on a bureau delivery.
 */
public class BureauError implements Serializable
{
	private int errorCode = -1;							// Internal bureau error code
	private Date timeCreated = null;							// date & time of error
	private String description = null;				// Error description
	private String filename = null;								// Associated filename
	private String trnScope = null;								// TRN scope
	private String trnId = null;										// TRN ID
	private Map	   parameters = new HashMap();	// Required fields to send to bureau

	/**
	 * Private constructor
	 */
	private BureauError()
	{
	}
	
	/**
	 * Creates a new BureauError for a destination error that has occured.
	 * 
	 * @param file Filename
	 * @param code Error code
	 * @param created Date time of error
	 * @param desc Error description
	 */
	public BureauError(String file, int code, Date created, String desc)
	{
		this.filename = file;
		this.errorCode = code;
		this.timeCreated = created;
		this.description = desc;
	}
	
	/**
	 * Return the error code.
	 * 
	 * @return Error code.
	 */
	public int getErrorCode()
	{
		return this.errorCode;
	}
	
	/**
	 * Returns the filename.
	 * 
	 * @return Filename.
	 */
	public String getFileName()
	{
		return this.filename;
	}
	
	/**
	 * Get date and time of error
	 * 
	 * @return Date and time of the error.
	 */
	public Date getTimeCreated()
	{
		return this.timeCreated;
	}
	
	/**
	 * Get Error description
	 * 
	 * @return Error description.
	 */
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * Sets the TRN scope and ID for this error.
	 * 
	 * @param scope TRN scope
	 * @param id TRN Id.
	 */
	public void setTRN(String scope, String id)
	{
		this.trnScope = scope;
		this.trnId = id;
	}
	
	/**
	 * Return the TRN scope for this error.
	 * 
	 * @return The TRN scope.
	 */
	public String getTRNScope()
	{
		return this.trnScope;
	}
	
	/**
	 * Return the TRN id for this error.
	 * 
	 * @return The TRN id.
	 */
	public String getTRNId()
	{
		return this.trnId;
	}
	
	/**
	 * Set a parameter name.
	 * 
	 * @param name Parameter's name.
	 */
	public void setRequiredParameter(String name)
	{
		this.parameters.put(name, null);
	}
	
	/**
	 * Set a parameter's value.
	 * 
	 * @param name Name of parameter.
	 * @param value Value of parameter.
	 * 
	 * @throws InvalidParameterException Thrown if the parameter is not required for the error.
	 */
	public void setParameter(String name, String value)
		throws InvalidParameterException
	{
		if(this.parameters.containsKey(name))
		{
			this.parameters.put(name, value);
		}
		else
		{
			throw new InvalidParameterException("Parameter name: "+name+" is not required for this error.");
		}
	}
	
	/**
	 * Get the value for a parameter.
	 * 
	 * @param name Name of parameter.
	 * 
	 * @return The value for the parameter. Will return null if the parameter is not required for 
	 * the type of this error.
	 */
	public String getParameter(String name)
	{
		return (String) this.parameters.get(name);
	}
	
	/**
	 * Return parameters as a map.
	 * 
	 * @return Parameters as Map.
	 */
	public Map		getParameters()
	{
		HashMap map = null;
		
		if(this.parameters != null)
		{
			map = new HashMap(this.parameters);
		}
		
		return map;
	}
	
	/**
	 * Returns true if there are values for all parameters.
	 * 
	 * @return Returns true if all parameters have non-null values
	 */
	public boolean isComplete()
	{
		boolean complete = true;
		Iterator itr;
		String key;
		
		if(this.parameters != null)
		{
			itr = this.parameters.keySet().iterator();
			
			while(itr.hasNext())
			{
				key = (String) itr.next();
				
				if(this.parameters.get(key) == null)
				{
					complete = false;
					break;
				}
			}
		}
		
		return complete;
	}
	
	private String parametersToString()
	{
		String str = "{ null }";
		
		if(this.parameters != null)
		{
			str = this.parameters.toString();
		}
		
		return "Parameters: "+str;
	}
	
	/**
	 * Convert the BureauError to a String
	 * @return String representation of the BureauError.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("BureauError: code="+this.getErrorCode()+
				",description="+this.getDescription()+
				",date&time="+this.getTimeCreated()+
				",filename="+this.getFileName()+
				",TFN (scope="+this.getTRNScope()+", id="+this.getTRNId()+")"+
				",parameters: ");
		
		sb.append(this.parameters.toString());
				
		return sb.toString();
	}
}
