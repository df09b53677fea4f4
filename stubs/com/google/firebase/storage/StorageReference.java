// Stand-in for Firebase Storage's StorageReference: one file under the local storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    /** Copies the file behind a file:// Uri here; see UploadTask. */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(new File(uri.getPath()), file);
    }

    /** Fails with StorageException when there is no such stored file. */
    public Task<Void> delete() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<Void>();
        if (file.isFile() && file.delete()) {
            source.setResult(null);
        } else {
            source.setException(new StorageException("Object does not exist: " + file, null));
        }
        return source.getTask();
    }
}
