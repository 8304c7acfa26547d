/*
 * Keeps a SOAP connection open as the background AsyncTask inherited from WMBTask. doInBackground
 * pings until the server answers, then logs on through DoLogin to get the ID stored in _DID. It
 * then starts a SendTask on a single-thread executor and runs DoDataLoop on its own thread.
 * DoDataLoop polls for incoming events and hands each message to the listener, while SendTask
 * posts stored outgoing messages read from _DBAccess. Both loops share one HttpTransportSE and
 * _DID, and every loop pauses by waiting on the _DBAccess monitor, so a notify on that object
 * wakes it early.
 */
package kca.KeyMobile.Core.WMB;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class WMB_WS extends WMBTask
{


    /**
     * Sender for the current session: a new one is created after each successful logon and
     * cancelled when DoDataLoop returns.
     */
    private SendTask _SendTask;

    /**
     * Each method name is used both as the SOAP method and, prefixed with NAMESPACE and "/", as
     * the SOAP action passed to call.
     */
    private final String METHOD_NAME_Ping = "PNG";
    private final String METHOD_NAME_Logon = "LG";
    //parameters
    //DID
    //APPN
    private final String METHOD_NAME_GetEvents = "GE_CT";
    //parameters
    //QID
    //TOut
    private final String METHOD_NAME_Acknowledge = "AckS"; //QID (int), SID (int)
    private final String METHOD_NAME_PostMessage = "PM"; //QID (int), MID (int), MID2 (string), PL (string)
    private final String METHOD_NAME_PostTargettedMessage = "PTM"; //QID (int), MID (int), MID2 (string), PL (string), tLID (string)
    /**
     * Appended when a queued message has a positive timeout, selecting the variant that also
     * carries TOut; for example PTM becomes PTM_CT.
     */
    private final String METHOD_NAME_PostMessage_TimeoutSuffix = "_CT";

    private final String NAMESPACE = "WMB";

    /**
     * ID returned by the logon call and sent as QID in every later request; a logon reply of 0 is
     * treated as refusal.
     */
    private int _DID = 0;        //ID for this connection
    protected String URL = "http://broker.example/wmb/wmb.asmx";
    /**
     * One transport to the fixed URL, used by the ping, logon, receive loop and SendTask alike.
     */
    HttpTransportSE androidHttpTransport;

    public WMB_WS(Context con, Events listener, String DevName, String AppName, String CustomDID)
    {
        super(con, listener, DevName, AppName, CustomDID);
        this.androidHttpTransport = new HttpTransportSE(this.URL);
        // Tasks on this executor run one after another on a single thread, so a SendTask started
        // after a reconnect only begins once the cancelled one has returned.
        SendTaskExecutor = Executors.newSingleThreadExecutor();
    }

    private Executor SendTaskExecutor;

     /**
      * There are no settings of its own to read, so every setting row passed in is ignored.
      */
     @Override
    protected void ReadSetting(String Name, Cursor cursor, int ValueField)
    {

    }

    /**
     * Reconnect loop that runs until cancelled. It returns 1 only when a logon is refused.
     * Cancellation or any uncaught exception ends it with 0.
     */
    @Override
    protected Integer doInBackground(Object... params)
    {
        String OldName = Thread.currentThread().getName();
        Thread.currentThread().setName("WMB_WS doInBackground");

        try
        {

            // Progress 0 is reported before connecting and again after each session ends, 1 after
            // a logon succeeds, and 5 just before giving up on a refused logon.
            publishProgress(0);
            boolean _Abort = false;
            while(_Abort == false)
            {
                int Status = 0;
                boolean Connected = false;

                // Any ping call that returns without exception counts as connected, whatever the
                // reply contains.
                while((Connected == false) && this.isCancelled() == false)
                {
                    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_Ping);


                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
                    envelope.dotNet = true;

                    envelope.setOutputSoapObject(request);

                    try
                    {
                        androidHttpTransport.call(this.NAMESPACE + "/" + this.METHOD_NAME_Ping, envelope);
                        Connected = true;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    catch (XmlPullParserException e)
                    {
                        e.printStackTrace();
                    }
                    if((Connected == false) && this.isCancelled() == false)
                    {
                        // Waiting on _DBAccess instead of sleeping lets a notifyAll on that object
                        // cut the retry delay short.
                        synchronized (_DBAccess)
                        {
                            try
                            {
                                this._DBAccess.wait(_SleepDelayBetweenConnectionAttempts);
                            } catch (InterruptedException e)
                            {
                            }
                        }
                    }
                }

                if (this.isCancelled() == true)
                {
                    _Abort = true;
                }
                else if(Connected == true)
                {
                    // DoLogin gives 0 for logged on, 1 for a reply of 0 from either logon, and 2
                    // for a transport or parse error.
                    Status = this.DoLogin();
                    switch(Status)
                    {
                        case 0:
                            if (this.isCancelled() == true)
                            {
                                _Abort = true;
                            }
                            else
                            {
                                publishProgress(1);


                                // A new SendTask is built for every session because an AsyncTask
                                // instance can only be executed once.
                                _SendTask = new SendTask();

                                // executeOnExecutor is available from Honeycomb onwards; older
                                // releases fall back to plain execute().
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    _SendTask.executeOnExecutor(SendTaskExecutor);
                                else
                                    _SendTask.execute();


                                // Blocks this thread until the session ends through cancellation,
                                // idle timeout or an unexpected exception.
                                DoDataLoop();

                                // cancel(true) interrupts a wait in progress, so SendTask's loop
                                // ends at its next isCancelled check instead of posting with a
                                // stale session.
                                _SendTask.cancel(true);

                                publishProgress(0);
                            }
                            break;
                        case 1:
                            publishProgress(5);
                            return 1; //Have to ABORT!!
                        default:
                            // Status 2 falls through to the delay below, and the outer loop then
                            // starts pinging again.
                            break; //2 won't connect just wait a bit
                    }
                }

                // The same delay also follows a session that ended normally, so a reconnect is
                // never immediate.
                if(_Abort == false)
                {
                    synchronized (this._DBAccess)
                    {

                        try
                        {
                            this._DBAccess.wait(_SleepDelayBetweenConnectionAttempts);
                        } catch (InterruptedException e)
                        {
                        }
                    }
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    	    Thread.currentThread().setName(OldName);
        return 0;
    }
    
    
    /**
     * Logs on with the device ID and app name and stores the reply in _DID. When _CustomDID is
     * set, a second logon with it replaces _DID, so the custom identity is the one used from then
     * on. A reply that is not an integer throws NumberFormatException, which is not caught here
     * but in doInBackground's outer catch.
     */
    private int DoLogin()
    {
        SoapPrimitive Response;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_Logon);
        request.addProperty("DID", _DeviceID);
        request.addProperty("APPN", _AppName);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        try
        {
            androidHttpTransport.call(this.NAMESPACE + "/" + this.METHOD_NAME_Logon, envelope);

            Response = (SoapPrimitive)envelope.getResponse();

            // For example, a reply of "42" sets _DID to 42, which is then sent as QID.
            this._DID = Integer.parseInt(Response.toString());

            if(this._DID == 0)
            {
                return 1;
            }
            else if(WMB.isNullOrEmpty(_CustomDID) == false)
            {
                request = new SoapObject(NAMESPACE, METHOD_NAME_Logon);
                request.addProperty("DID", this._CustomDID);
                request.addProperty("APPN", this._AppName);

                envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                androidHttpTransport.call(this.NAMESPACE+"/"+this.METHOD_NAME_Logon, envelope);

                Response = (SoapPrimitive)envelope.getResponse();

                this._DID = Integer.parseInt(Response.toString());

                if(this._DID == 0)
                {
                    return 1;
                }
            }
            return 0;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return 2;
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
            return 2;
        }
    }

    /**
     * One receive session. Each pass calls GE_CT with the current _DID and delivers every returned
     * message to the listener in order. The batch's SID is acknowledged only when every delivery
     * reported success, so an empty batch or a refused message is never acknowledged. The loop
     * ends on cancellation, on an unexpected exception, or once AutoDisconnectDelay ms have passed
     * since _LastDataTrans.
     */
    private void DoDataLoop()
    {
        int ID;
    	String OldName = Thread.currentThread().getName();
    	Thread.currentThread().setName("WMB_WS DoDataLoop");
        boolean bInProg = true;
        Message Msg;
        // Starts the idle clock; this method sets _LastDataTrans only here.
        this._LastDataTrans = SystemClock.elapsedRealtime();


        while((bInProg == true) && (this.isCancelled() == false))
        {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_GetEvents);
            request.addProperty("QID", this._DID);
            request.addProperty("TOut",60);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            try
            {

                androidHttpTransport.call(this.NAMESPACE+"/"+this.METHOD_NAME_GetEvents, envelope);
                SoapObject oResult = (SoapObject)envelope.getResponse();
                SoapObject Messages;
                boolean bProcessed;
                //Check this is a message event (only this one type is expected)
                if("Message".equals(oResult.getProperty("T").toString()) == true)
                {
                    Messages = (SoapObject)oResult.getProperty("E");
                    {
                        bProcessed = false;
                        for(int i = 0;i < Messages.getPropertyCount();i++)
                        {
                            SoapObject message = (SoapObject)Messages.getProperty(i);
                            // Each entry of E supplies an integer ID and the payload string PL
                            // that build the Message.
                            ID = Integer.parseInt(message.getProperty("ID").toString());
                            Msg = new Message(message.getProperty("PL").toString(), ID);
                            //this line blocks the loop for however long DataReceived takes to process a message
                            //TODO Add some kind of sleep delay to this


                            bProcessed = this._listener.DataReceived(Msg);
                            // Stopping at the first unprocessed message leaves bProcessed false,
                            // which skips the acknowledgement below.
                            if(bProcessed == false)
                            {
                                break;
                            }

                        }
                        if(bProcessed == true)
                        {
                            // The acknowledgement covers the whole batch by its SID rather than
                            // individual message IDs.
                            request = new SoapObject(NAMESPACE, METHOD_NAME_Acknowledge);
                            request.addProperty("QID", this._DID);
                            request.addProperty("SID", Integer.parseInt(oResult.getProperty("SID").toString()));

                            envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
                            envelope.dotNet = true;
                            envelope.setOutputSoapObject(request);

                            androidHttpTransport.call(this.NAMESPACE+"/"+this.METHOD_NAME_Acknowledge, envelope);
                            SoapPrimitive Result = (SoapPrimitive)envelope.getResponse();

                            Result.toString();
                        }
                    }
                }
            }
            catch(SocketTimeoutException e)
            {
                 //TODO Log
            }
            catch(ProtocolException e)
            {
                //TODO Log
            }
            catch(NullPointerException e)
            {
                //TODO Log
            }
            catch(Exception e)
            {
                // Any exception other than the three caught above ends the session; those three
                // only skip to the pause and the next poll.
                e.printStackTrace();
                break;
            }

            if((bInProg == true) && (this.isCancelled() == false))
            {
                synchronized(this._DBAccess)
                {
                    try
                    {
                        // Pause between polls; a notifyAll on _DBAccess can wake it early.
                        this._DBAccess.wait(this._SleepDelayWhenConnected);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            // For example, with AutoDisconnectDelay at 300000 and _LastDataTrans at 1000, the
            // session ends on the first check after elapsedRealtime passes 301000.
            if((SystemClock.elapsedRealtime() - this._LastDataTrans) > AutoDisconnectDelay)
            {
                bInProg = false;
            }
        }

    	Thread.currentThread().setName(OldName);
    }

    public void onComplete(boolean Success)
    {

    	
    }

	/**
	 * Outgoing sender. It takes the next stored Message from _DBAccess and posts it as PM or PTM,
	 * with the _CT suffix when it has a timeout. The message is deleted from storage only when the
	 * call returns without exception. The task loops until cancelled by doInBackground after
	 * DoDataLoop ends.
	 */
	private class SendTask extends AsyncTask<Object, Integer, Boolean> 
	
	{

			public SendTask()
			{


			}


			@Override
	    protected Boolean doInBackground(Object... params)
	    {
                Log.w("WMB", "RunSend -doInBackground");
	        String OldName = Thread.currentThread().getName();
			Thread.currentThread().setName("WMB_WS SendTask");
			
	    	Message Itm;
	        SoapPrimitive Response;


            synchronized (_DBAccess)
            {
                Itm = _DBAccess.getNext();
            }
	    	
	    	while(this.isCancelled() == false)
	    	{
	    		boolean Failed = false;
	    		if(Itm != null)
	    		{
                    this.publishProgress(3);
                    //Send the item!
                    String MethodName;
                    // An empty Target selects PM; any other value selects PTM and is sent as tLID.
                    // For example, Target "X" with timeout 30 gives PTM_CT carrying both tLID and
                    // TOut.
                    if("".equals(Itm.Target))
                        MethodName = METHOD_NAME_PostMessage;
                    else
                        MethodName = METHOD_NAME_PostTargettedMessage;

                    if(Itm.timeout > 0)
                        MethodName += METHOD_NAME_PostMessage_TimeoutSuffix;

                    SoapObject request = new SoapObject(NAMESPACE, MethodName);
                    request.addProperty("QID", _DID);
                    request.addProperty("MID", Itm.ID);
                    request.addProperty("MID2", "0");
                    request.addProperty("PL", Itm.Payload);
                    if(!"".equals(Itm.Target))
                        request.addProperty("tLID", Itm.Target);

                    if(Itm.timeout > 0)
                        request.addProperty("TOut", Itm.timeout);

                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(request);



                    try
                    {
                        androidHttpTransport.call(NAMESPACE+"/"+MethodName,envelope);
                        Response = (SoapPrimitive)envelope.getResponse();
                        String Result = Response.toString();//Not needed but it wont jam the socket
                        // Deleting only after the reply has been read means a message whose post
                        // threw stays in storage.
                        _DBAccess.DeleteMessage(Itm);

                    }
                    catch (Exception e)
                    {
                        //TODO Log
                        e.printStackTrace();
                        Log.w("WMB", "RunSend -error");
                        Failed = true;
                    }

                    // Logged after every attempt, failed or not, with the message ID.
                    LogDataTrans(2, String.valueOf(Itm.ID), true);
	    		}
	    		
	    		Itm = _DBAccess.getNext();
	    		// After a failure the wait happens even when another item is ready, which spaces
	    		// out attempts while the server is unreachable.
	    		if(((Itm == null) || Failed) && (this.isCancelled() == false))
	    		{
                    synchronized (_DBAccess)
                    {
                        try
                        {
                            _DBAccess.wait(_SleepDelayWhenConnected);
                        } catch (InterruptedException e)
                        {
                        }
                    }
	    		}
	    	}

            Log.w("WMB", "RunSend -finished");
	        Thread.currentThread().setName(OldName);
	    	return true;
	    	
	    }

		
		@Override
        protected void onPostExecute(Boolean result) {
             _SendTask = null;
        }

	}


	
}
