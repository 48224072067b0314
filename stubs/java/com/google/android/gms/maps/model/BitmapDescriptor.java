// Stand-in for Google Maps' BitmapDescriptor: a marker image, either a drawable resource or the
// default pin in a hue, which may carry a short text (the cluster renderer's icon shows the
// cluster's size).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;
    final float hue;
    final String text;

    BitmapDescriptor(int resourceId, float hue) {
        this(resourceId, hue, null);
    }

    private BitmapDescriptor(int resourceId, float hue, String text) {
        this.resourceId = resourceId;
        this.hue = hue;
        this.text = text;
    }

    /**
     * A pin in a hue with a text on it.
     */
    public static BitmapDescriptor withText(String text, float hue) {
        return new BitmapDescriptor(0, hue, text);
    }

    public int getResourceId() {
        return resourceId;
    }

    public float getHue() {
        return hue;
    }

    public String getText() {
        return text;
    }
}
