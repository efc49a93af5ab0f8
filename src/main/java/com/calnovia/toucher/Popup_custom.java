/*
 * Shows a full-screen overlay holding eight app-launcher icons on a themed background, and tears
 * it down again when the user acts. init builds the window, registers a battery receiver and a
 * zoom-out receiver, and fills the icons from the tbl_applist table in the db_Toucher database. It
 * also clears any slot whose package is no longer installed. Each icon's flagN value in the
 * "app_pos" preferences decides whether a tap launches the stored app or asks for one to be picked
 * by broadcasting "enable_list". closepopup and the back icon remove the view, send broadcasts and
 * stop the service, and onDestroy then unregisters both receivers.
 */
package com.calnovia.toucher;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own zoom-out animation through AnimationListener. The views, the database handle
 * and the cursor are fields that init and the click listeners share and reassign.
 */
public class Popup_custom extends Service_popup implements Animation.AnimationListener {
    static Camera camera = null;
    Animation animBounce, out;
    RelativeLayout ly_main;
    LinearLayout ly;
    View root;
    /**
     * Battery charge as a whole percent, written only by battery_receiver and kept at its last
     * value when an update cannot be converted.
     */
    int level;
    /**
     * cur and db are reopened by every slot click and by setapplication, and each path closes them
     * again before it returns.
     */
    Cursor cur;
    SQLiteDatabase db;
    /**
     * Scratch result of appInstalledOrNot for the row that setapplication is handling.
     */
    boolean installed;

    boolean mobileDataEnabled = false; // Assume disabled

    Class<? extends Service> serviceClass;

    private WindowManager wm;
    private WindowManager.LayoutParams mLayoutParams;
    ImageView img_back, img_first, img_second, img_third, img_fourth, img_five, img_six, img_seven, img_eight;
    private SharedPreferences xy;

    int data;

    /**
     * Converts each battery-changed broadcast into a percentage stored in level, but only when a
     * battery is reported present.
     */
    private BroadcastReceiver battery_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

            // getExtras() is dereferenced directly, so an intent with no extras would throw here.
            Log.i("BatteryLevel_touch", intent.getExtras().toString());
            if (present) {
                // A missing extra comes back as -1, and a zero scale would divide by zero, so both
                // are screened out before the division.
                if (rawLevel >= 0 && scale > 0) {
                    // Integer arithmetic that rounds toward zero: rawLevel 45 with scale 100 gives
                    // 45, and rawLevel 3 with scale 4 gives 300 / 4 = 75.
                    level = (rawLevel * 100) / scale;
                    Log.i("level", "" + level);
                }
            }
        }
    };
    private boolean stopped;
    private long interval;
    private Thread updatingThread;
    int height, width;
    int bri;
    Animation boost;

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery state
     * as soon as it is registered and does not have to wait for the next change.
     */
    private void registerBatteryLevelReceiver() {
        IntentFilter battery = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(battery_receiver, battery);
    }

    /**
     * Runs init, which inflates and attaches the overlay and registers receivers, and then returns
     * the root view it created.
     */
    @Override
    protected View getFloatingView() {
        Log.i("view", "view");
        init();
        return root;
    }

    /**
     * stopped is set to true only by onDestroy and is exposed through this getter and setter.
     */
    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * When a broadcast with action "xyz" arrives, loads the zoom_out animation, routes its
     * callbacks to this service and plays it on ly_main. The animation is reloaded on every
     * broadcast.
     */
    private final BroadcastReceiver zoom_out_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);
            out.setAnimationListener(Popup_custom.this);
            ly_main.startAnimation(out);
        }
    };


    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            msg.getData();
            return false;
        }
    });
    private PackageManager packageManager = null;
    /**
     * Background drawables indexed by the "pos" value in the "theme" preferences. That value must
     * lie between 0 and 8, because any other value throws when init indexes the array.
     */
    private Integer[] pics_bg = {
            R.drawable.theme0, R.drawable.theme1, R.drawable.theme2,
            R.drawable.theme3, R.drawable.theme4, R.drawable.theme5,
            R.drawable.theme6, R.drawable.theme7, R.drawable.theme8
    };

    /**
     * Builds the whole popup. It attaches the window, registers the receivers, applies the theme
     * and plays the zoom-in animation. Then it sets the icons through setapplication and wires
     * every click listener. The view is added to the window manager before findViewById runs, and
     * the receivers registered here are the ones onDestroy unregisters.
     */
    @SuppressLint("NewApi")
    private void init() {
        Log.i("", "start");

        // A translucent full-screen system-alert window. It keeps the screen on, turns the screen
        // on, shows above the lock screen and dismisses the keyguard, so the popup appears even
        // while the device is locked.
        mLayoutParams = new WindowManager.LayoutParams
                (WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN
                                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        , PixelFormat.TRANSLUCENT);
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        /**
         * Initialize the root view and add it to window manger
         */
        root = LayoutInflater.from(this).inflate(R.layout.popup_custom, null);
        // The key listener only fires while root holds focus, which is why root is made focusable,
        // including in touch mode, before it is added to the window.
        root.setOnKeyListener(this);
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        wm.addView(root, mLayoutParams);

        // Zoom the popup out when the "xyz" broadcast arrives
        registerReceiver(zoom_out_receiver, new IntentFilter("xyz"));

        /**
         * Register Battery Level Receiver
         */
        registerBatteryLevelReceiver();
        /**
         * Initialize all the Views
         */
        ly_main = (RelativeLayout) root.findViewById(R.id.lyout_main);
        // ly is the area outside the icons. A tap on it closes the popup without launching
        // anything.
        ly = (LinearLayout) root.findViewById(R.id.lyout);
        img_first = (ImageView) root.findViewById(R.id.img_first);
        img_second = (ImageView) root.findViewById(R.id.img_second);
        img_third = (ImageView) root.findViewById(R.id.img_third);
        img_fourth = (ImageView) root.findViewById(R.id.img_four);
        img_five = (ImageView) root.findViewById(R.id.img_five);
        img_six = (ImageView) root.findViewById(R.id.img_six);
        img_seven = (ImageView) root.findViewById(R.id.img_seven);
        img_eight = (ImageView) root.findViewById(R.id.img_eight);
        img_back = (ImageView) root.findViewById(R.id.img_back);

        // The theme index defaults to 0, and alpha defaults to 255, which is fully opaque. For
        // example, pos 3 and alpha 128 draw theme3 at about half opacity.
        SharedPreferences theme_pos = getSharedPreferences("theme", MODE_PRIVATE);
        int popup_background = theme_pos.getInt("pos", 0);
        int alpha = theme_pos.getInt("alpha",255);
        Drawable d = getResources().getDrawable(pics_bg[popup_background]);
        xy = root.getContext().getSharedPreferences("xy", Context.MODE_PRIVATE);
        d.setAlpha(alpha);
        ly_main.setBackgroundDrawable(d);

        // Final so the anonymous click listeners below can read each slot's flagN value from it at
        // tap time.
        final SharedPreferences app_pos = getSharedPreferences("app_pos", Context.MODE_PRIVATE);

        // Grows the panel from zero to full size around its centre over 200 ms, as the popup
        // opens.
        ScaleAnimation scale = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(scale);
        set.setDuration(200);
        ly_main.startAnimation(set);

        /**
         * Setting the Images on the Icons which has configured by User
         */
        setapplication();
        // Tapping the backdrop closes the popup the same way the back key does.
        ly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                closepopup();
            }
        });
        // Plays a shrink-to-centre animation, then removes the overlay and stops the service in
        // the same call.
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ScaleAnimation scale = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 0.5f);
                AnimationSet set = new AnimationSet(true);
                set.addAnimation(scale);
                set.setDuration(200);
                ly_main.startAnimation(set);
                // Broadcasts the "enable_popup" and "disable_popup_custom" actions, in that order.
                sendBroadcast(new Intent("enable_popup"));
                sendBroadcast(new Intent("disable_popup_custom"));
                SharedPreferences sp = getSharedPreferences("theme", Context.MODE_PRIVATE);
                SharedPreferences.Editor edi;
                edi = sp.edit();
                // Saves 1 under "animation" in the "theme" preferences before the view goes away.
                edi.putInt("animation", 1);
                edi.commit();
                wm.removeView(root);
                stopSelf();
            }
        });
        // Slot handler. When flag1 is 0 the slot is empty, so the tap records position 1 and
        // broadcasts for an app picker. Otherwise it looks up the rows stored for position 1 and
        // starts each row's launch intent. The popup closes in both cases.
        img_first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A missing flag1 reads as 0, so a slot that was never configured takes the picker
                // branch.
                int i = app_pos.getInt("flag1", 0);
                if (i == 0) {
                    launchapppicker(1);
                } else {
                    // Opens the database on each tap rather than reusing a handle, and closes it
                    // with the cursor once the launches are done.
                    db = openOrCreateDatabase("db_Toucher", Context.MODE_APPEND, null);
                    cur = db.rawQuery("select * from tbl_applist where app_pos=1;", null);
                    int cnt = cur.getCount();
                    if (cnt != 0) {
                        // Walks every matching row, so two rows stored for one position would
                        // start two apps on a single tap.
                        while (cur.moveToNext()) {
                            Intent intent = getPackageManager().getLaunchIntentForPackage(cur.getString(cur.getColumnIndex("app_package")));
                            startActivity(intent);
                        }
                    }
                    cur.close();
                    db.close();
                }
                // Runs after the launch or the picker request, so every tap on a slot also
                // dismisses the overlay.
                closepopup();

            }
        });
        // The same flow as the first slot, keyed on flag2 and app_pos=2.
        img_second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int i = app_pos.getInt("flag2", 0);
                if (i == 0) {
                    launchapppicker(2);
                } else {
                    db = openOrCreateDatabase("db_Toucher", Context.MODE_APPEND, null);
                    cur = db.rawQuery("select * from tbl_applist where app_pos=2;", null);
                    int cnt = cur.getCount();
                    if (cnt != 0) {
                        while (cur.moveToNext()) {
                            Intent intent = getPackageManager().getLaunchIntentForPackage(cur.getString(cur.getColumnIndex("app_package")));
                            startActivity(intent);
                        }
                    }
                    cur.close();
                    db.close();
                }

                closepopup();
            }
        });
        // The same flow as the first slot, keyed on flag3 and app_pos=3.
        img_third.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int i = app_pos.getInt("flag3", 0);
                if (i == 0) {
                    launchapppicker(3);

                } else {

                    db = openOrCreateDatabase("db_Toucher", Context.MODE_APPEND, null);
                    cur = db.rawQuery("select * from tbl_applist where app_pos=3;", null);
                    int cnt = cur.getCount();
                    if (cnt != 0) {
                        while (cur.moveToNext()) {
                            Intent intent = getPackageManager().getLaunchIntentForPackage(cur.getString(cur.getColumnIndex("app_package")));
                            startActivity(intent);
                        }
                    }
                    cur.close();
                    db.close();
                }
                closepopup();
            }
        });
        // The same flow as the first slot, keyed on flag4 and app_pos=4. Note that its view id is
        // img_four.
        img_fourth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int i = app_pos.getInt("flag4", 0);
                if (i == 0) {
                    launchapppicker(4);
                } else {
                    db = openOrCreateDatabase("db_Toucher", Context.MODE_APPEND, null);
                    cur = db.rawQuery("select * from tbl_applist where app_pos=4;", null);
                    int cnt = cur.getCount();
                    if (cnt != 0) {
                        while (cur.moveToNext()) {
                            Intent intent = getPackageManager().getLaunchIntentForPackage(cur.getString(cur.getColumnIndex("app_package")));
                            startActivity(intent);
                        }
                    }
                    cur.close();
                    db.close();
                }
                closepopup();
            }
        });
        // The same flow as the first slot, keyed on flag5 and app_pos=5.
        img_five.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int i = app_pos.getInt("flag5", 0);
                if (i == 0) {
                    launchapppicker(5);
                } else {
                    db = openOrCreateDatabase("db_Toucher", Context.MODE_APPEND, null);
                    cur = db.rawQuery("select * from tbl_applist where app_pos=5;", null);
                    int cnt = cur.getCount();
                    if (cnt != 0) {
                        while (cur.moveToNext()) {
                            Intent intent = getPackageManager().getLaunchIntentForPackage(cur.getString(cur.getColumnIndex("app_package")));
                            startActivity(intent);
                        }
                    }
                    cur.close();
                    db.close();
                }
                closepopup();
            }
        });
        // The same flow as the first slot, keyed on flag6 and app_pos=6.
        img_six.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int i = app_pos.getInt("flag6", 0);
                if (i == 0) {
                    launchapppicker(6);
                } else {
                    db = openOrCreateDatabase("db_Toucher", Context.MODE_APPEND, null);
                    cur = db.rawQuery("select * from tbl_applist where app_pos=6;", null);
                    int cnt = cur.getCount();
                    if (cnt != 0) {
                        while (cur.moveToNext()) {
                            Intent intent = getPackageManager().getLaunchIntentForPackage(cur.getString(cur.getColumnIndex("app_package")));
                            startActivity(intent);
                        }
                    }
                    cur.close();
                    db.close();
                }
                closepopup();
            }
        });
        // The same flow as the first slot, keyed on flag7 and app_pos=7.
        img_seven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int i = app_pos.getInt("flag7", 0);
                if (i == 0) {
                    launchapppicker(7);
                } else {
                    db = openOrCreateDatabase("db_Toucher", Context.MODE_APPEND, null);
                    cur = db.rawQuery("select * from tbl_applist where app_pos=7;", null);
                    int cnt = cur.getCount();
                    if (cnt != 0) {
                        while (cur.moveToNext()) {
                            Intent intent = getPackageManager().getLaunchIntentForPackage(cur.getString(cur.getColumnIndex("app_package")));
                            startActivity(intent);
                        }
                    }
                    cur.close();
                    db.close();
                }
                closepopup();
            }
        });
        // The same flow as the first slot, keyed on flag8 and app_pos=8.
        img_eight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                int i = app_pos.getInt("flag8", 0);
                if (i == 0) {
                    launchapppicker(8);
                } else {
                    db = openOrCreateDatabase("db_Toucher", Context.MODE_APPEND, null);
                    cur = db.rawQuery("select * from tbl_applist where app_pos=8;", null);
                    int cnt = cur.getCount();
                    if (cnt != 0) {
                        while (cur.moveToNext()) {
                            Intent intent = getPackageManager().getLaunchIntentForPackage(cur.getString(cur.getColumnIndex("app_package")));
                            startActivity(intent);
                        }
                    }
                    cur.close();
                    db.close();
                }

                closepopup();
            }
        });

        // Stores 500 in interval, which the getter returns afterward.
        setInterval(500);
    }

    /**
     * The zoom-out started by zoom_out_receiver reports here. Its end takes no further action, so
     * the overlay stays attached until closepopup or the back icon removes it.
     */
    @Override
    public void onAnimationEnd(Animation arg0) {
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
    }

    @Override
    public void onAnimationStart(Animation arg0) {
    }

    /**
     * Taps are handled by the per-view listeners set in init, so this override does nothing.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Keeps, in input order, only the entries for which the package manager returns a launch
     * intent. An entry whose lookup throws is logged and left out, so one bad entry does not stop
     * the scan. An empty list gives an empty result.
     */
    private List<ApplicationInfo> checkForLaunchIntent(List<ApplicationInfo> list) {
        ArrayList<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo info : list) {
            try {
                if (null != packageManager.getLaunchIntentForPackage(info.packageName)) {
                    applist.add(info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return applist;
    }

    /**
     * Records which slot needs an app by committing pos under "pos" in the "app_pos" preferences,
     * then broadcasts "enable_list". commit writes synchronously, so the value is stored before
     * the broadcast is sent.
     */
    private void launchapppicker(int pos) {
        SharedPreferences sp = getSharedPreferences("app_pos", Context.MODE_PRIVATE);
        SharedPreferences.Editor edi;
        edi = sp.edit();
        edi.putInt("pos", pos);
        edi.commit();
        sendBroadcast(new Intent("enable_list"));

    }

    /**
     * Reads every row of tbl_applist and dispatches on its app_pos value. An installed package
     * gets its icon shown in the matching slot. A package that is not installed has its row
     * deleted, the slot's flag reset to 0 and the add image shown, so the next tap opens the
     * picker.
     */
    private void setapplication() {

        db = openOrCreateDatabase("db_Toucher", Context.MODE_APPEND, null);
        cur = db.rawQuery("select * from tbl_applist;", null);
        Log.i("", "" + cur);
        // An empty table skips the loop, and the icons keep whatever the layout set.
        int cnt = cur.getCount();
        if (cnt != 0) {
            while (cur.moveToNext()) {
                String app_pkg = cur.getString(cur.getColumnIndex("app_package"));
                int pos = cur.getInt(cur.getColumnIndex("app_pos"));
                Drawable	icon = null;
                // Only positions 1 to 8 have a case. A row with any other position is read and
                // ignored.
                switch (pos) {
                    case 1:
                        // Checks the package before asking for its icon, so a missing app goes
                        // down the cleanup branch instead of the catch.
                        installed = appInstalledOrNot(app_pkg);
                        if (installed) {
                            try {
                                // If the package disappears between the two lookups, icon stays
                                // null and the slot is cleared by setImageDrawable(null).
                                icon = getPackageManager().getApplicationIcon(app_pkg);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            img_first.setImageDrawable(icon);
                        } else  {

                            // Cleanup for slot 1 removes the row and resets flag1 to 0, which
                            // keeps the database row and the preference flag in agreement.
                            SharedPreferences app_pos = getSharedPreferences("app_pos", Context.MODE_PRIVATE);
                            // This local db shadows the field, so the outer connection and cursor
                            // stay open while this second connection deletes the row.
                            SQLiteDatabase db = openOrCreateDatabase("db_Toucher", Context.MODE_APPEND, null);
                            db.execSQL("delete from tbl_applist where app_pos='1'");
                            db.close();
                            SharedPreferences.Editor flagedi;
                            flagedi = app_pos.edit();
                            flagedi.putInt("flag1", 0);
                            flagedi.commit();
                            img_first.setImageResource(R.drawable.add);
                        }
                        break;
                    // Slot 2 uses the same install check and cleanup, keyed on flag2 and position
                    // 2.
                    case 2:
                        installed = appInstalledOrNot(app_pkg);
                        if (installed) {
                            try {
                                icon = getPackageManager().getApplicationIcon(app_pkg);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            img_second.setImageDrawable(icon);
                        } else {

                            SharedPreferences app_pos = getSharedPreferences("app_pos", Context.MODE_PRIVATE);
                            SQLiteDatabase db = openOrCreateDatabase("db_Toucher", Context.MODE_APPEND, null);
                            db.execSQL("delete from tbl_applist where app_pos='2'");
                            db.close();
                            SharedPreferences.Editor flagedi;
                            flagedi = app_pos.edit();
                            flagedi.putInt("flag2", 0);
                            flagedi.commit();
                            img_second.setImageResource(R.drawable.add);
                        }
                        break;
                    // Slot 3 uses the same install check and cleanup, keyed on flag3 and position
                    // 3.
                    case  3:
                        installed = appInstalledOrNot(app_pkg);
                        if (installed) {
                            try {
                                icon = getPackageManager().getApplicationIcon(app_pkg);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            img_third.setImageDrawable(icon);
                        } else {

                            SharedPreferences app_pos = getSharedPreferences("app_pos", Context.MODE_PRIVATE);
                            SQLiteDatabase db = openOrCreateDatabase("db_Toucher", Context.MODE_APPEND, null);
                            db.execSQL("delete from tbl_applist where app_pos='3'");
                            db.close();
                            SharedPreferences.Editor flagedi;
                            flagedi = app_pos.edit();
                            flagedi.putInt("flag3", 0);
                            flagedi.commit();
                            img_third.setImageResource(R.drawable.add);
                        }
                        break;
                    // Slot 4 uses the same install check and cleanup, keyed on flag4 and position
                    // 4.
                    case 4:
                        installed = appInstalledOrNot(app_pkg);
                        if (installed) {
                            try {
                                icon = getPackageManager().getApplicationIcon(app_pkg);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            img_fourth.setImageDrawable(icon);
                        } else {

                            SharedPreferences app_pos = getSharedPreferences("app_pos", Context.MODE_PRIVATE);
                            SQLiteDatabase db = openOrCreateDatabase("db_Toucher", Context.MODE_APPEND, null);
                            db.execSQL("delete from tbl_applist where app_pos='4'");
                            db.close();
                            SharedPreferences.Editor flagedi;
                            flagedi = app_pos.edit();
                            flagedi.putInt("flag4", 0);
                            flagedi.commit();
                            img_fourth.setImageResource(R.drawable.add);
                        }
                        break;
                    // Slot 5 uses the same install check and cleanup, keyed on flag5 and position
                    // 5.
                    case 5:
                        installed = appInstalledOrNot(app_pkg);
                        if (installed) {
                            try {
                                icon = getPackageManager().getApplicationIcon(app_pkg);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            img_five.setImageDrawable(icon);
                        } else {

                            SharedPreferences app_pos = getSharedPreferences("app_pos", Context.MODE_PRIVATE);
                            SQLiteDatabase db = openOrCreateDatabase("db_Toucher", Context.MODE_APPEND, null);
                            db.execSQL("delete from tbl_applist where app_pos='5'");
                            db.close();
                            SharedPreferences.Editor flagedi;
                            flagedi = app_pos.edit();
                            flagedi.putInt("flag5", 0);
                            flagedi.commit();
                            img_five.setImageResource(R.drawable.add);
                        }
                        break;
                    // Slot 6 uses the same install check and cleanup, keyed on flag6 and position
                    // 6.
                    case 6:
                        installed = appInstalledOrNot(app_pkg);
                        if (installed) {
                            try {
                                icon = getPackageManager().getApplicationIcon(app_pkg);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            img_six.setImageDrawable(icon);
                        } else {

                            SharedPreferences app_pos = getSharedPreferences("app_pos", Context.MODE_PRIVATE);
                            SQLiteDatabase db = openOrCreateDatabase("db_Toucher", Context.MODE_APPEND, null);
                            db.execSQL("delete from tbl_applist where app_pos='6'");
                            db.close();
                            SharedPreferences.Editor flagedi;
                            flagedi = app_pos.edit();
                            flagedi.putInt("flag6", 0);
                            flagedi.commit();
                            img_six.setImageResource(R.drawable.add);
                        }
                        break;
                    // Slot 7 uses the same install check and cleanup, keyed on flag7 and position
                    // 7.
                    case 7:
                        installed = appInstalledOrNot(app_pkg);
                        if (installed) {
                            try {
                                icon = getPackageManager().getApplicationIcon(app_pkg);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            img_seven.setImageDrawable(icon);
                        } else {

                            SharedPreferences app_pos = getSharedPreferences("app_pos", Context.MODE_PRIVATE);
                            SQLiteDatabase db = openOrCreateDatabase("db_Toucher", Context.MODE_APPEND, null);
                            db.execSQL("delete from tbl_applist where app_pos='7'");
                            db.close();
                            SharedPreferences.Editor flagedi;
                            flagedi = app_pos.edit();
                            flagedi.putInt("flag7", 0);
                            flagedi.commit();
                            img_seven.setImageResource(R.drawable.add);
                        }
                        break;
                    // Slot 8 uses the same install check and cleanup, keyed on flag8 and position
                    // 8.
                    case 8:
                        installed = appInstalledOrNot(app_pkg);
                        if (installed) {
                            try {
                                icon = getPackageManager().getApplicationIcon(app_pkg);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            img_eight.setImageDrawable(icon);
                        } else {

                            SharedPreferences app_pos = getSharedPreferences("app_pos", Context.MODE_PRIVATE);
                            SQLiteDatabase db = openOrCreateDatabase("db_Toucher", Context.MODE_APPEND, null);
                            db.execSQL("delete from tbl_applist where app_pos='8'");
                            db.close();
                            SharedPreferences.Editor flagedi;
                            flagedi = app_pos.edit();
                            flagedi.putInt("flag8", 0);
                            flagedi.commit();
                            img_eight.setImageResource(R.drawable.add);
                        }
                        break;
                }
            }
        }
        // Closes the cursor and the field connection opened at the top of this method, and only
        // after the loop has finished reading.
        cur.close();
        db.close();
    }

    /**
     * The argument is a package name. getPackageInfo throws NameNotFoundException for a package
     * that is not installed, and that is turned into false. The activity details that
     * GET_ACTIVITIES requests are not read.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Shared exit path for the slot taps, the backdrop tap and the back key. It commits touch=0 to
     * the "popup" preferences and sends four broadcasts in a fixed order. It then detaches the
     * overlay before stopping the service, which triggers onDestroy.
     */
    private void closepopup() {
        SharedPreferences sp = getSharedPreferences("popup", Context.MODE_PRIVATE);
        SharedPreferences.Editor popup = sp.edit();
        popup.putInt("touch", 0);
        popup.commit();

        sendBroadcast(new Intent("enable_tocher"));
        sendBroadcast(new Intent("show"));
        sendBroadcast(new Intent("disable_popup"));
        sendBroadcast(new Intent("disable_popup_custom"));
        // The view must be removed from the window manager explicitly, because stopping the
        // service alone does not take the overlay off the screen.
        wm.removeView(root);
        stopSelf();
    }

    /**
     * zoom_out_receiver is a final field set inline, so the null check always passes.
     * unregisterReceiver throws if init never registered it.
     */
    @Override
    public void onDestroy() {
        // Runs the parent's teardown first, then releases the two receivers that init registered.
        super.onDestroy();
        if (zoom_out_receiver != null)
            unregisterReceiver(zoom_out_receiver);
        // battery_receiver is also registered only inside init, so this call has the same
        // precondition as the one above.
        unregisterReceiver(battery_receiver);
        // Lets isStopped report true once the service is gone.
        setStopped(true);
    }

    /**
     * The first start command runs init, which inflates and adds the root view and registers both
     * receivers. A later one, while the popup shows, leaves it as it is. The return value is
     * whatever the parent service returns.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (root == null)
            init();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reacts to the back key only on its down event, so a single press does not close the popup a
     * second time on the up event.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            closepopup();
        }
        // Returns false for every key, the back key included, so no key event is marked as
        // consumed here.
        return false;
    }

}
