/*
 * Supplies a fixed length of 8 on every call; keySize and offset are accepted to fit the shared
 * interface but ignored.
 */
package net.cytelin.affina.globalplatform.apdu;

class KeyLengthCalculator implements LengthCalculator {

    private static final int KEY_LENGTH = 8;

    public int getLength(int keySize, int offset) {
        return getKeyLength(keySize, offset);
    }


    private int getKeyLength(int keySize, int offset) {
        return KEY_LENGTH;
    }
}
