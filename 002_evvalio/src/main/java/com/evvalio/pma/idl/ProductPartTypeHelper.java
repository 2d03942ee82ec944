/*
 * Marshals a string value declared under the IDL alias ProductPartType. read and write move it
 * through CORBA portable streams, and insert and extract move it in and out of an Any. type builds
 * the alias TypeCode once and caches it, and insert stamps that TypeCode onto the Any before
 * storing the string.
 */
package com.evvalio.pma.idl;

import org.omg.CORBA.Any;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class ProductPartTypeHelper {
  private static org.omg.CORBA.TypeCode typeCode;

  private static org.omg.CORBA.ORB orb() {
    return org.omg.CORBA.ORB.init();
  }

  private static boolean initializing = false;

  public static String read(InputStream in) {
    String value = in.read_string();
    return value;
  }

  public static void write(OutputStream out, String value) {
    out.write_string(value);
  }

  public static void insert(Any a, String value) {
    a.type(type());
    a.insert_string(value);
  }

  public static String extract(Any a) {
    String value = a.extract_string();
    return value;
  }

  public static TypeCode type() {
    // The null check is repeated inside the lock, so two threads that pass the first check
    // together still build the alias only once.
    if (typeCode == null) {
      synchronized (TypeCode.class) {
        if (typeCode == null) {
          org.omg.CORBA.TypeCode _aType0 = orb().get_primitive_tc(TCKind.tk_string);
          typeCode = orb().create_alias_tc(id(), "ProductPartType", _aType0);
        }
      }
    }
    return typeCode;
  }

  public static String id() {
    return "IDL:pma/idl/ProductPartType:1.0";
  }
  }
