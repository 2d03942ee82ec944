/*
 * Orders fragment sets in ascending order by the offset of each set's first fragment offset; a set
 * with an empty offset list makes get(0) throw.
 */
package net.cytelin.affina.globalplatform.apdu;

import com.evvalio.securecrypto.generickeyvalue.SCIFragOffset;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSet;

import java.util.Comparator;

class FragmentSetComparator implements Comparator<SCIFragmentSet> {


    public int compare(SCIFragmentSet o1, SCIFragmentSet o2) {
        SCIFragOffset fos1 = o1.getFragmentOffsets().get(0);
        SCIFragOffset fos2 = o2.getFragmentOffsets().get(0);

        return Integer.valueOf(fos1.getOffset()).compareTo(fos2.getOffset());
    }
}
