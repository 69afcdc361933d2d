/*
 * Draws two layers with separate alpha values: a background, then a cover drawable on top of it.
 * The background is either a Drawable or a source rectangle of a Bitmap. Each background setter
 * clears the other form, and draw prefers the Drawable. Bounds, state, level and color filter are
 * passed on to the child drawables, and setters invalidate only when something actually changed.
 */
package com.syrenor.spn.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class MultiDrawable extends StateListDrawable {

	private Drawable bgDrawable;
	/**
	 * One alpha serves both background forms, so switching between a drawable and a bitmap keeps
	 * the alpha passed to the switching setter.
	 */
	private int bgAlpha = 255;
	private Drawable coverDrawable;
	private int coverAlpha = 255;
	private Bitmap bgBitmap;
	private Rect bgBitmapRect = new Rect();
	private final Paint bgPaint = new Paint();

	public MultiDrawable(Drawable bgDrawable, Drawable coverDrawable) {
		super();
		this.bgDrawable = bgDrawable;
		this.coverDrawable = coverDrawable;
	}

	public void setBgDrawable(Drawable drawable, int alpha) {
		// Skipping unchanged values avoids redundant redraws when callers set the same drawable
		// repeatedly.
		if (bgDrawable != drawable || bgAlpha != alpha) {
			bgAlpha = alpha;
			bgDrawable = drawable;
			bgBitmap = null;
			if (bgDrawable != null) {
				// The new drawable receives the current bounds at once, because it was not present
				// when setBounds last ran.
				bgDrawable.setBounds(getBounds());
			}
			invalidateSelf();
		}
	}

	public void setBgBitmap(Bitmap bmp, Rect src, int alpha) {
		if (bgBitmap != bmp || bgAlpha != alpha
				|| !bgBitmapRect.equals(src)) {
			bgAlpha = alpha;
			bgBitmap = bmp;
			// The source rectangle's values are copied into the field. That region of the bitmap,
			// in bitmap pixels, is scaled into the bounds when drawing.
			bgBitmapRect.set(src);
			bgDrawable = null;
			invalidateSelf();
		}
	}

	public void setCoverDrawable(Drawable drawable, int alpha) {
		if (coverDrawable != drawable || coverAlpha != alpha) {
			coverAlpha = alpha;
			coverDrawable = drawable;
			if (coverDrawable != null) {
				coverDrawable.setBounds(getBounds());
			}
			invalidateSelf();
		}
	}

	public int getCoverAlpha() {
		return coverAlpha;
	}

	public int getBgAlpha() {
		return bgAlpha;
	}

	public void setCoverAlpha(int alpha) {
		setCoverDrawable(coverDrawable, alpha);
	}

	/**
	 * Does nothing while neither background is set.
	 */
	public void setBgAlpha(int alpha) {
		if (bgDrawable != null) {
			setBgDrawable(bgDrawable, alpha);
		} else if (bgBitmap != null) {
			setBgBitmap(bgBitmap, bgBitmapRect, alpha);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (bgDrawable != null) {
			// The child's alpha is set to 255 again after each draw, so the blending stays in
			// these fields and the shared child is left at full opacity.
			bgDrawable.setAlpha(bgAlpha);
			bgDrawable.draw(canvas);
			bgDrawable.setAlpha(255);
		} else if (bgBitmap != null && !bgBitmap.isRecycled()) {
			bgPaint.setAlpha(bgAlpha);
			// Example: a src rectangle of 0,0,100,50 drawn into 200×100 bounds is scaled by two on
			// each axis.
			canvas.drawBitmap(bgBitmap, bgBitmapRect, getBounds(), bgPaint);
		}
		if (coverDrawable != null) {
			coverDrawable.setAlpha(coverAlpha);
			coverDrawable.draw(canvas);
			coverDrawable.setAlpha(255);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		// With no background at all, this still records the alpha through setBgDrawable(null,
		// alpha); the cover's alpha is never touched.
		if (bgBitmap != null) {
			setBgBitmap(bgBitmap, bgBitmapRect, alpha);
		} else {
			setBgDrawable(bgDrawable, alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if (bgDrawable != null) {
			bgDrawable.setColorFilter(cf);
		}
		if (coverDrawable != null) {
			coverDrawable.setColorFilter(cf);
		}
	}

	@Override
	public int getOpacity() {
		// Only a drawable background reports opacity; a bitmap background or the cover alone gives
		// UNKNOWN.
		if (bgDrawable != null) {
			return bgDrawable.getOpacity();
		}
		return PixelFormat.UNKNOWN;
	}
	
	@Override
	public void setBounds(Rect bounds) {
		super.setBounds(bounds);
		if (bgDrawable != null) { 
			bgDrawable.setBounds(bounds); 
		}
		if (coverDrawable != null) { 
			coverDrawable.setBounds(bounds); 
		}
	}
	
	@Override 
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		if (bgDrawable != null) { 
			bgDrawable.setBounds(left, top, right, bottom); 
		}
		if (coverDrawable != null) { 
			coverDrawable.setBounds(left, top, right, bottom); 
		}
	}

	@Override
	protected boolean onStateChange(int[] states) {
		boolean changed = false;
		if (bgDrawable != null) {
			changed = bgDrawable.setState(states);
		}
		if (coverDrawable != null) {
			changed |= coverDrawable.setState(states);
		}
		if (changed) {
			invalidateSelf();
		}
		// The non-short-circuit | makes sure super.onStateChange always runs, even when a child
		// already changed.
		return super.onStateChange(states) | changed;
	}

	@Override
	protected boolean onLevelChange(int level) {
		boolean changed = false;
		if (bgDrawable != null) {
			changed = bgDrawable.setLevel(level);
		}
		if (coverDrawable != null) {
			changed |= coverDrawable.setLevel(level);
		}
		if (changed) {
			invalidateSelf();
		}
		return super.onLevelChange(level) | changed;
	}
}
