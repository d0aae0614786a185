/*
 * Keeps a label, a flags word and a two-level map from an outer address to inner maps of address
 * to length; addEntry creates an inner map on first use, and reset, also run by the constructor,
 * empties all three.
 */
package app.dongle;

import app.ui.logging.AppLog;

import android.util.Log;

import java.util.HashMap;

// Schmierzettel: per ECU id a map of address to value
public final class EcuMap
{
    public String label;
    public int flags;
    public HashMap<Integer, HashMap<Integer, Integer>> entries = new HashMap<>();

    public EcuMap ()
    {
        reset ();
    }

    public void addEntry(int fsetAddress, int fsetLen, int fwdAddress)
    {
        if (!entries.containsKey(fsetAddress))
        {
            if (AppLog.enabled) Log.v ("test", String.format ("adding map for %02X",fsetAddress));
            entries.put (fsetAddress, new HashMap<Integer, Integer> ());
        }
        // The length is stored under fwdAddress, so repeating the same fwdAddress for one
        // fsetAddress overwrites the earlier length.
        entries.get (fsetAddress).put (fwdAddress, fsetLen);
        if (AppLog.enabled) Log.v ("test", String.format ("Schmierzettel add new ECUID %02X with %08X for 0x%02X",fsetAddress,fsetLen,fwdAddress));
    }


    void reset ()
    {
        label = null;
        flags = 0;
        entries.clear ();
    }

}
