/*
 * Owns a LocationTracker created with the holder and releases it once; after release, data is null
 * and further calls do nothing.
 */
package com.valdatia.testdrive;

public class ResourceHolder {

    public LocationTracker data;

    ResourceHolder() {
        data = new LocationTracker();
    }

    public void release() {
        if (data != null) {
            data.release();
            data = null;
        }
    }

}
