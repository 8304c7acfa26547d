// Stand-in for the web message broker (the .asmx that WMB_WS talks to), which can't be had here: a small
// working replacement, run with `java stubs/broker/Broker.java [port]`. It speaks the SOAP methods that
// WMB_WS calls, on 127.0.0.1, path /wmb/wmb.asmx (requests also arrive in proxy form). Queues live in memory.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Broker
{
    static class Msg
    {
        int ID;
        String Payload;
        long Expires;    //0: kept until acknowledged
    }

    static class Queue
    {
        int ID;
        String DID;
        String APPN;
        List<Msg> Messages = new ArrayList<>();
        Map<Integer, List<Msg>> Batches = new HashMap<>();
    }

    static final List<Queue> Queues = new ArrayList<>();
    static int NextID = 1;

    public static void main(String[] args) throws Exception
    {
        int Port = args.length > 0 ? Integer.parseInt(args[0]) : 18099;
        HttpServer Server = HttpServer.create(new InetSocketAddress("127.0.0.1", Port), 0);
        Server.createContext("/wmb/wmb.asmx", Broker::Handle);
        Server.setExecutor(Executors.newCachedThreadPool());
        Server.start();
        System.out.println("Broker stand-in on 127.0.0.1:" + Port + "/wmb/wmb.asmx");
    }

    static void Handle(HttpExchange Exchange) throws java.io.IOException
    {
        int Code = 200;
        String Body;
        try
        {
            DocumentBuilderFactory Factory = DocumentBuilderFactory.newInstance();
            Factory.setNamespaceAware(true);
            Node Request = Factory.newDocumentBuilder().parse(Exchange.getRequestBody())
                .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0).getFirstChild();
            while (!(Request instanceof Element))
                Request = Request.getNextSibling();
            Map<String, String> Args = new HashMap<>();
            for (Node Arg = Request.getFirstChild(); Arg != null; Arg = Arg.getNextSibling())
            {
                if (Arg instanceof Element)
                    Args.put(Arg.getLocalName(), Arg.getTextContent());
            }
            String Method = Request.getLocalName();
            Body = "<" + Method + "Response xmlns=\"WMB\"><" + Method + "Result>" + Call(Method, Args)
                + "</" + Method + "Result></" + Method + "Response>";
        }
        catch (Exception e)
        {
            Code = 500;
            Body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + Escape(String.valueOf(e)) + "</faultstring></soap:Fault>";
        }
        byte[] Answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
            + Body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        Exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        Exchange.sendResponseHeaders(Code, Answer.length);
        try (OutputStream Out = Exchange.getResponseBody())
        {
            Out.write(Answer);
        }
    }

    /** Carries out one method and gives the inner XML of its result. */
    static String Call(String Method, Map<String, String> Args) throws InterruptedException
    {
        synchronized (Queues)
        {
            switch (Method)
            {
                case "PNG":
                    return String.valueOf(System.currentTimeMillis());
                case "LG":
                    return String.valueOf(Logon(Args.get("DID"), Args.get("APPN")));
                case "GE_CT":
                    return GetEvents(Find(Args.get("QID")), Integer.parseInt(Args.get("TOut")));
                case "AckS":
                    Queue Acked = Find(Args.get("QID"));
                    List<Msg> Batch = Acked.Batches.remove(Integer.parseInt(Args.get("SID")));
                    if (Batch != null)
                        Acked.Messages.removeAll(Batch);
                    return String.valueOf(Batch == null ? 0 : Batch.size());
                case "PM":
                case "PM_CT":
                case "PTM":
                case "PTM_CT":
                    Queue From = Find(Args.get("QID"));
                    long Expires = Args.containsKey("TOut") ? System.currentTimeMillis() + 1000L * Integer.parseInt(Args.get("TOut")) : 0;
                    int Reached = 0;
                    for (Queue To : Queues)
                    {
                        if (Method.startsWith("PTM") ? To.DID.equals(Args.get("tLID")) : To != From && To.APPN.equals(From.APPN))
                        {
                            Msg Posted = new Msg();
                            Posted.ID = NextID++;
                            Posted.Payload = Args.get("PL");
                            Posted.Expires = Expires;
                            To.Messages.add(Posted);
                            Reached++;
                        }
                    }
                    Queues.notifyAll();
                    return String.valueOf(Reached);
                default:
                    throw new IllegalArgumentException("Unknown method " + Method);
            }
        }
    }

    /** The queue of that DID and APPN, made at the first logon; 0 refuses an empty DID. */
    static int Logon(String DID, String APPN)
    {
        if (DID == null || DID.isEmpty())
            return 0;
        APPN = APPN == null ? "" : APPN;
        for (Queue Existing : Queues)
        {
            if (Existing.DID.equals(DID) && Existing.APPN.equals(APPN))
                return Existing.ID;
        }
        Queue Created = new Queue();
        Created.ID = NextID++;
        Created.DID = DID;
        Created.APPN = APPN;
        Queues.add(Created);
        return Created.ID;
    }

    static Queue Find(String QID)
    {
        for (Queue Existing : Queues)
        {
            if (String.valueOf(Existing.ID).equals(QID))
                return Existing;
        }
        throw new IllegalArgumentException("No queue " + QID);
    }

    /** Waits up to TOut seconds for unacknowledged messages and hands them all out as a new batch. Called holding the lock. */
    static String GetEvents(Queue From, int TOut) throws InterruptedException
    {
        long End = System.currentTimeMillis() + 1000L * TOut;
        long Left;
        while (Live(From).isEmpty() && (Left = End - System.currentTimeMillis()) > 0)
            Queues.wait(Left);
        List<Msg> Batch = Live(From);
        int SID = NextID++;
        StringBuilder Xml = new StringBuilder("<T>").append(Batch.isEmpty() ? "None" : "Message").append("</T><SID>").append(SID).append("</SID><E>");
        for (Msg Each : Batch)
            Xml.append("<M><ID>").append(Each.ID).append("</ID><PL>").append(Escape(Each.Payload)).append("</PL></M>");
        if (!Batch.isEmpty())
            From.Batches.put(SID, Batch);
        return Xml.append("</E>").toString();
    }

    /** The queue's messages after those that lapsed are dropped. */
    static List<Msg> Live(Queue From)
    {
        long Now = System.currentTimeMillis();
        From.Messages.removeIf(Each -> Each.Expires != 0 && Each.Expires < Now);
        return new ArrayList<>(From.Messages);
    }

    static String Escape(String Value)
    {
        return Value == null ? "" : Value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
