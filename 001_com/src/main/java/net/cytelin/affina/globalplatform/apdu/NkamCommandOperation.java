/*
 * Holds an ordered list of CommandData and hands it to ApduOperation callers through read-only
 * views. Entries are appended with addCommandData, and getCommandData and getCommandIterator both
 * wrap the same backing list, so later additions show through.
 */
package net.cytelin.affina.globalplatform.apdu;

import com.evvalio.sds.translator.apdu.ApduOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class NkamCommandOperation extends ApduOperation {

	private List<CommandData> commandApduData = new ArrayList<CommandData>();
	
	public NkamCommandOperation() {
		
	}
	
	public NkamCommandOperation(List<CommandData> commandData) {
		// Keeps the caller's list itself, not a copy, so changes made on either side are shared.
		commandApduData = commandData;
	}
	
	public void addCommandData(CommandData data) {
		commandApduData.add(data);
	}
	
	public List<CommandData> getCommandData() {
		return Collections.unmodifiableList(commandApduData);
	}
	
    @Override
    public Iterator getCommandIterator() {
        return Collections.unmodifiableList(commandApduData).iterator();
    }
}
