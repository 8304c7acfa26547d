/*
 * Keeps outgoing messages in an SQLite table, one database file per device name (WMB_Dev1.db for
 * Dev1). AddMessage inserts a row and wakes threads waiting on this object's monitor, getNext
 * reads the row with the lowest ID, and DeleteMessage removes a row by the ID that getNext put
 * into the Message. All three synchronize on this object, which is the same monitor that waiting
 * threads use.
 */
package kca.KeyMobile.Core.WMB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The device's outbox: messages wait here, oldest first, until the broker has taken them.
 */
public class DBAccess extends SQLiteOpenHelper
{
    public DBAccess(Context con, String DevName)
    {
        super(con, "WMB_" + DevName + ".db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // AUTOINCREMENT keeps IDs rising even after the newest row is deleted, so ordering by ID
        // gives insertion order.
        db.execSQL("CREATE TABLE Outbox (ID INTEGER PRIMARY KEY AUTOINCREMENT, Payload TEXT, Target TEXT, Timeout INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int OldVersion, int NewVersion)
    {
    }

    /** Stores the message and wakes whoever waits on the outbox. */
    public synchronized void AddMessage(String Payload, String Target, int Timeout)
    {
        ContentValues Values = new ContentValues();
        Values.put("Payload", Payload);
        Values.put("Target", Target);
        Values.put("Timeout", Timeout);
        getWritableDatabase().insert("Outbox", null, Values);
        notifyAll();
    }

    /** The oldest message, or null when the outbox is empty. */
    public synchronized Message getNext()
    {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT ID, Payload, Target, Timeout FROM Outbox ORDER BY ID LIMIT 1", null))
        {
            if (!cursor.moveToFirst())
                return null;
            // The row's ID becomes Message.ID, which DeleteMessage later matches to remove exactly
            // that row.
            Message Msg = new Message(cursor.getString(1), cursor.getInt(0));
            Msg.Target = cursor.getString(2);
            Msg.timeout = cursor.getInt(3);
            return Msg;
        }
    }

    public synchronized void DeleteMessage(Message Msg)
    {
        getWritableDatabase().delete("Outbox", "ID = ?", new String[] { String.valueOf(Msg.ID) });
    }
}
