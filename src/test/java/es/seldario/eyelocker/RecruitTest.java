package es.seldario.eyelocker;

import static es.seldario.eyelocker.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecruitTest {

	@Test
	public void recruitsASubjectFromTheMainMenu() throws Exception {
		Activity reclut = recruitScreen("ana", "luis", "");
		ListView list = reclut.findViewById(R.id.lstUsers);
		assertEquals(2, list.getCount());

		Activity data = next(tap(reclut, R.id.lstUsers, 0));
		gallery(click(data, R.id.bFolderUser), png(eye(640, 480, 1L), "ana"));
		click(data, R.id.bCalidad);
		System.out.println(ShadowToast.getTextOfLatestToast());
		click(data, R.id.bGetIrisData);
		System.out.println(ShadowToast.getTextOfLatestToast());
		click(data, R.id.bSave);
		System.out.println(ShadowToast.getTextOfLatestToast());
		assertTrue(data.isFinishing());
		shadowOf(reclut).receiveResult(shadowOf(reclut).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

		byte[] code = java.nio.file.Files.readAllBytes(new File(reclut.getFilesDir(), "ana_code").toPath());
		assertEquals(2048, code.length);
		assertTrue(list.isItemChecked(0));
	}
}
