/*
 * Paints the bitmap through a clamped BitmapShader whose matrix maps the picture onto the current
 * bounds, then fills an oval of those bounds with that paint, so only the oval's part of the
 * picture shows. A bounds change rescales the shader, while alpha and colour filter go to the same
 * paint.
 */
package com.calnovia.toucher;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap clipped to the circle (an oval for a non-square bounds) that fills its bounds.
 */
public class Roundimage extends Drawable {
	private final Bitmap mBitmap;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final BitmapShader mShader;
	private final RectF mOval = new RectF();

	public Roundimage(Bitmap bitmap) {
		mBitmap = bitmap;
		// CLAMP repeats edge pixels beyond the bitmap, but after the scale in onBoundsChange the
		// picture covers the bounds exactly.
		mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		mPaint.setShader(mShader);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		mOval.set(bounds);
		// stretch the bitmap over the bounds so the circle shows the whole picture
		Matrix matrix = new Matrix();
		// Each axis is scaled on its own, so the aspect ratio is not kept: a 40x40 bitmap in
		// 80x120 bounds is drawn 2x wide and 3x tall. The translate is applied after the scale, so
		// the offset stays in screen pixels.
		matrix.setScale(bounds.width() / (float) mBitmap.getWidth(),
				bounds.height() / (float) mBitmap.getHeight());
		matrix.postTranslate(bounds.left, bounds.top);
		mShader.setLocalMatrix(matrix);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawOval(mOval, mPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Translucent because the corners outside the oval are never painted.
		return PixelFormat.TRANSLUCENT;
	}
}
