package uk.co.peltera.wmb;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does Cordova's part for the plugin under Robolectric, as its PluginManager would in an Android app,
 * and answers each NewMessage as the page's JavaScript would. Not a test: run it with
 * mvn -q test -Dtest=ExampleHost -Dactions=FILE, with the broker stand-in running (see README.md).
 * Each line of FILE is `action [json array]`, or `wait N` to let N seconds pass; every result the plugin sends is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost
{
    final List<String> Results = Collections.synchronizedList(new ArrayList<>());
    /** What the page answers to each NewMessage; null gives no answer. */
    volatile String Answer = "true";
    WMBPlugin Plugin;

    void Start(WMBPlugin NewPlugin)
    {
        this.Plugin = NewPlugin;
        AppCompatActivity Activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        this.Plugin.privateInitialize("WMB", new CordovaInterfaceImpl(Activity), null, new CordovaPreferences());
    }

    boolean Execute(String Action, String Args)
    {
        CallbackContext Callback = new CallbackContext(Action, null)
        {
            @Override
            public void sendPluginResult(PluginResult Result)
            {
                String Line = Action + (Result.getStatus() == PluginResult.Status.OK.ordinal() ? " OK " : " ERROR ") + Result.getMessage();
                System.out.println(Line);
                Results.add(Line);
                String PageAnswer = Answer;
                if (Line.contains("\"NewMessage\"") && PageAnswer != null)
                    new Thread(() -> Execute("proccessedMessage", "[\"" + PageAnswer + "\"]")).start();
            }
        };
        try
        {
            return this.Plugin.execute(Action, new JSONArray(Args), Callback);
        }
        catch (JSONException e)
        {
            Callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
            return false;
        }
    }

    /** Lets the time pass while the main looper runs, as on a device. */
    static void Idle(long Millis) throws InterruptedException
    {
        for (long End = System.currentTimeMillis() + Millis; System.currentTimeMillis() < End; Thread.sleep(50))
            ShadowLooper.idleMainLooper();
    }

    @Test
    public void Run() throws Exception
    {
        Start(new WMBPlugin());
        for (String Line : Files.readAllLines(Paths.get(System.getProperty("actions"))))
        {
            String[] Parts = Line.trim().split("\\s+", 2);
            if ("wait".equals(Parts[0]))
                Idle(1000L * Integer.parseInt(Parts[1]));
            else if (!Parts[0].isEmpty())
                System.out.println("> " + Line + " returned " + Execute(Parts[0], Parts.length > 1 ? Parts[1] : "[]"));
        }
    }
}
