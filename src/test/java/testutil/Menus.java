/*
 * Drives the app's custom menus as a finger would. follow clicks a screen's menu button, then for
 * each title builds a CustomMenuActivity from the intent started last and taps the matching row
 * through tapRow. Every title but the last must therefore open another menu, and the intent
 * started by the final tap goes back to the caller.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;

import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.drivedeck.home.R;

/** The person's part in the custom menus: the menu button of a screen, then rows tapped by title. */
public final class Menus {

    private Menus() {
    }

    /**
     * Taps the screen's menu button, then each row by its title, opening the submenus on the way;
     * returns the intent that the last row started.
     */
    public static Intent follow(Activity screen, String... titles) {
        screen.findViewById(R.id.customMenuButton).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        for (String title : titles) {
            // Each title needs a started intent aimed at CustomMenuActivity; with no titles, the
            // intent of the menu button itself comes back unchecked.
            if (next == null || !CustomMenuActivity.class.getName().equals(next.getComponent().getClassName()))
                throw new AssertionError("no menu open before " + title + ": " + next);
            next = tapRow(Robolectric.buildActivity(CustomMenuActivity.class, next).setup().get(), title);
        }
        return next;
    }

    /** Taps the row with this title in an open menu; returns the intent it started, or null. */
    public static Intent tapRow(PreferenceActivity menu, String title) {
        ListView list = menu.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            // contentEquals compares characters, so a styled title still matches a plain string.
            // Rows that are not Preferences are skipped, and the first matching row wins.
            if (row instanceof Preference && title.contentEquals(((Preference) row).getTitle())) {
                list.performItemClick(null, i, rows.getItemId(i));
                return shadowOf(menu).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + title);
    }
}
