package testutil;

import standin.bluetooth.StandinBluetooth;

/**
 * Robolectric's clock moved on in steps of 100 ms with the stand-in devices
 * (StandinBluetooth.advance): a link thread that waits for the clock in connect, while nothing
 * else is due, then connects before the time is used up.
 */
public final class Clock {

    private Clock() {
    }

    public static void run(long ms) {
        for (long t = 0; t < ms; t += 100)
            StandinBluetooth.advance(Math.min(100, ms - t));
    }
}
