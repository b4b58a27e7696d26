package com.google.firebase.firestore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for a Cloud Firestore document snapshot (see FirebaseFirestore): the fields of the
 * JSON document, or no document.
 */
public class DocumentSnapshot {

    private final JsonObject data;

    DocumentSnapshot(JsonObject data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getString(String field) {
        JsonElement value = value(field);
        return value == null ? null : value.getAsString();
    }

    public Long getLong(String field) {
        JsonElement value = value(field);
        return value == null ? null : value.getAsLong();
    }

    private JsonElement value(String field) {
        if (data == null || !data.has(field) || data.get(field).isJsonNull()) {
            return null;
        }
        return data.get(field);
    }
}
