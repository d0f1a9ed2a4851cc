package com.rentezo.vps.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The editor's picture, drawn with OpenGL ES as a textured mesh. A touch deforms the mesh around
 * the finger in the chosen mode, or moves and scales the view in zoom mode. The editing state
 * that the screens set (mode, radius, bar sizes) is static.
 */
public class EditableImageView extends GLSurfaceView implements GLSurfaceView.Renderer {

	// 0 grow, 1 shrink, 2 drag, 3 zoom
	protected static final int MODE_GROW = 0;
	protected static final int MODE_DRAG = 2;
	protected static final int MODE_ZOOM = 3;
	// cells of the mesh on each side
	protected static final int MESH = 40;
	// how far grow and shrink move a point at the finger, each touch event, as a part of its distance
	private static final float STEP = 0.15f;

	/**
	 * Static, so mode, radius and bar sizes are the same for every editor view.
	 */
	protected static int sMode = MODE_DRAG;
	protected static float sRadius = 0.3f;
	protected static int sTopBar;
	protected static int sBottomBar;

	protected Bitmap mBitmap;
	protected final float[] mMesh;
	protected final float[] mVerts;
	protected int mTexture;
	private final boolean mClearOfBars;
	private final FloatBuffer mVertexBuffer;
	private final FloatBuffer mTexBuffer;
	private final ShortBuffer mIndexBuffer;
	private boolean mModified;
	private float mZoom = 1;
	private float mPanX;
	private float mPanY;
	private float mLastX;
	private float mLastY;
	private float mLastDistance;

	public static void mode(int mode) {
		sMode = mode;
	}

	public static void seekbar(float radius) {
		sRadius = radius;
	}

	public static float getRadius() {
		return sRadius;
	}

	public static void actionBar(int width, int height) {
		sBottomBar = height;
	}

	public static void distortionsBar(int width, int height) {
		sTopBar = height;
	}

	/**
	 * clearOfBars keeps the picture between the deform bar at the top and the action bar at the
	 * bottom.
	 */
	public EditableImageView(Context context, Bitmap bitmap, boolean clearOfBars) {
		super(context);
		mBitmap = bitmap;
		mClearOfBars = clearOfBars;
		// Points go row by row: tex in 0 to 1, mMesh in the bitmap's pixels; 41 × 41 points, two
		// floats each.
		float[] tex = new float[(MESH + 1) * (MESH + 1) * 2];
		mMesh = new float[tex.length];
		for (int j = 0, k = 0; j <= MESH; j++) {
			for (int i = 0; i <= MESH; i++, k += 2) {
				tex[k] = i / (float) MESH;
				tex[k + 1] = j / (float) MESH;
				mMesh[k] = tex[k] * bitmap.getWidth();
				mMesh[k + 1] = tex[k + 1] * bitmap.getHeight();
			}
		}
		// mVerts is the copy that is deformed; mMesh stays as cropped, for resetCanvas.
		mVerts = mMesh.clone();
		short[] indices = new short[MESH * MESH * 6];
		for (int j = 0, k = 0; j < MESH; j++) {
			for (int i = 0; i < MESH; i++) {
				short a = (short) (j * (MESH + 1) + i);
				short b = (short) (a + MESH + 1);
				// Two triangles per cell, a top left and b below it. 40 × 40 × 6 = 9600 indices;
				// the highest, 1680, fits a short.
				short[] cell = { a, b, (short) (a + 1), (short) (a + 1), b, (short) (b + 1) };
				System.arraycopy(cell, 0, indices, k, 6);
				k += 6;
			}
		}
		mTexBuffer = floatBuffer(tex);
		mVertexBuffer = floatBuffer(mVerts);
		mIndexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		mIndexBuffer.put(indices).position(0);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	private static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	/**
	 * From the picture to the view: fitted into the part that the bars leave free, then zoomed
	 * and moved.
	 */
	protected Matrix viewMatrix() {
		float top = mClearOfBars ? sTopBar : 0;
		float height = getHeight() - top - (mClearOfBars ? sBottomBar : 0);
		// Example: a 600×800 picture in a 1080×1920 view with bars 200 and 300: free height 1420,
		// scale min(1.8, 1.775) = 1.775, so x 7.5 and y 200 before zoom and pan.
		float scale = Math.min(getWidth() / (float) mBitmap.getWidth(), height / mBitmap.getHeight()) * mZoom;
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		m.postTranslate((getWidth() - mBitmap.getWidth() * scale) / 2 + mPanX, top + (height - mBitmap.getHeight() * scale) / 2 + mPanY);
		return m;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		float x = event.getX();
		float y = event.getY();
		if (sMode == MODE_ZOOM) {
			// one finger moves the view, two scale it
			float distance = event.getPointerCount() > 1 ? (float) Math.hypot(x - event.getX(1), y - event.getY(1)) : 0;
			// The first move after the finger count changes does neither, so the view does not
			// jump.
			if (action == MotionEvent.ACTION_MOVE && distance > 0 && mLastDistance > 0) {
				// Fingers 200 then 220 pixels apart multiply the zoom by 1.1.
				mZoom *= distance / mLastDistance;
			} else if (action == MotionEvent.ACTION_MOVE && distance == 0 && mLastDistance == 0) {
				mPanX += x - mLastX;
				mPanY += y - mLastY;
			}
			mLastDistance = distance;
		} else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			Matrix inverse = new Matrix();
			// Touches are mapped back to picture pixels, where the mesh lives.
			viewMatrix().invert(inverse);
			float[] p = { x, y, mLastX, mLastY };
			inverse.mapPoints(p);
			if (sMode != MODE_DRAG) {
				// Grow and shrink act at each down and move event, not while the finger rests.
				deform(p[0], p[1], 0, 0);
			} else if (action == MotionEvent.ACTION_MOVE) {
				// Drag moves by the finger's step since the last event, both ends mapped with the
				// current matrix.
				deform(p[2], p[3], p[0] - p[2], p[1] - p[3]);
			}
		}
		mLastX = x;
		mLastY = y;
		requestRender();
		return true;
	}

	/**
	 * Moves the mesh points within the radius of x, y on the picture: away from it (grow),
	 * towards it (shrink) or by dx, dy (drag), the more the nearer they are.
	 */
	private void deform(float x, float y, float dx, float dy) {
		// Example: radius 0.3 of a 600×800 picture is 180 pixels.
		float radius = sRadius * Math.min(mBitmap.getWidth(), mBitmap.getHeight());
		synchronized (mVerts) {
			// the border stays, so the picture keeps its frame
			for (int j = 1; j < MESH; j++) {
				for (int i = 1; i < MESH; i++) {
					int k = (j * (MESH + 1) + i) * 2;
					float vx = mVerts[k] - x;
					float vy = mVerts[k + 1] - y;
					float d = (float) Math.hypot(vx, vy);
					if (d >= radius) {
						continue;
					}
					// 1 at the finger, 0.25 halfway out, 0 at the radius.
					float f = (1 - d / radius) * (1 - d / radius);
					if (sMode == MODE_DRAG) {
						mVerts[k] += dx * f;
						mVerts[k + 1] += dy * f;
					} else {
						// Any mode but grow and drag shrinks. A point right at the finger does not
						// move, as vx and vy are 0.
						float s = sMode == MODE_GROW ? STEP * f : -STEP * f;
						mVerts[k] += vx * s;
						mVerts[k + 1] += vy * s;
					}
					// Set only when some point was moved.
					mModified = true;
				}
			}
		}
	}

	/**
	 * The edited picture at its own size.
	 */
	public Bitmap renderBitmap() {
		Bitmap edited = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		synchronized (mVerts) {
			// Under the lock, so a touch cannot change the mesh halfway through.
			new Canvas(edited).drawBitmapMesh(mBitmap, MESH, MESH, mVerts, 0, null, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
		}
		return edited;
	}

	public boolean isModified() {
		return mModified;
	}

	/**
	 * Back to the picture as it was cropped, unzoomed.
	 */
	public void resetCanvas() {
		synchronized (mVerts) {
			// mMesh itself is never changed.
			System.arraycopy(mMesh, 0, mVerts, 0, mMesh.length);
		}
		mModified = false;
		mZoom = 1;
		mPanX = 0;
		mPanY = 0;
		requestRender();
	}

	public void onDestroy() {
		mBitmap.recycle();
	}

	protected Bitmap texture() {
		return mBitmap;
	}

	protected float[] drawnVertices() {
		return mVerts;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		// Made again with each new surface and its GL context.
		mTexture = textures[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texture(), 0);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glClearColor(0, 0, 0, 1);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Top at 0 and bottom at height, so y grows down as in the view and viewMatrix.
		gl.glOrthof(0, width, height, 0, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	public void onDrawFrame(GL10 gl) {
		float[] m = new float[9];
		viewMatrix().getValues(m);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glLoadIdentity();
		// viewMatrix holds only scale and translation, so these two carry all of it.
		gl.glTranslatef(m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y], 0);
		gl.glScalef(m[Matrix.MSCALE_X], m[Matrix.MSCALE_Y], 1);
		synchronized (mVerts) {
			mVertexBuffer.put(drawnVertices()).position(0);
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, MESH * MESH * 6, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
	}
}
