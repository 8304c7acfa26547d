// Stand-in for ksoap2-android's HttpTransportSE (not served by the registries reached here): only the
// members that WMB_WS calls. Posts the envelope to the URL by HTTP with the SOAPAction header and reads
// the answer into the envelope; an HTTP error or a SOAP Fault is an IOException. An interrupt of the calling
// thread (AsyncTask.cancel(true)) drops the exchange at once with an InterruptedIOException.
package org.ksoap2.transport;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE
{
    final String Url;

    public HttpTransportSE(String url)
    {
        this.Url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException
    {
        HttpURLConnection Connection = (HttpURLConnection)new URL(Url).openConnection();
        FutureTask<Void> Exchange = new FutureTask<>(() ->
        {
            Exchange(Connection, soapAction, envelope);
            return null;
        });
        new Thread(Exchange, "HttpTransportSE").start();
        try
        {
            Exchange.get();
        }
        catch (InterruptedException e)
        {
            Connection.disconnect();
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("SOAP call interrupted");
        }
        catch (ExecutionException e)
        {
            Throwable Cause = e.getCause();
            if (Cause instanceof XmlPullParserException)
                throw (XmlPullParserException)Cause;
            if (Cause instanceof RuntimeException)
                throw (RuntimeException)Cause;
            throw Cause instanceof IOException ? (IOException)Cause : new IOException(Cause);
        }
    }

    private void Exchange(HttpURLConnection Connection, String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException
    {
        byte[] Request = envelope.Write().getBytes(StandardCharsets.UTF_8);
        Connection.setRequestMethod("POST");
        Connection.setDoOutput(true);
        Connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        Connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        Connection.setFixedLengthStreamingMode(Request.length);
        try (OutputStream Out = Connection.getOutputStream())
        {
            Out.write(Request);
        }
        int Code = Connection.getResponseCode();
        if (Code >= 400)
        {
            Connection.disconnect();
            throw new IOException("HTTP " + Code + " from " + Url);
        }
        try (InputStream In = Connection.getInputStream())
        {
            XmlPullParser Parser = Xml.newPullParser();
            Parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            Parser.setInput(In, "UTF-8");
            envelope.Read(Parser);
        }
    }
}
