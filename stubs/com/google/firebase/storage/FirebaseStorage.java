// Stand-in for Firebase Storage: keeps files in a local folder,
// <java.io.tmpdir>/firebase-storage/<bucket>/<path>, and hands out file:// download URLs.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class FirebaseStorage {
    static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** Takes gs://<bucket>/<path> or a file:// download URL of a stored file. */
    public StorageReference getReferenceFromUrl(String url) {
        if (url.startsWith("gs://")) {
            return new StorageReference(new File(ROOT, url.substring(5)));
        }
        Uri uri = Uri.parse(url);
        if ("file".equals(uri.getScheme()) && uri.getPath().startsWith(ROOT.getPath() + "/")) {
            return new StorageReference(new File(uri.getPath()));
        }
        throw new IllegalArgumentException("Not a storage URL: " + url);
    }
}
