// Stand-in for ksoap2-android's SoapEnvelope: only the version that WMB_WS names.
package org.ksoap2;

public class SoapEnvelope
{
    public static final int VER10 = 100;
}
