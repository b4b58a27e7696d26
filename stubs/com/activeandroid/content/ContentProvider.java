// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: own code written from the app's callers.
package com.activeandroid.content;

import android.net.Uri;

import com.activeandroid.Cache;
import com.activeandroid.Model;

/** Builds the content URI that observers of a model's rows listen on: content://<package>/<table>[/<id>]. */
public final class ContentProvider {
    private ContentProvider() {}

    public static Uri createUri(Class<? extends Model> type, Long id) {
        Uri.Builder uri = new Uri.Builder()
                .scheme("content")
                .authority(Cache.getContext().getPackageName())
                .appendPath(Cache.getTableInfo(type).getTableName());
        if (id != null) {
            uri.appendPath(id.toString());
        }
        return uri.build();
    }
}
