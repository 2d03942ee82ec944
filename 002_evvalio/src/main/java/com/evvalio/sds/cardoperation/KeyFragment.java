package com.evvalio.sds.cardoperation;

import com.evvalio.sds.exception.InvalidArgumentException;

import java.io.Serializable;

public class KeyFragment extends Fragment implements Serializable {

    public static final int WHOLE = 0;
    public static final int KEY1 = 1;
    public static final int KEY2 = 2;
    public static final int KEY3 = 3;
    public static final int N = 4;
    public static final int D = 5;
    public static final int E = 6;
    public static final int P = 7;
    public static final int Q = 8;
    public static final int DP = 9;
    public static final int DQ = 10;
    public static final int U = 11;
    /**
     * This is for fragments of the data delivered to the card.
     */
    public static final int DATA = 12;
    /**
     * This is for fragments of the PIN in the image.
     */
    public static final int PIN = 13;
    /**
     * Used when the actual key fragment value is not known.
     */
    public static final int UNKNOWN = 99;

    /**
     *  The key fragment value, one of the constants above.
     */
    private int m_keyFragment;

    public KeyFragment() {
    }

    public KeyFragment(int imageOffset, int keyFragment) throws InvalidArgumentException {
        super(imageOffset);
        if (keyFragment <= 11) {
            m_keyFragment = keyFragment;
        } else if ((keyFragment > 11) && (keyFragment <= 13)) {
            throw new InvalidArgumentException("This is not Key fragments supported.");
        } else {
            throw new InvalidArgumentException("Only known key fragments supported.");
        }
    }

    public synchronized int getKeyFragment() {
        return m_keyFragment;
    }

    /**
     * It returns the string representation of the key fragment value. We are using the same notation
     * that the standards use for keys and fragments.
     * @return the name of the key fragment
     */
    public String keyFragmentToString(){
        switch (m_keyFragment) {
            case WHOLE:
                return "WHOLE";
            case KEY1:
                return "KEY1";
            case KEY2:
                return "KEY2";
            case KEY3:
                return "KEY3";
            case N:
                return "N";
            case D:
                return "d";
            case E:
                return "e";
            case P:
                return "p";
            case Q:
                return "q";
            case DP:
                return "dp";
            case DQ:
                return "dq";
            case U:
                return "u";
            case DATA:
                return "DATA";
            case PIN:
                return "PIN";
            case UNKNOWN:
                return "UNKNOWN";
            default:
                return "Unknown";
        }
    }

    /**
     * This method returns the String representation of the object. Key fragment offset and fragment
     * number is included in the representation.
     * @return the String representation
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("KeyFragment: offset=" + getImageOffset() + "bytes");
        buf.append(", fragment="+keyFragmentToString());
        buf.append("(" + getKeyFragment() + ")\n");
        return buf.toString();
    }
}
