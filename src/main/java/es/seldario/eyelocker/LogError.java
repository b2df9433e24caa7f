/*
 * Shows which image quality checks failed for a capture. onCreate runs four steps in a fixed
 * order: bind the TextViews, read the "ArrayErrores" byte array and the "contError" count from the
 * extras, unpack the bytes into one int flag per check, then show and colour red the label of each
 * failed check. Each step uses fields set by the step before it, so reordering them breaks the
 * screen.
 */
package es.seldario.eyelocker;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class LogError extends Activity {
	
	
	/**
	 * One view per check plus the failure counter; a check's view is changed only when its flag is
	 * 1, otherwise it stays as the layout defines it.
	 */
	TextView tvErrSharp,tvErrScalHL,tvErrScalHR,tvErrScalVU,tvErrScalVD,
			tvErrContrPup,tvErrContrIris,tvErrGrayScale,tvErrIrisSize,
			tvErrRatio,tvErrDistCentros,tvNumFallos,tvErrFraude;
	
	/**
	 * Expected to hold at least 12 bytes, one flag per check, in the order DecodificarArray reads
	 * them.
	 */
	byte[] ArrayErrores=null;
	int contError=0;

	/**
	 * The initial 0 is always replaced by byte 11 in DecodificarArray.
	 */
	int error_Fraude=0;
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features have to be requested before setContentView adds content, or Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.logerror);
		
		// Views must be bound and the array read before decoding and display use them.
		initialize_android();
		getdataError();
		DecodificarArray();
		GestionarView();
	}

	

	/**
	 * Bytes 0 to 10 map to the image checks and byte 11 to the fraud flag. An array shorter than
	 * 12 bytes throws ArrayIndexOutOfBoundsException here.
	 */
	private void DecodificarArray() {
		
		error_Sharpness=ArrayErrores[0];
		error_Image_Scale_H_Left=ArrayErrores[1];
		error_Image_Scale_H_Right=ArrayErrores[2];
		error_Image_Scale_V_Up=ArrayErrores[3];
		error_Image_Scale_V_Down=ArrayErrores[4];
		error_Contrast_Pupila=ArrayErrores[5];
		error_Contrast_Iris=ArrayErrores[6];
		error_Gray_Scale_Density=ArrayErrores[7];
		error_Pupil_Iris_Ratio=ArrayErrores[8];
		error_Iris_Size=ArrayErrores[9];
		error_Eccentric=ArrayErrores[10];
		error_Fraude=ArrayErrores[11];
	}



	/**
	 * With contError 3 the counter reads the Num_fallos text followed by " 3". A flag counts as
	 * failed only when it equals exactly 1, so a byte of 0 or 2 leaves that view untouched.
	 */
	private void GestionarView() {
		
		tvNumFallos.setText(getString(R.string.Num_fallos)+" "+contError);
		
		
		if (error_Sharpness==1)
		{
			tvErrSharp.setText(R.string.Cal_sharp);
			tvErrSharp.setTextColor(Color.RED);
		}
		
		if (error_Image_Scale_H_Left==1)
		{
			tvErrScalHL.setText(R.string.Cal_Scale_H_Left);
			tvErrScalHL.setTextColor(Color.RED);
		}
		
		if (error_Image_Scale_H_Right==1)
		{
			tvErrScalHR.setText(R.string.Cal_Scale_H_Right);
			tvErrScalHR.setTextColor(Color.RED);
		}
		
		if (error_Image_Scale_V_Up==1)
		{
			tvErrScalVU.setText(R.string.Cal_Scale_V_Up);
			tvErrScalVU.setTextColor(Color.RED);
		}
		
		if (error_Image_Scale_V_Down==1)
		{
			tvErrScalVD.setText(R.string.Cal_Scale_V_Down);
			tvErrScalVD.setTextColor(Color.RED);
		}
		
		if (error_Contrast_Pupila==1)
		{
			tvErrContrPup.setText(R.string.Cal_Contrast_Pupila);
			tvErrContrPup.setTextColor(Color.RED);
		}
		
		if (error_Contrast_Iris==1)
		{
			tvErrContrIris.setText(R.string.Cal_Contrast_Iris);
			tvErrContrIris.setTextColor(Color.RED);
		}
		
		if (error_Gray_Scale_Density==1)
		{
			tvErrGrayScale.setText(R.string.Cal_Gray_Scale_Density);
			tvErrGrayScale.setTextColor(Color.RED);
		}
		
		if (error_Pupil_Iris_Ratio==1)
		{
			tvErrRatio.setText(R.string.Cal_Pupil_Iris_Ratio);
			tvErrRatio.setTextColor(Color.RED);
		}
		
		if (error_Iris_Size==1)
		{
			tvErrIrisSize.setText(R.string.Cal_Iris_Size);
			tvErrIrisSize.setTextColor(Color.RED);
		}
		
		if (error_Eccentric==1)
		{
			tvErrDistCentros.setText(R.string.Cal_Eccentric);
			tvErrDistCentros.setTextColor(Color.RED);
		}
		
		if (error_Fraude==1)
		{
			tvErrFraude.setText(R.string.Cal_Fraude);
			tvErrFraude.setTextColor(Color.RED);
		}
	}



	private void getdataError() {
		
		Bundle gotBasket=getIntent().getExtras();
		// The sender has to put both "ArrayErrores" and "contError" in the extras.
		ArrayErrores=gotBasket.getByteArray("ArrayErrores");
		contError=gotBasket.getInt("contError");
		
	}



	private void initialize_android() {
		
		tvNumFallos=(TextView)findViewById(R.id.tvNumFallos);
		
		tvErrSharp=(TextView)findViewById(R.id.tvErrSharp);
		tvErrScalHL=(TextView)findViewById(R.id.tvErrScalHL);
		tvErrScalHR=(TextView)findViewById(R.id.tvErrScalHR);
		tvErrScalVU=(TextView)findViewById(R.id.tvErrScalVU);
		tvErrScalVD=(TextView)findViewById(R.id.tvErrScalVD);
		tvErrContrPup=(TextView)findViewById(R.id.tvErrContrPup);
		tvErrContrIris=(TextView)findViewById(R.id.tvErrContrIris);
		tvErrGrayScale=(TextView)findViewById(R.id.tvErrGrayScale);
		tvErrIrisSize=(TextView)findViewById(R.id.tvErrIrisSize);
		tvErrRatio=(TextView)findViewById(R.id.tvErrRatio);
		tvErrDistCentros=(TextView)findViewById(R.id.tvErrDistCentros);
		tvErrFraude=(TextView)findViewById(R.id.tvErrFraude);
	}

}
