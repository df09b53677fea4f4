/* Stand-in for the Firebase realtime database (see FirebaseDatabase): transactions. */
package com.google.firebase.database;

public class Transaction {
    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        private final boolean success;

        Result(boolean success) {
            this.success = success;
        }

        boolean isSuccess() {
            return success;
        }
    }

    /**
     * resultData is ignored; Firebase commits it, this commits doTransaction's input.
     */
    public static Result success(MutableData resultData) {
        return new Result(true);
    }
}
