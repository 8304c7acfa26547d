package kca.KeyMobile.Core.WMB;

public class Message
{
    public String Payload;
    public int ID;
    public String Sender = "";
    /** The logon id that the message is for; "" sends it to every other device of the app. */
    public String Target = "";
    /** Seconds after which the broker drops the message when it is not acknowledged; 0 keeps it. */
    public int timeout;

    public Message(String Payload, int ID)
    {
        this.Payload = Payload;
        this.ID = ID;
    }
}
