/*
 * Maps one row of the attivita table to an ActiveAndroid model. Each public field is both a SQLite
 * column and a Gson property, and since none carries @SerializedName, the JSON keys match the
 * column names.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * The primary key column is named activity_id and is managed by Model, apart from the
 * activity_number and progressive values stored in their own columns.
 */
@Table(name = "attivita", id = "activity_id")
public class ActivityEntity extends Model {

    @Expose
    @Column(name = "progressive")
    public int progressive;

    @Expose
    @Column(name = "entity_id")
    public int entity_id;

    @Expose
    @Column(name = "office_id")
    public int office_id;

    @Expose
    @Column(name = "reading_id")
    public int reading_id;

    @Expose
    @Column(name = "activity_number")
    public int activity_number;

    @Expose
    @Column(name = "act_type", length = 100)
    public String act_type;

    @Expose
    @Column(name = "act_description", length = 400)
    public String act_description;

    @Expose
    @Column(name = "act_value", length = 100)
    public String act_value;

    @Expose
    @Column(name = "act_name", length = 100)
    public String act_name;

    @Expose
    @Column(name = "act_required")
    public boolean act_required;

    @Expose
    @Column(name = "sequence")
    public int sequence;

    /**
     * Restituisce una stringa rappresentante l'attività.
     */
    public String toString() {
        // A null string prints as "null"; for name "A1", type "text", value null and number 3 the
        // result is "Name: A1 Type: text Value: null Number: 3". Sequence, act_required and the id
        // fields are left out.
        return "Name: " + this.act_name + " Type: " + this.act_type + " Value: " + this.act_value +
                " Number: " + this.activity_number;
    }
}
