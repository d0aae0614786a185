/*
 * Runs a gear measurement as a series of steps driven by OBD snapshots. The configure button first
 * shows a wheel for choosing 5 to 8 samples, then starts the measurement, which builds one
 * MessageView followed by one GangDetectView per sample, all sharing one readings array. Each
 * snapshot passes rpm and speed to the current step's detect: 1 moves on, 0 waits, and anything
 * else aborts. After the last step, the readings are stored as gear times under the active
 * protocol's name, read back, and installed as new GearRatios before the activity finishes.
 */
package com.valdatia.cardataservice.auto_erkenn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.car.BtPacket;
import app.car.model.GearRatios;
import obd.connection.ConnectionController;
import obd.connection.ObdCallback;
import app.lifecycle.AppBase;
import app.command.IconIds;
import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.DialogUtils;
import app.ui2.ScreenMetrics;
import app.ui2.ViewUtils;
import graphics.bitmap.BitmapCache;

import com.valdatia.basic.wheel.ArrayWheelAdapter;
import com.valdatia.basic.wheel.WheelChangedListener;
import com.valdatia.basic.wheel.WheelView;
import com.valdatia.cardataservice.auto_erkenn.ui.GangDetectView;
import com.valdatia.cardataservice.auto_erkenn.ui.GaugeView;
import com.valdatia.cardataservice.auto_erkenn.ui.MessageView;
import com.valdatia.commons.database.VehicleDatabase;

public class GangErkennung
  extends BaseActivity
  implements ObdCallback
{
  private PowerManager.WakeLock wakeLock;
  AnsichtView measureView;
  int screenWidth;
  int screenHeight;
  private ConnectionController controller;
  float[] readings;
  Button abortButton;
  Button configButton;
  /**
   * Matches the wheel's first item; the wheel listener overwrites it.
   */
  int sampleCount = 5;
  private GaugeView[] steps = null;
  private int currentStep;
  Bitmap iconBitmap;
  Bitmap iconBitmapSmall;
  
  /**
   * Reached from the abort button and from back press, possibly before any steps exist; the empty
   * catch lets cleanup and finish still run when steps is null or currentStep is -1.
   */
  void abort()
  {
    try
    {
      this.steps[this.currentStep].reset();
    } catch (Exception e) {}
    this.steps = null;
    // -1 makes onSnapshot ignore snapshots that arrive before finish takes effect.
    this.currentStep = -1;
    this.controller.connectDevice();
    finish();
  }
  
  void startMeasurement()
  {
    this.controller.onPermissionResultWithFlag(this, new int[] { 3, 1 }, null, true);
    
    // Tolerance by protocol: 9 for protocols 1 to 4, 3 for protocols 5 to 7, and 1 for anything else.
    int tolerance_pct = 1;
    switch (this.controller.getActiveProtocol().getProtocol())
    {
    case 1: 
    case 2: 
    case 3: 
    case 4: 
      tolerance_pct = 9;
      break;
    case 5: 
    case 6: 
    case 7: 
      tolerance_pct = 3;
    }
    // Steps get the full width and a share of the height: 72.5% in landscape and 85% in portrait,
    // e.g. 1920 px tall in portrait gives h = 1632.
    int w = this.screenWidth;
    int h;
    double y;
    if (this.screenWidth > this.screenHeight)
    {
      y = this.screenHeight;
      h = (int)(0.725D * y);
    }
    else
    {
      y = this.screenHeight;
      h = (int)(0.85D * y);
    }
    String unit = getString(StringIds.unit);
    
    // step 0 shows a message, each following step records one reading
    this.readings = new float[this.sampleCount];
    // One extra slot for the message step, e.g. 5 samples give 6 steps, with indices 1 to 5 being
    // detection steps.
    this.steps = new GaugeView[this.readings.length + 1];
    this.steps[0] = new MessageView(this, w, h);
    for (int i = 1; i < this.readings.length + 1; i++) {
      // Each detection step gets its 1-based number and the same readings array, which onSnapshot
      // later saves.
      this.steps[i] = new GangDetectView(this, w, h, unit, i, this.readings, tolerance_pct, this.iconBitmapSmall, this.iconBitmap);
    }
    this.currentStep = 0;
    this.measureView.setState(this.steps[0]);
    this.steps[this.currentStep].start();
  }
  
  void showMeasurement()
  {
    TextView tv = (TextView)findViewById(ViewIds.infoText);
    tv.setVisibility(View.GONE);
    findViewById(ViewIds.pickerFrameTop).setVisibility(View.GONE);
    findViewById(ViewIds.pickerFrameBottom).setVisibility(View.GONE);
    WheelView wheel = (WheelView)findViewById(ViewIds.sampleWheel);
    wheel.setVisibility(View.GONE);
    this.measureView.setVisibility(View.VISIBLE);
    this.abortButton.setVisibility(View.VISIBLE);
    this.configButton.setVisibility(View.GONE);
    startMeasurement();
  }
  
  void showSampleCountPicker()
  {
    TextView label = (TextView)findViewById(ViewIds.infoText);
    ViewUtils.scaleTextSize(label, 0.07F, false);
    label.setGravity(Gravity.CENTER);
    label.setText(StringIds.samplePrompt);
    
    findViewById(ViewIds.pickerFrameTop).setVisibility(View.VISIBLE);
    findViewById(ViewIds.pickerFrameBottom).setVisibility(View.VISIBLE);
    
    WheelView wheel = (WheelView)findViewById(ViewIds.sampleWheel);
    wheel.setVisibility(View.VISIBLE);
    
    String[] samples = { "5", "6", "7", "8" };
    wheel.setViewAdapter(new ArrayWheelAdapter(this, samples));
    wheel.setCurrentItem(0);
    wheel.addChangedListener(new WheelChangedListener()
    {
      public void onChanged(WheelView wheel, int oldValue, int newValue)
      {
        Analytics.trackInteraction();
        // the first wheel item stands for 5 samples
        GangErkennung.this.sampleCount = (newValue + 5);
      }
    });
    // Replaces the listener set in onCreate, so the next click on this button starts the
    // measurement instead of reopening the picker.
    this.configButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        GangErkennung.this.showMeasurement();
        Analytics.trackInteraction();
      }
    });
  }
  
  @Override
  public void onUpdate(BtPacket para) {}
  
  @Override
  public void onSnapshot(BtPacket para)
  {
    if ((this.measureView == null) || (this.currentStep < 0)) {
      return;
    }
    float rpm = para.getRpm();
    float v = para.getSpeedKmh();
    
    int result = this.steps[this.currentStep].detect(rpm, v);
    if (result == 1)
    {
      // E.g. with 6 steps, a success on step 5 makes currentStep 6, equal to steps.length, which
      // ends the run.
      this.currentStep += 1;
      if (this.currentStep == this.steps.length)
      {
        // Set before saving, so later snapshots stop at the early return.
        this.currentStep = -1;
        this.controller.connectDevice();
        DialogUtils.showMessage(getApplicationContext(), StringIds.detectionDone);
        VehicleDatabase.saveGearTimes(AppBase.getCallbacks().getActiveProtocol().getName(), this.readings);
        // If the load gives null, the current gear ratios stay unchanged.
        float[] times = VehicleDatabase.loadGearTimes(AppBase.getCallbacks().getActiveProtocol().getName());
        if (times != null)
        {
          // The new GearRatios keeps the current automatic flag; the third argument is true either
          // way.
          if (AppBase.getCallbacks().getActiveProtocol().getGears().isAutomatic()) {
            AppBase.getCallbacks().getActiveProtocol().setGears(new GearRatios(times, true, true));
          } else {
            AppBase.getCallbacks().getActiveProtocol().setGears(new GearRatios(times, false, true));
          }
        }
        this.abortButton.setEnabled(false);
        GaugeView pane = this.steps[(this.steps.length - 1)];
        pane.reset();
        
        finish();
      }
      else
      {
        // Resets the step just passed, then starts the next one and shows it.
        GaugeView pane = this.steps[(this.currentStep - 1)];
        pane.reset();
        this.steps[this.currentStep].start();
        this.measureView.setState(this.steps[this.currentStep]);
      }
    }
    else if (result != 0)
    {
      abort();
    }
    // Redraws after every handled snapshot.
    this.measureView.invalidate();
  }
  
  /**
   * Back goes through abort, so cleanup matches the abort button.
   */
  public void onBackPressed()
  {
    abort();
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.gangErkennung);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    this.screenWidth = ScreenMetrics.getScreenWidth();
    this.screenHeight = ScreenMetrics.getScreenHeight();
    // Icon edge is a share of screen height: 40% in portrait and 60% in landscape, e.g. 1000 px
    // high in landscape gives 600 x 600 icons.
    double size = 0.4D;
    if (this.screenWidth > this.screenHeight) {
      size = 0.6D;
    }
    this.iconBitmap = BitmapCache.getBitmap(getResources(), IconIds.iconSecondary, (int)(this.screenHeight * size), (int)(this.screenHeight * size), true);
    this.iconBitmapSmall = BitmapCache.getBitmap(getResources(), IconIds.iconTertiary, (int)(this.screenHeight * size), (int)(this.screenHeight * size), true);
    
    TextView TextView_header = (TextView)findViewById(ViewIds.headerText);
    TextView_header.setText(getString(StringIds.title));
    ViewUtils.styleBoldText(TextView_header, 0.053F);
    
    this.abortButton = ((Button)findViewById(ViewIds.abortButton));
    this.abortButton.setText(StringIds.abort);
    ViewUtils.styleButton(this.abortButton);
    this.abortButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        GangErkennung.this.abort();
        Analytics.trackInteraction();
      }
    });
    this.configButton = ((Button)findViewById(ViewIds.configButton));
    this.configButton.setText(StringIds.configure);
    ViewUtils.styleButton(this.configButton);
    // The first click opens the sample picker, which then replaces this listener.
    this.configButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        GangErkennung.this.showSampleCountPicker();
        Analytics.trackInteraction();
      }
    });
    this.measureView = ((AnsichtView)findViewById(ViewIds.measureView));
    this.controller = AppBase.getCallbacks();
    TextView label = (TextView)findViewById(ViewIds.infoText);
    ViewUtils.scaleTextSize(label, 0.05F, false);
    label.setText(StringIds.instructions);
    // Padding is 5% of screen height left and right and 3% on top, e.g. 40 and 24 px for 800 px.
    label.setPadding((int)(0.05F * this.screenHeight), (int)(0.03F * this.screenHeight), (int)(0.05F * this.screenHeight), 0);
    label.setTextColor(Color.WHITE);
    PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
    // The wake lock is held only between onResume and onPause, which keeps
    // the screen on during measurement.
    this.wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DD_AGR");
  }
  
  /**
   * Drops the icon references so this activity no longer holds the bitmaps.
   */
  protected void onDestroy()
  {
    this.iconBitmap = null;
    this.iconBitmapSmall = null;
    super.onDestroy();
  }
  
  protected void onPause()
  {
    super.onPause();
    // The isHeld checks keep acquire and release paired, since a reference-counted wake lock
    // acquired twice would need two releases.
    if (this.wakeLock.isHeld()) {
      this.wakeLock.release();
    }
  }
  
  protected void onResume()
  {
    super.onResume();
    if (!this.wakeLock.isHeld()) {
      this.wakeLock.acquire();
    }
  }
}
