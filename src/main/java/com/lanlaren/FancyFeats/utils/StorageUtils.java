package com.lanlaren.FancyFeats.utils;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps each value as one Java-serialized file, named by its key, in the app's private files.
 */
public class StorageUtils {

    /**
     * Failures are only printed, so the caller cannot tell whether the value was written.
     */
    public static void storeObject(Context context, Serializable object, String key) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is stored under the key or the file can't be read back.
     */
    public static Serializable retrieveObject(Context context, String key) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(key))) {
            // The value comes back with whatever type was stored; the key alone does not fix its
            // type.
            return (Serializable) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
