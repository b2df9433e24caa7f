/*
 * Finds the activity this package declares for MAIN with the LAUNCHER category and starts it with
 * that intent. It then prints its visible text views, buttons and options-menu titles to standard
 * output. Finally it checks that the activity is Menu, shows Verify and Recruit buttons, and has
 * three menu items. The print step walks the view tree depth first and skips any view that is not
 * visible, together with its children.
 */
package es.seldario.eyelocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * The README's start command: launches the manifest's launcher activity and prints its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensTheMainMenu() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// setPackage limits resolution to this app's own manifest; the class named in the
		// ResolveInfo is then loaded by reflection.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
		Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, main).setup().get();

		StringBuilder screen = new StringBuilder("Screen: " + type.getSimpleName() + "\n");
		print(activity.getWindow().getDecorView(), screen);
		// The menu has no action bar to show in: it is built as the menu key would.
		android.view.Menu options = new RoboMenu(activity);
		// The options menu is filled by calling onCreateOptionsMenu directly, because nothing else
		// would build it in this test.
		activity.onCreateOptionsMenu(options);
		for (int i = 0; i < options.size(); i++) {
			MenuItem item = options.getItem(i);
			screen.append("  [menu] ").append(item.getTitle()).append('\n');
		}
		System.out.print(screen);

		assertEquals(Menu.class, type);
		// The check is > 0 rather than >= 0 because the buffer always starts with the "Screen:"
		// header, so no real match can be at index 0.
		assertTrue(screen.toString(), screen.indexOf("[button] " + activity.getString(R.string.Verify)) > 0);
		assertTrue(screen.toString(), screen.indexOf("[button] " + activity.getString(R.string.Recruit)) > 0);
		assertEquals(3, options.size());
	}

	private static void print(View view, StringBuilder out) {
		// Returning here also skips the children of a view that is gone or invisible.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			out.append(view instanceof android.widget.Button ? "  [button] " : "  [text] ").append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), out);
	}
}
