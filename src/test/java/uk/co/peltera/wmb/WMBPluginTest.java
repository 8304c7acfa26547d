/*
 * Each test connects the device through an ExampleHost, which records every plugin result as a
 * text line, and checks those lines by exact text with Count. The device's connection states go
 * into States through an overriding ConStateUpdate. The test also receives the peer's states,
 * messages and function calls through its own Events methods. The broker process is started once
 * for the whole class and keeps its queues for every test. WaitFor polls while the main looper
 * runs, so asynchronous results have time to arrive.
 */
package uk.co.peltera.wmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kca.KeyMobile.Core.WMB.DBAccess;
import kca.KeyMobile.Core.WMB.Events;
import kca.KeyMobile.Core.WMB.FunctionReturn;
import kca.KeyMobile.Core.WMB.Message;
import kca.KeyMobile.Core.WMB.Params;
import kca.KeyMobile.Core.WMB.ParametersCollection;
import kca.KeyMobile.Core.WMB.WMB;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Drives the plugin as Cordova does, against the broker stand-in that it starts, with a peer device of the same app
 * (a WMB whose Events are this test's).
 */
@RunWith(RobolectricTestRunner.class)
public class WMBPluginTest implements Events
{
    /**
     * The broker listens on this port; tests that point http.proxyPort at port 1 to keep the
     * broker out of reach put this value back afterwards.
     */
    static final String Port = System.getProperty("http.proxyPort");
    static Process Broker;

    /**
     * The exact line recorded when the plugin delivers the peer's "ping" to the device's connect
     * callback; counting it shows how often the message arrived.
     */
    static final String Ping = "connect OK {\"Action\":\"NewMessage\",\"Payload\":\"ping\",\"Sender\":\"\"}";

    /**
     * nanoTime gives each test new device and app names, so queues kept from earlier tests in the
     * same broker process are never reused by a logon.
     */
    final String Dev = "Dev" + System.nanoTime();
    final String App = "App" + System.nanoTime();
    final ExampleHost Device = new ExampleHost();
    final List<Integer> States = Collections.synchronizedList(new ArrayList<>());
    final List<Integer> PeerStates = Collections.synchronizedList(new ArrayList<>());
    final List<String> PeerReceived = Collections.synchronizedList(new ArrayList<>());
    /**
     * Null until ConnectPeer runs; DisconnectAll checks for that.
     */
    WMB Peer;

    /** The broker stand-in, which the connections reach once it listens (they retry). */
    @BeforeClass
    public static void StartBroker() throws IOException
    {
        // Runs the broker as a single-file Java program on this JVM; the path is relative to the
        // working directory, and inheritIO puts its output beside the test's.
        Broker = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/broker/Broker.java", Port).inheritIO().start();
    }

    @AfterClass
    public static void StopBroker()
    {
        Broker.destroy();
    }

    @After
    public void DisconnectAll()
    {
        // Each test leaves nothing running: the peer is disconnected if it was made, and the
        // device only if the plugin was started.
        if (Peer != null)
            Peer.Disconnect();
        if (Device.Plugin != null)
            Device.Execute("disconnect", "[]");
    }

    @Override
    public void ConStateUpdate(Integer NewState)
    {
        PeerStates.add(NewState);
    }

    @Override
    public boolean DataReceived(Message Data)
    {
        PeerReceived.add(Data.Payload);
        // Returning true lets the peer's batch be acknowledged, so each message reaches the peer
        // once.
        return true;
    }

    @Override
    public String HandleFunction(String ID, ParametersCollection Params, String Sender)
    {
        // A "fail" call throws here; for x=1 the device is expected to get result "no 1" with
        // resultCode 2.
        if ("fail".equals(ID))
            throw new IllegalStateException("no " + Params.get("x"));
        // For "echo" with x=1 called from device Dev5 this gives "echo:1:Dev5", so the result also
        // shows who the caller was.
        return ID + ":" + Params.get("x") + ":" + Sender;
    }

    static void WaitFor(Callable<Boolean> Condition) throws Exception
    {
        // Polls at most 400 times with at least 50 ms of idling each, about 20 seconds, running
        // the main looper so that posted callbacks happen; the final check fails with "timed out".
        for (int i = 0; i < 400 && !Condition.call(); i++)
            ExampleHost.Idle(50);
        assertTrue("timed out", Condition.call());
    }

    /** Starts the plugin in the host once and connects it; the device's states are recorded. */
    void Connect(String DevName)
    {
        // The host keeps one plugin per test, so a second Connect, as after a disconnect, reuses
        // it.
        if (Device.Plugin == null)
        {
            // Overriding ConStateUpdate without calling super records the device's states here in
            // place of the plugin's own handling.
            Device.Start(new WMBPlugin()
            {
                @Override
                public void ConStateUpdate(Integer NewState)
                {
                    States.add(NewState);
                }
            });
        }
        // The arguments are device name, app name and the two labels;
        // Connect_LogonRefused_Reports5 passes an empty device name.
        assertTrue(Device.Execute("connect", "[\"" + DevName + "\",\"" + App + "\",\"Ident\",\"Unique\"]"));
    }

    void ConnectPeer() throws Exception
    {
        // Same app, other device name: a message with target "" from either side reaches the
        // other.
        Peer = new WMB(RuntimeEnvironment.getApplication(), this, new Params("Peer" + Dev, App));
        Peer.Connect();
        WaitFor(() -> PeerStates.contains(1));
    }

    long Count(String Line)
    {
        // Results is a synchronized list, so streaming it needs its lock while plugin threads keep
        // adding lines.
        synchronized (Device.Results)
        {
            return Device.Results.stream().filter(Line::equals).count();
        }
    }

    @Test
    public void Connect_LogsOnAndKeepsTheCallback() throws Exception
    {
        Connect(Dev);
        // The connect callback answers ConnectComplete at once and is kept for later results.
        assertEquals(1, Count("connect OK {\"Action\":\"ConnectComplete\"}"));
        WaitFor(() -> States.contains(1));
        // Exactly [0, 1]: no other state came between not connected and connected.
        assertEquals(Arrays.asList(0, 1), States);
    }

    @Test
    public void Connect_LogonRefused_Reports5() throws Exception
    {
        // An empty device name is refused at logon, which shows up as state 5 after 0.
        Connect("");
        WaitFor(() -> States.contains(5));
        assertEquals(Arrays.asList(0, 5), States);
    }

    @Test
    public void ConnectAs_ReceivesMessagesForTheCustomID() throws Exception
    {
        ConnectPeer();
        Connect(Dev);
        WaitFor(() -> States.contains(1));
        String Custom = "Custom" + Dev;
        assertTrue(Device.Execute("connectAs", "[\"" + Dev + "\",\"" + App + "\",\"Ident\",\"Unique\",\"" + Custom + "\"]"));
        assertEquals(1, Count("connectAs OK {\"Action\":\"ConnectComplete\"}"));
        // Two 1 states: one from connect and one from connecting again under the custom id.
        WaitFor(() -> States.stream().filter(State -> State == 1).count() == 2);
        // The peer targets the custom id, and the device gets the message on the connectAs
        // callback with an empty Sender.
        Peer.SendMessage("for custom", Custom, 0, false, "");
        WaitFor(() -> Count("connectAs OK {\"Action\":\"NewMessage\",\"Payload\":\"for custom\",\"Sender\":\"\"}") == 1);
    }

    @Test
    public void Disconnect_EndsTheKeptCallbackAndTheConnection() throws Exception
    {
        ConnectPeer();
        Connect(Dev);
        WaitFor(() -> States.contains(1));
        assertTrue(Device.Execute("disconnect", "[]"));
        // Disconnect first ends the kept connect callback with DisconnectComplete, then answers
        // its own call; nothing else is recorded.
        assertEquals(Arrays.asList("connect OK {\"Action\":\"ConnectComplete\"}", "connect OK {\"Action\":\"DisconnectComplete\"}", "disconnect OK \"OK\""), Device.Results);
        Connect(Dev);
        WaitFor(() -> States.stream().filter(State -> State == 1).count() == 2);
        Peer.SendMessage("ping", "", 0, false, "");
        // After reconnecting, the broadcast must arrive exactly once; three idle seconds give a
        // second delivery time to show up.
        ExampleHost.Idle(3000);
        assertEquals(1, Count(Ping));
    }

    @Test
    public void SendMessage_ReachesAPeerAndLeavesTheOutbox() throws Exception
    {
        ConnectPeer();
        Connect(Dev);
        assertTrue(Device.Execute("sendmessage", "[{\"Text\":\"hi\"}]"));
        WaitFor(() -> PeerReceived.contains("{\"Text\":\"hi\"}"));
        // A second DBAccess with the device name opens the same database file as the plugin's
        // outbox, so an empty getNext shows that the sent message was deleted.
        DBAccess Outbox = new DBAccess(RuntimeEnvironment.getApplication(), Dev);
        WaitFor(() -> Outbox.getNext() == null);
    }

    @Test
    public void SendMessage_WhileTheBrokerIsAway_GoesWhenItIsBack() throws Exception
    {
        ConnectPeer();
        // Port 1 makes every request fail, so the device never connects and the message stays in
        // the outbox.
        System.setProperty("http.proxyPort", "1");
        try
        {
            Connect(Dev);
            assertTrue(Device.Execute("sendmessage", "[{\"Text\":\"stored\"}]"));
            ExampleHost.Idle(1000);
            assertFalse(States.contains(1));
            assertNotNull(new DBAccess(RuntimeEnvironment.getApplication(), Dev).getNext());
        }
        finally
        {
            // With the port restored, the retrying connection logs on and sends the stored
            // message.
            System.setProperty("http.proxyPort", Port);
        }
        WaitFor(() -> PeerReceived.contains("{\"Text\":\"stored\"}"));
        // Connected, with sends failing: each is tried again after a pause
        System.setProperty("http.proxyPort", "1");
        Device.Execute("sendmessage", "[{\"Text\":\"again\"}]");
        ExampleHost.Idle(1000);
        System.setProperty("http.proxyPort", Port);
        // Fewer than 9 "RunSend -error" entries during that one second puts a limit on how fast
        // failed sends are retried.
        assertTrue(ShadowLog.getLogsForTag("WMB").stream().filter(Entry -> Entry.msg.equals("RunSend -error")).count() < 9);
        WaitFor(() -> PeerReceived.contains("{\"Text\":\"again\"}"));
    }

    @Test
    public void Receive_ProcessedMessageIsAcknowledged() throws Exception
    {
        ConnectPeer();
        Connect(Dev);
        WaitFor(() -> States.contains(1));
        Peer.SendMessage("ping", "", 0, false, "");
        // The host answers true by default, so the batch is acknowledged and the ping is not
        // delivered again during the next three seconds.
        WaitFor(() -> Count(Ping) == 1);
        ExampleHost.Idle(3000);
        assertEquals(1, Count(Ping));
    }

    @Test
    public void Receive_UnprocessedMessageComesAgain() throws Exception
    {
        ConnectPeer();
        // The "false" answer reports the message as not processed, so its batch is not
        // acknowledged and the ping comes again.
        Device.Answer = "false";
        Connect(Dev);
        WaitFor(() -> States.contains(1));
        Peer.SendMessage("ping", "", 0, false, "");
        WaitFor(() -> Count(Ping) >= 2);
    }

    @Test
    public void CallFunction_ReturnsThePeersResultOrItsFailure() throws Exception
    {
        ConnectPeer();
        Connect(Dev);
        // The call goes to the peer, whose HandleFunction returns "echo:1:" plus the device name
        // as caller; resultCode 1 marks a returned value.
        assertTrue(Device.Execute("callfunction", "[\"echo\",{\"x\":\"1\"}]"));
        WaitFor(() -> Count("callfunction OK {\"resultCode\":1,\"result\":\"echo:1:" + Dev + "\"}") == 1);
        assertTrue(Device.Execute("callfunction", "[\"fail\",{\"x\":\"1\"}]"));
        WaitFor(() -> Count("callfunction ERROR {\"resultCode\":2,\"result\":\"no 1\"}") == 1);
    }

    @Test
    public void CallFunction_NoAnswer_Gives3() throws Exception
    {
        // One second keeps the test short; the finally puts back the static default of 30, which
        // other tests share.
        WMB.FunctionTimeout = 1;
        try
        {
            Connect(Dev);
            assertTrue(Device.Execute("callfunction", "[\"echo\",{}]"));
            WaitFor(() -> Count("callfunction ERROR {\"resultCode\":3}") == 1);
        }
        finally
        {
            WMB.FunctionTimeout = 30;
        }
    }

    @Test
    public void CancelWMBFunc_EndsTheWaitAtOnce() throws Exception
    {
        // No peer is connected, so the call would wait its full timeout; cancelWMBFunc must end it
        // with resultCode 4 well within 5 seconds.
        Connect(Dev);
        assertTrue(Device.Execute("callfunction", "[\"echo\",{}]"));
        ExampleHost.Idle(500);
        long Start = System.currentTimeMillis();
        assertTrue(Device.Execute("cancelWMBFunc", "[]"));
        WaitFor(() -> Count("callfunction OK {\"resultCode\":4}") == 1);
        assertTrue(System.currentTimeMillis() - Start < 5000);
    }

    @Test
    public void FunctionCallToThePlugin_ReturnsNothing() throws Exception
    {
        ConnectPeer();
        Connect(Dev);
        WaitFor(() -> States.contains(1));
        // The device's plugin answers the peer's call without a return value, so Returned is
        // false; Timedout is false because the answer did arrive.
        FunctionReturn Ret = Peer.CallFunction("echo", new ParametersCollection(), "");
        assertFalse(Ret.Returned);
        assertFalse(Ret.Timedout);
    }

    @Test
    public void UnknownAction_IsAnError()
    {
        Connect(Dev);
        // An unknown action returns false and sends an error result to its callback.
        assertFalse(Device.Execute("nonsense", "[]"));
        assertEquals(1, Count("nonsense ERROR \"Invalid action nonsense\""));
    }

    @Test
    public void Outbox_GivesTheOldestFirst()
    {
        // Works on the database directly, with no connection.
        DBAccess Outbox = new DBAccess(RuntimeEnvironment.getApplication(), Dev);
        Outbox.AddMessage("first", "", 0);
        Outbox.AddMessage("second", "Target", 5);
        Message Next = Outbox.getNext();
        assertEquals("first", Next.Payload);
        Outbox.DeleteMessage(Next);
        // After the first row is deleted, the second comes next with its target kept.
        assertEquals("Target", Outbox.getNext().Target);
        Outbox.DeleteMessage(Outbox.getNext());
        // An empty outbox gives null.
        assertNull(Outbox.getNext());
    }
}
