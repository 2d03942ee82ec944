/*
 * Returns the key size divided by 16, rounded up, plus the offset, so a key size of 1024 with
 * offset 1 gives 65.
 */
package net.cytelin.affina.globalplatform.apdu;

class PLengthCalculator implements LengthCalculator {
    public int getLength(int keySize, int offset) {
        return getP_Length(keySize, offset);
    }

    private int getP_Length(int keySize, int offset) {
        return ((keySize + 15) / 16) + offset;
    }
}
