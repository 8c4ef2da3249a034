/*
 * Touch-drawing ImageView that records strokes as TrumpitLine point lists and single taps as
 * TrumpitDot circles, then redraws them and any added bitmaps over the image in onDraw. Drawing
 * happens only after setDrawability(true). onTouch then appends points to the last line, turns a
 * press without movement into a dot on release, and opens a new empty line after each stroke. Each
 * dot and line takes the next value of mCount as its position, and undoLastAction compares these
 * positions to remove the newest element. An OnDrawCallback must be set before touch input, since
 * onTouch calls it on every handled event.
 */
package com.elberen.walle.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elberen.walle.R;

import java.util.ArrayList;
import java.util.List;

public class WhiteBoard extends ImageView implements View.OnTouchListener {
    private static final String TAG = WhiteBoard.class.getSimpleName();

    /**
     * Line that receives the current stroke's points; it is reassigned on each ACTION_DOWN.
     */
    private TrumpitLine points;
    private float mDotRadius;
    private Paint paint = new Paint();
    private int mDrawingColor = Color.BLUE;
    /**
     * Reset to true by clear and undoLastAction, and set false again by the next onDraw if
     * anything is still drawn.
     */
    private boolean mIsBlank = true;
    private boolean canDraw = false;
    /**
     * Next timeline position to hand out; it counts every dot and line created, including the
     * empty line opened after each stroke.
     */
    private int mCount = 0;
    private OnDrawCallback mCallback;
    private List<ExtraBitmaps> mExtraBitmaps = new ArrayList<ExtraBitmaps>();
    private List<TrumpitDot> mDiscreteDots= new ArrayList<TrumpitDot>();
    private List<TrumpitLine> mLinePaths= new ArrayList<TrumpitLine>();
    /**
     * isDot stays true only while no further event follows the down event; dotShield carries it
     * through the down event's own pass through the default branch.
     */
    private boolean isDot = false;
    private boolean dotShield = false;
    private TrumpitDot dotCoordColor = null;
    private Paint dotPaint = new Paint();

    public WhiteBoard(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setFocusable(true);
        setFocusableInTouchMode(true);
        activateListener(true);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.whiteboard_draw_stroke));
        paint.setColor(mDrawingColor);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        setDrawingCacheEnabled(true);
        mDotRadius = getResources().getDimensionPixelSize(
                R.dimen.whiteboard_draw_circle_radius);
    }

    public void activateListener(boolean activate) {
        if (activate) {
            setOnTouchListener(this);
        } else {
            setOnTouchListener(null);
        }
    }

    public void setDrawColor(int drawColor) {
        mDrawingColor = drawColor;
        paint.setColor(mDrawingColor);
    }

    public Bitmap getBitmap() {
        invalidate();
        // Relies on the drawing cache enabled in the constructor.
        buildDrawingCache();
        return getDrawingCache();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (TrumpitLine singleLine: mLinePaths) {
            List<Point> points = singleLine.getPoints();
            // The shared stroke paint is recoloured for each line.
            paint.setColor(singleLine.getColor());
            Path path = new Path();
            boolean first = true;
            // Points are read in pairs: the first only moves the pen, each later pair forms a
            // quadratic segment, and an unpaired last point gets a straight line. With 5 points
            // this gives moveTo p0, quadTo(p2, p3), lineTo p4, and p1 is skipped.
            for (int i = 0; i < points.size(); i+=2) {
                Point point = points.get(i);
                if (first) {
                    first = false;
                    path.moveTo(point.x, point.y);
                } else if (i < points.size() - 1) {
                    Point next = points.get(i + 1);
                    path.quadTo(point.x, point.y, next.x, next.y);
                } else {
                    path.lineTo(point.x, point.y);
                }
            }
            if (!points.isEmpty()) {
                mIsBlank = false;
            }
            canvas.drawPath(path, paint);
        }

        for (TrumpitDot dot:mDiscreteDots) {
            // Apart from its colour, dotPaint keeps default settings, so dots are filled circles
            // of mDotRadius.
            dotPaint.setColor( dot.color );
            mIsBlank = false;
            canvas.drawCircle(dot.x, dot.y, mDotRadius, dotPaint);
        }

        if(mExtraBitmaps != null && mExtraBitmaps.size() > 0) {
            for (ExtraBitmaps e : mExtraBitmaps) {
                // Recycled bitmaps are skipped; with a matrix the entry's own paint is used,
                // otherwise the shared stroke paint at left/top.
                if (e.bitmap != null && !e.bitmap.isRecycled()) {
                    if (e.matrix != null) {
                        Paint p = e.paint;
                        p.setFilterBitmap(true);
                        canvas.drawBitmap(e.bitmap, e.matrix, p);
                    } else {
                        canvas.drawBitmap(e.bitmap, e.left, e.top, paint);
                    }
                    mIsBlank = false;
                }
            }
        }
    }
    public boolean hasDrawing() {
        return !mIsBlank;
    }
    /**
     * Returns the line now receiving points; when none exists, one is created at the next position
     * so the first stroke has a target.
     */
    private TrumpitLine getLastTrumpitLine() {
        TrumpitLine tLine;
        int size = mLinePaths.size();
        Log.v(TAG + ":PathColor","mLinePaths.size() = " + size);
        if(size > 0 ) {
            tLine = mLinePaths.get(size - 1);
        } else {
            tLine = new TrumpitLine();

            tLine.setPosition(mCount);
            mLinePaths.add(tLine);
            mCount++;

            tLine = mLinePaths.get(0);
        }
        return tLine;
    }
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (!canDraw) {
            // While drawing is disabled, the event goes to the view's own touch handling.
            return super.onTouchEvent(motionEvent);
        }

        // ACTION_DOWN has no break, so the down event also runs the default branch; actions other
        // than DOWN and UP, including pointer events, land in default.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                points = getLastTrumpitLine();
                isDot = true;
                dotShield = true;
            default:
                // Any event after the down clears isDot, so a press followed by movement becomes a
                // stroke instead of a dot.
                if (!dotShield) {
                    isDot = false;
                }
                dotShield = false;
                // There may be multiple coordinates in the motion event buffer.
                final int historySize = motionEvent.getHistorySize();
                for (int i = 0; i < historySize; i++) {
                    Point coord = new Point();
                    coord.x = motionEvent.getHistoricalX(i);
                    coord.y = motionEvent.getHistoricalY(i);
                    points.add(coord, mDrawingColor);
                }
                // The dot is only staged here and is stored on ACTION_UP if no move came in
                // between.
                if (isDot) {
                    dotCoordColor = new TrumpitDot();
                    dotCoordColor.setPosition(mCount);
                    dotCoordColor.x = motionEvent.getX();
                    dotCoordColor.y = motionEvent.getY();
                    dotCoordColor.color = mDrawingColor;
                    mIsBlank = false;

                } else {
                    dotCoordColor = null;
                    Point current = new Point();
                    current.x = motionEvent.getX();
                    current.y = motionEvent.getY();
                    points.add(current, mDrawingColor);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // ACTION_UP adds no point; a stroke keeps only the points recorded before it, and
                // the next stroke goes into the new empty line.
                if(isDot) {
                    Log.v(TAG, "isDot = true");
                    mDiscreteDots.add(dotCoordColor);
                    mCallback.onDrawAddEvent();
                    mCount++;
                    invalidate();
                } else {
                    dotCoordColor = null;
                    TrumpitLine tLine = new TrumpitLine();
                    tLine.setPosition(mCount);
                    mLinePaths.add(tLine);
                    mCallback.onDrawAddEvent();
                    mCount++;
                }
                break;
        }
        // Runs for every handled event, including each move, with the current blank state.
        mCallback.onDraw(mIsBlank);
        return true;
    }
    public void setDrawability(boolean canDraw) {
        this.canDraw = canDraw;
    }

    public void clear() {
        mIsBlank = true;
        mDiscreteDots.clear();
        mLinePaths.clear();
        mExtraBitmaps.clear();
        mCount = 0;
        invalidate();
    }
    public void setOnDrawCallack(OnDrawCallback callback) {
        this.mCallback = callback;
    }

    public boolean undoLastAction() {
        boolean isEmpty = true;
        if ( mCount < 1) {
            isEmpty = false;
        } else {
            if(mDiscreteDots.size() > 0 && mLinePaths.size() > 0) {
                TrumpitDot previousDot =
                        mDiscreteDots.get(mDiscreteDots.size() - 1);
                TrumpitLine previousLine =
                        mLinePaths.get(mLinePaths.size() - 1);
                if(previousDot.getPosition() > previousLine.getPosition()) {
                    mDiscreteDots.remove(previousDot);
                } else if (previousDot.getPosition() < previousLine.getPosition()) {
                    removeLastLine();
                } else {
                    Log.e(TAG, "Two elements cannot share the same position");
                }
            } else if(mDiscreteDots.size() > 0) {
                mDiscreteDots.remove(mDiscreteDots.size() - 1);
            }  else if(mLinePaths.size() > 0) {
                removeLastLine();
            }
            mCount--;
            // The invalidate that follows lets onDraw mark the view as not blank again if anything
            // remains.
            mIsBlank = true;
            invalidate();
        }
        return isEmpty;
    }
    private void removeLastLine() {
        // When the removed line is empty, the previous line's points are cleared too, leaving that
        // line as the empty target for the next stroke, so one undo erases one stroke.
        TrumpitLine removed = mLinePaths.remove(mLinePaths.size() - 1);
        if (removed.getPoints().isEmpty() && mLinePaths.size() > 0) {
            mLinePaths.get(mLinePaths.size() - 1).getPoints().clear();
        }
    }
    static interface OnTimeLineOrder {
        int getPosition();
        void setPosition(int position);
    }
    private abstract class TrumpitElement {
        private int mPosition = 0;

        public int getPosition() {
            return mPosition;
        }

        public void setPosition(int position) {
            mPosition = position;
        }
    }
    private class Point {
        float x, y;

        @Override
        public String toString() {
            return x + ", " + y;
        }
    }
    private class TrumpitDot extends TrumpitElement {
        float x;
        float y;
        int color;
    }
    private class TrumpitLine extends TrumpitElement{
        private List<Point> points;
        private int color;

        /**
         * A new line starts in the board's current drawing colour.
         */
        public TrumpitLine(){
            points=new ArrayList<Point>();
            this.color=mDrawingColor;
        }

        /**
         * Each added point overwrites the line's colour, so the whole line is drawn in the colour
         * of its latest point.
         */
        public void add(Point point,int color){
            points.add(point);
            this.color=color;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public List<Point> getPoints() {
            return points;
        }
    }

    class ExtraBitmaps {
        Bitmap bitmap;
        Paint paint;
        Matrix matrix;
        float top;
        float left;
    }
    /**
     * onDraw receives the blank flag after each handled touch event, and onDrawAddEvent fires when
     * a dot or stroke is finished.
     */
    public static interface OnDrawCallback {
        void onDraw(boolean isBlank);
        void onDrawAddEvent();
    }

    public void addBitmap(Bitmap bitmap, Matrix matrix) {
        ExtraBitmaps eb = new ExtraBitmaps();
        if(bitmap != null) {
            // A mutable copy of the bitmap is stored while the matrix is kept as passed; a null
            // bitmap adds nothing.
            eb.bitmap = bitmap.copy(bitmap.getConfig(), true);
            eb.paint = new Paint();
            eb.matrix = matrix;
            mExtraBitmaps.add(eb);
        }
    }
}
