package kca.KeyMobile.Core.WMB;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.SystemClock;

/**
 * The base of a broker connection: it runs in the background until cancelled and reports its state to its listener.
 */
public abstract class WMBTask extends AsyncTask<Object, Integer, Integer>
{
    /** The outbox; the connection waits on it, and a new message wakes it. */
    protected DBAccess _DBAccess;
    protected Events _listener;
    protected String _DeviceID;
    protected String _AppName;
    protected String _CustomDID;
    protected volatile long _LastDataTrans;
    protected long _SleepDelayBetweenConnectionAttempts = 5000;
    protected long _SleepDelayWhenConnected = 1000;
    /** Milliseconds without a transfer after which the connection is dropped and made again. */
    protected long AutoDisconnectDelay = 300000;

    public WMBTask(Context con, Events listener, String DevName, String AppName, String CustomDID)
    {
        this._DBAccess = new DBAccess(con, DevName);
        this._listener = listener;
        this._DeviceID = DevName;
        this._AppName = AppName;
        this._CustomDID = CustomDID;
    }

    protected abstract void ReadSetting(String Name, Cursor cursor, int ValueField);

    protected void LogDataTrans(int Type, String ID, boolean Success)
    {
        this._LastDataTrans = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        this._listener.ConStateUpdate(values[0]);
    }
}
