/*
 * Declares a serializable view of one command APDU and the settings kept beside it: P1 and P2 mask
 * bytes, each with a use flag and a mask-last flag; P1 and P2 counter flags; a description; and
 * read-only flags for key data, stopping on error and secure-channel generation.
 */
package net.cytelin.affina.globalplatform.apdu;

import com.evvalio.sds.translator.apdu.CommandAPDU;

import java.io.Serializable;

public interface CommandData extends Serializable
{
    public CommandAPDU getCommandAPDU();
    public boolean containsFragmentSets();
    public boolean isUseP1Mask();
    public void setUseP1Mask(boolean useP1Mask);
    public boolean isMaskLastP1();
    public void setMaskLastP1(boolean maskLastP1);
    public byte getP1Mask();
    public void setP1Mask(byte p1Mask);
    public boolean isUseP2Mask();
    public void setUseP2Mask(boolean useP2Mask);
    public boolean isMaskLastP2();
    public void setMaskLastP2(boolean maskLastP2);
    public byte getP2Mask();
    public void setP2Mask(byte p2Mask);
    public boolean isUseP1Counter();
    public void setUseP1Counter(boolean useP1Counter);
    public boolean isUseP2Counter();
    public void setUseP2Counter(boolean useP2Counter);
    public String getDescription();
    public boolean isKeyData();
    public boolean isStopOnError();
    public boolean isGeneratedBySecureChannel();
}
