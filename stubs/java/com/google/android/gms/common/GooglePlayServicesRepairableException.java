// Stand-in for Google Play services' GooglePlayServicesRepairableException (play-services-basement).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
