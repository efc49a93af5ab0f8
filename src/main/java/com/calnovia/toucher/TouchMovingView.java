/*
 * Keeps a view floating in a system-alert overlay window and lets the user drag it around the
 * screen. init builds the layout params, restores the position saved under the given id, rescales
 * it if the orientation has changed, and installs the internal touch listener. That listener moves
 * the window once a drag passes a small threshold. On release after a drag it sends the view to
 * the left or right screen edge, records coordinates in the "xy" preferences and saves. It then
 * hands every event on to an optional external listener. init must run before any other method
 * that touches the position, because wm and lp are only set there.
 */
package com.calnovia.toucher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

public class TouchMovingView implements OrientationChangedReceiver.IOrientationChangedListener {

    static final int MAX_DURATION = 200;
    /**
     * Pixels of movement on either axis before a touch turns into a drag; once moving is set,
     * later moves skip this check.
     */
    private static final int THRESHOLD = 5;
    
    private View view;
    private WindowManager wm;
    private LayoutParams lp;

    /**
     * Preferences named by the constructor's id; "isPortrait" holds a Configuration orientation
     * constant, not a boolean.
     */
    private SharedPreferences sp;
    /**
     * Whether the view is attached to wm; this picks between addView and updateViewLayout and
     * keeps removeView from detaching twice.
     */
    private boolean added;
    /**
     * Target position computed by the last move or release; the release branch overwrites it and
     * writes it to the "xy" preferences.
     */
    double nx;
    double ny;
    /**
     * moving lasts from the first move past THRESHOLD until up or cancel; moved is reset on each
     * down and tells whether that gesture dragged the view.
     */
    private boolean moving;
    private boolean touching;
    private boolean forceStable;
    private boolean moved;

    private Context context;
    private OnTouchListener onTouchListener;
    private int orientation;
	/**
	 * Second preference file, "xy", which also receives the release coordinates and target
	 * position.
	 */
	private SharedPreferences xy;
	private int height;
	private int width;
	
	float xx;
	float yy;
	long startTime;
	
    public TouchMovingView(View view, String id) {
        this.view = view;
        this.sp = view.getContext().getSharedPreferences(id, Context.MODE_PRIVATE);
        this.xy = view.getContext().getSharedPreferences("xy", Context.MODE_PRIVATE);
    }

    /**
     * Writes the current window position to both preference files with synchronous commits; lp
     * must exist, so init has to have run.
     */
    public void save() {
        Editor editor = sp.edit();
        editor.putInt("x", lp.x);
        editor.putInt("y", lp.y);
        editor.putInt("isPortrait", orientation);
        editor.commit();
        Editor xyEditor = xy.edit();
        xyEditor.putFloat("x", lp.x);
        xyEditor.putFloat("y", lp.y);
        xyEditor.commit();
    }

    /**
     * Reused by getAdjustedViewPosition and onOrientationChanged to avoid allocating a Rect per
     * call.
     */
    private Rect r = new Rect();

    /**
     * Clamps the window position to the visible display frame without changing lp. For example,
     * with a frame 1080 wide, a view 100 wide and lp.x 1050, x becomes 980. A view wider than the
     * frame ends up at a negative x. The frame's width and height are used, not its offset.
     */
    public Point getAdjustedViewPosition(Point p) {
        int x = lp.x;
        int y = lp.y;
        
        view.getRootView().getWindowVisibleDisplayFrame(r);
        // too far left
        if (x < 0) {
            x = 0;
        } else if (x + view.getWidth() > r.width()) {
            x = r.width() - view.getWidth();
        }
        
        // too far up
        if (y < 0) {
            y = 0;
        } else {
            if (y + view.getHeight() > r.height()) {
                y = r.height() - view.getHeight();
            }
        }

        if (p == null) {
            p = new Point(x, y);
        } else {
            p.x = x;
            p.y = y;
        }
        return p;
    }
    
    /**
     * The first call attaches the view; later calls only push the current lp to the window.
     */
    public void updateViewPosition() {
        if (added) {
            wm.updateViewLayout(view, lp);
        } else {
            wm.addView(view, lp);
            added = true;
        }
    }
    
    public void removeView() {
        if (added) {
            wm.removeView(view);
            added = false;
        }
    }

    /**
     * Casting truncates toward zero, so 12.9 gives 12 and -3.7 gives -3; the window only moves
     * after updateViewPosition.
     */
    protected void calcViewPosition(double x, double y) {
        lp.x = (int) x;
        lp.y = (int) y;
    }


    /**
     * The flags make the overlay non-focusable, let touches outside it reach other windows, and
     * report outside touches. LEFT|TOP gravity makes lp.x and lp.y offsets from the top-left
     * corner. Saved values override initX and initY, and the orientation defaults to portrait when
     * nothing is saved.
     */
    @SuppressWarnings("deprecation")
	public void init(WindowManager wm, int initX, int initY) {
        this.wm = wm;
        this.lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_SYSTEM_ALERT,
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        this.lp.gravity = Gravity.LEFT | Gravity.TOP;
        this.lp.x = sp.getInt("x", initX);
        this.lp.y = sp.getInt("y", initY);
        this.orientation = sp.getInt("isPortrait", Configuration.ORIENTATION_PORTRAIT);
        // If the saved orientation differs from the current one, the restored position is
        // rescaled. That path sends onTouchListener a cancel, so setOnTouchListener comes first.
        onOrientationChanged(view.getResources().getConfiguration().orientation);
        view.setOnTouchListener(touchMove);
    }
    
    public void init(WindowManager wm) {
        this.init(wm, 0, 0);
    }
    
    /**
     * Clears the view's animation once it ends, so the view drops the finished animation.
     */
    private class MyAnimationListener implements AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            view.clearAnimation();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * x and y hold the finger's offset from the view's clamped top-left at touch down, so dragging
     * keeps the same grab point. For example, down at raw (300,400) with the view at (250,380)
     * gives an offset of (50,20); a move to (400,500) then targets (350,480).
     */
    private OnTouchListener touchMove = new OnTouchListener() {

        private double x;
        private double y;
        private Point p = new Point();

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            int action = event.getAction();
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    getAdjustedViewPosition(p);
                    x = event.getRawX() - p.x;
                    y = event.getRawY() - p.y;
                    setTouching(true);
                    setMoved(false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    getAdjustedViewPosition(p);

                    nx = event.getRawX() - x;
                    ny = event.getRawY() - y;

                    // Distance from the current clamped position, used only for the threshold
                    // check.
                    double lx = Math.abs(nx - p.x);
                    double ly = Math.abs(ny - p.y);
                    if (!isForceStable()) {
                        if (isMoving() || lx > THRESHOLD || ly > THRESHOLD) {
                            calcViewPosition(nx, ny);
                            updateViewPosition();
                            setMoving(true);
                            setMoved(true);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                	startTime = System.currentTimeMillis();
                	// after a drag, snap the view to the left or right screen edge
                	if (isMoved()) {
                		// Full display size, which differs from the visible frame used for
                		// clamping.
                		DisplayMetrics d= view.getResources().getDisplayMetrics();
                		width = d.widthPixels;
                		height = d.heightPixels;
                	    xx = event.getRawX();
                	    yy = event.getRawY();
                	    int hx = width / 2;
                	    int hy = height / 2;
                	    Log.i("xy", "x" + xx + "y" + yy);
                	    Log.i("hw", "x" + width + " y" + height);
                	    if (xx == hx && yy== hy) {
                	    	Log.i("1", "equal");
                	    	getAdjustedViewPosition(p);
                	        // Here xx equals hx, so nx is 0, and a release at the exact centre
                	        // also goes to the left edge.
                	        nx = hx - xx;
                            // Places the view's top 50 pixels above the release point, ignoring
                            // the grab offset.
                            ny =  yy - 50;
                            lx = Math.abs((int)nx - p.x);
                            ly = Math.abs((int)ny - p.y);
                            if (!isForceStable()) {
                                // moving is still true from the drag, so this passes unless
                                // forceStable is set.
                                if (isMoving() || lx > THRESHOLD || ly > THRESHOLD) {
                                	calcViewPosition(nx, ny);
                                }
                            }
                	    }else if (xx > hx) {
                	    Log.i("2", "xx>hx");	
                	    getAdjustedViewPosition(p);
                	        // x becomes the full screen width; lp is not clamped before
                	        // updateViewPosition.
                	        nx = width;
	                        ny =  yy - 50;
	                        lx = Math.abs(nx - p.x);
	                        ly = Math.abs(ny - p.y);
	                        if (!isForceStable()) {
	                            if (isMoving() || lx > THRESHOLD || ly > THRESHOLD) {
	                            	 calcViewPosition(nx, ny);
	                            }
                            }
                	     } else if(xx < hx){
                	    	 Log.i("2", "xx<hx");
                	    	 getAdjustedViewPosition(p);
                	         nx = 0;
                             ny =  yy - 50;
                             lx = Math.abs(nx - p.x);
                             ly = Math.abs(ny - p.y);
                             if (!isForceStable()) {
                                 if (isMoving() || lx > THRESHOLD || ly > THRESHOLD) {
                                	 calcViewPosition(nx, ny);
                              }
                            }
                         }
                	    // The release point and target go under their own keys, separate from the
                	    // x and y that save writes.
                	    Editor ed = xy.edit();
                        ed.putFloat("xx", xx);
                        ed.putFloat("yy", yy);
                        ed.putFloat("nx", (float) nx);
                        ed.putFloat("ny", (float) ny);
                        Log.i("xy", "xx" + xx + "yy" + yy + "nx" + nx + "ny" + ny);
                        ed.commit();
                        // mx and my are only logged.
                        float mx = scaleX(xx);
            		    float my = scaleY(yy);
            		  	Log.i("my", "mx"+ mx + "my" + my +  "mnx" + nx + "mny" + ny);
                	    // Pushes lp even when calcViewPosition was skipped.
                	    updateViewPosition();
                	   
                        setMoving(true);
                        setMoved(true);
                	}
                	 // Every release ends moving and touching, but moved stays true until the next
                	 // down, so isMoved still reports the drag.
                	 setMoving(false);
                	 setTouching(false);
                     // Saves on every release, taps included.
                     save();
               	     break;
                case MotionEvent.ACTION_CANCEL:
                    // The gesture ends where it is, so the next drag must pass THRESHOLD again.
                    setMoving(false);
                    setTouching(false);
                    save();
                    break;
                }
            
            // The external listener sees each event after internal handling; returning false
            // leaves the event unconsumed for the view itself.
            if (onTouchListener != null) {
                onTouchListener.onTouch(v, event);
            }
            return false;
        }

		// Piecewise divide: above 100 by 100, above 9 up to 100 by 10, between 0 and 9 by -5, and
		// otherwise by 10. For example, 5 gives -1 and exactly 9 gives 0.9.
		private float scaleY(float yy) {
			 float ny = 0;
			 if (yy > 100){
				 ny = yy / 100;
			 }else if (yy > 9){
				 ny = yy / 10;
			 } else if (yy > 0 && yy < 9){
				 ny = yy / -5;
			 } else {
				 ny = yy / 10; }
			 return ny;}
		
		// Above 100 divides by 100, otherwise by 10; for example, 540 gives 5.4 and 50 gives 5.0.
		private float scaleX(float xx) {
			float nx = 0;
			 if (xx > 100){
				 nx = xx / 100;
			 }else if (xx > 9){
				 nx = xx / 10;
			 }else {
				 nx = xx /10;
			 }
			return nx;}};

    public boolean isMoving() {
        return moving;
    }
    
    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    public boolean isTouching() {
        return touching;
    }
    
    public void setTouching(boolean touching) {
        this.touching = touching;
    }
    
    public boolean isForceStable() {
        return forceStable;
    }
    
    /**
     * Clearing moving means a drag must pass THRESHOLD again once forceStable is turned off.
     */
    public void setForceStable(boolean forceStable) {
        this.forceStable = forceStable;
        if (forceStable) {
            setMoving(false);
        }
    }
    
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }
    
    public boolean isMoved() {
        return moved;
    }
    
    public void setMoved(boolean moved) {
        this.moved = moved;
    }

    @Override
    public void onOrientationChanged(int newOrientation) {
        Log.i("ORC", String.format("Orientation: %d -> %d", orientation, newOrientation));
        if (orientation != newOrientation) {
            View root = view.getRootView();
            root.getWindowVisibleDisplayFrame(r);
            int x = lp.x;
            int y = lp.y;
            int vw = view.getWidth();
            int vh = view.getHeight();
            int w = r.width();
            int h = r.height();
            int ow = r.top + h;
            int oh = w - r.top;
            Log.d("ORC", String.format("(%d, %d), (%d, %d), (%d, %d)", x, y, vw, vh, ow, oh));
            lp.x = x < (ow - vw) >> 1 ? x * w / ow : ((x * w + (w - ow) * vw) / ow);
            lp.y = y < (oh - vh) >> 1 ? y * h / oh : ((y * h + (h - oh) * vh) / oh);
            Log.d("ORC", String.format("(%d, %d), (%d, %d), (%d, %d)", lp.x, lp.y, vw, vh, w, h));
            orientation = newOrientation;
            // When reached from init, this is the call that first attaches the view.
            updateViewPosition();
            // Sends a synthetic cancel so the external listener, if one is set, drops any touch
            // state it held from the old orientation.
            if (onTouchListener != null)
                onTouchListener.onTouch(view, MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
        }
    }
    
}
