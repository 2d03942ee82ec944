package net.cytelin.affina.globalplatform.apdu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Groups the commands for one applet.
 */
public class APDUScriptData
{
    private List<CommandData> commandData;
    private List<CommandData> simpleCommandData = new ArrayList<CommandData>();
    private String appletId;
    
    public APDUScriptData(List<CommandData> commandData, String appletId)
    {
        this.commandData = commandData;
        this.appletId = appletId;
    }

    /**
     * @return the commandData
     */
    public List<CommandData> getCommandData()
    {
        return commandData;
    }
    
    /**
     * 
     * @return List<CommandData> - list of APDUs that require secure operations
     */
    public List<CommandData> getSecureCommandData()
    {
        List<CommandData> secureList = new ArrayList<CommandData>();
        Iterator<CommandData> it = this.commandData.iterator();
        while(it.hasNext())
        {
            // A single pass splits the commands. Secure ones are returned and plain ones go to
            // simpleCommandData, which is never cleared, so every call appends the plain commands
            // again. Commands generated by the secure channel go to neither list.
            CommandData cData = it.next();
            if(cData.containsFragmentSets() || cData.isKeyData()) secureList.add(cData);
            else if(!cData.isGeneratedBySecureChannel()) simpleCommandData.add(cData);
        }
        
        return secureList;
    }
    
    /**
     * This method can only be called after a call to getSecureCommandData.  It will return a List
     * of APDUs that do not require secure operations.
     * @return List<CommandData> - list of APDUs that do not require secure operations
     */
    public List<CommandData> getSimpleCommandData()
    {
        // This list stays empty until getSecureCommandData has run.
        return simpleCommandData;
    }
    
    public String getAppletId()
    {
        return this.appletId;
    }
    
    public int size()
    {
        return this.commandData.size();
    }
}
