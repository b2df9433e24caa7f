/*
 * Lets the user pick an eye image from the gallery or camera for the ID passed in by the launching
 * intent, previews it, and hands it to one of two verification screens. onCreate finds the views
 * in initialize and then shows the ID. The picker intents started in onClick return through
 * onActivityResult, which sets the shared bmOjo bitmap. The verify button goes on only once bmOjo
 * is set: it encodes the bitmap as PNG, writes it to a private file and starts VerificDirecta or
 * VerificPasos according to the checkbox.
 */
package es.seldario.eyelocker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MenuVerific extends Activity implements OnClickListener{
	
	/**
	 * Request codes that let onActivityResult tell a gallery result from a camera result.
	 */
	private static final int SELECT_IMAGE = 0;
	private static final int CAMERA_IMAGE = 1;
	Button bSFolder, bVerificar,bSCamara;
	TextView tvNomFich;
	CheckBox cbPasos;
	Intent Gallery,TakePhoto,VerifDir, VerifPasos;
	String FilePath,UserID;
	
	byte[] arrayOjo;
	/**
	 * Stays null until a picked or captured image decodes, and onClick checks it before verifying;
	 * a cancelled later pick leaves the previous image in place.
	 */
	Bitmap bmOjo = null;
	ImageView ivPrevio;
	Uri SelectImag;
	Bundle fieldresults; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so the no-title and full-screen
		// setup comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.menuverific);
		// initialize must run before getUserID, which writes into the tvNomFich view found there.
		initialize();
		
		getUserID();

	}
	
	
	
	private void getUserID() {
		
		// Expects the launching intent to carry the "UserID" extra, as SelectUserVerif sets it.
		UserID = getIntent().getExtras().getString("UserID");		
		tvNomFich.setText("ID: "+UserID);		
	}



	private void initialize() {
		
		bSFolder = (Button)findViewById(R.id.bFolder);
		bVerificar = (Button)findViewById(R.id.bVerif);
		ivPrevio = (ImageView)findViewById(R.id.ivMenuOjo);
		tvNomFich = (TextView)findViewById(R.id.tvNomFich);
		cbPasos =(CheckBox)findViewById(R.id.cbPasoProc);
		bSCamara = (Button)findViewById(R.id.bCamara);
 	
		 
		bVerificar.setOnClickListener(this);
		 bSFolder.setOnClickListener(this);
		 bSCamara.setOnClickListener(this);
		
	}
	//----------------------------------------------------------------------------
	//-----------------------------MENU---------------------------------------
	
	public boolean onCreateOptionsMenu (Menu menu){				
		getMenuInflater().inflate(R.menu.prefmenu, menu);			
		return true;		
	}
	
	public boolean onOptionsItemSelected (MenuItem op){
		Intent i,p;
		switch(op.getItemId()){	 	
		 
		 case R.id.aboutUs:			 
			 i = new Intent ("es.seldario.eyelocker.ABOUT");
			 startActivity(i);
			 break;
		 case R.id.preferences:
			 p = new Intent("es.seldario.eyelocker.PREFS");
			 startActivity(p);
			 break;
		 case R.id.exit:
			 finish();
			 break;
		 }
		 return false;		
	}
	
	public void onClick (View pressed){
		switch (pressed.getId()){
	
		case R.id.bFolder:
			Gallery = new Intent (Intent.ACTION_GET_CONTENT);			
			Gallery.setType ("image/*");
			
			startActivityForResult (Gallery, SELECT_IMAGE);
			break;
		case R.id.bCamara:
			TakePhoto = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult (TakePhoto, CAMERA_IMAGE);
			break;
		case R.id.bVerif:
				if (bmOjo!=null){
					
					// The PNG bytes go to the private file "ArrayOjo", as a photo can exceed what an
					// intent extra may carry. Both intents carry the ID, and the checkbox picks which
					// one starts. finish() drops this screen so Back does not return to it.
					arrayOjo = Bitmap_To_Array(bmOjo);
					VerifDir = new Intent (this, VerificDirecta.class);
					VerifPasos = new Intent (this, VerificPasos.class);
					
					try {
						FileOutputStream fOut = openFileOutput("ArrayOjo", MODE_PRIVATE);
						fOut.write(arrayOjo);
						fOut.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					VerifDir.putExtra("UserID",UserID);
					
					VerifPasos.putExtra("UserID",UserID);
					
					if (!cbPasos.isChecked()){
						startActivity(VerifDir);
						finish();
						
					}else {
					startActivity(VerifPasos);
					finish();
					}
					
						
			}else {
				Toast.makeText(getApplicationContext(), getString(R.string.No_capture)+ " "+ UserID, Toast.LENGTH_LONG).show();
			}
				
			break;
	
		
		
		
	}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode){
			case SELECT_IMAGE:
				if (resultCode==RESULT_OK){
					// The gallery returns a content Uri, which is resolved to a file path through
					// the MediaStore DATA column before decoding. Without a cursor or that column,
					// the image is read through the Uri itself.
					SelectImag = data.getData();
					String[] FilePathArray = {MediaStore.Images.Media.DATA};
					Cursor cursor = getContentResolver().query (SelectImag, FilePathArray,null,null,null);
					if (cursor!=null && cursor.moveToFirst() && cursor.getColumnIndex(FilePathArray[0])>=0){
					int ColumnIndex = cursor.getColumnIndex(FilePathArray[0]);
					FilePath = cursor.getString(ColumnIndex);
					
						// decodeFile gives null when the path can't be decoded, which clears the
						// preview and keeps the verify button from going on.
						bmOjo = BitmapFactory.decodeFile(FilePath);
					}else try {
						bmOjo = null;
						InputStream is = getContentResolver().openInputStream(SelectImag);
						bmOjo = BitmapFactory.decodeStream(is);
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The cursor is closed after either branch has read the image, since the Uri
					// fallback may also run with an open cursor.
					if (cursor!=null) cursor.close();
					

					ivPrevio.setImageBitmap(bmOjo);
					
				
					
				}
				break;
			case CAMERA_IMAGE:
				if (resultCode==RESULT_OK){
					// No output Uri is passed in the capture intent, so the camera app returns the
					// image as a Bitmap in the "data" extra.
					bmOjo = (Bitmap)data.getExtras().get("data");
					ivPrevio.setImageBitmap(bmOjo);
					
					
				}
				break;
			
		}
	}
	
	public byte[] Bitmap_To_Array(Bitmap Source){
		Bitmap bmOjo_aux = Source;
		byte [] ArrayOjo; 
		// The pixel count serves only as the stream's starting capacity; 640 by 480 gives 307200
		// bytes, and the stream grows if the PNG needs more.
		int size = (bmOjo_aux.getWidth()*bmOjo_aux.getHeight());
		
		ByteArrayOutputStream out = new ByteArrayOutputStream(size);
		
		
		// PNG is lossless, so the quality value of 100 has no effect and the verifier gets the
		// exact pixels.
		bmOjo_aux.compress(Bitmap.CompressFormat.PNG,100 , out);
		ArrayOjo = out.toByteArray();
		
		return ArrayOjo;
	}
}
