/*
 * Draws a two-row, three-column menu of icons with captions, sized from the screen dimensions, and
 * turns touches into selections. The constructor computes every cell position once, loads the six
 * bitmaps and builds matching hit rectangles. onDraw paints the icons with white captions and,
 * while a press is active, paints the pressed caption again in the highlight color. onTouchEvent
 * records the touched cell on ACTION_DOWN and reports the cell under the finger to the listener on
 * ACTION_UP. The listener and the press state are static, so all instances share them.
 */
package com.valdatia.testdrive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.lifecycle.AppBase;
import app.ui2.ScreenMetrics;
import app.ui2.ViewUtils;
import graphics.bitmap.BitmapCache;

public class DDMenuPanel extends View {

	/**
	 * Static, so setListener on any panel and clearListener on any panel both act on the single
	 * listener shared by every instance.
	 */
	private static MenuSelectionListener listener;

	/**
	 * Written by onTouchEvent and read by onDraw. pressedIndex becomes -1 on release, and keeps
	 * its previous value when a press lands outside every cell.
	 */
	private static boolean pressed = false;
	private static int pressedIndex;

	public static void setListener(MenuSelectionListener listener) {
		DDMenuPanel.listener = listener;
	}

	public void clearListener() {
		listener = null;
	}

	//Konstanten
	private final float rowTop;
	private final float colLeft;
	private final float cellWidth;
	private final float cellHeight;
	private final float baseline;
	private final float colSpacing;
	private final float rowSpacing;
	// bilderarray [rows][columns]
	public Bitmap images[][] = new Bitmap[2][3];

	public int iconIds[] = new int[6];
	private Rect hitAreas[] = new Rect[6];
	private Paint black = new Paint();
	private Paint white = new Paint();
	private Paint red = new Paint();
	private Paint orange = new Paint();

	public String pictureTexts[] = new String[6];

	private int screenWidth = 0;
	private int screenHeight = 0;

	public DDMenuPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		screenWidth = ScreenMetrics.getWidth();
		screenHeight = ScreenMetrics.getHeight();

		setFocusable(true);
		setFocusableInTouchMode(true);

		// Layout follows the screen size, not the view size: rowTop is 3.8% of the height, colLeft
		// is 8% of the width, and cells are squares a quarter of the height. On a 1920x1080
		// screen: rowTop 41.04, colLeft 153.6, cell 270, baseline 341.28, colSpacing 672,
		// rowSpacing 378.
		rowTop = (float) (screenHeight - (screenHeight * 0.9620));
		colLeft = (float) (screenWidth - (screenWidth * 0.920));
		cellWidth = (float) (screenHeight * 0.25);
		cellHeight = cellWidth;
		baseline = (float) (rowTop + cellHeight + (screenHeight * 0.0280));
		colSpacing = (float) (screenWidth * 0.350);
		rowSpacing = (float) (screenHeight * 0.1) + cellHeight;

		black.setColor(Color.BLACK);
		red.setColor(Color.RED);

		white.setColor(Color.WHITE);
		white.setStyle(Style.FILL);
		white.setAntiAlias(true);
		white.setTextSize(ViewUtils.scale(0.0423f));
		white.setTypeface(ViewUtils.labelTypeface());
		orange.setColor(getResources().getColor(ColorIds.highlight));
		orange.setStyle(Style.FILL);
		orange.setAntiAlias(true);
		orange.setTextSize(ViewUtils.scale(0.0423f));
		orange.setTextAlign(Align.CENTER);
		orange.setTypeface(ViewUtils.labelTypeface());
		white.setTextAlign(Align.CENTER);

		// Icons
		iconIds[0] = IconIds.menu_icon_top_left;
		iconIds[1] = IconIds.menu_icon_top_center;
		iconIds[2] = IconIds.menu_icon_top_right;
		iconIds[3] = IconIds.menu_icon_bottom_left;
		iconIds[4] = IconIds.menu_icon_bottom_center;
		iconIds[5] = IconIds.menu_icon_bottom_right;

		pictureTexts[0] = context.getString(StringIds.menu_text_top_left);
		pictureTexts[1] = context.getString(StringIds.menu_text_top_center);
		pictureTexts[2] = context.getString(StringIds.menu_text_top_right);
		pictureTexts[3] = context.getString(StringIds.menu_text_bottom_left);
		pictureTexts[4] = context.getString(StringIds.menu_text_bottom_center);
		pictureTexts[5] = context.getString(StringIds.menu_text_bottom_right);

		// Bilder laden, Textfelder Registrieren
		int lines = 2;
		int picturesPerLine = 3;
		for (int line = 0; line < lines; line++) {
			for (int pos = 0; pos < picturesPerLine; pos++) {
				int nr = line * lines + (pos + line);
				// Each rect is one icon wide and runs from the cell top down to the caption
				// baseline, so a touch on the caption also counts as that cell.
				hitAreas[nr] = new Rect((int) (colLeft + pos * colSpacing),
						(int) (rowTop + line * rowSpacing),
						(int) (colLeft + cellHeight + pos * colSpacing),
						(int) (baseline + line * rowSpacing));
				images[line][pos] = BitmapCache
						.getBitmap(getResources(), iconIds[nr], (int) cellHeight,
								(int) cellWidth, true);
			}
		}

	}

	@Override
	public void onDraw(Canvas canvas) {
		// Bild zeichnen
		int lines = 2;
		int picturesPerLine = 3;
		for (int line = 0; line < lines; line++) {
			for (int pos = 0; pos < picturesPerLine; pos++) {
				canvas.drawBitmap(images[line][pos],
						colLeft + pos * colSpacing,
						rowTop + line * rowSpacing, null);
				// ((colLeft * 2) + cellHeight) / 2 is colLeft + cellHeight / 2, the icon's
				// horizontal center; both text paints use center alignment.
				canvas.drawText(pictureTexts[line * lines + (pos + line)],
						((colLeft * 2) + cellHeight) / 2 + pos * colSpacing, 
						baseline + line * rowSpacing,
						white);
			}
		}			
		
		// The pressed caption is drawn a second time in orange over the white one at the same
		// position. Any index outside 0-5, such as -1 after a release, returns without a
		// highlight.
		if (pressed) {

			String word = "";

			float textX = 0;
			float textY = 0;

			switch (pressedIndex) {
			case 0:

				word = pictureTexts[0];

				textX = ((colLeft * 2) + cellHeight) / 2;
				textY = baseline;

				break;
			case 1:

				word = pictureTexts[1];
				textX = ((colLeft * 2) + cellHeight) / 2
						+ (colSpacing);
				textY = baseline;

				break;
			case 2:

				word = pictureTexts[2];
				textX = ((colLeft * 2) + cellHeight) / 2
						+ (colSpacing) * 2;
				textY = baseline;

				break;
			case 3:

				word = pictureTexts[3];
				textX = ((colLeft * 2) + cellHeight) / 2;
				textY = baseline + rowSpacing;

				break;
			case 4:

				word = pictureTexts[4];
				textX = ((colLeft * 2) + cellHeight) / 2
						+ (colSpacing);
				textY = baseline + rowSpacing;

				break;
			case 5:

				word = pictureTexts[5];
				textX = ((colLeft * 2) + cellHeight) / 2
						+ (colSpacing) * 2;
				textY = baseline + rowSpacing;

				break;

			default:
				return;
			}

			canvas.drawText(word, textX, textY, orange);

		}
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {

		int x = (int) motionEvent.getX();
		int y = (int) motionEvent.getY();

		// The method returns true for every event, including ACTION_DOWN, which keeps the rest of
		// the gesture, and so its ACTION_UP, coming to this view.
		int pressed = -1;
		if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

			int a = 0;
			// The scan does not stop at the first hit, so where rects overlap the highest index
			// containing the point wins.
			while (a < hitAreas.length) {
				if (hitAreas[a].contains(x, y)) {
					pressed = a;
				}

				a++;
			}

			// The listener gets the cell under the finger at release, not the pressed one, so
			// dragging from one icon to another selects the second. A release outside all cells
			// selects nothing, but the highlight is still cleared.
			if (DDMenuPanel.listener != null)
				switch (pressed) {
				case 0:
					
					DDMenuPanel.listener.onSelect(0);

					break;
				case 1:

					DDMenuPanel.listener.onSelect(1);
					
					break; 
				case 2:
					
					DDMenuPanel.listener.onSelect(2);
					
					break;
				case 3:
					
					DDMenuPanel.listener.onSelect(3);
					
					break;
				case 4:
					
					DDMenuPanel.listener.onSelect(4);
					
					break;
				case 5:
					
					DDMenuPanel.listener.onSelect(5);
					
					break;

				default:

					break;
				}

			DDMenuPanel.pressed = false;
			DDMenuPanel.pressedIndex = -1;
			this.invalidate();
		}

		// An ACTION_UP also gets here and leaves through the else branch below.
		x = (int) motionEvent.getX();
		y = (int) motionEvent.getY();

		pressed = -1;
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			int a = 0;
			while (a < hitAreas.length) {
				if (hitAreas[a].contains(x, y)) {
					pressed = a;
				}

				a++;
			}
		} else {
			return true;
		}

		// pressedIndex is updated only when an app context exists, while pressed is set true
		// regardless; onDraw highlights whatever index is stored.
		if (AppBase.getAppContext() != null) {
			switch (pressed) {
			case 0:

				DDMenuPanel.pressedIndex = 0;

				break;
			case 1:
				
				DDMenuPanel.pressedIndex = 1;


				break;
			case 2:

				DDMenuPanel.pressedIndex = 2;


				break;
			case 3:

				DDMenuPanel.pressedIndex = 3;
				

				break;
			case 4:

				DDMenuPanel.pressedIndex = 4;


				break;
			case 5:

				DDMenuPanel.pressedIndex = 5;
				

				break;

			default:
				break;
			}
		}

		DDMenuPanel.pressed = true;
		this.invalidate();

		return true;
	}

	public interface MenuSelectionListener {
		void onSelect(int option);
	}

}
