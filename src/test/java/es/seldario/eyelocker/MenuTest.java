/*
 * Robolectric tests of the main menu's routing, of the Help and LogError screens, and of the
 * resource table. Each routing test builds a screen, clicks it, and passes it to next(). next()
 * builds whatever activity the shadow recorded as started, so each step works on a live screen.
 * Help and LogError read their input only from intent extras, so their tests build them directly
 * from a hand-made Intent. The last test compares every R constant with the id the packaged
 * resources report for the same name.
 */
package es.seldario.eyelocker;

import static es.seldario.eyelocker.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void buttonsOpenTheirScreens() throws Exception {
		Activity menu = menu();
		// next() resolves the recorded intent either by component or by action, so comparing
		// classes checks where each button leads without depending on how the intent was built.
		assertEquals(SelectUserVerif.class, next(click(menu, R.id.bVerifMenu)).getClass());
		assertEquals(MenuReclut.class, next(click(menu, R.id.bReclutMenu)).getClass());
		Activity help = next(click(menu, R.id.bHelp));
		// Help chooses its text from the intent that started it; when it is reached from the menu,
		// the expected text is R.string.Menu.
		assertEquals(menu.getString(R.string.Menu), ((TextView) help.findViewById(R.id.tvHelp)).getText().toString());
	}

	@Test
	public void optionsMenuOpensPreferencesAboutAndExits() throws Exception {
		Activity menu = menu();
		// clickMenuItem sends the item id through the activity's options-item handling without any
		// menu being shown.
		shadowOf(menu).clickMenuItem(R.id.preferences);
		PreferenceActivity prefs = (PreferenceActivity) next(menu);
		// The language list must be preference 0 on the screen, and its entries and values must
		// match R.array.list and R.array.lValues item for item.
		ListPreference language = (ListPreference) prefs.getPreferenceScreen().getPreference(0);
		assertEquals(menu.getString(R.string.Language), language.getTitle().toString());
		assertArrayEquals(menu.getResources().getTextArray(R.array.list), language.getEntries());
		assertArrayEquals(menu.getResources().getTextArray(R.array.lValues), language.getEntryValues());

		shadowOf(menu).clickMenuItem(R.id.aboutUs);
		assertEquals(About.class, next(menu).getClass());
		shadowOf(menu).clickMenuItem(R.id.exit);
		// isFinishing turns true as soon as finish() is called, so this shows that the exit item
		// closes the menu.
		assertTrue(menu.isFinishing());
	}

	@Test
	public void helpShowsTheTextOfTheCurrentStep() {
		// The pair ActivityFrom "VerificPasos" with contPaso 3 must select R.string.VerifPasos_3,
		// so the text depends on both the source screen and the step number.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Help.class)
				.putExtra("ActivityFrom", "VerificPasos").putExtra("contPaso", 3);
		Activity help = Robolectric.buildActivity(Help.class, intent).setup().get();
		assertEquals(help.getString(R.string.VerifPasos_3), ((TextView) help.findViewById(R.id.tvHelp)).getText().toString());
	}

	@Test
	public void logErrorTurnsExactlyTheFailedChecksRed() {
		// There is one flag per check, in the same order as the lines array below, and 1 marks a
		// failure; setting flags 0 and 10 gives the contError of 2.
		byte[] flags = new byte[12];
		flags[0] = 1;
		flags[10] = 1;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogError.class)
				.putExtra("contError", 2).putExtra("ArrayErrores", flags);
		Activity log = Robolectric.buildActivity(LogError.class, intent).setup().get();
		// The count line is the Num_fallos string, then one space, then contError.
		assertEquals(log.getString(R.string.Num_fallos) + " 2", ((TextView) log.findViewById(R.id.tvNumFallos)).getText().toString());
		int[] lines = { R.id.tvErrSharp, R.id.tvErrScalHL, R.id.tvErrScalHR, R.id.tvErrScalVU, R.id.tvErrScalVD, R.id.tvErrContrPup,
				R.id.tvErrContrIris, R.id.tvErrGrayScale, R.id.tvErrRatio, R.id.tvErrIrisSize, R.id.tvErrDistCentros, R.id.tvErrFraude };
		for (int i = 0; i < lines.length; i++) {
			TextView line = log.findViewById(lines[i]);
			// Each line must be red exactly when its flag is 1. With flags 0 and 10 set, only
			// tvErrSharp and tvErrDistCentros turn red and the other ten lines do not.
			assertEquals("line " + i, flags[i] == 1, line.getCurrentTextColor() == Color.RED);
		}
		assertEquals(log.getString(R.string.Cal_sharp), ((TextView) log.findViewById(R.id.tvErrSharp)).getText().toString());
		assertEquals(log.getString(R.string.Cal_Eccentric), ((TextView) log.findViewById(R.id.tvErrDistCentros)).getText().toString());
	}

	@Test
	public void packagedResourcesKeepTheIdsOfR() throws Exception {
		android.content.res.Resources resources = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses())
			for (Field field : type.getFields()) {
				// getIdentifier looks the field name up under the nested class name, such as
				// string or id, and returns 0 for an unknown name, so a missing resource fails the
				// equality.
				int id = resources.getIdentifier(field.getName(), type.getSimpleName(), "es.seldario.eyelocker");
				assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
				checked++;
			}
		// 240 pins the total number of R fields, so adding or removing any resource changes this
		// count.
		assertEquals(240, checked);
	}
}
