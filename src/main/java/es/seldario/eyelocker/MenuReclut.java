/*
 * Manages the list of subjects to enrol. Two parallel lists are kept, the subject IDs and a "true"
 * or "false" flag per subject, and they are stored in the private files path_list and path_check
 * as runs of writeUTF records. On create both files are read back; the IDs fill a multiple-choice
 * ListView and the flags set its checkmarks. Tapping an unflagged subject opens UsuariosData for
 * it. With the delete checkbox ticked, a confirm dialog removes the subject from both lists,
 * empties a file named after it and rewrites both list files.
 */
package es.seldario.eyelocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class MenuReclut extends Activity implements View.OnClickListener, View.OnKeyListener{

	Button bAñadirSuj, bHelp;
	EditText etSujetoNuevo;
	ListView listUsers;
	CheckBox chckboxDeleteData;
	ArrayAdapter<String> aaList;
	/**
	 * Parallel lists: index i in both refers to the same subject, so every add or remove changes
	 * both. The checkmark loops read Lista_ID_Checked at each index of Lista_ID_Sujetos, so it
	 * must be at least as long.
	 */
	ArrayList<String> Lista_ID_Sujetos, Lista_ID_Checked;
	String fileNameID = "path_list";
	String checkPath = "path_check";
	byte[] datos_list = null; //array q contiene el listaID
	byte[] datos_check = null; //array q contiene el listaID checked
	/**
	 * Position of the subject last sent to UsuariosData, passed along as "Pos_ID".
	 */
	int Pos_ID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                                   WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    setContentView(R.layout.menureclut);
	    Toast.makeText(getApplicationContext(), R.string.For_security, Toast.LENGTH_LONG).show();

	    initialize_android();

	}

	private void initialize_android() {
		
		chckboxDeleteData=(CheckBox)findViewById(R.id.chcbxBorrarUsuario);
		listUsers=(ListView)findViewById(R.id.lstUsers);
		bAñadirSuj=(Button)findViewById(R.id.bAdrSuj);
		etSujetoNuevo=(EditText)findViewById(R.id.etSujNu);
		bHelp=(Button)findViewById(R.id.bHelp);
		
		Lista_ID_Sujetos=new ArrayList<String>();
		Lista_ID_Checked=new ArrayList<String>();
		
		// The adapter wraps Lista_ID_Sujetos itself, so the list shows changes once
		// notifyDataSetChanged runs.
		aaList=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked, Lista_ID_Sujetos);
		listUsers.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listUsers.setAdapter(aaList);
	
		// readFile returns null for a missing or empty file, so on first run both lists start
		// empty.
		String dataString=readFile(fileNameID);
		
		if (dataString!=null)
		{
			//LISTA USERS
			byte[] dataArray=dataString.getBytes(Charset.forName("ISO-8859-1"));
			Lista_ID_Sujetos.addAll(readFromArrayDataToListArray(dataArray));
			aaList.notifyDataSetChanged();
		}
		
		String datacheckString=readFile(checkPath);
		
		if (datacheckString!=null)
		{
			//CHECKED LIST
			byte[] dataArraycheck=datacheckString.getBytes(Charset.forName("ISO-8859-1"));
			Lista_ID_Checked.addAll(readFromArrayDataToListArray(dataArraycheck));
		}
		
		// A checkmark marks a subject whose flag is "true", not a selection made by the user.
		for (int i=0;i<Lista_ID_Sujetos.size();i++)
		{
			if (Lista_ID_Checked.get(i).equals("true"))
				listUsers.setItemChecked(i, true);
			else listUsers.setItemChecked(i, false);
		}
		

		
		bHelp.setOnClickListener(this);
		bAñadirSuj.setOnClickListener(this);
		etSujetoNuevo.setOnKeyListener(this);
		
		listUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
			
				// The subject's ID text doubles as the name of its private file, which is emptied
				// on delete.
				final String filePath=((TextView)view).getText().toString();
				final String result=Lista_ID_Checked.get(position);
			
				if (!chckboxDeleteData.isChecked())
				{						
					// Only a subject still flagged "false" opens UsuariosData; a "true" flag shows
					// the Already_saved toast instead.
					if (result.equals("false"))
					{
						String NombreID = ((TextView) view).getText().toString();
						Intent UserData=new Intent(MenuReclut.this,UsuariosData.class);
						UserData.putExtra("UserID", NombreID);
						Pos_ID=position;
						UserData.putExtra("Pos_ID", Pos_ID);
						// onActivityResult reloads the flags whatever the result code is.
						startActivityForResult(UserData,0);
					}
					else Toast.makeText(getApplicationContext(),((TextView)view).getText()+" "+getString(R.string.Already_saved),Toast.LENGTH_LONG).show();
				}
				else
				{ //Eliminar items
					
					// Delete mode: the final copies of the text and the position are captured for
					// the dialog's listener, which runs later.
					AlertDialog.Builder adb = new AlertDialog.Builder(MenuReclut.this);			
					final CharSequence elim=((TextView)view).getText();
					
					adb.setTitle(R.string.Delete_subject);
					adb.setMessage(getString(R.string.Are_you_sure)+" "+((TextView)view).getText());
					final int positionToRemove=position;
					   
					// Cancel only closes the dialog; neither list nor any file changes.
					adb.setNegativeButton(R.string.Cancel, null);
                    adb.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    	
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
           
                            	// The same index is removed from both lists before they are
                            	// serialised, which keeps them aligned.
                            	Lista_ID_Sujetos.remove(positionToRemove);
                            	Toast.makeText(getApplicationContext(), elim+" "+getString(R.string.Removed),Toast.LENGTH_SHORT).show();
                                aaList.notifyDataSetChanged();
                                
                                // Truncates the subject's file to zero bytes; the file itself
                                // stays.
                                DeleteFile(filePath);
                                
	                            Lista_ID_Checked.remove(positionToRemove);
	                            datos_list=writeArraylistToByteArray(Lista_ID_Sujetos); //array con nueva lista sin el ID eliminado
	                            saveToFile(datos_list,fileNameID); //actualizar fichero lista ID
	                            datos_check=writeArraylistToByteArray(Lista_ID_Checked);
	                            saveToFile(datos_check,checkPath);
	                            // The items after the removed one moved up, so the checkmarks follow them.
	                            for (int i=0;i<Lista_ID_Sujetos.size();i++)
	                            	listUsers.setItemChecked(i, Lista_ID_Checked.get(i).equals("true"));
                            }
						});
                    adb.show();	
                    
				}
				
				// Runs right after the tap, before the dialog is answered or UsuariosData returns.
				// A tap in multiple-choice mode toggles the item's checkmark, so this restores the
				// marks from the flags.
				for (int i=0;i<Lista_ID_Sujetos.size();i++)
				{
					if (Lista_ID_Checked.get(i).equals("true"))
						listUsers.setItemChecked(i, true);
					else listUsers.setItemChecked(i, false);
				}
				
			}
		});
		
		

	}
	
	/**
	 * Opening with MODE_PRIVATE and no append flag truncates the named file, which is left empty.
	 * Any exception is only printed.
	 */
	public void DeleteFile(String fileNames) {
	
		try 
        {
		  FileOutputStream fOut = openFileOutput(fileNames,MODE_PRIVATE);
		  fOut.write(new byte[0]);
		  fOut.close();			
         }
	    catch (Exception e) 
        {
		  e.printStackTrace();
        }
	}

	/**
	 * Reads writeUTF records until no bytes remain; each record is a two-byte length and then the
	 * encoded text, so "ab" takes 4 bytes. If the last record is cut short, readUTF throws, the
	 * exception is printed and the records read so far are returned.
	 */
	private ArrayList<String> readFromArrayDataToListArray(byte[] dataArray) {
		ArrayList<String> Lista_IDS = new ArrayList<String>();
		ByteArrayInputStream bais = new ByteArrayInputStream(dataArray);
		DataInputStream in = new DataInputStream(bais);
		try {
			while (in.available() > 0) {
				String element = in.readUTF();
				Lista_IDS.add(element);
			}
			return Lista_IDS;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Lista_IDS;
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// UsuariosData may have set this subject's flag to "true" in path_check.
		super.onActivityResult(requestCode, resultCode, data);
		// UsuariosData may have set the subject's flag to "true" in path_check, so the flags are
		// reloaded before the next add or delete rewrites that file.
		String datacheckString=readFile(checkPath);
		// If path_check is missing or empty, the flags in memory are kept as they are.
		if (datacheckString!=null)
		{
			Lista_ID_Checked.clear();
			Lista_ID_Checked.addAll(readFromArrayDataToListArray(datacheckString.getBytes(Charset.forName("ISO-8859-1"))));
		}
		for (int i=0;i<Lista_ID_Sujetos.size();i++)
			listUsers.setItemChecked(i, Lista_ID_Checked.get(i).equals("true"));
	}

	
	private void addUser(String User) {
		// Empty text is ignored. Text is not trimmed, so " " is added, and an ID already in the
		// list is added again.
		if (User.length() >0)
		{
			Lista_ID_Sujetos.add(User);
			aaList.notifyDataSetChanged();
			etSujetoNuevo.setText("");
			
			// A new subject starts unflagged, so tapping it opens UsuariosData.
			Lista_ID_Checked.add("false");
		}
	}


	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Returning false leaves every key event to the EditText's own handling.
		return false;
	}

	@Override
	public void onClick(View v) {
	
		// Compares object references with the button fields, not view ids.
		if (v==bAñadirSuj)
		{			
			addUser(etSujetoNuevo.getText().toString());
			// Both files are rewritten even when addUser ignored empty text, and then they get the
			// same bytes again.
			datos_list=writeArraylistToByteArray(Lista_ID_Sujetos); //escribe en dataArray el nuevo user
			datos_check=writeArraylistToByteArray(Lista_ID_Checked);
			saveToFile(datos_list,fileNameID); //guardar archivo, ID de usuario
			saveToFile(datos_check,checkPath); //guardar archivo, ID checked

		}
		else if (v==bHelp)
		{
			Intent help=new Intent(this,Help.class);
			String Actividad="MenuReclut";
			help.putExtra("ActivityFrom", Actividad);
			startActivity(help);
		}
			
	}
	
	
	/**
	 * If an element encodes to more than 65535 bytes, writeUTF throws UTFDataFormatException; it
	 * is printed and the element is left out while the rest are still written.
	 */
	private byte[] writeArraylistToByteArray(ArrayList<String> lista_ID) {	
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		for ( String element : lista_ID) {
			try {
				out.writeUTF(element);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return baos.toByteArray();
	}
	
	
	/**
	 * MODE_PRIVATE without the append flag replaces the file's whole content, so each call stores
	 * the complete current list.
	 */
	private void saveToFile(byte[] datos,String FilePath) {	
		try 
        {
		  FileOutputStream fOut = openFileOutput(FilePath,MODE_PRIVATE);
		  fOut.write(datos); //escribir nuevo array contenido
		  
		  fOut.close();			
         }
	    catch (Exception e) 
        {
		  e.printStackTrace();
        }
	}
	

	    /**
	     * Returns the whole file with each byte as one ISO-8859-1 char, so getBytes with the same
	     * charset gives the stored bytes back, or null when the file is missing or empty.
	     */
	    public String readFile(String fileName) {
	    	
			String dataget = null;
	        try {
	            BufferedReader input = new BufferedReader(new InputStreamReader(openFileInput(fileName), Charset.forName("ISO-8859-1")));
	            StringBuilder text = new StringBuilder();
	            for (int c = input.read(); c != -1; c = input.read())
	            	text.append((char) c);
	            // An empty file gives null, the same as a missing one.
	            if (text.length() > 0)
	            	dataget = text.toString();
				input.close();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }

	        return dataget;
	    }
}
