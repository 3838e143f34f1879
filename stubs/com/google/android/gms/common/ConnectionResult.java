/*
 * Stand-in for Google Play services' ConnectionResult, which no registry serves and which can't
 * run here. The stand-in client never fails, so this is only the type its listener names.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
