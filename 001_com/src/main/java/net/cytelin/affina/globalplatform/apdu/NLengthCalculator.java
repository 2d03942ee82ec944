/*
 * Computes ceil(keySize / 16) + offset by adding 15 before integer division; keySize 512 with
 * offset 3 gives 35.
 */
package net.cytelin.affina.globalplatform.apdu;

class NLengthCalculator implements LengthCalculator {


    public int getLength(int keySize, int offset) {
        return getN_Length(keySize, offset);
    }


    private int getN_Length(int keySize, int offset) {
        return ((keySize + 15) / 16) + offset;
    }
}
