/*
 * Launches the first screen under Robolectric with native graphics while an in-process
 * TimeMarketServer runs, draws that screen's window into a bitmap saved as a PNG, and then prints
 * the text of every visible text view. The server is stopped in the finally block, so it also
 * stops when setup, drawing or writing the file throws.
 */
package com.example.timemarket;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.timemarket.activity.GuideActivity;
import com.example.timemarket.server.TimeMarketServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its users run it here: the launcher activity under Robolectric against the
 * in-process server replacement. Saves a screenshot to target/start.png and prints the texts shown.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TimeMarketServer server = new TimeMarketServer();
		// Whatever start() returns is printed, so the run's output shows how the server came up.
		System.out.println("server " + server.start());
		try {
			GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
			View root = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size, and native graphics mode makes
			// draw() paint real pixels into it.
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			printTexts(root);
		} finally {
			server.stop();
		}
	}

	/**
	 * Visits the view tree depth first; isShown() leaves out text views that are hidden themselves
	 * or sit under a hidden ancestor.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
