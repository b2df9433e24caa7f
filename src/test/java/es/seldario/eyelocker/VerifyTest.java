package es.seldario.eyelocker;

import static es.seldario.eyelocker.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerifyTest {

	static void recruit(String id, long seed) throws Exception {
		Activity reclut = recruitScreen(id);
		Activity data = next(tap(reclut, R.id.lstUsers, 0));
		gallery(click(data, R.id.bFolderUser), png(eye(640, 480, seed), id));
		click(click(click(data, R.id.bCalidad), R.id.bGetIrisData), R.id.bSave);
		assertTrue(data.isFinishing());
	}

	static Activity verifyScreen(String id, long seed, boolean steps) throws Exception {
		Activity select = next(click(menu(), R.id.bVerifMenu));
		Activity verific = next(tap(select, R.id.lstUser, 0));
		gallery(click(verific, R.id.bFolder), png(eye(640, 480, seed), "probe" + seed));
		if (steps)
			click(verific, R.id.cbPasoProc);
		return next(click(verific, R.id.bVerif));
	}

	@Test
	public void verifiesDirectly() throws Exception {
		recruit("ana", 1L);
		Activity direct = verifyScreen("ana", 1L, false);
		click(direct, R.id.bComenzar);
		System.out.println(((TextView) direct.findViewById(R.id.tvPorcent)).getText());
		System.out.println(ShadowToast.getTextOfLatestToast());
		direct = verifyScreen("ana", 2L, false);
		click(direct, R.id.bComenzar);
		System.out.println(((TextView) direct.findViewById(R.id.tvPorcent)).getText());
		System.out.println(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void verifiesStepByStep() throws Exception {
		recruit("ana", 1L);
		Activity steps = verifyScreen("ana", 1L, true);
		for (int press = 2; press <= 11; press++) {
			click(steps, R.id.bNext);
			System.out.println(press + " " + ((TextView) steps.findViewById(R.id.tvPason)).getText() + " | " + ((TextView) steps.findViewById(R.id.tvDescrip)).getText() + " | " + ((TextView) steps.findViewById(R.id.tvChrono)).getText() + " | " + ShadowToast.getTextOfLatestToast() + " finishing=" + steps.isFinishing());
		}
	}
}
