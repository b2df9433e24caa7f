/*
 * Lists the IDs whose stored flag is "true" and, on a tap, opens MenuVerific for the chosen ID.
 * initialize_android reads two private files, "path_list" with the IDs and "path_check" with one
 * flag per ID at the same position, each turned into a string list by readFile and
 * readFromArrayDataToListArray. Both lists are filtered together so that a position refers to the
 * same user in each, and the adapter shows Lista_IDs directly.
 */
package es.seldario.eyelocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class SelectUserVerif extends Activity  {

	
	ListView listUser;
	ArrayList<String> Lista_IDs,Lista_ID_Checked;
	ArrayAdapter<String> aaListIDs;
	
	byte[] datos_listID=null;
	
	String fileName = "path_list";
	String checkPath = "path_check";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.selectuserverif);
		
		initialize_android();
		Toast.makeText(getApplicationContext(), R.string.Subject_shown, Toast.LENGTH_SHORT).show();
		
	}

	private void initialize_android() {
	
		listUser = (ListView)findViewById(R.id.lstUser);
		
		Lista_ID_Checked = new ArrayList<String>();
		Lista_IDs = new ArrayList<String>();
		
		aaListIDs = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, Lista_IDs);
		listUser.setAdapter(aaListIDs);
		
		
			// readFile returns the whole file, or null when the file is missing or empty.
			String datacheckString = readFile(checkPath);

			if (datacheckString!=null){
			// ISO-8859-1 matches readFile, so the string turns back into the file's exact bytes
			// before parsing.
			byte [] dataArraycheck = datacheckString.getBytes(Charset.forName("ISO-8859-1"));
			Lista_ID_Checked.addAll(readFromArrayDataToListArray(dataArraycheck));
			}
		
		
			String dataString = readFile(fileName);
				if (dataString!=null){
					byte [] dataArray = dataString.getBytes(Charset.forName("ISO-8859-1"));
					Lista_IDs.addAll(readFromArrayDataToListArray(dataArray));
					aaListIDs.notifyDataSetChanged();
				}else {
					Toast.makeText(getApplicationContext(), R.string.No_recruited,Toast.LENGTH_SHORT).show();
					// finish() does not end this method; the code below still runs, with an empty
					// ID list.
					finish();
				}
			
			
			//Make un-checked users unavailable
			for (int i=Lista_IDs.size()-1;i>=0;i--){
				// Going from the end keeps each removal from shifting entries not yet visited.
				// With IDs A, B, C and flags true, false, true, B and its flag are removed,
				// leaving A and C. There must be at least as many flags as IDs.
				if (!(Lista_ID_Checked.get(i).equals("true"))){
					Lista_IDs.remove(i);
					Lista_ID_Checked.remove(i);
				}
			}
			
			listUser.setOnItemClickListener(new OnItemClickListener (){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// position indexes Lista_ID_Checked as well, because both lists were filtered
					// in step.
					if ((Lista_ID_Checked.get(position)).equals("true")){
					Toast.makeText(getApplicationContext(), getString(R.string.Selected_ID)+" "+((TextView) view).getText(), Toast.LENGTH_SHORT).show();
					String NombreID=((TextView) view).getText().toString();
					
					Intent MenuVerif = new Intent (SelectUserVerif.this, MenuVerific.class);
					
					MenuVerif.putExtra("UserID", NombreID);
					startActivity(MenuVerif);
					// Closing this list means Back from MenuVerific does not return to it.
					finish();
					
					}else{
						Toast.makeText(getApplicationContext(), getString(R.string.The_Subject)+" "+((TextView) view).getText()+" "+getString(R.string.Another_one), Toast.LENGTH_SHORT).show();
					}
				}
			
				
			});
	}		
	
	
	private ArrayList<String> readFromArrayDataToListArray(byte[] dataArray) {
			ArrayList<String> Lista_IDS = new ArrayList<String>();

			ByteArrayInputStream bais = new ByteArrayInputStream(dataArray);
			DataInputStream in = new DataInputStream(bais);
			try {
				// Each entry is a two-byte length followed by that many modified UTF-8 bytes, as
				// DataOutputStream.writeUTF writes them; bytes 00 03 61 62 63 give "abc". A
				// truncated last entry throws, and the entries read before it are still returned.
				while (in.available() > 0) {
					String element = in.readUTF();
					Lista_IDS.add(element);
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
			return Lista_IDS;

}
	private String readFile(String name) {
		
		String dataget = null;
		try {
			BufferedReader input = new BufferedReader(
					new InputStreamReader(openFileInput(name), Charset.forName("ISO-8859-1")));
				
			// Each byte becomes one char, so getBytes with the same charset gives the bytes back.
			StringBuilder text = new StringBuilder();
			for (int c = input.read(); c != -1; c = input.read())
				text.append((char) c);
			// Checking the length makes an empty file count as absent.
			if (text.length() > 0)
				dataget = text.toString();
			
			input.close();
			
			} catch (Exception e) {
			e.printStackTrace();
			
		}return dataget;
	}
}
