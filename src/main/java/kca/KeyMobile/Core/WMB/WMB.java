package kca.KeyMobile.Core.WMB;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device's connection to the web message broker. It stands between the transport and the caller's Events:
 * function calls and their answers (messages in the format that README.md gives) are taken out here, the rest goes on to the caller.
 */
public class WMB implements Events
{
    /** Seconds that a function call waits for its answer; the call message lapses after as long. */
    public static int FunctionTimeout = 30;

    /** The logon id used after the device's own, when set. */
    public String CustomDID;

    private Context _Context;
    private Events _Listener;
    private Params _Settings;
    private WMBTask _Task;
    private final Map<String, FunctionReturn> _Calls = new HashMap<>();

    public WMB(Context con, Events listener, Params Settings)
    {
        this._Context = con;
        this._Listener = listener;
        this._Settings = Settings;
    }

    public static boolean isNullOrEmpty(String Value)
    {
        return Value == null || Value.length() == 0;
    }

    public void Connect()
    {
        this._Task = new WMB_WS(this._Context, this, this._Settings.DevName, this._Settings.AppName, this.CustomDID);
        this._Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void Disconnect()
    {
        this._Task.cancel(true);
        synchronized (this._Task._DBAccess)
        {
            this._Task._DBAccess.notifyAll();
        }
    }

    /** Puts the message in the outbox; it goes to the broker when connected. */
    public void SendMessage(String Payload, String Target, int Timeout, boolean Option, String OptionText)
    {
        this._Task._DBAccess.AddMessage(Payload, Target, Timeout);
    }

    /** Calls the function on the device(s) that handle it and waits for the answer, at most FunctionTimeout seconds or until AbortFunction. */
    public FunctionReturn CallFunction(String Name, ParametersCollection Params, String Target) throws JSONException, InterruptedException
    {
        FunctionReturn Ret = new FunctionReturn();
        String CallID = UUID.randomUUID().toString();
        JSONObject Call = new JSONObject();
        Call.put("WMBCall", Name);
        Call.put("Params", new JSONObject(Params));
        Call.put("CallID", CallID);
        Call.put("Caller", isNullOrEmpty(this.CustomDID) ? this._Settings.DevName : this.CustomDID);
        synchronized (this._Calls)
        {
            this._Calls.put(CallID, Ret);
            SendMessage(Call.toString(), Target, FunctionTimeout, false, "");
            long End = System.currentTimeMillis() + FunctionTimeout * 1000L;
            long Left;
            while (this._Calls.containsKey(CallID) && (Left = End - System.currentTimeMillis()) > 0)
                this._Calls.wait(Left);
            Ret.Timedout = this._Calls.remove(CallID) != null;
        }
        return Ret;
    }

    /** Ends every waiting function call at once. */
    public void AbortFunction()
    {
        synchronized (this._Calls)
        {
            this._Calls.clear();
            this._Calls.notifyAll();
        }
    }

    @Override
    public void ConStateUpdate(Integer NewState)
    {
        this._Listener.ConStateUpdate(NewState);
    }

    @Override
    public boolean DataReceived(Message Data)
    {
        try
        {
            JSONObject Content = new JSONObject(Data.Payload);
            if (Content.has("WMBCall"))
            {
                AnswerFunction(Content);
                return true;
            }
            if (Content.has("WMBReturn"))
            {
                synchronized (this._Calls)
                {
                    FunctionReturn Ret = this._Calls.remove(Content.getString("WMBReturn"));
                    if (Ret != null)
                    {
                        Ret.Return = Content.optString("Return", null);
                        Ret.Returned = Ret.Return != null;
                    }
                    this._Calls.notifyAll();
                }
                return true;
            }
        }
        catch (JSONException e)
        {
            //not a function message
        }
        return this._Listener.DataReceived(Data);
    }

    @Override
    public String HandleFunction(String ID, ParametersCollection Params, String Sender)
    {
        return this._Listener.HandleFunction(ID, Params, Sender);
    }

    private void AnswerFunction(JSONObject Call) throws JSONException
    {
        ParametersCollection Params = new ParametersCollection();
        JSONObject Values = Call.getJSONObject("Params");
        Iterator<String> Keys = Values.keys();
        while (Keys.hasNext())
        {
            String Key = Keys.next();
            Params.AddParam(Key, Values.getString(Key));
        }
        String Caller = Call.getString("Caller");
        JSONObject Answer = new JSONObject();
        Answer.put("WMBReturn", Call.getString("CallID"));
        try
        {
            Answer.put("Return", HandleFunction(Call.getString("WMBCall"), Params, Caller));
        }
        catch (RuntimeException e)
        {
            Answer.put("Return", "EX:" + e.getMessage());
        }
        SendMessage(Answer.toString(), Caller, 0, false, "");
    }
}
