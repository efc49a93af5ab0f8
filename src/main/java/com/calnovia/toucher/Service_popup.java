/*
 * Serves as an abstract base for a background Service that hosts a floating overlay view, which
 * subclasses supply through getFloatingView. It returns no binder and asks to be kept running. Its
 * touch handler reacts only to a press: it broadcasts "show_toucher", interrupts thrd when
 * op_value is set, and gives haptic feedback. On destruction it unregisters receiver if one was
 * set and broadcasts "show".
 */
package com.calnovia.toucher;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.IBinder;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public abstract class Service_popup extends Service implements View.OnTouchListener,View.OnClickListener,View.OnKeyListener{
	
	private WindowManager.LayoutParams mLayoutParams;
	private WindowManager wm;
	View vi,root;
	ImageView img_close;
	/**
	 * onTouch interrupts thrd only while op_value is nonzero, then resets both counters to zero so
	 * that a later press does not interrupt it again.
	 */
	int wait=0;
	int op_value=0;
	Thread thrd;

	private static Notification notification;
	private static int notificationId = 2;

	private BroadcastReceiver receiver;
	Context context;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		Log.d("DEBUG", "Service is created");
	}
	
    protected Point getInitPosition() 
    {
        Point p = new Point(0, 0);
        return p;
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		Log.d("DEBUG", "Service is started");
		// START_STICKY asks the system to recreate the service after it is killed rather than
		// leave it stopped.
		return Service.START_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	 	// The guard skips unregistering when no receiver was set, and any exception from
	 	// unregistering or broadcasting is swallowed so teardown still reaches the log call.
	 	if(receiver!=null){
    		try{
    			unregisterReceiver(receiver);
    		    sendBroadcast(new Intent("show"));
    		}catch(Exception e){
    			
    		}
		}
		Log.d("DEBUG", "Service is destroyed");
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN: 
		{
			if(v!=null)
			{
				sendBroadcast(new Intent("show_toucher"));
				Log.i("down_show", "show");
				if(op_value!=0) 
				{ 
					thrd.interrupt();
					wait = 0;
					op_value=0;
				}
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: 
		{
			break;
		}
		case MotionEvent.ACTION_UP: 
		{
			break;
		}

		}
		// Returning false leaves the event unconsumed, so click listeners on the same view still
		// receive the tap.
		return false; 
	}
	
	protected WindowManager getWm() 
	{
        return wm;
    }
	protected abstract View getFloatingView();
	
	public void onBackPressed(){
		sendBroadcast(new Intent("show"));
	}
}
