/*
 * Keeps a form definition as XML text keyed by form_id, which the JSON key "id" fills. With no id
 * named in @Table, ActiveAndroid uses its default Id column.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "form")
public class Form extends Model {

    @Expose
    @Column(name = "form_id", notNull = true)
    @SerializedName("id")
    public int form_id;

    @Expose
    @Column(name = "config_xml", notNull = true)
    public String config_xml;

}
