/*
 * Serializable photo whose image keeps its bitmap as PNG bytes.
 */
package com.lanlaren.FancyFeats.model;

import java.io.Serializable;

public class Photo implements Serializable {

    public CachedImage image;

    public CachedImage getImage() {
        return image;
    }
}
