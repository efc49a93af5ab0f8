/*
 * Settings screen fragment that loads preferences from an XML resource and ties each one to an
 * action: starting or stopping ChatHeadService, choosing the default or a gallery image, picking a
 * size with a slider, storing a double-tap choice, and opening other screens. Most choices are
 * written to private SharedPreferences files ("Global.Key", "start", "toucherimage") and are
 * followed by app-wide broadcasts such as "change_toucher" or "change_toucher_size" once the write
 * is committed. The "start" receiver keeps the service checkbox in line with the stored "start"
 * flag. onActivityResult stores the path of a picked image, and onCreate makes sure the app list
 * table exists.
 */
package com.calnovia.toucher;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.File;

public class UserSettingActivity extends PreferenceFragment {

	CheckBoxPreference checkboxPref;
	private SharedPreferences sp;
	Boolean ischecked;
	private DevicePolicyManager dpm;
	ComponentName compName;
	SQLiteDatabase db;
	Uri uri;
	Roundimage roundedImage;
	File file;
	Bitmap photo;
	File rootPath;
	File root;
	File datafile;
	Uri temp;
	/**
	 * Toucher size in dp, shared by the size dialog's slider listener and its OK button; it is
	 * loaded from "toucherimage" each time the dialog opens.
	 */
	int size;
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them.
	 */
	private static final int CROP_FROM_CAMERA = 2;
	private static final int PICK_FROM_FILE = 3;
	static final int RESULT_ENABLE = 1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		
		// Fetched only once per instance; sp is the "Global.Key" file where the enabled flag is
		// written.
		if(sp==null){
			Context  c = getActivity().getApplicationContext();
	        sp = c.getSharedPreferences("Global.Key", Context.MODE_PRIVATE);
		}

		// Opens the database, creates the table if it is missing, and closes it again, so db is
		// closed once this returns.
		create_database();
		

		checkboxPref = (CheckBoxPreference) getPreferenceManager()
				.findPreference("prefSendReport");
		Preference settheme = getPreferenceManager().findPreference(
				"prefsettheme");
		Preference changeapp = getPreferenceManager().findPreference(
				"prefchangeapp");
		Preference changeimage = getPreferenceManager().findPreference(
				"prefchangeimage");
		final Preference changesize = getPreferenceManager().findPreference(
				"prefchangesize");
		Preference help = getPreferenceManager().findPreference("help");
		final ListPreference changedoubletap=(ListPreference)getPreferenceManager().findPreference("prefchangedoubletap");

		// Registering the receiver and then broadcasting "start" right away makes the checkbox
		// take its state from the stored "start" flag each time the screen is created. onDestroy
		// unregisters it.
		getActivity().getApplicationContext().registerReceiver(start,
				new IntentFilter("start"));
		getActivity().getApplicationContext().sendBroadcast(
				new Intent("start"));

		checkboxPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// This editor writes to "Global.Key"; the same on/off state is also
						// mirrored into the "start" file that the receiver reads.
						Editor editor = sp.edit();
						Intent i = new Intent(getActivity()
								.getApplicationContext(),
								ChatHeadService.class);

						// newValue is the Boolean the checkbox is about to take, so its string
						// form picks between starting and stopping the service.
						if (newValue.toString().equals("true")) {
							getActivity().getApplicationContext().startService(
									i);
							ischecked = true;

							SharedPreferences start = getActivity()
									.getApplicationContext()
									.getSharedPreferences("start",
											Context.MODE_PRIVATE);
							Editor st = start.edit();
							// 1 marks the service as on; the receiver checks the box for any value
							// other than 0.
							st.putInt("start", 1);
							st.commit();

							// Sent only when enabling, and after the commit, so a listener that
							// reads the preferences sees the new state.
							getActivity().getApplicationContext().sendBroadcast(
									new Intent("change_toucher"));

						} else {
							getActivity().getApplicationContext().stopService(
									i);
							
							SharedPreferences start = getActivity()
									.getApplicationContext()
									.getSharedPreferences("start",
											Context.MODE_PRIVATE);
							Editor st = start.edit();
							st.putInt("start", 0);
							st.commit();
							
							ischecked = false;

						}

						// The same state is stored under a key built from TouchActivity and
						// "/enabled" in "Global.Key".
						editor.putBoolean(Utilities.getKey(TouchActivity.class,
								"/enabled"), ischecked);
						editor.commit();

						// Returning true lets the CheckBoxPreference keep and show the new value.
						return true;
					}
				});

		// Offers two choices: reset to the bundled image, or pick one from the gallery.
		changeimage.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				final Dialog dialog = new Dialog(getActivity());
				dialog.setContentView(R.layout.toucher_image_dialog);
				dialog.setTitle("Select Option");

				RelativeLayout lyout_default = (RelativeLayout) dialog
						.findViewById(R.id.lyout_default);
				RelativeLayout lyout_custom = (RelativeLayout) dialog
						.findViewById(R.id.lyout_custom);

				lyout_default.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences toucherimage = getActivity()
								.getApplicationContext().getSharedPreferences(
										"toucherimage", Context.MODE_PRIVATE);
						Editor editor = toucherimage.edit();
						// Image 0 selects the bundled drawable, which the size dialog also falls
						// back to.
						editor.putInt("image", 0);
						editor.commit();
						getActivity().getApplicationContext().sendBroadcast(
								new Intent("change_toucher"));
						dialog.dismiss();
					}
				});

				lyout_custom.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						intent.setType("image/*");
						intent.putExtra("return-data", false);
						// The fragment's own startActivityForResult sends the result to this
						// fragment's onActivityResult under PICK_FROM_FILE.
						startActivityForResult(
								Intent.createChooser(intent,
										"Complete action using"), PICK_FROM_FILE);
						dialog.dismiss();
					}
				});

				dialog.show();

				return true;
			}
		});

		settheme.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(getActivity().getApplicationContext(),
						ThemeActivity.class);
				startActivity(i);
				return true;
			}
		});

		help.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				Dialog dialog = new Dialog(getActivity());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.help);
				dialog.show();

				return true;
			}
		});
		
		changedoubletap.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences toucherimage = getActivity()
						.getApplicationContext().getSharedPreferences(
								"toucherimage", Context.MODE_PRIVATE);
				
				String textValue = newValue.toString();
				Editor editor=toucherimage.edit();
				// The chosen list entry value is stored as a string under "doubletap_value" in
				// "toucherimage", not in sp.
				editor.putString("doubletap_value", textValue);
				editor.commit();
				
				return true;
			}
		});

		changesize.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				final Dialog dialog = new Dialog(getActivity());
				dialog.setContentView(R.layout.change_size);
				dialog.setTitle("Change size");
				final SeekBar seek_size = (SeekBar) dialog
						.findViewById(R.id.seekBar_size);
				final ImageView img_toucher = (ImageView) dialog
						.findViewById(R.id.img_toucher);
				Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
				final TextView txt_progress = (TextView) dialog
						.findViewById(R.id.txt_progress);
				TextView txt_default = (TextView) dialog
						.findViewById(R.id.txt_default);

				final SharedPreferences toucherimage = getActivity()
						.getApplicationContext().getSharedPreferences(
								"toucherimage", Context.MODE_PRIVATE);

				// Defaults to 62 when no size was ever saved; the seek bar's progress is the size
				// in dp.
				size = toucherimage.getInt("size", 62);
				seek_size.setProgress(size);

				int image = toucherimage.getInt("image", 0);
				// The literal "null" is the default here and means no custom path was stored.
				String path = toucherimage.getString("temp_path", "null");
				// Preview rule: image 0 or no stored path shows the bundled drawable; otherwise
				// the stored file is decoded.
				if (image == 0) {
					img_toucher.setImageResource(R.drawable.iphonetouch);
				} else {

					if (path.equalsIgnoreCase("null")) {
						img_toucher.setImageResource(R.drawable.iphonetouch);
					}

					else {
						Bitmap bmp = Utilities.decodeFile(path);
						if (bmp == null) {
							// the stored image can no longer be decoded
							img_toucher.setImageResource(R.drawable.iphonetouch);
						} else {
							// Bitmaps over 600 on either side are scaled to exactly 600x600
							// without keeping the aspect ratio, e.g. 1200x800 becomes 600x600.
							if ((bmp.getWidth() > 600) || (bmp.getHeight() > 600)) {
								bmp = Bitmap.createScaledBitmap(bmp, 600, 600,
										false);
							}
							roundedImage = new Roundimage(bmp);
							img_toucher.setImageDrawable(roundedImage);
						}
					}

				}
				// Converts dp to pixels using the display density; the preview is 20 px smaller
				// than that. At density 2.0, size 62 gives 124 px and a 104 px preview.
				int dip = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, size, getResources()
								.getDisplayMetrics());
				img_toucher.getLayoutParams().height = dip - 20;
				img_toucher.getLayoutParams().width = dip - 20;

				seek_size
						.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								txt_progress.setVisibility(View.GONE);
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
								txt_progress.setVisibility(View.VISIBLE);
								// The label shows half of the size with integer division, so 62
								// shows 31.
								txt_progress.setText(size / 2 + "");
							}

							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {

								// Sizes below 50 are clamped, so the slider, the stored size and
								// the preview never go under 50 dp.
								if (progress < 50) {
									// setProgress(50) fires onProgressChanged again with 50, which
									// then takes the else branch.
									seek_size.setProgress(50);
									int y = (int) TypedValue.applyDimension(
											TypedValue.COMPLEX_UNIT_DIP, 50,
											getResources().getDisplayMetrics());
									img_toucher.getLayoutParams().height = y - 20;
									img_toucher.getLayoutParams().width = y - 20;
									// Hiding and showing the view again makes it lay out with the
									// changed width and height.
									img_toucher.setVisibility(View.GONE);
									img_toucher.setVisibility(View.VISIBLE);
									size = 50;
									txt_progress.setText(size / 2 + "");
								} else {
									int x = (int) TypedValue.applyDimension(
											TypedValue.COMPLEX_UNIT_DIP,
											progress, getResources()
													.getDisplayMetrics());
									img_toucher.getLayoutParams().height = x - 20;
									img_toucher.getLayoutParams().width = x - 20;
									img_toucher.setVisibility(View.GONE);
									img_toucher.setVisibility(View.VISIBLE);
									size = progress;
									txt_progress.setText(size / 2 + "");
								}

							}
						});

				btn_ok.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Editor editor = toucherimage.edit();
						// size reaches storage only here; closing the dialog another way leaves
						// the stored size as it was, though the field keeps the slider's last
						// value.
						editor.putInt("size", size);
						editor.commit();
						getActivity()
								.getApplicationContext()
								.sendBroadcast(
										new Intent("change_toucher_size"));
						// The broadcast goes out after the commit, so the new size is already
						// stored when it is sent.
						dialog.cancel();
					}
				});
				dialog.show();

				return true;
			}
		});

		changeapp.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(getActivity().getApplicationContext(),
						EffectsActivity.class);
				startActivity(i);
				return true;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		case RESULT_ENABLE:
			if (resultCode == Activity.RESULT_OK) {

				Log.i("DeviceAdminSample", "Admin enabled!");

			} else {

				Log.i("DeviceAdminSample", "Admin enable FAILED!");

			}
			break;

		case PICK_FROM_FILE:
			if (resultCode == Activity.RESULT_OK) {
				// getData() gives the content URI of the picked image; querying its MediaStore
				// DATA column turns it into a file path.
				uri = data.getData();
				String[] filePath = { MediaStore.Images.Media.DATA };
				Cursor cursor = getActivity()
						.getApplicationContext()
						.getContentResolver()
						.query(uri, filePath, null, null, null);
				// Reads the path from the first row of the result.
				cursor.moveToFirst();
				String picturePath = cursor.getString(cursor
						.getColumnIndex(filePath[0]));
				cursor.close();

				SharedPreferences toucherimage = getActivity()
						.getApplicationContext().getSharedPreferences(
								"toucherimage", Context.MODE_PRIVATE);
				Editor editor = toucherimage.edit();
				// image 1 with temp_path makes the size dialog preview the picked file instead of
				// the bundled drawable.
				editor.putInt("image", 1);
				editor.putString("temp_path", picturePath);
				editor.commit();
				getActivity().getApplicationContext().sendBroadcast(
						new Intent("change_toucher"));
				Log.i("uri", uri + "");

			}

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onDestroy() {
		// The receiver was registered on the application context, so it has to be unregistered
		// there too, or it would outlive the fragment and keep updating its checkbox.
		getActivity().getApplicationContext().unregisterReceiver(start);
		super.onDestroy();
	}

	private void create_database() {

		db = getActivity()
				.getApplicationContext()
				.openOrCreateDatabase("db_Toucher",
						Context.MODE_APPEND, null);
		// Columns are app_id as an auto key, app_pos and app_package; "if not exists" makes repeat
		// calls do nothing.
		db.execSQL("create table if not exists "
				+ "tbl_applist"
				+ "(app_id INTEGER PRIMARY KEY AUTOINCREMENT ,  app_pos INTEGER, app_package STRING);");
		db.close();
	}

	/**
	 * Reads "start" through the context it is given; 0 or a missing value unchecks the box, and
	 * any other value checks it.
	 */
	private final BroadcastReceiver start = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SharedPreferences start = context.getSharedPreferences("start",
					Context.MODE_PRIVATE);
			int i = start.getInt("start", 0);
			if (i == 0) {
				checkboxPref.setChecked(false);
			} else {
				checkboxPref.setChecked(true);
			}
		}
	};
}
