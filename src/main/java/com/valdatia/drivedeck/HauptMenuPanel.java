/*
 * Draws a fixed 2-by-4 grid of eight menu icons with captions on a background and turns taps on
 * them into item selections. The constructor computes all positions from the display size, scales
 * the eight icons and stores one hit rectangle per cell, indexed row-major as 4*row+column. onDraw
 * paints every icon and caption in white, then repaints the pressed cell's caption in orange.
 * onTouchEvent records the pressed cell on ACTION_DOWN and, on ACTION_UP, passes the cell under
 * the finger to the static listener. Touches do nothing until setListener has been called.
 */
package com.valdatia.drivedeck;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.valdatia.commons.DisplayUtils;
import com.valdatia.commons.main.AppHelper;
import com.valdatia.drivedeck.home.R;

public class HauptMenuPanel extends View
{
	/**
	 * Static, so one listener serves every instance of the panel; while it is null, touches are
	 * consumed but ignored.
	 */
	private static MenuListener listener;
	
    /**
     * Scaled icons indexed [row][column], matching cell index 4*row+column.
     */
    public Bitmap[][] iconBitmaps = new Bitmap[2][4];
    public Bitmap iconBitmap;
    /**
     * Hit area per cell, spanning from the icon top down to the caption baseline, so taps on the
     * caption also count.
     */
    private Rect[] buttonRects;
    private Paint blackPaint, textPaint, redPaint, highlightPaint;
    public String touchLabel;
    /**
     * Static together with pressedIndex, so the press highlight state is shared by all instances.
     */
    private static boolean touchActive = false;
    private static int pressedIndex;
    public int[] iconResIds;
    public String[] labels;
    private int screenWidth, screenHeight;
	/**
	 * Layout values are fixed at construction and are not recomputed on later size or orientation
	 * changes.
	 */
	private final float topOffset, leftOffset, cellWidth, cellHeight, textBaseline, columnSpacing, rowSpacing;


    public HauptMenuPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        iconResIds = new int[8];
        labels = new String[8];
        buttonRects = new Rect[8];
        
        blackPaint = new Paint();
        textPaint = new Paint();
        redPaint  = new Paint();
        highlightPaint = new Paint();
        
        touchLabel = "Touched";

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
        screenWidth=display.getWidth();
        screenHeight=display.getHeight();
        // Landscape measurements are forced, so the layout is computed the same way whichever way
        // the device is held.
        if(screenWidth < screenHeight){ // portrait -> swap width & height
        	int tmp = screenWidth;
        	screenWidth = screenHeight;
        	screenHeight = tmp;
        }

        this.setBackgroundResource(R.drawable.bg_ios);
        setFocusable(true);
        setFocusableInTouchMode(true);
        
        labels[0] = context.getString(R.string.tx_TrackDrive);
        labels[1] = context.getString(R.string.tx_GDrive);
        labels[2] = context.getString(R.string.tx_PowerDrive);
        labels[3] = context.getString(R.string.tx_FuelDrive);
        labels[4] = context.getString(R.string.tx_TestDrive);
        labels[5] = context.getString(R.string.tx_CoreDrive);
        labels[6] = context.getString(R.string.tx_Fahrzeug);
        labels[7] = context.getString(R.string.tx_Extras);
        
        // Fractions of the long and short sides; e.g. at 1280x720, topOffset=27.36,
        // leftOffset=102.4, cellWidth=180, textBaseline=227.52, columnSpacing=294.4,
        // rowSpacing=252.
        topOffset    = (float) (screenHeight - screenHeight*0.962);
        leftOffset   = (float) (screenWidth  - screenWidth *0.920);
        cellWidth    = (float) (screenHeight*0.250);
        cellHeight   = cellWidth;
        textBaseline = (float) (topOffset+cellWidth+screenHeight*0.028);
        columnSpacing= (float) (screenWidth*0.230);
        rowSpacing   = (float) (screenHeight*0.100)+cellHeight;
        
        blackPaint.setColor(Color.BLACK);
        redPaint.setColor(Color.RED);
        
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DisplayUtils.scaledTextSize((Activity)context,0.0423f,false));
        textPaint.setTextAlign(Paint.Align.CENTER);

        highlightPaint.setColor(Color.rgb(255, 150, 23));
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setTextSize(DisplayUtils.scaledTextSize((Activity)context,0.0423f,false));
        highlightPaint.setTextAlign(Paint.Align.CENTER);


        iconResIds[0] = R.drawable.trackdrive2;
        iconResIds[1] = R.drawable.gdrivex;
        iconResIds[2] = R.drawable.powerdrivex;
        iconResIds[3] = R.drawable.zapfsaeule2;
        iconResIds[4] = R.drawable.stoppuhr;
        iconResIds[5] = R.drawable.coredrivex;
        iconResIds[6] = R.drawable.info3;
        iconResIds[7] = R.drawable.apps;

        // save button position and resize iconBitmap
        for(int y=0; y<2; ++y)
        	for(int x=0; x<4; ++x)
            {
                // y*3+(x+y) equals 4*y+x, giving indexes 0..3 for the top row and 4..7 for the
                // bottom; at 1280x720, index 0 is (102,27)-(282,227).
                buttonRects[y*3+(x+y)] = new Rect((int)(leftOffset+(x*columnSpacing)),            (int)(topOffset+y*rowSpacing),
                                                  (int)((leftOffset+cellWidth+(x*columnSpacing))),(int)(textBaseline+y*rowSpacing));

                // The unscaled decode is kept in the public iconBitmap field, which is left
                // holding the last icon.
                iconBitmap = BitmapFactory.decodeResource(getResources(), iconResIds[y*3+(x+y)]);
                iconBitmaps[y][x] = Bitmap.createScaledBitmap(iconBitmap,(int)(cellWidth),(int)(cellHeight),true);
            }
    }

    //***** LAYOUT

    @Override
    public void onDraw(Canvas canvas)
    {
        
        // write texts & draw bitmaps
    	for(int y=0; y<2; ++y)
    		for(int x=0; x<4; ++x)
        {
    		// texte:
    		canvas.drawText(labels[y*3+(x+y)], ((leftOffset*2.0f+cellHeight)/2.0f)+(x*columnSpacing), textBaseline+y*rowSpacing, textPaint);
    		// bitmap:
    		canvas.drawBitmap(iconBitmaps[y][x], leftOffset+(x*columnSpacing), topOffset+(y*rowSpacing), null);
        }

        // highlight the label of the pressed button
        if(touchActive)
        {
            // The x position (2*leftOffset+cellHeight)/2 is leftOffset+cellWidth/2, the icon's
            // horizontal centre, so the orange caption is drawn exactly over the white one.
            switch(pressedIndex)
            {
                case 0: canvas.drawText(labels[0], ((leftOffset*2.0f+cellHeight)/2.0f),textBaseline,highlightPaint); break;
                case 1: canvas.drawText(labels[1], ((leftOffset*2.0f+cellHeight)/2.0f)+(columnSpacing),textBaseline,highlightPaint); break;
                case 2: canvas.drawText(labels[2], ((leftOffset*2.0f+cellHeight)/2.0f)+(2*columnSpacing),textBaseline,highlightPaint); break;
                case 3: canvas.drawText(labels[3], ((leftOffset*2.0f+cellHeight)/2.0f)+(3*columnSpacing),textBaseline,highlightPaint); break;
                case 4: canvas.drawText(labels[4], ((leftOffset*2.0f+cellHeight)/2.0f),textBaseline+rowSpacing,highlightPaint); break;
                case 5: canvas.drawText(labels[5], ((leftOffset*2.0f+cellHeight)/2.0f)+(columnSpacing),textBaseline+rowSpacing,highlightPaint); break;
                case 6: canvas.drawText(labels[6], ((leftOffset*2.0f+cellHeight)/2.0f)+(2*columnSpacing),textBaseline+rowSpacing,highlightPaint); break;
                case 7: canvas.drawText(labels[7], ((leftOffset*2.0f+cellHeight)/2.0f)+(3*columnSpacing),textBaseline+rowSpacing,highlightPaint); break;
            }
        }
    }


    //***** EVENTS

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
    	if(listener!=null){
    		// Stays -1 when the touch falls outside every rectangle.
    		int findIndex=-1; // catch the actual position (of 0...7)
    		int x=(int)event.getX();
    		int y=(int)event.getY();

    		// AFTER the button is released
    		if(event.getAction()==MotionEvent.ACTION_UP)
    		{
    			findIndex=-1;
    			// Every rectangle is checked; if more than one contains the point, the highest
    			// index wins.
    			for(int index=0; index<buttonRects.length; ++index)
    				if(buttonRects[index].contains(x,y)) findIndex=index;

    			// Selection is only reported when AppHelper has a current instance; the highlight
    			// is cleared below either way.
    			if(AppHelper.getCurrent()!=null)
    			{
    				switch(findIndex)
    				{
		                case 0: listener.onMenuItemSelected(0); break;
		                case 1: listener.onMenuItemSelected(1); break;
		                case 2: listener.onMenuItemSelected(2); break;
		                case 3: listener.onMenuItemSelected(3); break;
		                case 4: listener.onMenuItemSelected(4); break;
		                case 5: listener.onMenuItemSelected(5); break;
		                case 6: listener.onMenuItemSelected(6); break;
		                case 7: listener.onMenuItemSelected(7); break;
    				}

    				// Called after the listener so the confirmation follows the selection, and
    				// only when a cell was actually hit.
    				if(findIndex!=-1) AppHelper.confirmSelection();
    			}

    			// Resetting to -1 and invalidating removes the orange caption on release.
    			touchActive=false;
    			pressedIndex=-1;
    			invalidate();
    		}


    		// when the button gets pressed
    		if(event.getAction()==MotionEvent.ACTION_DOWN)
    		{
    			findIndex=-1;
    			// Same hit test as on release; a press outside the grid leaves pressedIndex
    			// unchanged.
    			for(int index=0; index<buttonRects.length; ++index)
    				if(buttonRects[index].contains(x,y))
    					findIndex=index;
    			if(AppHelper.getCurrent()!=null)
    			{
    				switch(findIndex)
    				{
                        case 0: pressedIndex = 0; break;
                        case 1: pressedIndex = 1; break;
                        case 2: pressedIndex = 2; break;
                        case 3: pressedIndex = 3; break;
                        case 4: pressedIndex = 4; break;
                        case 5: pressedIndex = 5; break;
                        case 6: pressedIndex = 6; break;
                        case 7: pressedIndex = 7; break;
    				}
    			}
    			// Set even when nothing was hit; onDraw then draws no highlight unless
    			// pressedIndex holds 0..7.
    			touchActive = true;
    			invalidate();
    		}
    		// Returning true keeps delivering the gesture's later events, including ACTION_UP, to
    		// this view.
    		return true;
    	}
    	return true;
    }


    /**
     * Replaces any earlier listener for all panels.
     */
    public static void setListener( final MenuListener listener )
    {
        HauptMenuPanel.listener = listener;
    }

    /**
     * After this, taps no longer change the highlight or report selections.
     */
    public static void clearListener()
    {
    	listener=null;
    }
}
