/*
 * Divides the key size by 8, rounding up, then adds the offset, so 1023 with offset 2 gives 130.
 */
package net.cytelin.affina.globalplatform.apdu;

class WholeLengthCalculator implements LengthCalculator {
	
    public int getLength(int keySize, int offset) {
        return getWholeLength(keySize, offset);
    }

    private static int getWholeLength(int keySize, int offset) {
        return ((keySize + 7) / 8) + offset;
    }
}
