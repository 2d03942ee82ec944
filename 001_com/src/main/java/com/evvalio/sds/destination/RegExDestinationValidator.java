/*
 * Checks destination ids against per-scope regular expressions taken from a system property. The
 * property text is read once when the class loads, and each instance's constructor compiles it
 * into a map from scope name to RE. The String overload of validate does the matching; the Scope,
 * Destination and Vector overloads pull out the scope name and pass it to that overload. A scope
 * without a rule, or an empty rule map, accepts every id.
 */
package com.evvalio.sds.destination;

import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * Destination Id validator whose rules are read from the system
 * property <b>sds.destination.id.rules</b>, a comma separated list
 * of scope and rule pairs. <p>
 * 
 * format example:<br> 
 * [scope],[Destination Id rule as a regular expression]
 * 
 * Example: <br>
 * BigCo.oilgroup.*,Denver.CO.Rocky Mountains.(OIL|GAS).*
 * 
 */

public class RegExDestinationValidator implements DestinationValidator {

	private static final String DESTINATION_ID_RULES_PROPERTY =
		"sds.destination.id.rules";

	private Map rules = new HashMap();
	/**
	 * Read only at class load, so a later change to the property does not reach new instances.
	 */
	private static String RULES_STR = 
		System.getProperty(DESTINATION_ID_RULES_PROPERTY);
	

	public RegExDestinationValidator() {
		loadValidateRules();
	}
	
	
	public boolean validate(Scope scope, String id) {
		if (scope != null && id != null) {
			return validate(scope.getName(), id);
		}
		else {
			return false;
		}
	}
	
	public boolean validate(String scope, String id) {
		if (rules.isEmpty())
			return true;
		
		// Lookup is by exact scope name; a scope with no entry has no rule, so any id passes.
		if (rules.containsKey(scope)) 
		{
			RE re = (RE)rules.get(scope);
			
			// Every caller of this instance shares one compiled RE, and a match stores its results
			// in that object, so the match is done under its lock.
			synchronized (re) {
				if (! re.match(id)) {
					return false;
				}
			}
		}
			
		return true;
	}

	public Destination validate(Destination dest) {
		
		if (dest != null &&
				dest.getArea() != null &&
				dest.getArea().getScope() != null) {
			
			if (validate(dest.getArea().getScope().getName(), dest.getDestinationId())) {
				return dest;
			}
		}
		
		return null;
	}

	public Vector validate(Vector destinations) {
		
		if (RULES_STR == null || RULES_STR.length() <= 0) 
		{
			Message.trace("No Destination Validator Rules Configured, " +
						"ALL DESTINATIONS VISIBLE.");
			// The caller's own Vector comes back unfiltered, even when it is null.
			return destinations;
		}
		
		if (rules.isEmpty()) 
		{
			
			Message.trace("rules is empty");
			return destinations;
		}
		
		if (destinations == null) 
		{
			Message.trace("Destinations is Null");
			return null;
		}
		
		Vector newList = new Vector();
		Destination dest = null;
		for(Iterator iter = destinations.iterator();
				iter != null && iter.hasNext();) 
		{
			dest = (Destination)iter.next();
			
			// Unlike the no-rules path, destinations lacking an area or scope are dropped here.
			if (dest.getArea() != null &&
					dest.getArea().getScope() != null &&
					validate(dest.getArea().getScope().getName(), dest.getDestinationId())) 
			{
				newList.add(dest);
			}
		}
		
		return newList;
	}

	
	private void loadValidateRules() {
	
		if (RULES_STR == null || RULES_STR.length() <= 0) {
			Message.trace("No Destination Validator Rules Configured, " +
			"ALL DESTINATIONS VISIBLE.");
			return;
		}
		
		// Tokens alternate scope then rule, so a pattern cannot contain a comma; "A,x.*,B,y"
		// yields A→x.* and B→y, and a repeated scope keeps its last rule.
		StringTokenizer st = new StringTokenizer(RULES_STR, ",");
	
		String scope = null;
		String rule = null;
	
		while(st.hasMoreTokens()) {
			scope = st.nextToken();
			if (scope == null || scope.length() < 0) {
				Message.alarm("Destination Id validator rule has a NULL scope " +
						"specified! Rule discarded.");				
				continue;
			}
			
			try {
				if (st.hasMoreTokens()) {
					rule = st.nextToken();
					rules.put(scope, new RE(rule));
				}
				else {
					Message.alarm("Destination Id validator rule for scope=" + scope +
							" has no rule specified. Rule discarded.");					
				}
			}
			catch(RESyntaxException e) {
				// Only this pair is discarded; parsing continues with the next token.
				Message.alarm("Destination Id validator rule for scope=" + scope +
					" is INVALID, rule discarded. " +
					"rule=\"" + rule + "\", details: " + e.toString());
			}
		}
		
		if (rules.isEmpty()) {
			Message.trace("No VALID Destination Validator Rules found, " +
				"ALL DESTINATIONS VISIBLE.");
		}
	}
}
