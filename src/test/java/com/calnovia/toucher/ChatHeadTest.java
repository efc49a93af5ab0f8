/*
 * Drives the floating head through the settings screen as a user would. The prefSendReport
 * checkbox starts and stops ChatHeadService, a drag moves the head, and a tap opens the Popup
 * panel. A drop near the bottom centre stops it and posts a restart notification, while the image
 * and size dialogs change its picture and dimensions. Results are read from the "start", "xy" and
 * "toucherimage" prefs and from the overlay windows Phone reports. A local content provider stands
 * in for the gallery, so a picked image URI resolves to a real file path.
 */
package com.calnovia.toucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadTest {
	@Rule
	public final Phone phone = new Phone();

	/** The head is the only view of its overlay window. */
	private ImageView head() {
		for (View window : phone.windows()) {
			if (window instanceof ViewGroup && ((ViewGroup) window).getChildAt(0) instanceof ImageView) {
				return (ImageView) ((ViewGroup) window).getChildAt(0);
			}
		}
		return null;
	}

	private HomeActivity toucherOn() {
		HomeActivity home = phone.launch();
		// Launching already starts the router; one tap on the checkbox turns the head on.
		phone.tapSetting(home, "prefSendReport");
		return home;
	}

	private void drag(View view, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		// All four events share the same downTime and are spaced 50 ms apart, so they form one
		// gesture with a midpoint move. The settle after the up lets any start or stop caused by
		// the drop take effect.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, toY, 0));
		phone.settle();
	}

	private int start() {
		// Returns -1 when the flag was never written, so an unset flag can be told apart from 0.
		return phone.app.getSharedPreferences("start", Context.MODE_PRIVATE).getInt("start", -1);
	}

	@Test
	public void checkboxTurnsTheHeadOnAndOff() {
		HomeActivity home = toucherOn();
		CheckBoxPreference box = (CheckBoxPreference) ((UserSettingActivity) home.getFragmentManager()
				.findFragmentById(android.R.id.content)).findPreference("prefSendReport");
		assertNotNull(phone.service(ChatHeadService.class));
		assertNotNull(head());
		assertEquals(1, start());
		assertTrue(box.isChecked());

		phone.tapSetting(home, "prefSendReport");
		assertNull(phone.service(ChatHeadService.class));
		assertNull(head());
		assertEquals(0, start());
		assertFalse(box.isChecked());
	}

	@Test
	public void draggedHeadMovesAndTapOpensThePanel() {
		toucherOn();
		ImageView head = head();
		drag(head, 10, 10, 110, 160);
		assertEquals(View.VISIBLE, ((View) head.getParent()).getVisibility());

		head.performClick();
		phone.settle();
		// The saved position equals the drag offset, 110 - 10 and 160 - 10, and is already stored
		// by the time the panel opens.
		assertEquals(100f, phone.app.getSharedPreferences("xy", Context.MODE_PRIVATE).getFloat("x", -1), 0);
		assertEquals(150f, phone.app.getSharedPreferences("xy", Context.MODE_PRIVATE).getFloat("y", -1), 0);
		assertNotNull(phone.service(Popup.class));
		// The head's window is hidden, not removed, while the panel is showing.
		assertEquals(View.GONE, ((View) head.getParent()).getVisibility());
	}

	@Test
	public void droppingOnTheTrashStopsAndTheNotificationRestarts() {
		toucherOn();
		float density = phone.app.getResources().getDisplayMetrics().density;
		int width = phone.app.getResources().getDisplayMetrics().widthPixels;
		int height = phone.app.getResources().getDisplayMetrics().heightPixels;
		// Drops at the horizontal centre, 40 dp above the bottom edge, where the trash target is.
		drag(head(), 10, 10, width / 2f, height - 40 * density);

		assertNull(phone.service(ChatHeadService.class));
		assertNull(head());
		assertEquals(0, start());
		NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(9997);
		assertEquals("Tap to Start", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Starts the service with the intent saved in the notification's pending intent, as the
		// system would on a tap.
		phone.start(shadowOf(notification.contentIntent).getSavedIntent());
		phone.settle();
		assertNotNull(head());
		assertEquals(1, start());
	}

	@Test
	public void pickedPictureIsShownRoundedAndAnUnreadableOneFallsBack() throws Exception {
		File picture = new File(phone.app.getFilesDir(), "me.png");
		// Writes a real 40x40 PNG to disk, so the decode path reads an existing file.
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
		Gallery.path = picture.getPath();
		Robolectric.buildContentProvider(Gallery.class).create("media");
		HomeActivity home = toucherOn();

		pickFromGallery(home);
		assertTrue(head().getDrawable() instanceof Roundimage);
		assertEquals(picture.getPath(), phone.app.getSharedPreferences("toucherimage", Context.MODE_PRIVATE)
				.getString("temp_path", null));

		// as on a device, a file that is gone decodes to nothing
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Gallery.path = new File(phone.app.getFilesDir(), "gone.png").getPath();
		pickFromGallery(home);
		// The head falls back to the bundled iphonetouch picture and a toast reports the failure.
		assertEquals(R.drawable.iphonetouch, shadowOf(((BitmapDrawable) head().getDrawable()).getBitmap()).getCreatedFromResId());
		assertEquals("Image Will Not Found", ShadowToast.getTextOfLatestToast());

		phone.tapSetting(home, "prefchangeimage");
		// The default choice in the same dialog sets the bundled picture back.
		ShadowDialog.getLatestDialog().findViewById(R.id.lyout_default).performClick();
		phone.settle();
		assertEquals(R.drawable.iphonetouch, shadowOf(((BitmapDrawable) head().getDrawable()).getBitmap()).getCreatedFromResId());
	}

	private void pickFromGallery(HomeActivity home) {
		phone.tapSetting(home, "prefchangeimage");
		ShadowDialog.getLatestDialog().findViewById(R.id.lyout_custom).performClick();
		// The app wraps its ACTION_PICK intent in a chooser, which is the intent started for a
		// result. The picked URI is therefore returned against the chooser intent.
		Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(home).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		phone.settle();
	}

	@Test
	public void sizeDialogResizesTheHeadAndHoldsAtFifty() {
		HomeActivity home = toucherOn();
		float density = phone.app.getResources().getDisplayMetrics().density;
		// Each pair holds the slider value and the size expected to be stored: 90 stays 90, while
		// 20 is raised to 50.
		for (int[] chosenAndKept : new int[][] { { 90, 90 }, { 20, 50 } }) {
			phone.tapSetting(home, "prefchangesize");
			((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBar_size)).setProgress(chosenAndKept[0]);
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
			phone.settle();
			assertEquals(chosenAndKept[1], phone.app.getSharedPreferences("toucherimage", Context.MODE_PRIVATE)
					.getInt("size", 0));
			// The layout size is the stored dp value times density, truncated; for example, 50 at
			// density 1.5 gives 75.
			assertEquals((int) (chosenAndKept[1] * density), head().getLayoutParams().width);
			assertEquals((int) (chosenAndKept[1] * density), head().getLayoutParams().height);
		}
	}

	/** The picture provider: answers the picked URI with the file path in MediaStore's DATA column. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, so a test can change the answer between picks without holding the provider
		 * instance.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Columns follow the requested projection, and the single row puts the path in the
			// first of them.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Inserts, deletes and updates change nothing and return null or zero rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
