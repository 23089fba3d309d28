/*
 * Opens the launcher screen through Host.start() and, after Host.idle(), walks its view tree to
 * print each visible TextView's resource name, its text and its check state. The screen is then
 * drawn into an ARGB_8888 bitmap and saved as start.png in the folder named by the start.out
 * system property, which defaults to target. main() runs the class through JUnitCore and exits
 * with 0 only when the run succeeds.
 */
package com.welvaza.local;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in Robolectric (README): opens the manifest's launcher screen as a phone would,
 * prints the texts it shows and draws it to target/start.png. Not a test: main() runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Activity login = Host.start();
		Host.idle();
		show(login, new File(System.getProperty("start.out", "target"), "start.png"));
	}

	/** Prints the screen's visible texts and writes it to png. */
	static void show(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		print(root, activity.getResources());
		// The root must already be laid out, because a width or height of 0 makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen drawn to " + png);
	}

	private static void print(View v, Resources res) {
		// A hidden or gone view is skipped together with all of its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// A view without a positive id is printed under its class name.
			String name = v.getId() > 0 ? res.getResourceEntryName(v.getId()) : v.getClass().getSimpleName();
			// An empty text prints the hint in parentheses, which reads (null) when the view has
			// no hint.
			String text = t.getText().length() > 0 ? t.getText().toString() : "(" + t.getHint() + ")";
			// A CompoundButton, such as a CheckBox, also shows [x] when checked or [ ] when not.
			String state = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : "";
			System.out.println(name + ": " + text + state);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), res);
			}
		}
	}
}
