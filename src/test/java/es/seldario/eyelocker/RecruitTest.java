/*
 * End-to-end Robolectric tests of recruitment. MenuReclut lists the typed IDs, and tapping one
 * opens a data screen that needs three steps in order: an image from the gallery or camera
 * helpers, a quality check (bCalidad), iris data (bGetIrisData), and then save (bSave). Saving
 * writes ID_code and ID_mask into the files directory. The recruit screen keeps two parallel
 * record files, path_list and path_check, which records() reads back as writeUTF strings. Pass or
 * fail is read from each button's background resource: afirmativo_tick for a pass, negativo_aspa
 * for a fail.
 */
package es.seldario.eyelocker;

import static es.seldario.eyelocker.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecruitTest {

	@Test
	public void recruitsASubjectFromTheMainMenu() throws Exception {
		// The empty third ID must be rejected, because only two rows appear.
		Activity reclut = recruitScreen("ana", "luis", "");
		ListView list = reclut.findViewById(R.id.lstUsers);
		assertEquals(2, list.getCount());

		Activity data = next(tap(reclut, R.id.lstUsers, 0));
		assertEquals("ana", data.getIntent().getStringExtra("UserID"));
		// Tapping row 0 passes the row's ID as UserID and its index as Pos_ID.
		assertEquals(0, data.getIntent().getIntExtra("Pos_ID", -1));
		// png stores the seeded eye in the cache dir. gallery then answers the pending GET_CONTENT
		// request with a Uri whose cursor returns that file's path.
		gallery(click(data, R.id.bFolderUser), png(eye(640, 480, 1L), "ana"));
		click(data, R.id.bCalidad);
		// Only the tail of the toast is fixed: it must end with the Control_Quality string.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(data.getString(R.string.Control_Quality)));
		assertEquals(R.drawable.afirmativo_tick, background(data, R.id.bCalidad));
		click(data, R.id.bGetIrisData);
		assertEquals(R.drawable.afirmativo_tick, background(data, R.id.bGetIrisData));
		click(data, R.id.bSave);
		assertTrue(data.isFinishing());
		// The data screen only sets a result. MenuReclut handles it when back() replays it, and
		// that is what updates path_check and the row checkmarks asserted below.
		back(reclut, data);

		// The iris code is 2048 bytes and the mask is 256 bytes, and every byte holds a single
		// bit.
		assertBits(2048, new File(reclut.getFilesDir(), "ana_code"));
		assertBits(256, new File(reclut.getFilesDir(), "ana_mask"));
		assertEquals(List.of("ana", "luis"), records(reclut, "path_list"));
		// Entry i of path_check records whether the ID at entry i of path_list has been saved, so
		// both files keep the same order and length.
		assertEquals(List.of("true", "false"), records(reclut, "path_check"));
		assertTrue(list.isItemChecked(0));
		assertFalse(list.isItemChecked(1));
		tap(reclut, R.id.lstUsers, 0);
		// A saved subject cannot be reopened: the tap only shows a toast with the ID.
		assertEquals("ana " + reclut.getString(R.string.Already_saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLargeCameraPhotoPassesTheQualityCheck() throws Exception {
		Activity data = next(tap(recruitScreen("ana"), R.id.lstUsers, 0));
		// At 1024x768 the eye's radii scale by 1.6, giving an iris of 192 px and a pupil of 64 px.
		// The photo arrives as the camera's "data" bitmap, not as a file.
		camera(click(data, R.id.bCamaraUser), eye(1024, 768, 3L));
		click(data, R.id.bCalidad);
		assertEquals(R.drawable.afirmativo_tick, background(data, R.id.bCalidad));
	}

	@Test
	public void aFlatIrisFailsTheQualityCheckAndListsItsErrors() throws Exception {
		Activity data = next(tap(recruitScreen("ana"), R.id.lstUsers, 0));
		// A null seed gives a flat iris of gray 110, so the sharpness check (flag 0) fails.
		gallery(click(data, R.id.bFolderUser), png(eye(640, 480, null), "flat"));
		click(data, R.id.bCalidad);
		assertEquals(R.drawable.negativo_aspa, background(data, R.id.bCalidad));
		click(data, R.id.bGetIrisData);
		// After a failed check, iris data and save both refuse; their toasts end with
		// Error_Quality and Mientras_capt_error.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(data.getString(R.string.Error_Quality)));
		click(data, R.id.bSave);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(data.getString(R.string.Mientras_capt_error)));

		// Once the check has failed, pressing bCalidad opens LogError with the error flags instead
		// of running the check again.
		Activity log = next(click(data, R.id.bCalidad));
		assertEquals(LogError.class, log.getClass());
		byte[] flags = log.getIntent().getByteArrayExtra("ArrayErrores");
		assertEquals(1, flags[0]);
		int count = log.getIntent().getIntExtra("contError", 0);
		assertEquals(log.getString(R.string.Num_fallos) + " " + count, ((TextView) log.findViewById(R.id.tvNumFallos)).getText().toString());
		assertEquals(log.getString(R.string.Cal_sharp), ((TextView) log.findViewById(R.id.tvErrSharp)).getText().toString());

		// A new camera image is checked again. A uniform 0x99 gray has no dark pupil, so it fails
		// as well.
		camera(click(data, R.id.bCamaraUser), plain(640, 480));
		click(data, R.id.bCalidad);
		assertEquals(R.drawable.negativo_aspa, background(data, R.id.bCalidad));
	}

	@Test
	public void aNewImageNeedsItsOwnIrisData() throws Exception {
		Activity data = next(tap(recruitScreen("ana"), R.id.lstUsers, 0));
		gallery(click(data, R.id.bFolderUser), png(eye(640, 480, 1L), "ana"));
		// click returns its activity, so the calls chain: the quality check runs, then iris data
		// is taken from the first image.
		click(click(data, R.id.bCalidad), R.id.bGetIrisData);
		camera(click(data, R.id.bCamaraUser), eye(640, 480, 2L));
		click(click(data, R.id.bCalidad), R.id.bSave);
		// The second image passes its own check, but save still refuses because the iris data
		// belongs to the first image.
		assertFalse(data.isFinishing());
		click(data, R.id.bGetIrisData);
		// Taking iris data for the new image shows Capture_Caract with the ID; only after that
		// does save succeed.
		assertEquals(data.getString(R.string.Capture_Caract) + " ana", ShadowToast.getTextOfLatestToast());
		click(data, R.id.bSave);
		assertTrue(data.isFinishing());
	}

	@Test
	public void aFailedSaveIsReportedAndLeavesTheSubjectUnsaved() throws Exception {
		// The slash puts the code file ana/2_code inside a subdirectory that does not exist, so
		// the write fails during save.
		Activity reclut = recruitScreen("ana/2");
		Activity data = next(tap(reclut, R.id.lstUsers, 0));
		gallery(click(data, R.id.bFolderUser), png(eye(640, 480, 1L), "ana"));
		click(click(click(data, R.id.bCalidad), R.id.bGetIrisData), R.id.bSave);
		assertEquals(data.getString(R.string.No_carga_datos) + " ana/2", ShadowToast.getTextOfLatestToast());
		assertFalse(data.isFinishing());
		// After the failed save, the subject is reported with No_carga_datos and stays marked
		// false.
		assertEquals(List.of("false"), records(reclut, "path_check"));
	}

	@Test
	public void aTenCharacterIdSurvivesReopening() throws Exception {
		// Ten characters give the length byte 0x0A, a line feed.
		recruitScreen("abcdefghij", "luis");
		// A fresh recruit screen adds no IDs; it reloads path_list, so a count of 2 shows that
		// both records were read back intact.
		assertEquals(2, ((ListView) recruitScreen().findViewById(R.id.lstUsers)).getCount());
	}

	@Test
	public void irisDataAndSaveNeedAnImageAndItsQualityCheck() throws Exception {
		Activity data = next(tap(recruitScreen("ana"), R.id.lstUsers, 0));
		click(data, R.id.bGetIrisData);
		// Missing steps are reported in order: without an image, iris data gives No_image_taken
		// and save gives No_carga_imagen.
		assertEquals(data.getString(R.string.No_image_taken) + " ana", ShadowToast.getTextOfLatestToast());
		click(data, R.id.bSave);
		assertEquals(data.getString(R.string.No_carga_imagen) + " ana", ShadowToast.getTextOfLatestToast());

		gallery(click(data, R.id.bFolderUser), png(eye(640, 480, 1L), "ana"));
		click(data, R.id.bGetIrisData);
		// With an image but no quality check, iris data asks for the check first (Pass_first), and
		// save refuses without writing any code file.
		assertEquals(data.getString(R.string.Pass_first) + " ana", ShadowToast.getTextOfLatestToast());
		click(data, R.id.bSave);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(data.getString(R.string.No_data_of)));
		assertFalse(data.isFinishing());
		assertFalse(new File(data.getFilesDir(), "ana_code").exists());
	}

	@Test
	public void deleteRemovesASubjectOnlyOnOk() throws Exception {
		Activity reclut = recruitScreen("ana", "luis");
		((CheckBox) reclut.findViewById(R.id.chcbxBorrarUsuario)).setChecked(true);
		tap(reclut, R.id.lstUsers, 1);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(reclut.getString(R.string.Are_you_sure) + " luis", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The main looper is idled so that the work posted by the dialog button runs before the
		// files are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("ana", "luis"), records(reclut, "path_list"));
		// Cancelling leaves both records unchanged and starts no screen.
		assertTrue(shadowOf(reclut).getNextStartedActivity() == null);

		tap(reclut, R.id.lstUsers, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming removes the entry from path_list and from path_check, and the list shrinks to
		// one row.
		assertEquals(List.of("luis"), records(reclut, "path_list"));
		assertEquals(List.of("false"), records(reclut, "path_check"));
		assertEquals(1, ((ListView) reclut.findViewById(R.id.lstUsers)).getCount());
	}

	@Test
	public void helpShowsTheRecruitmentText() throws Exception {
		Activity help = next(click(recruitScreen(), R.id.bHelp));
		assertEquals(help.getString(R.string.MenuReclut), ((TextView) help.findViewById(R.id.tvHelp)).getText().toString());
	}

	/** Hands the closed screen's result back to the screen that started it for a result. */
	static void back(Activity to, Activity closed) {
		// getNextStartedActivityForResult takes the request off the shadow's queue, so each closed
		// screen is handed back once.
		Intent request = shadowOf(to).getNextStartedActivityForResult().intent;
		shadowOf(to).receiveResult(request, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
	}

	static int background(Activity on, int id) {
		// getCreatedFromResId gives the drawable resource the background was loaded from, so it
		// can be compared with R.drawable ids.
		return shadowOf(on.findViewById(id).getBackground()).getCreatedFromResId();
	}

	static void assertBits(int size, File file) throws Exception {
		byte[] bits = Files.readAllBytes(file.toPath());
		assertEquals(size, bits.length);
		for (byte bit : bits)
			assertTrue(bit == 0 || bit == 1);
	}

	static List<String> records(Activity on, String name) throws Exception {
		List<String> out = new ArrayList<String>();
		try (DataInputStream in = new DataInputStream(new FileInputStream(new File(on.getFilesDir(), name)))) {
			// available() on a FileInputStream counts the bytes left in the file, so the loop
			// reads one record per readUTF until the end of the file.
			while (in.available() > 0)
				out.add(in.readUTF());
		}
		return out;
	}
}
