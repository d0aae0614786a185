/*
 * Wraps an ArcRenderer in a GLSurfaceView and forwards gauge arc settings and start, stop and
 * release calls to it. The renderer is created and attached in the constructor. release drops it,
 * so no other method may be called afterwards.
 */
package com.valdatia.zeiger;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GLSView extends GLSurfaceView{

	private ArcRenderer renderer;

    public GLSView(Context context, AttributeSet attrs) {                
        super(context, attrs);
        renderer=new ArcRenderer();
        // GLSurfaceView requires the config chooser to be set before setRenderer. The chosen
        // config has 8 bits per RGBA channel and a 16-bit depth buffer, and with the translucent
        // holder format it lets content behind the surface show through.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setRenderer(renderer);
	}

    public void setLinks(boolean links)
	{
    	renderer.setLinks(links);
	}
	
	public void setArcOptionsLeft(float min, float max, float angleMin,
			double colorLow, double colorHigh, boolean reverse, float radius,
			int anzTicks, int startTick, float startPos, float endPos) {
		renderer.setArcOptionsLeft(min, max, colorLow, colorHigh, reverse, radius, anzTicks, startTick, startPos);

	}
	
	public void setArcOptionsRight(float min, float max, float angleMin,
			double colorLow, double colorHigh, boolean reverse, float radius,
			int anzTicks,float startPos, float endPos, float dummy) {
		renderer.setArcOptionsRight(min, max, angleMin, colorLow, colorHigh, reverse, radius, anzTicks, startPos, endPos);

	}
	
	public final void requestRedraw()
	{
		requestRender();
	}
	
	public final void startRendering()
	{	
		renderer.start();
	}
	
	public void setOnStoppedLoadingListener(OnStoppedLoadingListener listener)
	{
		renderer.setOnStoppedLoadingListener(listener);
	}
	
	public final void stopRendering()
	{
		renderer.stop();
	}
	
	public final void release()
	{
		renderer.release();
		renderer = null;
	}
}
