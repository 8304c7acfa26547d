/*
 * Connection settings: WMB.Connect passes DevName and AppName on, and both labels stay null unless
 * assigned.
 */
package kca.KeyMobile.Core.WMB;

public class Params
{
    public String DevName;
    public String AppName;
    public String IdentNameLabel;
    public String UniqueNameLabel;

    public Params(String DevName, String AppName)
    {
        this.DevName = DevName;
        this.AppName = AppName;
    }
}
