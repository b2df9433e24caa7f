/*
 * Shows a help text chosen by the screen that opened it. onCreate reads the "ActivityFrom" name
 * and the "contPaso" step number from the intent extras, then SetHelp puts the matching string
 * resource into tvHelp. getActivity has to run first, because SetHelp reads both fields it fills.
 */
package es.seldario.eyelocker;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class Help extends Activity {

	 /**
	  * Used only when the origin is "VerificPasos"; a value outside 1 to 10 matches no case, so
	  * tvHelp keeps its text from the layout.
	  */
	 int contPaso=0;
	 TextView tvHelp;
	 String Activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		
		tvHelp=(TextView)findViewById(R.id.tvHelp);
	
		getActivity();
		SetHelp(Activity);
	}

	private void SetHelp(String activitys) {
		
		// Any origin that matches none of these names also leaves tvHelp unchanged.
		if (activitys.equals("VerificPasos"))
		{
			switch (contPaso)
			{
				case 1:
					tvHelp.setText (R.string.VerifPasos_1);	
					break;
				
				case 2:
					tvHelp.setText (R.string.VerifPasos_2);
					break;
					
				case 3:	
					tvHelp.setText (R.string.VerifPasos_3);
					break;

				case 4:
					tvHelp.setText (R.string.VerifPasos_4);
					break;
					
				case 5:
					tvHelp.setText (R.string.VerifPasos_5);
					break;
					
				case 6:
					tvHelp.setText (R.string.VerifPasos_6);
					break;
					
				case 7:
					tvHelp.setText (R.string.VerifPasos_7);
					break;
					
				case 8:
					tvHelp.setText (R.string.VerifPasos_8);
					break;
					
				case 9:
					tvHelp.setText (R.string.VerifPasos_9);
					break;
					
				case 10:
					tvHelp.setText (R.string.VerifPasos_10);
					break;
				}
				
		}
		else if (activitys.equals("VerificDirecta"))
			tvHelp.setText(R.string.VerificDirecta);
		else if (activitys.equals("MenuReclut"))
				tvHelp.setText(R.string.MenuReclut);
		else if (activitys.equals("Menu"))
			tvHelp.setText(R.string.Menu);
		else if (activitys.equals("UsuarioData"))
			tvHelp.setText(R.string.UsuarioData);

		
	}

	

	
	private void getActivity()
	{
		Bundle gotBasket=getIntent().getExtras();
		// Menu and MenuReclut send only ActivityFrom, so getInt returns 0 here, and SetHelp never
		// reads that 0 for their branches.
		Activity=gotBasket.getString("ActivityFrom"); //dice de la actividad q venimos
		contPaso=gotBasket.getInt("contPaso"); //dice en q paso estamos
		
	
	}
}
