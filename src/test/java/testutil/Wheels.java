/*
 * Turns a WheelView to an item by tapping rows away from its middle, each tap limited to two rows
 * and followed by 500 ms of main-looper time to settle. From item 3 to 8 the taps land 2, 2 and 1
 * rows below the middle. After 201 taps without reaching the item, it fails.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import com.valdatia.basic.wheel.WheelView;

/** The person's part on a wheel: taps the rows above or below the middle until it shows the item. */
public final class Wheels {

    private Wheels() {
    }

    public static void turnTo(WheelView wheel, int item) {
        // five rows are visible: a tap moves the wheel by up to two rows, then it settles
        float row = wheel.getHeight() / 5f;
        for (int taps = 0; wheel.getCurrentItem() != item; taps++) {
            if (taps > 200)
                throw new AssertionError("wheel stays at " + wheel.getCurrentItem() + ", not " + item);
            int rows = Math.max(-2, Math.min(2, item - wheel.getCurrentItem()));
            Phone.tap(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f + rows * row);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }
}
