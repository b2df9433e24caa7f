/*
 * Verifies a claimed user by iris. The activity decodes an eye photo from the private file
 * "ArrayOjo", takes UserID from its intent, and reads that user's stored code and mask from
 * "<UserID>_code" and "<UserID>_mask". A press on the start button greys the photo and copies it
 * into OjoGrande, then shrinks it into OjoPeq. It then finds the pupil and iris circles, clears
 * eyelid pixels in mascara_imagen and runs the quality checks. If they pass, the iris becomes a
 * 512x67 strip, then a 256-sector mask and 2048-byte code, and a masked Hamming distance under
 * 0.25 grants access. Steps share state only through fields, so each must run after the one that
 * fills what it reads.
 */
package es.seldario.eyelocker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class VerificDirecta extends Activity implements View.OnClickListener {

	static {
		// OpenCV's native library must be loaded before the first Mat is made.
		OpenCVLoader.initDebug();
	}
	

    /**
     * Contrast reads this many pixels across the left edge of the pupil, and FRONTERA_I as many
     * across the left edge of the iris, each taken on its circle's centre row.
     */
    public static final int FRONTERA_P=20;
    public static final int FRONTERA_I=20;
  
	/**
	 * Minimum max-minus-min grey spread along each of those samples. A smaller spread makes
	 * Contrast report the matching error code.
	 */
	public static final int UMBRAL_DIF_P=30;
	public static final int UMBRAL_DIF_I=30;

	/**
	 * Iris_Size compares the iris diameter, 2*radioIris, with UMBRAL_IRIS_MIN: a diameter under
	 * 100 pixels fails.
	 */
	public static final int UMBRAL_IRIS_MAX=200;  
	public static final int UMBRAL_IRIS_MIN=100;  
    
	/**
	 * OjoG, OjoP and OjoS share one layout: a width, a height and 8-bit grey pixels stored row by
	 * row, so pixel (x, y) sits at imagen[ancho*y + x]. Values are read back with & 0xFF because
	 * Java bytes are signed.
	 */
	public class OjoG
	{
	      public int ancho;
		  public int alto;
		  public byte[] imagen;
	};
	public class OjoP
	{
	      public int ancho;
		  public int alto;
		  public byte[] imagen;
	};
	public class OjoS
	{
	      public int ancho;
		  public int alto;
		  public byte[] imagen;
	};
	
	/**
	 * Spatial frequency of the sine term in GaborFilter. It only affects orientations that are not
	 * exactly 0 or pi/2.
	 */
	public static final float freq = 10.0f;
	/**
	 * The unwrapped iris strip is 512 columns (angle) by 67 rows (radius). It is cut into 8 rings
	 * of 32 sectors, 256 sectors in all, and each sector holds 8 code bytes (2 scales x 4
	 * orientations), so LONG_VECTOR is 2048. The strip is padded by 16 columns on each side and 7
	 * rows on top for the 7x7 filter: 512+32 = 544 wide and 67+7 = 74 high.
	 */
	public static final int 
	   numEscalas 			= 2,
	   numOrientaciones	= 4,
	   numCoronas 			= 8,
	   numSectores			= 256,
	   numBits_sector 		= 8,
	   num_pixels_x		= 7,
	   num_pixels_y 		= 7,
	   imagen_width 		= 512,
	   imagen_height 		= 67,
	   
	   ext_vert = num_pixels_y,
	   ext_horiz = 16,
	 
	   imagen_width_ext		= imagen_width + 2*(ext_horiz),
	   imagen_height_ext 	= 74,
	   numSectores_corona 	= numSectores / numCoronas,
	   LONG_VECTOR 			= numBits_sector * numSectores;
	
	
	/**
	 * Image_Scale requires the iris circle to keep a margin of more than 0.6 radii from the left
	 * and right borders and 0.4 radii from the top and bottom. With radioIris 100, that means more
	 * than 60 and 40 pixels.
	 */
	public static final double DIST_H = 0.6;
	public static final double DIST_V = 0.4;
	 
	/**
	 * Pupil_Iris_Ratio fails above a 0.60 diameter ratio. Eccentric fails when the two centres are
	 * more than 15.5 pixels apart.
	 */
	public static final double UMBRAL_RATIO_IRIS = 0.60;
	public static final double UMBRAL_DIST_CENTROS = 15.5;

	public static final double LIM_SALTO_FLASH = 240.0;
	public static final double LIM_CONTRASTE_FLASH = 128.0;
	
	public static final double M_PI = 3.14159265358979324;
	public static final double M_PI_2 = 1.57079632679489662;
	public static final double M_PI_4 = 0.78539816339744831;
	/**
	 * Angular step in radians for the circular contrast searches, giving about 63 samples on a
	 * full circle.
	 */
	public static final double INCR_ANG = 0.1;
	
	public static final int ERROR_FRAUDE_FFT = 12;
	
	/**
	 * VALOR_FOCUS is the half-way point of Sharpness's score curve: a raw focus sum equal to it
	 * scores exactly 50. UMBRAL_FRAUDE_FFT is the spectral energy limit in Fraude_FFT.
	 */
	public static final int UMBRAL_FRAUDE_FFT = 300000000;
	public static final int VALOR_FOCUS = 300000000;

	/**
	 * Sharpness scores below 65 out of 100 fail.
	 */
	public int UMBRAL_SHARPNESS 						= 65;

	/**
	 * Codes returned by the individual checks. CalidadPost compares each result with its code and
	 * turns it into a 0/1 flag.
	 */
	public static final int ERROR_SHARPNESS 			= 1;
	
	public static final int ERROR_IMAGE_SCALE_H_LEFT 	= 2;
	public static final int ERROR_IMAGE_SCALE_H_RIGHT 	= 3;
	public static final int ERROR_IMAGE_SCALE_V_UP 		= 4;
	public static final int ERROR_IMAGE_SCALE_V_DOWN 	= 5;
	
	public static final int ERROR_CONTRASTE_PUPILA 		= 6;
	public static final int ERROR_CONTRASTE_IRIS 		= 7;
	
	public static final int ERROR_GRAY_SCALE 			= 8;
	
	public static final int ERROR_IRIS_SIZE 			= 9;
	
	public static final int ERROR_PUPIL_IRIS_RATIO 		= 10;
	
	public static final int ERROR_CENTER_DIST 			= 11;
	
	public static final int ERROR_NO_IMAGE 				= 14;
	
	public static final int UMBRAL_DENSIDAD 			= 128;
	
	int ERROR_ORIENTAT_FILTRAR = 13;
	
	/**
	 * One 0/1 flag per quality check, written by CalidadPost and packed by setArrayErrores in a
	 * fixed order for LogError.
	 */
	int error_Sharpness;
	int error_Image_Scale_H_Left, error_Image_Scale_H_Right;
	int error_Image_Scale_V_Up, error_Image_Scale_V_Down;
	int error_Contrast_Pupila;
	int error_Contrast_Iris;
	int error_Gray_Scale_Density;
	int error_Iris_Size;
	int error_Pupil_Iris_Ratio;
	int error_Eccentric;
	int error_Fraude = 0;
	public double sharpness;
	public int centroIrisI, centroIrisJ;
	public int centroPupilaI, centroPupilaJ;
	public int radioIris, radioPupila;
	/**
	 * Statistics of the last histogram built. They are overwritten both by Histograma and by every
	 * HistogramaParte call.
	 */
	int max_histograma, min_histograma, num_puntos;
	int max_histograma_g, min_histograma_g;
	public int contraste_iris_pupila;
	public int contraste_iris_esclerotica;
	/**
	 * Mean of the squared grey levels, truncated to int by Iris_Open.
	 */
	public int energiaMedia;

    byte[] arrayOjo;
    byte[] arrayOjoaux;
    
	/**
	 * OjoGrande holds the full-size grey image and OjoPeq the decimated copy used for the coarse
	 * searches. OjoROI gets a fixed 250000-byte buffer in InicializarIrisBiometrics.
	 */
	OjoG OjoGrande = new OjoG(); 
	OjoG OjoGrandeaux = new OjoG(); 
	OjoP OjoPeq = new OjoP();
	OjoS OjoROI = new OjoS();
	/**
	 * Histogram of OjoPeq, used by buscarCandidatos to pick the global dark threshold.
	 */
	int histograma[] = new int[256];
	
	ImageView iv;
	Button bHelp, bComenzar;
	TextView tvDescrip, tvAcceso, tvChrono, tvPorcent;
	String tvPason_paso_n,tvDescrip_paso_n;

	int ComprobError = 0; 
	CandidatosStruct candidato = new CandidatosStruct();
	
	/**
	 * Pupil candidate boxes in OjoPeq coordinates. MapaCandidatos, indexed [x][y], marks pixels
	 * already inside an accepted box so that they do not seed another candidate.
	 */
	List <CandidatosStruct> Lista_candidatos;
	public boolean [][] MapaCandidatos;

	/**
	 * Code of the verifying image: byte (ring*32 + sector)*8 + bit holds 0 or 1.
	 * ExtraerCaracteristicas fills it and returns this same array.
	 */
	public byte feature_vector_G[] = new byte[LONG_VECTOR];
	int contError = 0;
	/**
	 * Decimation factor between OjoGrande and OjoPeq, set by Preprocesado. Coordinates are
	 * multiplied or divided by it when moving between the two images.
	 */
	int escalado;

	
	/**
	 * The stored code and mask are the bytes of the first line of each user file. The verifying
	 * code and mask come from this image, and the two pairs are compared position by position.
	 */
	byte[] Caract_Code_UserID, Caract_Mask_UserID, Caract_Code_Verif, Caract_Mask_Verif;	
	String FilePath_Code_UserID, FilePath_Mask_UserID;
	float Dist_Hamming;

	/**
	 * Full-size pixel mask: 1 where the iris can be used, 0 where buscaParpados found eyelid.
	 * Iris_Open sets every entry to 1.
	 */
	public byte[] mascara_imagen;
	/**
	 * imagen_cartesianas is [512][67], indexed [angle][radius], with values scaled to 0..1.
	 * imagen_cartesianas_ext is its padded [544][74] copy read by Filtrar.
	 */
	double[][] imagen_cartesianas, imagen_filtrada, imagen_cartesianas_ext;
	double[][] filtroG_o1, filtroG_o2, filtroG_o3, filtroG_o4;
	
	/**
	 * Same [angle][radius] layout as imagen_cartesianas, holding the mascara_imagen value of each
	 * sampled pixel.
	 */
	byte[][] mascara_cartesianas;

	byte[] ArrayErrores = null;
	
	Bitmap foto = null;
	Bitmap bmOjo = null;
	Bitmap bmOjoContorno = null;
	Bitmap bmCannyView = null;
	Bitmap dibuCartes = null;
	byte[] bmArrayOjo = null;
	long startTime;
	long finishTime;
	long memocronometro;
	int cont = 1;
	/**
	 * finalizar becomes 1 after a completed comparison, so the next press closes the activity.
	 * ERROR becomes 1 after failed quality checks, so the next press opens LogError.
	 */
	int finalizar = 0;
	int ERROR = 0;
	
	String UserID;


	
	/**
	 * Order matters. The first call allocates the candidate list and buffers, then views are
	 * bound, the photo is decoded into bmOjo, and UserID is read, which builds the file names of
	 * the two stored templates. If a template file cannot be read, its array stays null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			                 WindowManager.LayoutParams.FLAG_FULLSCREEN);        
		setContentView(R.layout.verificdirecta);

		InicializarIrisBiometrics();
		initialize_android();
		Load_image();
		getdataId();
		Caract_Code_UserID = get_Caract_Code_UserID(FilePath_Code_UserID);
		Caract_Mask_UserID = get_Caract_Mask_UserID(FilePath_Mask_UserID);

	    iv.setImageBitmap(bmOjo);
	}
	
	
	
 	@Override
 	public void onClick(View pressed) {
 		
 		Intent help;
 	    switch (pressed.getId()) {
 	    
		    case R.id.bHelp:
		    	help = new Intent(this, Help.class);
				String Actividad = "VerificDirecta";
				help.putExtra("ActivityFrom",Actividad);		
		    	 
				startActivity(help);
		    	break;

		    case R.id.bComenzar:
		    	// The start button has three states: run the verification, close after a result,
		    	// or report the errors after a failed quality check.
		    	if(ERROR==0){
		    		if(finalizar==0){
			    		MegaProceso();
		    		}else{
		    			finish();
		    		}
		    	}else{
			    	// Sends the error count and the flag array, then closes this screen.
			    	Intent logError = new Intent(this, LogError.class);
			    	logError.putExtra("contError", contError);
			    	ArrayErrores = setArrayErrores();
			    	logError.putExtra("ArrayErrores", ArrayErrores);
					startActivity(logError);
					finish();
		    	}
		    	break;
		    default:
		    	break;
 	    }
 	}


	/**
	 * Runs the whole pipeline inside the click handler, so the screen does not respond until it
	 * returns.
	 */
	private void MegaProceso(){
		startTime = System.nanoTime();
		
		// After this conversion, red equals green equals blue, so Iris_Open can read the grey
		// level from the red channel alone.
		bmOjo = ConvertToGrayscale_Preciso(bmOjo);
		// Reads bmOjo, which must already be grey, and resets every circle field to 0.
		Iris_Open(bmOjo.getWidth(), bmOjo.getHeight());
		Preprocesado();
		// The quality checks read the circles and mask left by Preprocesado.
		ComprobError = CalidadPost();

		// contError counts failed checks, and the message differs for exactly one failure and
		// several.
		if (ComprobError == 1)
		{
			if(contError==1){
				Toast.makeText(getApplicationContext(), getString(R.string.Read_error_process), Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(getApplicationContext(), getString(R.string.Total)+" "+contError+" "+getString(R.string.Read_errors), Toast.LENGTH_LONG).show();
			}
			bComenzar.setText("ERROR");
			bComenzar.setTextColor(Color.RED);
			ERROR = 1;
		}
		else
		{
			// normalizarIris must come first: it builds mascara_cartesianas for calcularMascara
			// and imagen_cartesianas_ext for ExtraerCaracteristicas.
			normalizarIris();
			Caract_Mask_Verif = calcularMascara();
			Caract_Code_Verif = ExtraerCaracteristicas();
			Dist_Hamming = CalcularDistHamming(Caract_Code_UserID,Caract_Mask_UserID,Caract_Code_Verif,Caract_Mask_Verif);
			
			// Converts nanoseconds to milliseconds: 1,500,000,000 ns times 0.000001 gives 1500 ms.
			finishTime = (System.nanoTime()-startTime);
			finishTime = (long) (finishTime*(0.000001));
			tvChrono.setText(getString(R.string.Total_time)+" "+finishTime+"ms");

			// Shows the match as 100 minus 100 times the distance: a distance of 0.18 displays as
			// 82%.
			float Porc_acierto = 100.0f-Dist_Hamming*100.0f;
			String Porc = String.format("%.5f",Porc_acierto);
			// Acceptance threshold on the fraction of differing compared bits. A NaN distance,
			// from 0/0, fails this test and is denied.
			if (Dist_Hamming < 0.25)
			{
				tvDescrip_paso_n = getString(R.string.Persona_ident)+" "+Porc+" "+getString(R.string.Porc_acierto);
				tvPorcent.setText(tvDescrip_paso_n);
				bComenzar.setTextColor(Color.rgb(0, 255, 0));
				
				InputStream is = getResources().openRawResource(R.drawable.acceso_concedido);
			    Bitmap auxSource = BitmapFactory.decodeStream(is);
			    
			    iv.setImageBitmap(auxSource);
				Toast.makeText(getApplicationContext(), getString(R.string.Verification_of)+" "+UserID+" "+getString(R.string.Approved), Toast.LENGTH_LONG).show();
			}
			else
			{
				tvDescrip_paso_n = getString(R.string.No_ID_correct)+" "+Porc+" "+getString(R.string.Porc_acierto);
				tvPorcent.setText(tvDescrip_paso_n);
				bComenzar.setTextColor(Color.rgb(255, 0, 0));
				
				InputStream is = getResources().openRawResource(R.drawable.acceso_denegado);
			    Bitmap auxSource = BitmapFactory.decodeStream(is);
			    
			    iv.setImageBitmap(auxSource);
				Toast.makeText(getApplicationContext(), getString(R.string.Verification_of)+" "+UserID+" "+getString(R.string.Denied), Toast.LENGTH_LONG).show();
			}
			
			// From here on a press on the button calls finish().
			bComenzar.setText("Finalize");
			finalizar=1;
		}

	}

	

	/**
	 * The decimation factor is the image width divided by 150, using integer division before
	 * Round, so 640 pixels gives 4 and 1000 gives 6. Widths under 150 give 0, which is raised to
	 * 1. The eyelid search runs only when the iris search returned 0.
	 */
	public void Preprocesado()
	{	
		escalado = Round(OjoGrande.ancho/150);
		if(escalado==0) escalado=1;
		Resize(escalado);

		
		quitarFondos();
		

		
		Histograma();
		

		busquedaPupila();
		int respuesta=ContornoExterior_nuevo();
		if (respuesta==0)
		  buscaParpados();
	}
	
	

	/**
	 * Nearest-neighbour decimation that keeps every Nth pixel of every Nth row, so small pixel (x,
	 * y) is large pixel (N*x, N*y). For example, 640x480 with N = 4 gives 160x120. Columns and
	 * rows beyond a multiple of N are dropped.
	 */
	public void Resize (int N)
	{
		OjoPeq.ancho=OjoGrande.ancho/N;
		OjoPeq.alto=OjoGrande.alto/N;
		if(OjoPeq.imagen!=null)
			OjoPeq.imagen=null;
		OjoPeq.imagen=new byte[OjoPeq.ancho*OjoPeq.alto];
		
		for(int i=0;i<OjoPeq.ancho*N;i+=N)
		{
			for(int j=0;j<OjoPeq.alto*N;j+=N)
			{
				int x=i/N;
				int y=j/N;
				int z=x+OjoPeq.ancho*y;
				int w=i+OjoGrande.ancho*j;
				
				OjoPeq.imagen[z]=OjoGrande.imagen[w];
				
			}
		}
	}
	
	/**
	 * Flag order: sharpness, left, right, up, down, pupil contrast, iris contrast, grey density,
	 * pupil/iris ratio, iris size, eccentricity, fraud. The receiver must read them in this order,
	 * in which the ratio comes before the size.
	 */
	private byte[] setArrayErrores() {
		byte[] Array = {	(byte)error_Sharpness, (byte)error_Image_Scale_H_Left, (byte)error_Image_Scale_H_Right,
							(byte)error_Image_Scale_V_Up, (byte)error_Image_Scale_V_Down, (byte)error_Contrast_Pupila,
							(byte)error_Contrast_Iris, (byte)error_Gray_Scale_Density, (byte)error_Pupil_Iris_Ratio,
							(byte)error_Iris_Size, (byte)error_Eccentric, (byte)error_Fraude};
		
		return Array;
	}

	private void initialize_android() {
		iv = (ImageView)findViewById(R.id.iv);
		bHelp = (Button)findViewById(R.id.bHelp);
		tvAcceso = (TextView)findViewById(R.id.tvAcceso);
		bComenzar = (Button)findViewById(R.id.bComenzar);
		tvChrono = (TextView)findViewById(R.id.tvChrono);
		tvPorcent = (TextView)findViewById(R.id.tvPorcent);
		bHelp.setOnClickListener(this);
		bComenzar.setOnClickListener(this);
	}
	
	/**
	 * Decodes the PNG bytes and returns a mutable RGB_565 copy, which later setPixel calls need.
	 * If the bytes are not a decodable image, decodeByteArray returns null and the copy call
	 * throws.
	 */
	private Bitmap Array_To_Bitmap(byte[] arrayFoto) {
	    Bitmap bitmap = BitmapFactory.decodeByteArray(arrayFoto, 0, arrayFoto.length);
	    Bitmap bmp2 =  bitmap.copy(Bitmap.Config.RGB_565, true);
	    bitmap = null;
	    return bmp2;
	}

	private void Load_image() {

		// Reads the PNG bytes that MenuVerific wrote to the private file "ArrayOjo". bmOjoContorno
		// refers to the same Bitmap object.
		try {
			FileInputStream in = openFileInput("ArrayOjo");
			// Sizes the buffer from the file channel's length so that readFully loads the whole
			// file in one call. Errors are only printed.
			arrayOjo = new byte[(int) in.getChannel().size()];
			new DataInputStream(in).readFully(arrayOjo);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		bmOjo = Array_To_Bitmap(arrayOjo);
		bmOjoContorno = bmOjo;
	}
	
	
	/**
	 * The starting intent must carry a "UserID" extra. Without any extras, getExtras() returns
	 * null and this line throws.
	 */
	private void getdataId() {
		UserID = getIntent().getExtras().getString("UserID");
		FilePath_Code_UserID = UserID+"_code";	
		FilePath_Mask_UserID = UserID+"_mask";
	}
	
	/**
	 * Reads one line of text from the private file and returns its bytes in the platform default
	 * charset. If the file is missing or empty, the result is null.
	 */
	private byte[] get_Caract_Mask_UserID(String Mask_UserID) {
	    byte[] dataget = null;
	    try{
	        BufferedReader input = new BufferedReader(new InputStreamReader(
	        		openFileInput(Mask_UserID)));
	        String line = input.readLine();
	        input.close();
	        dataget = line.getBytes();
	    } catch(Exception ex){
	    	ex.printStackTrace();
	    }
	    return dataget;
	}
	
	private byte[] get_Caract_Code_UserID(String Code_UserID) {
	    byte[] dataget = null;
	    try{
	        BufferedReader input = new BufferedReader(new InputStreamReader(
	        		openFileInput(Code_UserID)));
	        String line = input.readLine();
	        input.close();
	        dataget = line.getBytes();
	    } catch(Exception ex){
	    	ex.printStackTrace();
	    }
	    return dataget;
	}


	/**
	 * Resets the circle fields and image sizes and allocates the candidate list and the four 8x8
	 * filter arrays. It runs once, from onCreate.
	 */
	public void InicializarIrisBiometrics ()
	{
		centroIrisI = 0;
		centroPupilaI = 0;
	    centroPupilaJ = 0;
	    centroIrisJ = 0;
	    OjoGrande.ancho = 0;
	    OjoGrande.alto = 0;
	    OjoGrande.imagen = null;
	    OjoGrandeaux.alto = 0;
	    OjoGrandeaux.ancho = 0;
	    OjoGrandeaux.imagen = null;
	    OjoPeq.ancho = 0;
	    OjoPeq.alto = 0;
	    OjoROI.ancho = 0;
	    OjoROI.alto = 0;
	    OjoROI.imagen = new byte[250000];
	    radioIris = 0;
	    radioPupila = 0;
	    Lista_candidatos = new ArrayList<CandidatosStruct>();
		filtroG_o1 = new double[8][8];
		filtroG_o2 = new double[8][8];
		filtroG_o3 = new double[8][8];
		filtroG_o4 = new double[8][8];
	}

	/**
	 * Drops the references to the image buffers so that they can be collected.
	 */
	public void FinalizarIrisBiometrics ()
	{
		if(OjoGrande.imagen != null) OjoGrande.imagen = null;
		if(OjoGrandeaux.imagen != null) OjoGrandeaux.imagen = null;
		if(OjoPeq.imagen != null) OjoPeq.imagen = null;
		if(OjoROI.imagen != null) OjoROI.imagen = null;
	}

	/**
	 * Sets OjoGrande to the given size and fills it from bmOjo's red channel in row-major order.
	 * Because bmOjo is RGB_565, red has only 32 distinct levels. OjoGrandeaux takes bmOjo's own
	 * size but a width*height buffer.
	 */
	public void Iris_Open (int width, int height)
	{
		centroIrisI = 0;
		centroPupilaI = 0;
	    centroPupilaJ = 0;
	    centroIrisJ = 0;
		OjoGrande.ancho = 0;
		OjoGrande.alto = 0;
	    OjoPeq.ancho = 0;
	    OjoPeq.alto = 0;
	    radioIris = 0;
	    radioPupila = 0;

	    if(OjoGrande.imagen != null)
	    		OjoGrande.imagen = null;

	    OjoGrande.ancho = width;
	    OjoGrande.alto = height;
	    OjoGrande.imagen = new byte[width*height];

	    if(OjoGrandeaux.imagen != null)
	    		OjoGrandeaux.imagen = null;

	    
	    OjoGrandeaux.ancho 	= bmOjo.getWidth();
	    OjoGrandeaux.alto 	= bmOjo.getHeight();
	    OjoGrandeaux.imagen = new byte[width*height];

	    Bitmap miBmp_aux = bmOjo;
	    int pixel_value = 0;
		int n;
		float energia = 0;

		int size = OjoGrande.alto*OjoGrande.ancho;
		byte[] mascara_imagenAux = new byte[size];
		
        for (int y = 0; y < OjoGrande.alto; y++)
        {
        	for (int x = 0; x < OjoGrande.ancho; x++)
        	{
        		int pixel = miBmp_aux.getPixel(x, y);
        		pixel_value = Color.red(pixel);
        		OjoGrande.imagen [OjoGrande.ancho*y+x] = (byte)pixel_value;
        		
        		// Accumulates the mean of squared grey levels: an image whose pixels are all 100
        		// gives 10000.
        		energia=energia + (float)(pixel_value *pixel_value)/(OjoGrande.alto*OjoGrande.ancho) ;
				n=OjoGrande.ancho*y+x;
				// Every pixel starts as usable. buscaParpados later clears the eyelid pixels.
				mascara_imagenAux[n]=1;
        	}
        }
        
        Round(energia);
		energiaMedia = (int)energia;
		mascara_imagen = mascara_imagenAux;
	}
	

	/**
	 * Builds a grey RGB_565 bitmap from a row-major byte image, using each byte as R, G and B.
	 */
	public Bitmap Array_To_Bitmap_GettingOneByOne (byte[] data, int width, int height)
	{

		  Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		  for (int y = 0; y < height; y++)
		  {
		   for(int x = 0; x < width; x++)
		   {
		    int pixel_direccion = width*y+x;
		    int R = data[pixel_direccion] & 0xFF;
		    bmp.setPixel(x, y, Color.rgb(R, R, R));
		   }
		  }
		  return bmp;
	}
	/**
	 * Luma weights 0.30, 0.59 and 0.11 are truncated to an int. For example, RGB (200, 100, 50)
	 * gives 60 + 59 + 5.5 = 124.5, which becomes 124.
	 */
	public Bitmap ConvertToGrayscale_Preciso(Bitmap bmSource)
	{
	  Bitmap bmAux = Bitmap.createBitmap(bmSource.getWidth(), bmSource.getHeight(), Bitmap.Config.RGB_565);
	  for (int y = 0; y < bmAux.getHeight(); y++)
	  {
	   for (int x = 0; x < bmAux.getWidth(); x++)
	   {
	    int c = bmSource.getPixel(x, y);
	    int R = Color.red(c);
	    int G = Color.green(c);
	    int B = Color.blue(c);
	    int luma = (int)(0.30 * R + 0.59 * G + 0.11 * B);
	    bmAux.setPixel(x, y, Color.rgb(luma, luma, luma));
	   }
	  }
	  return bmAux;
	}
	
	/**
	 * Counts every OjoPeq pixel into the 256-bin histogram and records the lowest and highest
	 * levels seen.
	 */
	public void Histograma()
	{
		int x,y,pixel,pixel_value;
		
		for(x=0;x<256;x++) histograma[x]=0;
		max_histograma=0;
		min_histograma=255;
		num_puntos=0;
		
		for(x=0;x<OjoPeq.ancho;x++)
			for(y=0;y<OjoPeq.alto;y++)
			{
				pixel= OjoPeq.imagen[OjoPeq.ancho*y+x];
				pixel_value =pixel& 0xFF;
				if (pixel_value>max_histograma) max_histograma=pixel_value;
				if (pixel_value<min_histograma) min_histograma=pixel_value;
				histograma[pixel_value]=histograma[pixel_value]+1;
				num_puntos++;
			}
		

	}
	

	
	
	/**
	 * Runs each check and stores a 0/1 flag. Image_Scale returns only the first failing side in
	 * the order left, right, up, down, so at most one scale flag is set. The pupil contrast error
	 * likewise hides the iris contrast error. The result is 1 if any of the eleven flags is set;
	 * error_Fraude is not counted.
	 */
	int CalidadPost()
	{

		int error = 0;
		
		if (Sharpness() == ERROR_SHARPNESS)
			error_Sharpness = 1;
		else error_Sharpness = 0;
		
		if (Image_Scale() == ERROR_IMAGE_SCALE_H_LEFT)
			error_Image_Scale_H_Left = 1;
		else error_Image_Scale_H_Left = 0;
		
		if (Image_Scale() == ERROR_IMAGE_SCALE_H_RIGHT)
			error_Image_Scale_H_Right = 1;
		else error_Image_Scale_H_Right = 0;
		
		if (Image_Scale() == ERROR_IMAGE_SCALE_V_UP)
			error_Image_Scale_V_Up = 1;
		else error_Image_Scale_V_Up = 0;
		
		if (Image_Scale() == ERROR_IMAGE_SCALE_V_DOWN)
			error_Image_Scale_V_Down = 1;
		else error_Image_Scale_V_Down = 0;
		
		
		if (Contrast() == ERROR_CONTRASTE_PUPILA)
			error_Contrast_Pupila = 1;
		else error_Contrast_Pupila = 0;
		
		if (Contrast() == ERROR_CONTRASTE_IRIS)
			error_Contrast_Iris = 1;
		else error_Contrast_Iris = 0;
		
		if (Gray_Scale_Density() == ERROR_GRAY_SCALE)
			error_Gray_Scale_Density = 1;
		else error_Gray_Scale_Density = 0;
		
		if (Pupil_Iris_Ratio() == ERROR_PUPIL_IRIS_RATIO)
			error_Pupil_Iris_Ratio = 1;
		else error_Pupil_Iris_Ratio = 0;
		
		if (Iris_Size() != 0)
			error_Iris_Size = 1;
		else error_Iris_Size = 0;
		
		if (Eccentric() != 0)
			error_Eccentric = 1;
		else error_Eccentric = 0;
		
		contError = 	error_Sharpness+
						error_Image_Scale_H_Left+error_Image_Scale_H_Right+error_Image_Scale_V_Up+error_Image_Scale_V_Down+
						error_Contrast_Pupila+error_Contrast_Iris+
						error_Gray_Scale_Density+
						error_Pupil_Iris_Ratio+
						error_Iris_Size+
						error_Eccentric;

		if(contError!=0) error=1;
			
		return error;
	}
	

	/**
	 * Inclusive box bounds in OjoPeq pixels, plus the local dark threshold that was used to grow
	 * the box.
	 */
	public class CandidatosStruct {
		public int izquierda;
		public int derecha;
		public int arriba;
		public int abajo;
		public int limiteNegro;
	};
	
	/**
	 * The chosen box's half width becomes the pupil radius, and the centre is the box's left and
	 * top edges plus that radius. For example, a box with x from 40 to 60 and top edge at 30 gives
	 * radius 10 and centre (50, 40); with escalado 4 that becomes (200, 160) and radius 40. With
	 * no candidate, the circle fields stay at the zeros set by Iris_Open.
	 */
	void busquedaPupila() 
	{	
		buscarCandidatos();													
		int indiceCandidato = elegirCandidato();
		
		if(indiceCandidato!=-1)
		{

			int candidatoIzda = Lista_candidatos.get(indiceCandidato).izquierda;
			int candidatoArriba = Lista_candidatos.get(indiceCandidato).arriba;
			int candidatoDcha = Lista_candidatos.get(indiceCandidato).derecha;
			
			radioPupila =(candidatoDcha - candidatoIzda)/2;
			centroPupilaI = radioPupila + candidatoIzda;
			centroPupilaJ = radioPupila + candidatoArriba;
			

			radioPupila=radioPupila*escalado;
			centroPupilaI=centroPupilaI*escalado;
			centroPupilaJ=centroPupilaJ*escalado;

			// Refine the pupil circle on the full-size image by maximising the edge contrast
			int contrasteMax=0;
			int centroPupilaIaux = centroPupilaI;
			int centroPupilaJaux = centroPupilaJ;
			int radioPupilaaux = radioPupila;
			// Search window for the refinement: a third of the radius, at most 10. With radius 40,
			// that tests centres within 5 pixels of the scaled centre and radii from 38 to 49.
			int buscar = radioPupila/3;
			if(buscar>10) buscar=10;
			for (int i=centroPupilaIaux-(buscar/2); i<centroPupilaIaux+(buscar/2); i++)
			{
				for (int j=centroPupilaJaux-(buscar/2); j<centroPupilaJaux+(buscar/2); j++)
				{
					for (int r=radioPupilaaux-2; r<radioPupilaaux+buscar; r++)
					{
						float ang;
						int contraste =0;
						int contraste_aux =0;
						int contraste_aux_anterior =0;
						// For each angle, three pairs of pixels are compared: one at r+h just
						// outside the circle and one at r-1-h just inside. A light iris around a
						// dark pupil gives a positive sum, and dividing by 3 averages the three
						// pairs.
						for (ang = 0; ang < 2*M_PI; ang += INCR_ANG)
						{
							contraste_aux = 0;
							for (int h=0; h<=2; h++)
							{
							 int Di1 = (int)((r+h) * Math.cos(ang));
							 int Dj1 = (int)((r+h) * Math.sin(ang));
							 int Di2 = (int)((r-1-h) * Math.cos(ang));
							 int Dj2 = (int)((r-1-h) * Math.sin(ang));
							 int posContraste1 = ((j + Dj1) * OjoGrande.ancho + i + Di1);
							 int posContraste2 = ((j + Dj2) * OjoGrande.ancho + i + Di2);
	
							 if (posContraste1<(OjoGrande.alto*OjoGrande.ancho) && (posContraste1<OjoGrande.alto*OjoGrande.ancho) && posContraste1>0 && posContraste2>0)
							 {
								byte pixel1 = OjoGrande.imagen[posContraste1];
								byte pixel2 = OjoGrande.imagen[posContraste2];
								 
								int pixel_value1 = (pixel1 & 0xFF);
								int pixel_value2 = (pixel2 & 0xFF);
								// Pixels at 230 or above are treated as reflections. Instead of
								// their difference, the last valid running total is added again.
								if (pixel_value1<230 && pixel_value2<230)
								{
								contraste_aux = (contraste_aux + pixel_value1 - pixel_value2);
								contraste_aux_anterior = contraste_aux;
								}
								else contraste_aux = contraste_aux + contraste_aux_anterior;
							}
						   }
							contraste_aux = contraste_aux /3;
							contraste += contraste_aux;
						}
						// The best circle stores r-1, the last radius inside the dark area.
						if (contraste>contrasteMax){
							contrasteMax=contraste;
							centroPupilaI=i;
							centroPupilaJ=j;
							radioPupila=r-1;
						}
					}
				}
			}
			
			
		}
	}
	
	
	/**
	 * Every dark pixel away from the border starts a candidate unless an accepted box already
	 * covers it. A rejected seed marks nothing, so later dark pixels in the same blob are tried
	 * again.
	 */
	void buscarCandidatos() 
	{
		Lista_candidatos.clear();
		
		MapaCandidatos = new boolean [OjoPeq.ancho][OjoPeq.alto];
		
		// Global dark threshold from the full histogram, using a 10-level window and at least 10
		// pixels.
		int limite_negro =calcularLimiteNegro(histograma, 10, 10);
		
		for (int x = 1; x < OjoPeq.ancho-1; x++)
		{
	
			for (int y = 1; y < OjoPeq.alto-1; y++)
			{
					byte pixel = OjoPeq.imagen[ OjoPeq.ancho*y + x ];
					int pixel_value = (pixel & 0xFF);
	
					if(pixel_value<=limite_negro && !(MapaCandidatos[x][y]))
					{
						crearCandidato(x, y);
					}
			}
		}
	}
	
	/**
	 * Grows a box from one dark seed and returns 0 when it is accepted, 1 when it is rejected. The
	 * box may extend at most 1/16 of the width left, 3/16 right and 1/6 of the height up and down.
	 * On a 160x120 image that is 10, 30, 20 and 20 pixels.
	 */
	int crearCandidato(int coordGeneradorX, int coordGeneradorY) 
	{
		int limiteIzda = coordGeneradorX - Round(0.0625f*OjoPeq.ancho);
		if (limiteIzda<1) limiteIzda = 1;
		
		int limiteArriba =coordGeneradorY - Round(0.167f*OjoPeq.alto);
		if (limiteArriba<1) limiteArriba = 1;
		
		int limiteDcha =coordGeneradorX + Round(0.1875f*OjoPeq.ancho);
		if (limiteDcha>=OjoPeq.ancho-1) limiteDcha=OjoPeq.ancho-2;
		
		int limiteAbajo =coordGeneradorY + Round(0.167f*OjoPeq.alto);
		if (limiteAbajo>=OjoPeq.alto-1) limiteAbajo=OjoPeq.alto-2;
		
		// A histogram of that reachable region gives a stricter local threshold, using a 2-level
		// window and at least 15 pixels. The seed itself must not be brighter than it.
		int hist[]=HistogramaParte( limiteIzda, limiteArriba, limiteDcha-limiteIzda, limiteAbajo-limiteArriba);
		int limite_negro_pupila =calcularLimiteNegro(hist, 2, 15);

		int pixelnegro = OjoPeq.imagen[(OjoPeq.ancho*coordGeneradorY) + coordGeneradorX];
		int pixel_valueneg = pixelnegro & 0xFF;
		if ((pixel_valueneg>limite_negro_pupila)) return 1;	
		
		
		// Growth starts from the 3x3 box around the seed, kept one pixel inside the image.
		int candidatoIzda=coordGeneradorX-1;
		int candidatoDcha=coordGeneradorX+1;
		int candidatoArriba=coordGeneradorY-1;
		int candidatoAbajo=coordGeneradorY+1;
		if(candidatoIzda<1) candidatoIzda=1;
		if(candidatoArriba<1) candidatoArriba=1;
		if(candidatoDcha>=OjoPeq.ancho-1) candidatoDcha=OjoPeq.ancho-2;
		if(candidatoAbajo>=OjoPeq.alto-1) candidatoAbajo=OjoPeq.alto-2;

		boolean blancoArriba=false,negro_encontrado=false;
		boolean fin = false;
		boolean finIzq=false;
		boolean finDer=false;
		boolean finArr =false;
		boolean finAba=false;
		int pixel;
		int pixel_value;
		
		// Grow the box on each side while the border still contains dark pixels
		while (!fin)
		{
			// Each pass moves any side whose current edge line still has a dark pixel one step
			// outward. The loop stops after a pass in which no side moves.
			fin=true;
			
			int x=candidatoIzda;
			if(!finIzq){
				for (int y = candidatoArriba; y <= candidatoAbajo; y++){
					pixel = OjoPeq.imagen[ OjoPeq.ancho*y + x ];
					pixel_value = (pixel & 0xFF);
					if(pixel_value <= limite_negro_pupila){ negro_encontrado=true; break; }
					else negro_encontrado=false;
				}
					
				if(negro_encontrado)
				{
					// A side stops once it reaches its limit or comes within 2 pixels of the image
					// edge.
					if(candidatoIzda>2 && candidatoIzda>limiteIzda)
					{
						candidatoIzda--;
						fin = false;
					}
				}
				negro_encontrado=false;
			}
			int y=candidatoArriba;
			if(!finArr){
				for (int xx = candidatoIzda; xx <= candidatoDcha; xx++){
					pixel = OjoPeq.imagen[ OjoPeq.ancho*y + xx];
					pixel_value = (pixel & 0xFF);
					if(pixel_value <= limite_negro_pupila){ negro_encontrado=true; break; }
					else negro_encontrado=false;
				}
								
				if(negro_encontrado)
				{
					if(candidatoArriba>2 && candidatoArriba>limiteArriba )
					{
						candidatoArriba--;
						fin = false;
					}
				}
				negro_encontrado=false;
			}	
			x=candidatoDcha;
			if(!finDer){
				for (int yy = candidatoArriba; yy <= candidatoAbajo; yy++){
					pixel = OjoPeq.imagen[ OjoPeq.ancho*yy + x ];
					pixel_value =(pixel & 0xFF) ;
					if(pixel_value <= limite_negro_pupila){ negro_encontrado=true; break; }
					else negro_encontrado=false;
				}

				if(negro_encontrado)			
				{
					if(candidatoDcha<OjoPeq.ancho-2  && candidatoDcha<limiteDcha)
					{
						candidatoDcha++;
						fin = false;
					}
				}
				negro_encontrado=false;
			}
			y=candidatoAbajo;
			if(!finAba){
				for (int xx = candidatoIzda; xx <= candidatoDcha; xx++){
					pixel = OjoPeq.imagen[ OjoPeq.ancho*y + xx ];
					pixel_value =(pixel & 0xFF) ;
					if(pixel_value <= limite_negro_pupila){ negro_encontrado=true; break; }
					else negro_encontrado=false;
				}

				if(negro_encontrado)		
				{
					if(candidatoAbajo<OjoPeq.alto-2 && candidatoAbajo<limiteAbajo)
					{
						candidatoAbajo++;
						fin = false;
					}
				}
				negro_encontrado=false;
			}		
		}


		// Rejects boxes with a side under 5 pixels, a side longer than half the image, or one side
		// under a third of the other.
		if(candidatoAbajo-candidatoArriba <5)
			return 1;
		if(candidatoDcha-candidatoIzda <5)
			return 1;

		if(candidatoAbajo-candidatoArriba >OjoPeq.alto/2)
			return 1;
		if(candidatoDcha-candidatoIzda >OjoPeq.ancho/2)
			return 1;
		
		if (candidatoAbajo - candidatoArriba < 0.33*(candidatoDcha-candidatoIzda))
			return 1;
		if (candidatoDcha - candidatoIzda < 0.33*(candidatoAbajo - candidatoArriba))
			return 1;
		
		{
			// Rejects a box whose square version, the longer side extended from either edge, would
			// come within 5 pixels of the image border.
			int diametroH = candidatoDcha-candidatoIzda;
			int diametroV = candidatoAbajo - candidatoArriba;
			if(diametroH > diametroV)
			{
				if( (candidatoAbajo-diametroH) <= 5) return 1;
				if( (candidatoArriba+diametroH) >= OjoPeq.alto-5) return 1;
			}
			if(diametroH < diametroV)
			{
				if( (candidatoDcha-diametroV) <= 5) return 1;
				if( (candidatoIzda+diametroV) >= OjoPeq.ancho-5) return 1;
			}
		}

		
		// Only accepted boxes mark the map. The bottom row is left unmarked because of the <
		// bound.
		for (int x = candidatoIzda; x <= candidatoDcha; x++)
			for (int y = candidatoArriba; y < candidatoAbajo; y++) MapaCandidatos[x][y] = true;
		
		
		int diametroH = candidatoDcha - candidatoIzda;
		int diametroV = candidatoAbajo - candidatoArriba;

		// Make the box square, growing towards the darker side unless a bright reflection is next to it
		if (diametroH > diametroV ){

			// A pixel above 220 in the 4 rows above the box counts as a reflection. The box is
			// then squared by moving its top edge to bottom minus width.
			boolean blancoAbajo=false;
			for(int x = candidatoIzda; x < candidatoDcha; x++)
				for(int y = candidatoArriba-4; y <= candidatoArriba; y++)
				{
					pixel = OjoPeq.imagen[ OjoPeq.ancho*y + x ];
					pixel_value =(pixel & 0xFF) ;
					if (pixel_value>220) {candidatoArriba=candidatoAbajo-diametroH;blancoArriba=true;}
					
				}
			// If there was no reflection above, the same test runs on the 4 rows below, and a hit
			// moves the bottom edge instead.
			if(!blancoArriba) for(int x = candidatoIzda; x < candidatoDcha; x++) for(int y = candidatoAbajo; y <= candidatoAbajo+4; y++){pixel = OjoPeq.imagen[ OjoPeq.ancho*y + x ]; pixel_value =(pixel & 0xFF) ; if (pixel_value>220) {candidatoAbajo=candidatoArriba+diametroH;blancoAbajo=true;}}
			
			// With no reflection, the box grows one row at a time toward the darker neighbouring
			// row until height equals width. Each row's sum adds pixel/10. A 20x16 box takes 4
			// steps.
			if(!blancoArriba && !blancoAbajo)
			{
				while(diametroH > diametroV)
				{
					int arriba=0;
					int abajo=0;
					for(int x = candidatoIzda; x < candidatoDcha; x++)
					{
						pixel = OjoPeq.imagen[ OjoPeq.ancho*(candidatoArriba-1) + x ];
						pixel_value =(pixel & 0xFF) ;
						arriba=arriba+pixel_value/10;
						pixel = OjoPeq.imagen[ OjoPeq.ancho*(candidatoAbajo+1) + x ];
						pixel_value =(pixel & 0xFF) ;
						abajo=abajo+pixel_value/10;
					}
					// A tie grows the box downward.
					if (arriba < abajo) candidatoArriba--; else candidatoAbajo++;
					
					diametroH = candidatoDcha-candidatoIzda;
					diametroV = candidatoAbajo-candidatoArriba;
				}
			}
		}
		else{
			
			// The same squaring for boxes taller than wide, using the columns left and right.
			// Square boxes pass through unchanged because the loop condition is false.
			boolean blancoIzda=false;
			boolean blancoDcha=false;
			for(int y = candidatoArriba; y <= candidatoAbajo; y++)
				for(int x = candidatoIzda-4; x <= candidatoIzda; x++)
				{
					
					pixel = OjoPeq.imagen[ OjoPeq.ancho*y + x ];
					pixel_value =(pixel & 0xFF) ;
					if (pixel_value>220) {candidatoIzda=candidatoDcha-diametroV;blancoIzda=true;}
				}
			if(!blancoIzda) for(int y = candidatoArriba; y <= candidatoAbajo; y++) for(int x = candidatoDcha; x <= candidatoDcha+4; x++){pixel = OjoPeq.imagen[ OjoPeq.ancho*y + x ]; pixel_value =(pixel & 0xFF) ; if (pixel_value>220) {candidatoDcha=candidatoIzda+diametroV;blancoDcha=true;}}

			if(!blancoIzda && !blancoDcha)
			{	
				while(diametroH < diametroV)
				{
					int derecha=0;
					int izquierda=0;
					for(int y = candidatoArriba; y <= candidatoAbajo; y++)
					{
						pixel = OjoPeq.imagen[ candidatoDcha+1+(OjoPeq.ancho*y) ];
						pixel_value =(pixel & 0xFF) ;
						derecha=derecha+pixel_value/10;
						pixel = OjoPeq.imagen[ candidatoIzda-1+(OjoPeq.ancho*y) ];
						pixel_value =(pixel & 0xFF) ;
						izquierda=izquierda+pixel_value/10;
					}
					// A tie grows the box to the left.
					if (derecha < izquierda) candidatoDcha++;
					else candidatoIzda--;
					diametroH = candidatoDcha-candidatoIzda;
					diametroV = candidatoAbajo-candidatoArriba;
				}
			}		
		}
		
			
		CandidatosStruct candidato = new CandidatosStruct(); 
		candidato.abajo=candidatoAbajo;
		candidato.arriba=candidatoArriba;
		candidato.derecha=candidatoDcha;
		candidato.izquierda=candidatoIzda;
		candidato.limiteNegro = limite_negro_pupila;
		Lista_candidatos.add(candidato);
		return 0;
	}
		
	
	// Returns the first grey level where the growth of the cumulative histogram changes trend
	int calcularLimiteNegro(int[] hist, int ventana, int minpixels)
	{		
		// cdf[i] counts the pixels at level i or darker, so cdf[i] minus cdf[i-ventana] is the
		// number of pixels in the last ventana levels.
		int[] cdf = new int[256];
		int suma=0;
		int sumaCrecimiento, sumaAnt=0;
		boolean crece = true;
		
		for(int i=0; i<256; i++)
		{ 
			suma=suma+hist[i];
			cdf[i]=suma;
			if (i>=ventana)
			{
				sumaCrecimiento = cdf[i]-cdf[i-ventana];
				// The method returns when this count rises again after a fall, or falls a second
				// time in a row. cdf[i] must also exceed minpixels; otherwise the trend resets to
				// rising.
				if (sumaCrecimiento>=sumaAnt)
				{
					if (!crece)
					{
						if(cdf[i]>minpixels) return i;
						else crece=true;
					}	
				}
				else
				{
					if (crece){crece=false;}
					else {
						if(cdf[i]>minpixels) return i;
						else crece=true;
					}
				}
				sumaAnt=sumaCrecimiento;
			}		
		}
		// A histogram with no such turn gives threshold 0, so only pure black counts as dark.
		return 0;
	}

	/**
	 * Histogram of the rectangle from (indexX, indexY) with sizeX columns and sizeY rows, so the
	 * right and bottom bounds are excluded. It also overwrites max_histograma, min_histograma and
	 * num_puntos.
	 */
	int[] HistogramaParte (int indexX, int indexY, int sizeX, int sizeY)
	{
		int x,y,pixel,pixel_value;
		int histogramaParte[]=new int[256];
		for(x=0;x<256;x++) histogramaParte[x]=0;
		max_histograma=0;
		min_histograma=255;
		num_puntos=0;
		
		for(x=indexX;x<indexX+sizeX;x++)
		{
			for(y=indexY;y<indexY+sizeY;y++)
			{
				pixel= OjoPeq.imagen[OjoPeq.ancho*y+x];			
				pixel_value =(pixel & 0xFF) ;
				if (pixel_value>max_histograma) max_histograma=pixel_value;
				if (pixel_value<min_histograma) min_histograma=pixel_value;
				histogramaParte[pixel_value]=histogramaParte[pixel_value]+1;
				num_puntos++;
			}
		}

		return histogramaParte;
	}
	

	int elegirCandidato() {
		int retVal=-1;
		int numeroCandidatos = Lista_candidatos.size();
		
		if (numeroCandidatos==0) retVal=-1;
		else if (numeroCandidatos==1) retVal=0;
		
		else {
			int maximaPuntuacion = 0;														
			int puntos;
			// The highest score wins, and a tie keeps the earlier candidate. If every score is 0
			// or less, index 0 is returned.
			retVal=0;
			
			for (int i=0;i<numeroCandidatos;i++)
			{ 
				puntos = calcularPuntuacion2(Lista_candidatos.get(i));
				if (puntos>maximaPuntuacion)
				{
					maximaPuntuacion=puntos;
					retVal=i;
				}
			}
	
		}
		return retVal;
	}
	
	/**
	 * Score = centrality (0..100) + circle fit (0..100) - the candidate's dark threshold, so
	 * darker pupils are preferred. The radius comes from the height of the box, which is square
	 * after crearCandidato.
	 */
	int calcularPuntuacion2(CandidatosStruct candidato)
	{
		int puntos = 0;

		int radio = (candidato.abajo-candidato.arriba)/2;
		int centroX = radio+candidato.izquierda;
		int centroY = radio+candidato.arriba;
		
		// Candidates closer to the image centre score higher
		float posRelativaX = (float)(centroX)/(float)OjoPeq.ancho;
		if (posRelativaX>0.5)posRelativaX=1-posRelativaX;
		float posRelativaY = (float)(centroY)/(float)OjoPeq.alto;
		if (posRelativaY>0.5)posRelativaY=1-posRelativaY;
		// Each axis scores 100 at the image centre and 0 at an edge. On a 160x120 image, centre
		// (50, 60) gives 62.5 and 100, which Round averages to 81.
		posRelativaX=2*posRelativaX*100;
		posRelativaY=2*posRelativaY*100;
		puntos = puntos + Round((posRelativaX+posRelativaY)/2);
		

		
		// Counts matching pixels: dark pixels, or 255 reflections, inside the inscribed circle,
		// and non-dark pixels outside it. A 20x20 box where all 400 pixels match scores 100.
		int coincidencias = 0;
		for(int x = candidato.izquierda; x < candidato.derecha; x++)
			for(int y = candidato.arriba; y < candidato.abajo; y++)
			{
				if( (int)Math.sqrt( Math.pow(Math.abs(x-centroX),2) + Math.pow(Math.abs(y-centroY),2) ) <= radio )
				{
					int pixel = OjoPeq.imagen[OjoPeq.ancho*y+x];			
					int pixel_value =(pixel & 0xFF) ;
					if(pixel_value <= candidato.limiteNegro || pixel_value==255){
						coincidencias++;
					}
				}
				else
				{
					int pixel = OjoPeq.imagen[OjoPeq.ancho*y+x];			
					int pixel_value =(pixel & 0xFF);
					if(pixel_value > candidato.limiteNegro){
						coincidencias++;
					}
				}
			}
		int puntosCirculo=(int)( ((double)coincidencias*100)/Math.pow(radio * 2, 2));
		puntos = puntos+puntosCirculo;

		return puntos-candidato.limiteNegro;
	}
	
	// Scans each row from both ends up to the first non-dark pixel; the image is left unchanged
	void quitarFondos() 
	{
		int pixel, pixel_value;
		
		for (int y = 0; y < OjoPeq.alto; y++)
		{
			for (int x = 0; x < OjoPeq.ancho; x++)
			{

					pixel = OjoPeq.imagen[ OjoPeq.ancho*y + x ] ;
					pixel_value =(pixel & 0xFF)	;
					// 30 is the grey level that ends the scan of a row.
					if (pixel_value>=30)
					{
						x=OjoPeq.ancho;
					}

			}
			
		}
		
		for (int y = OjoPeq.alto-1; y > 0; y--)
		{
			for (int x = OjoPeq.ancho-1; x > 0; x--)
			{

				pixel = OjoPeq.imagen[ OjoPeq.ancho*y + x ]; 
				pixel_value =(pixel & 0xFF) ;
				if (pixel_value>=30)
				{
					x=0;
				}
			
			}
			
		}
	}

    
	/**
	 * Rounds half down: fractions above 0.5 go up, so 2.6 gives 3 and 2.5 gives 2. Negative values
	 * truncate toward zero, so -1.7 gives -1.
	 */
	int Round (float x)
	{
		int q;
		float r;
		q=(int)x;
		r=x-q;
		if (r>0.5) q++;
		return q;
	}
	
	
	
	/**
	 * Finds the iris circle and returns 0, or returns 1 to skip the eyelid search. The iris centre
	 * is searched within a third of the pupil radius around the pupil centre, with 1.8 pupil radii
	 * of room to each side. For pupil (300, 250) r 40 and escalado 4, that is columns 71..78 and
	 * rows 59..65 of OjoPeq with a margin of 18.
	 */
	int ContornoExterior_nuevo()
	{
		int wini,wfin,hini,hfin;
		int buscartamaño= radioPupila/3;
		int buscarcentro= (int) (radioPupila*1.8);
		wini=centroPupilaI-buscartamaño;
		wfin=centroPupilaI+buscartamaño;
		hini=centroPupilaJ-buscartamaño;
		hfin=centroPupilaJ+buscartamaño;
		wini=wini/escalado;
		hini=hini/escalado;
		wfin=wfin/escalado;
		hfin=hfin/escalado;
		buscarcentro=buscarcentro/escalado;
		
		// When the window leaves too little room inside OjoPeq, the iris is set equal to the pupil
		// and 1 is returned.
		if(buscarcentro<wini && buscarcentro<hini && wfin+buscarcentro<OjoPeq.ancho && hfin+buscarcentro<OjoPeq.alto){}
		else{
			centroIrisI = centroPupilaI;
			centroIrisJ = centroPupilaJ;
			radioIris = radioPupila;
			return 1;
		}


		// Coarse search on the reduced image, using only the lateral arcs of the iris border
		float ang;
		long contraste=0;
		long contrasteMax=0;
		int centroIrisIaux = 0;
		int centroIrisJaux = 0;
		int radioIrisaux = 0;
		
		for (int i=wini; i<=wfin; i++)
			for (int j=hini; j<=hfin; j++)
			{
				// The first radius tried must enclose the pupil: the offset from the pupil centre
				// plus the pupil radius plus 6. A candidate 2 pixels from a pupil of small radius
				// 10 starts at 18.
				int rinicio=(int)Math.sqrt(Math.pow(j-(centroPupilaJ)/escalado,2) + Math.pow(i-(centroPupilaI)/escalado,2));
				rinicio=rinicio+radioPupila/escalado+6;
				// Radii stop where the ring plus 3 pixels would leave OjoPeq, or at 5 pupil radii:
				// 50 for pupil radius 40 at escalado 4.
				for (int r=rinicio; r<=i-3&&r<=j-3 &&(OjoPeq.ancho>=r+i+3)&& (OjoPeq.alto >=r+j+3)&&r<=radioPupila*5/escalado; r++)
				{
					contraste=0;
					// Only the side arcs, -30..45 and 135..210 degrees, are sampled, leaving out
					// the top and bottom of the circle. Each angle adds the averaged
					// outer-minus-inner difference of three pixel pairs.
					for (ang = (float) (-M_PI/6); ang < M_PI_4; ang += INCR_ANG)
					{
						long contraste_aux = 0;
						for (int h=0; h<=2; h++)
						{
							int Di1 = (int)((r+h) * Math.cos(ang));
							int Dj1 = (int)((r+h) * Math.sin(ang));
							int Di2 = (int)((r-1-h) * Math.cos(ang));
							int Dj2 = (int)((r-1-h) * Math.sin(ang));
	
							int pixel1 =(int) OjoPeq.imagen[ (j+Dj1) * OjoPeq.ancho + i+(Di1)] & 0xFF;
							int pixel2 =(int) OjoPeq.imagen[ (j+Dj2) * OjoPeq.ancho + i+(Di2)] & 0xFF;
							contraste_aux = pixel1 + contraste_aux - pixel2;
						}
						contraste_aux = (int) (contraste_aux/3);
						contraste += contraste_aux;
	
					}
					for (ang = (float) (3 * M_PI_4); ang < 7 * M_PI / 6; ang += INCR_ANG)
					{
						long contraste_aux = 0;
						for (int h=0; h<=2; h++)
						{
							int Di1 = (int)((r+h) * Math.cos(ang));
							int Dj1 = (int)((r+h) * Math.sin(ang));
							int Di2 = (int)((r-1-h) * Math.cos(ang));
							int Dj2 = (int)((r-1-h) * Math.sin(ang));
							
							int pixel1 =(int) OjoPeq.imagen[ (j+Dj1) * OjoPeq.ancho + i+(Di1)] & 0xFF;
							int pixel2 =(int) OjoPeq.imagen[ (j+Dj2) * OjoPeq.ancho + i+(Di2)] & 0xFF;
							contraste_aux = pixel1 + contraste_aux - pixel2;
						}
						contraste_aux = (int) (contraste_aux/3);
						contraste += contraste_aux;
					}
					// The strongest edge is kept, scaled back to full-size pixels, with r-1 as the
					// radius just inside the edge.
					if (contraste>contrasteMax){
						contrasteMax=contraste;
						centroIrisI=escalado*i;
						centroIrisJ=escalado*j;
						radioIris=escalado*(r-1);
					}
				}
			}
		// Zero fields mean the coarse search found no positive contrast, and 1 is returned.
		// Otherwise the result is refined on OjoGrande within escalado+1 of the centre and
		// escalado+2 of the radius.
		if (centroIrisI!=0&&centroIrisJ!=0&&radioIris!=0) 
		{
			// Fine search on the full-size image around the coarse result
			contrasteMax=0;
			centroIrisIaux = centroIrisI;
			centroIrisJaux = centroIrisJ;
			radioIrisaux = radioIris;

			int h = OjoGrande.alto;
			for (int i=centroIrisIaux-escalado-1; i<escalado+centroIrisIaux+1; i++)
			{
				for (int j=centroIrisJaux-escalado-1; j<escalado+centroIrisJaux+1; j++)
				{
					for (int r=radioIrisaux-escalado-2; r<escalado+radioIrisaux+2; r++)
					{
						contraste=0;
						for (ang = (float) (-M_PI/6); ang < M_PI_4; ang += INCR_ANG)
						{
							long contraste_aux = 0;
							for (int c=0; c<=2; c++)
							{
								int Di1 = (int)((r+c) * Math.cos(ang));
								int Dj1 = (int)((r+c) * Math.sin(ang));
								int Di2 = (int)((r-1-c) * Math.cos(ang));
								int Dj2 = (int)((r-1-c) * Math.sin(ang));
								int pixel1 =(int) OjoGrande.imagen[ (j+Dj1) * OjoGrande.ancho + i+(Di1)] & 0xFF;
								int pixel2 =(int) OjoGrande.imagen[ (j+Dj2) * OjoGrande.ancho + i+(Di2)] & 0xFF;
								contraste_aux =pixel1 + contraste_aux - pixel2;
											
							}
							contraste_aux = (int) (contraste_aux/3);
							contraste += contraste_aux;
							
						}
						for (ang = (float) (3 * M_PI_4); ang < 7 * M_PI / 6; ang += INCR_ANG)
						{
							long contraste_aux = 0;
							for (int c=0; c<=2; c++)
							{
								int Di1 = (int)((r+c) * Math.cos(ang));
								int Dj1 = (int)((r+c) * Math.sin(ang));
								int Di2 = (int)((r-1-c) * Math.cos(ang));
								int Dj2 = (int)((r-1-c) * Math.sin(ang));
								int pixel1 =(int) OjoGrande.imagen[ (j+Dj1) * OjoGrande.ancho + i+(Di1)] & 0xFF;
								int pixel2 =(int) OjoGrande.imagen[ (j+Dj2) * OjoGrande.ancho + i+(Di2)] & 0xFF;
								contraste_aux =pixel1 + contraste_aux - pixel2;
							}
							contraste_aux = (int) (contraste_aux/3);
							contraste += contraste_aux;
						}
						if (contraste>contrasteMax){
							contrasteMax=contraste;
							centroIrisI=i;
							centroIrisJ=j;
							radioIris=r-1;
						}
					}
				}
			}
		}
		else return 1;
		
		return 0;
	}
	
	/**
	 * Same as Array_To_Bitmap_GettingOneByOne, but takes the height before the width.
	 */
	public Bitmap CopyDataToBitmap (byte[] data, int height, int width)
	{

		  Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

		  for (int i = 0; i < width; i++)
		  {
		   for (int j = 0; j < height; j++)
		   {
		    int pixel_direccion = j * width + i;
		    int R = data[pixel_direccion] & 0xFF;

		    bmp.setPixel(i, j, Color.rgb(R, R, R) );
		   }
		  }
		  return bmp;
	}

	/**
	 * Works on OjoPeq with every circle divided by escalado. It unwraps the band from the pupil
	 * radius plus a fifth of the pupil-to-iris gap out to 1.3 iris radii, and runs Canny on it. It
	 * then follows an edge row by row and clears full-size mask pixels from that edge out to the
	 * iris radius.
	 */
	void buscaParpados()
	{
		int centroIrisI_PEQ = centroIrisI/escalado;
		int centroIrisJ_PEQ = centroIrisJ/escalado;
		int radioIris_PEQ = radioIris/escalado;
		int centroPupilaI_PEQ = centroPupilaI/escalado;
		int centroPupilaJ_PEQ = centroPupilaJ/escalado;
		int radioPupila_PEQ = radioPupila/escalado;
		
		byte data_pixel;
		int R,x,y;
		int deltaRadio = radioIris_PEQ-radioPupila_PEQ;
		float incRadio = deltaRadio/5.0f;
		int r, angulo;
		// For pupil 10 and iris 30: incRadio is 4 and radii run from 14 to 39, so there are 26
		// columns. Angles every 6 degrees give 60 rows, and soluc is 16, the column of the iris
		// border.
		int tamRadio = (int)(1.3*radioIris_PEQ)-(int)(radioPupila_PEQ+ incRadio)+1;
		int incAngulo = 6;
		int tamAngulo = 360/incAngulo;
		byte[] arrayParte = new byte[tamRadio*tamAngulo];
		int soluc, pos = 0, PosRadio = 0, PosAng = 0;
		dibuCartes = Bitmap.createBitmap(tamRadio, tamAngulo, Bitmap.Config.RGB_565);
		soluc = radioIris_PEQ-(int)(radioPupila_PEQ+incRadio);

		// Unwrap the iris ring into a polar image: one row per angle, one column per radius
		for(angulo=0; angulo<360; angulo+=incAngulo)
		{
			for(r= (int)(radioPupila_PEQ+incRadio); r<=(int)(1.3*(float)radioIris_PEQ); r++)
			{
				x=(int) (r*Math.cos(Math.PI*angulo/180.0)) + centroIrisI_PEQ;
				y=(int) (r*Math.sin(Math.PI*angulo/180.0)) + centroIrisJ_PEQ;
				// Samples outside OjoPeq stay at the bitmap's initial colour.
				if(x<OjoPeq.ancho&&x>0&&y<OjoPeq.alto&&y>0) 
				{
					arrayParte[pos] = OjoPeq.imagen[(OjoPeq.ancho*y)+x];
					
					data_pixel = arrayParte[pos];
					R = data_pixel & 0xFF;
					dibuCartes.setPixel(PosRadio, PosAng, Color.rgb(R,R,R) );
				}
				pos++;
				PosRadio++;
			}
			PosAng++;
			PosRadio = 0;
		}

		Bitmap grayImageAux = Bitmap.createBitmap(dibuCartes.getWidth(), dibuCartes.getHeight(), Bitmap.Config.RGB_565);
		Mat matGrayImage = new Mat();
		Mat matGrayImage_Canny = new Mat();
		
		Bitmap grayImage = ConvertToGrayscale_Preciso(dibuCartes);
		Utils.bitmapToMat(grayImage, matGrayImage);
		// Canny hysteresis thresholds of 170 and 270. Edge pixels come back as 255 and are read
		// through the red channel.
		Imgproc.Canny(matGrayImage, matGrayImage_Canny, 170.0, 270.0);
		Utils.matToBitmap(matGrayImage_Canny, grayImage);

		
		bmCannyView = Bitmap.createBitmap(dibuCartes.getWidth(), dibuCartes.getHeight(), Bitmap.Config.RGB_565);
		bmCannyView = grayImage;
		
		// Follow the eyelid edge row by row, limiting the search window around the previous hit
		int[] SolucRadio = new int[bmCannyView.getHeight()];
		// The search starts 2 columns beyond the iris border. solucInicial, 18 in the example,
		// caps every window at column solucInicial+1, so edges further out are ignored.
		soluc+=2;
		int solucInicial = soluc;
		boolean crece, lineaEncontrada;
		int pix;
		int buscaExtraCrece = 0;
		int buscaExtraDecrece = 0;
		lineaEncontrada = false;
		// Until a first edge is found, each row searches soluc-2..soluc+2. After that, the first
		// and third quarters of the rows search outward and widen inward by 2 columns per
		// consecutive miss. The second and fourth quarters search inward and widen outward.
		for (angulo=0;angulo<bmCannyView.getHeight();angulo++)
		{
			crece = true;
			int comienzo = soluc-2;
			int fin = soluc+2;
			
			
			if(!lineaEncontrada)
			{
				crece = true;
				comienzo = soluc-2;
				fin = soluc+2;
			}
			else if(angulo<bmCannyView.getHeight()/4){
				crece = true;
				comienzo = soluc-2-buscaExtraCrece*2;
				fin = soluc+2;
			}
			else if(angulo<bmCannyView.getHeight()/2){
				crece = false;
				comienzo = soluc-1;
				fin = soluc+2+buscaExtraDecrece*2;
			}
			else if(angulo<3*bmCannyView.getHeight()/4){
				crece = true;
				comienzo = soluc-2-buscaExtraCrece*2;
				fin = soluc+2;
			}
			else{
				crece = false;
				comienzo = soluc-1;
				fin = soluc+2+buscaExtraDecrece*2;
			}
			
			if(comienzo<=0) comienzo=1;
			if (fin>solucInicial+1) fin=solucInicial+1;
			if (fin>=bmCannyView.getWidth()) fin=bmCannyView.getWidth()-1;

			if(crece)
			{
				for (int i=comienzo;i<=fin;i++)
				{
					pix = bmCannyView.getPixel(i, angulo);
					int pixel_value = Color.red(pix);
					if(pixel_value==255)
					{
						buscaExtraCrece=0;buscaExtraDecrece=0;soluc=i;SolucRadio[angulo]=i;lineaEncontrada=true;break;
					}
					// A miss marks the row -1, except the first and last rows, which take
					// solucInicial so that interpolation always has both ends.
					if(i==fin){if (crece) buscaExtraCrece++; else buscaExtraDecrece++;SolucRadio[angulo]=-1;
					if (angulo==0 || angulo==bmCannyView.getHeight()-1)SolucRadio[angulo]=solucInicial ;break;
					}
				}	
			}
			else
			{
				for (int i=fin;i>=comienzo;i--)
				{
					pix = bmCannyView.getPixel(i, angulo);
					int pixel_value = Color.red(pix);
					if(pixel_value==255)
					{
						buscaExtraCrece=0;buscaExtraDecrece=0;soluc=i;SolucRadio[angulo]=i;lineaEncontrada=true;break;
					}
					if(i==comienzo) {if (crece) buscaExtraCrece++; else buscaExtraDecrece++;SolucRadio[angulo]=-1;
					if (angulo==0 || angulo==bmCannyView.getHeight()-1)SolucRadio[angulo]=solucInicial ;break;}
				}	
			}
		}
		// Interpolate the rows where no edge was found
		int count = 0;
		for (angulo=0;angulo<bmCannyView.getHeight();angulo++)
		{
			if(SolucRadio[angulo]==-1){count++;}
			else {
				if(count>0) 
				{
					for(int paso=count;paso>=1;paso--) 
					{
						// Each missing row gets its left neighbour plus a share of the gap to the
						// right one, filled from the left end of the run using the row just
						// updated. For 10, -1, -1, 16 the first gap row becomes 10+round(6/3) = 12
						// and the second 12+round(4/2) = 14.
						SolucRadio[angulo-paso] = 
							SolucRadio[angulo-paso-1]+
							(int) Math.round((1.0/(paso+1))*
								(SolucRadio[angulo]-SolucRadio[angulo-paso-1]));
					} 
				}
				count=0;
			}
		}
		


		// Mask out everything beyond the eyelid edge in the full-size mask
		int cont = 0, m = 0;
		double radioAux;
		double deltaAngulo;

		// Each 6-degree step is split into 24 quarter-degree samples. The radius is interpolated
		// linearly from row angulo-1 toward row angulo, and the final step wraps back to row 0.
		for (angulo=0; angulo<=bmCannyView.getHeight(); angulo++)
		{
			if(angulo>0)
			{

				int numMuestras = incAngulo*4;
				for (deltaAngulo=(angulo-1)*incAngulo;deltaAngulo<angulo*incAngulo;deltaAngulo+=0.25)
				{

					if(angulo==bmCannyView.getHeight()) radioAux=(double)(SolucRadio[0])*cont/numMuestras+(double)(SolucRadio[angulo-1])*(numMuestras-cont)/numMuestras;
					else radioAux=(double)(SolucRadio[angulo])*cont/numMuestras+(double)(SolucRadio[angulo-1])*(numMuestras-cont)/numMuestras;
					// Clears full-size mask pixels from just beyond the scaled edge out to
					// radioIris. With inner radius 14, edge column 16 and escalado 4, m runs from
					// ceil(4*29)+1 = 117 to radioIris. A row left at solucInicial starts beyond
					// radioIris, so it clears nothing.
					for ( m = (int) Math.ceil(escalado*((int) (radioPupila_PEQ +incRadio)+radioAux-1))+1; m<=radioIris ; m++)
					{
						x=(int)((m)*Math.cos(Math.PI*deltaAngulo/180.0)+centroIrisI );
						y=(int)((m)*Math.sin(Math.PI*deltaAngulo/180.0)+centroIrisJ );
						mascara_imagen[(OjoGrande.ancho*y)+x] = 0;
					}
					x=(int)((escalado*((int) (radioPupila_PEQ+incRadio)+radioAux-1))*Math.cos(Math.PI*deltaAngulo/180.0)+escalado*centroIrisI_PEQ);
					y=(int)((escalado*((int) (radioPupila_PEQ+incRadio)+radioAux-1))*Math.sin(Math.PI*deltaAngulo/180.0)+escalado*centroIrisJ_PEQ);
					cont++;
				}
				cont=0;
			}
		}
	}
	
	/**
	 * Draws on the given bitmap itself, which must be mutable. The iris ring is green and the
	 * pupil ring yellow, each at radius r-1, r and r+1 through 1440 steps. angulo/4 is integer
	 * division, so each whole degree is drawn four times.
	 */
	public Bitmap PintaContornos_N(Bitmap source)
	{	
		Bitmap photo = source;
		
		int i = centroIrisI;
		int j = centroIrisJ;
		if (i<photo.getWidth()&&i>0&&j<photo.getHeight()&&j>0) photo.setPixel(i, j, Color.GREEN);
		int ip = centroPupilaI;
		int jp = centroPupilaJ;
		if (ip<photo.getWidth()&&ip>0&&jp<photo.getHeight()&&jp>0) photo.setPixel(ip, jp, Color.YELLOW);
		int angulo;
		for (angulo=0; angulo<2*720; angulo++)
		{
			int I_Mas_Iris = (int)((radioIris)* Math.cos(angulo/4*0.01745)) + centroIrisI;
			int J_Mas_Iris = (int)((radioIris)* Math.sin(angulo/4*0.01745)) + centroIrisJ;
			int Ip_Mas_Iris = (int)((radioPupila)* Math.cos(angulo/4*0.01745)) + centroPupilaI;
			int Jp_Mas_Iris = (int)((radioPupila)* Math.sin(angulo/4*0.01745)) + centroPupilaJ;

			if (I_Mas_Iris<photo.getWidth()&&I_Mas_Iris>0&&J_Mas_Iris<photo.getHeight()&&J_Mas_Iris>0)
			{
				photo.setPixel(I_Mas_Iris, J_Mas_Iris, Color.GREEN);
				photo.setPixel(Ip_Mas_Iris, Jp_Mas_Iris, Color.YELLOW);
			}
			
			I_Mas_Iris = (int)((radioIris+1)* Math.cos(angulo/4*0.01745)) + centroIrisI;
			J_Mas_Iris = (int)((radioIris+1)* Math.sin(angulo/4*0.01745)) + centroIrisJ;
			Ip_Mas_Iris = (int)((radioPupila+1)* Math.cos(angulo/4*0.01745)) + centroPupilaI;
			Jp_Mas_Iris = (int)((radioPupila+1)* Math.sin(angulo/4*0.01745)) + centroPupilaJ;
			
			
			if (I_Mas_Iris<photo.getWidth()&&I_Mas_Iris>0&&J_Mas_Iris<photo.getHeight()&&J_Mas_Iris>0)
			{
				photo.setPixel(I_Mas_Iris, J_Mas_Iris, Color.GREEN);
				photo.setPixel(Ip_Mas_Iris, Jp_Mas_Iris, Color.YELLOW);
			}
			
			I_Mas_Iris = (int)((radioIris-1)* Math.cos(angulo/4*0.01745)) + centroIrisI;
			J_Mas_Iris = (int)((radioIris-1)* Math.sin(angulo/4*0.01745)) + centroIrisJ;
			Ip_Mas_Iris = (int)((radioPupila-1)* Math.cos(angulo/4*0.01745)) + centroPupilaI;
			Jp_Mas_Iris = (int)((radioPupila-1)* Math.sin(angulo/4*0.01745)) + centroPupilaJ;
			
			
			if (I_Mas_Iris<photo.getWidth()&&I_Mas_Iris>0&&J_Mas_Iris<photo.getHeight()&&J_Mas_Iris>0)
			{
				photo.setPixel(I_Mas_Iris, J_Mas_Iris, Color.GREEN);
				photo.setPixel(Ip_Mas_Iris, Jp_Mas_Iris, Color.YELLOW);
			}
		}
		
		
		return photo;
	}

	public int normalizarIris () 
	{

		int ANGULO = 180;
		int deltaRadio = radioIris-radioPupila;
		// Each of the 67 rows steps the radius by (iris - pupil)/67. With pupil 40 and iris 120,
		// that is about 1.19 pixels per row.
		float incRadio = deltaRadio/(float)imagen_height;
		
		int r, r_pupilaI, r_irisI, angulo;

		imagen_cartesianas = new double[imagen_width][imagen_height];
		mascara_cartesianas = new byte[imagen_width][imagen_height];

		int x,y,pixel,pixel_value, color, diferencia,factor;
		int maximo_global = 0, minimo_global = 255;

		// Polar-to-rectangular unwrapping of the iris between the pupil and the iris border
		for(r_pupilaI = 0; r_pupilaI < imagen_width; r_pupilaI++)
		{
			// The angle is computed in integer degrees: columns 0 and 1 both map to -180, column 2
			// to -179 and column 256 to 0. Samples are taken around the pupil centre, not the iris
			// centre.
			double ang = (-ANGULO + r_pupilaI*2*ANGULO/imagen_width)*(Math.PI/180.0);
			for (r_irisI=0; r_irisI < imagen_height; r_irisI++) {
				x = (int) ( ( (float)r_irisI*incRadio + (float)radioPupila ) * Math.cos( ang ) + centroPupilaI );
				y = (int) ( ( (float)r_irisI*incRadio + (float)radioPupila ) * Math.sin( ang ) + centroPupilaJ );
				
				
				pixel = OjoGrande.imagen[(OjoGrande.ancho*y)+x];
		    	pixel_value = (pixel & 0xFF);
		    	imagen_cartesianas [r_pupilaI][r_irisI] = pixel_value;
		    	mascara_cartesianas [r_pupilaI][r_irisI] = mascara_imagen[(OjoGrande.ancho*y)+x];
		    	
		    	
		        color = (int)imagen_cartesianas [r_pupilaI][r_irisI];
				if (color > maximo_global) maximo_global = color;
				if (color < minimo_global) minimo_global = color;
				
		    	
			}
		}
		  
		if (maximo_global - minimo_global > 0) 
		{
			diferencia = maximo_global - minimo_global;
			// The stretch factor is an integer. A range of 40..200 gives 255/160 = 1, so values
			// become (v-40)/255 and the top reaches only 0.627.
			factor = 255 / diferencia;

			for (r=0; r < imagen_width; r++) {
				for (angulo=0; angulo < imagen_height; angulo++) {
					imagen_cartesianas[r][angulo] = (imagen_cartesianas[r][angulo]-minimo_global) * factor;
					imagen_cartesianas[r][angulo] = imagen_cartesianas[r][angulo] / (double)255;
				}
			}
		}
		  
		// Extended copy wrapping around horizontally, with empty rows on top
		imagen_cartesianas_ext = new double[imagen_width_ext][imagen_height_ext];
	    
		
		
		// Copies the strip 16 columns right and 7 rows down inside the padded array.
		for(int I = ext_horiz; I < imagen_width+ext_horiz; I++)
			for(int J = ext_vert; J < imagen_height+ext_vert; J++){
				imagen_cartesianas_ext[I][J] = imagen_cartesianas [I-ext_horiz][J-ext_vert];
			}
		// The left pad repeats the last 16 columns and the right pad the first 16, because angle
		// wraps around.
		for (int I = 0; I < ext_horiz; I++)
			for (int J = ext_vert; J < imagen_height+ext_vert; J++){
				imagen_cartesianas_ext[I][J] = imagen_cartesianas [I+imagen_width-ext_horiz][J-ext_vert];
			}
		
		for (int I = imagen_width+ext_horiz; I < imagen_width+2*ext_horiz; I++)
			for (int J = ext_vert; J < imagen_height+ext_vert; J++){
				imagen_cartesianas_ext[I][J] = imagen_cartesianas [I-imagen_width-ext_horiz][J-ext_vert];
			}
		
		// The 7 rows above the strip are set to zero. No rows are added below: Filtrar reads at
		// most row 73, the last one.
		for (int I = 0; I < imagen_width_ext; I++)
			for (int J = 0; J < ext_vert; J++){
				imagen_cartesianas_ext[I][J] = 0.0;
			}
	     return 0;
	}


	
/**
 * Builds one byte per sector, ring*32 + sector, equal to 1 when the sector is usable. Sectors are
 * 16 columns by 8 rows (67/8 = 8), so only the first 64 strip rows count.
 */
public byte[] calcularMascara() 
{
    int numSectores;
    int alturaSector;
    int anchuraSector;    
    int num_total_pixels_sector;
    // With 128 pixels per sector, 80% requires a mask sum of at least 102.4, which means 103
    // unmasked pixels.
    int porcentaje = 80;
    int i=0,m=0,l=0,suma_pixels_sector = 0;
	int pixel_value;
    byte[] mascara =  new byte[numCoronas*numSectores_corona];
   
    for(i = 0; i < mascara.length; i++)
    	mascara[i] = 0;
    
    i = 0;

    alturaSector = imagen_height/numCoronas;
    numSectores = numSectores_corona;
    anchuraSector = imagen_width/numSectores_corona;
    num_total_pixels_sector = alturaSector*anchuraSector;
    int altura_filt = alturaSector*numCoronas;
    
    Bitmap dibugrande = Bitmap.createBitmap(imagen_width, altura_filt, Bitmap.Config.RGB_565);
    Bitmap dibucarte = Bitmap.createBitmap(imagen_width, altura_filt, Bitmap.Config.RGB_565);
    for(int I=0;I<imagen_width;I++)
    		for(int J=0;J<altura_filt;J++){
    			pixel_value = mascara_cartesianas[I][J]&0xFF;
    			dibucarte.setPixel(I, J, Color.rgb((int) (imagen_cartesianas[I][J]*255), (int) (imagen_cartesianas[I][J]*255), (int) (imagen_cartesianas[I][J]*255)));
    			if(pixel_value==0) dibucarte.setPixel(I, J, Color.RED);
    			dibugrande.setPixel(I, J, Color.rgb((int) (imagen_cartesianas[I][J]*255), (int) (imagen_cartesianas[I][J]*255), (int) (imagen_cartesianas[I][J]*255)));
    		}
    
    // A sector is valid when at least the given percentage of its pixels is unmasked
    for(m=0, i=0; m < numCoronas; m++)
    {
    	
    	for(l=0; l < numSectores; l++, i++)
    	{
    		suma_pixels_sector = 0;
    	   	for(int I=l*anchuraSector;I<(l+1)*anchuraSector ;I++)
    	 		for(int J=m*alturaSector;J<(m+1)*alturaSector ;J++)
    	 		{
    	 				pixel_value = mascara_cartesianas[I][J]&0xFF;
    	 				suma_pixels_sector += pixel_value;
    	 		}

    	 	if (suma_pixels_sector >= num_total_pixels_sector * (porcentaje*0.01)){
    	 		mascara[i] = (byte) 1;
    	 	}
    	 	else{ 
    	 		for(int I=l*anchuraSector;I<(l+1)*anchuraSector ;I++)
        	 		for(int J=m*alturaSector;J<(m+1)*alturaSector ;J++)
        	 			dibugrande.setPixel(I, J, Color.RED);
    	 	}
    	}
    }
 
	
	return mascara;
}




/**
 * Returns a 7x7 integer kernel indexed [x][y]. Theta exactly 0 or pi/2 returns a fixed table,
 * ignoring the scales. Any other theta samples a Gaussian envelope with widths Sx and Sy times
 * sin(2*pi*freq*x'), scaled by 100 and truncated.
 */
int[][] GaborFilter (int num_pixels_x, int num_pixels_y, double Sx, double Sy, double theta)
{
                int factor = 100;
	double[][] filtroG_aux = new double[num_pixels_x][num_pixels_y];
	int[][] filtroG = new int[num_pixels_x][num_pixels_y];  
	
	// As used by Filtrar, the first index runs along angle: +100 before the centre column, 0 on it
	// and -100 after it, the same at every radius.
	int filtroG_0[][] = {
					{100,100,100,100,100,100,100},
				    {100,100,100,100,100,100,100},
				    {100,100,100,100,100,100,100},
				    {0,0,0,0,0,0,0},
				    {-100,-100,-100,-100,-100,-100,-100},
				    {-100,-100,-100,-100,-100,-100,-100},
				    {-100,-100,-100,-100,-100,-100,-100}
				  };
	  
	int filtroG_90[][] = {
					{100,100,-100,-100,-100,-100,-100},
					{100,100,-100,-100,-100,-100,-100},
					{100,100,100,-100,-100,-100,-100},
					{100,100,100,0,-100,-100,-100},
					{100,100,100,100,-100,-100,-100},
					{100,100,100,100,100,-100,-100},
					{100,100,100,100,100,-100,-100}
				  };
  

  if (theta == 0.0)
  {
    filtroG = filtroG_0;
  }
  else if (theta == M_PI_2)
  {
    filtroG = filtroG_90;
  }
  else
  {
		for (int x = -num_pixels_x/2; x <= num_pixels_x/2; x++)
		{
		  for (int y = -num_pixels_y/2; y <= num_pixels_y/2; y++)
		  {
	 
			  double xprima = x * Math.cos(theta) + y * Math.sin(theta);
			  double yprima = y * Math.cos(theta) - x * Math.sin(theta);
			  filtroG_aux [num_pixels_x/2 + x] [num_pixels_y/2 + y] = Math.exp(-0.5 * (Math.pow(xprima/Sx, 2) + Math.pow(yprima/Sy, 2))) * Math.sin(2.0*M_PI*freq*xprima);
		  }
		}
		
		for (int i = 0; i < num_pixels_x; i++)
		   for (int j = 0; j < num_pixels_y; j++)
				filtroG[i][j] = (int)(factor*filtroG_aux [i] [j]);
  }
  return filtroG;
}


/**
 * Correlates the 7x7 kernel with the padded strip over a 512x64 output starting at padded
 * (inicio_x, inicio_y). Orientations 1..4 select 0, 45, 90 and 135 degrees; any other value keeps
 * theta 0.
 */
void Filtrar (int inicio_x, int inicio_y, double escala_x, double escala_y, int orientacion)
{
	double parcial, theta = 0.0;
	int [][] filtroG;
	int imagen_height_filt = 64, imagen_width_filt = imagen_width;
	int filtroAux[][] = new int [num_pixels_x][num_pixels_y];
	
  	imagen_filtrada = new double[imagen_width_filt][imagen_height_filt];
  	switch(orientacion)
  	{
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
  			theta = M_PI_4*3;
  			break;
  		default: 
  			ERROR_ORIENTAT_FILTRAR=0;
  	}
  	
  	filtroG = GaborFilter (num_pixels_x, num_pixels_y, escala_x, escala_y, theta);
	
    // With the start at (16, 7), reads stay within padded columns 13..530 and rows 4..73, all
    // inside 544x74.
    for(int i = inicio_x; i < imagen_width_filt+inicio_x; i++)
    	for(int j = inicio_y; j < imagen_height_filt+inicio_y; j++){
    		parcial = 0.0;
    		for(int l = -num_pixels_x/2; l<=num_pixels_x/2; l++)
      			for(int m = -num_pixels_y/2; m<=num_pixels_y/2; m++)
      				parcial += imagen_cartesianas_ext [ i+l ] [ j+m ] * filtroG [ l+(num_pixels_x/2) ] [ m+(num_pixels_y/2) ];
      		imagen_filtrada[i-inicio_x] [j-inicio_y] = parcial; 
      	}
}
  

/**
 * Filters the strip, then writes one code byte per sector: 1 when the sector's summed response is
 * at least 0, else 0. The byte lands at bit position origen (0..7) of the sector's 8-byte group.
 */
void ProcesarIrisFiltrado (int origen, double escala_x, double escala_y, int orientacion)
{
	int imagen_height_filt = 64, imagen_width_filt = imagen_width;
	double parcial;
  
  	// Sectors are 512/32 = 16 columns by 64/8 = 8 rows of the filtered image.
  	int tamanyo_x = imagen_width_filt/numSectores_corona;
  	int tamanyo_y = imagen_height_filt/numCoronas;
	
	Filtrar(ext_horiz, ext_vert, escala_x, escala_y, orientacion);
  
	// One bit per sector: sign of the summed filter response
	for(int m = 0; m < numCoronas; m++)
    {
		for(int l = 0; l < numSectores_corona; l++)
		{
    		parcial = 0.0;
    		
     		for(int x = l*tamanyo_x; x < (l+1)*tamanyo_x; x++)
   	 			for(int y = m*tamanyo_y; y < (m+1)*tamanyo_y; y++)
   	 			{
   	 				parcial += imagen_filtrada [x] [y];
   	 			}

   	 		// For ring 2, sector 5 and origen 3 the index is (64+5)*8 + 3 = 555.
   	 		if (parcial >= 0) feature_vector_G[((m*numSectores_corona)+(l))*numBits_sector+(origen)] = (byte) 1;
   	 		else feature_vector_G[((m*numSectores_corona)+(l))*numBits_sector+(origen)] = (byte) 0;
   	 		
		}
    }

}


/**
 * Bits 0..3 of each sector use scale 4 at 0, 45, 90 and 135 degrees, and bits 4..7 use scale 1.
 * The returned array is the shared field, so a later call overwrites it.
 */
public byte[] ExtraerCaracteristicas()
{
	double e1_x = 4.0, e1_y = 4.0, e2_x = 1.0, e2_y = 1.0;
    
	ProcesarIrisFiltrado(0, e1_x, e1_y, 1);
	ProcesarIrisFiltrado(1, e1_x, e1_y, 2);
	ProcesarIrisFiltrado(2, e1_x, e1_y, 3);
	ProcesarIrisFiltrado(3, e1_x, e1_y, 4);
    ProcesarIrisFiltrado(4, e2_x, e2_y, 1);
    ProcesarIrisFiltrado(5, e2_x, e2_y, 2);
    ProcesarIrisFiltrado(6, e2_x, e2_y, 3);
    ProcesarIrisFiltrado(7, e2_x, e2_y, 4); 
    
    
    return feature_vector_G;
}



/**
 * Circular right shift by N sectors (N*8 bytes). With 256 bytes and N = 1, result[0..7] is
 * old[248..255] and result[8] is old[0].
 */
byte[] Desplazar (int N, byte[] ElArray)
{
		int n = N*8;
	    byte[] ArrayElegido = ElArray;
	    byte[] ArrayRetorno = new byte[ArrayElegido.length];
	    
		for (int i = 0; i < n; i++) { ArrayRetorno[i] = ArrayElegido[((ArrayElegido.length-n)+i)]; }
		for (int i = n; i < ArrayElegido.length; i++) { ArrayRetorno[i] = ArrayElegido[i-n]; }
		
	    return ArrayRetorno;
	}

/**
 * The same circular shift, by n mask entries.
 */
byte[] Desplazar_mask (int n, byte[] mascara)
{
		byte[] ArrayElegido = mascara;
	  	byte[] ArrayRetorno = new byte[ArrayElegido.length];
	  	    
	  	for (int i = 0; i < n; i++) { ArrayRetorno[i] = ArrayElegido[((ArrayElegido.length-n)+i)]; }
	  	for (int i = n; i < ArrayElegido.length; i++) { ArrayRetorno[i] = ArrayElegido[i-n]; }
	  		
	  	return ArrayRetorno;
	 }


/**
 * Returns {differing code bytes, bytes compared}. Only sectors whose mask is nonzero in both
 * inputs are compared, 8 bytes each. The loop length comes from mascara1.
 */
int[] DistHammingAux (byte[] codigo1, byte[] mascara1, byte[] codigo2, byte[] mascara2)
{
	int bits_distintos_vs_comparados[] = new int[2];
	int sum_XOR = 0, sect_comparados = 0, LONG_EFECTIVA;
	
	for(int i=0; i<mascara1.length; i++)
	{
		byte masc1 = mascara1[i];
		byte masc2 = mascara2[i];
		
		int masc_value1= (masc1 & 0xFF);
		int masc_value2= (masc2 & 0xFF);
		
		if(masc_value1!=0 && masc_value2!=0)
		{
			sect_comparados++;
			for(int j=0; j<8; j++)
			{
					byte cod1 = codigo1[(i*8)+j];
					byte cod2 = codigo2[(i*8)+j];
					int cod_value1= (cod1 & 0xFF);
					int cod_value2= (cod2 & 0xFF);
					
					if(cod_value1 != cod_value2){sum_XOR++;}
			}
		}
		
	}
	LONG_EFECTIVA = sect_comparados*8;
	
	bits_distintos_vs_comparados[0] = (sum_XOR);
	bits_distintos_vs_comparados[1] = (LONG_EFECTIVA);
 	return bits_distintos_vs_comparados;
}


// Best distance of one ring, also trying rotations of one or two sectors in both directions
int[] CalcularDistHamming_Corona (byte[] codigo_corona1, byte[] mascara_corona1, byte[] codigo_corona2, byte[] mascara_corona2)
{
	int[] resultado = new int[2];
	
	 byte[] codigo_leido_der = new byte[codigo_corona2.length];
	 byte[] mascara_Caract_UID_Verif_der = new byte[mascara_corona2.length];
	 byte[] codigo_leido_izq = new byte[codigo_corona2.length];
	 byte[] mascara_Caract_UID_Verif_izq = new byte[mascara_corona2.length];
	 
	 // The unshifted comparison is the default result. If it compares no sector, {0, 0} is
	 // returned and no rotation is tried.
	 int[] dist_aux = DistHammingAux (codigo_corona1, mascara_corona1, codigo_corona2, mascara_corona2);
	 resultado[0] = dist_aux[0];
	 resultado[1] = dist_aux[1];
	 
	if(dist_aux[1]!=0)
	{
		 float dmin = (float)dist_aux[0]/(float)dist_aux[1];
			
		 	int i = 1;
		 	
 			while(i<=2)
			{
 				// Shifting the first code right and the second code right covers rotations in both
 				// directions. A later pair with an equal ratio replaces the stored counts.
 				codigo_leido_der = Desplazar (i, codigo_corona1);
 				mascara_Caract_UID_Verif_der = Desplazar_mask (i, mascara_corona1);
 				dist_aux = DistHammingAux (codigo_leido_der, mascara_Caract_UID_Verif_der, codigo_corona2, mascara_corona2);
 				float d = (float)dist_aux[0]/(float)dist_aux[1];
 				
 				// Pairs that compare no sector divide 0 by 0 and give NaN, which never passes the
 				// dmin == d test. For example, 60/200 unshifted and 40/192 after one shift keep
 				// {40, 192}.
 				if(dist_aux[1]!=0) dmin = Math.min(dmin,d);
 				
 				if(dmin==d){resultado[0] = dist_aux[0]; resultado[1] = dist_aux[1]; }
 				
 				codigo_leido_izq = Desplazar (i, codigo_corona2);
 				mascara_Caract_UID_Verif_izq = Desplazar_mask (i, mascara_corona2);
 				dist_aux = DistHammingAux (codigo_corona1, mascara_corona1, codigo_leido_izq, mascara_Caract_UID_Verif_izq);
 				d = (float)dist_aux[0]/(float)dist_aux[1];
 				
 				if(dist_aux[1]!=0) dmin = Math.min(dmin,d);
 				
 				if(dmin==d){resultado[0] = dist_aux[0]; resultado[1] = dist_aux[1]; }
 				
 				i++;
 			}
	}
	
	
	 
	return resultado;
}
/**
 * Each ring of 32 sectors, 256 code bytes and 32 mask bytes, is aligned on its own. The result is
 * the total differing bytes over the total compared. 320 different out of 1600 gives 0.2. Both
 * code arrays need 2048 entries and both masks 256.
 */
public float CalcularDistHamming(byte[] feature_vector_G_UID, byte[] mascara, byte[] feature_vector_G_UID_Verif, byte[] mascara_Verif ) 
 {
	byte[] corona1_1 = new byte[numSectores_corona*numBits_sector], corona2_1 = new byte[numSectores_corona*numBits_sector], corona3_1 = new byte[numSectores_corona*numBits_sector], corona4_1 = new byte[numSectores_corona*numBits_sector];
	byte[] corona5_1 = new byte[numSectores_corona*numBits_sector], corona6_1 = new byte[numSectores_corona*numBits_sector], corona7_1 = new byte[numSectores_corona*numBits_sector], corona8_1 = new byte[numSectores_corona*numBits_sector];
	byte[] corona1_2 = new byte[numSectores_corona*numBits_sector], corona2_2 = new byte[numSectores_corona*numBits_sector], corona3_2 = new byte[numSectores_corona*numBits_sector], corona4_2 = new byte[numSectores_corona*numBits_sector];
	byte[] corona5_2 = new byte[numSectores_corona*numBits_sector], corona6_2 = new byte[numSectores_corona*numBits_sector], corona7_2 = new byte[numSectores_corona*numBits_sector], corona8_2 = new byte[numSectores_corona*numBits_sector];
	byte[] mask1_1 = new byte[numSectores_corona], mask2_1 = new byte[numSectores_corona], mask3_1 = new byte[numSectores_corona], mask4_1 = new byte[numSectores_corona];
	byte[] mask5_1 = new byte[numSectores_corona], mask6_1 = new byte[numSectores_corona], mask7_1 = new byte[numSectores_corona], mask8_1 = new byte[numSectores_corona];
	byte[] mask1_2 = new byte[numSectores_corona], mask2_2 = new byte[numSectores_corona], mask3_2 = new byte[numSectores_corona], mask4_2 = new byte[numSectores_corona];
	byte[] mask5_2 = new byte[numSectores_corona], mask6_2 = new byte[numSectores_corona], mask7_2 = new byte[numSectores_corona], mask8_2 = new byte[numSectores_corona];

	System.arraycopy(feature_vector_G_UID, 0, corona1_1, 0, 32*8);
	System.arraycopy(feature_vector_G_UID, 32*8, corona2_1, 0, 32*8);
	System.arraycopy(feature_vector_G_UID, 64*8, corona3_1, 0, 32*8);
	System.arraycopy(feature_vector_G_UID, 96*8, corona4_1, 0, 32*8);
	System.arraycopy(feature_vector_G_UID, 128*8, corona5_1, 0, 32*8);
	System.arraycopy(feature_vector_G_UID, 160*8, corona6_1, 0, 32*8);
	System.arraycopy(feature_vector_G_UID, 192*8, corona7_1, 0, 32*8);
	System.arraycopy(feature_vector_G_UID, 224*8, corona8_1, 0, 32*8);
	
	System.arraycopy(feature_vector_G_UID_Verif, 0, corona1_2, 0, 32*8);
	System.arraycopy(feature_vector_G_UID_Verif, 32*8, corona2_2, 0, 32*8);
	System.arraycopy(feature_vector_G_UID_Verif, 64*8, corona3_2, 0, 32*8);
	System.arraycopy(feature_vector_G_UID_Verif, 96*8, corona4_2, 0, 32*8);
	System.arraycopy(feature_vector_G_UID_Verif, 128*8, corona5_2, 0, 32*8);
	System.arraycopy(feature_vector_G_UID_Verif, 160*8, corona6_2, 0, 32*8);
	System.arraycopy(feature_vector_G_UID_Verif, 192*8, corona7_2, 0, 32*8);
	System.arraycopy(feature_vector_G_UID_Verif, 224*8, corona8_2, 0, 32*8);

	System.arraycopy(mascara, 0, mask1_1, 0, 32);
	System.arraycopy(mascara, 32, mask2_1, 0, 32);
	System.arraycopy(mascara, 64, mask3_1, 0, 32);
	System.arraycopy(mascara, 96, mask4_1, 0, 32);
	System.arraycopy(mascara, 128, mask5_1, 0, 32);
	System.arraycopy(mascara, 160, mask6_1, 0, 32);
	System.arraycopy(mascara, 192, mask7_1, 0, 32);
	System.arraycopy(mascara, 224, mask8_1, 0, 32);

	System.arraycopy(mascara_Verif, 0, mask1_2, 0, 32);
	System.arraycopy(mascara_Verif, 32, mask2_2, 0, 32);
	System.arraycopy(mascara_Verif, 64, mask3_2, 0, 32);
	System.arraycopy(mascara_Verif, 96, mask4_2, 0, 32);
	System.arraycopy(mascara_Verif, 128, mask5_2, 0, 32);
	System.arraycopy(mascara_Verif, 160, mask6_2, 0, 32);
	System.arraycopy(mascara_Verif, 192, mask7_2, 0, 32);
	System.arraycopy(mascara_Verif, 224, mask8_2, 0, 32);


	int Num_Mascaras_Comparado_Total = 0;
	int Num_bits_diferentes = 0;
	
	int[] auxiliar;

	auxiliar = CalcularDistHamming_Corona (corona1_1, mask1_1, corona1_2, mask1_2);
    Num_Mascaras_Comparado_Total += auxiliar[1];
	Num_bits_diferentes += auxiliar[0];
	
	auxiliar = CalcularDistHamming_Corona (corona2_1, mask2_1, corona2_2, mask2_2);
    Num_Mascaras_Comparado_Total += auxiliar[1];
	Num_bits_diferentes += auxiliar[0];
	
	auxiliar = CalcularDistHamming_Corona (corona3_1, mask3_1, corona3_2, mask3_2);
    Num_Mascaras_Comparado_Total += auxiliar[1];
	Num_bits_diferentes += auxiliar[0];
	
	auxiliar = CalcularDistHamming_Corona (corona4_1, mask4_1, corona4_2, mask4_2);
    Num_Mascaras_Comparado_Total += auxiliar[1];
	Num_bits_diferentes += auxiliar[0];
	
	auxiliar = CalcularDistHamming_Corona (corona5_1, mask5_1, corona5_2, mask5_2);
    Num_Mascaras_Comparado_Total += auxiliar[1];
	Num_bits_diferentes += auxiliar[0];
	
	auxiliar = CalcularDistHamming_Corona (corona6_1, mask6_1, corona6_2, mask6_2);
    Num_Mascaras_Comparado_Total += auxiliar[1];
	Num_bits_diferentes += auxiliar[0];
	
	auxiliar = CalcularDistHamming_Corona (corona7_1, mask7_1, corona7_2, mask7_2);
    Num_Mascaras_Comparado_Total += auxiliar[1];
	Num_bits_diferentes += auxiliar[0];
	
	auxiliar = CalcularDistHamming_Corona (corona8_1, mask8_1, corona8_2, mask8_2);
    Num_Mascaras_Comparado_Total += auxiliar[1];
	Num_bits_diferentes += auxiliar[0];

	return (float)Num_bits_diferentes/Num_Mascaras_Comparado_Total;
}


// Focus measure: squared difference between each central 4x4 block (x3) and the 48 pixels around it
public int Sharpness()
{

	long valor = 0;
	int error = 0;

	// Steps every 4 pixels from 4 to size-4, so the 8x8 window from i-4..i+3 and j-4..j+3 stays
	// inside the image.
	for(int j=4; j<OjoGrande.alto-4; j+=4)
		for(int i=4; i<OjoGrande.ancho-4; i+=4)
			{   int suma_centro = 0, suma_borde = 0;
				int pixel = OjoGrande.imagen [OjoGrande.ancho*(j - 2) + (i-2)];
	     		int pixel_value = (pixel & 0xFF); suma_centro += pixel_value;
	     		
	     		pixel = OjoGrande.imagen [OjoGrande.ancho*(j - 2) + (i-1)];
	     		pixel_value = (pixel & 0xFF); suma_centro += pixel_value;
	     		
	     		pixel = OjoGrande.imagen [OjoGrande.ancho*(j - 2) + i];
	     		pixel_value = (pixel & 0xFF); suma_centro += pixel_value;
	     		
	     		pixel = OjoGrande.imagen [OjoGrande.ancho*(j-2) + i + 1];
	     		pixel_value = (pixel & 0xFF); suma_centro += pixel_value;
	     		
	     		pixel = OjoGrande.imagen [OjoGrande.ancho*(j - 1) + i - 2];
	     		pixel_value = (pixel & 0xFF); suma_centro += pixel_value;
	     		
	     		pixel = OjoGrande.imagen [OjoGrande.ancho*(j - 1) + i - 1];
	 			pixel_value = (pixel & 0xFF); suma_centro += pixel_value;
	 			
	 			pixel = OjoGrande.imagen [OjoGrande.ancho*(j - 1) + i];
	     		pixel_value = (pixel & 0xFF); suma_centro += pixel_value;
	     		
	     		pixel = OjoGrande.imagen [OjoGrande.ancho*(j - 1) + i + 1];
	 			pixel_value = (pixel & 0xFF); suma_centro += pixel_value;
	 			
	 			pixel = OjoGrande.imagen [OjoGrande.ancho*j + i - 2];
	 			pixel_value = (pixel & 0xFF); suma_centro += pixel_value;
	 			
	 			pixel = OjoGrande.imagen [OjoGrande.ancho*j + i - 1];
	 			pixel_value = (pixel & 0xFF); suma_centro += pixel_value;
	 			
	 			pixel = OjoGrande.imagen [OjoGrande.ancho*j + i ];
	 			pixel_value = (pixel & 0xFF); suma_centro += pixel_value;
	 			
	 			pixel = OjoGrande.imagen [OjoGrande.ancho*j + i + 1];
	 			pixel_value = (pixel & 0xFF); suma_centro += pixel_value;
	 			
	 			pixel = OjoGrande.imagen [OjoGrande.ancho*(j + 1) + i - 2];
	 			pixel_value = (pixel & 0xFF); suma_centro += pixel_value;
	 			
	 			pixel = OjoGrande.imagen [ OjoGrande.ancho*(j+1) + i - 1];
	 			pixel_value = (pixel & 0xFF); suma_centro += pixel_value;
	 			
	 			pixel = OjoGrande.imagen [OjoGrande.ancho*(j + 1) + i ];
	 			pixel_value = (pixel & 0xFF); suma_centro += pixel_value;
	 			
	 			pixel = OjoGrande.imagen [ OjoGrande.ancho*(j + 1) + i + 1 ];
	 			pixel_value = (pixel & 0xFF); suma_centro += pixel_value;
	 			
	 			pixel = OjoGrande.imagen [ OjoGrande.ancho*(j - 4) + i - 4 ];
		 		pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
		 		
		 		pixel = OjoGrande.imagen [ OjoGrande.ancho*(j - 4) + i - 3 ];
		 		pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
		 			
		 		pixel = OjoGrande.imagen [ OjoGrande.ancho*(j - 3) + i - 4 ];
		 		pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
		 		
		 		pixel = OjoGrande.imagen [OjoGrande.ancho*(j-3) + i - 3 ];
		 		pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
		 		
		 		pixel = OjoGrande.imagen [ OjoGrande.ancho*(j - 2) + i - 4 ];
		 		pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
		 		
		 		pixel = OjoGrande.imagen [ OjoGrande.ancho*(j-2) + i - 3 ];
		 		pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
		 			
		 		pixel = OjoGrande.imagen [ OjoGrande.ancho*(j - 1) + i - 4 ];
		 		pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
		 		
		 		pixel = OjoGrande.imagen [ OjoGrande.ancho*(j-1) + i - 3];
		 		pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
		 		
		 		pixel = OjoGrande.imagen [ OjoGrande.ancho*j + i - 4 ];
		 		pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
					
				pixel = OjoGrande.imagen [ OjoGrande.ancho * j + i - 3 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel = OjoGrande.imagen [ OjoGrande.ancho*(j + 1) + i - 4 ]; 
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel = OjoGrande.imagen [ OjoGrande.ancho*(j+1) + i - 3 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel = OjoGrande.imagen [ OjoGrande.ancho*(j + 2) + i - 4 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel = OjoGrande.imagen [ OjoGrande.ancho*(j+2) + i - 3 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel = OjoGrande.imagen [ OjoGrande.ancho*(j + 3) + i - 4 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel = OjoGrande.imagen [ OjoGrande.ancho*(j+3) + i - 3 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel = OjoGrande.imagen [ OjoGrande.ancho*(j - 4) + i + 2 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel = OjoGrande.imagen [ OjoGrande.ancho*(j - 4) + i + 3 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
					
				pixel = OjoGrande.imagen [ OjoGrande.ancho*(j - 3) + i + 2 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel  = OjoGrande.imagen [OjoGrande.ancho*(j-3) + i + 3 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel = OjoGrande.imagen [ OjoGrande.ancho*(j - 2) + i + 2 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel  = OjoGrande.imagen [OjoGrande.ancho*(j-2) + i + 3 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
					
				pixel  = OjoGrande.imagen [ OjoGrande.ancho*(j-1) + i + 2 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel  = OjoGrande.imagen [ OjoGrande.ancho*(j-1) + i + 3];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel  = OjoGrande.imagen [ OjoGrande.ancho*j + i+2 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;

				pixel   = OjoGrande.imagen [ OjoGrande.ancho*j + i + 3 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
					
				pixel  = OjoGrande.imagen [ OjoGrande.ancho*(j+1) + i + 2 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel  = OjoGrande.imagen[OjoGrande.ancho*(j+1) + i + 3 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel  = OjoGrande.imagen[OjoGrande.ancho*(j+2) + i + 2 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel  = OjoGrande.imagen[OjoGrande.ancho*(j+2) + i + 3 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel  = OjoGrande.imagen [ OjoGrande.ancho*(j + 3) + i + 2 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel  = OjoGrande.imagen [ OjoGrande.ancho*(j+3) + i + 3 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel  = OjoGrande.imagen [ OjoGrande.ancho*(j - 4) + i - 2 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;

				pixel  = OjoGrande.imagen [ OjoGrande.ancho*(j - 4) + i - 1 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel  = OjoGrande.imagen [ OjoGrande.ancho*(j - 4) + i ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;

				pixel  = OjoGrande.imagen [ OjoGrande.ancho*(j - 4) + i + 1 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;

				pixel  = OjoGrande.imagen [ OjoGrande.ancho*(j - 3) + i - 2 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;

				pixel  = OjoGrande.imagen [OjoGrande.ancho*(j-3) + i - 1 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;

				pixel  = OjoGrande.imagen [OjoGrande.ancho*(j-3) + i ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel  = OjoGrande.imagen [OjoGrande.ancho*(j-3) + i + 1 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel  = OjoGrande.imagen [ OjoGrande.ancho*(j + 2) + i - 2 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;

				pixel  = OjoGrande.imagen [ OjoGrande.ancho*(j+2) + i - 1];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
			
				pixel  = OjoGrande.imagen [ OjoGrande.ancho*(j+2) + i ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
					
				pixel  = OjoGrande.imagen [ OjoGrande.ancho*(j+2) + i + 1 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
				
				pixel  = OjoGrande.imagen [ OjoGrande.ancho*(j + 3) + i - 2 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
					
				pixel  = OjoGrande.imagen [ OjoGrande.ancho*(j+3) + i - 1] ;
				pixel_value =(pixel & 0xFF); suma_borde += pixel_value;
					
				pixel  = OjoGrande.imagen [ OjoGrande.ancho*(j+3) + i ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;

				pixel  = OjoGrande.imagen [ OjoGrande.ancho*(j+3) + i + 1 ];
				pixel_value = (pixel & 0xFF); suma_borde += pixel_value;
						
				// The centre block is rows j-2..j+1 and columns i-2..i+1. Three times its 16
				// pixels balances the 48 border pixels, so a flat patch of 100 gives 4800 - 4800 =
				// 0.
				valor = valor + (long) Math.pow(3*suma_centro - suma_borde, 2);
	     		
			}

	
	// Maps the raw sum to 0..100: valor equal to VALOR_FOCUS gives 50, and twice that gives 80.
	// Passing 65 needs valor of at least about 1.363 times VALOR_FOCUS, roughly 409,000,000. This
	// local variable shadows the public sharpness field, which keeps its value.
	double sharpness = 100*(Math.pow(valor,2)/(Math.pow(valor,2)+Math.pow(VALOR_FOCUS,2)));
	
	if (sharpness<UMBRAL_SHARPNESS) error = ERROR_SHARPNESS;
	
	return error;
}


public int Contrast ()
{

int error = 0;

int[] frontera_pupila = new int[FRONTERA_P];
int[] frontera_iris = new int[FRONTERA_I];

int k = 0;
int diferencia_pupila,diferencia_iris,maximo,minimo,pixel,pixel_value;
// Twenty pixels of the pupil centre row, from 10 left of the pupil's left edge to 9 right of it.
// This needs centroPupilaI - radioPupila >= 10 to stay in the row; the iris loop needs the same.
// A span that would start before its row, as when no pupil was found, fails.
if (centroPupilaI - radioPupila - FRONTERA_P/2 < 0) return ERROR_CONTRASTE_PUPILA;
if (centroIrisI - radioIris - FRONTERA_I/2 < 0) return ERROR_CONTRASTE_IRIS;
for (int i = centroPupilaI - radioPupila -FRONTERA_P/2; i < centroPupilaI - radioPupila + FRONTERA_P/2; i++)
{
   pixel = OjoGrande.imagen [ centroPupilaJ*OjoGrande.ancho + i];
   pixel_value = (pixel & 0xFF);
   frontera_pupila[k] = pixel_value;
   k++;
}

k = 0;
for (int i = centroIrisI - radioIris -FRONTERA_I/2; i < centroIrisI - radioIris + FRONTERA_I/2; i++)
{
   pixel = OjoGrande.imagen [ centroIrisJ*OjoGrande.ancho + i];
   pixel_value = (pixel & 0xFF);
   frontera_iris[k] = pixel_value;
   k++;
}


// The grey spread along the pupil samples is max minus min. Samples from 20 to 45 give 25, which
// is below 30 and returns the pupil error.
maximo = frontera_pupila[0];
minimo = frontera_pupila[0];
for (int i = 0; i < FRONTERA_P; i++)
{
	if (frontera_pupila[i] > maximo) maximo = frontera_pupila[i];
	if (frontera_pupila[i] < minimo) minimo = frontera_pupila[i];
}

diferencia_pupila = maximo - minimo;

maximo = frontera_iris[0];
minimo = frontera_iris[0];
for (int i = 0; i < FRONTERA_I; i++)
{
	if (frontera_iris[i] > maximo) maximo = frontera_iris[i];
	if (frontera_iris[i] < minimo) minimo = frontera_iris[i];
}

diferencia_iris = maximo - minimo;



// A failed pupil test returns before the iris spread is checked.
if (diferencia_pupila < UMBRAL_DIF_P) error = ERROR_CONTRASTE_PUPILA;
else if (diferencia_iris < UMBRAL_DIF_I) error = ERROR_CONTRASTE_IRIS;

return error;
}


	/**
	 * Fails when the whole image spans fewer than 128 grey levels. A 60..170 image gives 110 and
	 * fails.
	 */
	public int Gray_Scale_Density ()
	{
		Histograma_Imagen ();

		int error = 0;

		if (max_histograma_g-min_histograma_g < UMBRAL_DENSIDAD) error = ERROR_GRAY_SCALE;
		
		return error;
	}
				
	/**
	 * Scans OjoGrande to set max_histograma_g and min_histograma_g.
	 */
	void Histograma_Imagen ()
	{
		int x,y,pixel,pixel_value;
		int histograma_g [] = new int [256];

		max_histograma_g=0;
		min_histograma_g=255;

		for(x=0;x<OjoGrande.ancho;x++){
			for(y=0;y<OjoGrande.alto;y++){
				pixel= OjoGrande.imagen[OjoGrande.ancho*y+x];			
				pixel_value =(pixel & 0xFF) ;
				if (pixel_value>max_histograma_g) max_histograma_g=pixel_value;
				if (pixel_value<min_histograma_g) min_histograma_g=pixel_value;
				histograma_g[pixel_value]++;
			}
		}
		
	}
	

/**
 * Measures the space from the iris circle to each image border and returns only the first failing
 * side. With radius 100 and centre x 150, the left space is 50, which is not above 60, so the left
 * error is returned.
 */
public int Image_Scale ()
{
	int error = 0;
	float dist_h_izq = centroIrisI - radioIris;
	float dist_v_arriba = centroIrisJ - radioIris;
	float dist_h_dcha = OjoGrande.ancho - (centroIrisI + radioIris);
	float dist_v_abajo = OjoGrande.alto - (centroIrisJ + radioIris);


	if (dist_h_izq <= (float) (radioIris * DIST_H)) error = ERROR_IMAGE_SCALE_H_LEFT;
	else if (dist_h_dcha <= (float) (radioIris * DIST_H)) error = ERROR_IMAGE_SCALE_H_RIGHT;
	else if (dist_v_arriba <= (float) (radioIris * DIST_V)) error = ERROR_IMAGE_SCALE_V_UP;
	else if (dist_v_abajo <= (float) (radioIris * DIST_V)) error = ERROR_IMAGE_SCALE_V_DOWN;

	return error;
}  


public int Iris_Size ()
{
	int error = 0;

	// The test uses <, so radius 49 fails and radius 50 passes.
	if (radioIris * 2 < UMBRAL_IRIS_MIN) error = ERROR_IRIS_SIZE;
	
	return error;
}


public int Pupil_Iris_Ratio ()
{
	int error = 0;
	float ratio_iris;
	
	// The diameter ratio is the radius ratio: 40/60 = 0.667 fails. A zero iris radius counts as
	// ratio 1 and fails.
	if (radioIris != 0) ratio_iris = (radioPupila * 2) / (radioIris * 2.0f);
	else ratio_iris = 1;


	if (ratio_iris > UMBRAL_RATIO_IRIS) error = ERROR_PUPIL_IRIS_RATIO;

	return error;
}


public int Eccentric ()
{
	int error = 0;

	// Euclidean distance between the two centres. An offset of (12, 10) gives about 15.62 and
	// fails.
	if ((float) Math.sqrt ( Math.pow ( centroPupilaI - centroIrisI, 2 ) + Math.pow ( centroPupilaJ - centroIrisJ, 2 ) ) > UMBRAL_DIST_CENTROS) error = ERROR_CENTER_DIST;
	
	return error;
}


void SWAP(float[] array, int a, int b) {
	float temp = array[a];
	array[a] = array[b];
	array[b] = temp;
}

// In-place complex FFT over interleaved real/imaginary values (1-based indexing)
void FFT(float[] array, long nn, int isign)
	{
	    // nn complex values are stored interleaved in 2*nn floats: real at 0-based 2k, imaginary
	    // at 2k+1. Loop counters are 1-based, so index-1 is the real part. nn must be a power of
	    // two, as 256 is here, and no scaling is applied.
	    long n,mmax,m,j,istep,i;
	    double wtemp,wr,wpr,wpi,wi,theta;
	    float tempr,tempi;

	    // The first loop applies the bit-reversal permutation: with nn = 8, element 1 (001) swaps
	    // with element 4 (100).
	    n=nn << 1;
	    j=1;
	    for (i=1;i<n;i+=2)
	    {
	        if (j > i)
	        {
	        SWAP(array,(int)j-1,(int)i-1);
	        SWAP(array,(int)j,(int)i);
	        }
	        m=nn;
	        while ((m>=2) && (j>m))
	        {
	        j -= m;
	        m >>= 1;
	        }
	        j += m;
	    }
	    // Butterfly stages double the span mmax each pass. The twiddle factor is updated by
	    // recurrence, with wpr = -2 sin²(theta/2) and wpi = sin(theta).
	    mmax=2;
	    while (n > mmax)
	    {
	        istep=mmax << 1;
	        theta=isign*( (6.28318530717959 / (mmax)));
	        wtemp=Math.sin(0.5*theta);
	        wpr = -2.0*wtemp*wtemp;
	        wpi=Math.sin(theta);
	        wr=1.0;
	        wi=0.0;
	        for (m=1;m<mmax;m+=2)
	        {
	            for (i=m;i<=n;i+=istep)
	            {
	            j=i+mmax;
	            tempr=(float)(wr*array[(int)j-1]-wi*array[(int)j]);
	            tempi=(float)(wr*array[(int)j]+wi*array[(int)j-1]);
	            array[(int)j-1]=array[(int)i-1]-tempr;
	            array[(int)j]=array[(int)i]-tempi;
	            array[(int)i-1] += tempr;
	            array[(int)i] += tempi;
	            }
	            wtemp=wr;
	            wr += wr*wpr-wi*wpi;
	            wi += wi*wpr+wtemp*wpi;
	        }
	    mmax=istep;
	    }
	}


/**
 * Unwraps 256 angles by 256 radii around the pupil centre and stretches them to 0..1 with the same
 * integer factor as normalizarIris. It then takes the FFT over angle at each radius and returns
 * ERROR_FRAUDE_FFT when the summed squared magnitudes exceed UMBRAL_FRAUDE_FFT.
 */
public int Fraude_FFT ()
{
	int error = 0;
	
	int deltaRadio = radioIris-radioPupila;

	float incRadio = deltaRadio/256.0f;

	int i,j,x,y;
	double ang;
	int pixel, pixel_value, color;
	int intensidadMax,intensidadMin,diferencia,factor;
	
	double [][] iris_completo_cartesianas = new double [256][256];
	
	long M;


	intensidadMax=0;
	intensidadMin=255;

	for(i = 0; i < 256; i++)
		{
			// The angle is in integer degrees: i = 0 gives -180, i = 1 gives -179 and i = 128
			// gives 0.
			ang = (i*2*180/256-180)*(Math.PI/180.0);
			for(j = 0; j < 256; j++)
			{
				x = (int) ((j*incRadio+radioPupila)*Math.cos(ang)+centroPupilaI);
				y = (int) ((j*incRadio+radioPupila)*Math.sin(ang)+centroPupilaJ);
			      	pixel = OjoGrande.imagen [ OjoGrande.ancho*y + x];
			      	
			        pixel_value = (pixel & 0xFF);
			        iris_completo_cartesianas[i][j] = pixel_value;
			      
			        color = (int) iris_completo_cartesianas[i][j];
			        if (color > intensidadMax) intensidadMax = color;
			        if (color < intensidadMin) intensidadMin = color;
				}
		}
	
  
  diferencia = intensidadMax - intensidadMin;
  if (diferencia > 0)
  {
	  factor = 255 / diferencia;

	  for(i = 0; i < 256; i++)
	    for (j = 0; j < 256; j++)
	    {
	    	iris_completo_cartesianas[(i)][(j)] = (iris_completo_cartesianas[(i)][(j)]-intensidadMin) * factor;
	    	iris_completo_cartesianas[(i)][(j)] = iris_completo_cartesianas[(i)][(j)] / 255.0;
	    }
  }
  

  // FFT of each column of the unwrapped iris
  M=256;
  float [][] iris_completo_fft = new float [512][256];
  float [] FFT1 = new float[(int) (2*M)];
  
  // Each column j, one radius, is loaded as 256 real samples with zero imaginary parts and
  // transformed in place.
  for (j = 0; j < 256; j++)
  {
  	  
	for (i = 0; i < 256; i++)
	{
  		FFT1[i*2] = (float) iris_completo_cartesianas[i][j];
  		FFT1[i*2+1] = (float) 0.0;
	}

	FFT(FFT1,M,1);

  	for (y = 0; y < 512; y++)
  		iris_completo_fft[y][j] = FFT1[y];

  }

  float [][] modulo_fft = new float [256][256];

  for (x = 0; x < 256; x++)
    	for (y = 0; y < 256; y++) 
    	{
    		// Rows 2x and 2x+1 of iris_completo_fft hold the real and imaginary parts of frequency
    		// x.
    		modulo_fft[x][y] = (float) Math.sqrt ( Math.pow (iris_completo_fft[x*2][y],2) + Math.pow (iris_completo_fft[(x*2)+1][y],2) );
    	}
  
  
  double suma_modulos = 0;

  for (x = 0; x < 256; x++)
    	for (y = 0; y < 256; y++) suma_modulos = suma_modulos + Math.pow (modulo_fft[x][y],2);
  
  if (suma_modulos > UMBRAL_FRAUDE_FFT) error =ERROR_FRAUDE_FFT;

  return error;
}

}
