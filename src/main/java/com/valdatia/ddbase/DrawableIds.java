/*
 * Exposes drawable ids from R.drawable as ddbase constants, in sets named for connection, engine
 * configuration, GPS, online and overall state. Only ids are held here, and nothing is loaded.
 */
package com.valdatia.ddbase;

import com.valdatia.drivedeck.home.R;

public final class DrawableIds
{
   public static final int auswahlBackground = R.drawable.auswahlBackground;
   /**
    * The connection drawables are four separate resources, one per state name, and any of them can
    * be set on the same image view.
    */
   public static final int connectionBluetooth = R.drawable.connectionBluetooth;
   public static final int connectionEngineOff = R.drawable.connectionEngineOff;
   public static final int connectionEngineOn = R.drawable.connectionEngineOn;
   public static final int connectionNone = R.drawable.connectionNone;
   public static final int engineConfigActive = R.drawable.engineConfigActive;
   public static final int engineConfigData = R.drawable.engineConfigData;
   public static final int engineConfigInactive = R.drawable.engineConfigInactive;
   public static final int engineDefault = R.drawable.engineDefault;
   /**
    * gpsInactive, gpsReady and gpsSearching are three distinct drawables, one for each GPS state
    * name.
    */
   public static final int gpsInactive = R.drawable.gpsInactive;
   public static final int gpsReady = R.drawable.gpsReady;
   public static final int gpsSearching = R.drawable.gpsSearching;
   public static final int onlineInitial = R.drawable.onlineInitial;
   public static final int onlineOff = R.drawable.onlineOff;
   public static final int onlineOk = R.drawable.onlineOk;
   public static final int onlineReset = R.drawable.onlineReset;
   public static final int stateConfig = R.drawable.stateConfig;
   public static final int stateEngine = R.drawable.stateEngine;
   public static final int stateEngineStart = R.drawable.stateEngineStart;
}
