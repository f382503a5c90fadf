// Stand-in for Google Maps' UiSettings: which map controls are shown (the real Maps SDK draws them
// through the Play services app, which isn't on this machine). Here the settings are kept; no
// control is drawn.
package com.google.android.gms.maps;

public final class UiSettings {

    private volatile boolean zoomControlsEnabled = true;
    private volatile boolean compassEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setCompassEnabled(boolean enabled) {
        this.compassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }
}
