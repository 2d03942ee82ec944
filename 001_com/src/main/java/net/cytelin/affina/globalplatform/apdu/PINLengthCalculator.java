/*
 * Returns a fixed length of 8 for every call and ignores both the key size and the offset it is
 * given.
 */
package net.cytelin.affina.globalplatform.apdu;

class PINLengthCalculator implements LengthCalculator {
    private static final int PIN_LENGTH = 8;

    public int getLength(int keySize, int offset) {
        return getPINLength(keySize, offset);
    }

    private int getPINLength(int keySize, int offset) {
        return PIN_LENGTH;
    }
}
