// Stand-in for Firebase Storage's StorageReference (not served): an object of the local bucket
// folder that FirebaseStorage names.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {

    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(new File(file, pathString));
    }

    /** The object's Uri, or a failed Task when there is no such object. */
    public Task<Uri> getDownloadUrl() {
        if (!file.isFile()) {
            // Fails with FileNotFoundException; Firebase fails with StorageException.
            return Tasks.forException(new FileNotFoundException("Object does not exist: " + file));
        }
        return Tasks.forResult(Uri.fromFile(file.getAbsoluteFile()));
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
