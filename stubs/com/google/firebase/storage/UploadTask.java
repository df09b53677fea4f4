// Stand-in for Firebase Storage's UploadTask: copies a local file into the storage folder
// on the main thread (posted, so listeners added right after putFile see it all), reporting
// progress per chunk, then succeeds; listeners run on the main thread.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Each read of up to 8192 bytes makes a new TaskSnapshot for the progress listeners, and the last
 * snapshot, or a StorageException around the IOException, settles the task. Progress listeners are
 * read only during the posted run, so one added later gets no calls, while success and failure
 * listeners added late still fire through the TaskCompletionSource. An empty file gives no
 * progress call and a snapshot of 0 of 0 bytes.
 */
public class UploadTask {
    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<TaskSnapshot>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners =
            new ArrayList<OnProgressListener<? super TaskSnapshot>>();

    UploadTask(final File from, final File to) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    source.setResult(copy(from, to));
                } catch (IOException e) {
                    source.setException(new StorageException("Upload failed: " + e.getMessage(), e));
                }
            }
        });
    }

    private TaskSnapshot copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            to.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(to);
            try {
                Uri url = Uri.fromFile(to);
                long total = from.length();
                long done = 0;
                TaskSnapshot snapshot = new TaskSnapshot(url, 0, total);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    snapshot = new TaskSnapshot(url, done, total);
                    for (OnProgressListener<? super TaskSnapshot> listener : progressListeners) {
                        listener.onProgress(snapshot);
                    }
                }
                return snapshot;
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    public static class TaskSnapshot {
        private final Uri downloadUrl;
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(Uri downloadUrl, long bytesTransferred, long totalByteCount) {
            this.downloadUrl = downloadUrl;
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        /** A file:// URL of the stored file. */
        public Uri getDownloadUrl() {
            return downloadUrl;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
