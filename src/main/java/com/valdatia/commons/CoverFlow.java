/*
 * Gallery whose children are drawn in a cover-flow style through static transformations.
 * onSizeChanged computes the horizontal centre inside the padding. For each child,
 * getChildStaticTransformation derives a Y-axis rotation from the child's distance to that centre,
 * capped at mMaxRotationAngle. applyRotation then renders the rotation through a shared Camera,
 * bringing less-rotated children closer. onScroll records the time of the last scroll, and
 * onLayout skips relayout until 250 ms have passed since then.
 */
package com.valdatia.commons;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;

public class CoverFlow extends Gallery {
    /**
     * One Camera serves all children; applyRotation saves and restores it so transforms do not
     * accumulate between children.
     */
    private Camera mCamera = new Camera();
    private int mMaxRotationAngle = 60;
    /**
     * A negative z translation brings the image toward the viewer; see applyRotation.
     */
    private int mMaxZoom = -120;
    private int mCoveflowCenter;
    /**
     * Set true in every constructor, so scroll, fling and draw are only gated while the Gallery
     * super constructor runs.
     */
    private boolean mAlreadyDraw = false;
    private long mLastScrollTime;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // nach kurzer wartezeit nach Änderung des Scrolls onlayout wieder
        // einschalten
        if (Math.abs(SystemClock.uptimeMillis() - mLastScrollTime) > 250) {
            // Layout only runs when more than 250 ms have passed since the last scroll event, so
            // children are not relaid out during an active scroll.
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    public SpinnerAdapter getAdapter() {
        return super.getAdapter();
    }

    public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Without this flag, Gallery never calls getChildStaticTransformation and no 3D effect
        // appears.
        this.setStaticTransformationsEnabled(true);
        mAlreadyDraw = true;
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setStaticTransformationsEnabled(true);
        mAlreadyDraw = true;
    }

    public CoverFlow(Context context) {
        super(context);
        this.setStaticTransformationsEnabled(true);
        mAlreadyDraw = true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dist, float distanceY) {
        if (!mAlreadyDraw)
            return true;
        // aktueller Millisekundenwert seit letztem Neustart
        mLastScrollTime = SystemClock.uptimeMillis();
        return super.onScroll(e1, e2, dist, distanceY);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        if (!mAlreadyDraw)
            return true;
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    public void setMaxRotationAngle(int maxRotationAngle) {
        mMaxRotationAngle = maxRotationAngle;
    }

    public void setMaxZoom(int maxZoom) {
        mMaxZoom = maxZoom;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        // child (image) x Mittelpunkt
        final int childCenter = child.getLeft() + child.getWidth() / 2;
        // image breite
        final int childWidth = child.getWidth();
        int rotationAngle = 0;

        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);

        // A child exactly at the centre is drawn facing forward, but it still gets the zoom from
        // applyRotation.
        if (childCenter == mCoveflowCenter) {
            applyRotation((ImageView) child, t, 0);
        } else {
            // Drehwinkel aus dem Abstand zur Mitte, begrenzt auf
            // mMaxRotationAngle
            rotationAngle = (int)((float)(mCoveflowCenter - childCenter) / childWidth * mMaxRotationAngle);
            // Limitierung, wenn Abstand der Ecke am Rand
            if (Math.abs(rotationAngle) > mMaxRotationAngle)
                rotationAngle = (rotationAngle < 0) ? -mMaxRotationAngle :
                        mMaxRotationAngle;

            applyRotation((ImageView) child, t, rotationAngle);
        }
        // ab Jelly Bean das Kind neu zeichnen lassen
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            child.invalidate();
        }
        // Returning true tells Gallery to apply the matrix set in t.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mAlreadyDraw)
            return;
        super.onDraw(canvas);
    }

    /**
     * Berechnet die Mitte der Gallery neu
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // mittelX von Gallery mit Paddings
        mCoveflowCenter = (getWidth() - getPaddingLeft() - getPaddingRight())
                / 2 + getPaddingLeft();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Rotiert das Bild um seine Längsachse
     */
    private void applyRotation(ImageView child, Transformation t, int rotationAngle) {
        // Paired with restore at the end, so each child starts from an untransformed camera.
        mCamera.save();
        final Matrix imageMatrix = t.getMatrix();
        final int imageHeight = child.getHeight();
        final int imageWidth = child.getWidth();
        final int rotation = Math.abs(rotationAngle);

        // Translate und zoom for effect
        mCamera.translate(0.0f, 0.0f, 100.0f);

        // As the angle of the view gets less, zoom in
        if (rotation < mMaxRotationAngle) {
            // With the defaults, rotation 0 gives −120, for a net z of −20 (larger). Rotation 40
            // gives −60, for a net z of +40. At the 60° cap the zoom is skipped and the net z is
            // +100.
            float zoomAmount = (float) (mMaxZoom + (rotation * 1.5));
            mCamera.translate(0.0f, 0.0f, zoomAmount);
        }

        mCamera.rotateY(rotationAngle);
        mCamera.getMatrix(imageMatrix);
        // Wir müssen um den ImageMittelpunkt drehen..
        imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
        imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));
        mCamera.restore();
    }
}
