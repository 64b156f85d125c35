// Stand-in for Firebase Storage: keeps each object as a file under a local folder, named by the
// system property "firebase.storage.dir" (default: firebase-storage in java.io.tmpdir), read at
// each getInstance().
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class FirebaseStorage {

    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static FirebaseStorage getInstance() {
        String dir = System.getProperty("firebase.storage.dir");
        if (dir == null) return new FirebaseStorage(new File(System.getProperty("java.io.tmpdir"), "firebase-storage"));
        return new FirebaseStorage(new File(dir));
    }

    /** Takes "gs://bucket/path", or a file:// download URL that this storage handed out. */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        if ("gs".equals(uri.getScheme()) && uri.getAuthority() != null) {
            return new StorageReference(new File(root, uri.getAuthority())).child(uri.getPath());
        }
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            return new StorageReference(new File(uri.getPath()));
        }
        throw new IllegalArgumentException("Not a storage URL: " + url);
    }
}
