/*
 * Holds the commands of one APDU script together with a session counter and secure channel data.
 * Commands come from one of three sources, a list, an ApduOperation or a map of lists, depending
 * on the constructor. getApduList picks the source, and the other list methods walk it to copy or
 * filter commands. A command with fragment sets or key data counts as secure; a command with
 * neither that was not generated by the secure channel counts as simple; a channel-generated
 * command with neither falls into neither list.
 */
package net.cytelin.affina.globalplatform.apdu;

import com.evvalio.sds.translator.apdu.ApduOperation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class APDUScript
{

    /* ============================================================================================
     * CLASS FIELDS / CONSTANTS
     * ============================================================================================
     */

    private int sessionCounter;
    /**
     * Starts empty so that the isEmpty check in getApduList works when another constructor leaves
     * this field unset.
     */
    private List<CommandData> apduList = new ArrayList<CommandData>();
    private ApduOperation apdus;
    private SecureChannelData channelData;
    private List<CommandData> secureApduList = new ArrayList<CommandData>();
    private List<CommandData> simpleApduList = new ArrayList<CommandData>();
    Map<String, List<CommandData>> apdusMap;
    
    
    /* ============================================================================================
     * CONSTRUCTOR
     * ============================================================================================
     */
    
    public APDUScript(int sessionCounter, List<CommandData> apduList, SecureChannelData channelData)
    {
        this.sessionCounter = sessionCounter;
        this.apduList = apduList;
        this.channelData = channelData;
    }
    
    public APDUScript(int sessionCounter, ApduOperation apduList, SecureChannelData channelData)
    {
        this.sessionCounter = sessionCounter;
        this.apdus = apduList;
        this.channelData = channelData;
    }
    
    public APDUScript(int sessionCounter, Map<String, List<CommandData>> apdusMap, SecureChannelData channelData)
    {
        this.sessionCounter = sessionCounter;
        this.apdusMap = apdusMap;
        this.channelData = channelData;
    }
    
    /* ============================================================================================
     * PUBLIC METHODS
     * ============================================================================================
     */

    /**
     * @return the apdus
     */
    public Iterator<CommandData> getApduList()
    {
        // Sources are tried in a fixed order: a non-empty list, then the ApduOperation, then the
        // map. If none gives commands, for example the list constructor with an empty list, null
        // is returned.
        if(!apduList.isEmpty()) return apduList.iterator();
        if(apdus != null) return apdus.getCommandIterator();
        if(apdusMap != null)
        {
            List<CommandData> mapApduList = new ArrayList<CommandData>();
            // The map's lists are joined in the order of the map's values into a new list on each
            // call, so the result is a snapshot and changing it leaves the map as it is.
            for(List<CommandData> commands : apdusMap.values()) mapApduList.addAll(commands);
            return mapApduList.iterator();
        }
        return null;
    }
    
    public Iterator<CommandData> getSecureApduList()
    {
        Iterator<CommandData> it = getApduList();
        // The field is replaced on each call rather than added to, so repeated calls do not build
        // up duplicates; this method returns an iterator, while getSimpleApduList returns the list
        // itself.
        secureApduList = new ArrayList<CommandData>();
        while(it.hasNext())
        {
            CommandData cData = it.next();
            if(cData.containsFragmentSets() || cData.isKeyData()) secureApduList.add(cData);
        }
        
        return secureApduList.iterator();
    }
    
    public List<CommandData> getSimpleApduList()
    {
        Iterator<CommandData> it = getApduList();
        simpleApduList = new ArrayList<CommandData>();
        while(it.hasNext())
        {
            CommandData cData = it.next();
            // A command that the secure channel generated, with no fragment sets and no key data,
            // is left out of this list and also out of the secure list.
            if(!cData.containsFragmentSets() && !cData.isKeyData() && !cData.isGeneratedBySecureChannel()) simpleApduList.add(cData);
        }
        
        return simpleApduList;
    }
    
    public List<CommandData> getCommandDataList()
    {
        // Copies every command from the chosen source, without filtering, into a new list.
        Iterator<CommandData> it = getApduList();
        List<CommandData> sApduList = new ArrayList<CommandData>();
        while(it.hasNext())
        {
            CommandData cData = it.next();
            sApduList.add(cData);
        }
        
        return sApduList;
    }

    /**
     * @return the sessionCounter
     */
    public int getSessionCounter()
    {
        return sessionCounter;
    }

    /**
     * @param sessionCounter the sessionCounter to set
     */
    public void setSessionCounter(int sessionCounter)
    {
        this.sessionCounter = sessionCounter;
    }

    /**
     * @return the channelData
     */
    public SecureChannelData getChannelData()
    {
        return channelData;
    }
    
}
