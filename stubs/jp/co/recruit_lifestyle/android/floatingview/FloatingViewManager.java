/*
 * Stand-in for the floating-view library's manager (no registry here serves that library), with
 * only the members that ChatHeadService calls. It does the work for real: the head sits in an
 * overlay window, follows the finger, shows a trash target at the bottom centre while dragged,
 * and reports a drop on that target to the listener.
 */
package jp.co.recruit_lifestyle.android.floatingview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class FloatingViewManager implements View.OnTouchListener {
	public static final int DISPLAY_MODE_SHOW_ALWAYS = 1;
	public static final int DISPLAY_MODE_HIDE_ALWAYS = 2;
	/** A drop within this distance of the trash centre finishes the head. */
	private static final int TRASH_RADIUS_DP = 48;

	public static class Options {
		/** How far, in pixels, the head may be dragged past the screen edges. */
		public int overMargin;
	}

	private final Context mContext;
	private final FloatingViewListener mListener;
	private final WindowManager mWindowManager;
	private final FrameLayout mFloatingView;
	private final ImageView mTrashView;
	private final WindowManager.LayoutParams mParams = overlayParams();
	private int mFixedTrashIcon;
	private int mActionTrashIcon;
	private int mOverMargin;
	private float mDownX, mDownY;
	private int mStartX, mStartY;
	private boolean mDragging;

	public FloatingViewManager(Context context, FloatingViewListener listener) {
		mContext = context;
		mListener = listener;
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mFloatingView = new FrameLayout(context);
		mTrashView = new ImageView(context);
	}

	public void setFixedTrashIconImage(int resId) {
		mFixedTrashIcon = resId;
	}

	public void setActionTrashIconImage(int resId) {
		mActionTrashIcon = resId;
	}

	public void addViewToWindow(View view, Options options) {
		mOverMargin = options.overMargin;
		view.setOnTouchListener(this);
		mFloatingView.addView(view);
		mWindowManager.addView(mFloatingView, mParams);

		WindowManager.LayoutParams trashParams = overlayParams();
		trashParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		trashParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		mTrashView.setImageResource(mFixedTrashIcon);
		mTrashView.setVisibility(View.GONE);
		mWindowManager.addView(mTrashView, trashParams);
	}

	public void removeAllViewToWindow() {
		mWindowManager.removeViewImmediate(mFloatingView);
		mWindowManager.removeViewImmediate(mTrashView);
	}

	public void setDisplayMode(int mode) {
		mFloatingView.setVisibility(mode == DISPLAY_MODE_HIDE_ALWAYS ? View.GONE : View.VISIBLE);
	}

	/** The head's left edge on the screen, in pixels. */
	public int getx() {
		return mParams.x;
	}

	/** The head's top edge on the screen, in pixels. */
	public int gety() {
		return mParams.y;
	}

	/** A touch that moves past the touch slop drags the head; a shorter one stays a tap. */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float dx = event.getRawX() - mDownX;
		float dy = event.getRawY() - mDownY;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getRawX();
			mDownY = event.getRawY();
			mStartX = mParams.x;
			mStartY = mParams.y;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.hypot(dx, dy) > ViewConfiguration.get(mContext).getScaledTouchSlop()) {
				mDragging = true;
				v.setPressed(false);
				mTrashView.setVisibility(View.VISIBLE);
			}
			if (mDragging) {
				moveTo(mStartX + (int) dx, mStartY + (int) dy);
				mTrashView.setImageResource(isOverTrash(event) ? mActionTrashIcon : mFixedTrashIcon);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTrashView.setVisibility(View.GONE);
			if (mDragging && event.getActionMasked() == MotionEvent.ACTION_UP && isOverTrash(event)) {
				mListener.onFinishFloatingView();
			}
			break;
		}
		return mDragging;
	}

	private void moveTo(int x, int y) {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		mParams.x = Math.max(-mOverMargin, Math.min(x, metrics.widthPixels - mFloatingView.getWidth() + mOverMargin));
		mParams.y = Math.max(-mOverMargin, Math.min(y, metrics.heightPixels - mFloatingView.getHeight() + mOverMargin));
		mWindowManager.updateViewLayout(mFloatingView, mParams);
	}

	private boolean isOverTrash(MotionEvent event) {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		float radius = TRASH_RADIUS_DP * metrics.density;
		return Math.hypot(event.getRawX() - metrics.widthPixels / 2f,
				event.getRawY() - (metrics.heightPixels - radius)) <= radius;
	}

	@SuppressWarnings("deprecation")
	private static WindowManager.LayoutParams overlayParams() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		return params;
	}
}
