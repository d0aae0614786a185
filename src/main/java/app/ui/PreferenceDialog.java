/*
 * Shows an informational CustomDialog unless the user turned it off earlier with its negative
 * button. The on/off state is a boolean in the default SharedPreferences under the caller's key,
 * and a missing key counts as enabled. show() delegates with a width ratio of 0.8.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.ui.StringIds;

public class PreferenceDialog {
    
    /**
     * Zeigt einen CustomDialog, sofern er nicht abgeschaltet wurde.
     * 
     * @param context
     * @param prefKey
     * @param title
     * @param details
     */
    public static void show(final Context context, final String prefKey, String title, String details) {
        showIfEnabled(context, prefKey, title, details, 0.8f); 
    }
    
    /**
     * Zeigt (nachdem geprüft wurde, ob er abgeschaltet wurde) einen CustomDialog;
     * der negative Button schaltet ihn dauerhaft ab.
     * 
     * @param context
     * @param prefKey
     * @param title
     * @param details
     * @param widthRatio
     */
    public static void showIfEnabled(final Context context, final String prefKey, String title, String details, float widthRatio) {
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so a key that was never written still shows the dialog.
        boolean isEnabled = prefs.getBoolean(prefKey, true);
        
        if (isEnabled){
            
            CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(context);
            
            // The title fills the dialog header and the details become the message, so the message
            // branch of create() is used.
            builder.setTitleText(title);
            builder.setMessageText(details);
            
            // build positive button
            builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            
            // build negative button
            builder.setNegativeButton(StringIds.dontShowAgain, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Writes false under prefKey with commit(), which saves synchronously, so
                    // later calls for this key skip the dialog.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean(prefKey, false)
                        .commit();
                }
            });
    
            builder.setWidthRatio(widthRatio);
            // Weight 3 makes the "don't show again" button take a larger share of the button row.
            builder.setButtonWeight(3);
            
            CustomDialog dialog = builder.create();
            
            dialog.show();
        }

    }
}
