package es.seldario.eyelocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Test helper: walks the app's screens as a user would, and plays the gallery and camera apps.
 */
class Screens {

	/** Starts the screen that from asked for last, resolving an action through the manifest. */
	static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
	}

	static Activity click(Activity on, int id) throws Exception {
		on.findViewById(id).performClick();
		return on;
	}

	static Activity tap(Activity on, int list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((ListView) on.findViewById(list)).performItemClick(position);
		return on;
	}

	static Activity menu() {
		return Robolectric.buildActivity(Menu.class).setup().get();
	}

	/** From the main menu: Recruit, then adds each ID. */
	static Activity recruitScreen(String... ids) throws Exception {
		Activity reclut = next(click(menu(), R.id.bReclutMenu));
		for (String id : ids) {
			((EditText) reclut.findViewById(R.id.etSujNu)).setText(id);
			click(reclut, R.id.bAdrSuj);
		}
		return reclut;
	}

	/** The gallery app: answers the last request with a content Uri whose DATA column is the file. */
	static void gallery(Activity asker, final File image) {
		IntentForResult request = shadowOf(asker).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		Uri uri = Uri.parse("content://gallery.test/images/" + image.getName().hashCode());
		shadowOf(asker.getContentResolver()).setCursor(uri, new BaseCursor() {
			@Override public boolean moveToFirst() { return true; }
			@Override public int getColumnIndex(String column) { return 0; }
			@Override public String getString(int column) { return image.getPath(); }
			@Override public void close() {}
		});
		shadowOf(asker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** A picker with no file paths: no cursor answers for its Uri, which serves the image itself. */
	static void picker(Activity asker, File image) throws Exception {
		IntentForResult request = shadowOf(asker).getNextStartedActivityForResult();
		Uri uri = Uri.parse("content://picker.test/" + image.getName().hashCode());
		shadowOf(asker.getContentResolver()).registerInputStream(uri, new FileInputStream(image));
		shadowOf(asker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** The camera app: answers the last request with the photo in extra "data". */
	static void camera(Activity asker, Bitmap photo) {
		IntentForResult request = shadowOf(asker).getNextStartedActivityForResult();
		shadowOf(asker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
	}

	/**
	 * An eye: sclera gray 200, a centred iris disk whose texture is a random gray per 2x2 block in
	 * 85..135 (flat 110 when seed is null), and a centred pupil disk at gray 20.
	 */
	static Bitmap eye(int width, int height, Long seed) {
		double scale = width / 640.0;
		double iris = 120 * scale, pupil = 40 * scale;
		Random random = seed == null ? null : new Random(seed);
		int[][] blocks = new int[height / 2 + 1][width / 2 + 1];
		for (int[] row : blocks)
			for (int x = 0; x < row.length; x++)
				row[x] = random == null ? 110 : 85 + random.nextInt(51);
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				double r = Math.hypot(x - width / 2.0, y - height / 2.0);
				int gray = r < pupil ? 20 : r < iris ? blocks[y / 2][x / 2] : 200;
				pixels[y * width + x] = 0xff000000 | gray << 16 | gray << 8 | gray;
			}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/** A photo of one flat gray, with nothing dark enough to be a pupil. */
	static Bitmap plain(int width, int height) {
		Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff999999);
		return photo;
	}

	static File png(Bitmap image, String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
