/*
 * Scroll container built on ZoomLayout that keeps zoom fixed at 1 and pans only along the axes
 * where its first child is larger than itself. A zoom engine listener recomputes the two pan
 * switches on each update. Touch interception finds the view under the finger and lets maps,
 * sub-detail views and grids with rows keep the gesture. A double tap within 300 ms returns zoom
 * to 1. Exceptions in touch handling are swallowed and the event is reported as not handled.
 */
package com.solledex.rForm.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import org.jetbrains.annotations.NotNull;

import com.otaliastudios.zoom.ZoomEngine;
import com.otaliastudios.zoom.ZoomLayout;

public class TwoDScrollView extends ZoomLayout {

    /**
     * Time of the last ACTION_DOWN that was not part of a double tap; 0 means none is waiting.
     */
    private long lastTapTime;

    public TwoDScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Depth-first search in child index order, using screen coordinates. A shown descendant under
     * the point takes precedence over its group; otherwise the first child whose on-screen
     * rectangle contains the point is returned, or null.
     */
    private View findViewAt(ViewGroup parent, int x, int y) {
        for (int j = 0; j < parent.getChildCount(); j++) {

            View child = parent.getChildAt(j);

            if (child != null) {
                // Recursive call
                if (child instanceof ViewGroup) {
                    View descendant = findViewAt((ViewGroup) child, x, y);
                    if (descendant != null && descendant.isShown())
                        return descendant;
                }

                int[] location = new int[2];
                child.getLocationOnScreen(location);
                Rect rect = new Rect(location[0], location[1], location[0] + child.getWidth(), location[1] + child.getHeight());

                if (rect.contains(x, y)) {
                    return child;
                }
            }

        }
        return null;
    }

    private void initView() {
        // Everything starts disabled, and onUpdate below turns panning on per axis once sizes are
        // known.
        setOverScrollHorizontal(false);
        setOverScrollVertical(false);
        setOverPinchable(false);
        setVerticalPanEnabled(false);
        setHorizontalPanEnabled(false);
        setZoomEnabled(false);
        // Zoom is fixed at 1: minimum and maximum zoom are both 1.
        setMinZoom(1f, 0);
        setMaxZoom(1f, 0);
        setHasClickableChildren(true);

        setTransformation(2, 48);

        // Enable panning only along the axes where the content exceeds the view
        getEngine().addListener(new ZoomEngine.Listener() {
            @Override
            public void onUpdate(@NotNull ZoomEngine engine, @NotNull Matrix matrix) {
                try {
                    // Example: a 1200 px tall child in an 800 px tall view turns vertical panning
                    // on, while an 800 px wide child in a 1080 px wide view keeps horizontal
                    // panning off.
                    if (getChildCount() > 0) {
                        View view = getChildAt(0);

                        if (view != null) {
                            if (view.getMeasuredHeight() > getMeasuredHeight())
                                setVerticalPanEnabled(true);
                            else
                                setVerticalPanEnabled(false);

                            if (view.getMeasuredWidth() > getMeasuredWidth())
                                setHorizontalPanEnabled(true);
                            else
                                setHorizontalPanEnabled(false);
                        }
                    }
                } catch (Exception e) {}
            }

            @Override
            public void onIdle(@NotNull ZoomEngine engine) {
            }
        });
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                // Raw coordinates are screen-based, which matches the getLocationOnScreen
                // rectangles in findViewAt.
                View current = findViewAt(TwoDScrollView.this, Math.round(event.getRawX()), Math.round(event.getRawY()));

                // Walks from the hit view up through its parents. The first map or sub-detail view
                // found makes this return false, so that child handles the gesture. A grid returns
                // true only when it has no rows, so an empty grid can still be panned.
                while (current != null) {
                    if (current instanceof MapView) {
                        return false;
                    }

                    if (current instanceof RFormSubdetailView) {
                        return false;
                    }

                    if (current instanceof GridView) {
                        GridView grid = (GridView) current;
                        return grid.getRows() == null || grid.getRows().size() == 0;
                    }

                    ViewParent parent = current.getParent();

                    if(parent!=null && parent instanceof View){
                        current = (View)parent;
                    }else{
                        break;
                    }
                }

                // Two ACTION_DOWN events at most 300 ms apart count as a double tap, for example
                // taps at t and t+250. Resetting lastTapTime to 0 makes a third tap start a new
                // pair.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // detect double tap
                    if (lastTapTime > 0 && System.currentTimeMillis() - lastTapTime <= 300) {
                        if (getZoom() != 1f) {
                            zoomTo(1f, true);
                        }
                        lastTapTime = 0;
                    } else {
                        lastTapTime = System.currentTimeMillis();
                    }
                }
            }
            return super.onInterceptTouchEvent(event);
        } catch (Exception e) {
            // On any failure the event is not intercepted and goes on to the children.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(@NotNull MotionEvent event) {
        try {
            // Exceptions from the zoom layout are swallowed, and the event is reported as
            // unhandled.
            return super.onTouchEvent(event);
        } catch (Exception e) {
            return false;
        }
    }
}
