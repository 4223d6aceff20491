/*
 * Adapts a ScriptItemProvider to the Attribute interface, so attribute reads and writes go
 * straight to the provider by name. Reads use 1-based indexes that become 0-based lookups in the
 * provider's value vector. Writes go through the provider's setValue, and only one value is
 * written per call. Type, format, prefix and map operations are no-ops or empty results, add
 * always throws, and the useID flag is never consulted.
 */
package SelveVik;

import java.util.HashMap;
import java.util.Vector;

public class ResolverAttribute extends Attribute
{
    ScriptItemProvider resolver = null;

    public String tempName = "_dyntemp";

    public ResolverAttribute(ScriptItemProvider resolverIn)
    {
        resolver = resolverIn;
        // The "_dyntemp" default is replaced at once by the provider's name, which add uses in its
        // error message.
        tempName = resolver.getName();
    }

    /**
     * Returns the value at a 0-based index, or null when the provider has no values for the name
     * or the index is past the end. A negative index means no index was given, and it maps to 0
     * only when there is at most one value.
     */
    private Object resolveValueAt(String name, int index) throws CodedException2
    {
        Vector values = asVector(resolver.getValues(name));
        if (values == null)
            return null;

        if (values.size() > 1 && index < 0)
            throw new CodedException2("rsb:item", "More than one value is available for the attribute '" + name + "'. Please be explicit by using a name of the form attrname#1.");

        if (index < 0)
            index = 0;

        return index < values.size() ? values.get(index) : null;
    }

    @Override
    public String getValueAt(String name, boolean useID, int index) throws CodedException2
    {
        // Callers pass a 1-based index, for example attr#2 becomes index 1. Zero and negative
        // indexes are rejected, so resolveValueAt never receives a negative index from here.
        if (index <= 0)
            throw new CodedException2("rsb:item", "Attribute value index cannot be 0. Attribute value index start from 1.");

        index--;

        Object value = resolveValueAt(name, index);
        // The value is converted with toString, and a missing value stays null.
        return value == null ? null : value.toString();
    }

    @Override
    public int getCount(String name, boolean useID) throws CodedException2
    {
        // The count comes straight from the provider, and is 0 when it returns null.
        Vector values = resolver.getValues(name);
        return values == null ? 0 : values.size();
    }

    @Override
    public String getValue(String name, boolean useID) throws CodedException2
    {
        // Reads the first value, because index 1 becomes 0 inside getValueAt; values [x, y] give
        // "x".
        return getValueAt(name, useID, 1);
    }

    @Override
    public Vector getValues(String name, boolean useID)
    {
        try
        {
            // A provider error becomes null, the same result as no values.
            return asVector(resolver.getValues(name));
        }
        catch (CodedException2 ex)
        {
            return null;
        }
    }

    @Override
    public void setValues(String name, Vector values)
    {
        try
        {
            // Only the first element is written, cast to String, so a Vector [a, b] stores just a.
            // A null or empty vector writes nothing, and provider errors are dropped.
            if (values != null && values.size() > 0)
                resolver.setValue(name, (String)values.elementAt(0));
        }
        catch (CodedException2 ex)
        {
        }
    }

    @Override
    public void setValue(String name, String value)
    {
        try
        {
            // Provider errors are dropped here; trySetAttr turns them into false, and setAttr
            // passes them on.
            resolver.setValue(name, value);
        }
        catch (CodedException2 ex)
        {
        }
    }

    @Override
    public Vector getNames(String name, boolean type)
    {
        // A null pattern becomes "*" before each provider name is compared with
        // RsbUtils.equalsIgnoreCase; the type flag is not used.
        if (name == null)
            name = "*";

        String[] names = resolver.getNames();
        Vector v = new Vector();
        // A null names array from the provider yields an empty vector.
        for (int i = 0; names != null && i < names.length; i++)
            if (RsbUtils.equalsIgnoreCase(names[i], name))
                v.add(names[i]);

        return v;
    }

    /**
     * Type and format have no counterpart in the provider, so these setters do nothing.
     */
    public void setAttrType(String name, String value)
    {
    }

    public void setAttrFormat(String name, String value)
    {
    }

    public boolean trySetAttr(String name, String value)
    {
        try
        {
            resolver.setValue(name, value);
            return true;
        }
        catch (CodedException2 ex)
        {
            return false;
        }
    }

    public void setAttr(String name, String value) throws CodedException2
    {
        resolver.setValue(name, value);
    }

    @Override
    public void add(String name, String value) throws CodedException2
    {
        throw new CodedException2("rsb:item", "appendAttr operation is not supported by " + tempName);
    }

    @Override
    public String resolvePrefix(String value)
    {
        return null;
    }

    @Override
    public void remove(String name) throws CodedException2
    {
        // Removal is a write of null through the provider, and unlike setValue, its errors
        // propagate.
        resolver.setValue(name, null);
    }

    @Override
    public HashMap getMap()
    {
        // A fresh empty map is returned on each call, so changes to it don't reach the provider.
        return new HashMap();
    }

    /**
     * Returns the given vector as is.
     * @param object An object that may represent a Vector
     * @return A Vector or null
     */
    private static Vector asVector(Vector object)
    {
        return object;
    }
}
