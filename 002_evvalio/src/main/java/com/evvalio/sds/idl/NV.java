/*
 * Name-value struct for CORBA transfer that also records how the value string is encoded. Fields
 * are public and start as null, and the no-argument constructor leaves them that way. toString
 * prints each string quoted, or null unquoted, and shows the encoding by its name. equals compares
 * name, then value, then encoding, stopping at the first mismatch.
 */
package com.evvalio.sds.idl;

//Name-Value pair
public final class NV implements org.omg.CORBA.portable.IDLEntity
{
    public String name                = null;
    public String value               = null;
    public EncodingType encoding      = null;

    public NV ()
    {
    } // ctor

    public NV (final String name,
               final String value,
               final EncodingType encoding)
    {
        this.name        = name;
        this.value       = value;
        this.encoding    = encoding;
    } // ctor

    public String toString()
    {
        final StringBuffer _ret = new StringBuffer("struct com.evvalio.sds.idl.NV {");
        _ret.append("\n");
        _ret.append("java.lang.String name=");
        _ret.append((name != null) ? '"' + name + '"' : null);
        _ret.append(",\n");
        _ret.append("java.lang.String value=");
        _ret.append((value != null) ? '"' + value + '"' : null);
        _ret.append(",\n");
        _ret.append("com.evvalio.sds.idl.EncodingType encoding=");
        _ret.append(encoding);

        _ret.append("\n");
        _ret.append("}");
        return _ret.toString();
    }

    @Override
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
        if (o instanceof NV)
        {
            final NV obj = (NV)o;
            boolean res = true;
            // A field matches when both references are the same, including both null, or when both
            // are non-null and equal; one null and one set is a mismatch.
            res = ((name == obj.name) || (name != null) && (obj.name != null) && (name.equals(obj.name)));
            if (res)
            {
                res = ((value == obj.value) || (value != null) && (obj.value != null) && (value.equals(obj.value)));
                if (res)
                {
                    // Encoding uses EncodingType.equals, so instances with the same integer code
                    // count as matching.
                    res = ((encoding == obj.encoding) || (encoding != null) && (obj.encoding != null) && (encoding.equals(obj.encoding)));
                }
            }

            return res;
        }
        return false;
    }
}
