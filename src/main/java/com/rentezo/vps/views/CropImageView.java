package com.rentezo.vps.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.rentezo.vps.utils.RotateBitmap;

import java.util.ArrayList;

/**
 * Shows the bitmap to crop, turned and fitted to the view, with the crop rectangles over it;
 * a touch moves or resizes the rectangle under the finger.
 */
public class CropImageView extends ImageView {

	public ArrayList<HighlightView> mHighlightViews = new ArrayList<HighlightView>();
	private final Matrix mDisplayMatrix = new Matrix();
	private RotateBitmap mRotateBitmap;
	private HighlightView mMotionHighlightView;
	private int mMotionEdge;
	private float mLastX;
	private float mLastY;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The MATRIX scale type lets fitToView's matrix alone place the bitmap.
		setScaleType(ScaleType.MATRIX);
	}

	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		setImageRotateBitmapResetBase(new RotateBitmap(bitmap, 0), resetSupp);
	}

	/**
	 * Shows the bitmap at its angle, fitted whole to the view. There is no zoom of its own here,
	 * so resetSupp has nothing to reset.
	 */
	public void setImageRotateBitmapResetBase(RotateBitmap bitmap, boolean resetSupp) {
		mRotateBitmap = bitmap;
		setImageBitmap(bitmap.getBitmap());
		fitToView();
	}

	private void fitToView() {
		if (mRotateBitmap == null || mRotateBitmap.getBitmap() == null || getWidth() <= 0) {
			return; // done again once the view is laid out
		}
		// Example: a 300×400 turned bitmap in a 1080×1920 view: scale min(3.6, 4.8) = 3.6, so it
		// fills the width and sits 240 down.
		float scale = Math.min(getWidth() / (float) mRotateBitmap.getWidth(), getHeight() / (float) mRotateBitmap.getHeight());
		mDisplayMatrix.set(mRotateBitmap.getRotateMatrix());
		mDisplayMatrix.postScale(scale, scale);
		mDisplayMatrix.postTranslate((getWidth() - mRotateBitmap.getWidth() * scale) / 2,
				(getHeight() - mRotateBitmap.getHeight() * scale) / 2);
		setImageMatrix(mDisplayMatrix);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Fitting comes first: the rectangles then take the new matrix.
		fitToView();
		updateHighlightMatrixes();
	}

	/**
	 * Puts the crop rectangles back on the image after it was turned or fitted again.
	 */
	public void updateHighlightMatrixes() {
		for (HighlightView hv : mHighlightViews) {
			// The rectangles share the display matrix, so they stay on the same bitmap pixels.
			hv.mMatrix.set(mDisplayMatrix);
		}
		invalidate();
	}

	public void add(HighlightView hv) {
		mHighlightViews.add(hv);
		invalidate();
	}

	public void clear() {
		mRotateBitmap = null;
		mHighlightViews.clear();
		setImageDrawable(null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (HighlightView hv : mHighlightViews) {
			hv.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				for (HighlightView hv : mHighlightViews) {
					// Only the first rectangle hit takes the touch.
					int edge = hv.getHit(event.getX(), event.getY());
					if (edge != HighlightView.GROW_NONE) {
						mMotionEdge = edge;
						mMotionHighlightView = hv;
						break;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mMotionHighlightView != null) {
					// The delta is since the last event, as mLastX and mLastY are kept for every
					// event.
					mMotionHighlightView.handleMotion(mMotionEdge, event.getX() - mLastX, event.getY() - mLastY);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mMotionHighlightView = null;
				break;
		}
		mLastX = event.getX();
		mLastY = event.getY();
		// Always true, so the move and up events of a gesture keep coming to this view.
		return true;
	}
}
