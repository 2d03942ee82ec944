/*
 * Converts a leaf's fragment sets into an SCIFragmentSetArray and hex-formats byte buffers. Each
 * FragmentSet becomes one SCIFragmentSet under that set's EncryptedKey, with its key fragments
 * placed before its data fragments. Every offset is moved by the same offsetShift. Sets and the
 * array are built from their first element, so both are created lazily and empty sets drop out.
 */
package com.evvalio.sds.cardoperation;

import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffset;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffsetData;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffsetPin;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSet;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentType;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyException;
import com.evvalio.standardinfrastructure.security.EncryptedKey;

import java.util.Iterator;

public class BuildableImageHelper {

    private BuildableImageHelper() {
    }

    /**
     * Returns null, not an empty array, when no fragment was produced. Any SCIKeyException is
     * rethrown as InvalidArgumentException carrying its text.
     */
    public static SCIFragmentSetArray createSciFragmentSetArray(BuildableImageLeaf buildableImage, int offsetShift) throws InvalidArgumentException {
        FragmentSet nextFragmentSet = null;
        KeyFragment nextKeyFragment = null;
        DataFragment nextDataFragment = null;

        EncryptedKey key = null;

        SCIFragmentSetArray sciFragSetArray = null;
        SCIFragmentSet sciFragSet = null;
        SCIFragOffset sciFragOffset = null;
        SCIFragOffsetPin sciFragOffsetPin = null;
        SCIFragOffsetData sciFragOffsetData = null;

        try {
            Iterator fragSetIterator = buildableImage.getImageFragmentSets();
            // A null iterator, as the base class's default gives, counts as no sets.
            while (fragSetIterator != null && fragSetIterator.hasNext()) {
                nextFragmentSet = (FragmentSet) fragSetIterator.next();

                //Initialize for each fragment set.
                key = nextFragmentSet.getKey();
                // Reset for each set, so one set's fragments cannot join the previous set.
                sciFragSet = null;

                Iterator keyfragIterator = nextFragmentSet.getKeyFragments();
                //Deal with key fragments.
                while (keyfragIterator != null && keyfragIterator.hasNext()) {
                    nextKeyFragment = (KeyFragment) keyfragIterator.next();
                    // For example, image offset 12 with offsetShift 4 is recorded as 16.
                    sciFragOffset = new SCIFragOffset(nextKeyFragment.getImageOffset() + offsetShift, SCIFragmentType.getFragmentType(nextKeyFragment.getKeyFragment()));
                    // The first fragment creates the set with the key; later fragments are
                    // appended.
                    if (sciFragSet == null) {
                        sciFragSet = new SCIFragmentSet(key, sciFragOffset);
                    } else {
                        sciFragSet.addFragOffset(sciFragOffset);
                    }
                }
                Iterator datafragIterator = nextFragmentSet.getDataFragments();
                //Deal with data fragments.
                while (datafragIterator != null && datafragIterator.hasNext()) {
                    nextDataFragment = (DataFragment) datafragIterator.next();
                    // PIN and plain data fragments take the same arguments but different offset
                    // types.
                    if (nextDataFragment.isPIN()) {
                        sciFragOffsetPin = new SCIFragOffsetPin(nextDataFragment.getImageOffset() + offsetShift,
                                nextDataFragment.getData(), nextDataFragment.getClearData(),
                                nextDataFragment.getStart(), nextDataFragment.getLength());
                        if (sciFragSet == null) {
                            sciFragSet = new SCIFragmentSet(key, sciFragOffsetPin);
                        } else {
                            sciFragSet.addFragOffset(sciFragOffsetPin);
                        }
                    } else {
                        sciFragOffsetData = new SCIFragOffsetData(nextDataFragment.getImageOffset() + offsetShift,
                                nextDataFragment.getData(), nextDataFragment.getClearData(),
                                nextDataFragment.getStart(), nextDataFragment.getLength());
                        if (sciFragSet == null) {
                            sciFragSet = new SCIFragmentSet(key, sciFragOffsetData);
                        } else {
                            sciFragSet.addFragOffset(sciFragOffsetData);
                        }
                    }
                }
                // A set that yielded no fragments is skipped.
                if (sciFragSet != null) {
                    if (sciFragSetArray == null) {
                        sciFragSetArray = new SCIFragmentSetArray(sciFragSet);
                    } else {
                        sciFragSetArray.addFragmentSet(sciFragSet);
                    }
                }
            }
        } catch (SCIKeyException e) {
            throw new InvalidArgumentException("Problem handling SCI fragments: " + e.toString());
        }
        return sciFragSetArray;
    }

    /**
     * Writes two lowercase hex digits per byte, so {10, -1} gives "0aff". A length of 0 gives "".
     * A length past the array's end throws ArrayIndexOutOfBoundsException.
     */
    public static String ByteBufferToStr(byte[] Buffer, int length) {
        int x;
        String result = "";
        String tmp;

        for (x = 0; x < length; x++) {
            Integer i = new Integer(0);
            // The 0xFF mask turns -1 into 255, so it prints as ff and not as ffffffff.
            tmp = Integer.toHexString(Buffer[x] & 0x000000FF);
            // toHexString drops the leading zero, so a byte of 10 ("a") is padded to "0a".
            if (tmp.length() == 1) {
                result += "0";
            }
            result += tmp;
        }
        return result;
    }

}
