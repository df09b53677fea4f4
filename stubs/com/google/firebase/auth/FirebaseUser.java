// Stand-in for Firebase Auth's FirebaseUser: the local user, named after the system user.
package com.google.firebase.auth;

public class FirebaseUser {
    public String getUid() {
        return "local-user";
    }

    public String getDisplayName() {
        return System.getProperty("user.name");
    }

    public String getEmail() {
        return getDisplayName() + "@localhost";
    }
}
