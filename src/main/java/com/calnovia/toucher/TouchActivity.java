/*
 * Drives a floating touch button shown by the service base: getFloatingView inflates the layout
 * and init registers receivers for named broadcasts, then fires "hide_toucher", "change_toucher"
 * and "change_toucher_size" so the button picks up its stored alpha, image and size. A click
 * toggles the "touch" flag in the "popup" preferences and broadcasts the matching open or close
 * actions. Other components steer the button only through these broadcasts and the "popup",
 * "toucherimage" and "xy" preferences. init needs view already inflated, and onDestroy unregisters
 * every receiver that init registers.
 */
package com.calnovia.toucher;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

@SuppressLint("NewApi")
public class TouchActivity extends TouchService_battery
{
	/**
	 * Holds the "touch" preference value, reread on each click: 0 means the next click opens, and
	 * any other value means it closes.
	 */
	int touch =0;
	/**
	 * Blocks a repeat of the opening branch until enable_tocher clears it.
	 */
	private boolean _buttonPressed = false;
	private View view;
	public ImageView img_touch;
	Roundimage roundedImage;
	private WindowManager.LayoutParams lp;
	private SharedPreferences sp;
	private SharedPreferences xy;
	Class <? extends Service> serviceClass;
	private static final String BCAST_CONFIGCHANGED = "android.intent.action.CONFIGURATION_CHANGED";
	private Thread updatingThread;
	private long interval;
	private boolean stopped;
	int level;

	@Override 
	protected View getFloatingView() 
	{
		view = LayoutInflater.from(this).inflate(R.layout.activity_touch, null);
		Log.i("view","view");
		init();
		return view;
	}

	private TouchMovingView tview;

	/**
	 * @return the stopped
	*/
	public boolean isStopped() 
	{
		return stopped;
	}

	/**
	* @param stopped the stopped to set
	 */
	public void setStopped(boolean stopped) 
	{
		this.stopped = stopped;
	}

	/**
	 * @return the default interval
	 */
	public long getInterval() 
	{
		return interval;
	}

	/**
	 * @param interval the interval to set
	 */
	public void setInterval(long interval) 
	{
		this.interval = interval;
	}

	@SuppressLint("NewApi")
	private void init() 
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(BCAST_CONFIGCHANGED);
		// onDestroy unregisters exactly these ten receivers, so any receiver added here must be
		// added there as well.
		registerReceiver(mBroadcastReceiver, filter);
		registerReceiver(hide_toucher, new IntentFilter("hide_toucher"));
		registerReceiver(show_toucher, new IntentFilter("show_toucher"));
		registerReceiver(toucher_click_desable, new IntentFilter("toucher_click_desable"));
		registerReceiver(toucher_click_enable, new IntentFilter("toucher_click_enable"));
		registerReceiver(change_toucher, new IntentFilter("change_toucher"));
		registerReceiver(change_toucher_org, new IntentFilter("change_toucher_org"));
		registerReceiver(disable_tocher, new IntentFilter("disable_tocher"));
		registerReceiver(change_toucher_size, new IntentFilter("change_toucher_size"));
		registerReceiver(enable_tocher, new IntentFilter("enable_tocher"));

		// Registered receivers run on the main looper after this call returns, so img_touch is
		// assigned before hide_toucher reads it.
		sendBroadcast(new Intent("hide_toucher"));
		img_touch = (ImageView) view.findViewById(R.id.img_touch);

		// These apply the stored image first and then the stored size to img_touch.
		sendBroadcast(new Intent("change_toucher"));
		sendBroadcast(new Intent("change_toucher_size"));

		view.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				// A click is ignored while isMoving() returns true.
				if (!isMoving()) 
				{
					SharedPreferences popup = getSharedPreferences("popup", MODE_PRIVATE);
					touch =popup.getInt("touch", 0);				

					// Example: with "touch" at 0 the click stores 1 and broadcasts the opening
					// actions; the next click finds 1, stores 0 and broadcasts the closing ones.
					if(touch==0){ 				
						if (!_buttonPressed) 
						{
							_buttonPressed = true;

							Log.i("touch", ""+touch);
							SharedPreferences.Editor editor = popup.edit();
							editor.putInt("touch", 1);
							Log.i("", "x"+img_touch.getX() + "y"+img_touch.getY());
							editor.commit();
							sendBroadcast(new Intent("hide"));
							sendBroadcast(new Intent("hide_customapp"));
							sendBroadcast(new Intent("enable_popup"));
							// Hiding the button also clears nothing here; only an "enable_tocher"
							// broadcast resets _buttonPressed.
							sendBroadcast(new Intent("disable_tocher"));
						}
					}else{
						Log.i("touch", ""+touch);
					    SharedPreferences.Editor editor = popup.edit();
					    editor.putInt("touch", 0);
						editor.commit();
						sendBroadcast(new Intent("disable_popup"));
						sendBroadcast(new Intent("enable_tocher"));
						sendBroadcast(new Intent("xyz"));
						sendBroadcast(new Intent("show"));
					}
				}
			}
		});
		// Sets interval to 500; nothing in this class reads it.
		setInterval(500);
	}
    private void set_default_toucher() 
    {
		img_touch.setImageResource(R.drawable.iphonetouch);
	}

	private final  BroadcastReceiver hide_toucher = new BroadcastReceiver() 
	{
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			SharedPreferences popup = getSharedPreferences("popup", MODE_PRIVATE);
			// "op" defaults to 155, which falls in the else branch and gives an alpha of 105.
			int value = popup.getInt("op", 155);
			// For op at or below 150 the alpha is 255 minus op, so op 100 gives alpha 155 and op 0
			// leaves the button opaque.
			if(value<=150)
			{
				// Before Jelly Bean the image alpha is set through setAlpha; later releases use
				// setImageAlpha.
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
				{
					img_touch.setAlpha(255-value);
				}else
				{
					img_touch.setImageAlpha(255-value);
				}
			}else
			{
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
				{
				   img_touch.setAlpha(105);
				}else
				{
				  img_touch.setImageAlpha(105);
				}
			}
		}
	};

	private final  BroadcastReceiver disable_tocher = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			view.setVisibility(View.GONE);
		}
	};

	private final  BroadcastReceiver change_toucher = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			SharedPreferences pre = getSharedPreferences("toucherimage", MODE_PRIVATE);
		    int image = pre.getInt("image", 0);
		    // The literal text "null" marks a missing path, and any letter case matches it.
		    String temp_path = pre.getString("temp_path", "null");
		    if(image==0)
		    {
		    	set_default_toucher();
		    }else
		    {
		    	if(temp_path.equalsIgnoreCase("null"))
		    	{
		    		set_default_toucher();
		    		Toast.makeText(TouchActivity.this, "Image Will Not Found", Toast.LENGTH_SHORT).show();
		    	}else
		    	{
		    		try
		    		{
		    			Bitmap bmp = Utilities.decodeFile(temp_path);
		    			// Either side over 600 scales the bitmap to exactly 600 by 600 without
		    			// keeping its proportions, so 1200 by 800 becomes 600 by 600.
		    			if(bmp.getWidth()>600 ||bmp.getHeight()>600)
		    			{
		    				bmp =Bitmap.createScaledBitmap(bmp, 600, 600, false);
		    			}
		    			Log.i("image", temp_path);
		    			roundedImage = new Roundimage(bmp);
		    			img_touch.setImageDrawable(roundedImage);
		    		}catch (Exception e) 
		    		{
		    			set_default_toucher();
		    			Toast.makeText(TouchActivity.this, "Image Will Not Found", Toast.LENGTH_SHORT).show();
		    			
					}
		    	}
		    }
		    // Hiding and then reshowing the view redraws it with the new image, and enable_tocher
		    // also clears _buttonPressed.
		    sendBroadcast(new Intent("disable_tocher"));
		    sendBroadcast(new Intent("enable_tocher"));
		}
	};

	/**
	 * Applies the stored image the same way as change_toucher, but does not send the hide and show
	 * broadcasts afterwards.
	 */
	private final  BroadcastReceiver change_toucher_org = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			SharedPreferences pre = getSharedPreferences("toucherimage", MODE_PRIVATE);
		    int image = pre.getInt("image", 0);
		    String temp_path = pre.getString("temp_path", "null");
		    Log.i("image", temp_path);
		    if(image==0)
		    {
		    	set_default_toucher();
		    }else
		    {
		    	if(temp_path.equalsIgnoreCase("null"))
		    	{
		    		set_default_toucher();
		    		Toast.makeText(TouchActivity.this, "Image Will Not Found", Toast.LENGTH_SHORT).show();
		    	}else
		    	{
		    		try
		    		{
		    			Bitmap bmp = Utilities.decodeFile(temp_path);
		    			if(bmp.getWidth()>600 ||bmp.getHeight()>600)
		    			{
		    				bmp =Bitmap.createScaledBitmap(bmp, 600, 600, false);
		    			}
		    			roundedImage = new Roundimage(bmp);
		    			img_touch.setImageDrawable(roundedImage);
		    		}catch (Exception e) 
		    		{
		    			set_default_toucher();
		    			Toast.makeText(TouchActivity.this, "Image Will Not Found", Toast.LENGTH_SHORT).show();
					}
		    	}
		    }
		}
	};

	private final  BroadcastReceiver enable_tocher = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			view.setVisibility(View.VISIBLE);
			_buttonPressed = false;
		}
	};

	private final  BroadcastReceiver show_toucher = new BroadcastReceiver() 
	{
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
			{
			   // A press, through the "show_toucher" broadcast from onTouch, makes the button
			   // fully opaque until "hide_toucher" fades it again.
			   img_touch.setAlpha(255);
			}else
			{
			  img_touch.setImageAlpha(255);
			}
		}
	};

	private final  BroadcastReceiver toucher_click_desable = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			SharedPreferences pre = context.getSharedPreferences("popup", MODE_PRIVATE);
			SharedPreferences.Editor editor = pre.edit();
			// Setting "touch" to 1 makes the next click take the closing branch;
			// toucher_click_enable stores 0 so that it opens instead.
			editor.putInt("touch", 1);
			editor.commit();
		}
	};

	private final  BroadcastReceiver toucher_click_enable = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			SharedPreferences pre = context.getSharedPreferences("popup", MODE_PRIVATE);
			SharedPreferences.Editor editor = pre.edit();
			editor.putInt("touch", 0);
			editor.commit();

		}
	};

	private final  BroadcastReceiver change_toucher_size = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			SharedPreferences pre = getSharedPreferences("toucherimage", MODE_PRIVATE);
		    // The size defaults to 100 pixels and is applied to both width and height, so the
		    // button stays square.
		    int size = pre.getInt("size", 100);
		    img_touch.getLayoutParams().height = size;
			img_touch.getLayoutParams().width = size;
			// Changing the layout parameter fields in place requests no layout by itself, so the
			// view is hidden and shown again to lay it out at the new size.
			view.setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);
		}
	};

	private Handler handler = new Handler(new Handler.Callback() 
	{
		@Override
		public boolean handleMessage(Message msg) 
		{
			msg.getData();
			return false;
		}
	});

	public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent myIntent) 
		{
			if (myIntent.getAction().equals(BCAST_CONFIGCHANGED)) 
			{

				// xy must already be assigned by onStartCommand before this runs.
				boolean landscape =getResources().getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE;

				if (landscape) 
				{
					Log.d("", "LANDSCAPE");
					SharedPreferences.Editor editor = xy.edit();
					editor.putString("ori", "LANDSCAPE");
					editor.commit();
					sendBroadcast(new Intent("scale_tocher"));
				} else 
				{

					// Portrait rewrites x and y with their stored values, or 0 when unset,
					// alongside "ori"; both orientations then broadcast "scale_tocher".
					float x =xy.getFloat("x", 0);
					float y = xy.getFloat("y", 0);
					SharedPreferences.Editor editor = xy.edit();
					editor.putFloat("x", x);
					editor.putFloat("y", y);
					editor.putString("ori", "PORTRAIT");
					editor.commit();
					sendBroadcast(new Intent("scale_tocher"));
				}
			}
		}
	};

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// unregisterReceiver throws for a receiver that is not registered, so this teardown
		// expects init to have run once.
		unregisterReceiver(mBroadcastReceiver);
		unregisterReceiver(hide_toucher);
		unregisterReceiver(show_toucher);
		unregisterReceiver(toucher_click_desable);
		unregisterReceiver(toucher_click_enable);
		unregisterReceiver(change_toucher);
		unregisterReceiver(change_toucher_org);
		unregisterReceiver(disable_tocher);
		unregisterReceiver(change_toucher_size);
		unregisterReceiver(enable_tocher);
		sendBroadcast(new Intent("show"));
		setStopped(true);
	}

	@Override
	public int onStartCommand(Intent dataIntent, int flags, int startId) 
	{
		// xy is assigned here because mBroadcastReceiver, registered by init, reads it. init has
		// run from getFloatingView in onCreate, so a later start only shows the overlay again.
		xy = getBaseContext().getSharedPreferences("xy", MODE_PRIVATE);
		// init assigns img_touch, so this guard stops the receivers from being registered a second
		// time.
		if (img_touch == null)
			init();
		return super.onStartCommand(dataIntent, flags, startId);
	}

	@Override
	public void onBackPressed(){
		// Broadcasts "show" just as the base class does.
		sendBroadcast(new Intent("show"));
	}
}
