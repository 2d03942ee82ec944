/*
 * Returns the key size divided by 16, rounded up, plus the offset, so a key size of 1 still counts
 * as one block.
 */
package net.cytelin.affina.globalplatform.apdu;

class ULengthCalculator implements LengthCalculator {
    public int getLength(int keySize, int offset) {
        return getU_Length(keySize, offset);
    }

    private int getU_Length(int keySize, int offset) {
        return ((keySize + 15) / 16) + offset;
    }
}
