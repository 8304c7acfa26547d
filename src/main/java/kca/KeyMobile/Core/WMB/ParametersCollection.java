package kca.KeyMobile.Core.WMB;

import java.util.LinkedHashMap;

/**
 * The named parameters of a function call, in the order they were added; a handler reads them by name with get.
 */
public class ParametersCollection extends LinkedHashMap<String, String>
{
    public void AddParam(String Name, String Value)
    {
        put(Name, Value);
    }
}
