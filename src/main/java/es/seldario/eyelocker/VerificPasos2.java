/*
 * Checks an eye photo step by step, one press of the next button at a time, and finds the pupil
 * and iris circles in it. The eye image comes in through the launching Intent. Step 2 turns it
 * gray and copies it into a full-size byte image. Step 3 finds the pupil, iris and eyelid edges on
 * a downscaled copy and refines them on the full image, step 4 draws the circles, and the final
 * step runs the quality checks. All results live in shared fields (the two image buffers, circle
 * centres and radii, the occlusion mask, the per-check flags), so each step relies on the earlier
 * ones having run in order. The class also holds iris-code routines (polar unwrapping, filtering
 * into a 2048-byte feature vector, sector masks, shift-tolerant Hamming distance and an FFT energy
 * test) that read the same fields.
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

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * The activity handles its own button clicks. The holder types at the bottom are inner
 * (non-static) classes, so each holder instance belongs to one activity instance.
 */
public class VerificPasos2 extends Activity implements View.OnClickListener {

	static {
		// OpenCV's native library must be loaded before the first Mat is made.
		OpenCVLoader.initDebug();
	}
	 
	/**
	 * Largest allowed distance, in full-size pixels, between the pupil and iris centres; Eccentric
	 * fails anything above it.
	 */
	public static final double UMBRAL_DIST_CENTROS=15.5;
	
	/**
	 * Largest pupil-to-iris diameter ratio that Pupil_Iris_Ratio accepts; for example, radii 40
	 * and 100 give 0.4 and pass.
	 */
	public static final double UMBRAL_RATIO_IRIS=0.6;
	
	/**
	 * Smallest iris diameter, in full-size pixels, that Iris_Size accepts, so the iris radius
	 * found must be at least 50.
	 */
	public static final int UMBRAL_IRIS_MIN=100;
	public static final int UMBRAL_IRIS_MAX=200;
	/**
	 * Cut-off on the 0–100 score that Sharpness computes; lower scores fail. Unlike its
	 * neighbours, this is an instance field and not a constant.
	 */
	public int UMBRAL_SHARPNESS=65;
	
	/**
	 * Kernel energy at which the Sharpness score is exactly 50; larger sums push the score toward
	 * 100.
	 */
	public static final int VALOR_FOCUS=300000000;
	
	/**
	 * Smallest spread between the darkest and brightest gray level of the full image that lets
	 * Gray_Scale_Density pass.
	 */
	public static final int UMBRAL_DENSIDAD=128;
		
	/**
	 * Number of pixels in the row spans that Contrast samples across the pupil and iris left
	 * edges, half on each side of the edge.
	 */
	public static final int FRONTERA_I=20;
	public static final int FRONTERA_P=20;
	/**
	 * Smallest max-minus-min intensity inside each Contrast span that counts as a pass.
	 */
	public static final int UMBRAL_DIF_P=30;
	public static final int UMBRAL_DIF_I=30;
	
	public static final double LIM_CONTRASTE_FLASH=128;
	public static final double LIM_SALTO_FLASH=240;
	
	/**
	 * Margins between the iris circle and the image borders that Image_Scale requires, as
	 * fractions of the iris radius: DIST_H for left and right, DIST_V for top and bottom.
	 */
	public static final double DIST_H=0.6;
	public static final double DIST_V=0.4;
	
	/**
	 * Spectral energy above which Fraude_FFT reports ERROR_FRAUDE_FFT.
	 */
	public static final int UMBRAL_FRAUDE_FFT=300000000;
	
	/**
	 * Size of the polar iris image made by normalizarIris: 512 angle columns by 67 radius rows.
	 * The _ext sizes add 16 wrapped columns on each side and 7 zero rows on top, so the 7x7 filter
	 * window stays inside the array.
	 */
	public static final int imagen_width=512;
	public static final int imagen_height=67;
	public static final int imagen_width_ext=512+16+16;
	public static final int imagen_height_ext=67+7;
	/**
	 * Layout of the iris code: 8 rings of 32 sectors make 256 sectors. Each sector holds 8 bits (4
	 * orientations at 2 scales), stored one bit per byte, so LONG_VECTOR is 2048.
	 */
	public static final int numCoronas=8;
	public static final int numSectores=32*8;
	public static final int numOrientaciones=4;
	public static final int numEscalas=2;
	
	public static final int numBits_sector=8;
	public static final int numSectores_corona=32;
	public static final int LONG_VECTOR=numSectores*numBits_sector;
	/**
	 * Spatial frequency of the sine term in the kernels that GaborFilter computes.
	 */
	public static final float freq=10;
	public static final double M_PI=3.14159265358979323846;
	public static final double M_PI_4=0.78539816339744830962;
	public static final double M_PI_2=1.57079632679489661923;
 
	/**
	 * Padding sizes of the extended polar image and the 7x7 kernel size shared by GaborFilter and
	 * Filtrar.
	 */
	public static final int ext_vert=7;
	public static final int ext_horiz=16;
	public static final int num_pixels_x=7;
	public static final int num_pixels_y=7;
	
	/**
	 * Angle step in radians used when sampling contrast along a circle; a full turn gives about 63
	 * samples.
	 */
	public static final double INCR_ANG=0.1;
	
	
	/**
	 * One 0/1 flag per quality check. CalidadPost sets them and setArrayErrores packs them in a
	 * fixed order.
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
	 * Codes returned by the individual checks. CalidadPost compares each result with that check's
	 * own code, and 0 means the check passed.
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
	int ERROR_ORIENTAT_FILTRAR = 13;
	public static final int ERROR_NO_IMAGE = 14;
	
	String UserID;
	byte[] arrayOjoaux;
	byte[] arrayOjo;
	/**
	 * Whole-number downscale factor between OjoGrande and OjoPeq, at least 1. Coordinates found on
	 * the small image are multiplied by it to get full-size values.
	 */
	int escalado;
	public int centroIrisI, centroIrisJ;
    public int centroPupilaI, centroPupilaJ;
    public int radioPupila, radioIris;
	/**
	 * Polar image from normalizarIris, indexed [angle][radius], together with its occlusion mask,
	 * the padded copy the filter reads, and the latest filter output.
	 */
	double[][] imagen_cartesianas;
	byte[][] mascara_cartesianas;
	double[][] imagen_cartesianas_ext;
	double[][] filtroG_o1, filtroG_o2, filtroG_o3, filtroG_o4;
	double[][] imagen_filtrada;
	
	public double sharpness;
	public int contraste_iris_esclerotica;
	public int contraste_iris_pupila; 
	
		
    /**
     * One byte per full-size pixel: 1 means usable and 0 means occluded. Iris_Open sets every byte
     * to 1 and buscaParpados clears the eyelid regions.
     */
    public byte[] mascara_imagen;	
	/**
	 * Mean squared gray level of the full image, truncated to an int by Iris_Open.
	 */
	public int energiaMedia;
    
  	/**
  	 * Dark-region boxes found on the small image; crearCandidato fills the list and
  	 * elegirCandidato ranks it.
  	 */
  	List<CandidatosStruct> Lista_candidatos;    
  	/**
  	 * Indexed [x][y] over the small image. It is true where an accepted box already covers the
  	 * pixel, so buscarCandidatos does not seed a new box there.
  	 */
  	public boolean[][]  MapaCandidatos;
  	OjoP OjoPeq = new OjoP();
  	OjoS OjoROI = new OjoS();
  	/**
  	 * Histogram of the small image made by Histograma. The max/min/num_puntos fields are shared
  	 * and HistogramaParte overwrites them too.
  	 */
  	int[] histograma = new int[256];
  	int num_puntos;
  	int max_histograma, min_histograma;
  	int max_histograma_g, min_histograma_g;
  	CandidatosStruct candidato=new CandidatosStruct();
  	

	/**
	 * Filled by ProcesarIrisFiltrado; byte (ring*32+sector)*8+filter holds one bit, 0 or 1.
	 */
	public byte[] feature_vector_G= new byte[LONG_VECTOR];
	/**
	 * contError counts the failed checks and ComprobError is 1 when any failed. While ComprobError
	 * is 1, onClick makes the next button open LogError.
	 */
	int contError=0;
	int ComprobError=0;
	byte[] ArrayErrores = null;
	
	Bitmap foto=null, bmOjo=null, bmOjoContorno=null;
	ImageView ivPasos;
	TextView tvPason, tvDescrip;
	Button bHelp, bNext;
	/**
	 * cont is the step number that each next press advances. finalizar becomes 1 once the final
	 * step has run, so the press after that closes the activity.
	 */
	int cont=1, finalizar=0;
	byte[] bmArrayOjo=null;
	Bitmap bmCannyView=null, dibuCartes=null;
	
	String tvPason_paso_n, tvDescrip_paso_n;
	

	
    /**
     * Builds the full-screen layout, resets shared state, wires the buttons, and decodes and shows
     * the eye image. It reads the ArrayOjo and UserID extras from the launching Intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.verificpasos);
    	// Allocates the candidate list and filter arrays that later steps write into, so it has to
    	// come before any step runs.
    	InicializarIrisBiometrics();
        
        initialize_android();
        
        Load_image();
        
		getdataId();
		
		ivPasos.setImageBitmap(bmOjo);
		tvPason.setTextColor(Color.rgb(155, 0, 255)); 
		tvDescrip.setTextColor(Color.rgb(0, 255, 0));
		
		tvDescrip_paso_n="Cargar la imagen en la base de datos y pasarlo a array. Se inicializa las variables";
    	tvDescrip.setText(tvDescrip_paso_n);
    }
    
    private void Load_image(){
               
        // The extra holds encoded image bytes, which BitmapFactory decodes. bmOjoContorno keeps
        // this color bitmap because step 2 points bmOjo at a new grayscale bitmap, so step 4 draws
        // on the original picture.
        arrayOjo=getIntent().getExtras().getByteArray("ArrayOjo");
        bmOjo=Array_To_Bitmap(arrayOjo);
        bmOjoContorno=bmOjo;
        }
    
    private void getdataId(){
    	UserID=getIntent().getExtras().getString("UserID");    	
    	}
    
    /**
     * Decodes compressed image bytes and returns an editable RGB_565 copy. PintaContornos_N needs
     * an editable bitmap to call setPixel.
     */
    private Bitmap Array_To_Bitmap(byte arraySource[]){
    	 
        Bitmap bmSource = BitmapFactory.decodeByteArray(arraySource, 0, arraySource.length);
        Bitmap bmSourceMutable = bmSource.copy(Bitmap.Config.RGB_565, true);
    		   return bmSourceMutable;
        }
    
    private void initialize_android(){
    	ivPasos=(ImageView) findViewById(R.id.ivOjoPasos);
    	bHelp=(Button) findViewById(R.id.bHelp);
    	tvPason=(TextView) findViewById(R.id.tvPason);
    	tvDescrip=(TextView) findViewById(R.id.tvDescrip);
    	bNext=(Button) findViewById(R.id.bNext);
    	
        bHelp.setOnClickListener(this);
        bNext.setOnClickListener(this);        
    	}
    
  	/**
  	 * Resets the circle results and buffer sizes, allocates the candidate list and four 8x8
  	 * arrays, and gives OjoROI a fixed-size buffer.
  	 */
  	public void InicializarIrisBiometrics(){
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
  	 * Drops the references to the image buffers so the garbage collector can reclaim them.
  	 */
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
		Intent nHelp,nNext;
		switch(pressed.getId()){
			case R.id.bHelp:
				nHelp = new Intent(this, Help.class);
				startActivity(nHelp);
			break;
				
			case R.id.bNext:
				if(ComprobError==0){
				cont++;
			    textos_pasos();
				}else{
				nNext = new Intent(this, LogError.class);
				nNext.putExtra("contError", contError);
				ArrayErrores = setArrayErrores();
				nNext.putExtra("ArrayErrores", ArrayErrores);
				startActivity(nNext);
				finish();
				}		
			break;
		}
	}
		
	/**
	 * Runs the work for the current step number and shows its label. Step 2 builds the grayscale
	 * and byte images, step 3 finds pupil, iris and eyelids, and step 4 draws the circles. Any
	 * later value runs the quality checks, and the press after that closes the screen. Each step
	 * reads what the one before wrote, so their order cannot change.
	 */
	private void textos_pasos(){
    	if(cont==1 && finalizar==0){
    		tvPason_paso_n="Paso 1";
    		tvDescrip_paso_n="Adquisición de la Imagen e Inicialización";    		
    		tvPason.setText(tvPason_paso_n);
        	tvDescrip.setText(tvDescrip_paso_n);
    	}else if(cont==2 && finalizar==0){
    		tvPason_paso_n="Paso 2";
    		tvDescrip_paso_n="Prepara el Pre-Procesado de la imagen, pasar a escala de grises y cargar datos";    		
    		tvPason.setText(tvPason_paso_n);
        	tvDescrip.setText(tvDescrip_paso_n);
        	// Iris_Open reads bmOjo, so the grayscale conversion has to happen first.
        	bmOjo = ConvertToGrayscale_Preciso(bmOjo);
    		ivPasos.setImageBitmap(bmOjo);   
    		Iris_Open(bmOjo.getWidth(), bmOjo.getHeight());
    	}else if(cont==3 && finalizar==0){
    		tvPason_paso_n="Paso 3";
    		tvDescrip_paso_n="Descripcion paso 3, con varias lineas escritas, bla bla bla bla bla bla";    		
    		tvPason.setText(tvPason_paso_n);
        	tvDescrip.setText(tvDescrip_paso_n);
        	Preprocesado();
    	}else if(cont==4 && finalizar==0){
    		tvPason_paso_n="Paso 4";
    		tvDescrip_paso_n="Descripcion paso 4, con varias lineas escritas, bla bla bla bla bla bla";    		
    		tvPason.setText(tvPason_paso_n);
        	tvDescrip.setText(tvDescrip_paso_n);
        	PintaContornos_N(bmOjoContorno);
    		ivPasos.setImageBitmap(bmOjoContorno);
    	}else if(finalizar==0){
    		tvPason_paso_n="Paso 5";
    		tvDescrip_paso_n="Descripcion paso 5, con varias lineas escritas, bla bla bla bla bla bla";    		
    		tvPason.setText(tvPason_paso_n);
        	tvDescrip.setText(tvDescrip_paso_n);
        	bNext.setText("Finalizar");
        	// Setting cont to 0 and finalizar to 1 sends the next press to the closing branch.
        	// When checks failed, onClick goes to LogError instead.
        	cont=0; 
        	// CalidadPost reads the circles that step 3 found.
        	ComprobError=CalidadPost();
    		if(ComprobError==1){
    			bNext.setText("ERROR");
    			bNext.setTextColor(Color.rgb(255, 0, 0));
    			tvPason.setText("ERROR");
    			tvPason.setTextColor(Color.rgb(255, 0, 0));
    			tvDescrip.setText("No se puede continuar con el analisis si la captura contiene errores");
    			if(contError==1){
    				Toast.makeText(getApplicationContext(), "Hay "+contError+" error de lectura, pulsar ERROR para ver el ErrorLOG",
    							   Toast.LENGTH_LONG).show();
    			}else{
    				Toast.makeText(getApplicationContext(), "Hay un total de "+contError+" errores de lectura, pulsar ERROR para ver el ErrorLOG",
 						  	 	   Toast.LENGTH_LONG).show();
    			} 
    		}else{
    			Toast.makeText(getApplicationContext(), "La captura ha superado todos los controles de calidad",
				   	           Toast.LENGTH_LONG).show();
    		}
    		finalizar=1; 
    		// Shows the unwrapped iris strip that buscaParpados builds. If that method did not
    		// run, dibuCartes may still be null, and the view is cleared.
    		ivPasos.setImageBitmap(dibuCartes);
    	}else{
    	finalizar=0;
    	finish();
    	}

	}
	
    /**
     * Finds the circles on a reduced image in this order: scale factor, subsampling, histogram,
     * then pupil search and refinement. Next comes the outer iris contour, and eyelid masking runs
     * only when the contour search succeeded.
     */
    public void Preprocesado(){
    	// OjoGrande.ancho/150 is integer division, so Round always receives a whole number. A
    	// 640-pixel-wide image gives 4, which makes a 160-pixel-wide small image; widths under 150
    	// give 0, which is replaced by 1.
    	escalado = Round(OjoGrande.ancho/150);
    	if (escalado == 0) {
    		escalado = 1;
    	}
    	  		
    	Resize(escalado);

    	quitarFondos(); 
    	    
    	Histograma();
    	    
    	busquedaPupila();
    	    
    	int respuesta = ContornoExterior_nuevo();

    	if (respuesta == 0) {
    		buscaParpados();
    	}
    }
    
    /**
     * Nearest-neighbour downscale that keeps the pixel at every Nth column and row. The sizes
     * truncate, so with N=4 a 641x480 image becomes 160x120 and its last column is dropped.
     */
    public void Resize(int N){
    	OjoPeq.ancho = OjoGrande.ancho / N;
    	OjoPeq.alto = OjoGrande.alto / N;
    	if (OjoPeq.imagen != null) {
    		OjoPeq.imagen=null;
    	}
    	OjoPeq.imagen = new byte[OjoPeq.ancho*OjoPeq.alto];
    	for (int i = 0; i < OjoPeq.ancho*N; i = i + N) {
    		for (int j = 0; j < OjoPeq.alto*N; j = j + N) {
    			int x  = i / N;
    			int y  = j / N;
    			int z  = x + OjoPeq.ancho*y;
    			// The large-image index uses the original column i and row j, which step by N.
    			int w = i + OjoGrande.ancho*j;
    			OjoPeq.imagen[z] = OjoGrande.imagen[w];
    		}
    	}
    }
    
    /**
     * Packs the flags in a fixed order: sharpness, the four scale sides, pupil contrast, iris
     * contrast, gray density, pupil/iris ratio, iris size, eccentricity, fraud.
     */
    private byte[] setArrayErrores(){
    byte Array[] ={
    	   (byte) error_Sharpness,
    	   (byte) error_Image_Scale_H_Left,
    	   (byte) error_Image_Scale_H_Right,
    	   (byte) error_Image_Scale_V_Up,
    	   (byte) error_Image_Scale_V_Down,
    	   (byte) error_Contrast_Pupila,
    	   (byte) error_Contrast_Iris,
    	   (byte) error_Gray_Scale_Density,
    	   (byte) error_Pupil_Iris_Ratio,
    	   (byte) error_Iris_Size,
    	   (byte) error_Eccentric,
    	   (byte) error_Fraude
    	              };
    return Array;
    }
    
	/**
	 * Builds a grayscale bitmap from row-major bytes, so data needs width*height entries. The &
	 * 0xFF turns Java's signed byte into 0–255.
	 */
	public Bitmap Array_To_Bitmap_GettingOneByOne(byte[] data,int width,int height){
		Bitmap bmp = Bitmap.createBitmap(width,height,Bitmap.Config.RGB_565);
		for (int y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
		int pixel = data[width*y + x];
		int R = pixel & 0xFF;
		bmp.setPixel(x, y, Color.rgb(R,R,R));
			}
	    } return bmp;
	}
	
	/**
	 * Resets the circle results and copies the red channel of the grayscale bitmap into
	 * OjoGrande.imagen in row-major order (index ancho*row+column). It also computes the mean
	 * squared gray level and a mask of all ones. bmOjo is RGB_565, so each red value carries only
	 * 5 bits and takes at most 32 distinct levels.
	 */
	public void Iris_Open(int width, int height) {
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

    	if(OjoGrande.imagen != null) OjoGrande.imagen = null;
    	OjoGrande.ancho = width;
		OjoGrande.alto = height;
		int Index = OjoGrande.ancho*OjoGrande.alto;
		OjoGrande.imagen = new byte[Index];
    	
		if(OjoGrandeaux.imagen != null) 
			OjoGrandeaux.imagen = null;
		OjoGrandeaux.ancho = bmOjo.getWidth();
		OjoGrandeaux.alto = bmOjo.getHeight();
		OjoGrandeaux.imagen = new byte[Index];
		Bitmap miBmp_aux = bmOjo;
				
		float suma_energia, energiaMediaR;
		 suma_energia = 0;
		int size = OjoGrande.alto * OjoGrande.ancho;
		byte[] mascara_imagenAux = new byte[size];
		
		for (int j = 0; j < OjoGrande.alto; j++) {
		for (int i = 0; i < OjoGrande.ancho; i++) {
			int pixel = miBmp_aux.getPixel(i,j);
			int pixel_value = Color.red(pixel);
		    OjoGrande.imagen[OjoGrande.ancho*j + i] = (byte) pixel_value;
		   // Each term is divided by the pixel count as it is added. This keeps the float sum near
		   // the final mean instead of growing into the millions.
		   suma_energia += (float) pixel_value * (float) pixel_value / (float) (OjoGrande.alto * OjoGrande.ancho);
		   int n = OjoGrande.ancho*j + i;
		   mascara_imagenAux[n] = 1;
			}
		}
		energiaMediaR =suma_energia;
	    Round(energiaMediaR);
	    // The cast truncates, so 12345.8 becomes 12345.
	    energiaMedia =(int) energiaMediaR;
	    mascara_imagen =mascara_imagenAux;	
	}
	
	/**
	 * Writes each pixel's weighted luma into all three channels of a new bitmap. For example,
	 * (200,100,50) gives 60+59+5.5 = 124.5, truncated to 124.
	 */
	public Bitmap ConvertToGrayscale_Preciso(Bitmap bmSource){ 
		Bitmap bmAux = Bitmap.createBitmap(bmSource.  getWidth(),
		bmSource.getHeight(), Bitmap.Config.RGB_565);
		         for(int y = 0; y < bmAux.getHeight(); y ++) {
		         for(int x = 0; x < bmAux.getWidth (); x ++) {
				 int c = bmSource.getPixel(x, y);
		         int R = Color.red(c);
		         int G = Color.green(c);
		         int B = Color.blue(c);
		         int luma = (int) (R * 0.3 + G * 0.59 + B * 0.11);
		         bmAux.setPixel(x, y, Color.rgb(luma, luma, luma));
			}
	     }
		return bmAux;
	 }
	/**
	 * Counts every small-image pixel into a fresh 256-bin histogram and records the min and max.
	 * buscarCandidatos takes the global dark threshold from it, so Resize has to run first.
	 */
	public void Histograma() {
		histograma = new int[256];
		max_histograma = 0;
		min_histograma = 255;
		num_puntos = 0;
		for (int x = 0; x < OjoPeq.ancho; x++)	{
			for (int y = 0; y < OjoPeq.alto; y++){
				byte pixel = OjoPeq.imagen[OjoPeq.ancho*y + x];
			    int pixel_value = pixel & 0xFF;
			    if (pixel_value > max_histograma) max_histograma = pixel_value;
			    if (pixel_value < min_histograma) min_histograma = pixel_value;
				histograma[pixel_value]++;
				num_puntos++;
	    }
	  }
	}
	/**
	 * Runs each quality check, turns its return value into a 0/1 flag, and sums the flags into
	 * contError; returns 1 if any flag is set. Image_Scale reports only the first side that fails,
	 * so at most one of its four flags can be set. Contrast likewise reports the pupil before the
	 * iris, so at most one of its two flags is set.
	 */
	int CalidadPost() {
		
		if (Sharpness() == ERROR_SHARPNESS){
			error_Sharpness = 1; 
		}else{
			error_Sharpness = 0; 
		}
		if (Image_Scale() == ERROR_IMAGE_SCALE_H_LEFT){
			error_Image_Scale_H_Left = 1;
		}else{
			error_Image_Scale_H_Left = 0;
		}
		if (Image_Scale() == ERROR_IMAGE_SCALE_H_RIGHT){
			error_Image_Scale_H_Right = 1;
		}else{
			error_Image_Scale_H_Right = 0;
		}
		if (Image_Scale() == ERROR_IMAGE_SCALE_V_UP){
			error_Image_Scale_V_Up = 1;
		}else{
			error_Image_Scale_V_Up = 0;
		}
		if (Image_Scale() == ERROR_IMAGE_SCALE_V_DOWN){
			error_Image_Scale_V_Down = 1;
		}else{
			error_Image_Scale_V_Down = 0;
		}
		if (Contrast() == ERROR_CONTRASTE_PUPILA){
			error_Contrast_Pupila = 1;
		}else{
			error_Contrast_Pupila = 0;
		}
		if (Contrast() == ERROR_CONTRASTE_IRIS){
			error_Contrast_Iris = 1;
		}else{
			error_Contrast_Iris = 0;
		}
		if (Gray_Scale_Density() == ERROR_GRAY_SCALE){
			error_Gray_Scale_Density = 1;
		}else{
			error_Gray_Scale_Density = 0;
		}
		if (Pupil_Iris_Ratio() == ERROR_PUPIL_IRIS_RATIO) {
			error_Pupil_Iris_Ratio = 1;
		}else{
			error_Pupil_Iris_Ratio = 0;
		}
		// Iris_Size and Eccentric count as failing on any nonzero return value.
		if (Iris_Size() != 0){
			error_Iris_Size = 1;
		}else{
			error_Iris_Size = 0;
		}
		if (Eccentric() != 0){
			error_Eccentric = 1;
	    }else{
			error_Eccentric = 0;
	    }
		contError= error_Sharpness + error_Image_Scale_H_Left + error_Image_Scale_H_Right + error_Image_Scale_V_Up 
			  	+ error_Image_Scale_V_Down + error_Contrast_Pupila + error_Contrast_Iris + error_Gray_Scale_Density 
			  	+ error_Pupil_Iris_Ratio + error_Iris_Size + error_Eccentric;
		
		if (contError != 0) {		
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Takes the best dark candidate on the small image and turns its square box into a circle in
	 * full-size coordinates. It then refines the centre and radius on OjoGrande by maximizing edge
	 * contrast. With no candidate, the circle stays at the zeros set by Iris_Open.
	 */
	void busquedaPupila() {

		buscarCandidatos();
		int indiceCandidato = elegirCandidato();
		int candidatoIzda, candidatoArriba, candidatoAbajo, candidatoDcha;
		int anchoCandidato, altoCandidato;
		int j;
		
		if (indiceCandidato != -1) {
			candidatoIzda = Lista_candidatos.get(indiceCandidato).izquierda;
			candidatoArriba = Lista_candidatos.get(indiceCandidato).arriba;
			candidatoAbajo = Lista_candidatos.get(indiceCandidato).abajo;
			candidatoDcha = Lista_candidatos.get(indiceCandidato).derecha;
			anchoCandidato = candidatoDcha - candidatoIzda;
			altoCandidato = candidatoAbajo - candidatoArriba;
			// crearCandidato squares every box it stores, so the width serves as the diameter in
			// both directions. For example, left 40, right 60 and top 30 give centre (50, 40) and
			// radius 10 before scaling.
			centroPupilaI = (candidatoDcha - candidatoIzda) / 2 + candidatoIzda;
			centroPupilaJ = (candidatoDcha - candidatoIzda) / 2 + candidatoArriba;
			radioPupila = (candidatoDcha - candidatoIzda) / 2;
			
			radioPupila *= escalado;
		    centroPupilaI *= escalado;
		    centroPupilaJ*= escalado;
		    
		    int contraste=0;
		    int contraste_aux;
		    int contraste_max=0;
		    int r, h, Di1, Dj1, Di2, Dj2, posContraste1, posContraste2;
		    int centroPupilaIaux=centroPupilaI;
		    int centroPupilaJaux=centroPupilaJ;
		    int radioPupilaaux= radioPupila;
		      
		    // refine the pupil circle on the full-size image by maximizing the radial contrast
		    int buscar = radioPupila/3;      
		    if (buscar > 10) buscar = 10;
		      float ang;
		      int i;
		      
		      int alto = OjoGrande.alto;
		      for (i = centroPupilaIaux-buscar/2;  i < centroPupilaIaux + buscar/2; i++) {
		         for (j = centroPupilaJaux-buscar/2; j < centroPupilaJaux + buscar/2; j++) {
		           for (r = radioPupilaaux-2; r < radioPupilaaux + buscar; r++) {
		             contraste = 0;
		             int contraste_aux_anterior = 0;
		             // At each angle, sums three pixels just outside radius r minus three just
		             // inside (r-1-h), so a dark disc on a lighter ring gives a positive total. A
		             // pair where either pixel is 230 or brighter adds the running total kept from
		             // the last valid pair instead of its own difference.
		             for (ang = (float) 0; ang < 2*M_PI; ang += INCR_ANG) {
		                contraste_aux = 0;
		                for (h = 0; h <= 2; h++) {
		                
		                Di1 = (int)((r+h)*Math.cos(ang));
		                Dj1 = (int)((r+h)*Math.sin(ang));
		                Di2 = (int)((r-1-h)*Math.cos(ang));
		                Dj2 = (int)((r-1-h)*Math.sin(ang));
		                posContraste1 = (j+Dj1)*OjoGrande.ancho + i+Di1;
		                posContraste2 = (j+Dj2)*OjoGrande.ancho + i+Di2;  
		                // Pairs whose flat index falls outside the array are skipped.
		                if(posContraste1<OjoGrande.alto*OjoGrande.ancho && posContraste1<OjoGrande.alto*OjoGrande.ancho && posContraste1>0 && posContraste2>0) {
		                byte pixel1 = OjoGrande.imagen[posContraste1];
		                byte pixel2 = OjoGrande.imagen[posContraste2];
		                int pixel_value1 = pixel1 & 0xFF;
		                int pixel_value2 = pixel2  & 0xFF;
                     
		                if (pixel_value1<230 && pixel_value2<230){
		                    contraste_aux += pixel_value1 - pixel_value2;
		                    contraste_aux_anterior = contraste_aux;
		                }else {
		                    contraste_aux += contraste_aux_anterior;
		                }
		                }
		                }
		                contraste_aux = contraste_aux/3;
		                contraste += contraste_aux;
		              }
		              // contraste_max starts at 0, so only a positive total can replace the
		              // estimate. The radius stored is r-1, the last ring counted as inside.
		              if (contraste > contraste_max) {
		                contraste_max = contraste;
		                centroPupilaI = i;
		                centroPupilaJ = j;
		                radioPupila = r-1;
		             }
		           }
		         }
		       }
		}		
	}

		/**
		 * Rebuilds the candidate list. The global dark threshold comes from the whole small-image
		 * histogram (window 10, more than 10 pixels). Every interior pixel at or below it that no
		 * accepted box covers seeds crearCandidato. The scan goes column by column and skips the
		 * one-pixel border.
		 */
		void buscarCandidatos(){	
		int ancho, alto;
		int limite_negro;
		byte pixel;
		int pixel_value;

		Lista_candidatos.clear();

		MapaCandidatos = new boolean[OjoPeq.ancho][OjoPeq.alto];
		limite_negro = calcularLimiteNegro(histograma, 10, 10);
		
		ancho = OjoPeq.ancho;
		alto = OjoPeq.alto;
		for (int x = 1; x < ancho - 1; x++) {
			for (int y = 1; y < alto - 1; y ++) {
				pixel = OjoPeq.imagen[OjoPeq.ancho*y + x];
			    pixel_value = pixel & 0xFF;
			    if (pixel_value <= limite_negro && !MapaCandidatos[x][y]) {
			    	crearCandidato(x, y);
				}
			}
		}
	}

	/**
	 * Grows a box of dark pixels from a seed on the small image. If the box has a plausible shape,
	 * it is squared, added to Lista_candidatos, and 0 is returned; otherwise 1 is returned. The
	 * threshold is recomputed from a local window around the seed: 1/16 of the width to the left,
	 * 3/16 to the right, and 0.167 of the height above and below. This lets the cut-off follow the
	 * brightness near the seed.
	 */
	int crearCandidato(int coordGeneradorX, int coordGeneradorY) {
		int candidatoIzda, candidatoArriba, candidatoAbajo, candidatoDcha;
		byte pixelnegro;
		int pixelvalueneg;
		int limite_negro_pupila;
		boolean negro_encontrado;
		int limiteIzda, limiteArriba, limiteDcha, limiteAbajo;
		int anchoH, altoH;
		boolean fin, finIzq, finDer, finArr, finAba;
		int x, y;
		final float INCRIZQ_OJO = 0.0625F;
		final float INCDER_OJO = 0.1875F;
		final float INCARRABA_OJO = 0.167F;
		final int DISTMIN = 5;
	
		
		// Round acts here as truncation to the nearest whole number below or at the value. A
		// 160x120 small image gives 10 to the left, 30 to the right, and 20 up and down.
		limiteIzda = coordGeneradorX - Round(INCRIZQ_OJO * OjoPeq.ancho);
		if (limiteIzda < 1) limiteIzda = 1;
		limiteArriba = coordGeneradorY - Round(INCARRABA_OJO * OjoPeq.alto);
		if (limiteArriba < 1) limiteArriba = 1;
		limiteDcha = coordGeneradorX + Round(INCDER_OJO * OjoPeq.ancho);
		if (limiteDcha >= OjoPeq.ancho - 1) limiteDcha = OjoPeq.ancho - 2;
		limiteAbajo = coordGeneradorY + Round(INCARRABA_OJO * OjoPeq.alto);
		if (limiteAbajo >= OjoPeq.alto - 1) limiteAbajo= OjoPeq.alto - 2;

		anchoH = limiteDcha - limiteIzda;
		altoH = limiteAbajo - limiteArriba;
		int hist[] = HistogramaParte(limiteIzda, limiteArriba, anchoH, altoH);
		// Uses a narrow window of 2 and requires more than 15 pixels; calcularLimiteNegro explains
		// how the level is picked.
		limite_negro_pupila = calcularLimiteNegro(hist, 2, 15);

		pixelnegro=OjoPeq.imagen[OjoPeq.ancho*coordGeneradorY + coordGeneradorX];
		pixelvalueneg = pixelnegro & 0xFF;
		
		// A seed that passes the global threshold but not the local one makes no candidate.
		if (pixelvalueneg <= limite_negro_pupila) {
			candidatoIzda = coordGeneradorX - 1;
			candidatoDcha = coordGeneradorX + 1;
			candidatoArriba = coordGeneradorY - 1;
			candidatoAbajo = coordGeneradorY + 1;

			if (candidatoIzda < 1) candidatoIzda = 1;
			if (candidatoArriba < 1) candidatoArriba = 1;
			if (candidatoDcha >= OjoPeq.ancho - 1) candidatoDcha = OjoPeq.ancho - 2;
			if (candidatoAbajo >= OjoPeq.alto - 1) candidatoAbajo = OjoPeq.alto - 2;

			// grow the box on each side while that side still touches dark pixels
			fin = false;
			finIzq = false;
			finDer = false;
			finArr = false;
			finAba = false;
			negro_encontrado = false;
			// Each pass tests the four edges in turn and moves an edge out by one while it still
			// holds a dark pixel. Edges stay inside the local window and two pixels from the image
			// border. The loop ends after the first pass in which no edge moved.
			while (!fin) {
			fin = true;
				x = candidatoIzda;
				if (!finIzq) {
					  for (y = candidatoArriba; y <= candidatoAbajo; y++) {
						byte pixel = OjoPeq.imagen[OjoPeq.ancho*y + x];
					    int pixel_value = pixel & 0xFF;
					    if (pixel_value <= limite_negro_pupila) {
							negro_encontrado = true;
							break;
					    } else 
					        negro_encontrado = false;
					      }
					 
					       if (negro_encontrado && candidatoIzda > 2 && candidatoIzda > limiteIzda) {
							candidatoIzda--;
							fin = false;
						  }
					       negro_encontrado = false;
					   }
				y = candidatoArriba;
				if (!finArr) {
					 for (x = candidatoIzda; x <= candidatoDcha; x++) {
						byte pixel1 = OjoPeq.imagen[OjoPeq.ancho*y + x];
						int pixel_value1 = pixel1 & 0xFF;
						  if (pixel_value1 <= limite_negro_pupila) {
						  negro_encontrado = true;
						  break;
				    } else negro_encontrado = false;
				      }
				      if (negro_encontrado && candidatoArriba > 2 && candidatoArriba > limiteArriba) {
						candidatoArriba--;
						fin = false;
					  }
					  negro_encontrado = false;
				   }
				x = candidatoDcha;
				if (!finDer) {
					  for (y = candidatoArriba; y <= candidatoAbajo; y++) {
						byte pixel = OjoPeq.imagen[OjoPeq.ancho*y + x];
						int pixel_value = pixel & 0xFF;
						 if (pixel_value <= limite_negro_pupila) {
						  negro_encontrado = true;
						  break;
					 } else negro_encontrado = false;
				}
				     if (negro_encontrado && candidatoDcha < OjoPeq.ancho - 2 && candidatoDcha < limiteDcha) {
					 candidatoDcha++;
					 fin = false;
				 }
				    negro_encontrado = false;
			   }
				y = candidatoAbajo;
				if (!finAba) {
					for (x = candidatoIzda; x <= candidatoDcha; x++) {
						byte pixel = OjoPeq.imagen[OjoPeq.ancho*y + x];
						int pixel_value = pixel & 0xFF;
						if (pixel_value <= limite_negro_pupila) {
						 negro_encontrado = true;
						 break;
						} else negro_encontrado = false;
				}
					if (negro_encontrado && candidatoAbajo < OjoPeq.alto - 2 && candidatoAbajo < limiteAbajo){
					 candidatoAbajo++;
					 fin = false;
				}
					negro_encontrado = false;
			    }
			}
			// Rejects boxes under 5 pixels on a side, boxes more than half the image in either
			// direction, and boxes with one side under a third of the other. For example, 30x8
			// fails because 8 < 9.9.
			if (candidatoAbajo - candidatoArriba < DISTMIN) return 1;
			if (candidatoDcha - candidatoIzda < DISTMIN) return 1;
			if (candidatoAbajo - candidatoArriba > OjoPeq.alto / 2) return 1;
			if (candidatoDcha - candidatoIzda > OjoPeq.ancho / 2) return 1;
			if (candidatoAbajo - candidatoArriba < 0.33 * (candidatoDcha - candidatoIzda)) return 1;
			if (candidatoDcha - candidatoIzda < 0.33 * (candidatoAbajo - candidatoArriba)) return 1;
			
			int diametroH = candidatoDcha - candidatoIzda;
			int diametroV = candidatoAbajo - candidatoArriba;
			
			// Rejects a box whose square extension would come within DISTMIN of the top or bottom
			// border (for wide boxes) or the left or right border (for tall boxes).
			if (diametroH > diametroV) {
				if (candidatoAbajo - diametroH <= DISTMIN) {
				return 1;
				}
			if (candidatoArriba + diametroH >= OjoPeq.alto - DISTMIN) {
				return 1;
			  }
			}
			
			if (diametroH < diametroV) {
			if (candidatoDcha - diametroV <= DISTMIN) {
				return 1;
			}
			   if (candidatoIzda + diametroV >= OjoPeq.ancho - DISTMIN) {
			return 1;
			 }
			}
	
			// Marks the accepted box before squaring, so seeds inside it are skipped later.
			// Rejected seeds are not marked, so their neighbours can seed again.
			for (x = candidatoIzda; x <= candidatoDcha; x++) {
				for (y = candidatoArriba; y < candidatoAbajo; y++) {
					MapaCandidatos[x][y] = true;
				}
			}
	
			// make the box square: extend on the side cut by a reflection or towards the darker side
			if (diametroH > diametroV) {
				boolean BlancoArr,BlancoAba;
			    BlancoArr= false;
			    BlancoAba =false;
				for (x = candidatoIzda; x < candidatoDcha; x++) {
				  // If any pixel in the four rows above the top edge is brighter than 220, the top
				  // moves up so the height equals the width, keeping the bottom edge fixed.
				  for (y = candidatoArriba - 4; y <= candidatoArriba; y++) {
					byte pixel1 = OjoPeq.imagen[OjoPeq.ancho*y + x];
					int pixel_value1 = pixel1 & 0xFF;
					if (pixel_value1 >220) {   
						BlancoArr = true;
						diametroV = diametroH;
						candidatoArriba = candidatoAbajo - diametroV;   
					}
				    }
				}
		    if(!BlancoArr){
			    for (x = candidatoIzda; x < candidatoDcha; x++) {
					for (y = candidatoAbajo; y <= candidatoAbajo+ 4; y++) {
						byte pixel1 = OjoPeq.imagen[OjoPeq.ancho*y + x];
						int pixel_value1 = pixel1 & 0xFF;
						if (pixel_value1 >220) {  
							BlancoAba = true;
							diametroV = diametroH;
							candidatoAbajo = candidatoArriba + diametroV;       
						}
					 }
			    }
		    }
			
			// If neither side had such a bright pixel, the box grows one row at a time toward the
			// darker neighbouring row (smaller sum of value/10) until height reaches width; ties
			// grow downward.
			if (BlancoArr ==false && BlancoAba==false){
						while (diametroH > diametroV){	
						int aba=0;
						int arriba=0;
							for (x = candidatoIzda; x < candidatoDcha; x++) {
								byte pixel= OjoPeq.imagen[OjoPeq.ancho*(candidatoArriba-1) + x];
								int pixel_value =pixel & 0xFF;
								arriba=arriba+ (pixel_value /10);
				    		    byte pixel2 = OjoPeq.imagen[OjoPeq.ancho*(candidatoAbajo+1) + x];
				    		    int pixel_value2 = pixel2 & 0xFF;
				    		    aba=aba+ (pixel_value2 /10);
								}
								if (arriba < aba) candidatoArriba--;
								else  candidatoAbajo++; 
							    diametroH=candidatoDcha - candidatoIzda;
							    diametroV=candidatoAbajo - candidatoArriba;
					}
				}
				
			}else {
					boolean BlancoIzda, BlancoDcha;
					BlancoIzda= false;
					BlancoDcha=false;
				    
				    for (y = candidatoArriba; y <= candidatoAbajo; y++) {
						for (x = candidatoIzda - 4; x <= candidatoIzda; x++) {
							byte pixel1 = OjoPeq.imagen[OjoPeq.ancho*y + x];
							int pixel_value1 = pixel1 & 0xFF;
							if (pixel_value1 >220) { 
							BlancoIzda = true;
							diametroH = diametroV;
							candidatoIzda = candidatoDcha - diametroH;      
							}
					    }
				    }
				    
				    if(!BlancoIzda){
					   for (y = candidatoArriba; y <= candidatoAbajo; y++) {
							for (x = candidatoDcha; x <= candidatoDcha + 4; x++) {
								byte pixel1 = OjoPeq.imagen[OjoPeq.ancho*y + x];
								int pixel_value1 = pixel1 & 0xFF;
								if (pixel_value1 > 220) { 
								BlancoDcha = true;
								diametroH = diametroV;
								candidatoDcha = candidatoIzda + diametroH;       
							   }
						   }
					   }
				    }
				    
				    // Same rule for a tall box: it grows toward the darker neighbouring column
				    // until width reaches height, and ties grow to the left.
				    if (BlancoIzda ==false && BlancoDcha==false){
						while (diametroH < diametroV){	
							int dcha=0;
							int izda=0;
							for (y = candidatoArriba; y <= candidatoAbajo; y++) {
								byte pixel = OjoPeq.imagen[candidatoDcha + 1 + OjoPeq.ancho*y];
								int pixel_value = pixel & 0xFF;
								dcha=dcha+ (pixel_value /10);
								byte pixel2 = OjoPeq.imagen[candidatoIzda - 1 + OjoPeq.ancho*y];
								int pixel_value2 = pixel2 & 0xFF;
								izda=izda+ (pixel_value2 /10);
							}
							if (dcha < izda)  candidatoDcha++;
				    		else  candidatoIzda--;	
				    		diametroH=candidatoDcha - candidatoIzda;
				    		diametroV=candidatoAbajo - candidatoArriba;
				       }
				    }
			}
			// Stores the squared box together with its local threshold, which calcularPuntuacion2
			// uses for scoring.
			CandidatosStruct candidato = new CandidatosStruct();
			candidato.abajo = candidatoAbajo;
			candidato.arriba = candidatoArriba;
			candidato.derecha = candidatoDcha;
			candidato.izquierda = candidatoIzda;
			candidato.limiteNegro = limite_negro_pupila;
			Lista_candidatos.add(candidato);
	
			return 0;
		} else {
			return 1;
		}
		
	}

	/**
	 * Picks a dark threshold from a histogram by tracking how many pixels fall in the last ventana
	 * gray levels. After that count first drops, the next level is returned if more than minpixels
	 * pixels lie at or below it; otherwise the search starts over. Returns 0 when no level
	 * qualifies. Example: ventana 2, minpixels 10, bins 0..3 = 5, 20, 3, 1. The window count is 23
	 * at level 2, drops to 4 at level 3, and is 1 at level 4, where the cumulative 29 exceeds 10,
	 * so 4 is returned.
	 */
	int calcularLimiteNegro(int[] hist, int ventana, int minpixels) {
		int[] cdf = new int[256]; 
		int suma = 0; 
		boolean crece = true;
		int sumaAnt = 0;
		int sumaCrecimiento;
	
		for (int i = 0; i < 256; i++) { 
			suma += hist[i]; 
			cdf[i] = suma;
			if (i >= ventana) {
				sumaCrecimiento = cdf[i]-cdf[i-ventana]; 
					// An unchanged count is treated as rising.
					if (sumaCrecimiento >= sumaAnt){
						if (!crece) { 
							if ( cdf[i] > minpixels) { 
								return i;
							} else {
							crece = true; 
							}
						}
					} else {
					if (crece) {
					crece = false;
					} else {
						if ( cdf[i] > minpixels) { 
								return i;
						}else{
						crece = true;
						}
					}
			}
				sumaAnt = sumaCrecimiento;
			}
		}
	 return 0;
	}
	
	/**
	 * Histogram of the rectangle of the small image that starts at (indexX, indexY) and spans
	 * sizeX by sizeY. It also overwrites the shared max/min/num_puntos fields set by Histograma.
	 * The caller has to keep the rectangle inside the image.
	 */
	int[] HistogramaParte(int indexX, int indexY, int sizeX, int sizeY) {
		int hist2[] = new int[256];
	
		max_histograma = 0;
		min_histograma= 255;
		num_puntos = 0;
		for (int x = indexX; x < sizeX + indexX; x++) {
			for (int y = indexY; y < sizeY +indexY;  y++){
				byte pixel = OjoPeq.imagen[OjoPeq.ancho*y + x];
			    int pixel_value = pixel& 0xFF;
				if (pixel_value > max_histograma) max_histograma = pixel_value;
				if (pixel_value < min_histograma) min_histograma = pixel_value;
				hist2[pixel_value]++;
				num_puntos++;
			 }
	     }
		 return hist2;
	}

	/**
	 * Returns -1 with no candidates, 0 with one, and otherwise the index with the highest
	 * calcularPuntuacion2 score. The running best starts at 0, so when no score is positive index
	 * 0 is returned; ties keep the earlier index.
	 */
	int elegirCandidato() {
		int numeroCandidatos;
		int puntosCandidato;
		int maximaPuntuacion;
		int i;
		int indice;
	
		numeroCandidatos = Lista_candidatos.size();
	
		if (Lista_candidatos.size() == 0) return -1;
		
		if (Lista_candidatos.size() == 1) return 0;
	
	i = 0;
	maximaPuntuacion = 0;
	for (indice = 0; indice < numeroCandidatos; indice++) {
		puntosCandidato = calcularPuntuacion2(Lista_candidatos.get(indice));
		if (puntosCandidato  > maximaPuntuacion) {
			maximaPuntuacion = puntosCandidato ;
			i = indice;
		}
	}
	return i;
		
	}

	/**
	 * Scores a candidate as centrality plus circle fit, minus its dark threshold. Centrality maps
	 * each coordinate's distance from the nearer border onto 0–100 (100 at mid-image) and averages
	 * the two axes. For example, a centre at 25% of the width and 50% of the height gives 50 and
	 * 100, so 75. Circle fit is the percentage of box pixels that agree with a dark disc.
	 * Subtracting the threshold favours boxes that needed a stricter cut-off.
	 */
	int calcularPuntuacion2(CandidatosStruct candidato) {
		int puntos = 0;
		int candidatoAlto;
		int radio, coincidencias;
		int centroX, centroY, rX;
		float posRelativaX, posRelativaY;
		candidatoAlto = candidato.abajo - candidato.arriba;
		radio = candidatoAlto / 2;
		centroX = radio + candidato.izquierda;
		centroY = radio + candidato.arriba;
		posRelativaX = (float) centroX / (float) OjoPeq.ancho;
		if (posRelativaX > 0.5) posRelativaX = 1 - posRelativaX;
		posRelativaY = (float) centroY / (float) OjoPeq.alto;
		if (posRelativaY > 0.5) posRelativaY = 1 - posRelativaY;
		posRelativaX = (2F * posRelativaX) * 100F;
		posRelativaY = (2F * posRelativaY) * 100F;
		puntos += Round((posRelativaX + posRelativaY) / 2);
		
		// count pixels that are dark inside the circle and bright outside it
		coincidencias = 0;
		for (int x = candidato.izquierda; x < candidato.derecha; x++) {
			for (int y = candidato.arriba; y < candidato.abajo; y++) {
				// Distance from the centre, truncated to an int before it is compared with the
				// radius.
				rX = (int) (Math.sqrt(Math.pow(Math.abs(x - centroX), 2) + Math.pow(Math.abs(y - centroY), 2)));
				if (rX <= radio) {
					byte pixel1 = OjoPeq.imagen[OjoPeq.ancho*y + x];
					int pixel_value1 = pixel1 & 0xFF;
					// Inside the circle a pixel matches when it is at or below the threshold or
					// exactly 255. Outside, it matches when it is brighter than the threshold.
					if (pixel_value1 <= candidato.limiteNegro || pixel_value1 == 255) {
						coincidencias++;
					} 
				} else {
					byte pixel2 = OjoPeq.imagen[OjoPeq.ancho*y + x];
					int pixel_value2 = pixel2 & 0xFF;
					if (pixel_value2 > candidato.limiteNegro) {
						coincidencias++;
					} 
				}
			}
	   }
	   // Divides by (2r)^2, about the area of the square box, so a perfect fit scores about 100.
	   int puntosCirculo = (int) (100F * (double) coincidencias / Math.pow(radio * 2, 2));
	   puntos += puntosCirculo;
	   return puntos-candidato.limiteNegro;
	}

	void quitarFondos() {

		for (int y = 0; y < OjoPeq.alto; y++) {
			for (int x = 0; x < OjoPeq.ancho; x++) {
				byte pixel = OjoPeq.imagen[OjoPeq.ancho*y + x];
				int pixel_value = pixel & 0xFF;
				if (pixel_value >= 30)  x = OjoPeq.ancho;
			}
		 }
		for (int y = OjoPeq.alto - 1; y > 0; y--) {
			for (int x = OjoPeq.ancho - 1; x > 0; x--) {
				byte pixel = OjoPeq.imagen[OjoPeq.ancho*y + x];
				int pixel_value = pixel & 0xFF;
				if (pixel_value >= 30) x = 0;
			}
	   }
	}
	
	/**
	 * Rounds to the nearest int, with exact halves going down: 2.5 gives 2 and 2.6 gives 3. For
	 * negative inputs the cast truncates toward zero and the remainder is never above 0.5, so -2.7
	 * gives -2.
	 */
	int Round(float number) {
		float res;
		int result = (int) number;
		res = number - result;
		if (res > 0.5) result ++;
		return result;
	}	
	
	/**
	 * Finds the outer iris circle in two passes and returns 0, or 1 when no circle fits. The
	 * coarse pass works on the small image, over centres within a third of the pupil radius of the
	 * pupil centre. Its radii start beyond the pupil edge and stop at five pupil radii or 3 pixels
	 * from the border. The fine pass repeats the search on OjoGrande around the coarse result.
	 * Both passes score only the side arcs from -30° to 45° and 135° to 210°, where y grows
	 * downward.
	 */
	int ContornoExterior_nuevo() {
		int iMin, iMax, jMin, jMax, rInicial, rMin;
		long contraste, contraste_max;
		long contraste_aux;
		int radioaux;
		int Di1, Dj1, Di2, Dj2;
		
	  	iMin = centroPupilaI - radioPupila / 3;
	  	jMin = centroPupilaJ - radioPupila / 3;
	  	iMax = centroPupilaI + radioPupila / 3;
	  	jMax = centroPupilaJ + radioPupila / 3;
	  	rInicial = radioPupila;
	  	rMin = (int) (rInicial * 1.8);
	  	contraste = 0;
	  	contraste_max = 0;
	  	// Converts the window and the minimum radius to small-image pixels. For example, pupil
	  	// centre (300,240), radius 30 and escalado 4 give columns 72..77, rows 57..62, and a
	  	// minimum radius of 1.8*30 = 54, which becomes 13.
	  	iMin /= escalado;
	  	jMin /= escalado;
	  	iMax /= escalado;
	  	jMax /= escalado;
	  	rInicial /= escalado;
	  	rMin /= escalado;
	  	// If even the smallest iris radius would cross a border from the window, the iris is set
	  	// equal to the pupil and the caller skips eyelid masking.
	  	if (rMin >= iMin || rMin >= jMin || iMax + rMin >= OjoPeq.ancho || jMax + rMin >= OjoPeq.alto) {
	  		centroIrisI = centroPupilaI;
	  		centroIrisJ = centroPupilaJ;
	  		radioIris = radioPupila;
	  		return 1;
	  	}
	  	// coarse search on the reduced image, using only the lateral arcs (eyelids excluded)
	  	for (int i = iMin; i <= iMax; i++) {
	  		for (int j = jMin; j <= jMax; j++) {
	  			// This centre's distance from the pupil centre on the small image; an offset of
	  			// (3,4) gives 5.
	  			radioaux = (int) Math.sqrt(Math.pow(j - (centroPupilaJ / escalado), 2) + Math.pow(i - (centroPupilaI / escalado), 2));
	  			rInicial = radioaux + radioPupila / escalado + 6;
	  			// The radius starts at that distance plus the pupil radius plus 6, so every tested
	  			// circle encloses the pupil. The limits r ≤ i-3, r ≤ j-3 and r+3 within the size
	  			// keep the outermost sample at r+2 inside the image, so the unchecked reads below
	  			// stay in bounds.
	  			for (int r = rInicial; r <= i - 3 && r <= j - 3 && OjoPeq.ancho >= r + i + 3 && OjoPeq.alto >= r + j + 3 && r <= radioPupila * 5/ escalado; r++) {
	  				contraste = 0; 
	  				for (float ang = (float) (-M_PI / 6); ang < M_PI_4; ang += INCR_ANG) {
	  					contraste_aux = 0;
	  					for (int h = 0; h <= 2; h++) {
	  						Di1 = (int) ((r + h) * Math.cos(ang));
	  						Dj1 = (int) ((r + h) * Math.sin(ang));
	  						Di2 = (int) ((r - 1 - h) * Math.cos(ang));
	  						Dj2 = (int) ((r - 1 - h) * Math.sin(ang));
	  						byte pixel = OjoPeq.imagen[(j+Dj1)*OjoPeq.ancho + i+Di1];
		  					int pixel_value = pixel & 0xFF;
		  					byte pixel2 = OjoPeq.imagen[(j+Dj2)*OjoPeq.ancho + i+Di2];
		  					int pixel_value2 = pixel2 & 0xFF;
	  						// Outside pixel minus inside pixel, so an edge that is brighter on the
	  						// outside gives a positive total.
	  						contraste_aux = pixel_value + contraste_aux - pixel_value2;
	  					}
	  					contraste_aux = (int)(contraste_aux/3);
	  					contraste += contraste_aux; 
	  		  		} 
	  				
	  				for (float ang = (float) (M_PI - M_PI_4); ang < 7 * M_PI / 6; ang += INCR_ANG) {
	  					contraste_aux = 0; 
	  					for (int h = 0; h <= 2; h++) {
	  						Di1 = (int)((r + h) * Math.cos(ang));
	  						Dj1 = (int)((r + h) * Math.sin(ang));
	  						Di2 = (int)((r - 1 - h) * Math.cos(ang));
	  						Dj2 = (int)((r - 1 - h) * Math.sin(ang));
	  						byte pixel = OjoPeq.imagen[(j+Dj1)*OjoPeq.ancho + i+Di1];
		  					int pixel_value = pixel & 0xFF;
		  					byte pixel2 = OjoPeq.imagen[(j+Dj2)*OjoPeq.ancho + i+Di2];
		  					int pixel_value2 = pixel2 & 0xFF;
	  						contraste_aux = pixel_value+ contraste_aux - pixel_value2;
	  					}
	  					contraste_aux = (int)(contraste_aux/3);
	  					contraste += contraste_aux; 
	  				}

	  				
	    			// Results are scaled back to full size, and r-1, the last inside ring, is kept
	    			// as the radius.
	    			if (contraste > contraste_max) {
	    				contraste_max = contraste;
	    				centroIrisI = escalado*i;
	    				centroIrisJ = escalado*j;
	    				radioIris = escalado*(r - 1);
	  				} 
	  			}
	  		}
	  	}
	  	
	  	// A zero coordinate or radius means no coarse circle beat a contrast of 0.
	  	if ((centroIrisI == 0 || centroIrisJ == 0) || radioIris == 0) {
	  	return 1;
	  	}
	  		// The fine pass restarts its best score at 0, so the scaled coarse result is kept
	  		// unless some full-size circle has positive contrast.
	  		contraste_max=0;
	  		
	  	    int centroIrisIaux=centroIrisI;
	  	    int centroIrisJaux=centroIrisJ;
	  	    int radioIrisaux= radioIris;
		      
		      int alto = OjoGrande.alto;
		     
		      // fine search on the full-size image around the coarse result
		      for (int i = centroIrisIaux-escalado-1;  i < centroIrisIaux+escalado+1; i++) {
		         for (int j = centroIrisJaux-escalado-1; j < centroIrisJaux+escalado+1; j++) {
		        	 // With escalado 4, this tries 10 centres per axis and 12 radii, each scored
		        	 // over 28 angles.
		        	 for (int r = radioIrisaux-escalado-2; r < radioIrisaux+escalado+2; r++) {
		             contraste = 0; 
		 	  		for (float ang = (float) (-M_PI / 6); ang < M_PI_4; ang += INCR_ANG) {
		 	  					contraste_aux = 0;
		 	  					for (int h = 0; h <= 2; h++) {
		 	  						Di1 = (int) ((r + h) * Math.cos(ang));
		 	  						Dj1 = (int) ((r + h) * Math.sin(ang));
		 	  						Di2 = (int) ((r - 1 - h) * Math.cos(ang));
		 	  						Dj2 = (int) ((r - 1 - h) * Math.sin(ang));
		 	  						byte pixel = OjoGrande.imagen[(j+Dj1)*OjoGrande.ancho + i+Di1];
				  					int pixel_value = pixel & 0xFF;
				  					byte pixel2 = OjoGrande.imagen[(j+Dj2)*OjoGrande.ancho + i+Di2];
				  					int pixel_value2 = pixel2 & 0xFF;
		 	  						contraste_aux = pixel_value + contraste_aux - pixel_value2;
		 	  					}
		 	  					contraste_aux = (int)(contraste_aux/3);
		 	  					contraste += contraste_aux; 
		 	  		  		} 
		 	  				
		 	  			for (float ang = (float) (M_PI - M_PI_4); ang < 7 * M_PI / 6; ang += INCR_ANG) {
		 	  					contraste_aux = 0; 
		 	  					for (int h = 0; h <= 2; h++) {
		 	  						Di1 = (int)((r + h) * Math.cos(ang));
		 	  						Dj1 = (int)((r + h) * Math.sin(ang));
		 	  						Di2 = (int)((r - 1 - h) * Math.cos(ang));
		 	  						Dj2 = (int)((r - 1 - h) * Math.sin(ang));
		 	  						byte pixel = OjoGrande.imagen[(j+Dj1)*OjoGrande.ancho + i+Di1];
				  					int pixel_value = pixel & 0xFF;
				  					byte pixel2 = OjoGrande.imagen[(j+Dj2)*OjoGrande.ancho + i+Di2];
				  					int pixel_value2 = pixel2 & 0xFF;
		 	  						contraste_aux = pixel_value + contraste_aux - pixel_value2;
		 	  					}
		 	  					contraste_aux = (int) (contraste_aux/3);
		 	  					contraste += contraste_aux; 
		 	  				}
	    			if (contraste > contraste_max) {
	    				contraste_max = contraste;
	    				centroIrisI = i;
	    				centroIrisJ =j;
	    				radioIris= (r -1);
	  		      }
		      }
		   }
	  } 
		return 0;
	}
	
	/**
	 * Same as Array_To_Bitmap_GettingOneByOne except that height comes before width in the
	 * arguments and the loops run column by column.
	 */
	public Bitmap CopyDataToBitmap(byte[] data, int height, int width) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				byte pixel  = data[j*width +i];
				int R = pixel & 0xFF;
				bmp.setPixel(i, j, Color.rgb(R, R, R));
			}
	    }
		return bmp;
	}
	  
	/**
	 * Marks eyelid occlusion in mascara_imagen. It unwraps the ring from one fifth of the way
	 * between the pupil and iris edges out to 1.3 times the iris radius into a strip. The strip
	 * has one row per 6° and one column per pixel of radius. After Canny, it follows edge pixels
	 * near the iris-radius column from row to row. Each row's edge column becomes the radius where
	 * the usable iris ends, and from there to radioIris the full-size mask is cleared at 0.25°
	 * steps.
	 */
	void buscaParpados() {
		int incAngulo = 6;
	    int angulo;
	    int radio;
	    int centroIrisI_PEQ;
	    int centroIrisJ_PEQ;
	    int radioIris_PEQ;
	    int x, y;
	    int tamAngulo;
	    int tamRadio;
	    byte[] arrayIris;
	    byte data_pixel;
		int R;
	    int radioPupila_PEQ;
	    int soluc;
	    double radioAux;
	    int numMuestras;

		CopyDataToBitmap(OjoPeq.imagen, OjoPeq.alto,OjoPeq.ancho);
	
		
		centroIrisI_PEQ = centroIrisI/escalado;
	    centroIrisJ_PEQ = centroIrisJ/escalado;
	    radioIris_PEQ = radioIris/escalado;    	
	    int centroPupilaI_PEQ = centroPupilaI/escalado;
	    int centroPupilaJ_PEQ = centroPupilaJ/escalado;
	    radioPupila_PEQ = radioPupila/escalado;
		// Ring geometry on the small image. For example, pupil 10 and iris 30 give deltaR 20 and
		// incRadio 4, columns from radius 14 to 39 (tamRadio 26), and soluc 16, the column of the
		// iris edge.
		int deltaR = (radioIris_PEQ-radioPupila_PEQ);	    
	    float incRadio = (float)deltaR/5.0F;
	  
		tamRadio = (int)(1.3*radioIris_PEQ)-(int)(radioPupila_PEQ+incRadio)+1;	    
		tamAngulo = 360/incAngulo;
	    
	    arrayIris = new byte[tamRadio*tamAngulo];
	    
		soluc=radioIris_PEQ - (int)(radioPupila_PEQ+incRadio);
		int pos = 0;
		int PosRadio = 0;
		int PosAng = 0;
	    
	    // unwrap the iris ring into a (radius x angle) image
	    dibuCartes = Bitmap.createBitmap(tamRadio, tamAngulo, Bitmap.Config.RGB_565);
	    for (angulo = 0; angulo < 360; angulo += incAngulo) {
	        for (radio = (int)(radioPupila_PEQ+incRadio); radio <= (int)(1.3*radioIris_PEQ); radio++) {
	            x = (int) (radio*Math.cos(angulo*M_PI/180)) + centroIrisI_PEQ;
	            y = (int) (radio*Math.sin(angulo*M_PI/180)) + centroIrisJ_PEQ;
	            // Samples outside the small image leave that strip pixel unset. pos and PosRadio
	            // still advance, so every row stays aligned with its angle.
	            if (x<OjoPeq.ancho && x>0 && y<OjoPeq.alto && y>0){
	            	arrayIris[pos] = OjoPeq.imagen[OjoPeq.ancho*y + x];
	            	data_pixel = arrayIris[pos];
	               	R=data_pixel & 0xFF;
	               	dibuCartes.setPixel(PosRadio, PosAng, Color.rgb(R, R, R));
	            }
	            pos++;
	            PosRadio++;
	        }
	        PosAng++;
	        PosRadio=0;
	    }
	    
	    Bitmap dibugrande = Bitmap.createBitmap(dibuCartes.getWidth(), dibuCartes.getHeight(), Bitmap.Config.RGB_565);
	    
	    Mat matGrayImage = new Mat();
	    Mat matGrayImage_Canny = new Mat();
	    
	    Bitmap grayImage = ConvertToGrayscale_Preciso(dibuCartes);   
	    Utils.bitmapToMat(grayImage, matGrayImage);	    
	    
	    // Canny writes 255 on edge pixels and 0 elsewhere, using 170 and 270 as its hysteresis
	    // thresholds.
	    Imgproc.Canny(matGrayImage, matGrayImage_Canny, 170, 270);
	    Utils.matToBitmap(matGrayImage_Canny, grayImage);
	    bmCannyView = Bitmap.createBitmap(dibuCartes.getWidth(), dibuCartes.getHeight(), Bitmap.Config.RGB_565);
	    bmCannyView=grayImage;

	    int[] SolucRadio = new int[grayImage.getHeight()];
	    // The search starts 2 columns beyond the iris edge. solucInicial caps every later window
	    // at solucInicial+1, so the tracked line never goes further out than that.
	    soluc += 2;
	    int solucInicial = soluc;
	    int buscaExtraExpan = 0;
	    int buscaExtraContraes = 0;
	    boolean lineaEncontrada = false;	    

	    boolean crece;
	    int desde;
	    int hasta;

	    // follow the edge row by row; in each quadrant the search widens only in the direction the eyelid can move
	    for(int fila = 0; fila<grayImage.getHeight(); fila++) {
	    	// Until the first edge is found, the window is soluc±2. After that, rows in the first
	    	// and third quarters scan upward through a window widened toward smaller radii by 2
	    	// per missed row. Rows in the second and fourth quarters scan downward through a
	    	// window widened toward larger radii.
	    	if (!lineaEncontrada) {
	    		crece = true;
	    		desde = soluc-2;
	    		hasta = soluc+2;
	    	}else {
	    		// For 60 rows, the quarters start at rows 15, 30 and 45, which are 90°, 180° and
	    		// 270° of the unwrapped angle.
	    		if(fila<grayImage.getHeight()/4){
	                crece = true;
	                desde = soluc-2-buscaExtraExpan*2;
	                hasta = soluc+2;
	    		} else {
	    			if(fila<grayImage.getHeight()/2){
	                 crece = false;
	                 desde = soluc-1;
	                 hasta = soluc+2+buscaExtraContraes*2;
	              } else {
	            	  if(fila<grayImage.getHeight()*3/4){
	                    crece = true;
	                    desde = soluc-2-buscaExtraExpan*2;
	                    hasta = soluc+2;
	            	  } else {
			            crece = false;
			            desde = soluc-1;
			            hasta = soluc+2+buscaExtraContraes*2;
	            	  }
	              }
	            }
	      }
			
		  if (desde<=0) desde = 1;
		  // desde never goes below column 1, and hasta never goes past solucInicial+1 or the
		  // strip's last column.
		  if (hasta>solucInicial+1) hasta = solucInicial+1;
		  if (hasta>=grayImage.getWidth()) hasta = grayImage.getWidth()-1;
		  if (crece){
	         	for(int j = desde; j<= hasta; j++) {
			      int pixel = grayImage.getPixel(j,fila);
                  int pixel_value = Color.red(pixel);
			      // An edge pixel resets both miss counters and becomes the new tracking column.
			      // Scanning upward picks the innermost edge in the window, scanning downward the
			      // outermost.
			      if (pixel_value == 255){
	                buscaExtraExpan = 0;
	                buscaExtraContraes = 0;
	                soluc = j;
	                SolucRadio[fila] = j;
	                lineaEncontrada = true;
	                break;
	                }
	              // With no edge in the window, the row is marked -1 for the gap fill below. The
	              // first and last rows instead take solucInicial, so the gaps between them can be
	              // interpolated.
	              if(j == hasta){
	                if(crece) buscaExtraExpan++;
	                else buscaExtraContraes++;
	                SolucRadio[fila] = -1;
	                if(fila != 0 && fila != grayImage.getHeight()-1) break;
	                SolucRadio[fila] = solucInicial;
	                break;
	              }
	            }
	        }else{
	         	for(int j = hasta; j>= desde; j--) {
			      int pixel = grayImage.getPixel(j,fila);
                  int pixel_value = Color.red(pixel);
			      if (pixel_value == 255){
	                buscaExtraExpan = 0;
	                buscaExtraContraes = 0;
	                soluc = j;
	                SolucRadio[fila] = j;
	                lineaEncontrada = true;
	                break;
	                }
	              if(j == desde){
	                if(crece) buscaExtraExpan++;
	                else buscaExtraContraes++;
	                SolucRadio[fila] = -1;
	                if(fila != 0 && fila != grayImage.getHeight()-1) break;
	                SolucRadio[fila] = solucInicial;
	                break;
	              }
	            }
	        }
	    }
	            
	    // fill rows without an edge from their neighbours
	    int count = 0;
	    for(int fila = 0; fila<grayImage.getHeight(); fila++) {
	        if(SolucRadio[fila] == -1){
	            count++;
	        }else{
	            if(count > 0){
	                for(int k = count; k >= 1; k--){
	                    // Each missing row takes its lower-index neighbour plus 1/(k+1) of the step
	                    // to the next known row, where k is its distance to that row. Rows are
	                    // filled from the first missing one, each using the one just filled. For
	                    // example, a single gap between 10 and 14 has k = 1 and gets
	                    // 10 + round(4/2) = 12.
	                    SolucRadio[fila-k] = SolucRadio[fila-k-1]
	                    		+ (int)Math.round(1.0/(k+1)*(SolucRadio[fila]-SolucRadio[fila-k-1]));
	                }
	            }
	            count = 0;
	        }
	    }
			
		// mark everything beyond the eyelid boundary as occluded in the mask
		int cont = 0;
	    // Runs one past the last row so the arc between the last row and row 0 is masked too.
	    // Within each 6° row, 24 samples at 0.25° apart blend the radii of the two neighbouring
	    // rows, weighted cont/24.
	    for(int fila = 0; fila<=grayImage.getHeight(); fila++) {
	        if(fila>0){
	            numMuestras = incAngulo*4;
	            // deltaAngulo starts at the angle of row fila-1 and stops before the next row's
	            // angle.
	            double deltaAngulo = (fila-1)*incAngulo;
	            while(deltaAngulo<fila*incAngulo){
	                if(fila == grayImage.getHeight()){
	                        // The extra pass blends the last row with row 0 to close the full
	                        // turn.
	                        radioAux = (double)SolucRadio[0]*cont/numMuestras+(double)SolucRadio[fila-1]*(24-cont)/numMuestras;
	                }else{
	                        radioAux = (double)SolucRadio[fila]*cont/numMuestras+(double)SolucRadio[fila-1]*(24-cont)/numMuestras;
	                }        		  
				    // Converts a strip column to a full-size radius: escalado times (first-column
				    // radius + column - 1), rounded up, plus 1. For example, escalado 4, first
				    // column 14 and column 8 give 4*21 = 84, then 85.
				    int radioParpado = (int) Math.ceil(escalado*((int)(radioPupila_PEQ+incRadio)+radioAux-1.0))+1;	        
					// Clears the mask from that radius out to radioIris along the sample angle,
					// around the full-size iris centre.
					for (int m = radioParpado; m <= radioIris; m++) {
						int  i = (int) (centroIrisI + m * Math.cos((M_PI * deltaAngulo) / 180));
			    		int  j = (int) (centroIrisJ + m * Math.sin((M_PI * deltaAngulo) / 180));
				    	mascara_imagen[OjoGrande.ancho * j + i]=(byte) 0x00;
		    		} 
				    x = (int)(escalado*((int)(radioPupila_PEQ+incRadio)+radioAux-1.0)*Math.cos((M_PI * deltaAngulo) / 180)+escalado*centroIrisI_PEQ);
				    y = (int)(escalado*((int)(radioPupila_PEQ+incRadio)+radioAux-1.0)*Math.sin((M_PI * deltaAngulo) / 180)+escalado*centroIrisJ_PEQ);
	                 
	          cont++;
	          deltaAngulo += 0.25;
	         }
	       cont = 0;
	   }
	}  
	  
    }
  
	  
	/**
	 * Draws onto the given bitmap in place and returns it: a green dot at the iris centre, a
	 * yellow dot at the pupil centre, and three adjacent circles (radius -1, 0 and +1) for each.
	 * angulo/4 is integer division, so the 1440 iterations visit each whole degree four times, and
	 * 0.01745 converts degrees to radians. Each pupil point is drawn under the same bounds test as
	 * its iris point.
	 */
	public Bitmap PintaContornos_N(Bitmap source ){
		Bitmap photo=source;
		int angulo;
		int xE, yE, xI, yI;

		if (centroIrisI < photo.getWidth() && centroIrisI > 0 && centroIrisJ < photo.getHeight() && centroIrisJ > 0) {
			photo.setPixel (centroIrisI, centroIrisJ,0xFF00FF00);
		}
		if (centroPupilaI < photo.getWidth() && centroPupilaI > 0 && centroPupilaJ < photo.getHeight() && centroPupilaJ > 0) {
			photo.setPixel(centroPupilaI, centroPupilaJ, 0xFFFFFF00);
		}
		
		for (int i = 0; i < 360*4; i++) {
		angulo = i;
		xE = (int)(radioIris * Math.cos((angulo/4)*0.01745)) + centroIrisI;
		yE = (int)(radioIris * Math.sin((angulo/4)*0.01745)) + centroIrisJ;
		xI = (int)(radioPupila * Math.cos((angulo/4)*0.01745)) + centroPupilaI;
		yI = (int)(radioPupila * Math.sin((angulo/4)*0.01745)) + centroPupilaJ;

		if (xE < photo.getWidth() && xE > 0 && yE < photo.getHeight() && yE > 0) {
			photo.setPixel(xE, yE, 0xFF00FF00);
			photo.setPixel(xI, yI, 0xFFFFFF00);
			}
		xE = (int) ((radioIris+1) * Math.cos((angulo/4)*0.01745)) + centroIrisI;
		yE = (int) ((radioIris+1) * Math.sin((angulo/4)*0.01745)) + centroIrisJ;
		xI = (int) ((radioPupila+1) * Math.cos((angulo/4)*0.01745)) + centroPupilaI;
		yI = (int) ((radioPupila+1) * Math.sin((angulo/4)*0.01745)) + centroPupilaJ;
		if (xE < photo.getWidth() && xE > 0 && yE < photo.getHeight() && yE > 0) {
			photo.setPixel(xE, yE, 0xFF00FF00);
			photo.setPixel(xI, yI, 0xFFFFFF00);
			}
		xE = (int) ((radioIris-1) * Math.cos((angulo/4)*0.01745)) + centroIrisI;
		yE = (int) ((radioIris-1) * Math.sin((angulo/4)*0.01745)) + centroIrisJ;
		xI =(int) ( (radioPupila-1) * Math.cos((angulo/4)*0.01745)) + centroPupilaI;
		yI =(int) ((radioPupila-1) * Math.sin((angulo/4)*0.01745)) + centroPupilaJ;
		if (xE < photo.getWidth() && xE > 0 && yE < photo.getHeight() && yE > 0) {
			photo.setPixel(xE, yE, 0xFF00FF00);
			photo.setPixel(xI, yI, 0xFFFFFF00);
			}
		}
		
		return photo;
	}
	
	   
    /**
     * Unwraps the iris into imagen_cartesianas[angle][radius]: 512 columns over one turn and 67
     * rows from the pupil edge to the iris radius, with matching mask bytes. Every radius is
     * measured from the pupil centre. It then stretches the intensities and builds the padded copy
     * that Filtrar reads, so it has to run before ExtraerCaracteristicas and calcularMascara. It
     * always returns 0.
     */
    public int normalizarIris() {
		int ANGULO = 180;
		double ang;
		int i, j, x, y;
		int intensidadMax, intensidadMin;
		float incRadio;
		int diferencia;
		int deltaRadio, color, factor;

		intensidadMax = 0;
		intensidadMin = 255;

		deltaRadio = radioIris - radioPupila;
		incRadio = (float) deltaRadio / (float) imagen_height;
		imagen_cartesianas = new double[imagen_width][imagen_height];
		mascara_cartesianas = new byte[imagen_width][imagen_height];
		for (i = 0; i < imagen_width; i++) {
			// The arithmetic is integer until the conversion to radians, and i*360/512 truncates,
			// so angles advance in whole degrees. Columns 0 and 1 both map to -180° and column 2
			// to -179°.
			ang = (-ANGULO + i * 2 * ANGULO / imagen_width) * 0.0174532925199432957692;
			for (j = 0; j < imagen_height; j++) {
				// incRadio spreads the iris-minus-pupil radius over 67 rows; for example, radii 30
				// and 97 give 1 pixel per row.
				x = (int) (centroPupilaI + ((j * incRadio) + radioPupila) * Math.cos(ang));
				y = (int) (centroPupilaJ + ((j * incRadio) + radioPupila) * Math.sin(ang));
				byte pixel = OjoGrande.imagen[OjoGrande.ancho*y + x];
				int pixel_value = pixel & 0xFF;

				imagen_cartesianas[i][j] = (double) pixel_value;
				mascara_cartesianas[i][j] = mascara_imagen[OjoGrande.ancho*y + x];
				color = (int)imagen_cartesianas[i][j];
				if (color > intensidadMax) intensidadMax = color;
				if (color < intensidadMin) intensidadMin = color;
			}
		}
				
		diferencia = intensidadMax - intensidadMin;
		if (diferencia > 0) {
			// factor is an int, 255 divided by the range and truncated, and the result is then
			// divided by 255. For example, a range of 40..200 gives factor 1, so values become
			// (v-40)/255 and the brightest is about 0.63.
			factor = (255 / diferencia);
			for (i = 0; i < imagen_width; i++)
				for (j = 0; j < imagen_height; j++) {
				imagen_cartesianas[i][j] = (imagen_cartesianas[i][j] - intensidadMin) * factor;
				imagen_cartesianas[i][j] = imagen_cartesianas[i][j] / 255;
			}
		}

		// horizontal margins wrap around the angle; the top margin is zero-filled
		imagen_cartesianas_ext = new double[imagen_width_ext][imagen_height_ext];
		// Copies the strip into the centre, shifted by 16 columns and 7 rows. The next two loops
		// wrap the last and first 16 angle columns into the side margins, because angle is
		// circular.
		for (i = ext_horiz; i < imagen_width_ext - ext_horiz; i++) {
			for (j = ext_vert;  j < imagen_height_ext; j++) {
				imagen_cartesianas_ext[i][j] = imagen_cartesianas[i - ext_horiz][j - ext_vert];
			}
		}
		
		for (i = 0; i < ext_horiz; i++) {
			for (j = ext_vert ;   j < imagen_height_ext; j++) {
				imagen_cartesianas_ext[i][j] = imagen_cartesianas[i + imagen_width - ext_horiz][j - ext_vert];
			}
		}

		for (i =  imagen_width_ext - ext_horiz; i < imagen_width_ext; i++) {
			for (j = ext_vert; j < imagen_height_ext; j++) {
				imagen_cartesianas_ext[i][j] = imagen_cartesianas[i - (imagen_width_ext - ext_horiz)][j - ext_vert];
			}
		}

		for (i = 0; i < imagen_width_ext; i++) {
			for (j = 0;   j < ext_vert; j++) {
				imagen_cartesianas_ext[i][j] = 0.0;
			}
		}

		return 0;
    }
    
	/**
	 * Returns one byte per sector, in the same ring-then-sector order as the feature vector: 1
	 * when at least 80% of the sector's mask pixels are usable. It uses the first 64 of the 67
	 * radius rows, with 8 rows per ring and 16 columns per sector. That makes 128 pixels per
	 * sector, of which at least 103 must be 1.
	 */
	public byte[] calcularMascara() {
	  			byte[] mascara=new byte[numSectores];
				int numCoronas= 8;
				int imagen_height=64;
				int tamanyo_y=imagen_height/numCoronas;
				int tamanyo_x=imagen_width/numSectores_corona;
				int num_total_pixels_sector= tamanyo_x*tamanyo_y;
				int porcentaje=80;
				int x,y,m,l;
				int index=0;
		       
				for(y=0;y<mascara.length;y++){
					mascara[y]=0;
				}
				
			  Bitmap dibugrande, dibucarte;
			    dibugrande = Bitmap.createBitmap(imagen_width, imagen_height, Bitmap.Config.RGB_565);
			    dibucarte = Bitmap.createBitmap(imagen_width, imagen_height, Bitmap.Config.RGB_565);
			    for(y=0;y<imagen_width;y++){
		        	for(x=0;x<imagen_height;x++){
		    		  {byte pixel = mascara_cartesianas[y][x];
		    		  int pixel_value = pixel & 0xFF;
		    		  dibucarte.setPixel(y, x, Color.rgb((int)(255*imagen_cartesianas[y][x]), (int)(255*imagen_cartesianas[y][x]), (int)(255*imagen_cartesianas[y][x])));
		        		if (pixel_value == 0) dibucarte.setPixel(y, x, Color.RED);
		    		  }  
		        		dibugrande.setPixel(y, x, Color.rgb((int)(255*imagen_cartesianas[y][x]), (int)(255*imagen_cartesianas[y][x]), (int)(255*imagen_cartesianas[y][x])));
		        		}
			    } 


				   // a sector is valid when at least the given percentage of its pixels is unoccluded
				   for (y=0; y<numCoronas; y++){
						for(x=0; x<numSectores_corona; x++){
							int suma_pixels_sector=0;
					            for(m=y*tamanyo_y;m<(y*tamanyo_y)+tamanyo_y;m++){
					            	for(l=x*tamanyo_x;l<(x*tamanyo_x)+tamanyo_x;l++){
					            		{byte pixel = mascara_cartesianas[l][m];
					            		// Mask bytes are 0 or 1, so the sum counts usable pixels.
					            		int pixel_value = pixel & 0xFF;	
					                	suma_pixels_sector +=pixel_value;
					            		}
					               }
					            } 
					        if(suma_pixels_sector>=(double)num_total_pixels_sector*(porcentaje*0.01)){
								mascara[index]=1;
					        }else{      
					            for(l=x*tamanyo_x;l<(x*tamanyo_x)+tamanyo_x;l++){
						            for(m=y*tamanyo_y;m<(y*tamanyo_y)+tamanyo_y;m++){ 
						               dibugrande.setPixel(l, m,Color.RED);
							        }
							    }
					        }
					        index++;
					     }
					}
				   return mascara;
    }
	          
	/**
	 * Returns a 7x7 int kernel. For theta 0 and π/2 it returns fixed kernels of +100, 0 and -100
	 * and ignores Sx and Sy. In filtroG_0 the first index runs along the angle axis in Filtrar, so
	 * it responds to changes between earlier and later angles. Other angles sample a Gaussian
	 * envelope of widths Sx and Sy times sin(2π·freq·x') in rotated coordinates, scaled by 100 and
	 * truncated toward zero.
	 */
	int[][] GaborFilter (int num_pixels_x, int num_pixels_y, double Sx, double Sy, double theta)
	{
	   double xprima, yprima;
	   int x,y,i,j;
	   double filtroG_aux[][]= new double[num_pixels_x][num_pixels_y]; 
	   int filtroG[][]= new int[num_pixels_x][num_pixels_y]; 
	   int  factor=100;

	    int filtroG_0[][]={{factor,factor,factor,factor,factor,factor,factor},
	   						{factor,factor,factor,factor,factor,factor,factor},
	   						{factor,factor,factor,factor,factor,factor,factor},
	   						{0,0,0,0,0,0,0},
	   						{-factor,-factor,-factor,-factor,-factor,-factor,-factor},
	   						{-factor,-factor,-factor,-factor,-factor,-factor,-factor},
	   						{-factor,-factor,-factor,-factor,-factor,-factor,-factor}};
	   		   	

	   		int[][] filtroG_90=     	{{factor,factor,-factor,-factor,-factor,-factor,-factor},
	   									{factor,factor,-factor,-factor,-factor,-factor,-factor},
	   									{factor,factor,factor,-factor,-factor,-factor,-factor},
	   									{factor,factor,factor,0,-factor,-factor,-factor},
	   									{factor,factor,factor,factor,-factor,-factor,-factor},
	   									{factor,factor,factor,factor,factor,-factor,-factor},
	   									{factor,factor,factor,factor,factor,-factor,-factor}};
	   	
	   		   	

	   	// 0 and 90 degrees use fixed kernels, other orientations are computed
	   	if (theta==0.0)
	   	{
	   		filtroG=filtroG_0; 
	   	}
	   else if (theta==(M_PI/2.0))
	   {
	   	filtroG=filtroG_90; 
	   }
	   else
	   {
	    	for(x = -(num_pixels_x/2); x <= (num_pixels_x/2); x++)
	    		for(y = -(num_pixels_y/2); y <= (num_pixels_y/2); y++)
	    		{
					// Example at theta π/4, x=1, y=0, Sx=Sy=4: x' ≈ 0.707 and y' ≈ -0.707, the
					// envelope is e^-0.03125 ≈ 0.969, and sin(2π·7.07) ≈ 0.432, so the entry is
					// (int)41.8 = 41.
					xprima = x*Math.cos(theta) + y*Math.sin(theta);
					yprima = -x*Math.sin(theta) + y*Math.cos(theta);
					filtroG_aux[x+(num_pixels_x/2)][y+(num_pixels_y/2)] = Math.exp(-0.5*(Math.pow(xprima/Sx, 2.0) + Math.pow(yprima/Sy, 2.0))) * Math.sin(2*M_PI*freq*xprima);
	                 
				}	
		    for (i=0;i<num_pixels_x;i++)
		        for (j=0;j<num_pixels_y;j++){
		           filtroG[i][j]=(int)(factor*filtroG_aux[i][j]);
	           	}
		}
	    
	    return filtroG;
	}
	
	/**
	 * Convolves the padded polar image with the kernel for one orientation (1..4 give 0°, 45°, 90°
	 * and 135°). The result goes into imagen_filtrada, 512 angle columns by 64 radius rows. The
	 * start offsets equal the padding, so output (0,0) is centred on polar pixel (0,0), and the
	 * 7x7 window reads columns 13..530 and rows 4..73 of the extended array.
	 */
	void Filtrar(int inicio_x, int inicio_y, double escala_x, double escala_y, int orientacion)
	{
		
		int[][] filtroG;
		int[][] kernel = new int[num_pixels_x][num_pixels_y];
		int i,j,x,y;
		int imagen_height_filt = 64;
		imagen_filtrada = new double[imagen_width][imagen_height_filt];
		double parcial, theta=0;
		
		switch(orientacion){
			case 1: theta= 0.0; break;
			case 2: theta= M_PI_4; break;
			case 3: theta= M_PI_2; break;
			case 4: theta= M_PI_2+M_PI_4; break;
			default: ERROR_ORIENTAT_FILTRAR=0; break;
		}
		
		filtroG = GaborFilter(num_pixels_x, num_pixels_y, escala_x, escala_y, theta);
		
		for (i = 0+inicio_x; i < imagen_width+inicio_x; i++)
		  for (j = 0+inicio_y; j < imagen_height_filt+inicio_y; j++)
		     {
		        parcial=0.0;
			   	for (x=-num_pixels_x/2; x<=num_pixels_x/2; x++)
			   		for (y=-num_pixels_y/2; y<=num_pixels_y/2; y++)
			      	{
			   			// Kernel index x runs along the angle and y along the radius, matching the
			   			// [angle][radius] layout.
			   			parcial += (imagen_cartesianas_ext[i+x][j+y] * filtroG[x+(num_pixels_x/2)][y+(num_pixels_y/2)]);
					}
		  	imagen_filtrada[i-inicio_x][j-inicio_y] = parcial;
		    }
	}

	/**
	 * Filters with one orientation and scale, then sets one bit per sector at byte
	 * (ring*32+sector)*8+origen. The bit is 1 when the summed response over the sector's 16 angle
	 * columns and 8 radius rows is zero or positive. For example, ring 2, sector 5, origen 3
	 * writes index (64+5)*8+3 = 555.
	 */
	void ProcesarIrisFiltrado(int origen, double escala_x, double escala_y, int orientacion)
	{
			
		int i,l,m;
		int numCoronas= 8;
		int imagen_height=64;
		int tamanyo_y=imagen_height/numCoronas;
		int y;
		int tamanyo_x = imagen_width/numSectores_corona;
		double parcial;
		
		Filtrar(ext_horiz, ext_vert, escala_x, escala_y, orientacion);

		// one bit per sector: sign of the summed filter response
		for (m=0;m<numCoronas;m++)
			for (l=0;l<(numSectores_corona);l++) 
				{
					parcial=0.0;
			  	for (y=(l*tamanyo_x);y<((l+1)*tamanyo_x);y++)
			   			   		for (i=(m*tamanyo_y);i<((1+m)*tamanyo_y);i++)
	   						parcial += imagen_filtrada[y][i];

			  if (parcial >=0)
			     feature_vector_G[(m*numSectores_corona+l)*numBits_sector+origen]=1;
			 else
			     feature_vector_G[(m*numSectores_corona+l)*numBits_sector+origen]=0;
				} 
	}
		
	/**
	 * Fills all 2048 bytes of feature_vector_G: bit slots 0–3 use scale 4 and slots 4–7 use scale
	 * 1, each across the four orientations. It reads imagen_cartesianas_ext, so normalizarIris has
	 * to run first. It returns the shared field itself, which the next call overwrites.
	 */
	public byte[] ExtraerCaracteristicas()
	{
		double e1_x, e1_y, e2_x, e2_y;
		e1_x=4; e1_y=4; e2_x=1; e2_y=1;
		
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
	 * Compares two codes over the sectors valid in both masks and returns {differing bytes, bytes
	 * compared}. Sector i covers code bytes i*8 to i*8+7, so each code needs 8 bytes per mask
	 * entry. For example, 20 sectors valid in both with 30 mismatches give {30, 160}.
	 */
	int[] DistHammingAux(byte[] codigo1, byte[] mascara1, byte[] codigo2, byte[] mascara2)
 {
 	
 	   int sum_XOR=0;
 	    	    
 	   int sect_comparados=0;
 	   int cod1, cod2, masc1, masc2, masc_value1, masc_value2, cod_value1, cod_value2;
 	   
 	    int bits_distintos_vs_comparados[]= new int[2];
 	   
 	    for (int i=0;i<mascara1.length;i++)
 	    	{
 	    		masc1=mascara1[i];
 	    		masc2=mascara2[i];
 	    		masc_value1 = masc1 & 0xFF;
 	    		masc_value2 = masc2 & 0xFF;
 	    		if(masc_value1 != 0 && masc_value2 != 0){
 	               sect_comparados++;
 	                for(int j=0;j<numBits_sector ;j++)
 	                   {
 	                	   cod1 = codigo1[i*numBits_sector+j];
 	                	   cod2 = codigo2[i*numBits_sector+j];
 	                	   cod_value1 = (cod1 & 0xFF);
 	                	   cod_value2 = (cod2 & 0xFF);
 	                	  if(cod_value1 != cod_value2){
 	                      sum_XOR++;
 	                	  }
 	                   }
 	            }
 	    	}
 		
 		int LONG_EFECTIVA=sect_comparados*numBits_sector; 
 			   
 		bits_distintos_vs_comparados[0]=sum_XOR;
 		bits_distintos_vs_comparados[1]=LONG_EFECTIVA;		
 		return bits_distintos_vs_comparados;
 }

 /**
  * Rotates a code right by N sectors, wrapping the tail to the front. For example, N=1 on a
  * 256-byte ring moves bytes 248..255 to positions 0..7 and byte 0 to position 8.
  */
 byte[] Desplazar(int N, byte[] codigo) {
	    int n= N*numBits_sector;
	    byte ret[]=new byte[codigo.length];
	    
	   for (int i=0; i<n;i++)
	      ret[i]=codigo[codigo.length-n+i];
	   
	   for(int i=n; i<ret.length;i++)
	      ret[i]=codigo[i-n];
	   
	   return ret;
 }
 
 /**
  * The same rotation on a mask, where one entry is one sector, so n is a count of sectors.
  */
 byte[] Desplazar_mask(int  n, byte[] mascara) {
	    byte ret[]=new byte[mascara.length];
	    
	   for (int i=0; i<n;i++)
	      ret[i]=mascara[mascara.length-n+i];
	   
	   for(int i=n; i<ret.length;i++)
	      ret[i]=mascara[i-n];
	   
	   return ret;
	}
 
 float Min(float a, float b)
 {
  if (a < b) return a;
  else return b;
 }

 /**
  * Returns the {differences, compared} pair with the lowest ratio for one ring. It tries no shift
  * plus shifts of one and two sectors applied to either code, which together cover relative shifts
  * -2..+2. If the unshifted comparison has no common valid sector, no shift is tried and {0, 0} is
  * returned.
  */
 int[] CalcularDistHamming_Corona(byte[] codigo_corona1, byte[] mascara_corona1,byte[] codigo_corona2, byte[] mascara_corona2) 
 {
 float d, dmin;
 byte[] aux;
 byte[] aux_mask;
 int[] resultado=new int[2];
 int[] dist_aux=DistHammingAux(codigo_corona1,mascara_corona1,codigo_corona2,mascara_corona2);
 resultado[0]=dist_aux[0];
 resultado[1]=dist_aux[1];

 // try shifts of one and two sectors in both directions and keep the best match
 if(dist_aux[1]!=0)
 {
     // Shifts are compared by ratio rather than raw count, because each shift changes which
     // sectors are valid in both masks.
     dmin = (float) dist_aux[0] / dist_aux[1];

     for (int i = 1; i <= 2; i++) 
         {
          // Rotating code 1 right by i aligns the two codes the opposite way from rotating code 2
          // right by i, so the two halves of this loop cover shifts +i and -i.
          aux = Desplazar(i, codigo_corona1);
          aux_mask=Desplazar_mask(i, mascara_corona1);
          dist_aux=DistHammingAux(aux,aux_mask,codigo_corona2, mascara_corona2);
          d = (float) dist_aux[0] / dist_aux[1];
          if (dist_aux[1] != 0) dmin = Min(dmin, d);
            if (dmin == d)
              {
                 resultado[0]=dist_aux[0];
                 resultado[1]=dist_aux[1];
              }

          aux = Desplazar(i, codigo_corona2);
          aux_mask=Desplazar_mask(i, mascara_corona2);
          dist_aux=DistHammingAux(codigo_corona1, mascara_corona1,aux,aux_mask);
          d = (float) dist_aux[0] / dist_aux[1];
          if (dist_aux[1] != 0) dmin = Min(dmin, d);
            if (dmin == d)
            {
                  resultado[0]=dist_aux[0];
                  resultado[1]=dist_aux[1];
            }
         }

 }
 return resultado;
 }

  
 /**
  * Splits 2048-byte codes into eight 256-byte rings and 256-byte masks into eight 32-entry rings.
  * Each ring picks its own best shift, and the result is total mismatches over total compared
  * bytes. A value near 0 means the codes match; when no sector is valid in both, the float 0/0
  * gives NaN.
  */
 public float CalcularDistHamming(byte[] codigo1, byte[] mascara1,  byte[] codigo2, byte[] mascara2)
 {

 byte corona1_1[]=new byte[256];
 byte corona2_1[]=new byte[256];
 byte corona3_1[]=new byte[256];
 byte corona4_1[]=new byte[256];
 byte corona5_1[]=new byte[256];
 byte corona6_1[]=new byte[256];
 byte corona7_1[]=new byte[256];
 byte corona8_1[]=new byte[256];
 byte corona1_2[]=new byte[256];
 byte corona2_2[]=new byte[256];
 byte corona3_2[]=new byte[256];
 byte corona4_2[]=new byte[256];
 byte corona5_2[]=new byte[256];
 byte corona6_2[]=new byte[256];
 byte corona7_2[]=new byte[256];
 byte corona8_2[]=new byte[256];
 byte mask1_1[]=new byte[32];
 byte mask2_1[]=new byte[32];
 byte mask3_1[]=new byte[32];
 byte mask4_1[]=new byte[32];
 byte mask5_1[]=new byte[32];
 byte mask6_1[]=new byte[32];
 byte mask7_1[]=new byte[32];
 byte mask8_1[]=new byte[32];
 byte mask1_2[]=new byte[32];
 byte mask2_2[]=new byte[32];
 byte mask3_2[]=new byte[32];
 byte mask4_2[]=new byte[32];
 byte mask5_2[]=new byte[32];
 byte mask6_2[]=new byte[32];
 byte mask7_2[]=new byte[32];
 byte mask8_2[]=new byte[32];
 int[] auxiliar;
 int comparados=0, distintos=0;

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

     auxiliar=CalcularDistHamming_Corona(corona1_1,mask1_1,corona1_2,mask1_2);
     comparados+=auxiliar[1];
     distintos+=auxiliar[0];
     auxiliar=CalcularDistHamming_Corona(corona2_1,mask2_1,corona2_2,mask2_2);
     comparados+=auxiliar[1];
     distintos+=auxiliar[0];
     auxiliar=CalcularDistHamming_Corona(corona3_1,mask3_1,corona3_2,mask3_2);
     comparados+=auxiliar[1];
     distintos+=auxiliar[0];
     auxiliar=CalcularDistHamming_Corona(corona4_1,mask4_1,corona4_2,mask4_2);
     comparados+=auxiliar[1];
     distintos+=auxiliar[0];
     auxiliar=CalcularDistHamming_Corona(corona5_1,mask5_1,corona5_2,mask5_2);
     comparados+=auxiliar[1];
     distintos+=auxiliar[0];
     auxiliar=CalcularDistHamming_Corona(corona6_1,mask6_1,corona6_2,mask6_2);
     comparados+=auxiliar[1];
     distintos+=auxiliar[0];
     auxiliar=CalcularDistHamming_Corona(corona7_1,mask7_1,corona7_2,mask7_2);
     comparados+=auxiliar[1];
     distintos+=auxiliar[0];
     auxiliar=CalcularDistHamming_Corona(corona8_1,mask8_1,corona8_2,mask8_2);
     comparados+=auxiliar[1];
     distintos+=auxiliar[0]; 

 return (float) distintos / (float) comparados;

 }	
	
  	 /**
  	  * Measures focus on the full image with an 8x8 kernel applied every 4 pixels in both
  	  * directions. The inner 4x4 block has weight 3 and the 48 surrounding pixels weight -1, so
  	  * the weights sum to zero and a flat patch adds nothing. Each response is squared and summed
  	  * into v, which maps to 100·v²/(v²+VALOR_FOCUS²). Returns ERROR_SHARPNESS when that score is
  	  * below UMBRAL_SHARPNESS.
  	  */
  	 public int Sharpness()
 	{   
  	   int i, j;
  	   byte pixel, pixel1, pixel2, pixel3, pixel4, pixel5, pixel6, pixel7, pixel8, pixel9, pixel10,
  		   pixel11, pixel12, pixel13, pixel14, pixel15, pixel16, pixel17, pixel18, pixel19, pixel20, 
  		   pixel21, pixel22, pixel23, pixel24, pixel25, pixel26, pixel27, pixel28, pixel29, pixel30, 
  		   pixel31, pixel32, pixel33, pixel34, pixel35, pixel36, pixel37, pixel38, pixel39, pixel40, 
  		   pixel41, pixel42, pixel43, pixel44, pixel45, pixel46, pixel47, pixel48, pixel49, pixel50, 
  		   pixel51, pixel52, pixel53, pixel54, pixel55, pixel56, pixel57, pixel58, pixel59, pixel60,
  		   pixel61, pixel62, pixel63;
  	   
  	   int pixel_value, pixel_value1, pixel_value2, pixel_value3, pixel_value4, pixel_value5, 
  		   pixel_value6, pixel_value7, pixel_value8, pixel_value9, pixel_value10, pixel_value11,
  		   pixel_value12, pixel_value13, pixel_value14, pixel_value15, pixel_value16, pixel_value17,
  		   pixel_value18, pixel_value19, pixel_value20, pixel_value21, pixel_value22, pixel_value23,
  		   pixel_value24, pixel_value25, pixel_value26, pixel_value27, pixel_value28, pixel_value29,
  		   pixel_value30, pixel_value31, pixel_value32, pixel_value33, pixel_value34, pixel_value35,
  		   pixel_value36, pixel_value37, pixel_value38, pixel_value39, pixel_value40, pixel_value41;
  	   
  	   int pixel_value42, pixel_value43, pixel_value44, pixel_value45, pixel_value46, pixel_value47,
  		   pixel_value48, pixel_value49, pixel_value50, pixel_value51, pixel_value52, pixel_value53;
  	   int pixel_value54, pixel_value55, pixel_value56, pixel_value57, pixel_value58, pixel_value59;
  	   int pixel_value60, pixel_value61, pixel_value62, pixel_value63;
  	   long valor = 0;

  	   // 8x8 high-pass kernel: inner 4x4 block weighted 3, outer ring weighted -1
  	   for (j = 4; j < OjoGrande.alto -4; j +=4){
  	       // The window spans columns i-4..i+3 and rows j-4..j+3, and the loop limits keep it
  	       // inside the image.
  	       for (i = 4; i < OjoGrande.ancho - 4; i +=4)
  	           {
  	    		  
  	    		  pixel = OjoGrande.imagen[(j-2)*OjoGrande.ancho + (i-2)];
  	    		  pixel_value = pixel & 0xFF;
  	    		  
  	    		  pixel1 = OjoGrande.imagen[(j-2)*OjoGrande.ancho + (i-1)];
  	    		  pixel_value1 = pixel1 & 0xFF;

  	    		  pixel2 = OjoGrande.imagen[(j-2)*OjoGrande.ancho + i];
  	    		  pixel_value2 = pixel2 & 0xFF;
  	    		  
  	    		  pixel3 = OjoGrande.imagen[(j-2)*OjoGrande.ancho + (i+1)];
  	    		  pixel_value3 = pixel3 & 0xFF;
  	    		 
  	    		  pixel4 = OjoGrande.imagen[(j-1)*OjoGrande.ancho + (i-2)];
  	    		  pixel_value4 = pixel4 & 0xFF;

  	    		  pixel5 = OjoGrande.imagen[(j-1)*OjoGrande.ancho + (i-1)];
  	    		  pixel_value5 = pixel5 & 0xFF;
  	    		 
  	    		  pixel6 = OjoGrande.imagen[(j-1)*OjoGrande.ancho + i];
  	    		  pixel_value6 = pixel6 & 0xFF;
  	    		  
  	    		  pixel7 = OjoGrande.imagen[(j-1)*OjoGrande.ancho + (i+1)];
  	    		  pixel_value7 = pixel7 & 0xFF;
  	    		  
  	    		  pixel8 = OjoGrande.imagen[j*OjoGrande.ancho + (i-2)];
  	    		  pixel_value8 = pixel8 & 0xFF;

  	    		  pixel9 = OjoGrande.imagen[j*OjoGrande.ancho + (i-1)];
  	    		  pixel_value9 = pixel9 & 0xFF;

  	    		  pixel10 = OjoGrande.imagen[j*OjoGrande.ancho + i];
  	    		  pixel_value10 = pixel10 & 0xFF;

  	    		  pixel11 = OjoGrande.imagen[j*OjoGrande.ancho + (i+1)];
  	    		  pixel_value11 = pixel11 & 0xFF;
  	    		  
  	    		  pixel12 = OjoGrande.imagen[(j+1)*OjoGrande.ancho + (i-2)];
  	    		  pixel_value12 = pixel12 & 0xFF;

  	    		  pixel13 = OjoGrande.imagen[(j+1)*OjoGrande.ancho + (i-1)];
  	    		  pixel_value13 = pixel13 & 0xFF;

  	    		  pixel14 = OjoGrande.imagen[(j+1)*OjoGrande.ancho + i];
  	    		  pixel_value14 = pixel14 & 0xFF;

  	    		  pixel15 = OjoGrande.imagen[(j+1)*OjoGrande.ancho + (i+1)];
  	    		  pixel_value15 = pixel15 & 0xFF;

  	    		  pixel16 = OjoGrande.imagen[(j-4)*OjoGrande.ancho + (i-4)];
  	    		pixel_value16 = pixel16 & 0xFF;
  	    		  
  	    		  pixel17 = OjoGrande.imagen[(j-4)*OjoGrande.ancho + (i-3)];
  	    		  pixel_value17 = pixel17 & 0xFF;
  	    		  
  	    		  pixel18 = OjoGrande.imagen[(j-3)*OjoGrande.ancho + (i-4)];
  	    		  pixel_value18 = pixel18 & 0xFF;

  	    		  pixel19 = OjoGrande.imagen[(j-3)*OjoGrande.ancho + (i-3)];
  	    		  pixel_value19 = pixel19 & 0xFF;
  	    		  
  	    		  pixel20 = OjoGrande.imagen[(j-2)*OjoGrande.ancho + (i-4)];
  	    		  pixel_value20 = pixel20 & 0xFF;

  	    		  pixel21 = OjoGrande.imagen[(j-2)*OjoGrande.ancho + (i-3)];
  	    		  pixel_value21 = pixel21 & 0xFF;

  	    		  pixel22 = OjoGrande.imagen[(j-1)*OjoGrande.ancho + (i-4)];
  	    		  pixel_value22 = pixel22 & 0xFF;
  	    		  
  	    		  pixel23 = OjoGrande.imagen[(j-1)*OjoGrande.ancho + (i-3)];
  	    		  pixel_value23 = pixel23 & 0xFF;
  	    		  
  	    		  pixel24= OjoGrande.imagen[j*OjoGrande.ancho + (i-4)];
  	    		  pixel_value24 = pixel24 & 0xFF;

  	    		  pixel25 = OjoGrande.imagen[j*OjoGrande.ancho + (i-3)];
  	    		  pixel_value25 = pixel25 & 0xFF;
  	    		  
  	    		  pixel26 = OjoGrande.imagen[(j+1)*OjoGrande.ancho + (i-4)];
  	    		  pixel_value26 = pixel26 & 0xFF;

  	    		  pixel27 = OjoGrande.imagen[(j+1)*OjoGrande.ancho + (i-3)];
  	    		  pixel_value27 = pixel27 & 0xFF;
  	    		  
  	    		  pixel28 = OjoGrande.imagen[(j+2)*OjoGrande.ancho + (i-4)];
  	    		  pixel_value28 = pixel28 & 0xFF;
  	    		  
  	    		  pixel29 = OjoGrande.imagen[(j+2)*OjoGrande.ancho + (i-3)];
  	    		  pixel_value29 = pixel29 & 0xFF;
  	    		  
  	    		  pixel30 = OjoGrande.imagen[(j+3)*OjoGrande.ancho + (i-4)];
  	    		  pixel_value30 = pixel30 & 0xFF;
  	    		  
  	    		  pixel31 = OjoGrande.imagen[(j+3)*OjoGrande.ancho + (i-3)];
  	    		  pixel_value31 = pixel31 & 0xFF;
  	    		  
  	    		  pixel32 = OjoGrande.imagen[(j-4)*OjoGrande.ancho + (i+2)];
  	    		  pixel_value32 = pixel32 & 0xFF;

  	    		  pixel33 = OjoGrande.imagen[(j-4)*OjoGrande.ancho + (i+3)];
  	    		  pixel_value33 = pixel33 & 0xFF;

  	    		  pixel34 = OjoGrande.imagen[(j-3)*OjoGrande.ancho + (i+2)];
  	    		  pixel_value34 = pixel34 & 0xFF;

  	    		  pixel35 = OjoGrande.imagen[(j-3)*OjoGrande.ancho + (i+3)];
  	    		  pixel_value35 = pixel35 & 0xFF;

  	    		  pixel36 = OjoGrande.imagen[(j-2)*OjoGrande.ancho + (i+2)];
  	    		  pixel_value36 = pixel36 & 0xFF;
  	    		  
  	    		  pixel37 = OjoGrande.imagen[(j-2)*OjoGrande.ancho + (i+3)];
  	    		  pixel_value37 = pixel37 & 0xFF;
  	    		  
  	    		  pixel38 = OjoGrande.imagen[(j-1)*OjoGrande.ancho + (i+2)];
  	    		  pixel_value38 = pixel38 & 0xFF;
  	    		  
  	    		  pixel39 = OjoGrande.imagen[(j-1)*OjoGrande.ancho + (i+3)];
  	    		  pixel_value39 = pixel39 & 0xFF;
  	    		  
  	    		  pixel40 = OjoGrande.imagen[j*OjoGrande.ancho + (i+2)];
  	    		  pixel_value40 = pixel40 & 0xFF;
  	    		  
  	    		  pixel41 = OjoGrande.imagen[j*OjoGrande.ancho + (i+3)];
  	    		  pixel_value41 = pixel41 & 0xFF;
  	    		  
  	    		  pixel42 = OjoGrande.imagen[(j+1)*OjoGrande.ancho + (i+2)];
  	    		  pixel_value42 = pixel42 & 0xFF;
  	    		  
  	    		  pixel43 = OjoGrande.imagen[(j+1)*OjoGrande.ancho + (i+3)];
  	    		  pixel_value43 = pixel43 & 0xFF;
  	    		  
  	    		  pixel44 = OjoGrande.imagen[(j+2)*OjoGrande.ancho + (i+2)];
  	    		pixel_value44 = pixel44 & 0xFF;
  	    		  
  	    		  pixel45 = OjoGrande.imagen[(j+2)*OjoGrande.ancho + (i+3)];
  	    		pixel_value45 = pixel45 & 0xFF;
  	    		  
  	    		  pixel46 = OjoGrande.imagen[(j+3)*OjoGrande.ancho + (i+2)];
  	    		pixel_value46 = pixel46 & 0xFF;
  	    		  
  	    		  pixel47 = OjoGrande.imagen[(j+3)*OjoGrande.ancho + (i+3)];
  	    		 pixel_value47 = pixel47 & 0xFF;
  	    		  
  	    		  pixel48 = OjoGrande.imagen[(j-4)*OjoGrande.ancho + (i-2)];
  	    		  pixel_value48 = pixel48 & 0xFF;

  	    		  pixel49 = OjoGrande.imagen[(j-4)*OjoGrande.ancho + (i-1)];
  	    		  pixel_value49 = pixel49 & 0xFF;

  	    		  pixel50 = OjoGrande.imagen[(j-4)*OjoGrande.ancho + i];
  	    		  pixel_value50 = pixel50 & 0xFF;

  	    		  pixel51 = OjoGrande.imagen[(j-4)*OjoGrande.ancho + (i+1)];
  	    		  pixel_value51 = pixel51 & 0xFF;
  	    		 
  	    		  pixel52 = OjoGrande.imagen[(j-3)*OjoGrande.ancho + (i-2)];
  	    		  pixel_value52 = pixel52 & 0xFF;
  	    		  
  	    		  pixel53 = OjoGrande.imagen[(j-3)*OjoGrande.ancho + (i-1)];
  	    		  pixel_value53 = pixel53 & 0xFF;
  	    		  
  	    		  pixel54 = OjoGrande.imagen[(j-3)*OjoGrande.ancho + i];
  	    		  pixel_value54 = pixel54 & 0xFF;
  	    		  
  	    		  pixel55 = OjoGrande.imagen[(j-3)*OjoGrande.ancho + (i+1)];
  	    		  pixel_value55 = pixel55 & 0xFF;
  	    		  
  	    		  pixel56= OjoGrande.imagen[(j+2)*OjoGrande.ancho + (i-2)];
  	    		  pixel_value56 = pixel56 & 0xFF;

  	    		  pixel57 = OjoGrande.imagen[(j+2)*OjoGrande.ancho + (i-1)];
  	    		  pixel_value57 = pixel57 & 0xFF;
  	    		  
  	    		  pixel58 = OjoGrande.imagen[(j+2)*OjoGrande.ancho + i];
  	    		  pixel_value58 = pixel58 & 0xFF;
  	    		  
  	    		  pixel59 = OjoGrande.imagen[(j+2)*OjoGrande.ancho + (i+1)];
  	    		  pixel_value59 = pixel59 & 0xFF;
  	    		  
  	    		  pixel60 = OjoGrande.imagen[(j+3)*OjoGrande.ancho + (i-2)];
  	    		  pixel_value60 = pixel60 & 0xFF;
  	    		  
  	    		  pixel61 = OjoGrande.imagen[(j+3)*OjoGrande.ancho + (i-1)];
  	    		  pixel_value61 = pixel61 & 0xFF;
  	    		  
  	    		  pixel62 = OjoGrande.imagen[(j+3)*OjoGrande.ancho + i];
  	    		  pixel_value62 = pixel62 & 0xFF;
  	    		  
  	    		  pixel63 = OjoGrande.imagen[(j+3)*OjoGrande.ancho + (i+1)];
  	    		  pixel_value63 = pixel63 & 0xFF;
  	    		  
  	    		  
  	    		  // A response ranges from -12240 to 12240 (16·255·3 or 48·255), so each square is
  	    		  // under 1.5·10^8 and a long holds the sum easily.
  	    		  valor += Math.pow((pixel_value + pixel_value1 + pixel_value2 + pixel_value3
  	    				  + pixel_value4 + pixel_value5 + pixel_value6 + pixel_value7 + pixel_value8 +pixel_value9 +pixel_value10 + pixel_value11
  	    				  + pixel_value12 + pixel_value13 + pixel_value14 + pixel_value15)*3
  	    				  - (pixel_value16 + pixel_value17 + pixel_value18 + pixel_value19 + pixel_value20 + pixel_value21 
  	    						  + pixel_value22 + pixel_value23 + pixel_value24 + pixel_value25 + pixel_value26 + pixel_value27
  	    						  + pixel_value28 + pixel_value29 + pixel_value30 + pixel_value31 + pixel_value32 
  	    						  + pixel_value33 + pixel_value34 + pixel_value35 + pixel_value36 + pixel_value37 
  	    						  + pixel_value38 + pixel_value39 + pixel_value40 + pixel_value41 + pixel_value42 
  	    						  + pixel_value43 + pixel_value44 + pixel_value45 + pixel_value46 + pixel_value47 
  	    						  + pixel_value48 + pixel_value49 + pixel_value50 + pixel_value51 + pixel_value52 
  	    						  + pixel_value53 + pixel_value54 + pixel_value55 + pixel_value56 + pixel_value57 
  	    						  + pixel_value58 + pixel_value59 + pixel_value60 + pixel_value61 + pixel_value62
  	    						  + pixel_value63),2);
  	    		  
  	       }
  	   }
  	   double sharpness = 100*(Math.pow(valor,2)/(Math.pow(valor,2)+Math.pow(VALOR_FOCUS,2)));
  	   if (sharpness < UMBRAL_SHARPNESS) {
  		   return ERROR_SHARPNESS;
    }
  	    return 0;
 	}
  
   /**
    * Samples the centre row across the left edge of the pupil and of the iris: 20 pixels each,
    * from 10 left of the edge to 9 right of it. A span whose max-minus-min range is under 30
    * fails. The pupil is tested first, so a pupil failure hides an iris failure. For example,
    * values 20..45 across the pupil span give 25 and ERROR_CONTRASTE_PUPILA.
    */
   public int Contrast()
 	{
 		int maximo, minimo;
 		int diferencia_pupila, diferencia_iris;

 		int [] frontera_pupila = new int[FRONTERA_P];
 		int [] frontera_iris = new int[FRONTERA_I];
 		
 		 
 		int k = 0;
 		// A span that would start before its row, as when no pupil was found, fails.
 		if (centroPupilaI - radioPupila - FRONTERA_P / 2 < 0) return ERROR_CONTRASTE_PUPILA;
 		if (centroIrisI - radioIris - FRONTERA_I / 2 < 0) return ERROR_CONTRASTE_IRIS;
 		for (int i = centroPupilaI - radioPupila - FRONTERA_P / 2; i < centroPupilaI - radioPupila + FRONTERA_P / 2; i++) {
 			byte pixel = OjoGrande.imagen[centroPupilaJ*OjoGrande.ancho + i];
 			int pixel_value = pixel & 0xFF;
 			frontera_pupila[k] = pixel_value ;
 			k++;
 		}
 		
 		k = 0;
 		for (int i = centroIrisI - radioIris - FRONTERA_I / 2; i < centroIrisI - radioIris + FRONTERA_I / 2; i++) {
 			byte pixel = OjoGrande.imagen[centroIrisJ*OjoGrande.ancho + i];
 			int pixel_value = pixel & 0xFF;
 			frontera_iris[k] = pixel_value;
 			k++;
 		}
 		
 		maximo = frontera_pupila[0];
 		minimo = frontera_pupila[0];
 		for (int i = 0; i < FRONTERA_P; i++) {
 			if (frontera_pupila[i] >maximo) maximo = frontera_pupila[i];
 			if (frontera_pupila[i] < minimo ) minimo = frontera_pupila[i];
 		}
 		diferencia_pupila = maximo - minimo;

 		maximo = frontera_iris[0];
 		minimo = frontera_iris[0];
 		for (int i = 0; i < FRONTERA_I; i++) {
 			if (frontera_iris[i] > maximo) maximo = frontera_iris[i];
 			if (frontera_iris[i] < minimo) minimo = frontera_iris[i];
 		}
 		diferencia_iris = maximo - minimo;

 		if (diferencia_pupila < UMBRAL_DIF_P) 
 			return  ERROR_CONTRASTE_PUPILA;
 		else if (diferencia_iris < UMBRAL_DIF_I)
 			return  ERROR_CONTRASTE_IRIS;
 		else return  0;
 	}
 	
 
 /**
  * Fails when the full image's gray levels span fewer than 128 values; for example, darkest 40 and
  * brightest 160 give 120 and fail.
  */
 public int Gray_Scale_Density()
	{
		
		Histograma_Imagen();
		
		if ((max_histograma_g-min_histograma_g) < UMBRAL_DENSIDAD){
		return ERROR_GRAY_SCALE;
		}else{
		return 0;
		}
	}
		
	/**
	 * Recomputes the min and max over OjoGrande into the _g fields; the histogram array here is
	 * local.
	 */
	void Histograma_Imagen() {	
		int []histograma_g = new int[256];
		max_histograma_g = 0;
		min_histograma_g = 255;
		
		for (int x = 0; x < OjoGrande.ancho; x++)	{
			for (int y = 0; y < OjoGrande.alto; y++)	{
				byte pixel = OjoGrande.imagen[OjoGrande.ancho*y + x];
		        int pixel_value = pixel & 0xFF;
				if (pixel_value > max_histograma_g) max_histograma_g = pixel_value;
		        if (pixel_value < min_histograma_g) min_histograma_g = pixel_value;
		        histograma_g[pixel_value]++;
	      }
	   }
	}
	
	/**
	 * Checks that the iris circle leaves enough room on each side, in the order left, right, top,
	 * bottom, and returns the first failure. For example, radius 100 needs margins over 60 left
	 * and right and over 40 top and bottom; a centre at column 150 leaves 50 on the left and
	 * fails.
	 */
	public int Image_Scale()
	{
		float dist_h_izq, dist_v_arriba, dist_h_dcha, dist_v_abajo;
		
		dist_h_izq = (float) (centroIrisI - radioIris);
		
		dist_v_arriba = (float) (centroIrisJ - radioIris);
		
		dist_h_dcha = (float) (OjoGrande.ancho - (centroIrisI + radioIris));
		
		dist_v_abajo = (float) (OjoGrande.alto - (centroIrisJ + radioIris));
		
		if (dist_h_izq <= ((float) (radioIris * DIST_H))){
			return  ERROR_IMAGE_SCALE_H_LEFT;
		}
		else if (dist_h_dcha <= ((float) (radioIris * (DIST_H)))) {
			return  ERROR_IMAGE_SCALE_H_RIGHT;
		}
		else if (dist_v_arriba <= ((float) (radioIris * (DIST_V)))) {
			return  ERROR_IMAGE_SCALE_V_UP;
		}
		else if (dist_v_abajo <= ((float) (radioIris * (DIST_V)))) {
			return  ERROR_IMAGE_SCALE_V_DOWN;
		}
		return 0;
	}
	
	/**
	 * Fails when the diameter is below UMBRAL_IRIS_MIN, so a zero radius from a failed search
	 * fails too.
	 */
	public int Iris_Size()
	{

		if ((2*radioIris) < UMBRAL_IRIS_MIN) {
			
			return  ERROR_IRIS_SIZE;
		}
		
		return 0;
	}
	/**
	 * A zero iris radius counts as ratio 1 and fails. Radii 35 and 50 give 0.7, which also fails.
	 */
	public int Pupil_Iris_Ratio()
	{
		float ratio_iris;
		if (radioIris != 0) {
			ratio_iris = ((float)(2*radioPupila) / (float)(2*radioIris));
		}
		else{
			ratio_iris = 1;
		}		
		if (ratio_iris > UMBRAL_RATIO_IRIS){
			return  ERROR_PUPIL_IRIS_RATIO;
		}
		return 0;
	}
	
	/**
	 * Euclidean distance between the two centres in full-size pixels. For example, offsets 12 and
	 * 10 give about 15.6, just over 15.5, so it fails.
	 */
	public int Eccentric()
	{
		return ((float) Math.sqrt(Math.pow(centroPupilaI - centroIrisI,2)+Math.pow(centroPupilaJ - centroIrisJ,2)) > UMBRAL_DIST_CENTROS)?  ERROR_CENTER_DIST: 0;
	}	
	
	void SWAP(float[] data, int a, int b) {
		float dum;
		dum=data[a]; 
		data[a]=data[b]; 
		data[b]=dum;
	}

	/**
	 * In-place radix-2 complex FFT on nn points stored as interleaved real and imaginary floats
	 * (2·nn entries); nn must be a power of two. Indices count from 1, hence the -1 offsets. The
	 * first loop puts the data in bit-reversed order. The second combines blocks of doubling size
	 * and updates the twiddle factor with the recurrence wpr = -2·sin²(θ/2), wpi = sin θ instead
	 * of calling sin and cos at each step. isign 1 uses exp(+iθ), and the output is not divided by
	 * nn.
	 */
	void FFT(float[] data, long nn, int isign)
	{
	  long n,i,j,m,istep,mmax;
	  double wr,wi,wpr,wpi;
	    
	  n = nn << 1;
	  j=1;
	  for ( i = 1; i < n; i += 2 )
	    {
	    if ( j > i )
	      {
	      SWAP ( data, (int) j - 1, (int)i - 1 );
	      SWAP ( data, (int)j, (int) i );
	      }

	    m = nn;

	    while ( (int)m >= 2 && j > m )     
	      {          
	      j -= m;
	      m >>= 1;
	      }

	    j += m;
	    }
	    
	  mmax = 2;

	  while ( n > mmax )
	    {
	    istep = mmax << 1;

	    double theta=isign*(6.28318530717959/mmax);
	    double wtemp=Math.sin(0.5*theta);
	    wpr=-2.0*wtemp*wtemp;
	    wpi=Math.sin(theta);


	    wr = 1.0;
	    wi = 0.0;

	    for ( m = 1; m < mmax; m += 2 )
	      {
	      for ( i = m; i <= n; i += istep )
	        {
	        j =i + mmax;

	        float tempr =(float) (wr * data [ (int)j - 1 ] - wi * data[ (int)j ]);
	        float tempi=(float) (wr * data [ (int)j ] + wi * data[ (int)j - 1 ]);


	        data[ (int)j - 1 ] = data[ (int)i - 1 ] - tempr;
	        data[ (int)j ] = data[ (int)i ] - tempi;
	        data[ (int)i - 1 ] += tempr;
	        data[ (int)i ] += tempi;
         }

	      wtemp = wr;
	      wr += wr * wpr - wi * wpi;
	      wi += wi * wpr + wtemp * wpi;
	      }

	    mmax = istep;
	    }
	}

	/**
	 * Unwraps the iris into 256 angles by 256 radii from the pupil centre and stretches the
	 * intensities the same way normalizarIris does. It then takes a 256-point FFT along the angle
	 * for each radius and sums the squared magnitudes. Because the transform is unscaled, that sum
	 * equals 256 times the sum of squared normalized samples, up to rounding. Returns
	 * ERROR_FRAUDE_FFT when the energy exceeds UMBRAL_FRAUDE_FFT.
	 */
	public int Fraude_FFT()
	{

		   int deltaRadio;
		   float incRadio;
		   int []ANGULO = new int[256];
		   double []ang = new double[256];
		   int j, i, x, y;
		   int intensidadMax, intensidadMin;
		   int color, diferencia, factor;
		  
		    int ptos_fft, cont;
		    double energia;
		    
		    ANGULO[0]=180;
		 
		    intensidadMax = 0;
		    intensidadMin = 255;
		 
		    
		    deltaRadio = radioIris - radioPupila;
		    incRadio = (float) deltaRadio / (float) 256;
		    
		    double[][] iris_completo_cartesianas = new double[256][256];
		    for (i = 0; i < 256; i++) {
		      // Same whole-degree truncation as normalizarIris: i*360/256, so successive columns
		      // step by 1 or 2 degrees.
		      ang[i] =  (-ANGULO[0] + i * 2 * ANGULO[0] / 256) * 0.0174532925199432957692;
		      for (j = 0; j < 256; j++) {
		    	  x = (int) (centroPupilaI + ((j * incRadio) + radioPupila) * Math.cos(ang[i]));
		    	  y = (int) (centroPupilaJ + ((j * incRadio) + radioPupila) * Math.sin(ang[i]));
		    	  byte pixel = OjoGrande.imagen[OjoGrande.ancho*y + x];
			   	int pixel_value = pixel & 0xFF;
		        iris_completo_cartesianas[i][j] = (double) pixel_value;
			   	color = (int)iris_completo_cartesianas[i][j];
			   	if (color > intensidadMax) intensidadMax = color;
			   	if (color < intensidadMin) intensidadMin = color;
			  }
		    }
 
		    diferencia = intensidadMax - intensidadMin;
		    if (diferencia > 0) {
		    factor = (255 / diferencia );
		    for (i = 0; i < 256; i++){
		    for (j = 0; j < 256; j++) {
		       iris_completo_cartesianas[i][j] = (iris_completo_cartesianas[i][j] - intensidadMin) * factor;
		       iris_completo_cartesianas[i][j] = iris_completo_cartesianas[i][j] / 255;
		     }
		    }
		    }
		    
		    // FFT of each column; real and imaginary parts are interleaved
		    ptos_fft = 256;
		    float[][] iris_completo_fft = new float[512][256];
		    float[] fft_fila = new float[512];
		    for (cont=0;cont<256;cont++)
		    {
		    	for (i=0; i<256; i++)
		    		{
		    			// Packs the angle samples for one radius as real parts with zero imaginary
		    			// parts. After the transform, entries 2k and 2k+1 hold frequency k.
		    			fft_fila[2*i]=(float) iris_completo_cartesianas[i][cont];
		    			fft_fila[2*i+1]=0;
		    		}
		    	
		    	FFT(fft_fila,ptos_fft,1);

		    	for (i=0; i<512; i++)
		    			iris_completo_fft[i][cont]=fft_fila[i];
		    }


		    float[][] modulo_fft = new float[256][256];
		    for (x = 0; x < 256; x++) {
		    	for (y = 0; y < 256; y++) {
		    	modulo_fft[x][y] = (float)Math.sqrt(Math.pow(iris_completo_fft[x*2][y], 2.0) +Math.pow(iris_completo_fft[x*2+1][y], 2.0));
		    	}
		    }

		    energia=0.0;
		    for (x=0; x<256; x++) {
		       	for (y=0; y<256; y++) {
		       		energia+=Math.pow(modulo_fft[x][y],2);
		  	}
		    }

		    if (energia > UMBRAL_FRAUDE_FFT) {	    
		    	return ERROR_FRAUDE_FFT;
		    	}
		    
		    return 0;
	}
	
	    /**
	     * Gray image holder: row-major bytes, one per pixel, with width ancho and height alto.
	     * OjoGrande is the full-size image that every full-resolution step indexes as
	     * ancho*row+column.
	     */
	    public class 
	    OjoG{
	    	  public int ancho;
	    	  public int alto;
	    	  public byte[] imagen;
	    	  }
	    OjoG OjoGrande = new OjoG();
	    OjoG OjoGrandeaux = new OjoG();

	    /**
	     * Same layout for the downscaled image that Resize writes and the candidate, contour and
	     * eyelid searches read.
	     */
	    public class 
	    OjoP{
	    	  public int ancho;
	    	  public int alto;
	    	  public byte[] imagen;
	    	  }
	   
	    public class 
	    OjoS{
	    	  public int ancho;
	    	  public int alto;
	    	  public byte[] imagen;
	    	  } 
	    
	    /**
	     * Inclusive bounds of a dark candidate box on the small image, plus the local threshold
	     * that crearCandidato found for it.
	     */
	    public class 
	    CandidatosStruct{
	    	  public int izquierda;
	    	  public int arriba;
	    	  public int derecha;
	    	  public int abajo;
	    	  public int limiteNegro;
	    	  }
	    
	    }
