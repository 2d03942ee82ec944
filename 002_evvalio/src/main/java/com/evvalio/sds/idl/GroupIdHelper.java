package com.evvalio.sds.idl;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;

public final class GroupIdHelper
{
    private static TypeCode _type;
    private static boolean _initializing;


	private static ORB _orb()
	{
		return ORB.init();
	}

    // read and write methods

    public static short read(org.omg.CORBA.portable.InputStream _input)
    {
        final short result = _input.read_short();
        return result;
    }

    public static void write(org.omg.CORBA.portable.OutputStream _output, final short _vis_value)
    {
        _output.write_short(_vis_value);
    }

    // type access methods

    public static void insert(org.omg.CORBA.Any any, short _vis_value)
    {
        any.type(type());
        any.insert_short(_vis_value);
    }

    public static short extract(org.omg.CORBA.Any any)
    {
        final short _vis_value = any.extract_short();
        return _vis_value;
    }

    public static TypeCode type()
    {
        if(_type == null)
        {
            synchronized(TypeCode.class)
            {
                if(_type == null)
                {
                    final TypeCode originalType = _orb().get_primitive_tc(TCKind.tk_short);
                    _type = _orb().create_alias_tc(id(), "GroupId", originalType);
                }
            }
        }
        return _type;
    }

    public static String id()
    {
        return "IDL:sds/idl/GroupId:1.0";
    }

}
