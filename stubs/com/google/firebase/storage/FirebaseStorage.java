// Stand-in for Firebase Storage (not served): the bucket is the local folder that the system
// property firebase.storage.bucket names (stubs/bucket when unset).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    public static final String BUCKET_SETTING = "firebase.storage.bucket";

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** The bucket's root. */
    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty(BUCKET_SETTING, "stubs/bucket")));
    }
}
