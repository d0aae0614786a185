/*
 * Holds one peak reading (its type, value, time, track id and position index) and shows it as a
 * Google Maps marker whose icon draws a title over the formatted value. Both constructors register
 * the object as a listener with the app preferences and with the enable switch of its type;
 * onChanged and setShown then set marker visibility from the caller's wish combined with that
 * switch, and onUnitChanged redraws the icon when the unit key for this type changes. The location
 * and time may arrive later through setLatLng and setTime, which each accept only the first value.
 * toSqlValues and toString read the location and need it set first.
 */
package com.valdatia.trackdrive.map.peaks;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.ui2.ScreenMetrics;
import app.lifecycle.AppBase;
import app.prefs.PrefEntry;
import app.prefs.Prefs;
import app.units.prefs.UnitSettings;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valdatia.trackdrive.DisplayStyles;

/**
 * A peak value at a route position, shown as a map marker. Its icon text follows the unit
 * settings, and the marker's visibility follows the enabled preference of its type.
 */
public final class PeakMarker implements UnitSettings.ChangeListener, PrefEntry.PrefListener {

    /**
     * Each value is wrapped in single quotes; this string closes one quoted value, adds a comma
     * and opens the next, so the pieces join as 'a','b'.
     */
    private static String SEPARATOR = "','"; // Trennzeichen für die Datenbank
    /**
     * Type codes as passed to the constructors; any other number matches no case, so the marker is
     * never enabled and has no unit key.
     */
    private static final int T_GESCHWINDIGKEIT = 1, T_DREHZAHL = 2, T_LEISTUNG = 3, T_QUERBESCHL = 4, T_BEREG = 5,
            T_BREMS = 6;
    private final int type;

    /** Eigene Eigenschaften */
    private LatLng latLng; // vom Typ double, jeweils
    /**
     * Position index; updatePosIfSet treats 0 as not yet set.
     */
    private int pos;
    private final float value;

    /** Werte */
    private long tId, time;

    /** Objekte zum Anzeigen */
    private Marker marker;
    private boolean shown = true; // zuletzt per setShown gewünschte Sichtbarkeit
    private String prefKey; // Einstellungsschlüssel der Einheit für diesen Typ
    /**
     * Reused by toSqlValues and toString; each call replaces it with a new builder.
     */
    StringBuilder builder;

    /** Erzeuger mit lat und lng */
    public PeakMarker(int pos, double lat, double lng, int type, float value, long time, long tId) {
        this.pos = pos;
        latLng = new LatLng(lat, lng);
        this.type = type;
        this.value = value;
        this.time = time;
        this.tId = tId;

        registerListeners();
    }

    /** Erzeuger ohne lat und lng, das erfolgt später */
    public PeakMarker(int pos, int type, float value, long time, long tId) {
        // latLng stays null here until setLatLng supplies it, and hasLatLng reports false until
        // then.
        this.pos = pos;
        this.type = type;
        this.value = value;
        this.time = time;
        this.tId = tId;

        registerListeners();
    }

    /** Meldet sich für Änderungen an und merkt sich den Einstellungsschlüssel des Typs */
    private void registerListeners() {
        // The general listener triggers onChanged on any preference change; the type-specific
        // listener below reacts to that type's enable switch.
        AppBase.getPrefs().addListener(this);
        switch (type) {
        case T_GESCHWINDIGKEIT:
            Prefs.tdPrefs.assistPrefs.assistSpeed.addListener(this);
            prefKey = "pref_Geschwindigkeit";
            break;
        case T_DREHZAHL:
            Prefs.tdPrefs.assistPrefs.assistRpm.addListener(this);
            prefKey = "pref_Drehzahl";
            break;
        case T_LEISTUNG:
            Prefs.tdPrefs.assistPrefs.assistPower.addListener(this);
            prefKey = "pref_Leistung";
            break;
        case T_QUERBESCHL:
            Prefs.tdPrefs.assistPrefs.assistLateral.addListener(this);
            prefKey = "pref_Querbeschleunigung";
            break;
        case T_BEREG:
            Prefs.tdPrefs.assistPrefs.assistAccel.addListener(this);
            prefKey = "pref_Laengsbeschleunigung";
            break;
        case T_BREMS:
            Prefs.tdPrefs.assistPrefs.assistBrake.addListener(this);
            // T_BREMS uses the same key as T_BEREG, so a unit change for that key redraws the
            // icons of both types.
            prefKey = "pref_Laengsbeschleunigung";
            break;
        }
    }

    /** Für Prüfung von type mit den Maxima Einstellungen */
    private static boolean isTypeEnabled(int type) {
        switch (type) {
        case T_GESCHWINDIGKEIT:
            return Prefs.tdPrefs.assistPrefs.assistSpeed.getValue();
        case T_DREHZAHL:
            return Prefs.tdPrefs.assistPrefs.assistRpm.getValue();
        case T_LEISTUNG:
            return Prefs.tdPrefs.assistPrefs.assistPower.getValue();
        case T_QUERBESCHL:
            return Prefs.tdPrefs.assistPrefs.assistLateral.getValue();
        case T_BEREG:
            return Prefs.tdPrefs.assistPrefs.assistAccel.getValue();
        case T_BREMS:
            return Prefs.tdPrefs.assistPrefs.assistBrake.getValue();
        }
        // Unknown types count as disabled, which keeps their markers hidden.
        return false;
    }

    /** Icon auf der Karte erzeugen */
    public void addToMap(GoogleMap map) {
        // Adding is done only once; a second call keeps the existing marker.
        if (marker != null) return;
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(createIcon()));
        // The icon is centred horizontally, and the point 90% down its height sits on the map
        // position.
        markerOptions.anchor(0.5f, 0.90f);
        // visible receives whether this type is enabled at creation; onChanged later passes
        // the current state through setVisible.
        markerOptions.visible(isTypeEnabled(type));
        // LatLang wird vielleicht später gesetzt
        if (latLng != null) markerOptions.position(latLng);
        marker = map.addMarker(markerOptions);
    }

    /** Kennung der Einheit für den aktuellen Typ */
    public String getLabel() {
        switch (type) {
        case T_GESCHWINDIGKEIT:
            return AppBase.getPrefs().speedUnits.getTitle();
        case T_DREHZAHL:
            return AppBase.getPrefs().scaleLabels.getLabel();
        case T_LEISTUNG:
            return AppBase.getPrefs().accelerationUnits.getLabel();
        case T_QUERBESCHL:
            return AppBase.getPrefs().pressurePref.getLabel();
        case T_BEREG:
            return AppBase.getPrefs().elevationUnits.getAccelerationLabel();
        case T_BREMS:
            return AppBase.getPrefs().elevationUnits.getBrakingLabel();
        }
        return "";
    }

    /** Bestimme pos aus der Zeit des letzten Frames
     * @param latestMainFrameTime */
    public int computePos(long latestMainFrameTime) {
        // Time difference divided by 200 with integer division, truncated toward zero; for time
        // 5000 and latestMainFrameTime 3000 the result is 10, and a time before the frame gives a
        // negative index.
        pos = (int) ((time - latestMainFrameTime) / 200);
        return pos;
    }

    @Override
    public void onChanged(PrefEntry pref) {
        // Visibility needs both the last setShown request and the type being enabled, so turning a
        // type back on does not show a marker the caller hid.
        if (marker != null) marker.setVisible(shown && isTypeEnabled(type));
    }

    /** Blendet den Marker ein, sofern sein Typ eingeschaltet ist, oder aus */
    public void setShown(boolean shown) {
        this.shown = shown;
        // Before addToMap the request is only stored and later used by onChanged.
        if (marker != null) marker.setVisible(shown && isTypeEnabled(type));
    }

    /** Erzeuge die Parameter für den Insert Befehl */
    public String toSqlValues() {
        builder = new StringBuilder();
        // Degrees are scaled by one million and cut to int by truncation, e.g. 48.1234567 becomes
        // 48123456; getLatLng must not be null here.
        String sLat = Integer.toString((int) (getLatLng().latitude * 1000000));
        String sLng = Integer.toString((int) (getLatLng().longitude * 1000000));
        String sType = Integer.toString(getType());
        String sPos = Integer.toString(getPos());
        String sValue = Float.toString(getValue());
        String sTime = Long.toString(getTime());
        String sTid = Long.toString(getTid());
        // With the separator this yields e.g. VALUES
        // ('48123456','11567890','1','10','87.5','5000','3');
        builder.append("VALUES ('").append(sLat).append(SEPARATOR).append(sLng).append(SEPARATOR).append(sType)
                .append(SEPARATOR).append(sPos).append(SEPARATOR).append(sValue).append(SEPARATOR).append(sTime)
                .append(SEPARATOR).append(sTid).append("');");
        return builder.toString();
    }

    /** Prüft, ob ein anderes Objekt gleich dem eigenen ist: alle Werte werden geprüft */
    @Override
    public boolean equals(Object object) {
        // A null or foreign object returns false here, before any field is read.
        if (!(object instanceof PeakMarker)) return false;
        PeakMarker other = (PeakMarker) object;
        // Doubles and floats are compared with !=, so a NaN value never matches; both markers need
        // a location set.
        if (other.getLatLng().latitude != getLatLng().latitude) return false;
        if (other.getLatLng().longitude != getLatLng().longitude) return false;
        if (other.getType() != getType()) return false;
        if (other.getPos() != getPos()) return false;
        if (other.getValue() != getValue()) return false;
        if (other.getTime() != getTime()) return false;
        if (other.getTid() != getTid()) return false;
        return true;
    }

    /** Beschreibung der Einheit je nach Einstellung */
    public String getDescription() {
        switch (type) {
        case T_GESCHWINDIGKEIT:
            return AppBase.getPrefs().speedUnits.getUnitName();
        case T_DREHZAHL:
            return AppBase.getPrefs().scaleLabels.getUnit();
        case T_LEISTUNG:
            return AppBase.getPrefs().accelerationUnits.getName();
        case T_QUERBESCHL:
            return AppBase.getPrefs().pressurePref.getUnit();
        case T_BEREG:
            return AppBase.getPrefs().elevationUnits.getUnit();
        case T_BREMS:
            return AppBase.getPrefs().elevationUnits.getUnit();
        }
        return "";
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public int getPos() {
        return pos;
    }

    /** Gibt zurück z.B 87 Km/h */
    public String getDisplayText() {
        switch (type) {
        case T_GESCHWINDIGKEIT:
            return AppBase.getPrefs().speedUnits.format(value) + " " + AppBase.getPrefs().speedUnits.getUnit();
        case T_DREHZAHL:
            return AppBase.getPrefs().scaleLabels.format(value) + " " + AppBase.getPrefs().scaleLabels.getUnit();
        case T_LEISTUNG:
            return AppBase.getPrefs().accelerationUnits.format(value) + " "
                    + AppBase.getPrefs().accelerationUnits.getUnit();
        case T_QUERBESCHL:
            return AppBase.getPrefs().pressurePref.format(value) + " " + AppBase.getPrefs().pressurePref.getUnit();
        case T_BEREG:
        case T_BREMS:
            // Longitudinal acceleration and braking share the elevationUnits formatting and unit.
            return AppBase.getPrefs().elevationUnits.format(value) + " " + AppBase.getPrefs().elevationUnits.getUnit();
        }
        return "";

    }

    public long getTime() {
        return time;
    }

    public long getTid() {
        return tId;
    }

    public int getType() {
        return type;
    }

    @Override
    public void onUnitChanged(String unitType) {
        if (unitType.equals(prefKey)) {
            if (marker != null) {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(createIcon()));
            }
        }
    }

    public String getTitle() {
        switch (type) {
        case T_GESCHWINDIGKEIT:
            return AppBase.getPrefs().speedUnits.getUnitName();
        case T_DREHZAHL:
            return AppBase.getPrefs().scaleLabels.getUnit();
        case T_LEISTUNG:
            return AppBase.getPrefs().accelerationUnits.getName();
        case T_QUERBESCHL:
            return AppBase.getPrefs().pressurePref.getTitle();
        case T_BEREG:
            // The sign tells acceleration and braking apart in the icon header, since both use the
            // same unit.
            return "+" + AppBase.getPrefs().elevationUnits.getUnit();
        case T_BREMS:
            return "-" + AppBase.getPrefs().elevationUnits.getUnit();
        }
        return "";

    }

    public float getValue() {
        return value;
    }

    public String getValueText() {
        switch (type) {
        case T_GESCHWINDIGKEIT:
            return AppBase.getPrefs().speedUnits.format(value);
        case T_DREHZAHL:
            return AppBase.getPrefs().scaleLabels.format(value);
        case T_LEISTUNG:
            return AppBase.getPrefs().accelerationUnits.format(value);
        case T_QUERBESCHL:
            return AppBase.getPrefs().pressurePref.format(value);
        case T_BEREG:
        case T_BREMS:
            return AppBase.getPrefs().elevationUnits.format(value);
        }
        return "";
    }

    /** Prüft ob LatLng gesetzt ist */
    public boolean hasLatLng() {
        return latLng != null;
    }

    /** Erzeugt das Icon für Marker auf der Karte */
    public Bitmap createIcon() {
        // The text coordinates are fractions of a quarter of the screen width; at 1080 pixels
        // width is 270, so the title sits at (135, 67.5) and the value at (135, 121.5).
        int width = (int) (ScreenMetrics.getScreenWidth() * 0.25f);
        // A mutable copy is drawn on, so the shared largeIcon bitmap keeps its plain look for
        // other markers.
        Bitmap iconBitmap = DisplayStyles.largeIcon.copy(DisplayStyles.largeIcon.getConfig(), true);
        Canvas canvas = new Canvas(iconBitmap);
        canvas.drawText(getTitle(), 0.5f * width, 0.25f * width, DisplayStyles.whiteUnitPaint);
        canvas.drawText(getValueText(), 0.5f * width, 0.45f * width, DisplayStyles.whiteValuePaint);
        return iconBitmap;
    }

    /** Bestimmt pos neu, aber nur falls sie bereits gesetzt ist */
    protected void updatePosIfSet(long latestMainFrameTime) {
        // An index of 0 counts as unset and is left alone, so a marker whose real index is 0 is
        // never recomputed; otherwise the same formula as computePos applies.
        if (pos == 0) return;
        pos = (int) ((time - latestMainFrameTime) / 200);
    }

    /** Alle Daten als String */
    @Override
    public String toString() {
        builder = new StringBuilder();
        // Unlike toSqlValues, coordinates are printed at full double precision; the location must
        // be set.
        String sLat = Double.toString(getLatLng().latitude);
        String sLng = Double.toString(getLatLng().longitude);
        String sType = Integer.toString(getType());
        String sPos = Integer.toString(getPos());
        String sValue = Float.toString(getValue());
        String sTime = Long.toString(getTime());
        String sTid = Long.toString(getTid());
        builder.append("Maxima (").append(sLat).append(" ").append(sLng).append(") Type ").append(sType).append(" Pos ")
                .append(sPos).append(" Wert ").append(sValue).append(" Time ").append(sTime).append(" tID ")
                .append(sTid);
        return builder.toString();
    }

    /** Wird verwendet um latLng zu setzen */
    public void setLatLng(LatLng latLng) {
        // Only the first location is accepted; later calls are ignored, and passing null while
        // unset leaves it unset.
        if (this.latLng == null) {
            this.latLng = latLng;
            // LatLang ist gesetzt, also wird der Marker dorthin verschoben
            if (marker != null) marker.setPosition(latLng);
        }
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public void setTime(long time) {
        // As with the location, only the first non-zero time is kept.
        if (this.time == 0) this.time = time;
    }
}
