/*
 * Resolves the launcher activity through the package manager and drives it with Robolectric until
 * it is on screen. The laid-out decor view is then drawn into a bitmap, and print walks the same
 * view tree depth first, in child order.
 */
package com.rentezo.psslite;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host: `mvn -q test -Dtest=Start`. Opens the launcher
 * activity that the manifest names, writes its screen to target/start.png and prints what it
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Intent launch = pm.getLaunchIntentForPackage("com.rentezo.psslite");
		String name = pm.resolveActivity(launch, 0).activityInfo.name;
		// setup() takes the activity through its lifecycle to resumed and visible, so the decor
		// view has been laid out and has a size.
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
		View screen = activity.getWindow().getDecorView();
		// createBitmap throws when a size is zero, so this needs the layout that setup() made.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(name + " shows (" + screen.getWidth() + "x" + screen.getHeight() + ", target/start.png):");
		print(screen);
	}

	private static void print(View v) {
		// This returns before the recursion, so a hidden view's whole subtree is left out.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			// Buttons extend TextView, so their labels print too.
			System.out.println("  [" + ((TextView) v).getText() + "]" + (v.isEnabled() ? "" : " (disabled)"));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
