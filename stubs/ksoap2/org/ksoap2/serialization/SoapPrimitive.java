// Stand-in for ksoap2-android's SoapPrimitive (not served by the registries reached here): the text of an
// element of the answer that has no child elements.
package org.ksoap2.serialization;

public class SoapPrimitive
{
    final String Value;

    public SoapPrimitive(String value)
    {
        this.Value = value;
    }

    @Override
    public String toString()
    {
        return Value;
    }
}
