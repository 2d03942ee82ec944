/*
 * Uses (keySize + 15) / 16 + offset to round the division up, so keySize 1000 with offset 2 gives
 * 63 + 2 = 65.
 */
package net.cytelin.affina.globalplatform.apdu;

class DQLengthCalculator implements LengthCalculator {


    public int getLength(int keySize, int offset) {
        return getDQ_Length(keySize, offset);
    }


    private int getDQ_Length(int keySize, int offset) {
        return ((keySize + 15) / 16) + offset;
    }
}
