/*
 * Restores Java-serialized objects from the app's private files directory. The file name comes
 * from the requested class and a parameter, so each class can keep several stored variants.
 * Callers cast the returned Object to the type they asked for.
 */
package com.mirabex.tunekast3.utils;

import android.app.Application;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

/**
 * Reads the objects the app keeps in its files folder, one serialized object a file named after
 * its class and the parameter it was stored with.
 */
public class StorageDAO {
    private final Application context;

    @Inject
    public StorageDAO(Application context) {
        this.context = context;
    }

    /** Returns the stored object, or null when there is none or it can't be read. */
    public Object restoreDataWithParam(Class<?> type, Object param) {
        // The parameter is joined in by string concatenation. For example, StationProfile with
        // param false becomes "com.mirabex.tunekast3.models.StationProfile_false", and a null
        // param becomes "_null".
        File file = new File(context.getFilesDir(), type.getName() + "_" + param);
        if (!file.exists()) {
            return null;
        }
        // The try-with-resources closes the stream on every path. Any failure to read, such as a
        // truncated file or an unknown class, is logged and turned into null.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception ex) {
            LogFactory.get().e(StorageDAO.class, "Can't restore " + file, ex);
            return null;
        }
    }
}
