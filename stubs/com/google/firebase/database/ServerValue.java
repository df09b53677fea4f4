/* Stand-in for the Firebase realtime database (see FirebaseDatabase): the time of the write replaces TIMESTAMP. */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
