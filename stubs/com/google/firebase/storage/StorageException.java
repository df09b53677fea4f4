// Stand-in for Firebase Storage's StorageException: the error of a failed upload or delete.
package com.google.firebase.storage;

public class StorageException extends Exception {
    StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
