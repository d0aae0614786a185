/*
 * Defines a custom dial view that adds a pressable overlay button on top of the toggle dial and
 * calls a listener when that button is released. layoutFaces builds the button from the style's
 * dial and center bitmaps in a band at the bottom of the view. onTouchEvent gives touches to that
 * button before the parent's handling. Label, value, title and toggle positions are fixed
 * fractions of the bounds. formatValue and getDisplayedEinheit read the inherited data field,
 * returning "-" or "" while no data is set.
 */
package com.valdatia.zeiger.fueldrive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.ui2.Analytics;
import com.valdatia.zeiger.zifferblatt.DialStyle;
import com.valdatia.zeiger.zifferblatt.PressButton;
import com.valdatia.zeiger.zifferblatt.ToggleDialView;

public class FDZifferblatt extends ToggleDialView {

   /**
    * Created in layoutFaces and used directly by drawOverlay and onTouchEvent, so layoutFaces must
    * run before either of them.
    */
   PressButton overlay;

   /**
    * Called on every release over the overlay, so it must be set through setOnMaxResetListener
    * first.
    */
   View.OnClickListener onMaxResetListener;

   public FDZifferblatt(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   protected void drawOverlay(Canvas canvas) {
      super.drawOverlay(canvas);
      // Drawn after the parent's overlay, so the button appears on top.
      overlay.draw(canvas);
   }

   /************************************************************************/
   /* Benutzeroberfläche:										*/
   /************************************************************************/
   @Override
   protected Point computeLabelPoint(DialStyle style, Rect bounds) {
      // The y value is 0.48 of centerY plus centerY times the style's rotation offset, so centerY
      // 200 with an offset of 0.1 gives 96 + 20 = 116.
      return new Point(bounds.centerX(),
            (int)(bounds.centerY() * 0.48f + bounds.centerY() * style.getRotationOffset()));
   }

   @Override
   protected Point computeValuePoint(DialStyle mStyle, Rect bounds) {
      // With a 400 by 400 bounds centred at (200, 200), the value is placed at (290, 308).
      return new Point((int)(bounds.centerX() * 1.45f), (int)(bounds.centerY() * 1.54f));
   }

   @Override
   protected Bitmap createNeedleBitmap(DialStyle style, Rect bounds) {
      // The needle bitmap is a square 93% of the bounds width, so 400 gives 372.
      return style.createLogoBitmap(getContext(), (int)(bounds.width() * 0.93),
            (int)(bounds.width() * 0.93));
   }

   @Override
   protected Bitmap createFaceBitmap(DialStyle style, Rect bounds) {
      // A square at full width; the bounds height is not used.
      return style.createLabelBitmap(getContext(), bounds.width(), bounds.width());
   }

   public String getDisplayedEinheit() {
      return data == null ? "" : data.getTitle();
   }

   @Override
   protected void layoutFaces(DialStyle style, Rect bounds) {
      super.layoutFaces(style, bounds);

      final int w = bounds.width();
      Bitmap centerBitmap = style.createCenterBitmap(getContext(), w, w);
      Bitmap dialBitmap = style.createDialBitmap(getContext(), w, w);
      // For w = 400 the button rect is (100, 328, 300, 400). The toggle rect ends at 0.81w = 324,
      // so the two do not overlap.
      overlay = new PressButton(dialBitmap, centerBitmap, true, new Rect((int)(0.25*w),
            (int)(0.82*w), (int)(w*0.75), w));
   }

   @Override
   protected Rect computeToggleBounds(DialStyle style, Rect bounds) {
      final int w = bounds.width();
      // For w = 400 this gives (100, 260, 300, 324), just above the overlay button.
      return new Rect((int)(w*0.25), (int)(w*0.65), (int)(w*0.75), (int)(w*0.81));
   }

   @Override
   protected Point computeTitlePoint(DialStyle style, Rect bounds) {
      // Both coordinates scale centerX, so with centerX 200 the title sits at (134, 308) whatever
      // the height.
      return new Point((int)(bounds.centerX() * 0.67f), (int)(bounds.centerX() * 1.54f));
   }

   public String formatValue(double delta_s, double delta_m, double delta_l) {
      // Casts data to FuelDataType, so any other data type throws ClassCastException here.
      if (data != null)
         return ((FuelDataType) data).formatValue(delta_s, delta_m, delta_l);
      else
         return "-";
   }
   /************************************************************************/
   /* Touch:		  										*/
   /************************************************************************/
   @Override public boolean onTouchEvent(final MotionEvent event){
      final int x = (int) event.getX();
      final int y = (int) event.getY();
      // While updatePressed returns true, the event is consumed and the parent's toggle handling
      // never sees it.
      if(overlay.updatePressed(x, y)){
         // Only ACTION_UP completes the press: the click is tracked, the button is released, and
         // then the listener receives this view.
         if(event.getActionMasked() == MotionEvent.ACTION_UP){
            Analytics.trackClick();
            overlay.release();
            onMaxResetListener.onClick(this);
         }
         return true;
      }
      // Touches outside the button fall through to the toggle dial.
      return super.onTouchEvent(event);
   }

   public void setOnMaxResetListener(final View.OnClickListener handler) {
      // Replaces any previous listener, since only one is held.
      onMaxResetListener = handler;
   }
}
