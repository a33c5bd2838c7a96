// Stand-in for the Google Play services maps library: a marker that keeps what the app sets; it
// is drawn nowhere.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private BitmapDescriptor icon;
    /**
     * The anchor is fixed once the marker is made, while the real Marker can change it with
     * setAnchor.
     */
    private final float anchorU;
    private final float anchorV;
    private boolean visible = true;

    /** Made by GoogleMap.addMarker; the marker adds itself to owner, the map's marker list. */
    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.position;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        owner.add(this);
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /** Returns the position. */
    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Shows or hides the marker. */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    /** Takes the marker off its map. */
    public void remove() {
        owner.remove(this);
    }
}
