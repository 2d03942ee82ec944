package com.evvalio.sds.idl;

/**
 * Marshals a {@link ScopedId} (struct of two strings: scope, id) through an ORB stream.
 */
public final class ScopedIdHelper
{
    // read and write methods

    public static ScopedId read(org.omg.CORBA.portable.InputStream _input)
    {
        final ScopedId result = new ScopedId();
        result.scope = _input.read_string();
        result.id = _input.read_string();
        return result;
    }

    public static void write(org.omg.CORBA.portable.OutputStream _output, final ScopedId _vis_value)
    {
        _output.write_string(_vis_value.scope);
        _output.write_string(_vis_value.id);
    }

}
