/*
 * An empty package-private class with no members.
 */
package com.valdatia.trackdrive.tracking.location;

final class LocationPlaceholder {
}
