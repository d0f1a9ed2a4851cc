package com.rentezo.vps.views;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop rectangle. It is kept in the bitmap's own, unturned coordinates and shown through the
 * image view's matrix; touches move it or one of its edges, and it stays inside the image.
 */
public class HighlightView {

	public static final int GROW_NONE = 0;
	public static final int GROW_LEFT_EDGE = 1;
	public static final int GROW_RIGHT_EDGE = 2;
	public static final int GROW_TOP_EDGE = 4;
	public static final int GROW_BOTTOM_EDGE = 8;
	public static final int MOVE = 32;

	private final View mContext;
	private final Paint mOutlinePaint = new Paint();
	private final Paint mShadePaint = new Paint();
	private final float mHysteresis;
	/**
	 * Package-visible: CropImageView sets it whenever the image is fitted again.
	 */
	Matrix mMatrix;
	private RectF mImageRect;
	private RectF mCropRect;
	private boolean mFocused;

	public HighlightView(View context) {
		mContext = context;
		// 20 dp: 40 pixels at density 2.
		mHysteresis = 20f * context.getResources().getDisplayMetrics().density;
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setStrokeWidth(3f);
		mOutlinePaint.setColor(0xFFFF8A00);
		mShadePaint.setColor(0x99000000);
	}

	/**
	 * The screens pass false for circle and keepAspect: the crop is a free rectangle.
	 */
	public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean keepAspect) {
		mMatrix = new Matrix(m);
		mImageRect = new RectF(imageRect);
		mCropRect = new RectF(cropRect);
		mContext.invalidate();
	}

	public void setFocus(boolean focused) {
		mFocused = focused;
		mContext.invalidate();
	}

	public Rect getCropRect() {
		return new Rect(Math.round(mCropRect.left), Math.round(mCropRect.top), Math.round(mCropRect.right), Math.round(mCropRect.bottom));
	}

	private RectF screenRect() {
		RectF r = new RectF(mCropRect);
		mMatrix.mapRect(r);
		return r;
	}

	void draw(Canvas canvas) {
		RectF r = screenRect();
		if (mFocused) {
			// shade what is cropped away
			Path outside = new Path();
			// Even-odd fill leaves the inside of the second rectangle unshaded.
			outside.setFillType(Path.FillType.EVEN_ODD);
			outside.addRect(0, 0, mContext.getWidth(), mContext.getHeight(), Path.Direction.CW);
			outside.addRect(r, Path.Direction.CW);
			canvas.drawPath(outside, mShadePaint);
		}
		canvas.drawRect(r, mOutlinePaint);
	}

	/**
	 * Which edges, or the inside, a touch at x, y on the view takes hold of.
	 */
	public int getHit(float x, float y) {
		RectF r = screenRect();
		// An edge is hit only within mHysteresis of it and beside the rectangle, not far out along
		// its line.
		boolean vertical = y >= r.top - mHysteresis && y < r.bottom + mHysteresis;
		boolean horizontal = x >= r.left - mHysteresis && x < r.right + mHysteresis;
		int edges = GROW_NONE;
		// A corner hits two edges, e.g. left and top give 5.
		if (vertical && Math.abs(x - r.left) < mHysteresis) {
			edges |= GROW_LEFT_EDGE;
		}
		if (vertical && Math.abs(x - r.right) < mHysteresis) {
			edges |= GROW_RIGHT_EDGE;
		}
		if (horizontal && Math.abs(y - r.top) < mHysteresis) {
			edges |= GROW_TOP_EDGE;
		}
		if (horizontal && Math.abs(y - r.bottom) < mHysteresis) {
			edges |= GROW_BOTTOM_EDGE;
		}
		// Near no edge but inside, the touch moves the whole rectangle.
		if (edges == GROW_NONE && r.contains(x, y)) {
			edges = MOVE;
		}
		return edges;
	}

	/**
	 * Moves the rectangle, or the edges that were hit, by dx, dy on the view.
	 */
	public void handleMotion(int edges, float dx, float dy) {
		RectF r = screenRect();
		if (edges == MOVE) {
			r.offset(dx, dy);
		} else {
			if ((edges & GROW_LEFT_EDGE) != 0) {
				r.left += dx;
			}
			if ((edges & GROW_RIGHT_EDGE) != 0) {
				r.right += dx;
			}
			if ((edges & GROW_TOP_EDGE) != 0) {
				r.top += dy;
			}
			if ((edges & GROW_BOTTOM_EDGE) != 0) {
				r.bottom += dy;
			}
			// no smaller than what a finger can still take hold of
			if (r.width() < 2 * mHysteresis || r.height() < 2 * mHysteresis) {
				return;
			}
		}
		Matrix inverse = new Matrix();
		mMatrix.invert(inverse);
		// Back to the bitmap's coordinates, which the crop is kept in.
		inverse.mapRect(r);
		if (edges == MOVE) {
			// A move keeps the size and is pushed back inside: 10 pixels past the right shifts it
			// 10 to the left.
			r.offset(Math.max(0, mImageRect.left - r.left) + Math.min(0, mImageRect.right - r.right),
					Math.max(0, mImageRect.top - r.top) + Math.min(0, mImageRect.bottom - r.bottom));
		} else {
			// A resize is clipped to the image instead.
			r.intersect(mImageRect);
		}
		mCropRect.set(r);
		mContext.invalidate();
	}
}
