package com.rentezo.vps.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * The editor's picture before FROYO: the same deformation, drawn on the CPU into a bitmap buffer
 * that OpenGL shows as one flat picture.
 */
public class EditableImageBufferView extends EditableImageView {

	private volatile boolean mBufferChanged;

	public EditableImageBufferView(Context context, Bitmap bitmap, boolean clearOfBars) {
		super(context, bitmap, clearOfBars);
	}

	@Override
	public void requestRender() {
		// Set on the UI thread, read on the GL thread, hence volatile.
		mBufferChanged = true;
		super.requestRender();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (mBufferChanged) {
			mBufferChanged = false;
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture);
			// Both are the bitmap's size, so this replaces the whole texture.
			GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, texture());
		}
		super.onDrawFrame(gl);
	}

	@Override
	protected Bitmap texture() {
		return renderBitmap();
	}

	@Override
	protected float[] drawnVertices() {
		// The deformation is already in the texture, so the flat mesh draws it.
		return mMesh;
	}
}
