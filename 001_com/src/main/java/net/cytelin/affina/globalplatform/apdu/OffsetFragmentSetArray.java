package net.cytelin.affina.globalplatform.apdu;

import com.evvalio.securecrypto.generickeyvalue.SCIFragOffset;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffsetData;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSet;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds an SCIFragmentSetArray together with its offset and computes the
 * length of the image covered by its fragment sets.
 */
public class OffsetFragmentSetArray {

    private int offset;
    private int imageLength;
    private SCIFragmentSetArray fragmentSetArray;

    // Fragment type value to the length calculator used for it
    private static final Map<Integer,String> fragmentImageLengthFormulaMap = new HashMap<Integer,String>();
    static {
        fragmentImageLengthFormulaMap.put(0, "net.cytelin.affina.globalplatform.apdu.WholeLengthCalculator");
        fragmentImageLengthFormulaMap.put(1, "net.cytelin.affina.globalplatform.apdu.KeyLengthCalculator");
        fragmentImageLengthFormulaMap.put(2, "net.cytelin.affina.globalplatform.apdu.KeyLengthCalculator");
        fragmentImageLengthFormulaMap.put(3, "net.cytelin.affina.globalplatform.apdu.KeyLengthCalculator");
        fragmentImageLengthFormulaMap.put(4, "net.cytelin.affina.globalplatform.apdu.NLengthCalculator");
        fragmentImageLengthFormulaMap.put(5, "net.cytelin.affina.globalplatform.apdu.DLengthCalculator");
        fragmentImageLengthFormulaMap.put(6, "net.cytelin.affina.globalplatform.apdu.ELengthCalculator");
        fragmentImageLengthFormulaMap.put(7, "net.cytelin.affina.globalplatform.apdu.PLengthCalculator");
        fragmentImageLengthFormulaMap.put(8, "net.cytelin.affina.globalplatform.apdu.QLengthCalculator");
        fragmentImageLengthFormulaMap.put(9, "net.cytelin.affina.globalplatform.apdu.DPLengthCalculator");
        fragmentImageLengthFormulaMap.put(10, "net.cytelin.affina.globalplatform.apdu.DQLengthCalculator");
        fragmentImageLengthFormulaMap.put(11, "net.cytelin.affina.globalplatform.apdu.ULengthCalculator");
        fragmentImageLengthFormulaMap.put(12, "==length");
        fragmentImageLengthFormulaMap.put(13, "net.cytelin.affina.globalplatform.apdu.PINLengthCalculator");
    }
		
    /**
     * The image length is not taken from the argument; it is computed by getImageLength().
     * 
     * @param offset
     * @param imageLength
     * @param fragmentSetArray
     */
    public OffsetFragmentSetArray(int offset,int imageLength,SCIFragmentSetArray fragmentSetArray) {
    	this.offset = offset;
    	this.fragmentSetArray = fragmentSetArray;
    	this.imageLength = 0;
    }
    
    /*
     * Gets the offset of the contained SCIFragmentSetArray within the
     * array.
     * 
     * @return
     */
    public int getOffset() {
        return offset;
    }
    
    /*
     * Gets the image length of the contained SCIFragmentSetArray.
     * 
     * @return
     */
    public int getImageLength() {
        List<SCIFragmentSet> fs = fragmentSetArray.getFragmentSets();
        Collections.sort(fs,new FragmentSetComparator());
        int iLength = 0;
    	boolean isRSA = false;
        for(SCIFragmentSet scifs : fs) {
        	int keySize = scifs.getKey().getKeySize();
            SCIFragOffset fos = scifs.getFragmentOffsets().get(0);
        	isRSA = fos.getFragType().getValue() > 2;
            String calculationMethod = fragmentImageLengthFormulaMap.get(fos.getFragType().getValue());
            if (calculationMethod.equals("==length")) {
                // a data fragment: the image runs to the end of its data
                iLength = fos.getOffset() + ((SCIFragOffsetData) fos).getFragmentValue().length;
                continue;
            }
	        LengthCalculator lengthCalculator = new CalculatorContext(calculationMethod);
	        iLength += lengthCalculator.getLength(keySize,fos.getOffset() - iLength);
        }
        // RSA
        if(isRSA) {
        	iLength += 8 - iLength % 8;
        	
        }
        this.imageLength = iLength;
        return iLength;
    }
    
    /*
     * Returns the fragmentSetArray containing the set of offsets for
     * each stored key.
     * 
     * @return
     */
    public SCIFragmentSetArray getFragmentSetArray() {
        return fragmentSetArray;
    }
    
    public static void main(String[] args) {
        LengthCalculator lengthCalculator = new CalculatorContext("net.cytelin.affina.globalplatform.apdu.WholeLengthCalculator");
        int iLength = lengthCalculator.getLength(10, 2);
        for(int x = 0; x < 5; x++)
                iLength += lengthCalculator.getLength(10,2);
        System.out.println(iLength);
    }
}
