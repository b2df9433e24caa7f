package es.seldario.eyelocker;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen, opened by the action es.seldario.eyelocker.ABOUT from the options menu.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
