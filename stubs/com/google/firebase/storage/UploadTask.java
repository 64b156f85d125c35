// Stand-in for Firebase Storage's UploadTask: writes the bytes to the object's file in a call
// posted to the main thread, tells the progress listeners, then completes a real Task.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class UploadTask {

    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<TaskSnapshot>> progressListeners = new ArrayList<>();

    /** Writes bytes, or the content of from when bytes is null, to target. */
    UploadTask(final File target, final File from, final byte[] bytes) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = bytes != null ? bytes : Files.readAllBytes(from.toPath());
                    target.getParentFile().mkdirs();
                    Files.write(target.toPath(), data);
                    TaskSnapshot snapshot = new TaskSnapshot(data.length, Uri.fromFile(target));
                    // Progress is reported once, with the whole byte count, unlike Firebase
                    // Storage, which reports repeatedly as chunks are sent.
                    for (OnProgressListener<TaskSnapshot> listener : progressListeners) {
                        listener.onProgress(snapshot);
                    }
                    source.setResult(snapshot);
                } catch (IOException e) {
                    source.setException(e);
                }
            }
        });
    }

    public UploadTask addOnProgressListener(OnProgressListener<TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<TaskSnapshot> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }

    public static class TaskSnapshot {

        private final long byteCount;
        private final Uri downloadUrl;

        TaskSnapshot(long byteCount, Uri downloadUrl) {
            this.byteCount = byteCount;
            this.downloadUrl = downloadUrl;
        }

        public long getBytesTransferred() {
            return byteCount;
        }

        /**
         * Always equals getBytesTransferred in this stub, whereas in Firebase Storage the total is
         * known from the start while the transferred count grows.
         */
        public long getTotalByteCount() {
            return byteCount;
        }

        /** The object's own file:// Uri, which getReferenceFromUrl takes back. */
        public Uri getDownloadUrl() {
            return downloadUrl;
        }
    }
}
