/*
 * A View that hands its drawing to an exchangeable GaugeView and remembers its last size from
 * onSizeChanged; getRealWidth and getRealHeight return 0 until the first layout.
 */
package com.valdatia.cardataservice.auto_erkenn;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.valdatia.cardataservice.auto_erkenn.ui.GaugeView;

public class AnsichtView
  extends View
{
  GaugeView state;
  
  public AnsichtView(Context context, AttributeSet attributes)
  {
    super(context, attributes);
  }
  
  int height;
  int width;
  
  public int getRealHeight()
  {
    return this.height;
  }
  
  public int getRealWidth()
  {
    return this.width;
  }
  
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    // With no state set, only the base View draws.
    if (this.state == null) {
      return;
    }
    this.state.onDraw(canvas);
  }
  
  protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight)
  {
    this.width = newWidth;
    this.height = newHeight;
  }
  
  void setState(GaugeView newState)
  {
    this.state = newState;
  }
}
