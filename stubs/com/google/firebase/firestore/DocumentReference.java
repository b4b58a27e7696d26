// Stand-in for Cloud Firestore (firebase-firestore), which no registry serves: see the class comment.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for a Cloud Firestore document: one JSON file (see FirebaseFirestore). A missing file
 * is a document that does not exist; a file that can't be read or parsed fails the task.
 */
public class DocumentReference {

    private final File file;

    DocumentReference(File file) {
        this.file = file;
    }

    public Task<DocumentSnapshot> get() {
        if (!file.isFile()) {
            return Tasks.forResult(new DocumentSnapshot(null));
        }
        try {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JsonObject data = JsonParser.parseString(json).getAsJsonObject();
            return Tasks.forResult(new DocumentSnapshot(data));
        } catch (IOException | RuntimeException e) {
            return Tasks.forException(new IOException("Document " + file + " unreadable: " + e.getMessage(), e));
        }
    }
}
