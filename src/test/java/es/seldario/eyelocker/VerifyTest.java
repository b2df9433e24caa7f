/*
 * Robolectric tests of verification. Each test first recruits subjects through the recruit screens
 * using a seeded synthetic eye. Then it opens Verify, which lists only saved subjects, and submits
 * a probe image. bVerif opens VerificDirecta, or VerificPasos when cbPasoProc is checked. A probe
 * built with the recruitment seed must be accepted with a green result image. A different seed
 * must be denied with red, and a flat or plain image ends in LogError. Recruited files persist
 * within a test, so later steps start again from a new Menu while still seeing earlier recruits.
 */
package es.seldario.eyelocker;

import static es.seldario.eyelocker.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerifyTest {

	/** Recruits id from an eye of the given seed through MenuReclut and UsuariosData. */
	static void recruit(String id, long seed) throws Exception {
		Activity reclut = recruitScreen(id);
		Activity data = next(tap(reclut, R.id.lstUsers, 0));
		gallery(click(data, R.id.bFolderUser), png(eye(640, 480, seed), id));
		// The three chained clicks run the quality check, take the iris data, and save; the save
		// only finishes the screen when all three succeed.
		click(click(click(data, R.id.bCalidad), R.id.bGetIrisData), R.id.bSave);
		assertTrue(data.isFinishing());
	}

	/** From the main menu: Verify, the first listed subject. */
	static Activity menuVerific() throws Exception {
		Activity select = next(click(menu(), R.id.bVerifMenu));
		// Tapping row 0 picks the first listed subject, which is the only one in the tests that
		// use this helper.
		return next(tap(select, R.id.lstUser, 0));
	}

	static Activity verifyWith(Long seed, boolean steps) throws Exception {
		return verifyWith(eye(640, 480, seed), steps);
	}

	static Activity verifyWith(Bitmap probe, boolean steps) throws Exception {
		Activity verific = menuVerific();
		// The file name includes the bitmap's generation id, so two probes in one test get
		// separate files, and the gallery builds its Uri from the name's hash.
		gallery(click(verific, R.id.bFolder), png(probe, "probe" + probe.getGenerationId()));
		if (steps)
			click(verific, R.id.cbPasoProc);
		Activity verify = next(click(verific, R.id.bVerif));
		// Starting the verification screen closes the Verific screen behind it.
		assertTrue(verific.isFinishing());
		return verify;
	}

	static String text(Activity on, int id) {
		return ((TextView) on.findViewById(id)).getText().toString();
	}

	/** The colour that dominates the image shown: green for access granted, red for denied. */
	static int shownColor(Activity on, int id) {
		int pixel = ((BitmapDrawable) ((ImageView) on.findViewById(id)).getDrawable()).getBitmap().getPixel(10, 10);
		// Pixel (10,10) counts as green when its green channel exceeds twice its red, and as red
		// in the opposite case. For example, 0xff20c020 has green 192 > 2 * 32, so it counts as
		// GREEN. Any other pixel is returned as is and matches neither constant.
		return Color.green(pixel) > 2 * Color.red(pixel) ? Color.GREEN : Color.red(pixel) > 2 * Color.green(pixel) ? Color.RED : pixel;
	}

	@Test
	public void verifiesARecruitedSubjectDirectly() throws Exception {
		recruit("ana", 1L);
		recruitScreen("luis");
		Activity select = next(click(menu(), R.id.bVerifMenu));
		// luis was added but never saved, so only ana can be chosen.
		assertEquals(1, ((ListView) select.findViewById(R.id.lstUser)).getCount());
		Activity verific = next(tap(select, R.id.lstUser, 0));
		assertEquals("ID: ana", text(verific, R.id.tvNomFich));
		gallery(click(verific, R.id.bFolder), png(eye(640, 480, 1L), "same"));
		assertNotNull(((ImageView) verific.findViewById(R.id.ivMenuOjo)).getDrawable());
		Activity direct = next(click(verific, R.id.bVerif));
		assertEquals(VerificDirecta.class, direct.getClass());

		click(direct, R.id.bComenzar);
		String result = text(direct, R.id.tvPorcent);
		assertTrue(result, result.startsWith(direct.getString(R.string.Persona_ident)));
		// The third space-separated token from the end is parsed as the score and must be above
		// 75.
		assertTrue(result, Float.parseFloat(result.split(" ")[result.split(" ").length - 3]) > 75);
		assertEquals(Color.GREEN, shownColor(direct, R.id.iv));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(direct.getString(R.string.Approved)));
		// A second press of bComenzar after the result closes the screen.
		click(direct, R.id.bComenzar);
		assertTrue(direct.isFinishing());

		verific = menuVerific();
		// Seed 2 gives a different iris texture, so the same subject is denied.
		camera(click(verific, R.id.bCamara), eye(640, 480, 2L));
		direct = next(click(verific, R.id.bVerif));
		click(direct, R.id.bComenzar);
		assertTrue(text(direct, R.id.tvPorcent).startsWith(direct.getString(R.string.No_ID_correct)));
		assertEquals(Color.RED, shownColor(direct, R.id.iv));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(direct.getString(R.string.Denied)));
	}

	@Test
	public void verifiesStepByStep() throws Exception {
		recruit("ana", 1L);
		Activity steps = verifyWith(1L, true);
		assertEquals(VerificPasos.class, steps.getClass());
		// titles[i] is the title expected after the (i+1)th Next press, that is, at step i+2. A 0
		// skips the title check, as for step 3.
		int[] titles = { R.string.Paso_2_1, 0, R.string.Paso_3_1_1, R.string.Paso_3_2_1, R.string.Paso_4_1,
				R.string.Paso_5_1, R.string.Paso_6_1, R.string.Paso_7_1, R.string.Paso_8 };
		for (int step = 2; step <= 10; step++) {
			click(steps, R.id.bNext);
			if (titles[step - 2] != 0)
				assertEquals(steps.getString(titles[step - 2]), text(steps, R.id.tvPason));
			// Steps 4 and 5 must show an image in ivOjoPasos.
			if (step == 4 || step == 5)
				assertNotNull(((ImageView) steps.findViewById(R.id.ivOjoPasos)).getDrawable());
		}
		assertTrue(text(steps, R.id.tvDescrip).startsWith(steps.getString(R.string.Acierto_1)));
		assertTrue(text(steps, R.id.tvChrono).startsWith(steps.getString(R.string.Temp_total)));
		assertEquals(Color.GREEN, shownColor(steps, R.id.ivOjoPasos));

		Activity help = next(click(steps, R.id.bHelp));
		// Help opened at the last step shows the step 10 text.
		assertEquals(help.getString(R.string.VerifPasos_10), text(help, R.id.tvHelp));
		click(steps, R.id.bNext);
		// One more Next after step 10 closes the stepwise screen.
		assertTrue(steps.isFinishing());
	}

	@Test
	public void withNobodyRecruitedVerifyCloses() throws Exception {
		Activity select = next(click(menu(), R.id.bVerifMenu));
		// With no saved subject, the selection screen shows No_recruited and finishes at once.
		assertTrue(ShadowToast.showedToast(select.getString(R.string.No_recruited)));
		assertTrue(select.isFinishing());
	}

	@Test
	public void verifyNeedsAnImage() throws Exception {
		recruit("ana", 1L);
		Activity verific = menuVerific();
		click(verific, R.id.bVerif);
		// Without an image, bVerif only shows No_capture with the ID and keeps the screen open.
		assertEquals(verific.getString(R.string.No_capture) + " ana", ShadowToast.getTextOfLatestToast());
		assertFalse(verific.isFinishing());

		shadowOf(verific).clickMenuItem(R.id.aboutUs);
		assertEquals(About.class, next(verific).getClass());
		shadowOf(verific).clickMenuItem(R.id.preferences);
		assertEquals(Prefs.class, next(verific).getClass());
		shadowOf(verific).clickMenuItem(R.id.exit);
		assertTrue(verific.isFinishing());
	}

	@Test
	public void aPoorImageLeadsToLogErrorInBothModes() throws Exception {
		recruit("ana", 1L);
		// The cast picks the seed overload; a null seed gives a flat iris that fails the sharpness
		// check.
		Activity direct = verifyWith((Long) null, false);
		click(direct, R.id.bComenzar);
		// In direct mode the error replaces the start button's text with "ERROR", and the next
		// press opens LogError with flag 0 set and closes the screen.
		assertEquals("ERROR", text(direct, R.id.bComenzar));
		Activity log = next(click(direct, R.id.bComenzar));
		assertEquals(LogError.class, log.getClass());
		assertEquals(1, log.getIntent().getByteArrayExtra("ArrayErrores")[0]);
		assertTrue(direct.isFinishing());

		Activity steps = verifyWith((Long) null, true);
		// In step mode, five Next presses reach the point where bNext shows the Error string;
		// pressing it then opens LogError.
		for (int step = 2; step <= 6; step++)
			click(steps, R.id.bNext);
		assertEquals(steps.getString(R.string.Error), text(steps, R.id.bNext));
		log = next(click(steps, R.id.bNext));
		assertEquals(LogError.class, log.getClass());
		assertEquals(1, log.getIntent().getByteArrayExtra("ArrayErrores")[0]);
		assertTrue(steps.isFinishing());

		// A plain gray probe with no pupil also ends in an error in both modes.
		direct = verifyWith(plain(640, 480), false);
		click(direct, R.id.bComenzar);
		assertEquals("ERROR", text(direct, R.id.bComenzar));
		steps = verifyWith(plain(640, 480), true);
		for (int step = 2; step <= 6; step++)
			click(steps, R.id.bNext);
		assertEquals(steps.getString(R.string.Error), text(steps, R.id.bNext));
	}

	@Test
	public void aTenCharacterIdIsListedForVerification() throws Exception {
		// A ten-character ID saved through the full recruitment must still appear in the selection
		// list.
		recruit("abcdefghij", 1L);
		Activity select = next(click(menu(), R.id.bVerifMenu));
		assertEquals(1, ((ListView) select.findViewById(R.id.lstUser)).getCount());
	}

	@Test
	public void aFullSizePhotoFromAPickerWithoutPathsIsVerified() throws Exception {
		Activity data = next(tap(recruitScreen("ana"), R.id.lstUsers, 0));
		// picker gives a Uri with no cursor behind it, so the image must be read from the Uri's
		// stream rather than from a file path.
		picker(click(data, R.id.bFolderUser), png(eye(640, 480, 1L), "ana"));
		click(click(click(data, R.id.bCalidad), R.id.bGetIrisData), R.id.bSave);
		assertTrue(data.isFinishing());

		// A camera-sized photo with sensor noise: its PNG is several megabytes.
		Bitmap photo = eye(2048, 1536, 1L).copy(Bitmap.Config.ARGB_8888, true);
		// Each pixel is XORed with one value from 0 to 7 in red, green and blue at once.
		// Multiplying by 0x10101 copies the value into each of the three bytes, and alpha is left
		// unchanged.
		Random noise = new Random(5);
		for (int y = 0; y < photo.getHeight(); y++)
			for (int x = 0; x < photo.getWidth(); x++)
				photo.setPixel(x, y, photo.getPixel(x, y) ^ noise.nextInt(8) * 0x10101);
		Activity verific = menuVerific();
		picker(click(verific, R.id.bFolder), png(photo, "photo"));
		click(verific, R.id.bVerif);
		Parcel start = Parcel.obtain();
		shadowOf(verific).peekNextStartedActivity().writeToParcel(start, 0);
		// The start intent is written to a Parcel to measure it. It must stay below 1 << 20 bytes
		// (1,048,576), so the multi-megabyte photo cannot ride inside the intent.
		assertTrue("a start request must fit the binder's 1 MB buffer", start.dataSize() < 1 << 20);
		Activity direct = next(verific);
		// Even so, the verification screen still shows the photo at its full width of 2048 pixels.
		assertEquals(2048, ((BitmapDrawable) ((ImageView) direct.findViewById(R.id.iv)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void helpShowsTheDirectVerificationText() throws Exception {
		recruit("ana", 1L);
		Activity help = next(click(verifyWith(1L, false), R.id.bHelp));
		// Help opened from the direct verification screen shows the VerificDirecta text.
		assertEquals(help.getString(R.string.VerificDirecta), text(help, R.id.tvHelp));
	}
}
