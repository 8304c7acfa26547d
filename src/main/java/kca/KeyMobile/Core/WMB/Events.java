package kca.KeyMobile.Core.WMB;

/**
 * What a connection tells its owner.
 */
public interface Events
{
    /** 0 not connected, 1 connected, 5 logon refused. */
    void ConStateUpdate(Integer NewState);

    /** Returns true when the message was processed, which lets its batch be acknowledged. */
    boolean DataReceived(Message Data);

    /** Returns the function's result, or null when it has none; an exception goes back to the caller as "EX:" + its message. */
    String HandleFunction(String ID, ParametersCollection Params, String Sender);
}
