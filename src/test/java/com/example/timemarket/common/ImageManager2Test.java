/*
 * Loads images into real ImageViews and checks the width of the bitmap each view ends up showing.
 * The first test uploads a picture to the server and loads its url twice, first as a 20x20
 * thumbnail and then at full size, so a size cached for one request must not be served to the
 * other. The second test writes a 2000x1500 JPEG to app storage and expects the loader to decode
 * it at a reduced size. shownWidth waits for the loader's asynchronous result and unwraps a
 * fade-in before reading the width.
 */
package com.example.timemarket.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.example.timemarket.ServerTestBase;
import com.example.timemarket.bean.FormFile;
import com.example.timemarket.remote.RemoteApiImpl;
import com.example.timemarket.threads.ThreadUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The image loader's sizes: thumbnails and full pictures of one url, and big local photos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageManager2Test extends ServerTestBase {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The width of the picture the view shows, once it shows one (faded in or not). */
	private static int shownWidth(ImageView v) throws Exception {
		// The loader sets the drawable later, so the test polls until one is present instead of
		// reading it straight away.
		waitFor(() -> v.getDrawable() != null);
		Drawable d = v.getDrawable();
		// When the picture is faded in, layer 1 of the TransitionDrawable is the new picture and
		// layer 0 is what was shown before.
		if (d instanceof TransitionDrawable) d = ((TransitionDrawable) d).getDrawable(1);
		return ((BitmapDrawable) d).getBitmap().getWidth();
	}

	@Test
	public void thumbnailAndFullPictureOfOneUrlKeepTheirSizes() throws Exception {
		register(newPhone(), "female");
		// The upload must return 0 for the test to go on; the photo's url is then read from the
		// user's info.
		assertEquals(0, RemoteApiImpl.uploadFile(new FormFile[] { new FormFile(new File("stubs/server/data/banner1.png"), 0, true) }));
		String url = call(ThreadUtil.REQUSERINFO).getJSONArray("photoes").getJSONObject(0).getString("imageUrl");
		ImageView thumb = new ImageView(app()), full = new ImageView(app());
		// The two trailing numbers ask for a 20x20 picture, and the shown width must match that
		// request.
		ImageManager2.from(app()).displayImage(thumb, url, -1, 20, 20);
		assertEquals(20, shownWidth(thumb));
		ImageManager2.from(app()).displayImage(full, url, -1);
		// Loaded without a size, the same url must show at 320 pixels wide, so the earlier
		// 20-pixel thumbnail was not reused.
		assertEquals(320, shownWidth(full));
	}

	@Test
	public void bigLocalPhotoIsScaledByItsArea() throws Exception {
		File dir = new File(app().getFilesDir(), "storage");
		dir.mkdirs();
		File photo = new File(dir, "camera.jpg");
		Bitmap b = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.GRAY);
		// A real JPEG on disk, so the loader has to decode it from a path rather than take a ready
		// bitmap.
		try (FileOutputStream os = new FileOutputStream(photo)) {
			b.compress(Bitmap.CompressFormat.JPEG, 80, os);
		}
		ImageView v = new ImageView(app());
		ImageManager2.from(app()).displayImage(v, photo.getPath(), -1);
		// 2000x1500 is 4.5 times the area of 2,000,000/3 pixels: every second pixel each way
		assertEquals(1000, shownWidth(v));
	}
}
