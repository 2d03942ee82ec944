package net.cytelin.affina.globalplatform.apdu;

/**
 * Adds 15 to the key size before integer division by 16 to round up, then adds the offset, so 2048
 * with offset 0 gives 128.
 */
class QLengthCalculator implements LengthCalculator {
    public int getLength(int keySize, int offset) {
        return getQ_Length(keySize, offset);
    }

    private int getQ_Length(int keySize, int offset) {
        return ((keySize + 15) / 16) + offset;
    }
}
