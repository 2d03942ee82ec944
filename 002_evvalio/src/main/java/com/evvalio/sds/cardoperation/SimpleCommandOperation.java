/*
 * Concrete CommandOperation whose constructors each pass their arguments unchanged to the matching
 * CommandOperation constructor, ranging from a bare command id up to full header bytes, lengths,
 * tag name and body.
 */
package com.evvalio.sds.cardoperation;

public class SimpleCommandOperation extends CommandOperation {

	static final long serialVersionUID = 5417893345462288858L;
	
    /**
     * No-args ctor.
     */
    public SimpleCommandOperation() {
    }
    
    public SimpleCommandOperation(int commandId){
    	super(commandId);
    }
    
    public SimpleCommandOperation(int commandId, BuildableImage body){
    	super(commandId, body);
    }
    
    /**
     * cla, instruction, param1 and param2 are the command header bytes, while le is passed as an
     * int.
     */
    public SimpleCommandOperation(byte cla, byte instruction, byte param1, byte param2, int le, BuildableImage body){
    	super(cla,instruction,param1,param2,le,body);
    }

    public SimpleCommandOperation(int commandType, int commandId, byte cla, byte instruction, byte param1, byte param2, int le, int lc, String tagname, BuildableImage body) {

        super(commandType, commandId, cla,instruction, param1, param2, le,lc,tagname, body);

    }
}
