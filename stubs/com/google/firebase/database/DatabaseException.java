/* Stand-in for the Firebase realtime database (see FirebaseDatabase): a value that cannot be stored or read. */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
