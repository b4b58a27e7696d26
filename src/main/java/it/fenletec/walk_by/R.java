package it.fenletec.walk_by;

public final class R {

    /**
     * R cannot be constructed.
     */
    private R() {
    }
}
