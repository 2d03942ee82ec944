/*
 * Marshals a Java long as a CORBA long long under the IDL alias Time. read and write go through
 * portable streams, and insert and extract go through an Any. type lazily creates and caches the
 * alias TypeCode that insert attaches.
 */
package com.evvalio.pma.idl;

import org.omg.CORBA.Any;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class TimeHelper {
  private static org.omg.CORBA.TypeCode typeCode;

  private static org.omg.CORBA.ORB orb() {
    return org.omg.CORBA.ORB.init();
  }

  private static boolean initializing = false;

  public static long read(InputStream in) {
    long value = in.read_longlong();
    return value;
  }

  public static void write(OutputStream out, long value) {
    out.write_longlong(value);
  }

  public static void insert(Any a, long value) {
    a.type(type());
    a.insert_longlong(value);
  }

  public static long extract(Any a) {
    long value = a.extract_longlong();
    return value;
  }

  public static TypeCode type() {
    // The lock on TypeCode.class is the same one used by the other helpers here, and the inner
    // null check keeps a racing thread from building the alias twice.
    if (typeCode == null) {
      synchronized (TypeCode.class) {
        if (typeCode == null) {
          org.omg.CORBA.TypeCode _aType0 = orb().get_primitive_tc(TCKind.tk_longlong);
          typeCode = orb().create_alias_tc(id(), "Time", _aType0);
        }
      }
    }
    return typeCode;
  }

  public static String id() {
    return "IDL:pma/idl/Time:1.0";
  }
  }
