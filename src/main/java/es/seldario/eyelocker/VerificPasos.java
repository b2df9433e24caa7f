/*
 * Walks the user through iris verification one stage per press of Next, showing each stage's
 * picture, text and processing time, and ends by granting or refusing access. It reads the eye
 * photo and the stored code and mask for the given user from private files, turns the photo gray,
 * and finds pupil and iris as circles of maximum edge contrast. Eyelids are cut out of a
 * usable-pixel mask by Canny edges on a polar strip, and quality checks run before the iris is
 * unwrapped. A 256-sector mask and 2048-byte code come from eight oriented filter passes, and a
 * masked Hamming distance against the stored pair decides the result. Every stage reads fields set
 * by earlier ones, so the step counter's order must be kept.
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

/**
 * The activity is its own click listener, and every intermediate image, circle and feature array
 * lives in fields that later steps read.
 */
public class VerificPasos extends Activity implements View.OnClickListener {

	static {
		// OpenCV's native library must be loaded before the first Mat is made.
		OpenCVLoader.initDebug();
	}

	/**
	 * Unwrapped iris size: 512 angle columns by 67 radius rows. Filtering and masking use only the
	 * first 64 rows (67 - 3), which split evenly into 8 rings of 8 rows.
	 */
	public static final int imagen_width = 512;
	public static final int imagen_height = 67;

	/**
	 * Extended copy for filtering: 544 = 512 + 2 × 16 wrapped columns and 74 = 67 + 7 zero rows on
	 * top, so a 7 × 7 kernel centred anywhere in the 512 × 64 filtered area stays inside.
	 */
	public static final int imagen_width_ext = 544;
	public static final int imagen_height_ext = 74;

	public static final int ext_horiz = 16;
	public static final int ext_vert = 7;
	/**
	 * Kernel size 7 × 7, so the convolution reaches 3 pixels to each side of its centre.
	 */
	public static final int num_pixels_x = 7;
	public static final int num_pixels_y = 7;
	/**
	 * 256 sectors × 8 bits per sector = 2048 bytes, each byte holding one 0/1 bit.
	 */
	public static final int LONG_VECTOR = 2048;

	/**
	 * Sine frequency of the computed kernels, applied to the rotated x coordinate in pixels.
	 */
	public static final float freq = 10.0f;
	public static final int numEscalas = 2;
	public static final int numOrientaciones = 4;
	/**
	 * 256 sectors in 8 rings give 32 sectors per ring, and each sector gets 2 scales × 4
	 * orientations = 8 bits.
	 */
	public static final int numSectores = 256;
	public static final int numCoronas = 8;
	public static final int numSectores_corona = numSectores / numCoronas;
	public static final int numBits_sector = 2 * 4;
	/**
	 * Number of boundary samples Contrast examines, matching its 20-element arrays.
	 */
	public static final int FRONTERA_I = 20;
	public static final int FRONTERA_P = 20;

	/**
	 * Contrast needs the gray-level range over the 20 pixels straddling each boundary to reach 30.
	 */
	public static final int UMBRAL_DIF_I = 30;
	public static final int UMBRAL_DIF_P = 30;

	/**
	 * Gray_Scale_Density fails when the darkest and brightest levels of the whole image lie less
	 * than 128 apart, e.g. 40 and 160.
	 */
	public static final int UMBRAL_DENSIDAD = 128;

	public static final int UMBRAL_IRIS_MAX = 200;
	/**
	 * Compared with the iris diameter: a radius of 49 gives 98 and fails.
	 */
	public static final int UMBRAL_IRIS_MIN = 100;

	/**
	 * Used twice: as the largest pupil-to-iris diameter ratio and as the smallest left or right
	 * margin, in iris radii, in Image_Scale.
	 */
	public static final double UMBRAL_RATIO_IRIS = 0.6;
	/**
	 * Largest allowed distance, in full-image pixels, between the pupil and iris centres.
	 */
	public static final double UMBRAL_DIST_CENTROS = 15.5;
	public static final double DIST_H = 0.6;
	public static final double DIST_V = 0.4;

	public static final double M_PI = 3.14159265358979323846;
	public static final double M_PI_2 = M_PI / 2.0;
	public static final double M_PI_4 = M_PI / 4.0;
	/**
	 * Angle step in radians for the circular contrast sums; a full circle gets about 63 samples (0
	 * to 6.2).
	 */
	public static final double INCR_ANG = 0.1;
	
	public static final double LIM_CONTRASTE_FLASH = 128;
	public static final double LIM_SALTO_FLASH = 240;
	
	/**
	 * Midpoint of the sharpness curve: a filter energy equal to this value scores 50. Fraude_FFT
	 * compares its spectral energy with the same value.
	 */
	public static final int VALOR_FOCUS = 300000000;
	public static final int UMBRAL_FRAUDE_FFT = 300000000;

	/**
	 * Codes returned by the check methods; CalidadPost turns each into a 0 or 1 flag.
	 */
	public static final int ERROR_SHARPNESS = 1;
	public static final int ERROR_IMAGE_SCALE_H_LEFT = 2;
	public static final int ERROR_IMAGE_SCALE_H_RIGHT = 3;
	public static final int ERROR_IMAGE_SCALE_V_UP = 4;
	public static final int ERROR_IMAGE_SCALE_V_DOWN = 5;
	public static final int ERROR_CONTRASTE_PUPILA = 6;
	public static final int ERROR_CONTRASTE_IRIS = 7;
	public static final int ERROR_GRAY_SCALE = 8;
	public static final int ERROR_IRIS_SIZE = 9;
	public static final int ERROR_PUPIL_IRIS_RATIO = 10;
	public static final int ERROR_CENTER_DIST = 11;
	public static final int ERROR_FRAUDE_FFT = 12;
	public static final int ERROR_NO_IMAGE = 14;

	/**
	 * Sharpness score, on a 0 to 100 scale, below which the focus check fails.
	 */
	public int UMBRAL_SHARPNESS = 65;
	/**
	 * Column (I) and row (J) of the pupil and iris centres, and their radii, all in full-image
	 * pixels once Preprocesado ends.
	 */
	public int centroIrisI;
	public int centroIrisJ;
	public int centroPupilaI;
	public int centroPupilaJ;
	public int radioIris;
	public int radioPupila;
	public double sharpness;

	/**
	 * Timing of the current step in nanoseconds, then milliseconds; memocronometro keeps the
	 * running total in milliseconds.
	 */
	long startTime;
	long finishTime;
	long memocronometro;
	/**
	 * Shared by Histograma and HistogramaParte, so the latest call's values win.
	 */
	int max_histograma;
	int min_histograma;

	/**
	 * Range of the whole full-size image, set by Histograma_Imagen.
	 */
	int max_histograma_g;
	int min_histograma_g;

	int num_puntos;
	/**
	 * Downscale factor between OjoGrande and OjoPeq, at least 1.
	 */
	int escalado;
	int error_Sharpness;
	int error_Image_Scale_H_Left;
	int error_Image_Scale_H_Right;
	int error_Image_Scale_V_Down;
	int error_Image_Scale_V_Up;
	int error_Contrast_Pupila;
	int error_Contrast_Iris;
	int error_Gray_Scale_Density;
	int error_Iris_Size;
	int error_Pupil_Iris_Ratio;
	int error_Eccentric;
	int error_Fraude = 0;
	int ERROR_ORIENTAT_FILTRAR= 13;

	/**
	 * Full-size gray image and its subsampled copy, each row-major with ancho × alto bytes, read
	 * as unsigned through & 0xFF.
	 */
	OjoG OjoGrande = new OjoG();
	OjoG OjoGrandeaux = new OjoG();
	OjoP OjoPeq = new OjoP();
	OjoS OjoROI = new OjoS();
	int[] histograma = new int[256];
	/**
	 * Dark rectangles found by buscarCandidatos, cleared on each search.
	 */
	List<CandidatosStruct> Lista_candidatos;
	CandidatosStruct candidato = new CandidatosStruct();
	/**
	 * Indexed [x][y] over OjoPeq; true marks pixels inside an accepted candidate so they are not
	 * used as seeds again.
	 */
	public boolean MapaCandidatos[][];

	/**
	 * The byte at origin + sector × 8 holds one bit; origins 0 to 3 are the four orientations at
	 * scale 4, and 4 to 7 the same at scale 1.
	 */
	public byte feature_vector_G[] = new byte[LONG_VECTOR];

	/**
	 * Indexed [angle column][radius row]; after normalizarIris the values lie in 0 to 1 unless all
	 * samples were equal.
	 */
	double[][] imagen_cartesianas;
	/**
	 * Same indexing as imagen_cartesianas, holding the 1/0 usable flag of each sampled pixel.
	 */
	byte[][] mascara_cartesianas;
	double[][] imagen_cartesianas_ext;
	double[][] filtroG_o1;
	double[][] filtroG_o2;
	double[][] filtroG_o3;
	double[][] filtroG_o4;
	/**
	 * 512 × 64 output of the latest Filtrar call, read by ProcesarIrisFiltrado.
	 */
	double[][] imagen_filtrada;
	public int energiaMedia;

	/**
	 * One byte per OjoGrande pixel: 1 is usable, 0 is cut out by buscaParpados.
	 */
	public byte[] mascara_imagen;

	public int contraste_iris_pupila;
	public int contraste_iris_esclerotica;

	Button bHelp, bNext;
	ImageView ivPasos;
	TextView tvPason, tvDescrip, tvChrono;
	/**
	 * Step counter from 1 to 10; textos_pasos closes the activity for any other value.
	 */
	int cont = 1;
	int finalizar = 0;
	String tvPason_paso_n, tvDescrip_paso_n;
	Bitmap bmOjo = null, foto = null, bmOjoContorno = null,
			dibuCartes = null, bmCannyView = null;
	/**
	 * PNG bytes of the eye photo as read from the private file.
	 */
	byte[] arrayOjo;
	byte[] arrayOjoaux;
	byte[] bmArrayOjo = null;

	int contError = 0;
	byte[] ArrayErrores = null;
	/**
	 * Becomes 1 at step 6 when any quality flag is set; from then on Next opens the error log
	 * instead of advancing.
	 */
	int ComprobError = 0;

	/**
	 * Fraction of compared code bits that differ, set at step 9.
	 */
	float Dist_Hamming;
	String UserID, FilePath_Code_UserID, FilePath_Mask_UserID;
	/**
	 * Stored code and mask read from files, and the fresh pair computed at step 8.
	 */
	byte[] Caract_Code_UserID, Caract_Mask_UserID, Caract_Code_Verif,
			Caract_Mask_Verif;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.verificpasos);
		// Structures are reset before the image is read, and getdataId must run before the two
		// file reads because it builds their names from the user ID.
		InicializarIrisBiometrics();
		initialize_android();
		Load_image();
		getdataId();
		textos_pasos();
		Caract_Code_UserID = get_Caract_Code_UserID(FilePath_Code_UserID);
		Caract_Mask_UserID = get_Caract_Mask_UserID(FilePath_Mask_UserID);
		ivPasos.setImageBitmap(bmOjo);
		tvPason.setTextColor(Color.rgb(155, 0, 255));
		tvDescrip.setTextColor(Color.rgb(0, 255, 0));
		// Replaces the step-1 description that textos_pasos just set.
		tvDescrip_paso_n = getString(R.string.Load_image_data);
		tvDescrip.setText(tvDescrip_paso_n);
	}

	private byte[] get_Caract_Mask_UserID(String filePath_Mask_UserID2) {
		// Only the first line of the file is read, and its characters become the mask bytes. A
		// missing or empty file leaves the result null, since the exception is caught and printed.
		byte[] dataget = null;
		try {
			BufferedReader input = new BufferedReader(new InputStreamReader(
                    openFileInput(filePath_Mask_UserID2)));
			String line = input.readLine();
			input.close();
			dataget = line.getBytes();
		} catch (Exception e) { e.printStackTrace(); }
		return dataget;
	}

	private byte[] get_Caract_Code_UserID(String filePath_Code_UserID2) {
		// Same one-line read as the mask; CalcularDistHamming copies 2048 bytes out of this array.
		byte[] dataget = null;
		try {
			BufferedReader input = new BufferedReader(new InputStreamReader(
                    openFileInput(filePath_Code_UserID2)));		
			String line = input.readLine();
			input.close();
			dataget = line.getBytes();
		} catch (Exception e) { e.printStackTrace(); }
		return dataget;
    }

	private void Load_image() {
		// The PNG bytes come in the private file "ArrayOjo", which MenuVerific writes.
		try {
			FileInputStream in = openFileInput("ArrayOjo");
			// The buffer is sized from the file channel and filled completely. If opening or
			// reading fails, arrayOjo stays null and the decode below throws.
			arrayOjo = new byte[(int) in.getChannel().size()];
			new DataInputStream(in).readFully(arrayOjo);
			in.close();
		} catch (Exception e) { e.printStackTrace(); }
		bmOjo = Array_To_Bitmap(arrayOjo);
		// Both fields point at one mutable bitmap. Step 2 replaces bmOjo with a gray copy, so
		// circles drawn later on bmOjoContorno land on the colour photo.
		bmOjoContorno = bmOjo;
	}

	private void getdataId() {
		// Throws if the intent carries no extras; the file names are the user ID followed by
		// "_code" and "_mask".
		UserID = getIntent().getExtras().getString("UserID");
		FilePath_Code_UserID = UserID + "_code";
		FilePath_Mask_UserID = UserID + "_mask";
	}

	private Bitmap Array_To_Bitmap(byte[] arraySource) {
		Bitmap bmSource = BitmapFactory.decodeByteArray(arraySource, 0,
				arraySource.length);
		// BitmapFactory returns an immutable bitmap, so a mutable RGB_565 copy is made for the
		// later setPixel calls.
		Bitmap bmSourceMutable = bmSource.copy(Bitmap.Config.RGB_565, true);
		return bmSourceMutable;
	}

	private void initialize_android() {
		ivPasos = (ImageView) findViewById(R.id.ivOjoPasos);
		bHelp = (Button) findViewById(R.id.bHelp);
		tvPason = (TextView) findViewById(R.id.tvPason);
		tvDescrip = (TextView) findViewById(R.id.tvDescrip);
		bNext = (Button) findViewById(R.id.bNext);
		tvChrono = (TextView) findViewById(R.id.tvChrono);
		bHelp.setOnClickListener(this);
		bNext.setOnClickListener(this);
	}

	/**
	 * Three holders with the same shape: width, height and a row-major byte buffer.
	 */
	public class OjoG {
		public int ancho;
		public int alto;
		public byte[] imagen;
	}

	public class OjoP {
		public int ancho;
		public int alto;
		public byte[] imagen;
	}

	public class OjoS {
		public int ancho;
		public int alto;
		public byte[] imagen;
	}

	/**
	 * Inclusive rectangle bounds in OjoPeq pixels, plus the local dark threshold that built the
	 * rectangle; calcularPuntuacion2 reuses that threshold.
	 */
	public class CandidatosStruct {
		public int izquierda;
		public int derecha;
		public int arriba;
		public int abajo;
		public int limiteNegro;
	}

	public void InicializarIrisBiometrics() {
		// Clears centres, radii and buffers before any image is loaded; OjoROI gets a fixed buffer
		// of 250000 bytes.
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

		Lista_candidatos = new ArrayList<>();

		filtroG_o1 = new double[numCoronas][numCoronas];
		filtroG_o2 = new double[numCoronas][numCoronas];
		filtroG_o3 = new double[numCoronas][numCoronas];
		filtroG_o4 = new double[numCoronas][numCoronas];
	}

	public void FinalizarIrisBiometrics() {
		if (OjoGrande.imagen != null) {
			OjoGrande.imagen = null;
		}
		if (OjoGrandeaux.imagen != null) {
			OjoGrandeaux.imagen = null;
		}
		if (OjoPeq.imagen != null) {
			OjoPeq.imagen = null;
		}
		if (OjoROI.imagen != null) {
			OjoROI.imagen = null;
		}
	}

	@Override
	public void onClick(View pressed) {

		switch (pressed.getId()) {
		case R.id.bHelp:
			Intent help = new Intent(VerificPasos.this, Help.class);
			String Actividad = "VerificPasos";
			help.putExtra("contPaso", cont);
			help.putExtra("ActivityFrom", Actividad);
			startActivity(help);
			break;

		case R.id.bNext:

			// ComprobError is set only at step 6, so every press before then advances.
			if(ComprobError==0){
			cont++;
			textos_pasos();
			}
			else{
				Intent logError = new Intent (VerificPasos.this, LogError.class); 
				logError.putExtra("contError", contError);
				// The flags travel as a 12-byte array whose order setArrayErrores fixes.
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

	private void textos_pasos() {

		// Each case runs one stage, times it with nanoTime, shows its cost and adds it to
		// memocronometro for the total shown at step 10.
		switch (cont) {
		case 1:
			tvPason_paso_n = getString(R.string.Paso_1_1);
			tvDescrip_paso_n = getString(R.string.Paso_1_2);
			tvPason.setText(tvPason_paso_n);
			tvDescrip.setText(tvDescrip_paso_n);
			break;

		case 2:
			startTime = System.nanoTime();
			bmOjo = ConvertToGrayscale_Preciso(bmOjo);
			// Iris_Open reads the red channel, which after conversion carries the gray level.
			Iris_Open(bmOjo.getWidth(), bmOjo.getHeight());
			finishTime = System.nanoTime() - startTime;
			// Nanoseconds become whole milliseconds by truncation: 12,345,678 ns gives 12 ms.
			finishTime = (long) (((double) finishTime) * 1.0e-6);
			memocronometro = memocronometro + finishTime;
			tvChrono.setText(getString(R.string.Tiempo_proc_2) + " "
					+ finishTime + "ms");
			ivPasos.setImageBitmap(bmOjo);
			tvPason_paso_n = getString(R.string.Paso_2_1);
			tvDescrip_paso_n = getString(R.string.Paso_2_2);
			tvPason.setText(tvPason_paso_n);
			tvDescrip.setText(tvDescrip_paso_n);
			break;

		case 3:
			startTime = System.nanoTime();
			Preprocesado();
			// Draws the found circles into bmOjoContorno, which still holds the colour photo.
			PintaContornos_N(bmOjoContorno);

			finishTime = System.nanoTime() - startTime;
			finishTime = (long) (((double) finishTime) * 1.0e-6);
			memocronometro = memocronometro + finishTime;
			tvChrono.setText(getString(R.string.Tiempo_proc_3) + " "
					+ finishTime + "ms");

			tvPason_paso_n = "3.1-Preprocesado";
			tvDescrip_paso_n = "Se calcula el histograma, se quita los fondos y se busca el radio y centro de pupila e iris";
			tvPason.setText(tvPason_paso_n);
			tvDescrip.setText(tvDescrip_paso_n);
			ivPasos.setImageBitmap(bmOjoContorno);
			break;

		case 4:

			tvPason_paso_n = getString(R.string.Paso_3_1_1);
			tvDescrip_paso_n = getString(R.string.Paso_3_1_2);
			tvPason.setText(tvPason_paso_n);
			tvDescrip.setText(tvDescrip_paso_n);
			// dibuCartes and bmCannyView are made inside buscaParpados during step 3, and stay
			// null when the iris contour was not found there.
			ivPasos.setImageBitmap(dibuCartes);
			tvChrono.setText(getString(R.string.No_process));
			break;

		case 5:
			tvPason_paso_n = getString(R.string.Paso_3_2_1);
			tvDescrip_paso_n = getString(R.string.Paso_3_2_2);
			tvPason.setText(tvPason_paso_n);
			tvDescrip.setText(tvDescrip_paso_n);
			ivPasos.setImageBitmap(bmCannyView);
			tvChrono.setText(getString(R.string.No_process));
			break;

		case 6:
			startTime = System.nanoTime();
			// From here on ComprobError decides what Next does.
			ComprobError = CalidadPost();
			if (ComprobError == 1) {
				bNext.setText(getString(R.string.Error));
				bNext.setTextColor(Color.rgb(255, 0, 0));
				tvPason.setText(getString(R.string.Error));
				tvPason.setTextColor(Color.rgb(255, 0, 0));
				tvDescrip.setText(getString(R.string.No_continuar_si_hay_errores));
				// Singular or plural wording for the error count.
				if(contError == 1)
				Toast.makeText(getApplicationContext(), getString(R.string.There_are) + " " + contError + " " + getString(R.string.Error_lecture), Toast.LENGTH_LONG).show();
				else
				Toast.makeText(getApplicationContext(), getString(R.string.Total_of) + " " + contError + " " + getString(R.string.Error_lecture), Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(getApplicationContext(), getString(R.string.Quality_all_ok), Toast.LENGTH_LONG).show();
			}
			finishTime = System.nanoTime() - startTime;
			finishTime = (long) (((double) finishTime) * 1.0e-6);
			memocronometro = memocronometro + finishTime;
			tvChrono.setText(getString(R.string.Tiempo_proc_4) + " "
					+ finishTime + "ms");
			tvPason_paso_n = getString(R.string.Paso_4_1);
			tvDescrip_paso_n = getString(R.string.Paso_4_2);
			tvPason.setText(tvPason_paso_n);
			tvDescrip.setText(tvDescrip_paso_n);
			ivPasos.setImageBitmap(bmOjoContorno);
			break;

		case 7:
			startTime = System.nanoTime();
			// Unwrapping reads mascara_imagen, so it must follow the eyelid search of step 3.
			normalizarIris();
			finishTime = System.nanoTime() - startTime;
			finishTime = (long) (((double) finishTime) * 1.0e-6);
			memocronometro = memocronometro + finishTime;
			tvChrono.setText(getString(R.string.Tiempo_proc_5) + " "	+ finishTime + "ms");
			tvPason_paso_n = getString(R.string.Paso_5_1);
			tvDescrip_paso_n = getString(R.string.Paso_5_2);
			tvPason.setText(tvPason_paso_n);
			tvDescrip.setText(tvDescrip_paso_n);
			break;

		case 8:
			startTime = System.nanoTime();
			// Both calls read the polar images filled at step 7.
			Caract_Mask_Verif = calcularMascara();
			// ExtraerCaracteristicas returns the feature_vector_G field itself, so
			// Caract_Code_Verif refers to that array.
			Caract_Code_Verif = ExtraerCaracteristicas();
			finishTime = System.nanoTime() - startTime;
			finishTime = (long) (((double) finishTime) * 1.0e-6);
			memocronometro = memocronometro + finishTime;
			tvChrono.setText(getString(R.string.Tiempo_proc_6) + " "
					+ finishTime + "ms");
			tvPason_paso_n = getString(R.string.Paso_6_1);
			tvDescrip_paso_n = getString(R.string.Paso_6_2);

			tvPason.setText(tvPason_paso_n);
			tvDescrip.setText(tvDescrip_paso_n);
			break;

		case 9:
			startTime = System.nanoTime();
			// Stored pair first, fresh pair second; CalcularDistHamming_Corona tries rotations of
			// both sides, so matching works in either direction.
			Dist_Hamming = CalcularDistHamming(Caract_Code_UserID,
					Caract_Mask_UserID, Caract_Code_Verif, Caract_Mask_Verif);
			finishTime = System.nanoTime() - startTime;
			finishTime = (long) (((double) finishTime) * 1.0e-6);
			memocronometro = memocronometro + finishTime;
			tvChrono.setText(getString(R.string.Tiempo_proc_7) + " " + finishTime + "ms");
			tvPason_paso_n = getString(R.string.Paso_7_1);
			tvDescrip_paso_n = getString(R.string.Paso_7_2);
			tvPason.setText(tvPason_paso_n);
			tvDescrip.setText(tvDescrip_paso_n);
			break;

		case 10:
			tvPason_paso_n = getString(R.string.Paso_8);
			tvPason.setText(tvPason_paso_n);
			tvChrono.setText(getString(R.string.Temp_total) + " " + memocronometro + "ms");
			
			// Shown match percentage: a distance of 0.18 prints as about 82 with five decimals.
			float Porc_acierto = 100 - (Dist_Hamming*100);
			String Porc = String.format("%.5f", Porc_acierto); 
			// Distances below 0.25 grant access; NaN, which arises when no sector could be
			// compared, fails this test.
			if(Dist_Hamming<0.25) {
				tvDescrip_paso_n=getString(R.string.Acierto_1) + " " + Porc + " " + getString(R.string.Acierto_2);
				tvDescrip.setText(tvDescrip_paso_n );
				bNext.setTextColor(Color.rgb(0, 255, 0));
				InputStream is = getResources().openRawResource(R.drawable.acceso_concedido);
		        Bitmap auxSource = BitmapFactory.decodeStream(is);
		        ivPasos.setImageBitmap(auxSource);
		        Toast.makeText(getApplicationContext(), getString(R.string.Acepted_1) + " " + UserID + " " + getString(R.string.Acepted_2), Toast.LENGTH_LONG).show();
		        
			} else {
				tvDescrip_paso_n=getString(R.string.Person_identific) + " " + Porc + " " + getString(R.string.Acierto_2);
				tvDescrip.setText(tvDescrip_paso_n);
				bNext.setTextColor(Color.rgb(255, 0, 0));
				InputStream is = getResources().openRawResource(R.drawable.acceso_denegado);
		        Bitmap auxSource = BitmapFactory.decodeStream(is);
		        ivPasos.setImageBitmap(auxSource);
		        Toast.makeText(getApplicationContext(), getString(R.string.Acepted_1) + " " + UserID + " " + getString(R.string.DENEGADA), Toast.LENGTH_LONG).show();
			}
			bNext.setText(getString(R.string.Finalizar));
			finalizar = 1;
			break;

		default:
			finalizar = 0;
			// Reached on the press after the result, when cont becomes 11.
			finish();
			break;
		}
	}

	public void Preprocesado() {

		// Factor de reduccion para trabajar sobre una imagen de unos 150 px de ancho
		escalado = Round(OjoGrande.ancho / 150);
		// The integer division happens before Round, so Round only sees whole numbers: a width of
		// 640 gives 4, and a width under 150 gives 0, which is raised to 1.
		if (escalado == 0)
			escalado = 1;
		Resize(escalado);

		quitarFondos();

		// The histogram of the reduced image feeds the global dark threshold in buscarCandidatos.
		Histograma();

		busquedaPupila();

		// 0 means the iris circle was found with its search window inside the image; only then are
		// eyelids searched, otherwise mascara_imagen keeps all ones.
		int respuesta = ContornoExterior_nuevo();
		if (respuesta == 0) {
			buscaParpados();
		}

	}

	public void Resize(int N) {

		// Nearest-neighbour subsampling: every Nth pixel of every Nth row is kept and leftovers
		// are dropped. Width 641 with N = 4 gives 160 columns taken from source columns 0, 4, ...,
		// 636.
		OjoPeq.ancho = OjoGrande.ancho / N;
		OjoPeq.alto = OjoGrande.alto / N;
		if (OjoPeq.imagen != null) {
			OjoPeq.imagen = null;
		}
		OjoPeq.imagen = new byte[OjoPeq.ancho * OjoPeq.alto];
		for (int i = 0; i < OjoPeq.ancho * N; i += N) {
			for (int j = 0; j < OjoPeq.alto * N; j += N) {
				int x = i / N;
				int y = j / N;

				int z = x + (y * OjoPeq.ancho);
				int w = i + (OjoGrande.ancho * j);
				OjoPeq.imagen[z] = OjoGrande.imagen[w];
			}
		}
	}

	private byte[] setArrayErrores() {
		// Flag order: sharpness, left, right, up, down, pupil contrast, iris contrast, gray
		// density, pupil/iris ratio, iris size, eccentricity, fraud.
		byte Array[] = { (byte) error_Sharpness, (byte) error_Image_Scale_H_Left,
				(byte) error_Image_Scale_H_Right, (byte) error_Image_Scale_V_Up,
				(byte) error_Image_Scale_V_Down, (byte) error_Contrast_Pupila,
				(byte) error_Contrast_Iris, (byte) error_Gray_Scale_Density,
				(byte) error_Pupil_Iris_Ratio, (byte) error_Iris_Size,
				(byte) error_Eccentric, (byte) error_Fraude };
		return Array;
	}

	public Bitmap Array_To_Bitmap_GettingOneByOne(byte[] data, int width, int height) {

		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int pixel = data[(y * width) + x];

				// Masking with 0xFF turns Java's signed byte back into 0 to 255 before it becomes
				// a gray level.
				int R = pixel & (0xFF);
				bmp.setPixel(x, y, Color.rgb(R, R, R));

			}
		return bmp;
	}

	public void Iris_Open(int width, int height) {

		// Fills OjoGrande from the red channel of bmOjo, which step 2 has made gray, stores the
		// mean squared level in energiaMedia and marks every pixel usable. Width and height must
		// be bmOjo's, since the loop reads bmOjo with them.
		this.centroIrisI = 0;
		this.centroPupilaI = 0;
		this.centroPupilaJ = 0;
		this.centroIrisJ = 0;
		this.OjoGrande.ancho = 0;
		this.OjoGrande.alto = 0;
		this.OjoPeq.ancho = 0;
		this.OjoPeq.alto = 0;
		this.radioIris = 0;
		this.radioPupila = 0;


		if (OjoGrande.imagen != null) {
			OjoGrande.imagen = null;
		}
		OjoGrande.ancho = width;
		OjoGrande.alto = height;
		OjoGrande.imagen = new byte[width * height];
		if (OjoGrandeaux.imagen != null) {
			OjoGrandeaux.imagen = null;
		}
		// bmOjo is the bitmap whose size step 2 passes in, so OjoGrandeaux matches OjoGrande.
		OjoGrandeaux.ancho = bmOjo.getWidth();
		OjoGrandeaux.alto = bmOjo.getHeight();
		OjoGrandeaux.imagen = new byte[width * height];
		Bitmap miBmp_aux = bmOjo;
		float energia = (float)0.0;
		int size = OjoGrande.alto*OjoGrande.ancho;
		byte[] mascara_imagenAux = new byte[size];

		int pixel;
		int pixel_value;
		for (int y = 0; y < OjoGrande.alto; y++) {
			for (int x = 0; x < OjoGrande.ancho; x++) {
				pixel = miBmp_aux.getPixel(x, y);
				pixel_value = Color.red(pixel);
				OjoGrande.imagen[(y * OjoGrande.ancho) + x] = (byte) pixel_value;
				
				// Running mean of squared gray levels, each term divided by the pixel count: an
				// image of uniform level 100 gives 10000.
				energia = energia + (float) pixel_value * pixel_value / (OjoGrande.alto*OjoGrande.ancho);
				int n = OjoGrande.ancho*y+x;
				// Every pixel starts usable; buscaParpados later clears some.
				mascara_imagenAux[n]=1;
			}
		}
		Round(energia);
		this.energiaMedia = (int) energia;
		mascara_imagen=mascara_imagenAux;
	}

	public Bitmap ConvertToGrayscale_Preciso(Bitmap bmSource) {

		Bitmap bmAux = Bitmap.createBitmap(bmSource.getWidth(),
				bmSource.getHeight(), Bitmap.Config.RGB_565);

		for (int y = 0; y < bmAux.getHeight(); y++) {
			for (int x = 0; x < bmAux.getWidth(); x++) {
				int c = bmSource.getPixel(x, y);
				int R = Color.red(c);
				int G = Color.green(c);
				int B = Color.blue(c);
				// Weighted luma: (200, 100, 50) gives 60 + 59 + 5.5 = 124.5, truncated to 124. The
				// RGB_565 target keeps 5 bits of red and blue and 6 of green, so gray levels are
				// quantized.
				int luma = (int) (R * 0.3 + G * 0.59 + B * 0.11);
				bmAux.setPixel(x, y, Color.rgb(luma, luma, luma));
			}
		}
		return bmAux;
	}

	public void Histograma() {

		int pixel;
		byte pixel_value;
		// Rebuilt from zero on each call; it also sets the shared max, min and count fields, which
		// HistogramaParte later overwrites.
		histograma = new int[256]; 
		max_histograma = 0;
		min_histograma = 255;
		num_puntos = 0;

		for (int x = 0; x < OjoPeq.ancho; x++) {
			for (int y = 0; y < OjoPeq.alto; y++) {
				pixel_value = OjoPeq.imagen[x + (y * OjoPeq.ancho)];
				pixel = pixel_value & (0xFF);
				if (pixel > max_histograma)
					max_histograma = pixel;
				if (pixel < min_histograma)
					min_histograma = pixel;
				histograma[pixel]++;
				num_puntos++;
			}
		}
	}

	int CalidadPost() {
				
		// Each check becomes a 0/1 flag. Image_Scale and Contrast return only their first failure,
		// so at most one of the four scale flags and one of the two contrast flags can be set.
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
		// Iris_Size and Eccentric return either their error code or 0, so a nonzero test is
		// enough.
		if (Iris_Size() != 0)
			error_Iris_Size = 1;
		else
			error_Iris_Size = 0;
		if (Eccentric() != 0)
			error_Eccentric = 1;
		else
			error_Eccentric = 0;

		// Sum of eleven flags; this is the count shown to the user and sent with the error log.
		contError = error_Sharpness + error_Image_Scale_H_Left
				+ error_Image_Scale_H_Right + error_Image_Scale_V_Up
				+ error_Image_Scale_V_Down + error_Contrast_Pupila
				+ error_Contrast_Iris + error_Gray_Scale_Density
				+ error_Pupil_Iris_Ratio + error_Iris_Size + error_Eccentric;

		if (contError != 0)
			return 1;
		else
			return 0;
	}

	void busquedaPupila() {
		// Candidates are built on OjoPeq; the chosen square becomes a circle, is scaled to full
		// size and then refined on OjoGrande.
		buscarCandidatos();

		int indiceCandidato = elegirCandidato();
		// With no candidate, the pupil centre and radius stay at the 0 set by Iris_Open.
		if (indiceCandidato != -1) {
			int candidatoIzda = Lista_candidatos.get(indiceCandidato).izquierda;
			int candidatoArriba = Lista_candidatos.get(indiceCandidato).arriba;
			int candidatoDcha = Lista_candidatos.get(indiceCandidato).derecha;

			// Half the square's width with integer division first, so a width of 21 gives 10; the
			// centre is left + radius and top + radius.
			radioPupila = Round((candidatoDcha - candidatoIzda) / 2);

			centroPupilaI = radioPupila + candidatoIzda;
			centroPupilaJ = radioPupila + candidatoArriba;
			radioPupila = radioPupila * escalado;
			centroPupilaI = centroPupilaI * escalado;
			centroPupilaJ = centroPupilaJ * escalado;

			int contraste_aux_anterior;
			float ang;
			int Di1, Dj1, Di2, Dj2, contrasteMax = 0;
			int pixel_value1, pixel_value2, contraste_aux, contraste;
			byte pixel1, pixel2;
			int centroPupilaIaux = centroPupilaI;
			int centroPupilaJaux = centroPupilaJ;
			int radioPupilaaux = radioPupila;
			
			// Search span is a third of the radius, at most 10. Radius 30 gives 10, so centres
			// from c - 5 to c + 4 and radii from 28 to 39 are tried.
			int buscar = radioPupila / 3;
			if (buscar > 10)
				buscar = 10;
			
			// Refinado en la imagen grande: circulo de maximo contraste en el borde de la pupila
			for (int i = centroPupilaIaux - buscar / 2; i < centroPupilaIaux + buscar / 2; i++) {
				for (int j = centroPupilaJaux - buscar / 2; j < centroPupilaJaux + buscar / 2; j++) {
					for (int r = radioPupilaaux - 2; r < radioPupilaaux + buscar; r++) {
						contraste = 0;
						contraste_aux_anterior = 0;
						for (ang = 0; ang < 2 * M_PI; ang += INCR_ANG) {
							contraste_aux = 0;
							// Each sample compares three outer rings (r, r + 1, r + 2) with three
							// inner ones (r - 1, r - 2, r - 3); a bright outside over a dark
							// inside gives a positive sum.
							for (int h = 0; h <= 2; h++) {
								Di1 = (int) ((r + h) * Math.cos(ang));
								Dj1 = (int) ((r + h) * Math.sin(ang));
								Di2 = (int) ((r - 1 - h) * Math.cos(ang));
								Dj2 = (int) ((r - 1 - h) * Math.sin(ang));
								int posContraste1 = (i + Di1)
										+ ((j + Dj1) * OjoGrande.ancho);
								int posContraste2 = (i + Di2)
										+ ((j + Dj2) * OjoGrande.ancho);
								// Samples whose linear index falls outside the buffer add nothing.
								if (posContraste1 < (OjoGrande.alto * OjoGrande.ancho)
										&& posContraste2 < (OjoGrande.alto * OjoGrande.ancho)
										&& posContraste1 >0 && posContraste2 >0) {
									pixel1 = OjoGrande.imagen[posContraste1];
									pixel2 = OjoGrande.imagen[posContraste2];
									pixel_value1 = pixel1 & (0xFF);
									pixel_value2 = pixel2 & (0xFF);
									// Los brillos (reflejos) reutilizan el ultimo contraste valido
									if (pixel_value1 < 230
											&& pixel_value2 < 230) {
										contraste_aux = contraste_aux
												+ pixel_value1 - pixel_value2;
										contraste_aux_anterior = contraste_aux;
									} else {
										contraste_aux = contraste_aux
												+ contraste_aux_anterior;
									}
								}
							}
							// Integer average of the three pairs for this angle.
							contraste_aux = contraste_aux / 3;
							contraste += contraste_aux;
						}
						// Strictly greater keeps the first of equal maxima; with no positive total
						// the coarse circle stays.
						if (contraste > contrasteMax) {
							contrasteMax = contraste;
							centroPupilaI = i;
							centroPupilaJ = j;
							// The stored radius is the last inner ring, r - 1.
							radioPupila = r - 1;
						}
					}
				}
			}
		}
	}

	void buscarCandidatos() {

		// Previous candidates are cleared and a fresh coverage map sized to OjoPeq is made.
		Lista_candidatos.clear();

		boolean[][] aux= new boolean[OjoPeq.ancho][OjoPeq.alto];
		int pixel_value;
		byte pixel;
		MapaCandidatos = aux;
		
		// Global dark threshold from the whole reduced image, with a window of 10 levels and more
		// than 10 darker pixels required.
		int limite_negro = calcularLimiteNegro(histograma, 10, 10);

		for (int x = 1; x < OjoPeq.ancho - 1; x++) {
			for (int y = 1; y < OjoPeq.alto - 1; y++) {
				pixel = OjoPeq.imagen[x + (y * OjoPeq.ancho)];
				pixel_value = pixel & (0xFF);
				if (pixel_value <= limite_negro) {
					// Pixels already inside an accepted rectangle are not reused as seeds, so one
					// dark blob yields one candidate.
					if (!MapaCandidatos[x][y]) {
						crearCandidato(x, y);
					}
				}
			}
		}
	}

	int crearCandidato(int coordGeneradorX, int coordGeneradorY) {
		int pixelnegro;
		// The search window reaches 1/16 of the width left of the seed, 3/16 right and 1/6 of the
		// height up and down, clamped one pixel inside the image. With OjoPeq 160 × 120 and seed
		// (50, 60): left 40, right 80, top 40, bottom 80.
		float FRONTERA_I_PUPILA = (float) 0.0625;
		float FRONTERA_D_PUPILA = (float) 0.1875;
		float FRONTERA_U_PUPILA = (float) 0.167;
		float FRONTERA_ABAJO_PUPILA = (float) 0.167;
		int limiteIzda = coordGeneradorX
				- Round(FRONTERA_I_PUPILA * OjoPeq.ancho);
		if (limiteIzda < 1) {
			limiteIzda = 1;
		}
		int limiteArriba = coordGeneradorY
				- Round(FRONTERA_U_PUPILA * OjoPeq.alto);
		if (limiteArriba < 1) {
			limiteArriba = 1;
		}
		int limiteDcha = coordGeneradorX
				+ Round(FRONTERA_D_PUPILA * OjoPeq.ancho);
		if (limiteDcha >= OjoPeq.ancho - 1) {
			limiteDcha = OjoPeq.ancho - 2;
		}
		int limiteAbajo = coordGeneradorY
				+ Round(FRONTERA_ABAJO_PUPILA * OjoPeq.alto);
		if (limiteAbajo >= OjoPeq.alto - 1) {
			limiteAbajo = OjoPeq.alto - 2;
		}

		int[] hist = HistogramaParte(limiteIzda, limiteArriba, limiteDcha
				- limiteIzda, limiteAbajo - limiteArriba);
		// Local threshold from that window only, with a window of 2 levels and more than 15 darker
		// pixels required.
		int limite_negro_pupila = calcularLimiteNegro(hist, 2, 15);

		pixelnegro = OjoPeq.imagen[coordGeneradorX + (coordGeneradorY * OjoPeq.ancho)];
		int pixel_valueneg = pixelnegro & (0xFF);
		// A seed that is dark globally but not under the local threshold is rejected.
		if (pixel_valueneg <= limite_negro_pupila) {
			// The rectangle starts as the 3 × 3 block around the seed.
			int candidatoIzda = coordGeneradorX - 1;
			int candidatoDcha = coordGeneradorX + 1;
			int candidatoArriba = coordGeneradorY - 1;
			int candidatoAbajo = coordGeneradorY + 1;
			if (candidatoIzda < 1) {
				candidatoIzda = 1;
			}
			if (candidatoArriba < 1) {
				candidatoArriba = 1;
			}
			if (candidatoDcha >= OjoPeq.ancho - 1) {
				candidatoDcha = OjoPeq.ancho - 2;
			}
			if (candidatoAbajo >= OjoPeq.alto - 1) {
				candidatoAbajo = OjoPeq.alto - 2;
			}

			int x, y;
			boolean fin = false, finIzq = false, finDer = false, finArr = false, finAba = false;
			boolean negro_encontrado = false;
			byte pixel;
			int pixel_value;

			// Se expande el rectangulo por cada lado mientras el borde contenga pixeles negros
			while (!fin) {
				// The loop ends after a pass in which no side moved. Each side grows by one while
				// its edge line holds a dark pixel, stopping at the window limit or two pixels
				// from the image edge.
				fin = true;

				x = candidatoIzda;
				if (!finIzq) {
					for (y = candidatoArriba; y <= candidatoAbajo; y++) {
						pixel = OjoPeq.imagen[x + (y * OjoPeq.ancho)];
						pixel_value = pixel & (0xFF);

						if (pixel_value <= limite_negro_pupila) {
							negro_encontrado = true;
							break;
						} else {
							negro_encontrado = false;
						}
					}

					if (negro_encontrado && candidatoIzda > 2
							&& candidatoIzda > limiteIzda) {
						candidatoIzda--;
						fin = false;
					}
					negro_encontrado = false;
				}

				y = candidatoArriba;
				if (!finArr) {
					for (x = candidatoIzda; x <= candidatoDcha; x++) {
						pixel = OjoPeq.imagen[x + (y * OjoPeq.ancho)];
						pixel_value = pixel & (0xFF);
						if (pixel_value <= limite_negro_pupila) {
							negro_encontrado = true;
							break;
						} else {
							negro_encontrado = false;
						}
					}

					if (negro_encontrado && candidatoArriba > 2
							&& candidatoArriba > limiteArriba) {
						candidatoArriba--;
						fin = false;
					}
					negro_encontrado = false;
				}

				x = candidatoDcha;
				if (!finDer) {
					for (y = candidatoArriba; y <= candidatoAbajo; y++) {
						pixel = OjoPeq.imagen[x + (y * OjoPeq.ancho)];
						pixel_value = pixel & (0xFF);
						if (pixel_value <= limite_negro_pupila) {
							negro_encontrado = true;
							break;
						} else {
							negro_encontrado = false;
						}
					}

					if (negro_encontrado && candidatoDcha < OjoPeq.ancho - 2
							&& candidatoDcha < limiteDcha) {
						candidatoDcha++;
						fin = false;
					}
					negro_encontrado = false;
				}

				y = candidatoAbajo;
				if (!finAba) {
					for (x = candidatoIzda; x <= candidatoDcha; x++) {
						pixel = OjoPeq.imagen[x + (y * OjoPeq.ancho)];
						pixel_value = pixel & (0xFF);
						if (pixel_value <= limite_negro_pupila) {
							negro_encontrado = true;
							break;
						} else {
							negro_encontrado = false;

						}
					}

					if (negro_encontrado && candidatoAbajo < OjoPeq.alto - 2
							&& candidatoAbajo < limiteAbajo) {
						candidatoAbajo++;
						fin = false;
					}
					negro_encontrado = false;
				}
			}

			// Rejections: either side under 5 pixels, either side over half the image, or one side
			// under a third of the other. A 20 × 6 rectangle fails since 6 < 6.6.
			if (candidatoAbajo - candidatoArriba < 5)
				return 1;
			if (candidatoDcha - candidatoIzda < 5)
				return 1;
			if (candidatoAbajo - candidatoArriba > OjoPeq.alto / 2)
				return 1;
			if (candidatoDcha - candidatoIzda > OjoPeq.ancho / 2)
				return 1;
			if ((candidatoAbajo - candidatoArriba) < (0.33 * (candidatoDcha - candidatoIzda)))
				return 1;
			if ((candidatoDcha - candidatoIzda) < (0.33 * (candidatoAbajo - candidatoArriba)))
				return 1;


			int diametroH = candidatoDcha - candidatoIzda;
			int diametroV = candidatoAbajo - candidatoArriba;

			// The square implied by the longer side must also fit at least 5 pixels inside the
			// image in the shorter direction.
			if (diametroH > diametroV) {
				if (candidatoAbajo - diametroH <= 5)
					return 1;
				if (candidatoArriba + diametroH >= OjoPeq.alto - 5)
					return 1;

			}
			if (diametroH < diametroV) {
				if (candidatoDcha - diametroV <= 5)
					return 1;
				if (candidatoIzda + diametroV >= OjoPeq.ancho - 5)
					return 1;

			}

			// The rectangle is marked as covered before it is squared.
			for (int x1 = candidatoIzda; x1 <= candidatoDcha; x1++)
				for (int y1 = candidatoArriba; y1 < candidatoAbajo; y1++)
					MapaCandidatos[x1][y1] = true;

			// Se iguala el rectangulo a un cuadrado ampliando el lado mas corto
			if (diametroH > diametroV) {
				// A pixel above 220 within 4 rows over the top edge moves the top up to form a
				// square anchored at the bottom; otherwise the same test under the bottom edge
				// anchors it at the top; with neither, the square grows one row at a time toward
				// the darker side.
				boolean blancoArriba = false, blancoAbajo = false;
				for (int x1 = candidatoIzda; x1 < candidatoDcha; x1++)
					for (int y1 = candidatoArriba - 4; y1 <= candidatoArriba; y1++) {
						pixel = OjoPeq.imagen[x1 + (y1 * OjoPeq.ancho)];
						pixel_value = pixel & (0xFF);
						if (pixel_value > 220) {
							blancoArriba = true;
							candidatoArriba = candidatoAbajo - diametroH;
						}
					}
				if (blancoArriba == false)
					for (int x1 = candidatoIzda; x1 < candidatoDcha; x1++)
						for (int y1 = candidatoAbajo; y1 <= candidatoAbajo + 4; y1++) {
							pixel = OjoPeq.imagen[x1 + (y1 * OjoPeq.ancho)];
							pixel_value = pixel & (0xFF);

							if (pixel_value > 220) {
								blancoAbajo = true;
								candidatoAbajo = candidatoArriba + diametroH;
							}
						}

				if (blancoArriba == false && blancoAbajo == false)
					while (diametroH > diametroV) {
						int arriba = 0, abajo = 0;
						for (int x1 = candidatoIzda; x1 < candidatoDcha; x1++) {
							pixel = OjoPeq.imagen[x1 + ((candidatoArriba - 1) * OjoPeq.ancho)];
							pixel_value = pixel & (0xFF);
							arriba += pixel_value / 10;

							pixel = OjoPeq.imagen[x1 + ((candidatoAbajo + 1) * OjoPeq.ancho)];
							pixel_value = pixel & (0xFF);
							abajo += pixel_value / 10;
						}
						// Sums are of pixel / 10; a lower sum marks the darker row, and that side
						// is extended.
						if (arriba < abajo)
							candidatoArriba--;
						else
							candidatoAbajo++;
						diametroH = candidatoDcha - candidatoIzda;
						diametroV = candidatoAbajo - candidatoArriba;
					}
			} else {
				// Same squaring when the rectangle is taller than wide, testing 4 columns on each
				// side and growing toward the darker column.
				boolean blancoIzda = false, blancoDcha = false;
				for (int y1 = candidatoArriba; y1 <= candidatoAbajo; y1++)
					for (int x1 = candidatoIzda - 4; x1 <= candidatoIzda; x1++) {
						pixel = OjoPeq.imagen[x1 + (y1 * OjoPeq.ancho)];
						pixel_value = pixel & (0xFF);
						if (pixel_value > 220) {
							blancoIzda = true;
							candidatoIzda = candidatoDcha - diametroV;
						}
					}
				if (blancoIzda == false)
					for (int y1 = candidatoArriba; y1 <= candidatoAbajo; y1++)
						for (int x1 = candidatoDcha; x1 <= candidatoDcha + 4; x1++) {
							pixel = OjoPeq.imagen[x1 + (y1 * OjoPeq.ancho)];
							pixel_value = pixel & (0xFF);
							if (pixel_value > 220) {
								blancoDcha = true;
								candidatoDcha = candidatoIzda + diametroV;
							}
						}
				if (blancoIzda == false && blancoDcha == false)
					while (diametroH < diametroV) {
						int derecha = 0, izquierda = 0;
						for (y = candidatoArriba; y <= candidatoAbajo; y++) {
							pixel = OjoPeq.imagen[(candidatoDcha + 1)
									+ (y * OjoPeq.ancho)];
							pixel_value = pixel & (0xFF);
							derecha += pixel_value / 10;

							pixel = OjoPeq.imagen[(candidatoIzda - 1)
									+ (y * OjoPeq.ancho)];
							pixel_value = pixel & (0xFF);
							izquierda += pixel_value / 10;
						}
						if (derecha < izquierda)
							candidatoDcha++;
						else
							candidatoIzda--;
						diametroH = candidatoDcha - candidatoIzda;
						diametroV = candidatoAbajo - candidatoArriba;
					}
			}

			// A local object that shadows the candidato field; the list keeps this new one.
			CandidatosStruct candidato = new CandidatosStruct();
			candidato.abajo = candidatoAbajo;
			candidato.arriba = candidatoArriba;
			candidato.derecha = candidatoDcha;
			candidato.izquierda = candidatoIzda;
			// Kept so scoring judges the candidate with the threshold that built it.
			candidato.limiteNegro = limite_negro_pupila;
			Lista_candidatos.add(candidato);

			return 0;
		} else {
			// Returns 0 when a candidate was added and 1 on rejection; buscarCandidatos ignores
			// the value.
			return 1;
		}
	}

	// Devuelve el nivel de gris donde el crecimiento del histograma acumulado cambia de tendencia
	int calcularLimiteNegro(int hist[], int ventana, int minpixels) {

		// The cumulative count is built level by level, and from level ventana on the pixels in
		// the last ventana levels are compared with the previous window. The first decrease clears
		// crece, and the next level is returned if more than minpixels pixels are at or below it;
		// otherwise the search resets and continues. Window counts 5, 9, 12, 8, 7 at levels 10 to
		// 14 return 14. With no such level the result is 0.
		int[] cdf;

		cdf = new int[256];
		int suma = 0;
		int i, sumaCrecimiento = 0, sumaAnt = 0;
		boolean crece = true;

		for (i = 0; i < 256; i++) {
			suma += hist[i];
			cdf[i] = suma;
			if (i >= ventana) {
				sumaCrecimiento = cdf[i] - cdf[i - ventana];
				if (sumaCrecimiento >= sumaAnt) {
					if (!crece) {
						if (cdf[i] > minpixels)
							return i;
						else
							crece = true;
					}
				} else {
					if (crece) {
						crece = false;
					} else {
						if (cdf[i] > minpixels)
							return i;
						else
							crece = true;
					}
				}
				sumaAnt = sumaCrecimiento;
			}
		}


		return 0;
	}

	int[] HistogramaParte(int indexX, int indexY, int sizeX, int sizeY) {

		// Histogram of the rectangle from (indexX, indexY) spanning sizeX by sizeY, excluding the
		// right and bottom limits; it also overwrites the shared max, min and count fields.
		int[] histResult = new int[256];
		int pixel_value;
		byte pixel;
		max_histograma = 0;
		min_histograma = 255;
		num_puntos = 0;

		for (int x = indexX; x < sizeX + indexX; x++) {
			for (int y = indexY; y < sizeY + indexY; y++) {
				pixel = OjoPeq.imagen[x + (y * OjoPeq.ancho)];
				pixel_value = pixel & (0xFF);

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

	int elegirCandidato() {

		// The highest score wins and ties keep the earlier candidate; with two or more candidates
		// and no positive score, index 0 is returned.
		int maximaPuntuacion = 0;
		int puntos;

		int numeroCandidatos = Lista_candidatos.size();
		if (numeroCandidatos == 0)
			return -1;
		else if (numeroCandidatos == 1)
			return 0;
		else {
			int valorDevuelto = 0;
			for (int i = 0; i < numeroCandidatos; i++) {
				puntos = calcularPuntuacion2(Lista_candidatos.get(i));
				if (puntos > maximaPuntuacion) {
					valorDevuelto = i;
					maximaPuntuacion = puntos;
				}
			}


			return valorDevuelto;
		}
	}

	// Puntua la centralidad del candidato y lo bien que se ajusta a un circulo oscuro
	int calcularPuntuacion2(CandidatosStruct candidato) {
		// Score = centrality (0 to 100) + percentage of the square that matches a dark disc − the
		// candidate's dark threshold, so darker thresholds score higher.
		int puntos = 0;
		// Radius from the height, which equals the width after squaring.
		int radio = (candidato.abajo - candidato.arriba) / 2;
		int posRelativaX, posRelativaY;
		posRelativaX = radio + candidato.izquierda;
		posRelativaY = radio + candidato.arriba;
		float posRelativaX2, posRelativaY2;

		posRelativaX2 = ((float) posRelativaX / (float) OjoPeq.ancho);
		// Distance to the nearer edge, doubled and given as a percentage: a centre at half the
		// width gives 100, at a quarter gives 50; x and y are averaged.
		if (posRelativaX2 > 0.5)
			posRelativaX2 = 1 - posRelativaX2;
		posRelativaY2 = ((float) posRelativaY / (float) OjoPeq.alto);
		if (posRelativaY2 > 0.5)
			posRelativaY2 = 1 - posRelativaY2;
		posRelativaX2 = 2 * posRelativaX2 * 100;
		posRelativaY2 = 2 * posRelativaY2 * 100;
		puntos += Round((posRelativaX2 + posRelativaY2) / 2);

		int coincidencias = 0;
		for (int x = candidato.izquierda; x < candidato.derecha; x++) {
			for (int y = candidato.arriba; y < candidato.abajo; y++) {
				if ((int) (Math.sqrt(Math.pow(Math.abs(x - posRelativaX), 2) + Math
						.pow(Math.abs(y - posRelativaY), 2))) <= radio) {
					byte pixel = OjoPeq.imagen[x + (y * OjoPeq.ancho)];
					int pixel_value = pixel & (0xFF);
					// Inside the disc a pixel matches when dark or exactly 255; outside it matches
					// when brighter than the threshold.
					if (pixel_value <= candidato.limiteNegro
							|| pixel_value == 255) {
						coincidencias++;
					}
				} else {
					byte pixel = OjoPeq.imagen[x + (y * OjoPeq.ancho)];
					int pixel_value = pixel & (0xFF);
					if (pixel_value > candidato.limiteNegro) {
						coincidencias++;
					}
				}
			}
		}
		// Matches per 100 pixels of the (2r)² square: r = 10 with 360 matches gives 90.
		int puntosCirculo = (int) (((double) coincidencias) * 100 / Math.pow(
				radio * 2, 2));
		puntos += puntosCirculo;

		puntos -= candidato.limiteNegro;

		return puntos;
	}

	void quitarFondos() {

		for (int y = 0; y < OjoPeq.alto; y++)
			for (int x = 0; x < OjoPeq.ancho; x++) {
				byte pixel = OjoPeq.imagen[x + (y * OjoPeq.ancho)];
				int pixel_value = pixel & (0xFF);
				if (pixel_value >= 30) {
					x = OjoPeq.ancho;
				}
			}

		for (int y = OjoPeq.alto - 1; y > 0; y--)
			for (int x = OjoPeq.ancho - 1; x > 0; x--) {
				byte pixel = OjoPeq.imagen[x + (y * OjoPeq.ancho)];
				int pixel_value = pixel & (0xFF);
				if (pixel_value >= 30) {
					x = 0;
				}
			}
	}

	/**
	 * Truncates, then adds one when the fraction exceeds 0.5: 2.5 gives 2 and 2.6 gives 3, while
	 * -1.7 gives -1 since its fraction is negative.
	 */
	int Round(float number) {
		int result;
		float res;
		result = (int) number;
		res = number - result;
		if (res > 0.5)
			result++;
		return result;
	}

	// Busca el borde exterior del iris en los sectores laterales, primero en la imagen reducida y luego en la grande
	int ContornoExterior_nuevo() {
		// Returns 0 after both passes, and 1 when the reduced window does not fit (the iris is
		// then set equal to the pupil) or when the coarse pass leaves a zero centre or radius. The
		// coarse pass tries centres within a third of the pupil radius of the pupil centre on
		// OjoPeq; the fine pass tries ±(escalado + 1) centres and ±(escalado + 2) radii on
		// OjoGrande.
		int pixel_value;
		byte pixel;
		float ang;
		int Di1, Di2, Dj1, Dj2;
		long contraste_aux = 0, contraste;
		int r;
		long contrasteMax = 0;
		int rinicio;

		
		int iMin=(centroPupilaI-radioPupila/3);
		int jMin=(centroPupilaJ-radioPupila/3);
		int iMax=(centroPupilaI+radioPupila/3);
		int jMax=(centroPupilaJ+radioPupila/3);
		// The window plus 1.8 pupil radii must fit inside OjoPeq on every side, else the fallback
		// below applies. A pupil radius of 40 with escalado 4 gives rMin 18.
		int rMin=(int)(radioPupila*1.8);
		
		iMin=iMin/escalado;
		jMin=jMin/escalado;
		iMax=iMax/escalado;
		jMax=jMax/escalado;
		rMin=rMin/escalado;

		
		if (rMin<iMin && rMin<jMin && iMax+rMin<OjoPeq.ancho
				&& jMax+rMin<OjoPeq.alto){
		
			
		for (int i = iMin; i <= iMax; i++) {
			for (int j = jMin; j <= jMax; j++) {
				// Radii start 6 pixels beyond the pupil edge as seen from this candidate centre:
				// its distance to the pupil centre plus the pupil radius, all in OjoPeq units.
				rinicio=(int)(Math.sqrt( Math.pow(j-centroPupilaJ/escalado , 2) + Math.pow(i-centroPupilaI/escalado , 2) ));
				rinicio=(rinicio + radioPupila/escalado) + 6;
				// Radii run while the arcs plus three pixels stay inside OjoPeq and r stays within
				// five pupil radii.
				for (r = rinicio;
						r <= i - 3 && r <= j - 3 &&
						OjoPeq.ancho >= r+i+3 && OjoPeq.alto >= r+j+3 
						&& r <= (radioPupila * 5) / escalado 
						;

						r++) {

					contraste = 0;
					// Rows grow downward, so this arc spans from 60° above the right horizontal to
					// 45° below it, about 19 samples; the second spans from 45° below to 30° above
					// on the left, about 14. Upper and lower sectors are not sampled.
					for (ang = (float) ((-60) * M_PI / 180); ang < 45 * M_PI / 180; ang += INCR_ANG) {

						contraste_aux = 0;
						for (int h = 0; h <= 2; h++) {
							Di1 = (int) ((r + h) * Math.cos(ang));
							Dj1 = (int) ((r + h) * Math.sin(ang));
							Di2 = (int) ((r - 1 - h) * Math.cos(ang));
							Dj2 = (int) ((r - 1 - h) * Math.sin(ang));

							pixel = OjoPeq.imagen[(i + Di1)
									+ ((j + Dj1) * OjoPeq.ancho)];
							pixel_value = pixel & (0xFF);
							// Outer minus inner gray level, positive when the outside is brighter.
							contraste_aux += pixel_value;
							pixel = OjoPeq.imagen[(i + Di2)
									+ ((j + Dj2) * OjoPeq.ancho)];
							pixel_value = pixel & (0xFF);
							contraste_aux -= pixel_value;
						}
						contraste_aux = (int) contraste_aux / 3;
						contraste = contraste + contraste_aux;
					}

					for (ang = (float) ((135) * M_PI / 180); ang < 210 * M_PI / 180; ang += INCR_ANG) {

						contraste_aux = 0;
						for (int h = 0; h <= 2; h++) {
							Di1 = (int) ((r + h) * Math.cos(ang));
							Dj1 = (int) ((r + h) * Math.sin(ang));
							Di2 = (int) ((r - 1 - h) * Math.cos(ang));
							Dj2 = (int) ((r - 1 - h) * Math.sin(ang));

							pixel = OjoPeq.imagen[(i + Di1)
									+ ((j + Dj1) * OjoPeq.ancho)];
							pixel_value = pixel & (0xFF);
							contraste_aux += pixel_value;
							pixel = OjoPeq.imagen[(i + Di2)
									+ ((j + Dj2) * OjoPeq.ancho)];
							pixel_value = pixel & (0xFF);
							contraste_aux -= pixel_value;
						}
						contraste_aux = (int) contraste_aux / 3;
						contraste = contraste + contraste_aux;
					}

					// The winning centre and radius are scaled to full-image pixels, and r - 1 is
					// the last inner ring.
					if (contraste > contrasteMax) {
						contrasteMax = contraste;
						centroIrisI = i * escalado;
						centroIrisJ = j * escalado;
						radioIris = (r - 1) * escalado;
					}
				}
			}
		}

		// A zero coordinate or radius counts as not found.
		if (centroIrisI == 0 || centroIrisJ == 0 || radioIris == 0) {
			return 1;
		}

		contrasteMax = 0;

		int centroIrisIaux = centroIrisI;
		int centroIrisJaux = centroIrisJ;
		int radioIrisaux = radioIris;
		int height=OjoGrande.alto;
		// With escalado 4, centres from c - 5 to c + 4 and radii from R - 6 to R + 5 are tried on
		// OjoGrande with the same two arcs.
		for (int i = (centroIrisIaux - escalado - 1); i < (centroIrisIaux + escalado + 1); i++) {
			for (int j = (centroIrisJaux - escalado - 1); j < (centroIrisJaux + escalado + 1); j++) {
				for (r = (radioIrisaux - escalado - 2); r < (radioIrisaux + escalado + 2); r++) {
					contraste = 0;
					for (ang = (float) ((-60) * M_PI / 180); ang < 45 * M_PI / 180; ang += INCR_ANG) {

						contraste_aux = 0;
						for (int h = 0; h <= 2; h++) {

							Di1 = (int) ((r + h) * Math.cos(ang));
							Dj1 = (int) ((r + h) * Math.sin(ang));
							Di2 = (int) ((r - 1 - h) * Math.cos(ang));
							Dj2 = (int) ((r - 1 - h) * Math.sin(ang));

							pixel = OjoGrande.imagen[(i + Di1)
									+ ((j + Dj1) * OjoGrande.ancho)];
							pixel_value = pixel & (0xFF);
							contraste_aux += pixel_value;
							pixel = OjoGrande.imagen[(i + Di2)
									+ ((j + Dj2) * OjoGrande.ancho)];
							pixel_value = pixel & (0xFF);
							contraste_aux -= pixel_value;
						}
						contraste_aux = (int) contraste_aux / 3;
						contraste = contraste + contraste_aux;
					}

					for (ang = (float) ((135) * M_PI / 180); ang < 210 * M_PI / 180; ang += INCR_ANG) {
						contraste_aux = 0;
						for (int h = 0; h <= 2; h++) {
							Di1 = (int) ((r + h) * Math.cos(ang));
							Dj1 = (int) ((r + h) * Math.sin(ang));
							Di2 = (int) ((r - 1 - h) * Math.cos(ang));
							Dj2 = (int) ((r - 1 - h) * Math.sin(ang));

							pixel = OjoGrande.imagen[(i + Di1)
									+ ((j + Dj1) * OjoGrande.ancho)];
							pixel_value = pixel & (0xFF);
							contraste_aux += pixel_value;
							pixel = OjoGrande.imagen[(i + Di2)
									+ ((j + Dj2) * OjoGrande.ancho)];
							pixel_value = pixel & (0xFF);
							contraste_aux -= pixel_value;
						}
						contraste_aux = (int) contraste_aux / 3;
						contraste = contraste + contraste_aux;

					}

					if (contraste > contrasteMax) {
						contrasteMax = contraste;

						centroIrisI = i;
						centroIrisJ = j;
						radioIris = r - 1;

					}
				}
			}
		}
	}
	else {
		// Fallback: the iris circle equals the pupil circle, and eyelids are not searched.
		centroIrisI = centroPupilaI;
		centroIrisJ = centroPupilaJ;
		radioIris = radioPupila;
		return 1;
	}
		return 0;
	}

	/**
	 * Height comes before width in the parameters; pixels are filled column by column.
	 */
	public Bitmap CopyDataToBitmap(byte[] data, int height, int width) {

		Bitmap.Config conf = Bitmap.Config.RGB_565;
		Bitmap bmp = Bitmap.createBitmap(width, height, conf);

		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				byte pixel_value = data[j * width + i];
				int R = (pixel_value) & (0xFF);
				bmp.setPixel(i, j, Color.rgb(R, R, R));
			}
		}
		return bmp;
	}
	
	// Detecta los parpados con Canny sobre la corona del iris en polares y los marca en la mascara
	void buscaParpados() {
		// Works on OjoPeq with the full-size circles divided by escalado.
		int centroIrisI_PEQ = centroIrisI / escalado;
		int centroIrisJ_PEQ = centroIrisJ / escalado;
		int radioIris_PEQ = radioIris / escalado;

		int centroPupilaI_PEQ = centroPupilaI / escalado;
		int centroPupilaJ_PEQ = centroPupilaJ / escalado;
		int radioPupila_PEQ = radioPupila / escalado;

		// The first sampled radius lies a fifth of the pupil-to-iris gap beyond the pupil: pupil
		// 15 and iris 50 give a step of 7.0, so sampling starts at 22.
		float incRadio = (radioIris_PEQ - radioPupila_PEQ) / (float) 5.0;

		int i, j, angulo, radio, deltaRadio = radioIris_PEQ - radioPupila_PEQ;
		// 6° per row gives 60 rows.
		int incAngulo = 6, tamAngulo = 360 / incAngulo;
		// Columns run from that start to 1.3 iris radii: 65 - 22 + 1 = 44 with the numbers above.
		// arrayIris holds 10 × 6 = 60 rows of that width.
		int tamRadio = (int) (1.3 * radioIris_PEQ)
				- (int) (radioPupila_PEQ + incRadio) + 1;
		int soluc;
		byte[] arrayIris;

		arrayIris = new byte[tamRadio * 10 * incAngulo];
		// Column where the iris edge is expected: 50 - 22 = 28 with the numbers above.
		soluc = radioIris_PEQ - (int) (radioPupila_PEQ + incRadio);

		int pos = 0, PosRadio = 0, PosAng = 0;

		// Polar strip with radius along x and angle along y.
		dibuCartes = Bitmap.createBitmap(tamRadio, tamAngulo,
				Bitmap.Config.RGB_565);

		for (angulo = 0; angulo < 360; angulo += incAngulo) {
			for (radio = (int) (radioPupila_PEQ + incRadio); radio <= (int) (1.3 * radioIris_PEQ); radio++) {

				i = (int) (radio * Math.cos(M_PI * angulo / 180))
						+ centroIrisI_PEQ;
				j = (int) (radio * Math.sin(M_PI * angulo / 180))
						+ centroIrisJ_PEQ;
				// Samples outside the image leave the strip pixel at its initial value, while pos
				// still advances so rows stay aligned.
				if (i < OjoPeq.ancho && i > 0 && j < OjoPeq.alto && j > 0) {
					arrayIris[pos] = OjoPeq.imagen[i + (j * OjoPeq.ancho)];
					byte data_pixel = arrayIris[pos];
					int R = (data_pixel) & (0xFF);				
					dibuCartes.setPixel(PosRadio, PosAng, Color.rgb(R, R, R));

				}

				pos++;
				PosRadio++;
			}
			PosAng++;
			PosRadio = 0;
		}


		Bitmap.createBitmap(dibuCartes.getWidth(),
				dibuCartes.getHeight(), Bitmap.Config.RGB_565);

		final Mat matGrayImage = new Mat();
		final Mat matGrayImage_Canny = new Mat();
		Bitmap grayImage;
		grayImage = ConvertToGrayscale_Preciso(dibuCartes);
		Utils.bitmapToMat(grayImage, matGrayImage);
		// Edge pixels come back with red 255 and all others 0.
		Imgproc.Canny(matGrayImage, matGrayImage_Canny, 170, 270);
		Utils.matToBitmap(matGrayImage_Canny, grayImage);

		bmCannyView = Bitmap.createBitmap(dibuCartes.getWidth(),
				dibuCartes.getHeight(), Bitmap.Config.RGB_565);
		// bmCannyView shows this edge map at step 5.
		bmCannyView = grayImage;

		// Para cada angulo se sigue el borde detectado cerca de la solucion anterior
		int[] SolucRadio = new int[grayImage.getHeight()];
		// Search starts two columns beyond the expected iris edge; solucInicial keeps this value
		// and caps every window, so 28 becomes 30 and windows end at 31 at most.
		soluc += 2;
		int solucInicial = soluc, buscaExtraCrece = 0, buscaExtraDecrece = 0;
		boolean lineaEncontrada = false;
		boolean crece;
		int comienzo, fin;
		// Until an edge is found, rows search soluc - 2 to soluc + 2 from the inside out. After
		// that, the first and third quarters of the rows scan inside out with the start pulled
		// inward by 2 per consecutive miss, and the second and fourth scan outside in with the end
		// pushed outward the same way. A hit resets both miss counters and becomes the next
		// centre.
		for (angulo = 0; angulo < grayImage.getHeight(); angulo++) {

			if (lineaEncontrada == false) {
				crece = true;
				comienzo = soluc - 2; 
				fin = soluc + 2; 
			} else if (angulo < grayImage.getHeight() / 4) {
				crece = true;
				comienzo = soluc - 2 - buscaExtraCrece * 2;
				fin = soluc + 2; 
			} else if (angulo < grayImage.getHeight() / 2) { 
				crece = false;
				comienzo = soluc - 1; 
				fin = soluc + 2 + buscaExtraDecrece * 2;
			} else if (angulo < (grayImage.getHeight() * 3 / 4)) {
				crece = true;
				comienzo = soluc - 2 - buscaExtraCrece * 2;
				fin = soluc + 2; 
			} else {
				crece = false;
				comienzo = soluc - 1; 
				fin = soluc + 2 + buscaExtraDecrece * 2;
			}

			// The window is clamped to column 1, to solucInicial + 1 and to the strip width.
			if (comienzo <= 0)
				comienzo = 1;
			if (fin > solucInicial + 1)
				fin = solucInicial + 1;
			if (fin >= grayImage.getWidth())
				fin = grayImage.getWidth() - 1;

			if (crece) {

			for (j = comienzo; j <= fin; j++) {
					int pixel_value;
					int pixel1;
					pixel1 = grayImage.getPixel(j, angulo);
					pixel_value = Color.red(pixel1);
					if (pixel_value == 255) {
						
						buscaExtraCrece = 0;
						buscaExtraDecrece = 0;
						soluc = j;
						SolucRadio[angulo] = j;
						lineaEncontrada = true;
						
						break;

					} else {
						if (j == fin) {
							if (crece == true) {
								buscaExtraCrece++;
							} else {
								buscaExtraDecrece++;
							}
							// -1 marks a row with no edge; the first and last rows fall back to
							// solucInicial so every gap has two ends to interpolate between.
							SolucRadio[angulo] = -1;
							if (angulo == 0 || angulo == grayImage.getHeight()
									- 1) {
								SolucRadio[angulo] = solucInicial;
							}

							break;
						}
					}
				}
			} else {
				for (j = fin; j >= comienzo; j--) {
					int pixel_value;
					int pixel1;
					pixel1 = grayImage.getPixel(j, angulo);
					pixel_value = Color.red(pixel1);
					if (pixel_value == 255) {
						buscaExtraCrece = 0;
						buscaExtraDecrece = 0;
						soluc = j;
						SolucRadio[angulo] = j;
						lineaEncontrada = true;
						break;

					} else {
						if (j == comienzo) {
							if (crece == true) {
								buscaExtraCrece++;
							} else {
								buscaExtraDecrece++;
							}
							SolucRadio[angulo] = -1;
							if (angulo == 0 || angulo == grayImage.getHeight()
									- 1) {
								SolucRadio[angulo] = solucInicial;
							}
							break;
						}
					}
				}
			}
		}
		
		// Interpolacion de los angulos sin borde encontrado
		int count = 0;
		// Each missing row is filled from the one before it toward the next found row: 20, two
		// misses, then 26 gives k = 2: 20 + round(6/3) = 22, and k = 1: 22 + round(4/2) = 24.
		for (angulo = 0; angulo < grayImage.getHeight(); angulo++) {
			if (SolucRadio[angulo] == -1) {
				count++;
			}
			else {
				if (count > 0) {
					for (int k = count; k >= 1; k--) {
						SolucRadio[angulo - k] = SolucRadio[angulo - k - 1]
								+ (int) (Math.round((1.0/(k + 1))
										* (SolucRadio[angulo] - SolucRadio[angulo - k - 1])));
					}
				}
				count = 0;
			}
		}

		int cont=0;
		// Runs from 0 to 60, where 60 closes the circle by blending the last row with row 0. Each
		// 6° span is split into 24 steps of 0.25°, with the radius blended linearly: radii 20 and
		// 26 at step 12 give 23.
		for (angulo = 0; angulo <= grayImage.getHeight(); angulo++) {
			if (angulo > 0) {
				int numMuestras = incAngulo * 4;
				for (double deltaAngulo = (angulo-1)*incAngulo; deltaAngulo < angulo*incAngulo; deltaAngulo+=0.25) {
					double radioAux;
					if (angulo == grayImage.getHeight()) {
						radioAux = (double) SolucRadio[0] * cont / numMuestras
								+ (double) SolucRadio[angulo - 1] * (24 - cont) / numMuestras;
					} else {
						radioAux = (double) SolucRadio[angulo] * cont / numMuestras
								+ (double) SolucRadio[angulo - 1] * (24 - cont) / numMuestras;
					}

					// Todo lo que queda fuera del borde del parpado se excluye de la mascara
					for (int radio4 = (int) Math.ceil(escalado * ((int) (radioPupila_PEQ + incRadio) + radioAux - 1))+1;
					radio4 <= radioIris; radio4++) {
						// From just past the eyelid edge, converted back to full size as escalado
						// × (first sampled radius + column − 1), out to radioIris around the iris
						// centre, every pixel on the ray is marked unusable. With escalado 4,
						// start 22 and column 28, clearing begins at radius 197.
						int x = (int) (radio4 * Math.cos(M_PI * deltaAngulo / 180)+ centroIrisI);
						int y = (int) (radio4 * Math.sin(M_PI * deltaAngulo / 180)+ centroIrisJ);
						mascara_imagen[x + (y * OjoGrande.ancho)] = 0;
						
					}

					int  xAux = (int) ( escalado * ((int) (radioPupila_PEQ + incRadio) + radioAux - 1) * Math.cos(M_PI * deltaAngulo / 180) + escalado*centroIrisI_PEQ );
					int  yAux = (int) ( escalado * ((int) (radioPupila_PEQ + incRadio) + radioAux - 1) * Math.sin(M_PI * deltaAngulo / 180) + escalado*centroIrisJ_PEQ );

					cont++;
				}
				cont = 0;
			}

		}
	}

	/**
	 * Draws into the bitmap it receives and returns that same bitmap. Centres are single pixels,
	 * and each circle is drawn three pixels thick at radius −1, 0 and +1.
	 */
	public Bitmap PintaContornos_N(Bitmap source) {

		Bitmap photo = source;

		if (centroIrisI < photo.getWidth() && centroIrisI > 0
				&& centroIrisJ < photo.getHeight() && centroIrisJ > 0)
			photo.setPixel(centroIrisI, centroIrisJ, Color.GREEN);
		if (centroPupilaI < photo.getWidth() && centroPupilaI > 0
				&& centroPupilaJ < photo.getHeight() && centroPupilaJ > 0)
			photo.setPixel(centroPupilaI, centroPupilaJ, Color.YELLOW);

		// angulo / 4 is integer division, so the 1440 steps visit each whole degree four times;
		// 0.01745 approximates π/180.
		for (int angulo = 0; angulo < 360 * 4; angulo++) {

			 int xE = (int) ((radioIris) * Math.cos(angulo / 4 * 0.01745)) + centroIrisI; 
			 int yE = (int) ((radioIris) * Math.sin(angulo / 4 * 0.01745)) + centroIrisJ; 
			 int xI = (int) ((radioPupila) * Math.cos(angulo / 4 * 0.01745)) + centroPupilaI; 
			 int yI = (int) ((radioPupila) * Math.sin(angulo / 4 * 0.01745)) + centroPupilaJ; 
			
			// Pupil points are drawn only when the matching iris point lies inside the bitmap.
			if (xE < photo.getWidth() && xE > 0 && yE < photo.getHeight()&& yE > 0) {
				photo.setPixel(xE, yE, Color.GREEN);
				photo.setPixel(xI, yI, Color.YELLOW);
			}
			 xE = (int) ((radioIris+1) * Math.cos(angulo / 4 * 0.01745)) + centroIrisI; 
			 yE = (int) ((radioIris+1) * Math.sin(angulo / 4 * 0.01745)) + centroIrisJ; 
			 xI = (int) ((radioPupila+1) * Math.cos(angulo / 4 * 0.01745)) + centroPupilaI; 
			 yI = (int) ((radioPupila+1) * Math.sin(angulo / 4 * 0.01745)) + centroPupilaJ; 
			
			if (xE < photo.getWidth() && xE > 0 && yE < photo.getHeight()&& yE > 0) {
				photo.setPixel(xE, yE, Color.GREEN);
				photo.setPixel(xI, yI, Color.YELLOW);
			}
			 xE = (int) ((radioIris-1) * Math.cos(angulo / 4 * 0.01745)) + centroIrisI; 
			 yE = (int) ((radioIris-1) * Math.sin(angulo / 4 * 0.01745)) + centroIrisJ; 
			 xI = (int) ((radioPupila-1) * Math.cos(angulo / 4 * 0.01745)) + centroPupilaI; 
			 yI = (int) ((radioPupila-1) * Math.sin(angulo / 4 * 0.01745)) + centroPupilaJ; 
			
			if (xE < photo.getWidth() && xE > 0 && yE < photo.getHeight()&& yE > 0) {
				photo.setPixel(xE, yE, Color.GREEN);
				photo.setPixel(xI, yI, Color.YELLOW);
			}
		}

		return photo;
	}

	// Pasa la corona del iris a coordenadas polares y la extiende en los bordes para el filtrado
	public int normalizarIris() {
		// Samples a ring around the pupil centre, not the iris centre, from the pupil radius
		// outward in 67 steps of (iris − pupil)/67: radii 40 and 100 give about 0.896 per row,
		// reaching about 99.1 on row 66.
		final int ANGULO = 180;
		int deltaRadio = radioIris - radioPupila;
		float incRadio = (float) deltaRadio / imagen_height;

		int intensidadMax = 0;
		int intensidadMin = 255;

		double ang;
		int x, y, color;
		byte pixel;
		int pixel_value;

		imagen_cartesianas = new double[imagen_width][imagen_height];
		mascara_cartesianas = new byte[imagen_width][imagen_height];

		
		for (int i = 0; i < imagen_width; i++) {
			// The division is integer, so angles are whole degrees from −180 to 179 and some
			// neighbouring columns share a degree: columns 0 and 1 both sample −180°.
			ang = (-ANGULO + 2 * i * ANGULO / imagen_width) * (M_PI / 180);

			for (int j = 0; j < imagen_height; j++) {
				float r = (j * incRadio) + radioPupila;

				x = (int) ((r * Math.cos(ang)) + centroPupilaI);
				y = (int) ((r * Math.sin(ang)) + centroPupilaJ);

				pixel = OjoGrande.imagen[x + (y * OjoGrande.ancho)];
				pixel_value = pixel & (0xFF);
				imagen_cartesianas[i][j] = pixel_value;
				// Each sample also takes the eyelid mask value at the same pixel.
				mascara_cartesianas[i][j] = mascara_imagen[x + (y * OjoGrande.ancho)];

				color = (int) (imagen_cartesianas[i][j]);
				if (color > intensidadMax) {
					intensidadMax = color;
				}
				if (color < intensidadMin) {
					intensidadMin = color;
				}
			}
		}

		int factor;
		int diferencia = intensidadMax - intensidadMin;
		if (diferencia > 0) {
			// factor is the integer 255 / range: a range from 60 to 200 gives factor 1, so values
			// end in 0 to 0.55, and a range of 100 gives factor 2 with a top of 0.78. With a zero
			// range the raw 0 to 255 values stay.
			factor = 255 / diferencia;
			for (int i = 0; i < imagen_width; i++) {
				for (int j = 0; j < imagen_height; j++) {
					imagen_cartesianas[i][j] = (imagen_cartesianas[i][j] - (double) intensidadMin) * (double) factor;
					imagen_cartesianas[i][j] = imagen_cartesianas[i][j] / 255.;
				}
			}
		}

		// 544 × 74 copy holding the polar image at offset (16, 7).
		imagen_cartesianas_ext = new double[imagen_width_ext][imagen_height_ext];

		for (int i = ext_horiz; i < imagen_width + ext_horiz; i++) {
			for (int j = ext_vert; j < imagen_height_ext; j++) {
				imagen_cartesianas_ext[i][j] = imagen_cartesianas[i - ext_horiz][j - ext_vert];
			}
		}

		// Angle wraps around: columns 0 to 15 copy the last 16 columns (496 to 511), and columns
		// 528 to 543 copy the first 16, so the filter sees continuous texture across ±180°.
		for (int i = 0; i < ext_horiz; i++) {
			for (int j = ext_vert; j < imagen_height_ext; j++) {
				imagen_cartesianas_ext[i][j] = imagen_cartesianas[i
						+ (imagen_width - ext_horiz)][j - ext_vert];
			}
		}

		for (int i = imagen_width_ext - ext_horiz; i < imagen_width_ext; i++) {
			for (int j = ext_vert; j < imagen_height_ext; j++) {
				imagen_cartesianas_ext[i][j] = imagen_cartesianas[i
						- (imagen_width_ext - ext_horiz)][j - ext_vert];
			}
		}


		// Rows 0 to 6 are zero; no margin is added below, since 7 + 67 = 74.
		for (int i = 0; i < imagen_width_ext; i++) {
			for (int j = 0; j < ext_vert; j++) {
				imagen_cartesianas_ext[i][j] = 0;
			}
		}

		return 0;
 
	}

	// Un sector es valido si al menos el 80% de sus pixeles pertenece a la mascara
	public byte[] calcularMascara() {

		// Sectors are 512 / 32 = 16 columns by 64 / 8 = 8 rows, 128 pixels; 80% needs a sum of at
		// least 102.4, so 103 usable pixels. Index = ring × 32 + sector, with ring 0 nearest the
		// pupil.
		int imagen_height_filt = imagen_height - 3;
		int imagen_width_filt = imagen_width;
		int tamanyo_x = imagen_width_filt / numSectores_corona;
		int tamanyo_y = imagen_height_filt / numCoronas;

		int num_total_pixels_sector = tamanyo_x * tamanyo_y;
		int porcentaje = 80;
		int pixel_value;
		byte pixel;
		int index_count = 0;
		byte[] mascara = new byte[numCoronas * numSectores_corona];
		for (int x = 0; x < mascara.length; x++) {
			mascara[x] = 0;
		}

		// Two overlay bitmaps: one marks masked pixels in red, the other rejected sectors.
		Bitmap dibugrande = Bitmap.createBitmap(imagen_width_filt,
				imagen_height_filt, Bitmap.Config.RGB_565);
		Bitmap dibucarte = Bitmap.createBitmap(imagen_width_filt,
				imagen_height_filt, Bitmap.Config.RGB_565);

		for (int x = 0; x < imagen_width_filt; x++) {
			for (int y = 0; y < imagen_height_filt; y++) {
				pixel = mascara_cartesianas[x][y];
				pixel_value = pixel & (0xFF);
				dibucarte.setPixel(x, y,
						Color.rgb((int) (imagen_cartesianas[x][y] * 255),
								(int) (imagen_cartesianas[x][y] * 255), (int) (imagen_cartesianas[x][y] * 255)));
				if (pixel_value == 0)
					dibucarte.setPixel(x, y, Color.RED);
				dibugrande.setPixel(x, y,
						Color.rgb((int) (imagen_cartesianas[x][y] * 255),
								(int) (imagen_cartesianas[x][y] * 255), (int) (imagen_cartesianas[x][y] * 255)));
			}
		}

		for (int y = 0; y < numCoronas; y++) {
			for (int x = 0; x < numSectores_corona; x++) {
				int suma_pixels_sector = 0;
				for (int i = x * tamanyo_x; i < (x + 1) * tamanyo_x; i++) {
					for (int j = y * tamanyo_y; j < (y + 1) * tamanyo_y; j++) {
						pixel = mascara_cartesianas[i][j];
						pixel_value = pixel & (0xFF);
						suma_pixels_sector += pixel_value;
					}
				}
				if (suma_pixels_sector >= num_total_pixels_sector
						* (porcentaje * 0.01)) {
					mascara[index_count] = 1;
				} else {
					for (int i = x * tamanyo_x; i < (x + 1) * tamanyo_x; i++) {
						for (int j = y * tamanyo_y; j < (y + 1) * tamanyo_y; j++) {
							dibugrande.setPixel(i, j, Color.RED);
						}
					}
				}
				index_count++;
			}
		}
		return mascara;
	}

	// Para 0 y 90 grados se usan mascaras fijas; el resto se calcula como filtro de Gabor impar
	int[][] GaborFilter(int num_pixels_x, int num_pixels_y, double Sx,
			double Sy, double theta) {

		// For other angles each tap is exp(−(x′²/Sx² + y′²/Sy²)/2) · sin(2π · freq · x′) on the
		// rotated coordinates, times 100 and truncated toward zero. Kernels are indexed [x][y],
		// the fixed tables included, so in filtroG_0 the sign flips along the first index.
		double[][] filtroG_aux = new double[num_pixels_x][num_pixels_y];
		int[][] filtroG = new int[num_pixels_x][num_pixels_y];
		int factor = 100;
		double xprima, yprima;

		int [][] filtroG_0= {
		    	{100, 100, 100, 100, 100, 100, 100},	
		    	{100, 100, 100, 100, 100, 100, 100},
		    	{100, 100, 100, 100, 100, 100, 100},
		    	{0,0,0,0,0,0,0},
		    	{-100, -100, -100, -100, -100, -100, -100},
		    	{-100, -100, -100, -100, -100, -100, -100},
		    	{-100, -100, -100, -100, -100, -100, -100}};
		
int [][] filtroG_90= {
    	{100, 100, -100, -100, -100, -100, -100},	
    	{100, 100, -100, -100, -100, -100, -100},
    	{100, 100, 100, -100, -100, -100, -100},
    	{100, 100, 100, 0, -100, -100, -100},
    	{100, 100, 100, 100, -100, -100, -100},
    	{100, 100, 100, 100, 100, -100, -100},
    	{100, 100, 100, 100, 100, -100, -100}};

		// Exact double comparison works because Filtrar builds theta with the same expressions.
		if (theta == (0 * M_PI) / 4) {
			filtroG = filtroG_0;
		} else if (theta == (2 * M_PI) / 4) {
			filtroG = filtroG_90;
		} else {

		for (int x = -num_pixels_x / 2; x <= num_pixels_x / 2; x++) {
			for (int y = -num_pixels_y / 2; y <= num_pixels_y / 2; y++) {
				xprima = x * Math.cos(theta) + y * Math.sin(theta);
				yprima = y * Math.cos(theta) - x * Math.sin(theta);
				filtroG_aux[num_pixels_x / 2 + x][num_pixels_y / 2 + y] = Math
						.exp(-1 / 2.
								* ((Math.pow((xprima / Sx), 2) + Math.pow(
										(yprima / Sy), 2))))
						* Math.sin(2 * M_PI * freq * xprima);
			}
		}
		for (int i = 0; i < num_pixels_x; i++) {
			for (int j = 0; j < num_pixels_y; j++) {
				filtroG[i][j] = (int) (factor * filtroG_aux[i][j]);

			}
		}
		}
		return filtroG;
	}

	void Filtrar(int inicio_x, int inicio_y, double escala_x, double escala_y,
			int orientacion) {

		int imagen_height_filt = imagen_height - 3;
		int imagen_width_filt = imagen_width;

		// Orientations 1 to 4 map to 0°, 45°, 90° and 135°. The 512 × 64 output starts at
		// (inicio_x, inicio_y) in the extended image; from (16, 7) the kernel reads columns 13 to
		// 530 and rows 4 to 73, all inside 544 × 74.
		imagen_filtrada = new double[imagen_width_filt][imagen_height_filt];

		double theta = 0;
		switch (orientacion) {
		case 1:
			theta = (0.0 * M_PI) / 4.0;
			break;

		case 2:
			theta = (1.0 * M_PI) / 4.0;
			break;

		case 3:
			theta = (2.0 * M_PI) / 4.0;
			break;

		case 4:
			theta = (3.0 * M_PI) / 4.0;
			break;

		default:
			ERROR_ORIENTAT_FILTRAR = 0;
			break;
		}

		int[][] filtroG = GaborFilter(num_pixels_x, num_pixels_y, escala_x,
				escala_y, theta);

		// Convolucion de la imagen extendida con el filtro de 7x7
		for (int i = inicio_x; i < imagen_width_filt + inicio_x; i++) {
			for (int j = inicio_y; j < imagen_height_filt + inicio_y; j++) {
				double parcial = 0;
				for (int x = -num_pixels_x / 2; x <= num_pixels_x / 2; x++) {
					for (int y = -num_pixels_y / 2; y <= num_pixels_y / 2; y++) {
						parcial += imagen_cartesianas_ext[i + x][j + y]
								* filtroG[x + num_pixels_x / 2][y + num_pixels_y / 2];
					}
				}
				imagen_filtrada[i - inicio_x][j - inicio_y] = parcial;
			}
		}

	}

	// Un bit por sector: signo de la suma de la respuesta filtrada
	void ProcesarIrisFiltrado(int origen, double escala_x, double escala_y,
			int orientacion) {
		// Sums the filtered response over each 16 × 8 sector, and a non-negative sum stores 1 at
		// byte origin + sector × 8, where sector = ring × 32 + column block. Each call fills one
		// of the eight bit slots of every sector.
		int imagen_height_filt = imagen_height - 3;
		int imagen_width_filt = imagen_width;
		int tamanyo_x = imagen_width_filt / numSectores_corona;
		int tamanyo_y = imagen_height_filt / numCoronas;

		Filtrar(ext_horiz, ext_vert, escala_x, escala_y, orientacion);
		for (int y = 0; y < numCoronas; y++) {
			for (int x = 0; x < numSectores_corona; x++) {
				double parcial = 0;
				for (int i = x * tamanyo_x; i < (x + 1) * tamanyo_x; i++) {
					for (int j = y * tamanyo_y; j < (y + 1) * tamanyo_y; j++) {
						parcial += imagen_filtrada[i][j];
					}
				}

				if (parcial >= 0)
					feature_vector_G[origen
							+ (y * numSectores_corona + x) * numBits_sector] = 1;
				else
					feature_vector_G[origen
							+ (y * numSectores_corona + x) * numBits_sector] = 0;
			}
		}
	}

	public byte[] ExtraerCaracteristicas() {

		// Eight passes: slots 0 to 3 with Sx = Sy = 4 and slots 4 to 7 with 1, each over
		// orientations 1 to 4. The returned array is the feature_vector_G field, not a copy.
		float e1_x = (float) 4.0;
		float e1_y = (float) 4.0;
		float e2_x = 1;
		float e2_y = 1;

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

	int[] DistHammingAux(byte[] codigo1, byte[] mascara1, byte[] codigo2,
			byte[] mascara2) {

		// For each sector where both masks are nonzero, the 8 code bytes at sector × 8 are
		// compared and unequal bytes counted. Returns {differing, 8 × compared sectors}; the loop
		// follows mascara1's length, so codes need 8 bytes per mask entry.
		int[] bits_distintos_vs_comparados = new int[2];
		int cod;
		int sum_XOR = 0;
		int LONG_EFECTIVA;
		int sect_comparados = 0;

		for (int i = 0; i < mascara1.length; i++) {
			if (mascara1[i] != 0 && mascara2[i] != 0) {
				sect_comparados++;
				for (int j = 0; j < 8; j++) {
					cod = codigo1[i * 8 + j] ^ codigo2[i * 8 + j];
					if (cod != 0) {
						sum_XOR++;
					}
				}
			}
		}
		LONG_EFECTIVA = sect_comparados * 8;
		bits_distintos_vs_comparados[0] = sum_XOR;
		bits_distintos_vs_comparados[1] = LONG_EFECTIVA;
		return bits_distintos_vs_comparados;
	}

	byte[] Desplazar(int N, byte[] codigo) {

		// Circular shift right by N sectors: ret[i] = codigo[(i − 8N) mod length]. With 256 bytes
		// and N = 1, ret[0..7] come from codigo[248..255].
		N = N * 8;
		byte[] ret = new byte[codigo.length];
		int i;
		for (i = 0; i < N; i++) {
			ret[i] = codigo[codigo.length - N + i];
		}

		for (i = N; i < codigo.length; i++) {
			ret[i] = codigo[i - N];
		}

		return ret;
	}

	byte[] Desplazar_mask(int n, byte[] mascara) {

		// Same rotation by n entries, one byte per sector.
		byte[] ret = new byte[mascara.length];
		int i;
		for (i = 0; i < n; i++) {
			ret[i] = mascara[mascara.length - n + i];
		}

		for (i = n; i < mascara.length; i++) {
			ret[i] = mascara[i - n];
		}

		return ret;
	}

	// Distancia minima de la corona probando desplazamientos de uno y dos sectores
	int[] CalcularDistHamming_Corona(byte[] codigo_corona1,
			byte[] mascara_corona1, byte[] codigo_corona2,
			byte[] mascara_corona2) {

		// Unshifted first; then for shifts 1 and 2 the first ring is rotated and, separately, the
		// second ring is rotated, which covers ±1 and ±2 sectors. The counts matching the lowest
		// ratio are returned. When the unshifted comparison covers no sector, no shift is tried
		// and {0, 0} is returned.
		int[] resultado = new int[2];
		int[] dist_aux = DistHammingAux(codigo_corona1, mascara_corona1,
				codigo_corona2, mascara_corona2);
		resultado[0] = dist_aux[0];
		resultado[1] = dist_aux[1];
		if (dist_aux[1] != 0) {
			float dmin = (float) dist_aux[0] / (float) dist_aux[1];
			for (int i = 1; i <= 2; i++) {
				byte[] aux = Desplazar(i, codigo_corona1);
				byte[] aux_mask = Desplazar_mask(i, mascara_corona1);
				dist_aux = DistHammingAux(aux, aux_mask, codigo_corona2,
						mascara_corona2);
				float d = (float) dist_aux[0] / (float) dist_aux[1];
				if (dist_aux[1] != 0)
					dmin = Math.min(dmin, d);
				if (dmin == d) {
					resultado[0] = dist_aux[0];
					resultado[1] = dist_aux[1];
				}
				aux = Desplazar(i, codigo_corona2);
				aux_mask = Desplazar_mask(i, mascara_corona2);
				dist_aux = DistHammingAux(codigo_corona1, mascara_corona1, aux,
						aux_mask);
				d = (float) dist_aux[0] / (float) dist_aux[1];
				if (dist_aux[1] != 0)
					dmin = Math.min(dmin, d);
				if (dmin == d) {
					resultado[0] = dist_aux[0];
					resultado[1] = dist_aux[1];
				}
			}

		}
		return resultado;

	}

	public float CalcularDistHamming(byte[] codigo1, byte[] mascara1,
			byte[] codigo2, byte[] mascara2) {
		// Codes split into 8 rings of 256 bytes (32 sectors × 8) and masks into 8 of 32, so the
		// rotation is chosen per ring. Counts are summed before dividing: 180 differing of 1000
		// compared gives 0.18, and with nothing compared the result is NaN. arraycopy throws if a
		// code is under 2048 bytes or a mask under 256.
		byte[] corona1_1 = new byte[256], corona2_1 = new byte[256], corona3_1 = new byte[256];
		byte[] corona4_1 = new byte[256], corona5_1 = new byte[256], corona6_1 = new byte[256];
		byte[] corona7_1 = new byte[256], corona8_1 = new byte[256];

		byte[] corona1_2 = new byte[256], corona2_2 = new byte[256], corona3_2 = new byte[256];
		byte[] corona4_2 = new byte[256], corona5_2 = new byte[256], corona6_2 = new byte[256];
		byte[] corona7_2 = new byte[256], corona8_2 = new byte[256];

		byte[] mask1_1 = new byte[32], mask2_1 = new byte[32], mask3_1 = new byte[32];
		byte[] mask4_1 = new byte[32], mask5_1 = new byte[32], mask6_1 = new byte[32];
		byte[] mask7_1 = new byte[32], mask8_1 = new byte[32];

		byte[] mask1_2 = new byte[32], mask2_2 = new byte[32], mask3_2 = new byte[32];
		byte[] mask4_2 = new byte[32], mask5_2 = new byte[32], mask6_2 = new byte[32];
		byte[] mask7_2 = new byte[32], mask8_2 = new byte[32];
		int comparados = 0, distintos = 0;
		int[] auxiliar2;

		System.arraycopy(codigo1, 0, corona1_1, 0, 256);
		System.arraycopy(codigo1, 256, corona2_1, 0, 256);
		System.arraycopy(codigo1, 512, corona3_1, 0, 256);
		System.arraycopy(codigo1, 768, corona4_1, 0, 256);
		System.arraycopy(codigo1, 1024, corona5_1, 0, 256);
		System.arraycopy(codigo1, 1280, corona6_1, 0, 256);
		System.arraycopy(codigo1, 1536, corona7_1, 0, 256);
		System.arraycopy(codigo1, 1792, corona8_1, 0, 256);

		System.arraycopy(codigo2, 0, corona1_2, 0, 256);
		System.arraycopy(codigo2, 256, corona2_2, 0, 256);
		System.arraycopy(codigo2, 512, corona3_2, 0, 256);
		System.arraycopy(codigo2, 768, corona4_2, 0, 256);
		System.arraycopy(codigo2, 1024, corona5_2, 0, 256);
		System.arraycopy(codigo2, 1280, corona6_2, 0, 256);
		System.arraycopy(codigo2, 1536, corona7_2, 0, 256);
		System.arraycopy(codigo2, 1792, corona8_2, 0, 256);

		System.arraycopy(mascara1, 0, mask1_1, 0, 32);
		System.arraycopy(mascara1, 32, mask2_1, 0, 32);
		System.arraycopy(mascara1, 64, mask3_1, 0, 32);
		System.arraycopy(mascara1, 96, mask4_1, 0, 32);
		System.arraycopy(mascara1, 128, mask5_1, 0, 32);
		System.arraycopy(mascara1, 160, mask6_1, 0, 32);
		System.arraycopy(mascara1, 192, mask7_1, 0, 32);
		System.arraycopy(mascara1, 224, mask8_1, 0, 32);

		System.arraycopy(mascara2, 0, mask1_2, 0, 32);
		System.arraycopy(mascara2, 32, mask2_2, 0, 32);
		System.arraycopy(mascara2, 64, mask3_2, 0, 32);
		System.arraycopy(mascara2, 96, mask4_2, 0, 32);
		System.arraycopy(mascara2, 128, mask5_2, 0, 32);
		System.arraycopy(mascara2, 160, mask6_2, 0, 32);
		System.arraycopy(mascara2, 192, mask7_2, 0, 32);
		System.arraycopy(mascara2, 224, mask8_2, 0, 32);

		auxiliar2 = CalcularDistHamming_Corona(corona1_1, mask1_1, corona1_2,
				mask1_2);
		comparados += auxiliar2[1];
		distintos += auxiliar2[0];

		auxiliar2 = CalcularDistHamming_Corona(corona2_1, mask2_1, corona2_2,
				mask2_2);
		comparados += auxiliar2[1];
		distintos += auxiliar2[0];

		auxiliar2 = CalcularDistHamming_Corona(corona3_1, mask3_1, corona3_2,
				mask3_2);
		comparados += auxiliar2[1];
		distintos += auxiliar2[0];

		auxiliar2 = CalcularDistHamming_Corona(corona4_1, mask4_1, corona4_2,
				mask4_2);
		comparados += auxiliar2[1];
		distintos += auxiliar2[0];

		auxiliar2 = CalcularDistHamming_Corona(corona5_1, mask5_1, corona5_2,
				mask5_2);
		comparados += auxiliar2[1];
		distintos += auxiliar2[0];

		auxiliar2 = CalcularDistHamming_Corona(corona6_1, mask6_1, corona6_2,
				mask6_2);
		comparados += auxiliar2[1];
		distintos += auxiliar2[0];

		auxiliar2 = CalcularDistHamming_Corona(corona7_1, mask7_1, corona7_2,
				mask7_2);
		comparados += auxiliar2[1];
		distintos += auxiliar2[0];

		auxiliar2 = CalcularDistHamming_Corona(corona8_1, mask8_1, corona8_2,
				mask8_2);
		comparados += auxiliar2[1];
		distintos += auxiliar2[0];

		return ((float) distintos / (float) comparados);
	}

	// Enfoque: energia de un filtro 8x8 (centro 4x4 con peso 3 menos el anillo exterior) cada 4 pixeles
	public int Sharpness() {

		// The centre block covers rows j−2..j+1 and columns i−2..i+1; the 48 other pixels of the 8
		// × 8 block starting at (i−4, j−4) form the ring. Weights 16 × 3 − 48 sum to zero, so flat
		// areas score 0. Squared responses are summed on a 4-pixel grid.
		int pixel_value1, pixel_value2, pixel_value3, pixel_value4, pixel_value5, pixel_value6, pixel_value7, pixel_value8;
		int pixel_value9, pixel_value10, pixel_value11, pixel_value12, pixel_value13, pixel_value14, pixel_value15, pixel_value16;
		int pixel_value17, pixel_value18, pixel_value19, pixel_value20, pixel_value21, pixel_value22, pixel_value23, pixel_value24;
		int pixel_value25, pixel_value26, pixel_value27, pixel_value28, pixel_value29, pixel_value30, pixel_value31, pixel_value32;
		int pixel_value33, pixel_value34, pixel_value35, pixel_value36, pixel_value37, pixel_value38, pixel_value39, pixel_value40;
		int pixel_value41, pixel_value42, pixel_value43, pixel_value44, pixel_value45, pixel_value46, pixel_value47, pixel_value48;
		int pixel_value49, pixel_value50, pixel_value51, pixel_value52, pixel_value53, pixel_value54, pixel_value55, pixel_value56;
		int pixel_value57, pixel_value58, pixel_value59, pixel_value60, pixel_value61, pixel_value62, pixel_value63, pixel_value64;
		byte pixel1, pixel2, pixel3, pixel4, pixel5, pixel6, pixel7, pixel8;
		byte pixel9, pixel10, pixel11, pixel12, pixel13, pixel14, pixel15, pixel16;
		byte pixel17, pixel18, pixel19, pixel20, pixel21, pixel22, pixel23, pixel24;
		byte pixel25, pixel26, pixel27, pixel28, pixel29, pixel30, pixel31, pixel32;
		byte pixel33, pixel34, pixel35, pixel36, pixel37, pixel38, pixel39, pixel40;
		byte pixel41, pixel42, pixel43, pixel44, pixel45, pixel46, pixel47, pixel48;
		byte pixel49, pixel50, pixel51, pixel52, pixel53, pixel54, pixel55, pixel56;
		byte pixel57, pixel58, pixel59, pixel60, pixel61, pixel62, pixel63, pixel64;
		long valor = 0;
		double sharpness;


		// Bounds keep offsets −4 to +3 inside the image.
		for (int j = 4; j < OjoGrande.alto - 4; j += 4) {
			for (int i = 4; i < OjoGrande.ancho - 4; i += 4) {

				pixel1 = OjoGrande.imagen[(i - 2) + ((j - 2) * OjoGrande.ancho)];
				pixel_value1 = pixel1 & (0xFF);
				pixel2 = OjoGrande.imagen[(i - 1) + ((j - 2) * OjoGrande.ancho)];
				pixel_value2 = pixel2 & (0xFF);
				pixel3 = OjoGrande.imagen[i + ((j - 2) * OjoGrande.ancho)];
				pixel_value3 = pixel3 & (0xFF);
				pixel4 = OjoGrande.imagen[(i + 1) + ((j - 2) * OjoGrande.ancho)];
				pixel_value4 = pixel4 & (0xFF);
				pixel5 = OjoGrande.imagen[(i - 2) + ((j - 1) * OjoGrande.ancho)];
				pixel_value5 = pixel5 & (0xFF);
				pixel6 = OjoGrande.imagen[(i - 1) + ((j - 1) * OjoGrande.ancho)];
				pixel_value6 = pixel6 & (0xFF);
				pixel7 = OjoGrande.imagen[i + ((j - 1) * OjoGrande.ancho)];
				pixel_value7 = pixel7 & (0xFF);
				pixel8 = OjoGrande.imagen[(i + 1) + ((j - 1) * OjoGrande.ancho)];
				pixel_value8 = pixel8 & (0xFF);
				pixel9 = OjoGrande.imagen[(i - 2) + (j * OjoGrande.ancho)];
				pixel_value9 = pixel9 & (0xFF);
				pixel10 = OjoGrande.imagen[(i - 1) + (j * OjoGrande.ancho)];
				pixel_value10 = pixel10 & (0xFF);
				pixel11 = OjoGrande.imagen[i + (j * OjoGrande.ancho)];
				pixel_value11 = pixel11 & (0xFF);
				pixel12 = OjoGrande.imagen[(i + 1) + (j * OjoGrande.ancho)];
				pixel_value12 = pixel12 & (0xFF);
				pixel13 = OjoGrande.imagen[(i - 2) + ((j + 1) * OjoGrande.ancho)];
				pixel_value13 = pixel13 & (0xFF);
				pixel14 = OjoGrande.imagen[(i - 1) + ((j + 1) * OjoGrande.ancho)];
				pixel_value14 = pixel14 & (0xFF);
				pixel15 = OjoGrande.imagen[i + ((j + 1) * OjoGrande.ancho)];
				pixel_value15 = pixel15 & (0xFF);
				pixel16 = OjoGrande.imagen[(i + 1) + ((j + 1) * OjoGrande.ancho)];
				pixel_value16 = pixel16 & (0xFF);

				pixel17 = OjoGrande.imagen[(i - 4) + ((j - 4) * OjoGrande.ancho)];
				pixel_value17 = pixel17 & (0xFF);
				pixel18 = OjoGrande.imagen[(i - 3) + ((j - 4) * OjoGrande.ancho)];
				pixel_value18 = pixel18 & (0xFF);
				pixel19 = OjoGrande.imagen[(i - 4) + ((j - 3) * OjoGrande.ancho)];
				pixel_value19 = pixel19 & (0xFF);
				pixel20 = OjoGrande.imagen[(i - 3) + ((j - 3) * OjoGrande.ancho)];
				pixel_value20 = pixel20 & (0xFF);
				pixel21 = OjoGrande.imagen[(i - 2) + ((j - 4) * OjoGrande.ancho)];
				pixel_value21 = pixel21 & (0xFF);
				pixel22 = OjoGrande.imagen[(i - 2) + ((j - 3) * OjoGrande.ancho)];
				pixel_value22 = pixel22 & (0xFF);
				pixel23 = OjoGrande.imagen[(i - 1) + ((j - 4) * OjoGrande.ancho)];
				pixel_value23 = pixel23 & (0xFF);
				pixel24 = OjoGrande.imagen[(i - 1) + ((j - 3) * OjoGrande.ancho)];
				pixel_value24 = pixel24 & (0xFF);
				pixel25 = OjoGrande.imagen[i + ((j - 4) * OjoGrande.ancho)];
				pixel_value25 = pixel25 & (0xFF);
				pixel26 = OjoGrande.imagen[i + ((j - 3) * OjoGrande.ancho)];
				pixel_value26 = pixel26 & (0xFF);
				pixel27 = OjoGrande.imagen[(i + 1) + ((j - 4) * OjoGrande.ancho)];
				pixel_value27 = pixel27 & (0xFF);
				pixel28 = OjoGrande.imagen[(i + 1) + ((j - 3) * OjoGrande.ancho)];
				pixel_value28 = pixel28 & (0xFF);
				pixel29 = OjoGrande.imagen[(i + 2) + ((j - 4) * OjoGrande.ancho)];
				pixel_value29 = pixel29 & (0xFF);
				pixel30 = OjoGrande.imagen[(i + 2) + ((j - 3) * OjoGrande.ancho)];
				pixel_value30 = pixel30 & (0xFF);
				pixel31 = OjoGrande.imagen[(i + 3) + ((j - 4) * OjoGrande.ancho)];
				pixel_value31 = pixel31 & (0xFF);
				pixel32 = OjoGrande.imagen[(i + 3) + ((j - 3) * OjoGrande.ancho)];
				pixel_value32 = pixel32 & (0xFF);
				pixel33 = OjoGrande.imagen[(i - 4) + ((j + 2) * OjoGrande.ancho)];
				pixel_value33 = pixel33 & (0xFF);
				pixel34 = OjoGrande.imagen[(i - 4) + ((j + 3) * OjoGrande.ancho)];
				pixel_value34 = pixel34 & (0xFF);
				pixel35 = OjoGrande.imagen[(i - 3) + ((j + 2) * OjoGrande.ancho)];
				pixel_value35 = pixel35 & (0xFF);
				pixel36 = OjoGrande.imagen[(i - 3) + ((j + 3) * OjoGrande.ancho)];
				pixel_value36 = pixel36 & (0xFF);
				pixel37 = OjoGrande.imagen[(i - 2) + ((j + 2) * OjoGrande.ancho)];
				pixel_value37 = pixel37 & (0xFF);
				pixel38 = OjoGrande.imagen[(i - 2) + ((j + 3) * OjoGrande.ancho)];
				pixel_value38 = pixel38 & (0xFF);
				pixel39 = OjoGrande.imagen[(i - 1) + ((j + 2) * OjoGrande.ancho)];
				pixel_value39 = pixel39 & (0xFF);
				pixel40 = OjoGrande.imagen[(i - 1) + ((j + 3) * OjoGrande.ancho)];
				pixel_value40 = pixel40 & (0xFF);
				pixel41 = OjoGrande.imagen[i + ((j + 2) * OjoGrande.ancho)];
				pixel_value41 = pixel41 & (0xFF);
				pixel42 = OjoGrande.imagen[i + ((j + 3) * OjoGrande.ancho)];
				pixel_value42 = pixel42 & (0xFF);
				pixel43 = OjoGrande.imagen[(i + 1) + ((j + 2) * OjoGrande.ancho)];
				pixel_value43 = pixel43 & (0xFF);
				pixel44 = OjoGrande.imagen[(i + 1) + ((j + 3) * OjoGrande.ancho)];
				pixel_value44 = pixel44 & (0xFF);
				pixel45 = OjoGrande.imagen[(i + 2) + ((j + 2) * OjoGrande.ancho)];
				pixel_value45 = pixel45 & (0xFF);
				pixel46 = OjoGrande.imagen[(i + 2) + ((j + 3) * OjoGrande.ancho)];
				pixel_value46 = pixel46 & (0xFF);
				pixel47 = OjoGrande.imagen[(i + 3) + ((j + 2) * OjoGrande.ancho)];
				pixel_value47 = pixel47 & (0xFF);
				pixel48 = OjoGrande.imagen[(i + 3) + ((j + 3) * OjoGrande.ancho)];
				pixel_value48 = pixel48 & (0xFF);

				pixel49 = OjoGrande.imagen[(i - 4) + ((j - 2) * OjoGrande.ancho)];
				pixel_value49 = pixel49 & (0xFF);
				pixel50 = OjoGrande.imagen[(i - 4) + ((j - 1) * OjoGrande.ancho)];
				pixel_value50 = pixel50 & (0xFF);
				pixel51 = OjoGrande.imagen[(i - 4) + (j * OjoGrande.ancho)];
				pixel_value51 = pixel51 & (0xFF);
				pixel52 = OjoGrande.imagen[(i - 4) + ((j + 1) * OjoGrande.ancho)];
				pixel_value52 = pixel52 & (0xFF);
				pixel53 = OjoGrande.imagen[(i - 3) + ((j - 2) * OjoGrande.ancho)];
				pixel_value53 = pixel53 & (0xFF);
				pixel54 = OjoGrande.imagen[(i - 3) + ((j - 1) * OjoGrande.ancho)];
				pixel_value54 = pixel54 & (0xFF);
				pixel55 = OjoGrande.imagen[(i - 3) + (j * OjoGrande.ancho)];
				pixel_value55 = pixel55 & (0xFF);
				pixel56 = OjoGrande.imagen[(i - 3) + ((j + 1) * OjoGrande.ancho)];
				pixel_value56 = pixel56 & (0xFF);
				pixel57 = OjoGrande.imagen[(i + 2) + ((j - 2) * OjoGrande.ancho)];
				pixel_value57 = pixel57 & (0xFF);
				pixel58 = OjoGrande.imagen[(i + 2) + ((j - 1) * OjoGrande.ancho)];
				pixel_value58 = pixel58 & (0xFF);
				pixel59 = OjoGrande.imagen[(i + 2) + (j * OjoGrande.ancho)];
				pixel_value59 = pixel59 & (0xFF);
				pixel60 = OjoGrande.imagen[(i + 2) + ((j + 1) * OjoGrande.ancho)];
				pixel_value60 = pixel60 & (0xFF);
				pixel61 = OjoGrande.imagen[(i + 3) + ((j - 2) * OjoGrande.ancho)];
				pixel_value61 = pixel61 & (0xFF);
				pixel62 = OjoGrande.imagen[(i + 3) + ((j - 1) * OjoGrande.ancho)];
				pixel_value62 = pixel62 & (0xFF);
				pixel63 = OjoGrande.imagen[(i + 3) + (j * OjoGrande.ancho)];
				pixel_value63 = pixel63 & (0xFF);
				pixel64 = OjoGrande.imagen[(i + 3) + ((j + 1) * OjoGrande.ancho)];
				pixel_value64 = pixel64 & (0xFF);

				valor += (long) Math
						.pow(((pixel_value1 + pixel_value2 + pixel_value3
								+ pixel_value4 + pixel_value5 + pixel_value6
								+ pixel_value7 + pixel_value8 + pixel_value9
								+ pixel_value10 + pixel_value11 + pixel_value12
								+ pixel_value13 + pixel_value14
								+ pixel_value15 + pixel_value16) * 3)
								- (pixel_value17 + pixel_value18
										+ pixel_value19 + pixel_value20
										+ pixel_value21 + pixel_value22
										+ pixel_value23 + pixel_value24
										+ pixel_value25 + pixel_value26
										+ pixel_value27 + pixel_value28
										+ pixel_value29 + pixel_value30
										+ pixel_value31 + pixel_value32
										+ pixel_value33 + pixel_value34
										+ pixel_value35 + pixel_value36
										+ pixel_value37 + pixel_value38
										+ pixel_value39 + pixel_value40
										+ pixel_value41 + pixel_value42
										+ pixel_value43 + pixel_value44
										+ pixel_value45 + pixel_value46
										+ pixel_value47 + pixel_value48
										+ pixel_value49 + pixel_value50
										+ pixel_value51 + pixel_value52
										+ pixel_value53 + pixel_value54
										+ pixel_value55 + pixel_value56
										+ pixel_value57 + pixel_value58
										+ pixel_value59 + pixel_value60
										+ pixel_value61 + pixel_value62
										+ pixel_value63 + pixel_value64),
								2);

			}
		}

		// Score = 100 · v² / (v² + F²) with F = VALOR_FOCUS: v = F gives 50 and v = 2F gives 80,
		// so passing 65 needs v of at least about 1.36F.
		sharpness = 100 * ((Math.pow(valor, 2)) / (Math.pow(valor, 2) + Math
				.pow(VALOR_FOCUS, 2)));
 
		if (sharpness < UMBRAL_SHARPNESS) {
			return ERROR_SHARPNESS;
		}
		return 0;
	}

	public int Contrast() {
		
		// Reads 20 pixels along the row of each centre, from 10 left of the circle's left edge to
		// 9 past it, and takes max − min. The pupil is tested first, so at most one error comes
		// back; levels from 35 to 60 give 25 < 30 and fail.
		int[] frontera_pupila = new int[20];
		int[] frontera_iris = new int[20];
		int i, k, minimo, maximo, diferencia_iris, diferencia_pupila;

		k = 0;
		// A span that would start before its row, as when no pupil was found, fails.
		if (centroPupilaI - radioPupila - 10 < 0)
			return ERROR_CONTRASTE_PUPILA;
		if (centroIrisI - radioIris - 10 < 0)
			return ERROR_CONTRASTE_IRIS;
		for (i = (centroPupilaI - radioPupila - 10); i < (centroPupilaI
				- radioPupila + 10); i++) {
			byte pixel = OjoGrande.imagen[i + (centroPupilaJ * OjoGrande.ancho)];
			int pixel_value = pixel & (0xFF);
			frontera_pupila[k] = pixel_value;
			k++;
		}
		k = 0;
		for (i = (centroIrisI - radioIris - 10); i < (centroIrisI - radioIris + 10); i++) {
			byte pixel = OjoGrande.imagen[i + (centroIrisJ * OjoGrande.ancho)];
			int pixel_value = pixel & (0xFF);
			frontera_iris[k] = pixel_value;
			k++;
		}

		maximo = minimo = frontera_pupila[0];
		for (i = 0; i < FRONTERA_P; i++) {
			if (frontera_pupila[i] > maximo)
				maximo = frontera_pupila[i];
			if (frontera_pupila[i] < minimo)
				minimo = frontera_pupila[i];
		}
		diferencia_pupila = maximo - minimo;

		maximo = minimo = frontera_iris[0];
		for (i = 0; i < FRONTERA_I; i++) {
			if (frontera_iris[i] > maximo)
				maximo = frontera_iris[i];
			if (frontera_iris[i] < minimo)
				minimo = frontera_iris[i];
		}
		diferencia_iris = maximo - minimo;

		if (diferencia_pupila < UMBRAL_DIF_P) {
			return ERROR_CONTRASTE_PUPILA;
		} else if (diferencia_iris < UMBRAL_DIF_I) {
			return ERROR_CONTRASTE_IRIS;
		}
		return 0;
	}



	public int Gray_Scale_Density() {

		// Range of the whole full-size image.
		Histograma_Imagen();

		if ((max_histograma_g - min_histograma_g) < UMBRAL_DENSIDAD) {
			return ERROR_GRAY_SCALE;
		}
		return 0;
	}

	void Histograma_Imagen() {
		int pixel;
		byte pixel_value;
		int[] histograma_g = new int[256]; 
		// Only the range is kept in fields; histograma_g stays local.
		max_histograma_g = 0;
		min_histograma_g = 255;
		for (int x = 0; x < OjoGrande.ancho; x++) {
			for (int y = 0; y < OjoGrande.alto; y++) {
				pixel_value = OjoGrande.imagen[x + (y * OjoGrande.ancho)];
				pixel = pixel_value & (0xFF);
				if (pixel > max_histograma_g)
					max_histograma_g = pixel;
				if (pixel < min_histograma_g)
					min_histograma_g = pixel;
				histograma_g[pixel]++;
			}
		}
	}

	public int Image_Scale() {

		// Margins between the iris circle and each image edge: left and right must exceed 0.6
		// radii, top and bottom 0.4. The first failure wins, in the order left, right, up, down;
		// radius 100 at column 150 leaves 50 ≤ 60 and returns H_LEFT.
		float dist_h_izq = centroIrisI - radioIris;
		float dist_v_arriba = centroIrisJ - radioIris;
		float dist_h_dcha = OjoGrande.ancho - (centroIrisI + radioIris);
		float dist_v_abajo = OjoGrande.alto - (centroIrisJ + radioIris);

		if (dist_h_izq <= (float) (radioIris * UMBRAL_RATIO_IRIS)) {
			return ERROR_IMAGE_SCALE_H_LEFT;
		}
		if (dist_h_dcha <= (float) (radioIris * UMBRAL_RATIO_IRIS)) {
			return ERROR_IMAGE_SCALE_H_RIGHT;
		}
		if (dist_v_arriba <= (float) (radioIris * 0.4)) {
			return ERROR_IMAGE_SCALE_V_UP;
		}
		if (dist_v_abajo <= (float) (radioIris * 0.4)) {
			return ERROR_IMAGE_SCALE_V_DOWN;
		}
		return 0;
	}

	public int Iris_Size() {

		// A diameter below 100 pixels fails: radius 49 gives 98.
		if ((radioIris * 2) < UMBRAL_IRIS_MIN) {
			return ERROR_IRIS_SIZE;
		}
		return 0;
	}

	public int Pupil_Iris_Ratio() {
		float ratio_iris;

		// A zero iris radius counts as ratio 1 and fails. Radii 40 and 100 give 0.4 and pass; 65
		// and 100 give 0.65 and fail.
		if (radioIris != 0) {
			ratio_iris = (float) (radioPupila * 2) / (float) (radioIris * 2);
		} else {
			ratio_iris = (float) 1.0;
		}
		if (ratio_iris > UMBRAL_RATIO_IRIS) {
			return ERROR_PUPIL_IRIS_RATIO;
		}
		return 0;
	}

	public int Eccentric() {
		float eccentric = (float) 0.0;

		// Euclidean distance between the centres: offsets 12 and 10 give about 15.6, over 15.5.
		eccentric = (float) (Math.sqrt(Math.pow((centroPupilaI - centroIrisI), 2)
				+ Math.pow((centroPupilaJ - centroIrisJ), 2)));
		if (eccentric > UMBRAL_DIST_CENTROS) {
			return ERROR_CENTER_DIST;
		}
		return 0;
	}
	
	void SWAP(float[] data, int valor1, int valor2) {
		// Exchanges two floats in place; FFT swaps the real and imaginary parts separately.
		float temp = data[valor1];
		data[valor1] = data[valor2];
		data[valor2] = temp;
	}

	// FFT compleja in situ sobre datos intercalados (real, imaginario)
	void FFT(float[] data, long nn, int isign) {

		// In-place radix-2 transform of nn complex points stored as 2nn floats (real, imaginary),
		// so nn must be a power of two. Indices count from 1 in the arithmetic, hence the −1 on
		// array access; isign sets the direction, and no scaling is applied.
		long n = nn << 1;
		long mmax, istep, i, j, m;
		float tempi, tempr;
		double wtemp, wr, wpr, wpi, wi, theta;

		// Bit-reversal reorder: pair i swaps with pair j whenever j > i.
		j = 1;
		for (i = 1; i < n; i += 2) {
			if (j > i) {
				SWAP(data, (int) (j - 1), (int) (i - 1));
				SWAP(data, (int) j, (int) i);
			}
			m = nn;
			while (m >= 2 && j > m) {
				j -= m;
				m >>= 1;
			}
			j += m;
		}

		mmax = 2;
		// Butterflies of growing span mmax; the twiddle factor (wr, wi) advances by the recurrence
		// from wpr = −2 sin²(θ/2) and wpi = sin θ.
		while (n > mmax) {
			istep = mmax << 1;
			theta = isign * (6.28318530717959 / mmax);
			wtemp = Math.sin(0.5 * theta);
			wpr = -2.0 * wtemp * wtemp;
			wpi = Math.sin(theta);
			wr = 1.0;
			wi = 0.0;
			for (m = 1; m < mmax; m += 2) {
				for (i = m; i <= n; i += istep) {
					j = i + mmax;
					tempr = (float) (wr * data[(int)(j - 1)] - wi * data[(int)j]);
					tempi = (float) (wr * data[(int)j] + wi * data[(int)(j - 1)]);
					data[(int)(j - 1)] = data[(int)(i - 1)] - tempr;
					data[(int)j] = data[(int)i] - tempi;
					data[(int)(i - 1)] += tempr;
					data[(int)i] += tempi;
				}
				wtemp = wr;
				wr += wr * wpr - wi * wpi;
				wi += wi * wpr + wtemp * wpi;
			}
			mmax = istep;
		}
	}

	public int Fraude_FFT() {

		// Unwraps 256 whole-degree angles by 256 radii around the pupil centre, normalizes the
		// samples as normalizarIris does, and transforms each radius column along angle. The
		// squared magnitudes are summed, and an energy above VALOR_FOCUS returns ERROR_FRAUDE_FFT.
		int deltaRadio = radioIris - radioPupila;
		int length_cartes = 256;
		float incRadio = (float) deltaRadio / length_cartes;

		int intensidadMax = 0, x, y, color;
		int intensidadMin = 255;

		double ang;
		double energia = 0.0;

		double[][] iris_completo_cartesianas = new double[256][256];

		for (int i = 0; i < 256; i++) {
			ang = (i * 2 * 180 / 256 - 180) * (Math.PI / 180);

			for (int j = 0; j < 256; j++) {
				x = (int) ((j * incRadio + radioPupila) * Math.cos(ang) + centroPupilaI);
				y = (int) ((j * incRadio + radioPupila) * Math.sin(ang) + centroPupilaJ);

				byte pixel = OjoGrande.imagen[x + (y * OjoGrande.ancho)];
				int pixel_value = pixel & (0xFF);
				iris_completo_cartesianas[i][j] = pixel_value;

				color = (int) (iris_completo_cartesianas[i][j]);
				if (color > intensidadMax) {
					intensidadMax = color;
				}
				if (color < intensidadMin) {
					intensidadMin = color;
				}
			}
		}

		int factor;
		int diferencia = intensidadMax - intensidadMin;
		if (diferencia > 0) {
			factor = 255 / diferencia;
			for (int i = 0; i < 256; i++) {
				for (int j = 0; j < 256; j++) {
					iris_completo_cartesianas[i][j] = (iris_completo_cartesianas[i][j] - (double) intensidadMin)
							* (double) factor;
					iris_completo_cartesianas[i][j] = iris_completo_cartesianas[i][j] / 255.;
				}
			}
		}

		long ptos_fft = 256;
		// Rows 2x and 2x + 1 hold the real and imaginary parts of frequency x, one column per
		// radius.
		float[][] iris_completo_fft = new float[512][256];
		float[] fft_fila = new float[512];
		int cont = 0;

		for (cont = 0; cont < length_cartes; cont++) {

			for (int i = 0; i < length_cartes; i++) {
				// The real part comes from the sample and the imaginary part is zero.
				fft_fila[i * 2] = (float) iris_completo_cartesianas[i][cont];
				fft_fila[i * 2 + 1] = 0;
			}

			FFT(fft_fila, ptos_fft, 1);

			for (int i = 0; i < (length_cartes * 2); i++) {
				iris_completo_fft[i][cont] = fft_fila[i];
			}

		}

		float[][] modulo_fft = new float[256][256];

		for (x = 0; x < length_cartes; x++) {
			for (y = 0; y < length_cartes; y++) {
				float re = iris_completo_fft[x * 2][y];
				float im = iris_completo_fft[x * 2 + 1][y];
				modulo_fft[x][y] = (float) Math.sqrt(Math.pow(re, 2)
						+ Math.pow(im, 2));
			}
		}

		for (int i = 0; i < 256; i++) {
			for (int j = 0; j < 256; j++) {

				energia = energia + (Math.pow(modulo_fft[i][j], 2));
			}

		}


		if (energia > VALOR_FOCUS) {

			return ERROR_FRAUDE_FFT;
		}
		return 0;
	}

}
