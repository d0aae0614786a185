// Stand-in for the Google Maps SDK (com.google.android.gms.maps.MapsInitializer), which no
// registry serves. There are no services to set up; it reports success (0) as the SDK does.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        if (context == null) throw new NullPointerException("Context is null");
        return 0;
    }
}
