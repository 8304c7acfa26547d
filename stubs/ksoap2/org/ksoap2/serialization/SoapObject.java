// Stand-in for ksoap2-android's SoapObject (not served by the registries reached here): only the members
// that WMB_WS calls. A SOAP element: a name in a namespace and its child properties, in order.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject
{
    String Namespace;
    String Name;
    final List<String> Names = new ArrayList<>();
    final List<Object> Values = new ArrayList<>();

    public SoapObject(String namespace, String name)
    {
        this.Namespace = namespace;
        this.Name = name;
    }

    public SoapObject addProperty(String name, Object value)
    {
        Names.add(name);
        Values.add(value);
        return this;
    }

    /** The first property of that name, or null when there is none. */
    public Object getProperty(String name)
    {
        int Index = Names.indexOf(name);
        return Index < 0 ? null : Values.get(Index);
    }

    public Object getProperty(int index)
    {
        return Values.get(index);
    }

    public int getPropertyCount()
    {
        return Values.size();
    }

    @Override
    public String toString()
    {
        StringBuilder Text = new StringBuilder(Name).append('{');
        for (int i = 0; i < Names.size(); i++)
            Text.append(Names.get(i)).append('=').append(Values.get(i)).append("; ");
        return Text.append('}').toString();
    }
}
