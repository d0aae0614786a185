/*
 * Keeps the three status bar icons (state, connection, engine) in step with device, data and
 * settings callbacks. The constructor finds the icons in the given container, sets their default
 * images, registers with the data store and the settings store, and preloads the connection
 * drawables. onConfigChanged drives the engine icon, onDeviceState the state icon, and
 * onStatusChanged the connection icon. release() unregisters from both stores and drops the views;
 * BaseActivity additionally adds and removes the holder on AppBase callbacks.
 */
package com.valdatia.ddbase;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import app.car.model.CarObject;
import obd.connection.DeviceListener;
import app.lifecycle.AppBase;
import app.car.data.DataStore;
import app.car.data.SettingsStore;

@SuppressWarnings("synthetic-access")
public class StatusIconHolder implements DeviceListener, DataStore.DataListener, SettingsStore.ConfigListener
{
   /**
    * Index 0 is no connection, 1 Bluetooth and 2 engine on; they are loaded once in the
    * constructor and reused by onStatusChanged.
    */
   Drawable[] drawables = new Drawable[3];

   private ImageView stateIcon;
   private ImageView connectionIcon;
   private ImageView engineIcon;

   public StatusIconHolder(View container)
   {
      stateIcon = (ImageView) container.findViewById(ViewIds.stateIcon);
      connectionIcon = (ImageView) container.findViewById(ViewIds.connectionIcon);
      engineIcon = (ImageView) container.findViewById(ViewIds.engineIcon);

      engineIcon.setImageResource(DrawableIds.engineDefault);
      connectionIcon.setImageResource(DrawableIds.connectionNone);
      stateIcon.setImageResource(DrawableIds.stateConfig);

      AppBase.getDataStore().addDataListener(this);
      AppBase.getSettingsStore().addConfigListener(this);

      drawables[0] = connectionIcon.getResources().getDrawable(DrawableIds.connectionNone);
      drawables[1] = connectionIcon.getResources().getDrawable(DrawableIds.connectionBluetooth);
      drawables[2] = connectionIcon.getResources().getDrawable(DrawableIds.connectionEngineOn);
   }

   @Override
   public void onConfigChanged(final int mode, boolean moded)
   {
      // Modes that are not listed leave the icon as it is; for example mode 3 shows
      // engineConfigData, 6 shows inactive and -1 shows active.
      switch (mode)
      {
      case 3:
         engineIcon.setImageResource(DrawableIds.engineConfigData); break;
      case 0:
      case 5:
      case 6:
      case 7:
      case 8:
         engineIcon.setImageResource(DrawableIds.engineConfigInactive); break;
      case -1:
      case 1:
      case 2:
      case 4:
      case 9:
      case 10:
         engineIcon.setImageResource(DrawableIds.engineConfigActive); break;
      }
   }

   public void release()
   {
      AppBase.getDataStore().removeDataListener(this);
      AppBase.getSettingsStore().removeConfigListener(this);
      stateIcon = null;
      connectionIcon = null;
      engineIcon = null;
   }

   @Override
   public void onDeviceState(int status)
   {
      // Device states arriving after release() are ignored, because the views have been set to
      // null.
      if (stateIcon == null)
         return;

      // Any status other than 1, 2 or 3 keeps the current state icon.
      switch (status)
      {
      case 1:		stateIcon.setImageResource(DrawableIds.stateConfig); break;
      case 2:		stateIcon.setImageResource(DrawableIds.stateEngineStart); break;
      case 3:		stateIcon.setImageResource(DrawableIds.stateEngine);   break;
      }
   }

   @Override
   public void onStatusChanged(DeviceListener.ConnectionStatus newStatus)
   {
      // ------ Icon setzen ------------------------------------
      switch (newStatus)
      {
      // Bluetooth-only and connected with engine off both use drawable 1, engine on uses 2, and
      // every other status falls back to 0.
      case nur_bluetooth:			connectionIcon.setImageDrawable(drawables[1]); break;
      case verbunden_motor_an:	connectionIcon.setImageDrawable(drawables[2]); break;
      case verbunden_motor_aus:	connectionIcon.setImageDrawable(drawables[1]); break;
      default:		connectionIcon.setImageDrawable(drawables[0]); break;
      }
      // postInvalidate only queues a redraw, so it can be called from a thread other than the UI
      // thread.
      connectionIcon.postInvalidate();
   }

   @Override
   public void onConnecting() {
   }


   @Override
   public void onReady() {
   }


   @Override
   public void onProtocolSelected(CarObject car) {
   }


   @Override
   public void onDisconnected() {
   }
   
}
