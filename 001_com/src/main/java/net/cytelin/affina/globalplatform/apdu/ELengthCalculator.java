/*
 * Rounds keySize / 16 up and adds offset; keySize 17 with offset 0 yields 2, since (17 + 15) / 16
 * = 2.
 */
package net.cytelin.affina.globalplatform.apdu;

class ELengthCalculator implements LengthCalculator {


    public int getLength(int keySize, int offset) {
        return getE_Length(keySize, offset);
    }


    private int getE_Length(int keySize, int offset) {
        return ((keySize + 15) / 16) + offset;
    }
}
