package it.fenletec.gea5.common;

public class AppConsts {

    /** Folder of reading and census photos, inside the app's internal and external storage. */
    public static final String STORAGE_PHOTOS_DIR = "FOTO";
}
