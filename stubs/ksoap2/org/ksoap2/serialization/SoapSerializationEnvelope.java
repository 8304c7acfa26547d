// Stand-in for ksoap2-android's SoapSerializationEnvelope (not served by the registries reached here): only
// the members that WMB_WS calls. Writes a SOAP 1.1 request in .NET style (parameters as plain child
// elements, no type attributes) and reads the answer with the XmlPullParser.
package org.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope
{
    public boolean dotNet;
    SoapObject Request;
    Object Response;

    public SoapSerializationEnvelope(int version)
    {
    }

    public void setOutputSoapObject(SoapObject request)
    {
        this.Request = request;
    }

    /** The first child of the answer's response element: a SoapPrimitive for text, a SoapObject for elements. */
    public Object getResponse()
    {
        return Response instanceof SoapObject ? ((SoapObject)Response).getProperty(0) : null;
    }

    public String Write()
    {
        StringBuilder Xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
        Xml.append('<').append(Request.Name).append(" xmlns=\"").append(Escape(Request.Namespace)).append("\">");
        for (int i = 0; i < Request.getPropertyCount(); i++)
        {
            String Name = Request.Names.get(i);
            Xml.append('<').append(Name).append('>').append(Escape(String.valueOf(Request.Values.get(i))))
                .append("</").append(Name).append('>');
        }
        return Xml.append("</").append(Request.Name).append("></soap:Body></soap:Envelope>").toString();
    }

    /** Reads the answer: the parser stands before the Envelope; a Fault is an IOException. */
    public void Read(XmlPullParser Parser) throws IOException, XmlPullParserException
    {
        while (Parser.next() != XmlPullParser.START_TAG || !"Body".equals(Parser.getName()))
        {
            if (Parser.getEventType() == XmlPullParser.END_DOCUMENT)
                throw new IOException("No SOAP Body in the answer");
        }
        Parser.nextTag();
        if ("Fault".equals(Parser.getName()))
            throw new IOException("SOAP Fault: " + ReadElement(Parser));
        Response = ReadElement(Parser);
    }

    private static Object ReadElement(XmlPullParser Parser) throws IOException, XmlPullParserException
    {
        SoapObject Element = null;
        StringBuilder Text = new StringBuilder();
        String Namespace = Parser.getNamespace(), Name = Parser.getName();
        while (Parser.next() != XmlPullParser.END_TAG)
        {
            if (Parser.getEventType() == XmlPullParser.START_TAG)
            {
                if (Element == null)
                    Element = new SoapObject(Namespace, Name);
                String Child = Parser.getName();
                Element.addProperty(Child, ReadElement(Parser));
            }
            else if (Parser.getEventType() == XmlPullParser.TEXT)
                Text.append(Parser.getText());
        }
        return Element != null ? Element : new SoapPrimitive(Text.toString());
    }

    private static String Escape(String Value)
    {
        return Value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
