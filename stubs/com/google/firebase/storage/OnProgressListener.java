// Stand-in for Firebase Storage's OnProgressListener, called by UploadTask.
package com.google.firebase.storage;

public interface OnProgressListener<T> {

    void onProgress(T snapshot);
}
