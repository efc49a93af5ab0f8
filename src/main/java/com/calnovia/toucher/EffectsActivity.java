/*
 * Lets the user assign installed apps to eight image slots and manage them. Slot assignments live
 * in the SQLite table tbl_applist of database db_Toucher, one row per app_pos from 1 to 8 with an
 * app_package name. setapplication reads them at start-up and shows each app's icon in its slot.
 * Tapping a slot either asks the user to remove or replace the app, or, for an empty slot, saves
 * the slot number in the app_pos preferences and broadcasts enable_list. Removal broadcasts
 * refresh, which this activity receives and answers by restarting itself so the icons are
 * reloaded; two other broadcasts hide or show the main layout.
 */
package com.calnovia.toucher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

@SuppressLint("NewApi")
public class EffectsActivity extends ActionBarActivity implements Animation.AnimationListener
{
	/**
	 * Shared by setapplication and launchapppicker, each of which reopens it; in launchapppicker
	 * it stays open while the dialog is up and is closed by whichever branch or button runs next.
	 */
	SQLiteDatabase db;
	Cursor cur;
	private InterstitialAd interstitialAd;

	RelativeLayout lyout_main;

	ImageView img_back;

	ImageView img_first;

	ImageView img_second;

	ImageView img_third;

	ImageView img_fourth;

	ImageView img_five;

	ImageView img_six;

	ImageView img_seven;

	ImageView img_eight;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_custom);

		// All three receivers registered here are unregistered in onDestroy; keep the two lists in
		// step, since unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		this.registerReceiver(refresh, new IntentFilter("refresh"));

		this.registerReceiver(hide_customapp, new IntentFilter("hide_customapp"));
		this.registerReceiver(show_customapp, new IntentFilter("show_customapp"));

		AdView adView = (AdView) this.findViewById(R.id.adView);

		AdRequest adRequest_banner = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("YOUR_TEST_DEVICE_ID").build();
		adView.loadAd(adRequest_banner);

		// Loaded at creation so it has time to be ready when onBackPressed checks isLoaded.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("YOUR_TEST_DEVICE_ID").build();
		interstitialAd.loadAd(adRequest);

		main();

	}

	private void main()
	{

		// The slot views must be assigned before setapplication runs, because it sets images on
		// them directly.
		img_first = (ImageView) this.findViewById(R.id.img_first);
		img_second = (ImageView) this.findViewById(R.id.img_second);
		img_third = (ImageView) this.findViewById(R.id.img_third);
		img_fourth = (ImageView) this.findViewById(R.id.img_four);
		img_five = (ImageView) this.findViewById(R.id.img_five);
		img_six = (ImageView) this.findViewById(R.id.img_six);
		img_seven = (ImageView) this.findViewById(R.id.img_seven);
		img_eight = (ImageView) this.findViewById(R.id.img_eight);

		lyout_main = (RelativeLayout) this.findViewById(R.id.lyout_main);

		setapplication();

		// Each slot passes its own number to launchapppicker, so slot views map to app_pos values
		// 1 to 8; for example, tapping img_fourth looks up app_pos 4.
		img_first.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					launchapppicker(1);

				}
			});

		img_second.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					launchapppicker(2);

				}
			});

		img_third.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					launchapppicker(3);

				}
			});

		img_fourth.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					launchapppicker(4);

				}
			});

		img_five.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					launchapppicker(5);

				}
			});

		img_six.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					launchapppicker(6);

				}
			});

		img_seven.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					launchapppicker(7);

				}
			});

		img_eight.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					launchapppicker(8);

				}
			});

	}

	/**
	 * Decides from tbl_applist whether slot pos already holds an app. If it does, a dialog offers
	 * Remove or Add; if not, the method goes straight to the Add path of saving pos and
	 * broadcasting enable_list.
	 */
	private void launchapppicker(final int pos)
	{
		db = openOrCreateDatabase("db_Toucher", Context.MODE_APPEND, null);
		// Only the row count is needed, so the cursor is closed as soon as it has been read.
		cur = db.rawQuery("select * from tbl_applist where app_pos='" + pos + "';", null);
		int count = cur.getCount();
		cur.close();
		if (count != 0)
		{
			// Final so the button listeners below can write to it after this method has returned.
			final SharedPreferences app_pos = getSharedPreferences("app_pos", Context.MODE_PRIVATE);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Select One Option...");
			builder.setPositiveButton("Remove", new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// The database opened above is still open here because the dialog's
						// callbacks run later; it is closed once the delete is done.
						db.execSQL("delete from tbl_applist where app_pos='" + pos + "'");
						db.close();

						SharedPreferences.Editor editor = app_pos.edit();
						// Per-slot key, for example flag3 for slot 3, reset to 0 when the slot is
						// emptied.
						String flag = "flag" + pos;
						editor.putInt(flag, 0);
						editor.commit();

						// Caught by this activity's own refresh receiver, which restarts the
						// activity so the removed icon disappears.
						sendBroadcast(new Intent("refresh"));

					}
				});
			builder.setNegativeButton("Add", new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int id)
					{

						// Nothing is read from the database on this path, so it is only closed.
						db.close();
						SharedPreferences.Editor editor = app_pos.edit();

						// "pos" tells Applist which slot to fill. commit() writes
						// synchronously, so the value is saved before the picker starts.
						editor.putInt("pos", pos);
						editor.commit();

						sendBroadcast(new Intent("enable_list"));

					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		} else
		{
			// Empty slot: no dialog, and the same steps as the Add button run at once.
			db.close();
			SharedPreferences app_pos = getSharedPreferences("app_pos", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = app_pos.edit();

			editor.putInt("pos", pos);
			editor.commit();

			sendBroadcast(new Intent("enable_list"));
		}

	}

	/**
	 * Reads every row of tbl_applist and shows the icon of each row's package in the slot named by
	 * its app_pos. Rows with a position outside 1 to 8 fall to the default case and are ignored;
	 * when two rows share a position, the later one's icon replaces the earlier.
	 */
	private void setapplication()
	{
		db = openOrCreateDatabase("db_Toucher", Context.MODE_APPEND, null);
		cur = db.rawQuery("select * from tbl_applist;", null);
		int count = cur.getCount();

		if (count != 0)
		{
			while (cur.moveToNext())
			{
				String packagename = cur.getString(cur.getColumnIndex("app_package"));

				int position = cur.getInt(cur.getColumnIndex("app_pos"));

				// Reset for each row, so a package that is not installed leaves icon null and
				// setImageDrawable(null) clears that slot's image instead of showing the previous
				// row's icon.
				Drawable icon = null;

				switch (position)
				{
					case 1:
						try
						{
							icon = EffectsActivity.this.getPackageManager().getApplicationIcon(packagename);

						} catch (PackageManager.NameNotFoundException e1)
						{
							e1.printStackTrace();
						}
						img_first.setImageDrawable(icon);

						break;

					case 2:
						try
						{
							icon = EffectsActivity.this.getPackageManager().getApplicationIcon(packagename);

						} catch (PackageManager.NameNotFoundException e1)
						{
							e1.printStackTrace();
						}
						img_second.setImageDrawable(icon);

						break;

					case 3:
						try
						{
							icon = EffectsActivity.this.getPackageManager().getApplicationIcon(packagename);

						} catch (PackageManager.NameNotFoundException e1)
						{
							e1.printStackTrace();
						}
						img_third.setImageDrawable(icon);

						break;

					case 4:
						try
						{
							icon = EffectsActivity.this.getPackageManager().getApplicationIcon(packagename);

						} catch (PackageManager.NameNotFoundException e1)
						{
							e1.printStackTrace();
						}
						img_fourth.setImageDrawable(icon);

						break;

					case 5:
						try
						{
							icon = EffectsActivity.this.getPackageManager().getApplicationIcon(packagename);

						} catch (PackageManager.NameNotFoundException e1)
						{
							e1.printStackTrace();
						}
						img_five.setImageDrawable(icon);

						break;

					case 6:
						try
						{
							icon = EffectsActivity.this.getPackageManager().getApplicationIcon(packagename);

						} catch (PackageManager.NameNotFoundException e1)
						{
							e1.printStackTrace();
						}
						img_six.setImageDrawable(icon);
						break;

					case 7:
						try
						{
							icon = EffectsActivity.this.getPackageManager().getApplicationIcon(packagename);

						} catch (PackageManager.NameNotFoundException e1)
						{
							e1.printStackTrace();
						}
						img_seven.setImageDrawable(icon);

						break;

					case 8:
						try
						{
							icon = EffectsActivity.this.getPackageManager().getApplicationIcon(packagename);

						} catch (PackageManager.NameNotFoundException e1)
						{
							e1.printStackTrace();
						}
						img_eight.setImageDrawable(icon);
						break;

					default:
						break;
				}

			}
		}
		// Closed only after the loop, since the cursor reads from the open database.
		cur.close();
		db.close();

	}

	/**
	 * Restarts the activity with the same intent: finish() ends this instance, whose onDestroy
	 * unregisters the receivers, and the new instance calls setapplication again to reload the
	 * icons.
	 */
	private final BroadcastReceiver refresh = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Intent i = getIntent();
				finish();
				startActivity(i);

			}
		};

	/**
	 * Uses INVISIBLE rather than GONE, so the layout keeps its space while hidden.
	 */
	private final BroadcastReceiver hide_customapp = new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				lyout_main.setVisibility(View.INVISIBLE);

			}
		};

	private final BroadcastReceiver show_customapp = new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				lyout_main.setVisibility(View.VISIBLE);

			}
		};

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(refresh);
		unregisterReceiver(hide_customapp);
		unregisterReceiver(show_customapp);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.effects, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		int id = item.getItemId();
		// Both handled items still fall through to the superclass call at the end.
		if (id == android.R.id.home)
		{
			finish();

		} else if (id == R.id.share)
		{
			share();
		}

		return super.onOptionsItemSelected(item);
	}

	private void share()
	{
		final String appPackageName = this.getPackageName();
		String appName = getResources().getString(R.string.app_name);

		// The share text names the app from the app_name string resource and links to its Play
		// Store page, using this package's own name as the id.
		String shareBody = "New Free " + appName + " on GOOGLE PLAY Download Now \n " + appName + " \n https://play.google.com/store/apps/details?id=" + appPackageName;
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		startActivity(sharingIntent);
	}

	@Override
	public void onAnimationStart(Animation animation)
	{

	}

	@Override
	public void onAnimationEnd(Animation animation)
	{

	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{

	}

	@Override
	public void onBackPressed()
	{
		// The interstitial is shown only if it finished loading; either way super.onBackPressed()
		// then runs and closes the activity.
		if (interstitialAd.isLoaded())
		{
			interstitialAd.show();
		}

		super.onBackPressed();
	}

}
