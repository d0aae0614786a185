package com.valdatia.trackdrive.map.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.ui2.ScreenMetrics;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.gauges.Gauge;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/** Generates tile as PNG files containing a portion of the route. */
public class RouteTileProvider implements TileProvider {
    /** Width and height of the requested tile.
     * 
     * This is initialized from the screen density. */
    static int tileSize = 256;

    /** Index range of a visible segment of the route: the index of the first
     * point and the end index. */
    class Segment {
        public final int start, end, count;

        public Segment(int start, int end) {
            this.start = start;
            this.end = end;
            // end is exclusive and must exceed start, so count is at least 1.
            if (start >= end)
                throw new IllegalArgumentException("Abschnitt leer oder rückwärts");
            count = end - start;
        }
    }

    /** Per-thread bitmap that is reused for every tile */
    class BitmapCache extends ThreadLocal<Bitmap> {
        @Override
        protected Bitmap initialValue() {
            // The size is read from the static tileSize when a thread first calls get; that thread
            // keeps this size afterwards.
            return Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        }
    }

    /** Paint style for the route lines. */
    static final Paint linePaint = new Paint();

    /** Paint style for the outline around the route lines. */
    static final Paint outlinePaint = new Paint();

    /** Converts a bitmap into byte array PNG blob. */
    private static byte[] toPng(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // PNG ignores the quality argument. The bytes go into a new array, so the Tile does not
        // share the reused bitmap.
        return stream.toByteArray();
    }

    /** Collects the segments of the route that lie within the box, looking
     * only at every step-th point. Returns null if there are none. */
    private ArrayList<Segment> findVisibleSegments(int step, LatLngBounds box) {
        ArrayList<Segment> list = null;
        int segStart = -1;
        // Samples firstIndex, firstIndex + step and so on while below getLastIndex, so the last
        // index itself is never sampled. A segment opens at the first sample inside the box and
        // ends at the first sample outside it.
        int i = track.route.getFirstIndex();
        // The first sample is tested even if it is not below getLastIndex.
        do {
            if (box.contains(track.route.getPointAt(i))) {
                if (segStart < 0) segStart = i;
            } else if (segStart >= 0) {
                if (list == null) list = new ArrayList<>();
                list.add(new Segment(segStart, i));
                segStart = -1;
            }
            i += step;
        } while (i < track.route.getLastIndex());
        if (segStart >= 0) {
            if (list == null) list = new ArrayList<>();
            // A run still open at the end closes at getLastIndex. If segStart is not below it,
            // Segment throws and getTile returns NO_TILE.
            list.add(new Segment(segStart, track.route.getLastIndex()));
        }
        // Returns null, not an empty list, when nothing lies in the box; getTile checks for null.
        return list;
    }

    /** Draw the visible segments of the route, first the outline, then the
     * colored line.
     * 
     * @param projection
     *        The mercator projection of the tile to draw
     * @param step
     *        Only every step-th point is drawn */
    private void drawSegments(Canvas canvas, MercatorProjection projection, int step, ArrayList<Segment> segments) {
        final MercatorProjection.WorldPoint p0 = new MercatorProjection.WorldPoint(0, 0);
        final MercatorProjection.WorldPoint p1 = new MercatorProjection.WorldPoint(0, 0);
        // A copy, so per-line colours leave the shared static linePaint unchanged.
        final Paint lp2 = new Paint(linePaint);
        for (Segment seg : segments) {
            if (seg.count <= 0) continue;
            if (seg.count == 1) {
                // Each segment is drawn from point start - 1 to end + 1, so lines continue past
                // the tile edge. Those indices must be readable by getPointAt.
                projection.latLngToPixel(track.route.getPointAt(seg.start - 1), p0);
                projection.latLngToPixel(track.route.getPointAt(seg.end + 1), p1);
                lp2.setColor(colorScheme.colorFor(track, seg.start));
                canvas.drawLine(p0.getX(), p0.getY(), p1.getX(), p1.getY(), outlinePaint);
                canvas.drawLine(p0.getX(), p0.getY(), p1.getX(), p1.getY(), lp2);
            } else {
                // first pass: draw the background border around the line.
                projection.latLngToPixel(track.route.getPointAt(seg.start - 1), p0);
                int i = seg.start - 1 + step;
                // At least one line is drawn before the end test, even when start - 1 + step is
                // past end.
                while (true) {
                    projection.latLngToPixel(track.route.getPointAt(i), p1);
                    canvas.drawLine(p0.getX(), p0.getY(), p1.getX(), p1.getY(), outlinePaint);
                    i += step;
                    p0.x = p1.x;
                    p0.y = p1.y;
                    if (i <= seg.end) continue;
                    projection.latLngToPixel(track.route.getPointAt(seg.end + 1), p1);
                    canvas.drawLine(p0.getX(), p0.getY(), p1.getX(), p1.getY(), outlinePaint);
                    break;
                }
                // second pass: draw the segment over the background
                projection.latLngToPixel(track.route.getPointAt(seg.start - 1), p0);
                int colIdx = seg.start;
                // Each line takes the colour of its starting sample, and the first takes the
                // colour of seg.start. Example with step 4, start 10, end 20: 9 to 13 uses colour
                // 10, 13 to 17 uses 13, then 17 to 21 uses 17.
                i = seg.start - 1 + step;
                while (true) {
                    projection.latLngToPixel(track.route.getPointAt(i), p1);
                    lp2.setColor(colorScheme.colorFor(track, colIdx));
                    canvas.drawLine(p0.getX(), p0.getY(), p1.getX(), p1.getY(), lp2);
                    colIdx = i;
                    i += step;
                    p0.x = p1.x;
                    p0.y = p1.y;
                    if (i <= seg.end) continue;
                    projection.latLngToPixel(track.route.getPointAt(seg.end + 1), p1);
                    lp2.setColor(colorScheme.colorFor(track, colIdx));
                    canvas.drawLine(p0.getX(), p0.getY(), p1.getX(), p1.getY(), lp2);
                    break;
                }
            }
        }
    }

    /** Clear a cache bitmap for a new use as canvas
     * 
     * @return the cache bitmap */
    private Bitmap acquireBitmap() {
        final Bitmap bitmap = bitmapCache.get();
        // The bitmap is reused per thread, so the previous tile's drawing must be cleared.
        bitmap.eraseColor(Color.TRANSPARENT);
        return bitmap;
    }

    /** Return a transparent tile.
     * 
     * @return an empty tile without any image data */
    Tile getEmptyTile() {
        return NO_TILE;
    }

    Gauge colorScheme;
    TrackSession track;

    public RouteTileProvider(TrackSession track, Gauge colorUpdater) {
        super();
        // Assigns the static field, so the latest provider's density applies to all providers and
        // to thread bitmaps created later.
        this.tileSize = Math.round(256.0f * ScreenMetrics.getDensity());
        this.bitmapCache = new BitmapCache();
        this.track = track;
        this.colorScheme = colorUpdater;
        final Paint lp = outlinePaint;
        lp.setColor(Color.BLACK);
        lp.setAntiAlias(true);
        lp.setStrokeCap(Paint.Cap.ROUND);
        lp.setStrokeWidth(12);
        lp.setStyle(Paint.Style.STROKE);
        lp.setStrokeJoin(Paint.Join.ROUND);
        final Paint ip = linePaint;
        ip.setColor(0xFF336633);
        ip.setAntiAlias(true);
        ip.setStrokeCap(Paint.Cap.ROUND);
        ip.setStrokeWidth(1f);
    }

    /** Acquire a bitmap, draw the route segments and return a png blob */
    @Override
    public Tile getTile(int x, int y, int zoom) {
        // An invalid route skips all work and yields NO_TILE.
        if (!track.route.isValid()) return getEmptyTile();
        try {
            // Create the projection needed to transform the route positions
            // to tile-local pixel coordinates. The projection also describes
            // the geographic rectangle for the tile.
            MercatorProjection projection = new MercatorProjection(tileSize, x, y, zoom);
            final float t = 0.01f * ScreenMetrics.getShortSide();
            linePaint.setStrokeWidth(t);
            outlinePaint.setStrokeWidth(2f + t);
            // Round the border size to the next pixel because we want to
            // find all screen positions that may be reached using moveTo,
            // drawLine and lineTo. All these may by clamped by half of
            // the stroke width;
            int border = (int) (1.0f + 1.5f * t);
            LatLngBounds box = projection.getBounds(border);
            // At low zoom level the route may have more points than pixels.
            // To speed up things at lower zoom levels, only every step-th
            // point is drawn.
            int step = 17 - zoom;
            // Zoom 17 or more draws every point, zoom 15 every 4th and zoom 10 every 128th.
            step = step > 0 ? (int) Math.pow(2, step) : 1;
            ArrayList<Segment> visibleSegments = findVisibleSegments(step, box);
            if (visibleSegments == null) return getEmptyTile();
            var bitmap = acquireBitmap();
            var canvas = new Canvas(bitmap);
            try {
                drawSegments(canvas, projection, step, visibleSegments);
            } catch (Exception tex) {
                // A drawing failure yields NO_TILE instead of a partly drawn tile.
                return NO_TILE;
            }
            var png = toPng(bitmap);
            return new Tile(tileSize, tileSize, png);
        } catch (Exception ex) {
            // Errors outside drawing, such as from Segment or the projection, also yield NO_TILE.
            return NO_TILE;
        }
    }

    private BitmapCache bitmapCache;
}
