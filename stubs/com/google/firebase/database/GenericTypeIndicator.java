/* Stand-in for the Firebase realtime database (see FirebaseDatabase): GeoFire's class names it; this stand-in reads no generic types. */
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
