/*
 * Common contract that lets callers derive a length from keySize and offset.
 */
package net.cytelin.affina.globalplatform.apdu;

interface LengthCalculator {


    public int getLength(int keySize, int offset);
}
