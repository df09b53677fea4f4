/* Stand-in for the old Firebase task type that GeoFire's setLocation receives and ignores. */
package com.google.firebase.tasks;

public class Task<TResult> {
}
