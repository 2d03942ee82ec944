/*
 * Marshals an int that travels as a CORBA unsigned long under the IDL alias ProductionStatus,
 * which wraps the TypeCode that StatusHelper returns. read and write use portable streams, insert
 * and extract use an Any, and type caches the alias TypeCode.
 */
package com.evvalio.pma.idl;

import org.omg.CORBA.Any;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class ProductionStatusHelper {
  private static org.omg.CORBA.TypeCode typeCode;

  private static org.omg.CORBA.ORB orb() {
    return org.omg.CORBA.ORB.init();
  }

  private static boolean initializing = false;

  public static int read(InputStream in) {
    // read_ulong yields a Java int, so a status above Integer.MAX_VALUE arrives negative; for
    // example, 4294967295 reads as -1.
    int value = in.read_ulong();
    return value;
  }

  public static void write(OutputStream out, int value) {
    out.write_ulong(value);
  }

  public static void insert(Any a, int value) {
    a.type(type());
    a.type(StatusHelper.type());
    a.insert_ulong(value);
  }

  public static int extract(Any a) {
    int value = a.extract_ulong();
    return value;
  }

  public static TypeCode type() {
    if (typeCode == null) {
      synchronized (TypeCode.class) {
        if (typeCode == null) {
          org.omg.CORBA.TypeCode _aType0 = StatusHelper.type();
          typeCode = orb().create_alias_tc(id(), "ProductionStatus", _aType0);
        }
      }
    }
    return typeCode;
  }

  public static String id() {
    return "IDL:pma/idl/ProductionStatus:1.0";
  }
  }
