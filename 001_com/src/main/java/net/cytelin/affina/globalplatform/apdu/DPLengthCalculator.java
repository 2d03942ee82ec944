/*
 * Returns keySize over 16, rounded up by the added 15, plus offset; keySize 2048 with offset 0
 * gives 128.
 */
package net.cytelin.affina.globalplatform.apdu;

class DPLengthCalculator implements LengthCalculator {


    public int getLength(int keySize, int offset) {
        return getDP_Length(keySize, offset);
    }


    private int getDP_Length(int keySize, int offset) {
        return ((keySize + 15) / 16) + offset;
    }
}
