// Stand-in for Firebase Storage's StorageReference: one file under the FirebaseStorage folder.
// Work is done in a call posted to the main thread, so results come after the call returns.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {

    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    /** The path may hold several names split by "/". */
    public StorageReference child(String path) {
        File child = file;
        for (String name : path.split("/")) {
            if (!name.isEmpty()) child = new File(child, name);
        }
        return new StorageReference(child);
    }

    /** Copies the file at uri.getPath(); a missing file makes the upload fail. */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(file, new File(uri.getPath()), null);
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(file, null, bytes);
    }

    /** Fails when the object is missing or larger than maxBytes. */
    public Task<byte[]> getBytes(final long maxBytes) {
        final TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!file.isFile()) throw new IOException("Object does not exist: " + file);
                    if (file.length() > maxBytes) throw new IOException("Object is larger than " + maxBytes + " bytes: " + file);
                    source.setResult(Files.readAllBytes(file.toPath()));
                } catch (IOException e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }
}
