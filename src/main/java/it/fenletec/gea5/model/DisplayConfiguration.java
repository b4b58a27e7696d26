/*
 * Describes a reading display as a title row plus a list of rows, with JSON keys mapped by Gson.
 * Each row renders itself for a given Lettura by passing its label and content templates through
 * UtilityHelper.getMatchedString. The nested serializer lets ActiveAndroid keep a whole
 * configuration in one string column by converting it to and from JSON with the shared
 * RestClient.GSON instance.
 */
package it.fenletec.gea5.model;

import com.activeandroid.serializer.TypeSerializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.rest.RestClient;

import java.util.List;

public class DisplayConfiguration {

    @Expose
    @SerializedName("title")
    public Row title;

    @Expose
    @SerializedName("rows")
    public List<Row> rows;

    public static class Row {
        @Expose
        @SerializedName("label")
        public String label;

        @Expose
        @SerializedName("content")
        public String content;

        /**
         * A primitive, so it stays false when the JSON omits the key.
         */
        @Expose
        @SerializedName("highlight")
        public boolean highlight;

        public String getLabel(Lettura reading) {
            return UtilityHelper.getMatchedString(label, reading);
        }

        public String getContent(Lettura reading) {
            return UtilityHelper.getMatchedString(content, reading);
        }

        /**
         * Resolves the label and the content separately, then joins them with a single space.
         */
        public String getText(Lettura reading) {
            return String.format("%s %s", getLabel(reading), getContent(reading));
        }
    }

    public static class DisplayConfigurationSerializer extends TypeSerializer {
        @Override
        public Class<?> getDeserializedType() {
            return DisplayConfiguration.class;
        }

        @Override
        public Class<?> getSerializedType() {
            return String.class;
        }

        @Override
        public Object serialize(Object data) {
            // A null configuration is stored as null rather than as the JSON text null.
            return data == null ? null : RestClient.GSON.toJson(data);
        }

        @Override
        public Object deserialize(Object data) {
            // Anything other than a non-empty string, including null, yields null.
            if (data instanceof String) {
                String json = (String) data;
                if (!JavaHelper.isNullOrEmpty(json)) {
                    return RestClient.GSON.fromJson(json, DisplayConfiguration.class);
                }
            }
            return null;
        }
    }
}
