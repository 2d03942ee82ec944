/*
 * Computes keySize divided by 16, rounded up, plus offset; keySize 1024 with offset 1 gives 65.
 */
package net.cytelin.affina.globalplatform.apdu;

class DLengthCalculator implements LengthCalculator {


    public int getLength(int keySize, int offset) {
        return getD_Length(keySize, offset);
    }


    private int getD_Length(int keySize, int offset) {
        return ((keySize + 15) / 16) + offset;
    }
}
