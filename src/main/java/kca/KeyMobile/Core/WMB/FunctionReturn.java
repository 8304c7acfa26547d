package kca.KeyMobile.Core.WMB;

public class FunctionReturn
{
    /** True when the handler answered with a result, which is in Return. */
    public boolean Returned;
    public String Return;
    /** True when no answer came in time. */
    public boolean Timedout;
}
