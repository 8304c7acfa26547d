/*
 * Connects a Cordova JavaScript layer to a WMB connection. execute dispatches actions to connect,
 * disconnect, send messages, call remote functions and report how a message was handled. Messages
 * arriving at DataReceived are pushed to JavaScript as NewMessage results on the kept connect
 * callback. The calling thread then waits up to 5 seconds for a proccessedMessage action to hand
 * back the outcome through msgProcessorLock. Function calls run in functionCallTask so
 * CallFunction runs off the thread that called execute, and their result codes go back through
 * that call's own callback.
 */
package uk.co.peltera.wmb;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Iterator;

import kca.KeyMobile.Core.WMB.Events;
import kca.KeyMobile.Core.WMB.FunctionReturn;
import kca.KeyMobile.Core.WMB.Message;
import kca.KeyMobile.Core.WMB.Params;
import kca.KeyMobile.Core.WMB.ParametersCollection;
import kca.KeyMobile.Core.WMB.WMB;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the logic (mostly) between the plugin and the JavaScript
 * The only logic here is messages received are rendered to JSON and sent to JS and the results are rendered to JSON and passed to JS.
 * Variable formats and section titles defined here in can be changed as long as these sections and the JS are matched.
 */
public class WMBPlugin extends CordovaPlugin implements Events
{
  /**
   * Handles tracking of the state of the message processing callback.
   */
	private Object msgProcessorLock = new Object();
	/**
	 * Written by the proccessedMessage action and read by the thread waiting in DataReceived;
	 * msgProcessed tells a real answer apart from a timeout.
	 */
	private volatile boolean msgProcessorResult;
	private volatile boolean msgProcessed;
	
	String LOG_TAG = "CordovaWMB";

	/**
	 * Current connection, replaced on connect or connectAs and set to null on disconnect;
	 * sendmessage, callfunction and cancelWMBFunc use it as it stands.
	 */
	private WMB con;
	/**
	 * Callback from the latest connect or connectAs, kept open to stream ConnectComplete,
	 * NewMessage and DisconnectComplete results to JavaScript.
	 */
	private CallbackContext connectCallbackContext;
	
	
  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    Log.d(LOG_TAG, "Initialized");
  }
  
  /**
   * Actions that set result true get an empty success() at the end. connect, connectAs,
   * callfunction and cancelWMBFunc return early without it, because they answer through a kept
   * callback, a task's callback, or not at all. Unknown actions get an error and return false.
   */
  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException
  {
	  
	  /**
	   * if the execute returns false then an error is passed back to the JS
	   * for async commands the callbackContext is kept by the plugin until the process is complete and then send the result with theCallbackContext.
	   */
	  boolean result = false;
    Log.d(LOG_TAG, "action processed: " + action);
        // Connect to WMB and setup params
	    if ("connect".equals(action)) {

        // args 0 and 1 build Params, 2 is IdentNameLabel and 3 is UniqueNameLabel; connectAs adds
        // 4 as CustomDID.
        Params Settings = new Params(args.getString(0), args.getString(1));
            Settings.IdentNameLabel = args.getString(2);
            Settings.UniqueNameLabel = args.getString(3);

	    // An existing connection is disconnected before the new one replaces it, so only one stays
	    // active.
	    if(this.con != null)
	      this.con.Disconnect();
	    this.con = new WMB(this.cordova.getActivity(), this, Settings);
	    this.con.Connect();
	    
	    this.connectCallbackContext = callbackContext;
	    JSONObject RetVal = new JSONObject();
		  // ConnectComplete is sent straight after Connect returns.
		  RetVal.accumulate("Action", "ConnectComplete");
		  PluginResult Result = new PluginResult(PluginResult.Status.OK, RetVal);
		  // Keeping the callback lets later NewMessage and DisconnectComplete results reach the
		  // same JavaScript handler.
		  Result.setKeepCallback(true);
		  this.connectCallbackContext.sendPluginResult(Result);
	      return true;
	    }
        // Connect to WMB with custom DID and setup params
	    else if ("connectAs".equals(action)) {
        Params Settings = new Params(args.getString(0), args.getString(1));
          Settings.IdentNameLabel = args.getString(2);
          Settings.UniqueNameLabel = args.getString(3);
		    if(this.con != null)
		    {
		      this.con.Disconnect();
		        this.con = null;
		    }
	        this.con = new WMB(this.cordova.getActivity(), this, Settings);
	        // CustomDID is assigned before Connect is called.
	        this.con.CustomDID = args.getString(4);
	        this.con.Connect();
	        this.connectCallbackContext = callbackContext;
	        JSONObject RetVal = new JSONObject();
		    RetVal.accumulate("Action", "ConnectComplete");
		    PluginResult Result = new PluginResult(PluginResult.Status.OK, RetVal);
		    Result.setKeepCallback(true);
		    this.connectCallbackContext.sendPluginResult(Result);
	        return true;
	      }
        //Disconnect from WMB
	      else if ("disconnect".equals(action)) {
	        if(this.con != null)
	          this.con.Disconnect();
	        this.con = null;
	        if(this.connectCallbackContext != null)
	        {
	            JSONObject RetVal = new JSONObject();
	            RetVal.accumulate("Action", "DisconnectComplete");
		        PluginResult Result = new PluginResult(PluginResult.Status.OK, RetVal);
		        // Releasing the kept callback means JavaScript receives nothing more on it, and
		        // with connectCallbackContext null DataReceived returns false.
		        Result.setKeepCallback(false);
		        this.connectCallbackContext.sendPluginResult(Result);
	        }
	        this.connectCallbackContext = null;
	        result = true;
	      }
	      else if ("sendmessage".equals(action))
	      {
	        try
	        {
              // The JSON object in args 0 is sent in its string form; the other arguments are
              // fixed at empty strings, 0 and false.
              this.con.SendMessage(args.getJSONObject(0).toString(), "", 0, false, "");
	          result = true;
	        }
	        catch(Exception e){
	          Log.e(LOG_TAG, "", e);
	          callbackContext.error(e.getMessage());
	        }
	      }
	      else if("callfunction".equals(action))
	      {
	        /*
	         * function name and JSON of parameters arrive
	         */
	        ParametersCollection Params = new ParametersCollection();
	        // Parameters come from args 1 as a flat JSON object, each value read with getString; a
	        // null args 1 sends none.
	        if(args.length() > 0 && (args.isNull(1)==false))
	        {
	          JSONObject params = args.getJSONObject(1);
	          Iterator<String> keys = params.keys();
	          while(keys.hasNext())
	          {
	            String key = keys.next();
	            Params.AddParam(key, params.getString(key));
	          }	          
	        }
	        functionCallTask task = new functionCallTask(this.cordova.getActivity(), args.getString(0), Params, this.con, callbackContext);
	        task.execute();
	        return true;
	      }
	      else if("proccessedMessage".equals(action))
	      {
	        try
	        {
	            /**
	             * - Message processed, true/false results
	             * 		0 - "true" if the message was processed, which lets the batch be acknowledged
	             */
	          synchronized(this.msgProcessorLock)
	          {
	           // Only the exact string "true" counts as processed; anything else, including
	           // "TRUE", becomes false.
	           this.msgProcessorResult = (args.getString(0).equals("true"));
	           Log.d(LOG_TAG, "proccessedMessage: " + args.getString(0) + " " + Boolean.valueOf(this.msgProcessorResult).toString());
	           // Setting msgProcessed under the lock before notifyAll lets DataReceived tell this
	           // wake-up from its 5 s timeout.
	           this.msgProcessed = true;
	           this.msgProcessorLock.notifyAll();
	          }
	          result = true;
	        }
	        catch(Exception e){
	          Log.e(LOG_TAG, "", e);
	          callbackContext.error(e.getMessage());
	        }
	      }
	      else if("cancelWMBFunc".equals(action))
	      {
	    	  this.con.AbortFunction();
	    	  return true;
	      }
	      else
	      {
	    	  //invalid action
	         String errorMsg = "Invalid action " + action;
	         Log.d(LOG_TAG, errorMsg);
	         callbackContext.error(errorMsg);
	         result = false;
	      }
	      
	       if(result)
	    	   callbackContext.success();
	       
		return result;
  }
  
  @Override
  public void ConStateUpdate(Integer newState) {


  }

  /**
   * Returns the reply from JavaScript, or false when there is no connect callback, no reply within
   * 5000 ms, or an error.
   */
  @Override
  public boolean DataReceived(Message Data)
  {
    boolean result = false;
    if(this.connectCallbackContext != null)
    {
      try
      {
        JSONObject RetVal = new JSONObject();
	   
	    RetVal.accumulate("Action", "NewMessage");
	    RetVal.accumulate("Payload", Data.Payload);
	    RetVal.accumulate("Sender", Data.Sender);
	   
	    PluginResult Result = new PluginResult(PluginResult.Status.OK, RetVal);
	    Result.setKeepCallback(true);
	   
	    // Reset before sending so an answer left over from an earlier message is not taken for
	    // this one.
	    this.msgProcessed = false;
	   
	    synchronized(this.msgProcessorLock)
	    {
      
    	    Log.d(LOG_TAG, "Sending Msg to JS: " + Data.ID);
    	    this.connectCallbackContext.sendPluginResult(Result);
    	    // wait releases msgProcessorLock, which lets the proccessedMessage action enter its
    	    // synchronized block and notify.
    	    this.msgProcessorLock.wait(5000);
    	    if(!msgProcessed)
    	    {
            Log.d(LOG_TAG, "Data received timedout");
    	    }
    	    else 
    	    {
    	    	result = this.msgProcessorResult;
		         Log.d(LOG_TAG, "Data received complete, returned: " + Boolean.valueOf(result).toString());
    	    }

	   }
      }
      catch(Exception e)
      {
        Log.d(LOG_TAG, "Error handling Data received ");
      }
   
    }
    return result;
  }

  @Override
  public String HandleFunction(String ID, ParametersCollection Params, String Sender)
  {
    return null;
  }
  /**
   * 
   * +------------------------------------------------------------+
   * | Async task to handle calling a function from JS			  |
   * +------------------------------------------------------------+
   * 
   */
private class functionCallTask extends AsyncTask<Void, String, JSONObject> {

	private Activity ActivityContext;
	private String functionName;
	private ParametersCollection params;
	/**
	 * Holds the connection as it was when the call began, so a later connect does not redirect
	 * this call.
	 */
	private WMB con;
	private CallbackContext callbackContext;

    public functionCallTask(Activity ActivityContext, String functionName, ParametersCollection params, WMB con, CallbackContext callbackContext)
    {
      this.ActivityContext = ActivityContext;
      this.functionName = functionName;
      this.params = params;
      this.con = con;
      this.callbackContext = callbackContext;
    }

    /**
     * Calls the function synchronously on the background thread and maps the outcome to
     * resultCode. 1 is a returned value. 2 is a value starting "EX:" with the prefix removed, or
     * any exception with its message. 3 is a timeout, and 4 is neither a return nor a timeout.
     * Codes 1 and 4 go to success and 2 and 3 to error, all from here rather than onPostExecute.
     * For example, Return "EX:Bad" gives resultCode 2 and result "Bad".
     */
    @Override
    protected JSONObject doInBackground(Void... arg0) {
    	JSONObject RetVal = new JSONObject();
    	boolean success = false;
      try
      {
          FunctionReturn Ret = this.con.CallFunction(this.functionName, this.params, "");
          if(Ret.Returned == true)
          {
            if(Ret.Return.startsWith("EX:") == true)
            {
              RetVal.accumulate("resultCode", 2);
              RetVal.accumulate("result", Ret.Return.substring(3));
            }
            else
            {
              RetVal.accumulate("resultCode", 1);
              RetVal.accumulate("result", Ret.Return);
              success = true;
            }
          }
          else if(Ret.Timedout)
          {
            RetVal.accumulate("resultCode", 3);
          }
          else
          {
            RetVal.accumulate("resultCode", 4);
            success = true;
          }
       }
       catch(Exception e)
       {
         try
         {
           RetVal.accumulate("resultCode", 2);
           RetVal.accumulate("result", e.getMessage());
         } catch (JSONException e1)
           {
             e1.printStackTrace();
         }
       } 
 	   if(success)
 		   callbackContext.success(RetVal);
 	   else
 		   callbackContext.error(RetVal);
 	   
 	   return RetVal;
    }
 }

}
