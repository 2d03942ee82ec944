/*
 * Role struct pairing a scope with a name, both public strings that start as null. toString
 * renders each value quoted when set and as a bare null otherwise. equals requires both scope and
 * name to match, treating two nulls as equal and one null as a mismatch.
 */
package com.evvalio.sds.idl;

public final class Role implements org.omg.CORBA.portable.IDLEntity
{
    public String scope = null;
    public String name  = null;

    public Role ()
    {
    } // ctor

    public Role (final String scope,
                 final String name)
    {
        this.scope = scope;
        this.name  = name;
    } // ctor

    public String toString()
    {
        final StringBuffer _ret = new StringBuffer("struct com.evvalio.sds.idl.Role {");
        _ret.append("\n");
        _ret.append("java.lang.String scope=");
        _ret.append((scope != null) ? '"' + scope + '"' : null);
        _ret.append(",\n");
        _ret.append("java.lang.String name=");
        _ret.append((name != null) ? '"' + name + '"' : null);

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
        if (o instanceof Role)
        {
            final Role obj = (Role)o;
            boolean res = true;
            // Scope is compared first, and name is checked only when scope already matches.
            // Example: (null, admin) equals (null, admin) but not (x, admin).
            res = ((scope == obj.scope) || (scope != null) && (obj.scope != null) && (scope.equals(obj.scope)));
            if (res)
            {
                res = ((name == obj.name) || (name != null) && (obj.name != null) && (name.equals(obj.name)));
            }

            return res;
        }
        return false;
    }
}
