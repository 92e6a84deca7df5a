/*
 * Makes a Bitmap survive Java serialization: default writing skips the transient field, and the
 * writeObject and readObject hooks add it as PNG bytes after the default fields, in matching
 * order.
 */
package com.lanlaren.FancyFeats.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * An image kept on the phone. The bitmap is stored as PNG bytes.
 */
public class CachedImage implements Serializable {

    public transient Bitmap bitmap;

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // A null array is written when there is no bitmap, so readObject always finds one object
        // and leaves bitmap null.
        byte[] png = null;
        if (bitmap != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            png = bytes.toByteArray();
        }
        out.writeObject(png);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        byte[] png = (byte[]) in.readObject();
        if (png != null) {
            bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        }
    }
}
