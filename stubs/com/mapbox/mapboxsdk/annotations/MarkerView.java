// Stand-in for the Mapbox Android SDK: a marker view that keeps what the app sets; it is drawn
// nowhere.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public class MarkerView extends Marker {
    private final List<MarkerView> owner;
    private Icon icon;
    private final float anchorU;
    private final float anchorV;
    private boolean visible = true;

    /** Made by MapboxMap.addMarker; the marker adds itself to owner, the map's marker list. */
    public MarkerView(List<MarkerView> owner, MarkerViewOptions options) {
        super(options.position);
        this.owner = owner;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        // Unlike the Mapbox SDK, where a new marker view only appears once the map adds it,
        // constructing one here puts it in the list at once.
        owner.add(this);
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public Icon getIcon() {
        return icon;
    }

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
