/*
 * Enrols one subject's iris from a gallery or camera picture: the user loads an image, runs a
 * quality check, extracts the iris data, then saves it. The check (ComprobCalidad) turns the
 * picture gray, downsamples it by escalado, picks the pupil among dark-blob candidates, fits the
 * iris circle by radial contrast, traces the eyelid edge with OpenCV Canny to zero parts of
 * mascara_imagen, and scores eleven pass/fail tests. Extraction unwraps the ring around the pupil
 * into a 512x67 strip, then derives a 256-byte sector mask and a 2048-byte code from eight 7x7
 * filters, passing data between steps through shared fields. The buttons share the state codes
 * ComprobError, ComprobGetIris and GetIrisData_OK, which enforce the order check, extract, save,
 * and every new image resets them. Saving writes the code and mask to private files named after
 * the subject ID and sets the subject's entry to "true" in a shared check file.
 */
package es.seldario.eyelocker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class UsuariosData extends Activity implements View.OnClickListener{

	static {
		// OpenCV's native library must be loaded before the first Mat is made.
		OpenCVLoader.initDebug();
	}
	
	/**
	 * Subject identifier taken from the launching Intent; it labels the screen, is appended to
	 * every Toast, and prefixes both output file names.
	 */
	String UserID;

	String FilePathUser;
	/**
	 * Private file names built in getdataId as UserID plus "_code" and "_mask", so each subject
	 * gets its own pair of files.
	 */
	String FilePath_Code_UserID;
	String FilePath_Mask_UserID;

	Intent GalleryUser;
	Intent TakePhotoUser;

	Button bSave;
	Button bGetIrisData;
	Button bFolderUser;
	Button bCamaraUser;
	Button bCalidad;
	Button bHelp;
	
	TextView tvIDName;
	
	ImageView ivImagePreview;

	Uri SelectImagUser;

	/**
	 * Request codes that let onActivityResult tell a gallery pick from a camera capture.
	 */
	private static final int SELECT_IMAGE = 0;
	private static final int CAMERA_IMAGE = 1;
	
	/**
	 * Downsampling step between OjoGrande and OjoPeq, never below 1; a small-image coordinate
	 * times escalado gives the full-image coordinate, and dividing by it goes back.
	 */
	int escalado;
	public int radioPupila;
	public int radioIris;
	public int centroPupilaI;
	public int centroPupilaJ;
	public int centroIrisI;
	public int centroIrisJ;
	public int contraste_iris_pupila;
	public int contraste_iris_esclerotica;
	/**
	 * One byte per full-image pixel: Iris_Open sets every byte to 1, buscaParpados writes 0 past
	 * the traced eyelid edge inside the iris, and normalizarIris samples it into
	 * mascara_cartesianas.
	 */
	public byte[] mascara_imagen;

	/**
	 * Latest Filtrar output, 512 angle columns by 64 radius rows; each ProcesarIrisFiltrado call
	 * overwrites it before reading it.
	 */
	double [][] imagen_filtrada;
	double [][] filtroG_o1;
	double [][] filtroG_o2;
	double [][] filtroG_o3;
	double [][] filtroG_o4;
	/**
	 * The 7x7 window reaches 3 cells on each side of an output cell, which the 16-column and 7-row
	 * padding of imagen_cartesianas_ext leaves room for.
	 */
	public static final int num_pixels_x=7;
	public static final int num_pixels_y=7;
	/**
	 * The 64 filtered rows split into 8 bands of 8 rows and the 512 columns into 32 sectors of 16
	 * columns, giving 256 sectors for both the mask and the code.
	 */
	public static final int numCoronas=8;
	public static final int numEscalas=2;
	public static final int numOrientaciones=4;
	public static final int numSectores_corona=32; 
	/**
	 * The unwrapped strip is 512 angle columns by 67 radius rows; the extended copy adds 16
	 * columns on each side (544) and 7 rows only at the inner, pupil-side edge (74).
	 */
	public static final int imagen_width=512;
	public static final int imagen_height=67;
	public static final int imagen_width_ext=544;
	public static final int imagen_height_ext=74;
	public static final int ext_horiz=16;
	public static final int ext_vert=7;
	/**
	 * 2048 is 256 sectors times 8 bits per sector; each code byte stores a single bit value, 0 or
	 * 1.
	 */
	public static final int LONG_VECTOR=2048;	
	public static final int numSectores=numCoronas*numSectores_corona; 
	public static final int numBits_sector=8;
	/**
	 * Frequency of the sine factor in GaborFilter's computed kernels, which only the 45° and 135°
	 * orientations use.
	 */
	public static final float freq=10f;
	/**
	 * Filled by normalizarIris: the strip indexed [angle][radius], its padded copy for filtering,
	 * and the validity byte sampled for each strip cell.
	 */
	double[][] imagen_cartesianas;
	double[][] imagen_cartesianas_ext;
	byte[][] mascara_cartesianas;

	/**
	 * Private file holding one serialized string per enrolled subject; the entry at Pos_ID is set
	 * to "true" once this subject's data is saved.
	 */
	String checkPath ="path_check";
	
	byte[] Caract_Mask_UserID;
	byte[] Caract_Code_UserID;
		
	String line;
	String eol= System.getProperty("line.separator");
	
	ArrayList<String> Lista_ID_Checked;
	
	
	/**
	 * Index of this subject's entry in the check list, read from the launching Intent.
	 */
	int Pos_ID;
	int All_OK = 0;
	int GetIrisData_OK = 5;
	/**
	 * Filtrar clears this to 0 when it is given an orientation outside 1 to 4.
	 */
	int ERROR_ORIENTAT_FILTRAR=13;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.usuariosdata);
		// The layout must be set before initialize_android looks up views, and tvIDName must exist
		// before getdataId writes the ID into it.
		initialize_android();

		getdataId();
	}

	private void initialize_android() {
		bSave = (Button) findViewById(R.id.bSave);
		bGetIrisData = (Button) findViewById(R.id.bGetIrisData);
		bFolderUser = (Button) findViewById(R.id.bFolderUser);
		bCamaraUser = (Button) findViewById(R.id.bCamaraUser);
		bCalidad = (Button) findViewById(R.id.bCalidad);
		ivImagePreview = (ImageView) findViewById(R.id.ivPrevioUser);
		tvIDName = (TextView) findViewById(R.id.tvName);
		bHelp = (Button) findViewById(R.id.bHelp);
		
		Lista_ID_Checked = new ArrayList<String>();

		// Every button shares onClick, which dispatches on the view id.
		bHelp.setOnClickListener(this);
		bSave.setOnClickListener(this);
		bGetIrisData.setOnClickListener(this);
		bFolderUser.setOnClickListener(this);
		bCamaraUser.setOnClickListener(this);
		bCalidad.setOnClickListener(this);

	}
	
	/**
	 * Quality flags, each 0 or 1, written by CalidadPost; the first eleven are summed into
	 * contError and all twelve are packed in a fixed order by setArrayErrores.
	 */
	int error_Sharpness;
	int error_Image_Scale_H_Left;
	int error_Image_Scale_H_Right;
	int error_Image_Scale_V_Up;
	int error_Image_Scale_V_Down;
	int error_Contrast_Pupila;
	int error_Contrast_Iris;
	int error_Gray_Scale_Density;
	int error_Pupil_Iris_Ratio;
	int error_Iris_Size;
	int error_Eccentric;
	int error_Fraude = 0;
	
	/**
	 * contError counts the failed tests of the current image and is reset to 0 whenever a new
	 * image arrives.
	 */
	int ComprobError = 5;
	int ComprobGetIris = 5;
	int contError = 0;
	
	byte[] ArrayErrores = null;
	
	/**
	 * OjoGrande holds the full-size gray image and OjoPeq its downsampled copy used by the pupil
	 * and coarse iris searches; OjoGrandeaux gets a buffer of the same size in Iris_Open.
	 */
	OjoG OjoGrande = new OjoG();
	OjoG OjoGrandeaux = new OjoG();
	OjoP OjoPeq = new OjoP();
	OjoS OjoROI = new OjoS();
	/**
	 * Pupil candidates from crearCandidato. MapaCandidatos is indexed [x][y] over OjoPeq and marks
	 * pixels inside accepted candidate boxes, so buscarCandidatos does not start another candidate
	 * there.
	 */
	List<CandidatosStruct> Lista_candidatos;
	public boolean MapaCandidatos [][];
	/**
	 * Gray-level counts of OjoPeq from Histograma. HistogramaParte returns its counts in a new
	 * array but overwrites max_histograma, min_histograma and num_puntos, so those fields describe
	 * the last region measured.
	 */
	int [] histograma = new int[256];
	CandidatosStruct candidato = new CandidatosStruct();
	int max_histograma;
	int min_histograma;
	int num_puntos;
	
	public  double sharpness;
	public int energiaMedia;
	public int UMBRAL_SHARPNESS = 65;
	
	/**
	 * Gray range of the full-size image, set by Histograma_Imagen for Gray_Scale_Density.
	 */
	int max_histograma_g;
	int min_histograma_g;
	
	/**
	 * Iris code rebuilt in place by each ExtraerCaracteristicas call; the array it returns is this
	 * field itself.
	 */
	public byte [] feature_vector_G = new byte[LONG_VECTOR];
	
	public static final int UMBRAL_DENSIDAD = 128;
	public static final int ERROR_SHARPNESS = 1;
	
	public static final double M_PI = 3.14159265358979323846;
	public static final double M_PI_2 = 1.57079632679489661923;
    public static final double M_PI_4 = 0.785398163397448309616;
    
    public static final double INCR_ANG = 0.1;
	
	/**
	 * Sharpness maps its sum v to 100*v²/(v²+VALOR_FOCUS²), so a v equal to this constant scores
	 * exactly 50.
	 */
	public static final int VALOR_FOCUS=300000000;
	public static final int UMBRAL_FRAUDE_FFT=300000000;
	
	/**
	 * Return codes of the individual tests; CalidadPost turns each into a 0/1 flag, and only the
	 * flags reach LogError.
	 */
	public static final int ERROR_IMAGE_SCALE_H_LEFT=2;
	public static final int ERROR_IMAGE_SCALE_H_RIGHT=3;
	public static final int ERROR_IMAGE_SCALE_V_UP=4;
	public static final int ERROR_IMAGE_SCALE_V_DOWN=5;
	/**
	 * Required free margins between the iris circle and the frame, as fractions of the iris
	 * radius: 0.6 left and right, 0.4 top and bottom.
	 */
	public static final double DIST_H=0.6;
	public static final double DIST_V=0.4;
	public static final int ERROR_CONTRASTE_PUPILA=6;
	/**
	 * Contrast reads 20 pixels across each boundary and needs their max-min range to reach 30.
	 */
	public static final int FRONTERA_P=20;
	public static final int UMBRAL_DIF_P=30;
	public static final int ERROR_CONTRASTE_IRIS=7;
	public static final int FRONTERA_I=20;
	public static final int UMBRAL_DIF_I=30;
	public static final int ERROR_GRAY_SCALE=8;
	public static final int ERROR_IRIS_SIZE=9;
	public static final int ERROR_PUPIL_IRIS_RATIO=10;
	public static final int ERROR_CENTER_DIST=11;
	public static final int ERROR_NO_IMAGE=14;
	public static final int ERROR_FRAUDE_FFT=12;
	
	Bitmap bmOjo = null;			
	Bitmap bmOjoContorno = null;			
	/**
	 * The iris diameter must reach 100 pixels, the pupil/iris diameter ratio must not exceed 0.6,
	 * and the two centres may be at most 15.5 pixels apart.
	 */
	public static final int UMBRAL_IRIS_MAX=200;
	public static final int UMBRAL_IRIS_MIN=100;
	  public static final double UMBRAL_RATIO_IRIS=0.6;
	  public static final double UMBRAL_DIST_CENTROS=15.5;
	  public static final double LIM_CONTRASTE_FLASH=128;
	  public static final double LIM_SALTO_FLASH=240;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bHelp:
			Intent help = new Intent(UsuariosData.this,Help.class);
			String Actividad = "UsuarioData";
			
			// The extra names this screen for the Help activity.
			help.putExtra("ActivityFrom", Actividad);
			
			startActivity(help);
			break;
		case R.id.bFolderUser:
			
			// ACTION_GET_CONTENT with an image MIME type lets the user pick from any image
			// provider; the choice returns to onActivityResult under SELECT_IMAGE.
			GalleryUser = new Intent(Intent.ACTION_GET_CONTENT);
			
			GalleryUser.setType("image/*");		
			
			startActivityForResult(GalleryUser, SELECT_IMAGE);

			break;
		case R.id.bCamaraUser:

			// No output Uri is passed, so the camera app returns only a small preview bitmap in
			// the result's "data" extra, and that bitmap becomes bmOjo.
			TakePhotoUser = new Intent("android.media.action.IMAGE_CAPTURE");

			startActivityForResult(TakePhotoUser, CAMERA_IMAGE);

			break;
			
		case R.id.bGetIrisData:
			// State codes: ComprobGetIris 5 = not attempted, 0 = attempted. GetIrisData_OK 5 =
			// none, 0 = success, 1 = failure. ComprobError 5 = unchecked, 0 = passed, 1 = failed.
			// A new image sets ComprobGetIris and GetIrisData_OK back to 5, so extraction runs
			// once per image.
			if(ComprobGetIris == 5){
				if (bmOjo != null){
					// Extraction uses the circles and the mask that ComprobCalidad left in the
					// fields, so it is allowed only after the check has passed.
					if(ComprobError == 0){
						
						int p = 0;
						
						// normalizarIris must run first: calcularMascara and
						// ExtraerCaracteristicas both read the strip, its padded copy and its
						// mask, which it leaves in the fields.
						p = normalizarIris();
						if(p ==0){
							Caract_Mask_UserID= calcularMascara();
							Caract_Code_UserID=ExtraerCaracteristicas();
						}
						else{
						Toast.makeText(getApplicationContext(), getString(R.string.No_Normalizar_Iris) + " " + UserID, Toast.LENGTH_LONG).show();
							
						}	
							
						// Caract_Code_UserID refers to feature_vector_G itself, so the bytes saved
						// later are whatever that field holds at save time.
						if((Caract_Code_UserID != null) && (Caract_Mask_UserID != null)){
							GetIrisData_OK = 0;
							ComprobGetIris = 0;
					
							Toast.makeText(getApplicationContext(), getString(R.string.Capture_Caract) + " " + UserID, Toast.LENGTH_LONG).show();
							bGetIrisData.setBackgroundResource(R.drawable.afirmativo_tick);
							bGetIrisData.setText("");
							
						}
						else{
							GetIrisData_OK = 1;
							ComprobGetIris = 0;
							Toast.makeText(getApplicationContext(), getString(R.string.A_ocurrido_error) +" "+UserID+" "+ getString(R.string.Please), Toast.LENGTH_LONG).show();
							bGetIrisData.setBackgroundResource(R.drawable.negativo_aspa);
							bGetIrisData.setText("");
						}
						
					}
					else if(ComprobError == 5){
						Toast.makeText(getApplicationContext(),  getString(R.string.Pass_first)+" " + UserID, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(getApplicationContext(),  getString(R.string.Capture_of)+" " + UserID + " " + getString(R.string.Error_Quality), Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(getApplicationContext(),  getString(R.string.No_image_taken)+" " + UserID, Toast.LENGTH_SHORT).show();
			}
			else if((ComprobGetIris == 0) && (GetIrisData_OK == 0)){
				Toast.makeText(getApplicationContext(),  getString(R.string.Necesary_data)+" " + UserID+" "+ getString(R.string.Sido_tomados), Toast.LENGTH_SHORT).show();
			}
			else if((ComprobGetIris == 0) && (GetIrisData_OK == 1)){
				Toast.makeText(getApplicationContext(),  getString(R.string.No_sacar_data)+" " + UserID+" "+ getString(R.string.Another_foto), Toast.LENGTH_SHORT).show();
			}
			break;
			
		case R.id.bCalidad:
			
			if(bmOjo != null){
				// The check runs at most once per image; after a failure, pressing again opens
				// LogError with the count and the twelve flag bytes instead of re-running the
				// check.
				if(ComprobError == 5){
					ComprobError = ComprobCalidad();
					if (ComprobError == 1){
						 bCalidad.setBackgroundResource(R.drawable.negativo_aspa);
						 // contError selects between the singular message and the one that states
						 // the number of failed tests.
						 if(contError  == 1)
							 Toast.makeText(getApplicationContext(),  getString(R.string.Image_Taken)+" " + UserID +" "+ getString(R.string.Capture_error), Toast.LENGTH_LONG).show();
							
						 else
							 Toast.makeText(getApplicationContext(),  getString(R.string.Image_Taken)+" " + UserID + " " + getString(R.string.Contiene) + " " + contError+ " "+ getString(R.string.Error_capture), Toast.LENGTH_LONG).show();
						 
						 bCalidad.setText("");
						 }
					else{
						
						bCalidad.setBackgroundResource(R.drawable.afirmativo_tick);
						bCalidad.setText("");
						Toast.makeText(getApplicationContext(),  getString(R.string.Image_Taken)+" " + UserID + " "+ getString(R.string.Control_Quality), Toast.LENGTH_LONG).show();
					
					}
				}
				else if(ComprobError == 1){
					Intent logError = new Intent(UsuariosData.this,LogError.class);
					logError.putExtra("contError", contError);
					ArrayErrores = setArrayErrores();
					
					logError.putExtra("ArrayErrores", ArrayErrores);
					
					startActivity(logError);

				}else
					Toast.makeText(getApplicationContext(),  getString(R.string.Image_Taken)+" " + UserID + " "+ getString(R.string.Already_Checked), Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(getApplicationContext(),  getString(R.string.No_taken_image)+" " + UserID, Toast.LENGTH_SHORT).show();
			break;
		case R.id.bSave:
			// Saving needs a passed check, a loaded image and a successful extraction, which
			// Comprob_All_OK reports together as 0.
			All_OK = Comprob_All_OK();
			if(All_OK == 0){
				
				// A failed write leaves the subject unsaved, so its flag stays "false".
				if (!saveToFile_code(Caract_Code_UserID) | !saveToFile_mask(Caract_Mask_UserID)) {
					Toast.makeText(getApplicationContext(),  getString(R.string.No_carga_datos)+" " + UserID, Toast.LENGTH_LONG).show();
					break;
				}
				
				Toast.makeText(getApplicationContext(),  getString(R.string.Data_of)+" " + UserID + " "+ getString(R.string.Saved), Toast.LENGTH_LONG).show();
			
				// readFile returns only the file's first line, or null if it cannot be opened; its
				// bytes are decoded as writeUTF records and appended to the list.
				String datacheckString = readFile(checkPath);
				if(datacheckString != null){
					byte [] dataArraycheck = datacheckString.getBytes();
					Lista_ID_Checked.addAll(readFromArrayDataToListArray(dataArraycheck));
				}
				// set replaces an existing element, so the list loaded from the check file must
				// already hold an entry at Pos_ID.
				Lista_ID_Checked.set(Pos_ID, "true");
				byte[] datos_check = writeArraylistToByteArray(Lista_ID_Checked);
				// The whole list is serialized again and replaces the file's previous contents.
				saveToFile(datos_check, checkPath);
				
				// The screen closes only after the code, the mask and the check flag have all been
				// written.
				finish();
				
			}
			
			else if(GetIrisData_OK == 1){
				// The failure messages are tried in this order, so a failed extraction is reported
				// ahead of a missing image or a failed check.
				Toast.makeText(getApplicationContext(),  getString(R.string.No_extraer_caract)+" " + UserID, Toast.LENGTH_LONG).show();
			}
			else if(bmOjo == null){
				Toast.makeText(getApplicationContext(),  getString(R.string.No_carga_imagen)+" " + UserID, Toast.LENGTH_LONG).show();
			}
			else if(ComprobError == 1){
				Toast.makeText(getApplicationContext(),  getString(R.string.No_carga_datos)+" " + UserID +" "+ getString(R.string.Mientras_capt_error), Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(getApplicationContext(),  getString(R.string.No_data_of)+" " + UserID +" "+ getString(R.string.For_saved), Toast.LENGTH_LONG).show();
			break;
	
		}
		
	}

	/**
	 * MODE_PRIVATE truncates the file and rewrites it from the start; any exception is only
	 * logged, so the caller cannot tell that a write failed.
	 */
	private void saveToFile(byte[] datos, String FilePath) {
		try {
			FileOutputStream fOut = openFileOutput(FilePath,
			MODE_PRIVATE);
			fOut.write(datos);
			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Returns 0 only when all three preconditions for saving hold, else 1.
	 */
	private int Comprob_All_OK() {
		if( (ComprobError != 0)||(bmOjo == null)||(GetIrisData_OK != 0))
			return 1;
		else
			return 0;
	}
	
		/**
		 * The byte order is the contract with LogError: sharpness, left, right, top and bottom
		 * scale, pupil and iris contrast, gray density, pupil/iris ratio, iris size, eccentricity,
		 * then error_Fraude, twelve bytes in all.
		 */
		private byte[] setArrayErrores(){
			byte[] Array = { (byte) error_Sharpness,(byte) error_Image_Scale_H_Left,(byte) error_Image_Scale_H_Right,(byte) error_Image_Scale_V_Up,
					(byte) error_Image_Scale_V_Down, (byte) error_Contrast_Pupila, (byte) error_Contrast_Iris, (byte) error_Gray_Scale_Density,
					(byte) error_Pupil_Iris_Ratio, (byte) error_Iris_Size, (byte) error_Eccentric,
					(byte) error_Fraude};
			return Array;	
		}
	
	
	/**
	 * Each string goes through writeUTF as a two-byte length followed by its modified UTF-8 bytes,
	 * so readFromArrayDataToListArray can split the buffer back with readUTF; a string that fails
	 * to write is skipped.
	 */
	private byte[] writeArraylistToByteArray(
			ArrayList<String> pListaID) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		for (String element : pListaID) {
			try {
				out.writeUTF(element);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return baos.toByteArray();
	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any new image, from either source, resets both button faces and the three state codes to
		// 5, so the quality check and extraction must be redone; a cancelled pick changes nothing.
		switch (requestCode) {

		case SELECT_IMAGE:
			if (resultCode == RESULT_OK) {
				SelectImagUser = data.getData();
				String[] FilePathArray = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(SelectImagUser,
						FilePathArray, null, null, null);
				// Without a cursor or a DATA column, the image is read through the Uri itself.
				if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(FilePathArray[0]) >= 0) {
				int ColumnIndex = cursor.getColumnIndex(FilePathArray[0]);
				FilePathUser = cursor.getString(ColumnIndex);
				// decodeFile returns null for an unreadable file, which leaves bmOjo null and
				// makes the other buttons report that no image was loaded.
				bmOjo = BitmapFactory.decodeFile(FilePathUser);
				} else try {
					bmOjo = null;
					InputStream is = getContentResolver().openInputStream(SelectImagUser);
					bmOjo = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (cursor != null)
					cursor.close();
				ivImagePreview.setImageBitmap(bmOjo);
				// Resetting to 5 forces a new quality check and a new extraction for the new
				// image. contError and ArrayErrores belonged to the previous image.
				ComprobError = 5;
				 bGetIrisData.setBackgroundResource(android.R.drawable.btn_default);
				 bCalidad.setBackgroundResource(android.R.drawable.btn_default);
				 bCalidad.setText("Quality check");
				 bGetIrisData.setText("Iris offload");
				contError = 0;
				ArrayErrores=null;
				ComprobError = 5;
				ComprobGetIris = 5;
				GetIrisData_OK = 5;
			}

			break;

		case CAMERA_IMAGE:

			if (resultCode == RESULT_OK) {
				
				bmOjo = (Bitmap) data.getExtras().get("data");

				ivImagePreview.setImageBitmap(bmOjo);
				ComprobError = 5;
				 bGetIrisData.setBackgroundResource(android.R.drawable.btn_default);
				bCalidad.setBackgroundResource(android.R.drawable.btn_default);
				bCalidad.setText("Quality check");
				bGetIrisData.setText("Iris offload");
				contError = 0;
				ArrayErrores=null;
				ComprobError = 5;
				ComprobGetIris = 5;
				GetIrisData_OK = 5;
				
			}

			break;
		}

	}
	private boolean saveToFile_mask(byte[] data) {
		try {
			FileOutputStream fOut = openFileOutput(FilePath_Mask_UserID,
			MODE_PRIVATE);
			fOut.write(data);
			fOut.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	private boolean saveToFile_code(byte[] data) {
		try {
			FileOutputStream fOut = openFileOutput(FilePath_Code_UserID,
			MODE_PRIVATE);
			fOut.write(data);
			fOut.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Reads one line with the platform default charset; a missing file or read error is logged and
	 * gives null.
	 */
	public String readFile(String fileName) {
		String dataget = null;
		try {
			BufferedReader input = new BufferedReader(
					new InputStreamReader(openFileInput(fileName)));
			
			dataget = input.readLine();
			input.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataget;
	}
	/**
	 * Reads strings while bytes remain; a truncated or malformed record ends the loop, and the
	 * strings read before it are returned.
	 */
	private ArrayList<String> readFromArrayDataToListArray(
			byte[] dataArray) {
		ArrayList<String> Lista_IDS = new ArrayList<String>();
		ByteArrayInputStream bais = new ByteArrayInputStream(
				dataArray);
		DataInputStream in = new DataInputStream(
				bais);
		try {
			while (in.available() > 0) {
				String element = in.readUTF();
				Lista_IDS.add(element);
			}
			return Lista_IDS;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return Lista_IDS;
	}
	
	/**
	 * Both extras must be present: getExtras() is dereferenced without a check, and a missing
	 * Pos_ID reads as 0.
	 */
	private void getdataId(){
	UserID = getIntent().getExtras().getString("UserID");
	tvIDName.setText("ID: "+UserID);
	FilePath_Code_UserID = UserID + "_code";
	FilePath_Mask_UserID = UserID + "_mask";	
	Pos_ID = getIntent().getExtras().getInt("Pos_ID");
	}

		public int ComprobCalidad(){
					
					// Clears the circle fields and the image holders and makes a new candidate
					// list, so nothing from an earlier run carries over.
					InicializarIrisBiometrics();
					// bmOjo is replaced by its gray RGB_565 copy, so the colour picture is no
					// longer kept and the preview later shows the gray version.
					bmOjo = this.ConvertToGrayscale_Preciso(bmOjo);
					
					this.Iris_Open(bmOjo.getWidth(), bmOjo.getHeight());
					// The division is on ints: a width of 640 pixels gives 4, and anything
					// narrower than 150 gives 0, which is raised to 1.
					escalado = Round(OjoGrande.ancho / 150);
					if (escalado == 0)
						escalado = 1;
					// Resize must follow Iris_Open, since it reads OjoGrande; Histograma and the
					// searches after it read OjoPeq.
					this.Resize(escalado);
					this.quitarFondos();
					this.Histograma();
					// The pupil circle must be found first: ContornoExterior_nuevo searches for
					// the iris around it, and buscaParpados uses both circles.
					this.busquedaPupila();
					// Eyelids are traced only when the iris search returns 0; otherwise
					// mascara_imagen keeps every byte at 1.
					int respuesta = ContornoExterior_nuevo();
					if (respuesta == 0)	
						buscaParpados();
					
					bmOjoContorno = Bitmap.createBitmap(bmOjo.getWidth(),bmOjo.getHeight(), Bitmap.Config.RGB_565);
					bmOjoContorno=bmOjo;
					// PintaContornos_N draws into the bitmap it receives, and bmOjoContorno refers
					// to bmOjo, so bmOjo itself now carries the circles; the analysis that follows
					// reads OjoGrande.imagen, which was filled before drawing.
					bmOjoContorno = PintaContornos_N(bmOjoContorno);
					ivImagePreview.setImageBitmap(bmOjoContorno);
					
					this.CalidadPost();
					
					
					// error_Fraude is left out of the count, so it never affects the pass or fail
					// result.
					contError = error_Sharpness + error_Image_Scale_H_Left + error_Image_Scale_H_Right + 
							error_Image_Scale_V_Up + error_Image_Scale_V_Down + error_Contrast_Pupila +
							error_Contrast_Iris + error_Gray_Scale_Density + error_Pupil_Iris_Ratio +
							error_Iris_Size + error_Eccentric;
					
					if(contError == 0 )
						return 0;
					else
						return 1;
				}
				
				/**
				 * Image_Scale and Contrast return only their first failing case, so each repeated
				 * call gives the same answer: at most one scale side, and at most one of the two
				 * contrast flags, can be set.
				 */
				void CalidadPost(){
					if (Sharpness() == ERROR_SHARPNESS)
						error_Sharpness = 1;
					else
						error_Sharpness = 0;
					if (Image_Scale() == ERROR_IMAGE_SCALE_H_LEFT)
						error_Image_Scale_H_Left = 1;
					else
						error_Image_Scale_H_Left = 0;
					if (Image_Scale() == ERROR_IMAGE_SCALE_H_RIGHT)
						error_Image_Scale_H_Right = 1;
					else
						error_Image_Scale_H_Right = 0;
					if (Image_Scale() == ERROR_IMAGE_SCALE_V_UP)
						error_Image_Scale_V_Up = 1;
					else
						error_Image_Scale_V_Up = 0;
					if (Image_Scale() == ERROR_IMAGE_SCALE_V_DOWN)
						error_Image_Scale_V_Down = 1;
					else
						error_Image_Scale_V_Down = 0;
					if (Contrast() == ERROR_CONTRASTE_PUPILA)
						error_Contrast_Pupila = 1;
					else
						error_Contrast_Pupila = 0;
					if (Contrast() == ERROR_CONTRASTE_IRIS)
						error_Contrast_Iris = 1;
					else
						error_Contrast_Iris = 0;
					if (Gray_Scale_Density() == ERROR_GRAY_SCALE)
						error_Gray_Scale_Density = 1;
					else
						error_Gray_Scale_Density = 0;
					if (Pupil_Iris_Ratio() == ERROR_PUPIL_IRIS_RATIO)
						error_Pupil_Iris_Ratio = 1;
					else
						error_Pupil_Iris_Ratio = 0;
					if (Iris_Size() != 0)
						error_Iris_Size = 1;
					else
						error_Iris_Size = 0;
					if (Eccentric() != 0)
						error_Eccentric = 1;
					else
						error_Eccentric = 0;
				}
				
				/**
				 * Margins are measured from the iris circle to each frame edge in full-image
				 * pixels; e.g. radius 100 and centre column 150 leave 50 on the left, not above
				 * 60, so the left error is returned before any other side is tested.
				 */
				public int Image_Scale()
				{
				
					float dist_h_izq = centroIrisI - radioIris;
					float dist_v_arriba = centroIrisJ - radioIris;
					float dist_h_dcha = OjoGrande.ancho - (centroIrisI + radioIris );
					float dist_v_abajo = OjoGrande.alto - (centroIrisJ + radioIris);
					
					if (dist_h_izq <= (float)(radioIris * DIST_H))
					{
						return ERROR_IMAGE_SCALE_H_LEFT;
					}
					else if (dist_h_dcha <=(float)(radioIris * DIST_H))
					{
						return ERROR_IMAGE_SCALE_H_RIGHT;
					}
					else if (dist_v_arriba <=(float)(radioIris * DIST_V))
					{
						return ERROR_IMAGE_SCALE_V_UP;
					}
					else if (dist_v_abajo <=(float)(radioIris * DIST_V))
					{
						return ERROR_IMAGE_SCALE_V_DOWN;
					}
					else
					{
						return 0;
					}
					
				}
				
				// Compara el salto de intensidad en el borde izquierdo de pupila e iris
				public int Contrast()
				{
					
					int diferencia_pupila = 0;
					int diferencia_iris = 0;
					int max =0 ;
					int min = 0;
					int [] frontera_pupila = new int [FRONTERA_P];
					int [] frontera_iris= new int [FRONTERA_I];
					int k=0;
					
					// A span that would start before its row, as when no pupil was found, fails.
					if (centroPupilaI - radioPupila - FRONTERA_P/2 < 0)
						return ERROR_CONTRASTE_PUPILA;
					if (centroIrisI - radioIris - FRONTERA_I/2 < 0)
						return ERROR_CONTRASTE_IRIS;
					// The span runs from 10 pixels before to 9 after the left edge of the circle
					// on its centre row; e.g. pupil centre column 200 and radius 40 read columns
					// 150 to 169.
					for (int i = centroPupilaI - radioPupila - FRONTERA_P/2;i < centroPupilaI - radioPupila + FRONTERA_P/2;i++){
						frontera_pupila[k] = OjoGrande.imagen[centroPupilaJ*OjoGrande.ancho + i] & 0xff;
						k++;
					}
					k=0;
					for (int i = centroIrisI - radioIris - FRONTERA_I/2;i < centroIrisI - radioIris + FRONTERA_I/2;i++){
						frontera_iris[k] = OjoGrande.imagen[centroIrisJ*OjoGrande.ancho + i] & 0xff;
						k++;
					}
					max = frontera_pupila[0];
					min = frontera_pupila[0];
				    for (int i = 0; i< frontera_pupila.length; i++) {
				        if (frontera_pupila[i] > max) {
				            max =  frontera_pupila[i];
				        }
				        if (frontera_pupila[i] < min)
				        {
				            min =  frontera_pupila[i];
				        }
				    }
				    // The range is max minus min over the span; e.g. values from 20 to 45 give 25,
				    // below 30, so the pupil contrast error is returned without the iris being
				    // judged.
				    diferencia_pupila = max - min;
				    
				    max = frontera_iris[0];
					min = frontera_iris[0];
				    for (int i = 0; i< frontera_iris.length; i++) {
				        if (frontera_iris[i] > max) {
				            max =  frontera_iris[i];
				        }
				        if (frontera_iris[i] < min)
				        {
				            min =  frontera_iris[i];
				        }
				    }
				    diferencia_iris = max - min;
					    
					if (diferencia_pupila < UMBRAL_DIF_P)
					{
						return ERROR_CONTRASTE_PUPILA;
					}
					else if (diferencia_iris < UMBRAL_DIF_I)
					{
						return ERROR_CONTRASTE_IRIS;
					}
					else
					{
						return 0;
					}
					
				}
				
				/**
				 * Eight passes fill bit positions 0 to 7 of every sector: positions 0-3 use scale
				 * 4 at 0°, 45°, 90° and 135°, positions 4-7 scale 1 at the same angles. The scale
				 * only changes the 45° and 135° kernels, because 0° and 90° use fixed tables.
				 */
				public byte [] ExtraerCaracteristicas(){
					
					int e1_x = 4;
					int e1_y = 4;
					int e2_x = 1;
					int e2_y = 1;
					
					ProcesarIrisFiltrado(0,e1_x,e1_y,1);
					ProcesarIrisFiltrado(1,e1_x,e1_y,2);
					ProcesarIrisFiltrado(2,e1_x,e1_y,3);
					ProcesarIrisFiltrado(3,e1_x,e1_y,4);
					ProcesarIrisFiltrado(4,e2_x,e2_y,1);
					ProcesarIrisFiltrado(5,e2_x,e2_y,2);
					ProcesarIrisFiltrado(6,e2_x,e2_y,3);
					ProcesarIrisFiltrado(7,e2_x,e2_y,4);
					
				return feature_vector_G;
				}
				

				/**
				 * Every 4th pixel from 4 to the size minus 5 anchors an 8x8 block: its central 4x4
				 * pixels weigh 3 and the other 48 weigh -1, so the weights sum to zero and a flat
				 * block adds nothing. Each block result is squared and summed into valor.
				 */
				public int Sharpness()
				{
					 long valor = 0;
					 	            
					 for(int j = 4; j<OjoGrande.alto-4; j+=4)
			            {
			                for(int i = 4; i<OjoGrande.ancho-4; i+=4)
			                {
			                    valor += (long) Math.pow((3*((OjoGrande.imagen[(j-2)*OjoGrande.ancho + (i-2)]&0xff) + (OjoGrande.imagen[(j-2)*OjoGrande.ancho + (i-1)]&0xff) + (OjoGrande.imagen[(j-2)*OjoGrande.ancho + i]&0xff) + (OjoGrande.imagen[((j-2)*OjoGrande.ancho + (i+1))]&0xff)
			                                     +   (OjoGrande.imagen[(j-1)*OjoGrande.ancho + (i-2)]&0xff) + (OjoGrande.imagen[(j-1)*OjoGrande.ancho + (i-1)]&0xff) + (OjoGrande.imagen[(j-1)*OjoGrande.ancho + i]&0xff) + (OjoGrande.imagen[((j-1)*OjoGrande.ancho + (i+1))]&0xff)
			                                     +   (OjoGrande.imagen[j*OjoGrande.ancho + (i-2)]&0xff) + (OjoGrande.imagen[j*OjoGrande.ancho + (i-1)]&0xff) + (OjoGrande.imagen[j*OjoGrande.ancho + i]&0xff) + (OjoGrande.imagen[ (j*OjoGrande.ancho + (i+1))]&0xff)
			                                     +   (OjoGrande.imagen[(j+1)*OjoGrande.ancho + (i-2)]&0xff) + (OjoGrande.imagen[(j+1)*OjoGrande.ancho + (i-1)]&0xff) + (OjoGrande.imagen[(j+1)*OjoGrande.ancho + i]&0xff) + (OjoGrande.imagen[ ((j+1)*OjoGrande.ancho + (i+1))]&0xff))
			                           -        ((OjoGrande.imagen[(j-4)*OjoGrande.ancho + (i-4)]&0xff) + (OjoGrande.imagen[(j-4)*OjoGrande.ancho + (i-3)]&0xff)  + (OjoGrande.imagen[(j-3)*OjoGrande.ancho + (i-4)]&0xff) + (OjoGrande.imagen[(j-3)*OjoGrande.ancho + (i-3)]&0xff)
			                                     +   (OjoGrande.imagen[(j-2)*OjoGrande.ancho + (i-4)]&0xff) + (OjoGrande.imagen[(j-2)*OjoGrande.ancho + (i-3)]&0xff) + (OjoGrande.imagen[(j-1)*OjoGrande.ancho + (i-4)]&0xff) + (OjoGrande.imagen[(j-1)*OjoGrande.ancho + (i-3)]&0xff)
			                                     +   (OjoGrande.imagen[j*OjoGrande.ancho + (i-4)]&0xff) + (OjoGrande.imagen[j*OjoGrande.ancho + (i-3)]&0xff) + (OjoGrande.imagen[(j+1)*OjoGrande.ancho + (i-4)]&0xff) + (OjoGrande.imagen[ ((j+1)*OjoGrande.ancho + (i-3))]&0xff)
			                                     +   (OjoGrande.imagen[(j+2)*OjoGrande.ancho + (i-4)]&0xff) + (OjoGrande.imagen[(j+2)*OjoGrande.ancho + (i-3)]&0xff) + (OjoGrande.imagen[(j+3)*OjoGrande.ancho + (i-4)]&0xff) + (OjoGrande.imagen[ ((j+3)*OjoGrande.ancho + (i-3))]&0xff)
			                                     
			                                     +   (OjoGrande.imagen[(j-4)*OjoGrande.ancho + (i+2)]&0xff) + (OjoGrande.imagen[(j-4)*OjoGrande.ancho + (i+3)]&0xff) + (OjoGrande.imagen[(j-3)*OjoGrande.ancho + (i+2)]&0xff) + (OjoGrande.imagen[ ((j-3))*OjoGrande.ancho + (i+3) ]&0xff)
			                                     +   (OjoGrande.imagen[(j-2)*OjoGrande.ancho + (i+2)]&0xff) + (OjoGrande.imagen[(j-2)*OjoGrande.ancho + (i+3)]&0xff) + (OjoGrande.imagen[(j-1)*OjoGrande.ancho + (i+2)]&0xff) + (OjoGrande.imagen[ (j-1)*OjoGrande.ancho + (i+3) ]&0xff)
			                                     +   (OjoGrande.imagen[ j*OjoGrande.ancho + (i+2)]&0xff) + (OjoGrande.imagen[ j*OjoGrande.ancho + (i+3)]&0xff) + (OjoGrande.imagen[(j+1)*OjoGrande.ancho + (i+2)]&0xff) + (OjoGrande.imagen[ ((j+1)*OjoGrande.ancho + (i+3))   ]&0xff)
			                                     +   (OjoGrande.imagen[(j+2)*OjoGrande.ancho + (i+2)]&0xff) + (OjoGrande.imagen[(j+2)*OjoGrande.ancho + (i+3)]&0xff) + (OjoGrande.imagen[(j+3)*OjoGrande.ancho + (i+2)]&0xff) + (OjoGrande.imagen[  ((j+3)*OjoGrande.ancho + (i+3))   ]&0xff)
			                                     
			                                     +   (OjoGrande.imagen[(j-4)*OjoGrande.ancho + (i-2)]&0xff) + (OjoGrande.imagen[(j-4)*OjoGrande.ancho + (i-1)]&0xff) + (OjoGrande.imagen[(j-4)*OjoGrande.ancho + i]&0xff) + (OjoGrande.imagen[(j-4)*OjoGrande.ancho + (i+1)]&0xff)
			                                     +   (OjoGrande.imagen[(j-3)*OjoGrande.ancho + (i-2)]&0xff) + (OjoGrande.imagen[(j-3)*OjoGrande.ancho + (i-1)]&0xff) + (OjoGrande.imagen[(j-3)*OjoGrande.ancho + i]&0xff)  + (OjoGrande.imagen[(j-3)*OjoGrande.ancho + (i+1)]&0xff)
			                                     
			                                     +   (OjoGrande.imagen[(j+2)*OjoGrande.ancho + (i-2)]&0xff) + (OjoGrande.imagen[(j+2)*OjoGrande.ancho + (i-1)]&0xff) + (OjoGrande.imagen[(j+2)*OjoGrande.ancho + i]&0xff) + (OjoGrande.imagen[ ((j+2)*OjoGrande.ancho +(i+1 ) )]&0xff)
			                                     +   (OjoGrande.imagen[(j+3)*OjoGrande.ancho + (i-2)]&0xff) + (OjoGrande.imagen[(j+3)*OjoGrande.ancho + (i-1)]&0xff) + (OjoGrande.imagen[(j+3)*OjoGrande.ancho + i]&0xff)+ (OjoGrande.imagen[ ((j+3)*OjoGrande.ancho +(i+1 ) )]&0xff) )
			                                      ),2 );
			                    
			                }
			            }
					// The score lies in 0..100; reaching 65 needs valor of about 1.36 times
					// VALOR_FOCUS, roughly 4.09e8, while valor equal to VALOR_FOCUS scores 50 and
					// fails.
					double sharpness=100*(Math.pow(valor,2)/(Math.pow(valor,2) + Math.pow(VALOR_FOCUS,2)));
					if (sharpness < UMBRAL_SHARPNESS)
								return ERROR_SHARPNESS;
					else 
						return 0;
					
				}
				
				/**
				 * Fails when the whole image spans fewer than 128 gray levels; e.g. darkest 40 and
				 * brightest 150 give 110, which fails.
				 */
				public int Gray_Scale_Density()
				{
					
					Histograma_Imagen();
					
					if ((max_histograma_g - min_histograma_g < UMBRAL_DENSIDAD))
						return ERROR_GRAY_SCALE;
					else
						return 0;
					
				}
				
				/**
				 * Only the extremes over OjoGrande are kept, in max_histograma_g and
				 * min_histograma_g; the counts stay local to this call.
				 */
				void Histograma_Imagen(){
					int histograma[] = new int[256] ;
					
					max_histograma_g = 0;
					min_histograma_g = 255;
					
					for (int x = 0; x < OjoGrande.ancho; x++)
					{
						for (int y = 0; y < OjoGrande.alto; y++)
							{
							int level = OjoGrande.imagen[OjoGrande.ancho*y+x]&0xff;
							if (level > max_histograma_g)
								max_histograma_g = level;
							if (level < min_histograma_g)
								min_histograma_g = level;
							histograma[level]++;
								}
							}
				}
				
				/**
				 * Compares the diameter with 100; e.g. radius 49 gives 98 and fails, while radius
				 * 50 passes.
				 */
				public int Iris_Size()
				{
					if (2*(radioIris) < UMBRAL_IRIS_MIN)
						return ERROR_IRIS_SIZE;
					else
						return 0;
				}
				
				
				/**
				 * Divides the diameters; e.g. pupil radius 40 and iris radius 100 give 0.4 and
				 * pass. A zero iris radius is treated as ratio 1, which fails.
				 */
				public int Pupil_Iris_Ratio()
				{
					float ratio_iris;
					
					if (radioIris!=0)
						ratio_iris=2*radioPupila/(float)(2*radioIris);
					else
						ratio_iris=(float)(1);
					
					if (ratio_iris > UMBRAL_RATIO_IRIS)
						return ERROR_PUPIL_IRIS_RATIO;
					else
						return 0;
					
				}
				
				/**
				 * Euclidean distance between the two centres; offsets (3,4) give 5 and pass,
				 * offsets (12,12) give about 16.97 and fail.
				 */
				public int Eccentric()
				{
					if ((float)Math.sqrt(Math.pow(centroPupilaI-centroIrisI,2)+Math.pow(centroPupilaJ-centroIrisJ,2)) > UMBRAL_DIST_CENTROS)
						return ERROR_CENTER_DIST;
					else
						return 0;
					
				}
		
				/**
				 * Copies the red channel of bmOjo, which after ConvertToGrayscale_Preciso is close
				 * to the gray level, into OjoGrande.imagen row by row, sets every mask byte to 1
				 * and stores the mean squared intensity in energiaMedia. width and height must
				 * equal bmOjo's size, since OjoGrandeaux takes bmOjo's dimensions.
				 */
				public void Iris_Open(int width, int height)
				{
					
					centroIrisI = 0;
					centroPupilaI = 0;
					centroPupilaJ = 0;
					centroIrisJ = 0;
					OjoGrande.ancho = 0;
					OjoGrande.alto = 0;
					OjoPeq.ancho = 0;
					OjoPeq.alto = 0;
					radioIris =0;
					radioPupila=0;

					if (OjoGrande.imagen != null)
						{
						OjoGrande.imagen = null;
						}
					OjoGrande.ancho = width;
					OjoGrande.alto = height;
					OjoGrande.imagen = new byte[width*height];
					if (OjoGrandeaux.imagen != null)
						OjoGrandeaux.imagen = null;
					OjoGrandeaux.ancho = bmOjo.getWidth();
					OjoGrandeaux.alto = bmOjo.getHeight();
					OjoGrandeaux.imagen=new byte[width*height];

				
					Bitmap miBmp_aux = bmOjo;
				
					float energia=0;
						int pixel;
						int pixel_value;
						int size=OjoGrande.alto*OjoGrande.ancho;
						byte [] mascara_imagenAux=new byte[size];
				
					for (int y = 0; y < OjoGrande.alto; y++)
					{
						for (int x = 0; x < OjoGrande.ancho; x++)
						{
							pixel = miBmp_aux.getPixel(x,y);
							pixel_value = Color.red(pixel);
										
							OjoGrande.imagen[y*OjoGrande.ancho+x] = (byte)pixel_value;
												
							// Each pixel adds value²/(pixel count), so the total is the mean
							// squared intensity; a uniform image at 100 gives 10000.
							energia=energia+(float)pixel_value*pixel_value/(OjoGrande.alto*OjoGrande.ancho);
							int n=y*OjoGrande.ancho+x;
							
							mascara_imagenAux[n]=1;

						}
				
						}
					
					Round(energia);
					energiaMedia=(int)energia;
					mascara_imagen=mascara_imagenAux;

				}
				/**
				 * Luma is 0.3R + 0.59G + 0.11B truncated to an int. The RGB_565 target keeps 5
				 * bits of red and blue and 6 of green, so the red value Iris_Open reads back is
				 * coarser than the computed luma.
				 */
				public Bitmap ConvertToGrayscale_Preciso(Bitmap bmSource){
					
					Bitmap bmAux = Bitmap.createBitmap(bmSource.getWidth(),
							bmSource.getHeight(), Bitmap.Config.RGB_565);

											for (int y = 0; y < bmAux.getHeight(); y++)
												for (int x = 0; x < bmAux.getWidth(); x++)
											{
														int c = bmSource.getPixel(x, y);
														int R = Color.red(c);
														int G = Color.green(c);
														int B = Color.blue(c);
														int luma=(int)(R*0.3+G*0.59+B*0.11);
														
														bmAux.setPixel(x, y, Color.rgb(luma, luma,luma));
											} 
											return bmAux;
				}
				/**
				 * Sets the circle fields and image sizes to zero and drops earlier buffers;
				 * ComprobCalidad calls it before any other step of the check.
				 */
				public void InicializarIrisBiometrics()
				{
					centroIrisI = 0;
					centroPupilaI =0;
					centroPupilaJ =0;
					centroIrisJ =0;
					OjoGrande.ancho = 0;
					OjoGrande.alto = 0;
					OjoGrande.imagen = null;
					OjoGrandeaux.alto=0;
					OjoGrandeaux.ancho = 0;
					OjoGrandeaux.imagen = null;
					OjoPeq.ancho = 0;
					OjoPeq.alto = 0;
					OjoROI.ancho = 0;
					OjoROI.alto = 0;
					
					OjoROI.imagen = new byte[1000*250];
					radioIris =0;
					radioPupila=0;
					Lista_candidatos = new ArrayList<CandidatosStruct>();
																		
					filtroG_o1= new double[numCoronas][numCoronas];
					filtroG_o2= new double[numCoronas][numCoronas];
					filtroG_o3= new double[numCoronas][numCoronas];
					filtroG_o4= new double[numCoronas][numCoronas];
				}
				/**
				 * Drops the references to all four image buffers so their memory can be reclaimed.
				 */
				public void FinalizarIrisBiometrics()
				{
					if(OjoGrande.imagen != null)
					{
						OjoGrande.imagen = null;
					}
					if(OjoGrandeaux.imagen != null)
					{
						OjoGrandeaux.imagen = null;
					}
					if(OjoPeq.imagen != null)
						{
						OjoPeq.imagen = null;
						}
					
					if(OjoROI.imagen != null)
						{
						OjoROI.imagen = null;
						}
				}
				/**
				 * Keeps every N-th pixel in both directions; e.g. 640x480 with N=4 gives 160x120,
				 * and columns or rows past the last full multiple of N are dropped.
				 */
				public void Resize(int N)
				{
					
					OjoPeq.ancho = OjoGrande.ancho/N;
					OjoPeq.alto = OjoGrande.alto/N;
					if(OjoPeq.imagen != null)
					{
						OjoPeq.imagen = null;
					}
					OjoPeq.imagen = new byte [OjoPeq.ancho*OjoPeq.alto];
					for (int i=0;i<OjoPeq.ancho*N;i=i+N)
						for (int j=0;j<OjoPeq.alto*N;j=j+N)
					{
						int x=i/N;
						int y=j/N;
						int z=x+OjoPeq.ancho*y;
						int w=i+OjoGrande.ancho*j;
						OjoPeq.imagen[z]=OjoGrande.imagen[w];
					}
				
				}
					
				/**
				 * Builds an RGB_565 bitmap from a row-major gray buffer; masking with 0xff keeps
				 * bytes above 127 from reading as negative.
				 */
				public Bitmap Array_To_Bitmap_GettingOneByOne(byte [] data, int width, int height){
					Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
					int pixel;
					
					for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
					     {
						    pixel = data[y * width + x];
						    int R = (pixel & 0xff);
						    bmp.setPixel(x, y, Color.rgb(R, R, R));
					     }
					
						return bmp;
				}
				
				/**
				 * Same result as Array_To_Bitmap_GettingOneByOne, but takes height before width
				 * and fills column by column.
				 */
				public Bitmap CopyDataToBitmap(byte [] data, int height, int width){
					Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
					for (int i = 0; i < width; i++)
						for (int j = 0; j < height; j++)
						{
							byte pixel = data[j * width + i];
							int R = pixel & 0xff;
							bmp.setPixel(i, j, Color.rgb(R, R, R));
						}
					return bmp;
				}
				
				/**
				 * Draws onto the given bitmap and returns that same object, so the bitmap must be
				 * mutable; the iris is drawn green and the pupil yellow.
				 */
				public Bitmap PintaContornos_N(Bitmap source){
					int angulo;
					Bitmap photo = source;
					if ((centroIrisI < photo.getWidth()) && (centroIrisI > 0) && (centroIrisJ < photo.getHeight())&& (centroIrisJ > 0))
					{
						photo.setPixel(centroIrisI, centroIrisJ, Color.rgb(0, 255 , 0));
					}
					if ((centroPupilaI < photo.getWidth()) && (centroPupilaI > 0) && (centroPupilaJ < photo.getHeight())&& (centroPupilaJ > 0))
					{
						 photo.setPixel(centroPupilaI, centroPupilaJ, Color.YELLOW);
					}
		
					// angulo/4 is integer division and 0.01745 approximates radians per degree, so
					// the 1440 steps visit each whole degree four times; radius, radius+1 and
					// radius-1 give each circle a three-pixel line.
					for ( angulo=0; angulo<1440; angulo++){
											
						int Xe = (int)(radioIris*Math.cos((angulo/4)* 0.01745)) + centroIrisI;
						int Ye = (int)(radioIris*Math.sin((angulo/4)* 0.01745)) + centroIrisJ;

						int Xi  =(int)(radioPupila*Math.cos((angulo/4)* 0.01745)) + centroPupilaI;
						int Yi  = (int)(radioPupila*Math.sin((angulo/4)* 0.01745)) + centroPupilaJ;
	
						if ((Xe < photo.getWidth()) && (Xe > 0) && (Ye < photo.getHeight())&& (Ye > 0))
						{
							
							 photo.setPixel(Xe, Ye, Color.rgb(0, 255, 0));
							photo.setPixel(Xi, Yi, Color.YELLOW);
							}
						Xe = (int)((radioIris+1)*Math.cos((angulo/4)* 0.01745)) + centroIrisI;
						Ye = (int)((radioIris+1)*Math.sin((angulo/4)* 0.01745)) + centroIrisJ;
						Xi  =(int)((radioPupila+1)*Math.cos((angulo/4)* 0.01745)) + centroPupilaI;
						Yi  = (int)((radioPupila+1)*Math.sin((angulo/4)* 0.01745)) + centroPupilaJ;
							
						if ((Xe < photo.getWidth()) && (Xe > 0) && (Ye < photo.getHeight())&& (Ye > 0))
						{
							
							photo.setPixel(Xe, Ye, Color.rgb(0, 255, 0));
							photo.setPixel(Xi, Yi, Color.YELLOW);
						}
						Xe = (int)((radioIris-1)*Math.cos((angulo/4)* 0.01745)) + centroIrisI;
						Ye = (int)((radioIris-1)*Math.sin((angulo/4)* 0.01745)) + centroIrisJ;
						Xi  =(int)((radioPupila-1)*Math.cos((angulo/4)* 0.01745)) + centroPupilaI;
						Yi  = (int)((radioPupila-1)*Math.sin((angulo/4)* 0.01745)) + centroPupilaJ;
						
						if ((Xe < photo.getWidth()) && (Xe > 0) && (Ye < photo.getHeight())&& (Ye > 0))
						{
							
							photo.setPixel(Xe, Ye, Color.rgb(0, 255, 0));
							photo.setPixel(Xi, Yi, Color.YELLOW);
						}
				
					}
					
					return photo;
				}
				
				/**
				 * Fills the histograma field, the gray extremes and num_puntos from OjoPeq;
				 * buscarCandidatos derives its global dark threshold from these counts.
				 */
				void Histograma()
				{
					histograma = new int[256] ;
					
					max_histograma = 0;
					min_histograma = 255;
					num_puntos=0;
					
					for (int x = 0; x < OjoPeq.ancho; x++)
					{
						for (int y = 0; y < OjoPeq.alto; y++)
							{
							byte pixel = OjoPeq.imagen[OjoPeq.ancho*y+x];
							int pixel_value = pixel & 0xff;
							if (pixel_value > max_histograma)
								max_histograma = pixel_value;
							if (pixel_value < min_histograma)
								min_histograma = pixel_value;
								histograma[pixel_value]++;
								num_puntos++;
								}
							}
				}
				
				/**
				 * Counts the rectangle of columns indexX to indexX+sizeX-1 and rows indexY to
				 * indexY+sizeY-1, which must lie inside OjoPeq.
				 */
				int[] HistogramaParte(int indexX, int indexY, int sizeX, int sizeY){
					int histResult[] = new int[256];
					
					max_histograma = 0;
					min_histograma = 255;
					num_puntos=0;
					
					for (int x = indexX; x < indexX+sizeX; x++)
					{
						for (int y = indexY; y < indexY+sizeY; y++)
						{
							byte pixel = OjoPeq.imagen[OjoPeq.ancho*y+x];
							int pixel_value = pixel & 0xff;
							if (pixel_value > max_histograma)
								max_histograma = pixel_value;
							if (pixel_value < min_histograma)
								min_histograma = pixel_value;
							histResult[pixel_value]++;
							num_puntos++;
						}
					}
					return histResult;
				}
				
				void quitarFondos(){
					
					for (int y = 0; y <OjoPeq.alto; y++){
						for (int x = 0; x < OjoPeq.ancho; x++){
							byte pixel = OjoPeq.imagen[OjoPeq.ancho*y+x];
							int pixel_value = pixel & 0xff;
							if (pixel_value >= 30){
								x = OjoPeq.ancho;
							}
						}
					}
					for (int y = OjoPeq.alto-1; y >0; y--){
						for (int x = OjoPeq.ancho-1; x > 0; x--){
							byte pixel = OjoPeq.imagen[OjoPeq.ancho*y+x];
							int pixel_value = pixel & 0xff;
							if (pixel_value >= 30){
								x = 0; 
						}
						}
						}
							
					}
				
				/**
				 * Rounds a non-negative value to the nearest int with halves going down: 2.5 gives
				 * 2 and 2.51 gives 3. An int argument comes back unchanged.
				 */
				int Round(float number){
					int result = (int)number;
					float res = number - result;
					if (res > 0.5)
						result++;
					return result;
				}
				
				/**
				 * Scores a candidate box as a position term plus a fill term minus its dark
				 * threshold; elegirCandidato keeps the highest. The circle tested has the box's
				 * vertical radius and sits against its left and top edges.
				 */
				int calcularPuntuacion2(CandidatosStruct candidato){
					int puntos=0;
					int diametro = candidato.abajo-candidato.arriba;
					int radio=diametro/2;
					int centroX = radio + candidato.izquierda;
					int centroY = radio + candidato.arriba;
					
					float posRelativaX=(float)centroX/(float)OjoPeq.ancho;
					if (posRelativaX > 1f/2)
						posRelativaX=1f-posRelativaX;
					
					float posRelativaY=(float)centroY/(float)OjoPeq.alto;
					if (posRelativaY > 1f/2)
						posRelativaY=1f-posRelativaY;
					
					// Each axis gives 100 at the image centre and 0 at an edge, and the average is
					// rounded; e.g. a centre at (40,60) in 160x120 gives 50 and 100, so 75 points.
					posRelativaX=2f*posRelativaX*100f;
					posRelativaY=2f*posRelativaY*100f;
					
					puntos+=Round((posRelativaX+posRelativaY)/2f);
					
					int coincidencias=0;
					// Inside the circle a pixel matches when it is at most the dark threshold or
					// exactly 255; outside the circle it matches when it is brighter than the
					// threshold.
					for (int x=candidato.izquierda;x<candidato.derecha;x++){
						for (int y=candidato.arriba;y<candidato.abajo;y++){
							int pixel_value2;
							if ((int)Math.sqrt(Math.pow(Math.abs((x)-centroX),2)+Math.pow(Math.abs(y-(centroY)),2))<=radio)
							{
								byte pixel = OjoPeq.imagen[OjoPeq.ancho*y+x];
								int pixel_value = pixel & 0xff;
								
								if (pixel_value<=candidato.limiteNegro|| pixel_value==0xff){
								 coincidencias++;
								}
							}
							else
							{
								byte pixel = OjoPeq.imagen[OjoPeq.ancho*y+x];
								pixel_value2 = pixel & 0xff;
								if (pixel_value2>candidato.limiteNegro)
								 coincidencias++;
								
							}
							
						}
					}
						
				// Matches are scaled by the square of the diameter; e.g. 900 matches in a 30x30
				// box give 100 points, a full fit.
				int puntosCirculo= (int)((coincidencias*100.0)/Math.pow(2*radio, 2));
				puntos+=puntosCirculo;
				puntos-=candidato.limiteNegro;
					return puntos;
				}
				
				
				/**
				 * Returns -1 for no candidate and 0 for a single one without scoring; otherwise
				 * the first candidate with the strictly highest positive score, or 0 if no score
				 * is above zero.
				 */
				int elegirCandidato(){
					int numeroCandidatos=Lista_candidatos.size();
					if (numeroCandidatos==0)
						
						return -1;
					else if (numeroCandidatos==1){
						return 0;
					}
					else{
						int maximaPuntuacion=0,puntos;
						int posCandidato=0;
						for (int i=0;i<numeroCandidatos;i++){
							puntos=calcularPuntuacion2(Lista_candidatos.get(i));
							if (puntos>maximaPuntuacion){
								maximaPuntuacion=puntos;
								posCandidato=i;
							}
						}
						return posCandidato;
					}
				}
				
				
				/**
				 * Tries to grow a pupil candidate from a seed pixel of OjoPeq and returns 0 when
				 * one is added, 1 when the seed is not dark enough or the box is rejected. The box
				 * grows, is checked for size and shape, is marked in MapaCandidatos, then is made
				 * square.
				 */
				int crearCandidato(int coordGeneradorX, int coordGeneradorY){
					int candidatoIzda;
					int candidatoDcha;
					int candidatoArriba;
					int candidatoAbajo;
					boolean fin=false;
					boolean finIzq=false;
					boolean finDer=false;
					boolean finArr=false;
					boolean finAba=false;
					boolean negro_encontrado=false;
					int hist[];
					CandidatosStruct candidato;
					// The search window is asymmetric: in a 160x120 image it reaches 10 columns
					// left, 30 right and 20 rows up and down from the seed, clamped to stay one
					// pixel inside the frame.
					int limiteIzda=coordGeneradorX-Round(OjoPeq.ancho/(float)16);
					int limiteArriba=coordGeneradorY-Round(0.167f*OjoPeq.alto);
					int limiteDcha=coordGeneradorX+Round(OjoPeq.ancho*3/(float)16);
					int limiteAbajo=coordGeneradorY+Round(0.167f*OjoPeq.alto);
					if(limiteIzda < 1)
						limiteIzda = 1;
					if(limiteArriba < 1)
						limiteArriba = 1;
					if(limiteDcha >= (OjoPeq.ancho - 1))
						limiteDcha = OjoPeq.ancho- 2;
					if(limiteAbajo >= (OjoPeq.alto - 1))
						limiteAbajo = OjoPeq.alto - 2;
					hist=HistogramaParte(limiteIzda,limiteArriba,limiteDcha-limiteIzda,limiteAbajo-limiteArriba);
					// The local dark threshold uses a 2-level window and needs more than 15 pixels
					// at or below it, so it adapts to the seed's neighbourhood rather than the
					// whole image.
					int limite_negro_pupila = calcularLimiteNegro(hist,2,15);
																			
								byte pixelnegro = OjoPeq.imagen[OjoPeq.ancho*coordGeneradorY+coordGeneradorX];
								int pixel_valueneg = pixelnegro & 0xff;
								
								// The seed must also be dark by this local threshold, not only by
								// the global one that buscarCandidatos used.
								if (pixel_valueneg<=limite_negro_pupila)
								{
									candidatoIzda=coordGeneradorX-1;
									candidatoDcha=coordGeneradorX+1;
									candidatoArriba=coordGeneradorY-1;
									candidatoAbajo=coordGeneradorY+1;
									
									if (candidatoIzda<1)
										candidatoIzda=1;		
									if (candidatoArriba<1)
										candidatoArriba=1;		
									if (candidatoDcha>=(OjoPeq.ancho-1))
										candidatoDcha=OjoPeq.ancho-2;				
									if (candidatoAbajo>=(OjoPeq.alto-1))
										candidatoAbajo=OjoPeq.alto-2;			
												// Cada lado crece mientras contenga algun pixel negro
												while (!fin){
													// The loop ends after a pass in which no side moved;
													// each side also stops at the search window or two
													// pixels from the frame, so growth is bounded.
													fin=true;
													
												if(!finIzq){
													for (int i=candidatoArriba;i<=candidatoAbajo;i++){
														if ((OjoPeq.imagen[OjoPeq.ancho*i+candidatoIzda]&0xff)<=limite_negro_pupila){
															negro_encontrado=true;
															break;
														}
														else
															negro_encontrado=false;
													}
													if (negro_encontrado){
														if  ((candidatoIzda > 2) && (candidatoIzda > limiteIzda)){
															candidatoIzda--;
															fin=false;
														}
													}
													negro_encontrado=false;
												}
													
													if(!finArr){
														for (int i=candidatoIzda;i<=candidatoDcha;i++){
															if ((OjoPeq.imagen[OjoPeq.ancho*candidatoArriba+i]&0xff)<=limite_negro_pupila){
																negro_encontrado=true;
																break;
															}
															else
																negro_encontrado=false;
														}
														if (negro_encontrado){
															if ((candidatoArriba > 2) && (candidatoArriba > limiteArriba)){
																candidatoArriba--;
																fin=false;
															}
														}
														negro_encontrado=false;
													}	
													
													if(!finDer){
														for (int i=candidatoArriba;i<=candidatoAbajo;i++){
															if ((OjoPeq.imagen[OjoPeq.ancho*i+candidatoDcha]&0xff)<=limite_negro_pupila){
																negro_encontrado=true;
																break;
															}
															else
																negro_encontrado=false;
														}
														if (negro_encontrado){
															if ((candidatoDcha < OjoPeq.ancho-2) && (candidatoDcha < limiteDcha)){
																candidatoDcha++;
																fin=false;
															}
														}
														negro_encontrado=false;
													}
													if(!finAba){
														for (int i=candidatoIzda;i<=candidatoDcha;i++){
															if ((OjoPeq.imagen[OjoPeq.ancho*candidatoAbajo+i]&0xff)<=limite_negro_pupila){
																negro_encontrado=true;
																break;
															}
															else
																negro_encontrado=false;
														}
														if (negro_encontrado){
															if ((candidatoAbajo < OjoPeq.alto-2) && (candidatoAbajo < limiteAbajo)){
																candidatoAbajo++;
																fin=false;
															}
														}
														negro_encontrado=false;
													}
											}
											
											// Boxes under 5 pixels or over half the image in
											// either direction are rejected; in 160x120 the height
											// must be 5 to 60 and the width 5 to 80.
											if (candidatoAbajo-candidatoArriba<5)
												{
													return 1;
												}
												
											if (candidatoDcha-candidatoIzda<5)
												{
												return 1;
												}
											
											if (candidatoAbajo-candidatoArriba>(OjoPeq.alto/2))
													{
												return 1;
													}
											if (candidatoDcha-candidatoIzda>(OjoPeq.ancho/2))
												{
												return 1;
												}
												
											// One side may not be under a third of the other; e.g.
											// 30 wide and 9 high fails since 9 < 9.9.
											if (candidatoAbajo-candidatoArriba< 0.33* (candidatoDcha-candidatoIzda))
											{
												return 1;
											}
											if (candidatoDcha-candidatoIzda< 0.33* (candidatoAbajo-candidatoArriba))
												{
												return 1;
												}
											
											// Squaring the box must leave it more than 5 pixels
											// from the frame, or the candidate is dropped before
											// it is marked or squared.
											int diametroH=candidatoDcha-candidatoIzda,diametroV=candidatoAbajo-candidatoArriba;
											if (diametroH>diametroV){
												if (candidatoAbajo-diametroH<=5)
													return 1;
												if (candidatoArriba+diametroH>=OjoPeq.alto-5)
													return 1;
											}
											if (diametroH<diametroV){
												if (candidatoDcha-diametroV<=5)
													return 1;
												if (candidatoIzda+diametroV>=OjoPeq.ancho-5)
													return 1;
											}
													
											// The mark covers columns izquierda to derecha and
											// rows arriba to abajo-1 of the grown box, before
											// squaring, so later seeds inside this dark area are
											// skipped.
											for (int i = candidatoIzda;i<=candidatoDcha;i++){
												for (int j = candidatoArriba;j<candidatoAbajo;j++){
													MapaCandidatos[i][j]=true;
												}
											}
											
											// Se completa el lado ocultado (parpado o reflejo) hasta hacerlo circular
											if (diametroH>diametroV){
												// A pixel above 220 in the 4 rows over the top edge,
												// or on that edge, makes the top move so the height
												// equals the width; otherwise the same test runs
												// below the bottom edge.
												boolean blancoArriba=false,blancoAbajo=false;
												for (int i = candidatoIzda;i<candidatoDcha;i++){
													for (int j = candidatoArriba-4;j<=candidatoArriba;j++){
														byte pixel = OjoPeq.imagen[OjoPeq.ancho*j+i];
														int pixel_value = pixel & 0xff;
														if (pixel_value>220){
															candidatoArriba=candidatoAbajo-diametroH;
															blancoArriba=true;
														}
													}
												}
												if (!blancoArriba){
													for (int i = candidatoIzda;i<candidatoDcha;i++){
														for (int j = candidatoAbajo;j<=candidatoAbajo+4;j++){
															byte pixel = OjoPeq.imagen[OjoPeq.ancho*j+i];
															int pixel_value = pixel & 0xff;
															if (pixel_value>220){
																candidatoAbajo=candidatoArriba+diametroH;
																blancoAbajo=true;
															}
														}
													}													
												}
												if(!blancoArriba && !blancoAbajo){
													// With no bright pixel on either side, the box grows
													// one row at a time toward the side whose next row
													// sums darker (pixel/10 per cell), until the height
													// reaches the width.
													while (diametroH>diametroV){
														int arriba=0,abajo=0;
														for (int i = candidatoIzda;i<candidatoDcha;i++){
															byte pixel = OjoPeq.imagen[OjoPeq.ancho*(candidatoArriba-1)+i];
															int pixel_value = pixel & 0xff;
															arriba+=pixel_value/10;
															
														}
														for (int i = candidatoIzda;i<candidatoDcha;i++){
															byte pixel = OjoPeq.imagen[OjoPeq.ancho*(candidatoAbajo+1)+i];
															int pixel_value = pixel & 0xff;
															abajo+=pixel_value/10;
														}
														if (arriba<abajo){
															candidatoArriba--;
														}
														else{
															candidatoAbajo++;
														}
														diametroH=candidatoDcha-candidatoIzda;
														diametroV=candidatoAbajo-candidatoArriba;
													}
												}
											}
											
											else {
												boolean blancoIzda=false,blancoDcha=false;
												for (int j = candidatoArriba;j<=candidatoAbajo;j++){
													for (int i = candidatoIzda-4;i<=candidatoIzda;i++){
														byte pixel = OjoPeq.imagen[OjoPeq.ancho*j+i];
														int pixel_value = pixel & 0xff;
														if (pixel_value>220){
															candidatoIzda=candidatoDcha-diametroV;
															blancoIzda=true;
														}
													}
												}
												if(!blancoIzda){
													for (int j = candidatoArriba;j<=candidatoAbajo;j++){
														for (int i = candidatoDcha;i<=candidatoDcha+4;i++){
															byte pixel = OjoPeq.imagen[OjoPeq.ancho*j+i];
															int pixel_value = pixel & 0xff;
															if (pixel_value>220){
																candidatoDcha=candidatoIzda+diametroV;
																blancoDcha=true;
															}
														}
													}
												}
												if(!blancoIzda && !blancoDcha){
													while (diametroH<diametroV){
														int derecha=0,izquierda=0;
														
														for (int j = candidatoArriba;j<=candidatoAbajo;j++){
															byte pixel = OjoPeq.imagen[OjoPeq.ancho*j+candidatoDcha+1];
															int pixel_value = pixel & 0xff;
															derecha+=pixel_value/10;
															
														}
														for (int j = candidatoArriba;j<=candidatoAbajo;j++){
															byte pixel = OjoPeq.imagen[OjoPeq.ancho*j+candidatoIzda-1];
															int pixel_value = pixel & 0xff;
															izquierda+=pixel_value/10;
														}
														if (derecha<izquierda){
															candidatoDcha++;
														}
														else{
															candidatoIzda--;
														}
														diametroH=candidatoDcha-candidatoIzda;
														diametroV=candidatoAbajo-candidatoArriba;
													}
												}
											}
										// The stored box is the squared one, together with the
										// local threshold that calcularPuntuacion2 both subtracts
										// and uses to classify pixels.
										candidato = new CandidatosStruct();
										candidato.abajo=(candidatoAbajo);
										candidato.arriba=(candidatoArriba);
										candidato.derecha=(candidatoDcha);
										candidato.izquierda=(candidatoIzda);
										candidato.limiteNegro=(limite_negro_pupila);
										Lista_candidatos.add(candidato);
											}
										else
											return 1;
											return 0;	
						}
				
			/**
			 * Scans every interior OjoPeq pixel, columns outer and rows inner, and grows a
			 * candidate from each pixel that is at or below the global dark threshold and not
			 * already marked.
			 */
			void buscarCandidatos(){
					
					Lista_candidatos.clear();
					
					int limite_negro;
					MapaCandidatos = new boolean[OjoPeq.ancho][OjoPeq.alto];
					// The global threshold uses a 10-level window on the whole OjoPeq histogram
					// and needs more than 10 pixels at or below it.
					limite_negro=calcularLimiteNegro(histograma,10,10);
									for (int x=1;x<(OjoPeq.ancho-1);x++){
										for (int y=1;y<(OjoPeq.alto-1);y++){
											byte pixel = OjoPeq.imagen[OjoPeq.ancho*y+x];
											 int pixel_value = pixel & 0xff;
											
											if (pixel_value<=limite_negro && !MapaCandidatos[x][y]){
												crearCandidato(x,y);
											}
											}
									}
			}
			
			/**
			 * Picks the best candidate, turns its box into a circle in full-image pixels, then
			 * refines centre and radius on OjoGrande. With no candidate the pupil fields stay 0.
			 */
			void busquedaPupila(){
				buscarCandidatos();
				int indiceCandidato = elegirCandidato();
				if (indiceCandidato != -1){
					int candidatoIzda = Lista_candidatos.get(indiceCandidato).izquierda;
					int candidatoArriba = Lista_candidatos.get(indiceCandidato).arriba;
					int candidatoDcha = Lista_candidatos.get(indiceCandidato).derecha;
					// The radius is half the box width in integer division, e.g. width 21 gives
					// 10; the centre then sits 10 pixels in from the left and top edges, and all
					// three values are multiplied by escalado.
					radioPupila = Round((candidatoDcha - candidatoIzda) / 2);
					centroPupilaI = radioPupila + candidatoIzda;
					centroPupilaJ = radioPupila + candidatoArriba;
					radioPupila *= escalado;
					centroPupilaI *= escalado;
					centroPupilaJ *= escalado;
					
					// Ajuste fino sobre la imagen grande buscando el maximo contraste circular
					int contrasteMax = 0;
					int centroPupilaIaux = centroPupilaI;
					int centroPupilaJaux = centroPupilaJ;
					int radioPupilaaux = radioPupila;
					// The refinement window grows with the radius but is capped: radius 40 gives
					// 13, capped to 10, so centres from 5 before to 4 after each coarse coordinate
					// and radii 38 to 49 are tried.
					int buscar = radioPupila / 3;
					if (buscar > 10)
						buscar = 10;
					for (int i = centroPupilaIaux - buscar/2; i < centroPupilaIaux + buscar/2; i++){
						for (int j = centroPupilaJaux - buscar/2; j < centroPupilaJaux + buscar/2; j++){
							for (int r = radioPupilaaux - 2; r < radioPupilaaux + buscar; r++){
								int contraste = 0;
								int contraste_aux_anterior = 0;
								// Angles step by 0.1 rad, about 63 per circle; at each angle three
								// outer pixels (r, r+1, r+2) minus three inner ones (r-1, r-2,
								// r-3) are summed and divided by 3, so a dark pupil inside a
								// brighter iris gives a positive total.
								for (float ang = 0f; ang < 2*M_PI; ang = (float)(ang + INCR_ANG)){
									int contraste_aux = 0;
									for (int h = 0; h <= 2; h++){
										int Di1 = (int)((r + h) * Math.cos(ang));
										int Dj1 = (int)((r + h) * Math.sin(ang));
										int Di2 = (int)((r - 1 - h) * Math.cos(ang));
										int Dj2 = (int)((r - 1 - h) * Math.sin(ang));
										int posContraste1 = (j + Dj1) * OjoGrande.ancho + i + Di1;
										int posContraste2 = (j + Dj2) * OjoGrande.ancho + i + Di2;
										if (posContraste1 < OjoGrande.alto*OjoGrande.ancho && posContraste1 < OjoGrande.alto*OjoGrande.ancho
												&& posContraste1 > 0 && posContraste2 > 0){
											byte pixel1 = OjoGrande.imagen[posContraste1];
											byte pixel2 = OjoGrande.imagen[posContraste2];
											int pixel_value1 = pixel1 & 0xff;
											int pixel_value2 = pixel2 & 0xff;
											// A pair with a pixel at 230 or above, such as a
											// reflection, adds the running sum kept from the last
											// usable pair instead of its own difference.
											if (pixel_value1 < 230 && pixel_value2 < 230){
												contraste_aux = contraste_aux + pixel_value1 - pixel_value2;
												contraste_aux_anterior = contraste_aux;
											}
											else{
												contraste_aux += contraste_aux_anterior;
											}
										}
									}
									contraste_aux /= 3;
									contraste += contraste_aux;
								}
								// The stored radius is r-1, the outermost pixel on the inner side
								// of the compared pairs; if no circle gives a positive total, the
								// coarse values stay.
								if (contraste > contrasteMax){
									contrasteMax = contraste;
									centroPupilaI = i;
									centroPupilaJ = j;
									radioPupila = r - 1;
								}
							}
						}
					}
				}
			}
			
			int ContornoExterior_nuevo(){
				// Iris centres are tried within a third of the pupil radius around the pupil
				// centre, with a minimum radius of 1.8 pupil radii, all converted to OjoPeq units;
				// e.g. pupil radius 40 and escalado 4 give a minimum of 18 small pixels.
				int iMin = centroPupilaI - radioPupila / 3;
				int jMin = centroPupilaJ - radioPupila / 3;
				int iMax = centroPupilaI + radioPupila / 3;
				int jMax = centroPupilaJ + radioPupila / 3;
				int rMin = (int)(radioPupila * 1.8);
				long contrasteMax = 0;
				iMin /= escalado;
				jMin /= escalado;
				iMax /= escalado;
				jMax /= escalado;
				rMin /= escalado;
				// The search runs only when a circle of the minimum radius around every tried
				// centre fits in OjoPeq; otherwise the iris is set equal to the pupil and 1 is
				// returned.
				if (rMin < iMin && rMin < jMin && iMax + rMin < OjoPeq.ancho && jMax + rMin < OjoPeq.alto){
					// Busqueda gruesa en la imagen reducida, solo en los sectores laterales
					for (int i = iMin; i <= iMax; i++){
						for (int j = jMin; j <= jMax; j++){
							// The first radius is the distance to the pupil centre plus the pupil
							// radius plus 6, so every tried circle encloses the pupil with room to
							// spare.
							int rinicio = (int)Math.sqrt(Math.pow(j - centroPupilaJ / escalado, 2) + Math.pow(i - centroPupilaI / escalado, 2));
							rinicio = rinicio + radioPupila / escalado + 6;
							// Radii stop once the circle would come within 3 pixels of the frame,
							// or at 5 pupil radii.
							for (int r = rinicio; r <= i - 3 && r <= j - 3 && OjoPeq.ancho >= r + i + 3
									&& OjoPeq.alto >= r + j + 3 && r <= radioPupila * 5 / escalado; r++){
								long contraste = 0;
								float ang;
								// With y growing downward, the two arcs span from 30° above to 45°
								// below the horizontal on the right, and from 45° below to 30°
								// above on the left, leaving out the top and bottom of the iris.
								for (ang = (float) (-M_PI / 6); ang < M_PI_4; ang = (float)(ang + INCR_ANG)){
									long contraste_aux = 0;
									for (int h = 0; h <= 2; h++){
										int Di1 = (int)((r + h) * Math.cos(ang));
										int Dj1 = (int)((r + h) * Math.sin(ang));
										int Di2 = (int)((r - 1 - h) * Math.cos(ang));
										int Dj2 = (int)((r - 1 - h) * Math.sin(ang));
										byte pixel = OjoPeq.imagen[(j + Dj1) * OjoPeq.ancho + i + Di1];
										int pixel_value = pixel & 0xff;
										byte pixel2 = OjoPeq.imagen[(j + Dj2) * OjoPeq.ancho + i + Di2];
										int pixel_value2 = pixel2 & 0xff;
										contraste_aux = pixel_value + contraste_aux - pixel_value2;
									}
									contraste_aux = (int)(contraste_aux / 3L);
									contraste += contraste_aux;
								}
								for (ang = (float) (3 * M_PI_4); ang < 7 * M_PI / 6; ang = (float)(ang + INCR_ANG)){
									long contraste_aux = 0;
									for (int h = 0; h <= 2; h++){
										int Di1 = (int)((r + h) * Math.cos(ang));
										int Dj1 = (int)((r + h) * Math.sin(ang));
										int Di2 = (int)((r - 1 - h) * Math.cos(ang));
										int Dj2 = (int)((r - 1 - h) * Math.sin(ang));
										byte pixel = OjoPeq.imagen[(j + Dj1) * OjoPeq.ancho + i + Di1];
										int pixel_value = pixel & 0xff;
										byte pixel2 = OjoPeq.imagen[(j + Dj2) * OjoPeq.ancho + i + Di2];
										int pixel_value2 = pixel2 & 0xff;
										contraste_aux = pixel_value + contraste_aux - pixel_value2;
									}
									contraste_aux = (int)(contraste_aux / 3L);
									contraste += contraste_aux;
								}
								// The best circle is kept in full-image units, with radius
								// (r-1)*escalado.
								if (contraste > contrasteMax){
									contrasteMax = contraste;
									centroIrisI = escalado * i;
									centroIrisJ = escalado * j;
									radioIris = (r - 1) * escalado;
								}
							}
						}
					}
					// A zero centre or radius means no tried circle gave positive contrast, and 1
					// is returned with those zero values.
					if (centroIrisI != 0 && centroIrisJ != 0 && radioIris != 0){
						// Refinado en la imagen a tamano completo
						contrasteMax = 0;
						int centroIrisIaux = centroIrisI;
						int centroIrisJaux = centroIrisJ;
						int radioIrisaux = radioIris;
						int alto = OjoGrande.alto;
						// The full-size refinement tries centres from escalado+1 before to
						// escalado after the coarse one and radii from escalado+2 below to
						// escalado+1 above; escalado 4 gives 10x10 centres and 12 radii.
						for (int i = centroIrisIaux - escalado - 1; i < centroIrisIaux + escalado + 1; i++){
							for (int j = centroIrisJaux - escalado - 1; j < centroIrisJaux + escalado + 1; j++){
								for (int r = radioIrisaux - escalado - 2; r < radioIrisaux + escalado + 2; r++){
									long contraste = 0;
									float ang;
									for (ang = (float) (-M_PI / 6); ang < M_PI_4; ang = (float)(ang + INCR_ANG)){
										long contraste_aux = 0;
										for (int h = 0; h <= 2; h++){
											int Di1 = (int)((r + h) * Math.cos(ang));
											int Dj1 = (int)((r + h) * Math.sin(ang));
											int Di2 = (int)((r - 1 - h) * Math.cos(ang));
											int Dj2 = (int)((r - 1 - h) * Math.sin(ang));
											byte pixel = OjoGrande.imagen[(j + Dj1) * OjoGrande.ancho + i + Di1];
											int pixel_value = pixel & 0xff;
											byte pixel2 = OjoGrande.imagen[(j + Dj2) * OjoGrande.ancho + i + Di2];
											int pixel_value2 = pixel2 & 0xff;
											contraste_aux = pixel_value + contraste_aux - pixel_value2;
										}
										contraste_aux = (int)(contraste_aux / 3L);
										contraste += contraste_aux;
									}
									for (ang = (float) (3 * M_PI_4); ang < 7 * M_PI / 6; ang = (float)(ang + INCR_ANG)){
										long contraste_aux = 0;
										for (int h = 0; h <= 2; h++){
											int Di1 = (int)((r + h) * Math.cos(ang));
											int Dj1 = (int)((r + h) * Math.sin(ang));
											int Di2 = (int)((r - 1 - h) * Math.cos(ang));
											int Dj2 = (int)((r - 1 - h) * Math.sin(ang));
											byte pixel = OjoGrande.imagen[(j + Dj1) * OjoGrande.ancho + i + Di1];
											int pixel_value = pixel & 0xff;
											byte pixel2 = OjoGrande.imagen[(j + Dj2) * OjoGrande.ancho + i + Di2];
											int pixel_value2 = pixel2 & 0xff;
											contraste_aux = pixel_value + contraste_aux - pixel_value2;
										}
										contraste_aux = (int)(contraste_aux / 3L);
										contraste += contraste_aux;
									}
									if (contraste > contrasteMax){
										contrasteMax = contraste;
										centroIrisI = i;
										centroIrisJ = j;
										radioIris = r - 1;
									}
								}
							}
						}
						return 0;
					}
					return 1;
				}
				// With the iris equal to the pupil, Pupil_Iris_Ratio later sees a ratio of 1 and
				// the check fails.
				centroIrisI = centroPupilaI;
				centroIrisJ = centroPupilaJ;
				radioIris = radioPupila;
				return 1;
			}
			
			// Detecta los parpados en la corona del iris desplegada y los marca en mascara_imagen
			void buscaParpados(){
				// All geometry here is in OjoPeq units until the mask step, which converts back
				// with escalado.
				int centroIrisI_PEQ = centroIrisI / escalado;
				int centroIrisJ_PEQ = centroIrisJ / escalado;
				int radioIris_PEQ = radioIris / escalado;
				int centroPupilaI_PEQ = centroPupilaI / escalado;
				int centroPupilaJ_PEQ = centroPupilaJ / escalado;
				int radioPupila_PEQ = radioPupila / escalado;
				int deltaRadio = radioIris_PEQ - radioPupila_PEQ;
				float incRadio = deltaRadio / 5.0f;
				// The unwrapped ring runs from the pupil radius plus a fifth of the pupil-iris gap
				// out to 1.3 iris radii, at 6° steps; e.g. pupil 10 and iris 30 give radii 14 to
				// 39, so 26 columns by 60 rows.
				int tamRadio = (int)(1.3 * radioIris_PEQ) - (int)(radioPupila_PEQ + incRadio) + 1;
				int incAngulo = 6;
				int tamAngulo = 360 / incAngulo;
				byte[] arrayIris = new byte[tamRadio * tamAngulo];
				// soluc is the strip column of the iris radius, 16 in the same example.
				int soluc = radioIris_PEQ - (int)(radioPupila_PEQ + incRadio);
				int pos = 0;
				int PosRadio = 0;
				int PosAng = 0;
				Bitmap dibuCartes = Bitmap.createBitmap(tamRadio, tamAngulo, Bitmap.Config.RGB_565);
				int angulo;
				for (angulo = 0; angulo < 360; angulo += incAngulo){
					for (int radio = (int)(radioPupila_PEQ + incRadio); radio <= (int)(1.3 * (float)radioIris_PEQ); radio++){
						int x = (int)((float)radio * Math.cos(M_PI * angulo / 180.0)) + centroIrisI_PEQ;
						int y = (int)((float)radio * Math.sin(M_PI * angulo / 180.0)) + centroIrisJ_PEQ;
						// Ring points that fall outside OjoPeq are not copied or drawn.
						if (x < OjoPeq.ancho && x > 0 && y < OjoPeq.alto && y > 0){
							arrayIris[pos] = OjoPeq.imagen[OjoPeq.ancho * y + x];
							byte data_pixel = arrayIris[pos];
							int R = data_pixel & 0xff;
							dibuCartes.setPixel(PosRadio, PosAng, Color.rgb(R, R, R));
						}
						pos++;
						PosRadio++;
					}
					PosAng++;
					PosRadio = 0;
				}
				Bitmap.createBitmap(dibuCartes.getWidth(), dibuCartes.getHeight(), Bitmap.Config.RGB_565);
				Mat matGrayImage = new Mat();
				Mat matGrayImage_Canny = new Mat();
				Bitmap grayImage = ConvertToGrayscale_Preciso(dibuCartes);
				Utils.bitmapToMat(grayImage, matGrayImage);
				// Canny marks edges of the gray strip with 255 and everything else with 0, and the
				// result is copied back into grayImage for the tracing below.
				Imgproc.Canny(matGrayImage, matGrayImage_Canny, 170.0, 270.0);
				Utils.matToBitmap(matGrayImage_Canny, grayImage);
				
				// Seguimiento del borde por filas (una fila por angulo)
				int[] SolucRadio = new int[grayImage.getHeight()];
				// solucInicial is the iris column plus 2, e.g. 18; it seeds the first search
				// window and caps every later one.
				soluc += 2;
				int solucInicial = soluc;
				int buscaExtraCrece = 0;
				int buscaExtraDecrece = 0;
				boolean lineaEncontrada = false;
				for (angulo = 0; angulo < grayImage.getHeight(); angulo++){
					boolean crece;
					int comienzo;
					int fin;
					// Until an edge is first found the window is 2 columns either side of soluc.
					// Afterwards rows in the first and third quarters, where the angle moves
					// toward vertical, scan inward-first and widen inward by 2 per missed row; the
					// second and fourth quarters scan outward-first and widen outward.
					if (!lineaEncontrada){
						crece = true;
						comienzo = soluc - 2;
						fin = soluc + 2;
					}
					else if (angulo < grayImage.getHeight() / 4){
						crece = true;
						comienzo = soluc - 2 - buscaExtraCrece * 2;
						fin = soluc + 2;
					}
					else if (angulo < grayImage.getHeight() / 2){
						crece = false;
						comienzo = soluc - 1;
						fin = soluc + 2 + buscaExtraDecrece * 2;
					}
					else if (angulo < grayImage.getHeight() * 3 / 4){
						crece = true;
						comienzo = soluc - 2 - buscaExtraCrece * 2;
						fin = soluc + 2;
					}
					else{
						crece = false;
						comienzo = soluc - 1;
						fin = soluc + 2 + buscaExtraDecrece * 2;
					}
					if (comienzo <= 0)
						comienzo = 1;
					// fin never passes solucInicial+1, three columns beyond the iris column, so
					// the traced edge cannot lie far outside the iris circle.
					if (fin > solucInicial + 1)
						fin = solucInicial + 1;
					if (fin >= grayImage.getWidth())
						fin = grayImage.getWidth() - 1;
					if (crece){
						for (int j = comienzo; j <= fin; j++){
							int pixel = grayImage.getPixel(j, angulo);
							int pixel_value = Color.red(pixel);
							if (pixel_value == 255){
								buscaExtraCrece = 0;
								buscaExtraDecrece = 0;
								soluc = j;
								SolucRadio[angulo] = j;
								lineaEncontrada = true;
								break;
							}
							// A row with no edge stores -1, except the first and last rows, which
							// take solucInicial so the interpolation below always has a known
							// value at both ends.
							if (j == fin){
								if (crece)
									buscaExtraCrece++;
								else
									buscaExtraDecrece++;
								SolucRadio[angulo] = -1;
								if (angulo != 0 && angulo != grayImage.getHeight() - 1)
									break;
								SolucRadio[angulo] = solucInicial;
								break;
							}
						}
					}
					else{
						for (int j = fin; j >= comienzo; j--){
							int pixel = grayImage.getPixel(j, angulo);
							int pixel_value = Color.red(pixel);
							if (pixel_value == 255){
								buscaExtraCrece = 0;
								buscaExtraDecrece = 0;
								soluc = j;
								SolucRadio[angulo] = j;
								lineaEncontrada = true;
								break;
							}
							if (j == comienzo){
								if (crece)
									buscaExtraCrece++;
								else
									buscaExtraDecrece++;
								SolucRadio[angulo] = -1;
								if (angulo != 0 && angulo != grayImage.getHeight() - 1)
									break;
								SolucRadio[angulo] = solucInicial;
								break;
							}
						}
					}
				}
				
				// Interpola los angulos en los que no se encontro borde
				int count = 0;
				// Each run of -1 rows is filled linearly between the known rows around it; e.g. 10
				// at row 4, two gaps, and 16 at row 7 give 12 and 14.
				for (angulo = 0; angulo < grayImage.getHeight(); angulo++){
					if (SolucRadio[angulo] == -1){
						count++;
					}
					else{
						if (count > 0){
							for (int k = count; k >= 1; k--){
								SolucRadio[angulo - k] = SolucRadio[angulo - k - 1]
										+ (int)Math.round(1.0 / (k + 1) * (SolucRadio[angulo] - SolucRadio[angulo - k - 1]));
							}
						}
						count = 0;
					}
				}
				
				int cont = 0;
				// Each 6° step is split into 24 quarter-degree rays whose edge radius is blended
				// between this row and the previous one; the pass at the row count closes the
				// circle by blending the last row with row 0.
				for (angulo = 0; angulo <= grayImage.getHeight(); angulo++){
					if (angulo > 0){
						int numMuestras = incAngulo * 4;
						for (double deltaAngulo = (angulo - 1) * incAngulo; deltaAngulo < angulo * incAngulo; deltaAngulo += 0.25){
							double radioAux;
							if (angulo == grayImage.getHeight())
								radioAux = (double)SolucRadio[0] * cont / numMuestras
										+ (double)SolucRadio[angulo - 1] * (numMuestras - cont) / numMuestras;
							else
								radioAux = (double)SolucRadio[angulo] * cont / numMuestras
										+ (double)SolucRadio[angulo - 1] * (numMuestras - cont) / numMuestras;
							// Along each ray, full-image pixels from just past the traced edge out
							// to the iris radius are set to 0; e.g. escalado 4, ring start 14 and
							// edge column 8 mask radii 85 to 120 when the iris radius is 120.
							for (int m = (int)Math.ceil(escalado * ((int)(radioPupila_PEQ + incRadio) + radioAux - 1.0)) + 1; m <= radioIris; m++){
								int x = (int)(m * Math.cos(M_PI * deltaAngulo / 180.0) + centroIrisI);
								int y = (int)(m * Math.sin(M_PI * deltaAngulo / 180.0) + centroIrisJ);
								mascara_imagen[OjoGrande.ancho * y + x] = 0;
							}
							int xBorde = (int)(escalado * ((int)(radioPupila_PEQ + incRadio) + radioAux - 1.0)
									* Math.cos(M_PI * deltaAngulo / 180.0) + escalado * centroIrisI_PEQ);
							int yBorde = (int)(escalado * ((int)(radioPupila_PEQ + incRadio) + radioAux - 1.0)
									* Math.sin(M_PI * deltaAngulo / 180.0) + escalado * centroIrisJ_PEQ);
							cont++;
						}
						cont = 0;
					}
				}
			}
			
			// Despliega la corona del iris a una imagen rectangular de 512x67 normalizada en [0,1]
			public int normalizarIris(){
				// The strip is centred on the pupil centre, not the iris centre, and its rows step
				// from the pupil radius toward the iris radius in 67 equal steps.
				int ANGULO = 180;
				int deltaRadio = radioIris - radioPupila;
				float incRadio = deltaRadio / (float) imagen_height;
				imagen_cartesianas = new double[imagen_width][imagen_height];
				mascara_cartesianas = new byte[imagen_width][imagen_height];
				int intensidadMax = 0;
				int intensidadMin = 255;
				for (int i = 0; i < imagen_width; i++){
					// The degree value is computed in integers, so every column gets a whole
					// degree: i=1 gives -180°, i=2 gives -179°, i=256 gives 0°.
					double ang = (-ANGULO + i * 2 * ANGULO / imagen_width) * (M_PI / 180.0);
					for (int j = 0; j < imagen_height; j++){
						// Reads stay inside OjoGrande after a passed check: the iris radius is at
						// least 50, so every frame margin exceeds 20 pixels, more than the 15.5
						// pixels by which the centres may differ.
						int x = (int)((j * incRadio + radioPupila) * Math.cos(ang) + centroPupilaI);
						int y = (int)((j * incRadio + radioPupila) * Math.sin(ang) + centroPupilaJ);
						byte pixel = OjoGrande.imagen[OjoGrande.ancho * y + x];
						int pixel_value = pixel & 0xff;
						imagen_cartesianas[i][j] = pixel_value;
						mascara_cartesianas[i][j] = mascara_imagen[OjoGrande.ancho * y + x];
						int color = (int)imagen_cartesianas[i][j];
						if (color > intensidadMax)
							intensidadMax = color;
						if (color < intensidadMin)
							intensidadMin = color;
					}
				}
				// The stretch factor is an integer: a range of 150 gives 1, so values end within 0
				// to about 0.59, while a range of 50 gives 5 and values up to 250/255.
				int diferencia = intensidadMax - intensidadMin;
				if (diferencia > 0){
					int factor = 255 / diferencia;
					for (int i = 0; i < imagen_width; i++){
						for (int j = 0; j < imagen_height; j++){
							imagen_cartesianas[i][j] = (imagen_cartesianas[i][j] - intensidadMin) * factor;
							imagen_cartesianas[i][j] = imagen_cartesianas[i][j] / 255.0;
						}
					}
				}
				// Extension circular en horizontal y relleno a cero en vertical para el filtrado
				imagen_cartesianas_ext = new double[imagen_width_ext][imagen_height_ext];
				// Strip column c lands at extended column c+16 and row r at extended row r+7; the
				// 16 columns on each side repeat the opposite end of the strip, since the angle
				// wraps around.
				for (int i = ext_horiz; i < imagen_width + ext_horiz; i++){
					for (int j = ext_vert; j < imagen_height_ext; j++){
						imagen_cartesianas_ext[i][j] = imagen_cartesianas[i - ext_horiz][j - ext_vert];
					}
				}
				for (int i = 0; i < ext_horiz; i++){
					for (int j = ext_vert; j < imagen_height_ext; j++){
						imagen_cartesianas_ext[i][j] = imagen_cartesianas[i + (imagen_width - ext_horiz)][j - ext_vert];
					}
				}
				for (int i = imagen_width + ext_horiz; i < imagen_width_ext; i++){
					for (int j = ext_vert; j < imagen_height_ext; j++){
						imagen_cartesianas_ext[i][j] = imagen_cartesianas[i - (imagen_width + ext_horiz)][j - ext_vert];
					}
				}
				for (int i = 0; i < imagen_width_ext; i++){
					for (int j = 0; j < ext_vert; j++){
						imagen_cartesianas_ext[i][j] = 0.0;
					}
				}
				return 0;
			}
			
			// Un bit por sector: 1 si al menos el 80% de sus pixeles son validos
			public byte[] calcularMascara(){
				// Uses the first 64 of the 67 strip rows, the same rows Filtrar reads.
				int imagen_height_filt = 64;
				int tamanyo_x = imagen_width / numSectores_corona;
				int tamanyo_y = imagen_height_filt / numCoronas;
				int num_total_pixels_sector = tamanyo_x * tamanyo_y;
				int porcentaje = 80;
				int index = 0;
				byte[] mascara = new byte[numSectores];
				for (int i = 0; i < mascara.length; i++){
					mascara[i] = 0;
				}
				Bitmap dibugrande = Bitmap.createBitmap(imagen_width, imagen_height_filt, Bitmap.Config.RGB_565);
				Bitmap dibucarte = Bitmap.createBitmap(imagen_width, imagen_height_filt, Bitmap.Config.RGB_565);
				for (int i = 0; i < imagen_width; i++){
					for (int j = 0; j < imagen_height_filt; j++){
						byte pixel = mascara_cartesianas[i][j];
						int pixel_value = pixel & 0xff;
						dibucarte.setPixel(i, j, Color.rgb((int)(imagen_cartesianas[i][j] * 255.0),
								(int)(imagen_cartesianas[i][j] * 255.0), (int)(imagen_cartesianas[i][j] * 255.0)));
						if (pixel_value == 0)
							dibucarte.setPixel(i, j, Color.RED);
						dibugrande.setPixel(i, j, Color.rgb((int)(imagen_cartesianas[i][j] * 255.0),
								(int)(imagen_cartesianas[i][j] * 255.0), (int)(imagen_cartesianas[i][j] * 255.0)));
					}
				}
				for (int m = 0; m < numCoronas; m++){
					for (int l = 0; l < numSectores_corona; l++){
						int suma_pixels_sector = 0;
						for (int i = l * tamanyo_x; i < (l + 1) * tamanyo_x; i++){
							for (int j = m * tamanyo_y; j < (m + 1) * tamanyo_y; j++){
								byte pixel = mascara_cartesianas[i][j];
								int pixel_value = pixel & 0xff;
								suma_pixels_sector += pixel_value;
							}
						}
						// A sector has 16x8 = 128 cells, so 80% means a sum of at least 102.4,
						// i.e. 103 valid cells; mask entries run band by band, matching the code's
						// sector order.
						if (suma_pixels_sector >= num_total_pixels_sector * (porcentaje * 0.01)){
							mascara[index] = 1;
						}
						else{
							for (int i = l * tamanyo_x; i < (l + 1) * tamanyo_x; i++){
								for (int j = m * tamanyo_y; j < (m + 1) * tamanyo_y; j++){
									dibugrande.setPixel(i, j, Color.RED);
								}
							}
						}
						index++;
					}
				}
				return mascara;
			}
			
			// Filtro 7x7: tablas fijas para 0 y 90 grados, Gabor escalado por 100 para el resto
			int[][] GaborFilter(int num_pixels_x, int num_pixels_y, double Sx, double Sy, double theta){
				double[][] filtroG_aux = new double[num_pixels_x][num_pixels_y];
				int[][] filtroG = new int[num_pixels_x][num_pixels_y];
				int factor = 100;
				// Both tables sum to zero, so a flat patch filters to 0 and ProcesarIrisFiltrado's
				// >= test turns it into a 1 bit. filtroG_0 weights first-index offsets below the
				// centre +100 and above it -100, so it responds to change along the angle axis.
				int[][] filtroG_0 = {
						{100, 100, 100, 100, 100, 100, 100},
						{100, 100, 100, 100, 100, 100, 100},
						{100, 100, 100, 100, 100, 100, 100},
						{0, 0, 0, 0, 0, 0, 0},
						{-100, -100, -100, -100, -100, -100, -100},
						{-100, -100, -100, -100, -100, -100, -100},
						{-100, -100, -100, -100, -100, -100, -100}};
				// filtroG_90 gives +100 to small second-index (inner radius) cells and -100 to
				// large ones, with the split shifting outward as the first index grows; its rows
				// sum to -300, -300, -100, 0, 100, 300, 300.
				int[][] filtroG_90 = {
						{100, 100, -100, -100, -100, -100, -100},
						{100, 100, -100, -100, -100, -100, -100},
						{100, 100, 100, -100, -100, -100, -100},
						{100, 100, 100, 0, -100, -100, -100},
						{100, 100, 100, 100, -100, -100, -100},
						{100, 100, 100, 100, 100, -100, -100},
						{100, 100, 100, 100, 100, -100, -100}};
				// Exact comparison works because Filtrar passes the very constants 0.0 and M_PI_2.
				if (theta == 0.0){
					filtroG = filtroG_0;
				}
				else if (theta == M_PI_2){
					filtroG = filtroG_90;
				}
				else{
					// Other angles sample exp(-(x'²/Sx²+y'²/Sy²)/2)·sin(2π·freq·x') on the rotated
					// grid and truncate 100 times each value to an int.
					for (int x = -num_pixels_x / 2; x <= num_pixels_x / 2; x++){
						for (int y = -num_pixels_y / 2; y <= num_pixels_y / 2; y++){
							double xprima = x * Math.cos(theta) + y * Math.sin(theta);
							double yprima = y * Math.cos(theta) - x * Math.sin(theta);
							filtroG_aux[num_pixels_x / 2 + x][num_pixels_y / 2 + y] = Math.exp(-0.5
									* (Math.pow(xprima / Sx, 2) + Math.pow(yprima / Sy, 2)))
									* Math.sin(2.0 * M_PI * freq * xprima);
						}
					}
					for (int i = 0; i < num_pixels_x; i++){
						for (int j = 0; j < num_pixels_y; j++){
							filtroG[i][j] = (int)(factor * filtroG_aux[i][j]);
						}
					}
				}
				return filtroG;
			}
			
			/**
			 * Correlates the padded strip with one 7x7 kernel and stores the 512x64 result in
			 * imagen_filtrada; orientation 1 to 4 selects 0°, 45°, 90° or 135°.
			 */
			void Filtrar(int inicio_x, int inicio_y, double escala_x, double escala_y, int orientacion){
				int imagen_height_filt = 64;
				int imagen_width_filt = imagen_width;
				int[][] filtro_aux = new int[num_pixels_x][num_pixels_y];
				imagen_filtrada = new double[imagen_width_filt][imagen_height_filt];
				double theta = 0.0;
				switch (orientacion){
				case 1:
					theta = 0.0;
					break;
				case 2:
					theta = M_PI_4;
					break;
				case 3:
					theta = M_PI_2;
					break;
				case 4:
					theta = M_PI_4 * 3;
					break;
				default:
					ERROR_ORIENTAT_FILTRAR = 0;
					break;
				}
				int[][] filtroG = GaborFilter(num_pixels_x, num_pixels_y, escala_x, escala_y, theta);
				// With starts 16 and 7 the reads span extended columns 13 to 530 and rows 4 to 73,
				// inside the 544x74 array; rows 4 to 6 are the zero padding.
				for (int i = inicio_x; i < inicio_x + imagen_width_filt; i++){
					for (int j = inicio_y; j < inicio_y + imagen_height_filt; j++){
						double parcial = 0.0;
						for (int x = -num_pixels_x / 2; x <= num_pixels_x / 2; x++){
							for (int y = -num_pixels_y / 2; y <= num_pixels_y / 2; y++){
								parcial += imagen_cartesianas_ext[i + x][j + y] * filtroG[x + num_pixels_x / 2][y + num_pixels_y / 2];
							}
						}
						imagen_filtrada[i - inicio_x][j - inicio_y] = parcial;
					}
				}
			}
			
			// Un bit por sector y filtro segun el signo de la respuesta acumulada
			void ProcesarIrisFiltrado(int origen, double escala_x, double escala_y, int orientacion){
				// Filtrar must fill imagen_filtrada before the sums; each sector's filtered values
				// are added up and only the sign of the total is kept.
				int imagen_height_filt = 64;
				int tamanyo_x = imagen_width / numSectores_corona;
				int tamanyo_y = imagen_height_filt / numCoronas;
				Filtrar(ext_horiz, ext_vert, escala_x, escala_y, orientacion);
				for (int m = 0; m < numCoronas; m++){
					for (int l = 0; l < numSectores_corona; l++){
						double parcial = 0.0;
						for (int i = l * tamanyo_x; i < (l + 1) * tamanyo_x; i++){
							for (int j = m * tamanyo_y; j < (m + 1) * tamanyo_y; j++){
								parcial += imagen_filtrada[i][j];
							}
						}
						// The bit lands at (band*32 + sector)*8 + origen; e.g. band 2, sector 5,
						// origen 3 gives index 555.
						if (parcial >= 0.0)
							feature_vector_G[(m * numSectores_corona + l) * numBits_sector + origen] = 1;
						else
							feature_vector_G[(m * numSectores_corona + l) * numBits_sector + origen] = 0;
					}
				}
			}

	/**
	 * Finds a dark gray level from a histogram: it slides a window of ventana levels over the
	 * cumulative counts and, at the level right after the window count first drops, returns that
	 * level if more than minpixels pixels lie at or below it; otherwise it keeps looking. Returns
	 * 0 if no level qualifies.
	 */
	int calcularLimiteNegro(int[] hist, int ventana, int minpixels) {
		int[] cdf = new int[256];
		int suma=0;
		boolean crece = true;
		int sumaAnt=0;
		int sumaCrecimiento;
		int limite_negro=0;
		for (int i=0; i<256; i++){
			suma += hist[i];
			cdf[i] = suma;
			// E.g. ventana 2 and counts 0, 5, 20, 30, 10, 2 for levels 0-5 give window sums 25,
			// 50, 40, 12 from level 2; the drop at level 4 arms the test, and level 5, with 67
			// pixels at or below it, is returned.
			if(i >= ventana){
				sumaCrecimiento = cdf[i] - cdf[i-ventana];
				if(sumaCrecimiento >= sumaAnt){
					if(crece == false){
						if((cdf[i] > minpixels)){
							limite_negro=i;
							break;
						}
						else{
							crece = true;
						}
					}
				}
				else{
					if(crece == true){
						crece = false;
					}
					else{
						if((cdf[i] > minpixels)){
							limite_negro=i;
							break;
						}
						else{
							crece = true;
						}
					}
				}
				sumaAnt = sumaCrecimiento;
			}

		}
		return limite_negro;
	}
	
	void SWAP(float[] data, int a, int b) {
		float temp = data[a];
		data[a] = data[b];
		data[b] = temp;
	}
	
	/**
	 * In-place complex FFT of nn points stored as interleaved real and imaginary floats, so data
	 * holds 2*nn values and nn must be a power of two; the loops count from 1, hence the -1 on
	 * real-part indices.
	 */
	void FFT(float[] data, long nn, int isign) {
		long n = nn << 1;
		long j = 1;
		long i;
		// The first pass reorders the complex pairs into bit-reversed index order.
		for (i = 1; i < n; i += 2) {
			if (j > i) {
				SWAP(data, (int) j - 1, (int) i - 1);
				SWAP(data, (int) j, (int) i);
			}
			long m = nn;
			while ((int) m >= 2 && j > m) {
				j -= m;
				m >>= 1;
			}
			j += m;
		}
		long istep;
		// Butterfly passes then double the span each time, updating the twiddle factor by a
		// recurrence (wpr = -2sin²(θ/2), wpi = sin θ) instead of calling sin and cos per step;
		// isign sets the sign of the exponent.
		for (long mmax = 2; n > mmax; mmax = istep) {
			istep = mmax << 1;
			double theta = isign * (6.28318530717959 / mmax);
			double wtemp = Math.sin(0.5 * theta);
			double wpr = -2.0 * wtemp * wtemp;
			double wpi = Math.sin(theta);
			double wr = 1.0;
			double wi = 0.0;
			for (long m = 1; m < mmax; m += 2) {
				for (i = m; i <= n; i += istep) {
					j = i + mmax;
					float tempr = (float) (data[(int) j - 1] * wr - data[(int) j] * wi);
					float tempi = (float) (data[(int) j] * wr + data[(int) j - 1] * wi);
					data[(int) j - 1] = data[(int) i - 1] - tempr;
					data[(int) j] = data[(int) i] - tempi;
					data[(int) i - 1] += tempr;
					data[(int) i] += tempi;
				}
				wtemp = wr;
				wr += wr * wpr - wi * wpi;
				wi += wi * wpr + wtemp * wpi;
			}
		}
	}
	
	/**
	 * Unwraps the ring around the pupil into 256 angles by 256 radii, stretches it like
	 * normalizarIris, transforms each radius column along the angle axis, and returns
	 * ERROR_FRAUDE_FFT when the summed squared magnitude exceeds UMBRAL_FRAUDE_FFT.
	 */
	public int Fraude_FFT() {
		int deltaRadio = radioIris - radioPupila;
		float incRadio = deltaRadio / 256.0f;
		double[][] iris_completo_cartesianas = new double[256][256];
		int intensidadMax = 0;
		int intensidadMin = 255;
		for (int i = 0; i < 256; i++) {
			// As in normalizarIris the degree is computed in integers, so each angle is a whole
			// degree; e.g. i=3 gives 1080/256 = 4, so -176°.
			double ang = (i * 2 * 180 / 256 - 180) * (M_PI / 180.0);
			for (int j = 0; j < 256; j++) {
				int x = (int) ((j * incRadio + radioPupila) * Math.cos(ang) + centroPupilaI);
				int y = (int) ((j * incRadio + radioPupila) * Math.sin(ang) + centroPupilaJ);
				byte pixel = OjoGrande.imagen[OjoGrande.ancho * y + x];
				int pixel_value = pixel & 0xff;
				iris_completo_cartesianas[i][j] = pixel_value;
				int color = (int) iris_completo_cartesianas[i][j];
				if (color > intensidadMax)
					intensidadMax = color;
				if (color < intensidadMin)
					intensidadMin = color;
			}
		}
		int diferencia = intensidadMax - intensidadMin;
		if (diferencia > 0) {
			int factor = 255 / diferencia;
			for (int i = 0; i < 256; i++) {
				for (int j = 0; j < 256; j++) {
					iris_completo_cartesianas[i][j] = (iris_completo_cartesianas[i][j] - intensidadMin) * factor;
					iris_completo_cartesianas[i][j] = iris_completo_cartesianas[i][j] / 255.0;
				}
			}
		}
		long ptos_fft = 256;
		float[][] iris_completo_fft = new float[512][256];
		float[] fft_fila = new float[512];
		// Each column cont holds one radius across all 256 angles, packed as real parts with zero
		// imaginary parts; the 512 transformed floats come back in [2i] real and [2i+1] imaginary
		// order.
		for (int cont = 0; cont < 256; cont++) {
			for (int i = 0; i < 256; i++) {
				fft_fila[i * 2] = (float) iris_completo_cartesianas[i][cont];
				fft_fila[i * 2 + 1] = 0.0f;
			}
			FFT(fft_fila, ptos_fft, 1);
			for (int i = 0; i < 512; i++) {
				iris_completo_fft[i][cont] = fft_fila[i];
			}
		}
		float[][] modulo_fft = new float[256][256];
		for (int x = 0; x < 256; x++) {
			for (int y = 0; y < 256; y++) {
				modulo_fft[x][y] = (float) Math.sqrt(Math.pow(iris_completo_fft[x * 2][y], 2)
						+ Math.pow(iris_completo_fft[x * 2 + 1][y], 2));
			}
		}
		double energia = 0.0;
		for (int x = 0; x < 256; x++) {
			for (int y = 0; y < 256; y++) {
				energia += Math.pow(modulo_fft[x][y], 2);
			}
		}
		if (energia > UMBRAL_FRAUDE_FFT)
			return ERROR_FRAUDE_FFT;
		else
			return 0;
	}
	
	/**
	 * Edges of a pupil candidate box in OjoPeq coordinates, with the local dark threshold found
	 * when it was grown.
	 */
	public class CandidatosStruct {
		public int abajo;
		public int arriba;
		public int derecha;
		public int izquierda;
		public int limiteNegro;
	}
	
	/**
	 * Gray image holder: ancho*alto bytes in row-major order, read with & 0xff to get 0-255.
	 */
	public class OjoG {
		public int alto;
		public int ancho;
		public byte[] imagen;
	}
	
	/**
	 * Same layout as OjoG, used for the downsampled image.
	 */
	public class OjoP {
		public int alto;
		public int ancho;
		public byte[] imagen;
	}
	
	public class OjoS {
		public int alto;
		public int ancho;
		public byte[] imagen;
	}

}
