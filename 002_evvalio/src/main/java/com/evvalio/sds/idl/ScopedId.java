/*
 * Struct holding an identifier together with its scope, both public strings that start as null.
 * Equality requires both scope and id to match, with two nulls counting as equal and one null as a
 * mismatch. toString quotes each value that is set and prints null bare.
 */
package com.evvalio.sds.idl;

//
//  The custom 'id' is defined by the "scope" it was defined within.
//
public final class ScopedId implements org.omg.CORBA.portable.IDLEntity
{
    public String scope = null;
    public String id    = null;

    public ScopedId ()
    {
    } // ctor

    public ScopedId (final String scope,
                     final String id)
    {
        this.scope = scope;
        this.id    = id;
    } // ctor

    public String toString()
    {
        final StringBuffer _ret = new StringBuffer("struct com.evvalio.sds.idl.ScopedId {");
        _ret.append("\n");
        _ret.append("java.lang.String scope=");
        _ret.append((scope != null) ? '"' + scope + '"' : null);
        _ret.append(",\n");
        _ret.append("java.lang.String id=");
        _ret.append((id != null) ? '"' + id + '"' : null);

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
        if (o instanceof ScopedId)
        {
            final ScopedId obj = (ScopedId)o;
            boolean res = true;
            // Example: (a, 7) equals (a, 7), but (a, 7) and (b, 7) differ because the scope check
            // fails first and id is never compared.
            res = ((scope == obj.scope) || (scope != null) && (obj.scope != null) && (scope.equals(obj.scope)));
            if (res)
            {
                res = ((id == obj.id) || (id != null) && (obj.id != null) && (id.equals(obj.id)));
            }

            return res;
        }
        return false;
    }
}
