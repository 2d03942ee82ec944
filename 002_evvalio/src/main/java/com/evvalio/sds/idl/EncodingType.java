/*
 * Enumeration of the encodings a parameter's content can use, written as a CORBA-style enum class:
 * each of the four codes 0 to 3 has one public constant. from_int maps a wire integer back to its
 * constant and throws BAD_PARAM for any other value. toString gives the lower-case name. equals
 * compares only the integer codes, so any instance created in this package with the same code
 * equals the matching constant.
 */
package com.evvalio.sds.idl;

import org.omg.CORBA.BAD_PARAM;

//Encodings and expected content for a parameter
public final class EncodingType implements org.omg.CORBA.portable.IDLEntity
{
    public static final int _none = 0;
    public static final int _hexstring = 1;
    public static final int _integer = 2;
    public static final int _asciistring = 3;

    public static final EncodingType none = new EncodingType(_none);
    public static final EncodingType hexstring = new EncodingType(_hexstring);
    public static final EncodingType integer = new EncodingType(_integer);
    public static final EncodingType asciistring = new EncodingType(_asciistring);

    private int _value;

    protected EncodingType(final int _vis_value)
    {
        _value = _vis_value;
    }

    public int value()
    {
        return _value;
    }

    /**
     * Example: from_int(2) returns integer, while from_int(4) or from_int(-1) throws BAD_PARAM.
     */
    public static EncodingType from_int(final int _vis_value)
    {
        switch(_vis_value)
        {
            case _none: return none;
            case _hexstring: return hexstring;
            case _integer: return integer;
            case _asciistring: return asciistring;
            default: throw new BAD_PARAM();
        }
    }

    public String toString()
    {
        switch(_value)
        {
            case _none: return "none";
            case _hexstring: return "hexstring";
            case _integer: return "integer";
            case _asciistring: return "asciistring";
            default: throw new BAD_PARAM();
        }
    }

    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null)
        {
            return false;
        }
        else
        {
            // A non-EncodingType argument is never equal, even if it carries the same number.
            return (o instanceof EncodingType) ? (_value == ((EncodingType)o)._value) : false;
        }
    }

}
