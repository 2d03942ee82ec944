/*
 * Marshals the CardId type, a CORBA alias of string, to and from CORBA streams and Any values.
 * read and write pass the value straight through as an IDL string. insert first stamps the Any
 * with the alias TypeCode and then stores the string, so receivers see CardId rather than a plain
 * string. type() builds that TypeCode on first use and caches it in a static field, so every later
 * call returns the same instance.
 */
package com.evvalio.sds.idl;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;

public final class CardIdHelper
{
    private static TypeCode _type;
    private static boolean _initializing;


	/**
	 * Returns the ORB from the no-argument init, used here only to build TypeCodes.
	 */
	private static ORB _orb()
	{
		return ORB.init();
	}

    // read and write methods

    public static String read(org.omg.CORBA.portable.InputStream _input)
    {
        String result = _input.read_string();
        return result;
    }

    public static void write(org.omg.CORBA.portable.OutputStream _output, final String _vis_value)
    {
        _output.write_string(_vis_value);
    }

    // type access methods

    public static void insert(org.omg.CORBA.Any any, String _vis_value)
    {
        any.type(type());
        any.insert_string(_vis_value);
    }

    public static String extract(org.omg.CORBA.Any any)
    {
        String _vis_value = any.extract_string();
        return _vis_value;
    }

    public static TypeCode type()
    {
        if(_type == null)
        {
            synchronized(TypeCode.class)
            {
                // The second null check inside the lock stops two threads that both saw null from
                // each building a TypeCode.
                if(_type == null)
                {
                    final TypeCode originalType = _orb().get_primitive_tc(TCKind.tk_string);
                    _type = _orb().create_alias_tc(id(), "CardId", originalType);
                }
            }
        }
        return _type;
    }

    public static String id()
    {
        return "IDL:sds/idl/CardId:1.0";
    }

}
