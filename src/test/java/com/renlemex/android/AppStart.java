/*
 * Boots the app under Robolectric the way a launcher would and reports its first screen. It
 * installs the device providers, starts CalendarServer and publishes its url as a system property.
 * It then builds whichever activity the manifest names as launcher and prints the visible texts of
 * the window and of each dialog still showing. Last, it renders the decor view at 480 by 800 into
 * target/start.png.
 */
package com.renlemex.android;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlemex.android.stubs.CalendarServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as a device would: the launcher activity of the manifest. It
 * prints what the screen shows and writes a picture of the window to target/start.png.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the host's part: the device's SMS and Contacts providers and the local stand-in of the
		// Google Calendar server
		Device.installProviders();
		CalendarServer calendar = new CalendarServer(50);
		// Set before the activity is built, so the property is already in place during its setup.
		System.setProperty("calendar.rootUrl", calendar.url());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		// Lets posted work, such as start-up dialogs, run before anything is printed.
		ShadowLooper.idleMainLooper();

		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getTitle());
		printTexts(root);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// getShownDialogs also lists dialogs already dismissed, hence the check.
			if (d.isShowing()) {
				System.out.println("== dialog");
				printTexts(d.getWindow().getDecorView());
			}
		}
		// An exact 480 by 800 measure and layout give the view the same size as the bitmap it is
		// drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== picture: " + png.getAbsolutePath());
		calendar.stop();
	}

	private static void printTexts(View v) {
		// An invisible view hides its whole subtree, so the recursion stops here.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// A TextView with text prints that text, and any other leaf view prints its content
		// description in brackets.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		else if (v.getContentDescription() != null && !(v instanceof ViewGroup))
			System.out.println("[" + v.getContentDescription() + "]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
