/*
 * Marshals the Date type, a CORBA alias of the 64-bit long long, to and from CORBA streams and Any
 * values. read and write move the Java long unchanged as a long long. insert first stamps the Any
 * with the alias TypeCode and then stores the value, so receivers see Date rather than a bare long
 * long. type() builds that TypeCode on first use and caches it in a static field, so every later
 * call returns the same instance.
 */
package com.evvalio.sds.idl;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;

public final class DateHelper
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

    public static long read(org.omg.CORBA.portable.InputStream _input)
    {
        final long result = _input.read_longlong();
        return result;
    }

    public static void write(org.omg.CORBA.portable.OutputStream _output, final long _vis_value)
    {
        _output.write_longlong(_vis_value);
    }

    // type access methods

    public static void insert(org.omg.CORBA.Any any, long _vis_value)
    {
        any.type(type());
        any.insert_longlong(_vis_value);
    }

    public static long extract(org.omg.CORBA.Any any)
    {
        final long _vis_value = any.extract_longlong();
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
                    final TypeCode originalType = _orb().get_primitive_tc(TCKind.tk_longlong);
                    _type = _orb().create_alias_tc(id(), "Date", originalType);
                }
            }
        }
        return _type;
    }

    public static String id()
    {
        return "IDL:sds/idl/Date:1.0";
    }

}
