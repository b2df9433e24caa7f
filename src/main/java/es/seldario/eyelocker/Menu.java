/*
 * Main menu screen: three buttons and an options menu each open another screen or close this one.
 * The verification and enrolment buttons, and the preferences and about items, start screens by
 * custom action strings, which Android resolves through intent filters declaring those actions.
 * The help button starts Help directly and passes "Menu" as ActivityFrom. The exit item finishes
 * this screen.
 */
package es.seldario.eyelocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class Menu extends Activity implements View.OnClickListener{

	Button bVerifMenu, bReclutMenu, bHelp; //boton verif > selectuser	, boton recluta > menureclut
	/**
	 * A new Intent is made on each click, so these fields hold only the most recent one.
	 */
	Intent iSelectUserVerif, iMenuReclut;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 // Must come before setContentView, or Android throws.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);  
		 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                                   WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.menu);
	
		initialize();
	
	}

	private void initialize() {

		bVerifMenu=(Button)findViewById(R.id.bVerifMenu);
		bReclutMenu=(Button)findViewById(R.id.bReclutMenu);
		bHelp=(Button)findViewById(R.id.bHelp);
		
		// All three buttons share this activity's onClick, which picks the action by view id.
		bHelp.setOnClickListener(this);
		bReclutMenu.setOnClickListener(this);
		bVerifMenu.setOnClickListener(this);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
      //Infla el arxiu XML del menú d'opcions.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.prefmenu, menu);
      return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		    switch(item.getItemId()){
		        case R.id.preferences:
		            Intent p = new Intent("es.seldario.eyelocker.PREFS");
		            startActivity(p);
		            break;
		        case R.id.aboutUs:
		            Intent i = new Intent("es.seldario.eyelocker.ABOUT");
		            startActivity(i);
		            break;
		        case R.id.exit:
		            finish();
		            break;
		    }
		    return false;
		}

	@Override
	public void onClick(View pressed) {
		switch (pressed.getId())
		{
			case R.id.bVerifMenu:
				iSelectUserVerif=new Intent("es.seldario.eyelocker.SELECTUSERVERIF");
				startActivity(iSelectUserVerif);
			break;
			case R.id.bReclutMenu:
				iMenuReclut=new Intent("es.seldario.eyelocker.MENURECLUT");
				startActivity(iMenuReclut);
			break;
			case R.id.bHelp:
				// Help also reads "contPaso"; it is not sent, so Help gets 0, which its "Menu"
				// branch never reads.
				Intent help=new Intent(this,Help.class);
				String Actividad="Menu";
				help.putExtra("ActivityFrom", Actividad);
				startActivity(help);
				break;
			
		}
	
	}

}
