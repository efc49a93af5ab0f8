/*
 * Abstract service that shows a subclass-supplied floating view through TouchMovingView and turns
 * its touches into app broadcasts. onCreate wraps the view with preferences named after the
 * concrete class, makes itself the external touch listener, and registers receivers for
 * "scale_tocher" and configuration changes. onStartCommand attaches or refreshes the window. Touch
 * down broadcasts "show_toucher" and stops any fade thread, and moves can broadcast
 * "toucher_click_desable". Release starts a thread that raises an "op" value in the "popup"
 * preferences while broadcasting "hide_toucher" and "toucher_click_enable". onDestroy unregisters
 * the receivers and removes the view.
 */
package com.calnovia.toucher;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Point;
import android.os.IBinder;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public abstract class TouchService_battery extends Service implements View.OnTouchListener

{

    private TouchMovingView view;
    private WindowManager wm;
    private BroadcastReceiver receiver;
    private static final String BCAST_CONFIGCHANGED =
            "android.intent.action.CONFIGURATION_CHANGED";
    private SharedPreferences xy;
    /**
     * x and y are the down point shifted by 3 pixels; xx and yy are the latest move point.
     */
    float x, xx, y, yy;
    /**
     * Written by the fade thread; ACTION_DOWN resets them only after joining that thread.
     */
    int wait = 0;
    int op_value = 0;
    Context context;
    Thread thrd;
    int moveCount = 0;
    View vi;



    @Override

    public IBinder onBind(Intent intent) {

        return null;

    }



    @Override


    public void onCreate() {

        super.onCreate();


        Log.d("DEBUG", "Service is created");

        xy = getBaseContext().getSharedPreferences("xy", MODE_PRIVATE);
		registerReceiver(scale_tocher, new IntentFilter("scale_tocher"));

        wm = (WindowManager) getSystemService(Service.WINDOW_SERVICE);



        View v = getFloatingView();


        // Using the class name as the preference name gives each subclass its own saved position.
        view = new TouchMovingView(v, getClass().getCanonicalName());


        view.setOnTouchListener(this);



        Point p = getInitPosition();


        // init attaches the view only if the orientation changed; otherwise the updateViewPosition
        // in onStartCommand attaches it.
        view.init(wm, p.x, p.y);
        		 		
		IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(BCAST_CONFIGCHANGED);

        if (receiver == null) {
             receiver = new OrientationChangedReceiver(view);
        }
        registerReceiver(receiver, intentFilter);
    }



    /**
     * Used only when nothing is saved yet; subclasses can override it.
     */
    protected Point getInitPosition() {

        Point p = new Point(0, 0);

        return p;

    }



    public boolean isMoving() {

        return view.isMoving();

    }



    public boolean isMoved() {

        return view.isMoved();

    }



    public boolean isTouching() {

        return view.isTouching();

    }



    public boolean isForceStable() {
        return view.isForceStable();
    }


    public void setForceStable(boolean forceStable) {
        this.view.setForceStable(forceStable);
    }


    @Override

    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        Log.d("DEBUG", "Service is started");



        view.updateViewPosition();

        return START_STICKY;

    }
    
    private final BroadcastReceiver scale_tocher = new BroadcastReceiver() {
    	@Override
    	public void onReceive(final Context context, final Intent intent) {
    		
             // Either value of "ori" leads to the same steps: move to (0,0), push and save.
             String ori = xy.getString("ori", "LANDSCAPE");
             if (ori.equalsIgnoreCase("PORTRAIT")) {
            	 view.calcViewPosition(0, 0);
                 view.updateViewPosition();
                 view.save();
             }	else {
            	 view.calcViewPosition(0, 0);
                 view.updateViewPosition();
                 view.save();
             }}};



    @Override

    public void onDestroy() {

        super.onDestroy();

        // scale_tocher is registered unconditionally, so it is unregistered the same way; "show"
        // is sent only if unregistering the other receiver didn't throw.
        unregisterReceiver(scale_tocher);
   		if (receiver != null) {
        try {
        unregisterReceiver(receiver);
        sendBroadcast(new Intent("show"));

        } catch (Exception e) {
        		                };
        		 }
        Log.d("DEBUG", "Service is destroyed");

        view.removeView();

    }



	@SuppressLint("NewApi")
	@Override

    public boolean onTouch(View v, MotionEvent event)

    {



        switch (event.getAction())

        {

            case MotionEvent.ACTION_DOWN:

            	
            	if (v != null){
            		sendBroadcast(new Intent("show_toucher"));
            			x = event.getRawX() + 3;
            			y = event.getRawY() + 3;
            			moveCount = 0;
            		

            	Log.i("xy_move", "x" + x + "y" + y);
                Log.i("down_show", "show");   
                	 // A fade thread started by an earlier release is interrupted, and once it has
                	 // ended the counters reset.
                	 if (thrd != null){
                	thrd.interrupt();
                	try { thrd.join(); } catch (InterruptedException e) { }
                	wait = 0;
                     op_value = 0;}
                	v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                
            	}

                break;



            case MotionEvent.ACTION_MOVE:

                Log.i("", "move");
           	    xx = event.getRawX();
        	    yy = event.getRawY();
        	    moveCount++;
        	    Log.i("xxyy", "xx" + xx + "yy" + yy + "id" + moveCount);
        	    // Moving right of or below the down point by more than 3 pixels disables clicks at
        	    // once; for example, down at (100,200) followed by a move to (104,190). Any other
        	    // movement needs more than five move events first.
        	    if (xx > x || yy > y ) {
        	    	sendBroadcast(new Intent("toucher_click_desable"));
        	    }
        	    else {
        	    	if (moveCount > 5) {
        	    	sendBroadcast(new Intent("toucher_click_desable"));
        	 }
                }
                break;



            case MotionEvent.ACTION_UP:
            	final SharedPreferences popup = getSharedPreferences("popup", MODE_PRIVATE);

            	
                // wait rises by 100 every 100 ms up to 3000, so from reset op_value gains 5 per
                // step and reaches 150. Both broadcasts are sent on every step.
                thrd = new Thread(){
                  	 
 	                 public void run(){

 	                 	 try{ 
 	                 		   super.run();
 	                 		  while (wait < 3000) {
 	                 		   // An interrupt from ACTION_DOWN throws here and the catch ends the
 	                 		   // loop.
 	                 		   sleep(100);
 	                 		   wait += 100;
 	                 		    op_value += 5;
 	                 		   Editor op = popup.edit();
 	                 		   op.putInt("op", op_value);
 		                       op.commit();
 	                         sendBroadcast(new Intent("hide_toucher"));     
 	                         sendBroadcast(new Intent("toucher_click_enable"));
 		                      
 	                    }
 	                 	 }catch (Exception e){ 
 	                 		System.out.print("error" + e);
 	                 		Log.i("error", "" + e);
 	                 	 }}};
                     thrd.start();
                break;
        }



        return false;
    }




    protected WindowManager getWm() {
        return wm;
    }



    protected abstract View getFloatingView();



    protected Point getAdjustedViewPosition(Point p) {
        return view.getAdjustedViewPosition(p);
    }
     



    /**
     * Service has no back-press callback, so this only broadcasts "show" when called directly.
     */
    public void onBackPressed() {

        sendBroadcast(new Intent("show"));
                    	
    }

}
