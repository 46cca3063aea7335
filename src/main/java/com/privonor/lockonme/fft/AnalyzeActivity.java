package com.privonor.lockonme.fft;

import dsp.FftProcessor;
import dsp.GoertzelFilter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.server.CoordinateConverter;
import app.server.ServerResponse;
import app.server.TargetServerClient;

import androidx.core.content.ContextCompat;

import com.privonor.lockonme.R;
import com.privonor.lockonme.activities.BaseActivity;
import com.privonor.lockonme.activities.ExternalTargetsActivity;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import dtmf.DtmfCharCodec;
import dtmf.DtmfToneCodec;
import dtmf.ToneException;

/**
 * Shows the FFT of the recorded audio and generates or detects DTMF tones.
 *
 */
public class AnalyzeActivity extends BaseActivity implements AnalyzeView.PlotListener {
	
	// BASIC INSTANCE VARIABLES
    private AnalyzeView plotView; // responsible for drawing the audio spectrum plot
    
    private static float buttonVolume;
    private static float errorVolume;
    private static float bubbleVolume;
    private static boolean activityVisible = false;
    
	// DTMF VARIABLES
	
    private static int stoneSoundId;
	private static int rolloverSoundId;
	private static int bubbleSoundId;
	private static int mode; // 1 = encoding, otherwise decoding
	private static int submode; // relevant if mode is 1; 1 = encode position, otherwise encode target
	private static int decodeState; // 1 = a position was detected, 2 = a target was detected
	
    private String activityClassName;
    private AudioManager audioManager;
    int toneOnMs = 95; // length in milliseconds of each DTMF tone generated
    int toneOffMs = 150; // length in mS of silence between each two DTMF tones
    
    private static double latitude;
    private static double longitude;
    private static String latText;
    private static String lonText;
    private static String targetId;
    private static String trackingCode;
    
    private RelativeLayout dtmfLayout;
    private Button generateButton;
    private Button detectButton;
    private TextView purposeField;
    private TextView detailsFieldA;
    private TextView detailsFieldB;
    
    // audio detection
    
    private RecordingThread detectionThread;

    // audio sample rates to try, in order
    private static final int[] sampleRates = { 8000, 11025, 22050, 22050, 44100 };
	private final int timeoutMs = 7000;
	private int detectionRetries = 2;
	
	private final double lowFreq = 697;
	private final double highFreq = 1209;
    private final int fftSize = 2048;
    private final int bufferSize = fftSize;
    private final int sampleRate = 8000;
    private int detectSampleRate = sampleRate;
    
    private boolean rawPlot = false;
    private boolean useGoertzel = false; // use Goertzel algorithm instead of FFT
    
    // touch control state
    private boolean touchPlotMode = true; // single-touch mode; otherwise the plot can be dragged and pinched
    private float scaleAtStart;
    
    private boolean pendingDetectionShow = false;
    private boolean firstFrame = true;
    private boolean toneFound = false;
    
    private String decodedText = "";
    
    public AnalyzeActivity() {
    	// Set initial touch state.
        isDragging = false;
        // Float.MIN_VALUE marks "no anchor yet" for the drag logic in handleMultiTouch.
        lastTouchX = Float.MIN_VALUE;
    }

	/**
	 * plays the "Cancel Sound" upon the user clicking to dismiss a dialog
	 * @param dialog the dialog to dismiss
	 * @param button the button with which the dialog was dismissed
	 */
	private static void playCancelSound(DialogInterface dialog, int button) {
	    	
	    BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1);
        dialog.cancel();

	}	
	
	/**
	 * shows the DTMF instructions dialog
	 * @param view the view with which this method is associated
	 */
	private void showInstructions (View view) {
			
		// Play "bubble" button sound.
		BaseActivity.soundPool.play(bubbleSoundId, bubbleVolume, bubbleVolume, 1, 0, 1);
		
		// Set alert dialog with DTMF instructions.
        AlertDialog alertInst;

        AlertDialog.Builder builderInst = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builderInst.setTitle(R.string.dtmf_instructions_dialog_title)
        .setMessage(Html.fromHtml(getResources().getString(R.string.dtmf_instructions_dialog_text)))
	    .setCancelable(true)
	    .setNeutralButton(R.string.close, (dialog, whichButton) -> playCancelSound(dialog, whichButton));
	    
	    alertInst = builderInst.create();
		alertInst.show();
		
		// Enable clickable hyperlink in dialog message.
		TextView tv = alertInst.findViewById(android.R.id.message);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
    }

	/**
	 * used to dismiss a dialog; in this case plays Cancel sound on dismiss
	 * @param dialog the dialog to dismiss
	 * @param button the button with which the dialog was dismissed
	 */
	private static void dismissErrorDialog(DialogInterface dialog, int button) {

    	// Play "Cancel Dialog" sound.
    	BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1);
    	dialog.dismiss();
	
	}
	
	/**
	 * disables the "Generate DTMF Tones" button
	 * called as part of generating DTMF tones
	 */
	private void disableGenerateButton(){
		
    	generateButton.setEnabled(false);
    	
    	// set generate button appearance as disabled
    	generateButton.setTextColor(getResources().getColor(R.color.button_text_idle));
    	generateButton.setTypeface(null, Typeface.BOLD_ITALIC);
		
	}

	/**
	 * generates a DTMF tone
	 */
	private void generateDtmfTone(){

		// disable the Generate button while the tones play
		runOnUiThread(this::disableGenerateButton);

		StringBuilder message = new StringBuilder(); // to hold effective message for encoding
		// format for a position: *<latitude>C<longitude>C#
		// format for a target with ID and Tracking Code: *<ID>C<code>B# (a 'D' before a repeated digit)

		boolean failure = false;
		
		// Message grammar: a position is *lat C lon C#, and a target is *ID-pairs C code-pairs B#.
		// processDtmf relies on these exact markers.
		message.append('*'); // to mark the beginning of the message
		
		if(submode != 1){ // for a target ID and tracking code
			
			for (int i = 0; i < targetId.length(); i++) { // first, the Target ID
				
				// Each ID character is turned into two DTMF digits. An unencodable character stops
				// the loop and sets failure, but the remaining parts are still appended.
				char[] digits = DtmfCharCodec.encode(targetId.toUpperCase().charAt(i));
				if (digits == null) { // if incorrect character in the Target ID
					failure = true;
					break;
				}
				else { // collect DTMF characters
					// a pair's two digits differ; a tone that repeats the one before is sent after a
					// 'D', as in a position, so the receiver does not take it for one held tone
					if (digits[0] == message.charAt(message.length()-1)) message.append('D');
					message.append(digits[0]);
					message.append(digits[1]);
				}
			}
			message.append('C'); // mark with the 'C' to indicate the end of the Target ID						
				
			for (int i = 0; i < trackingCode.length(); i++) { // second, the Tracking Code

				char[] digits = DtmfCharCodec.encode(trackingCode.toUpperCase().charAt(i));
				if (digits == null) { // if incorrect character in the Tracking Code
					failure = true;
					break;
				}
				else {
					if (digits[0] == message.charAt(message.length()-1)) message.append('D');
					message.append(digits[0]);
					message.append(digits[1]);
				}
			}
			
			// end with 'B' to mark a target request, then the end-of-message '#'
			
			message.append('B');
			message.append('#');
			
		}
		
		else{ // for encoding a position
			
			for (int i = 0; i < latText.length(); i++) { // first, the latitude
				
				if (latText.charAt(i) == '-')
				{
					message.append('A');
				}
				else if(latText.charAt(i) == '.'){
					message.append('B');
				}
				else{
					message.append(latText.charAt(i));
				}
				
				// in encoding a position, need to add the 'D' buffer for every character
				message.append('D');
				
			}
			message.append('C');
			
			for (int i = 0; i < lonText.length(); i++) { // second, the longitude
				
				// In the longitude the 'D' comes before each character, so the 'C' separator is
				// directly followed by a 'D'. The decoder needs this so that each kept character
				// follows a 'D'.
				if (lonText.charAt(i) == '-')
				{
					message.append('D');
					message.append('A');
				}
				else{
					char digit = lonText.charAt(i);
					message.append('D');
					if(digit == '.'){
						message.append('B');
					}
					else{
						message.append(lonText.charAt(i));
					}
				}

			}
			message.append('C');
			// add the end-of-message '#'
			message.append('#');

		}
		
		if (failure) { // alert the user who is trying to encode an DTMF tone with incorrect characters
			
			showDialogOnUi(Html.fromHtml(getResources().getString(R.string.targetdetails_no_DTMF)), this);
			
		} else { // encode DTMF tone
    		
        	char[] charMessage = new char[message.length()];
        	message.getChars(0, message.length(), charMessage, 0);
        	
        	try {

            	// The static duration is set before the instance is built, so every tone lasts
            	// toneOnMs.
            	DtmfToneCodec.setToneDuration(toneOnMs);
				// generate the tones at 44100 Hz
				DtmfToneCodec dtmfCode = new DtmfToneCodec(charMessage, 44100, toneOnMs, toneOffMs);
				if(dtmfCode.canPlay())
				{
					dtmfCode.play(); // play the DTMF tone

				}
				
			} catch (ToneException e) {
				
				e.printStackTrace();
				showDialogOnUi(Html.fromHtml(getResources().getString(R.string.targetdetails_no_DTMF)), this);
			}
    		
		}
		
		// wait roughly as long as the tones take to play
		long toneMs = message.length()*1000/6;
		try {
			Thread.sleep(toneMs);
		} catch (InterruptedException ignored) {
		}	
    	
    	// re-enable the Generate button
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    	    	
    			generateButton.setEnabled(true);
    	    	
    			// reset generate button appearance as active
    			generateButton.setTextColor(getResources().getColor(R.color.button_color_theme2));
    			generateButton.setTypeface(null, Typeface.BOLD);
    	    	
    		}
    	});
		
	}
	
	/**
	 * called when the user presses the "Generate DTMF Tones" button
	 * @param view the view with which this method is associated
	 */
	private void onGenerateClicked(View view) {
		
	    	audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			
	    	if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0){
	    		
		    	// The volume is turned off; display warning dialog box to user.
		    	AlertDialog.Builder builder = 
		    			new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		    	
		    	builder.setIcon(android.R.drawable.ic_dialog_alert)
		    	
		    	.setMessage(getResources().getString(R.string.volume_muted_DTMF_error))
		    	.setCancelable(false)
		    	    .setNeutralButton(R.string.close,
		    	    		(dialog, whichButton) -> dismissErrorDialog(dialog, whichButton)
		    	    	)
		    	    	;
		    	builder.create().show();
	    		
	    	}
	    	
	    	else{ // proceed with DTMF tone generation
	        	
	        	// Playback and the sleep block, so they run off the UI thread. generateDtmfTone
	        	// posts its button changes back through runOnUiThread.
	        	new Thread(AnalyzeActivity.this::generateDtmfTone).start();
	    	
	    	}
	    	
	    }
	
	private void onDetectClicked (View view){
		pendingDetectionShow = true;
	}

	private static void onInstructionsOk(DialogInterface dialog, int button) {
		
    	// Play "Cancel Dialog" sound.
    	BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1);
		dialog.cancel();
	 
	}

	private static void saveInstructionsPref(CompoundButton button, boolean ticked) {
		
    	// Adjust preferences based on user input.
    	BaseActivity.prefs.edit().putBoolean("DTMF_INSTRUCTIONS", ticked).apply();

	}

	private static void onInstructionsCancel(DialogInterface dialog) {
		
	// Do nothing
	
	}

	/**
	 * used to dismiss an Error dialog
	 * @param dialog the dialog to dismiss
	 * @param button the button with which the dialog was dismissed
	 */
	private static void dismissDialog(DialogInterface dialog, int button) {
    	
    	// Play "Cancel Dialog" sound.
    	BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1);
		dialog.dismiss();

	}
		
	/**
	 * called when the host device cannot connect to the server while processing the DTMF tones
	 * @param messageCode the error code to show
	 */
	private void showConnectionError(int messageCode) {
		
		AlertDialog.Builder builderFail = new AlertDialog.Builder(this);        								
		builderFail.setIcon(android.R.drawable.ic_dialog_alert);
    	CharSequence msg = Html.fromHtml(getResources().getString(R.string.pb_server_connection) + "Error code: 5/" + messageCode);
        builderFail.setMessage(msg)
        	    .setCancelable(true)
        	    .setNeutralButton(R.string.ok,
            			(dialog, whichButton) -> dismissDialog(dialog, whichButton)
        	    	);
        builderFail.create();
        builderFail.show();
		
		// Play Error sound as associated with alert dialog.
		BaseActivity.soundPool.play(rolloverSoundId, errorVolume, errorVolume, 1, 0, 1);
		
	}
	
	/**
	 * called if the user presses the NO button when asked if they would like to make the target set based on the DTMF tones provided the default for future sessions
	 * @param dialog the dialog to dismiss
	 * @param button the button with which the dialog was dismissed
	 */
	private void onNoClicked(DialogInterface dialog, int button) {
    	
		// Play "Cancel Dialog" sound.
		BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1);
	    dialog.cancel();
	    startActivity(new Intent(this, ExternalTargetsActivity.class));
	    finish();
		
	}
	
	/**
	 * called if the user presses the YES button when asked if they would like to make the target set based on the DTMF tones provided the default for future sessions
	 * @param targetIDnew the target ID
	 * @param targetCodenew the target's tracking code
	 * @param dialog the dialog to dismiss
	 * @param button the button with which the dialog was dismissed
	 */
	private void onYesPreferredTarget(String targetIDnew, String targetCodenew, DialogInterface dialog, int button) {
    	
		// Play "Cancel Dialog" sound.
		BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1);
    	
    	// If so, indicate preferred target was provided in case future session.
    	BaseActivity.prefs.edit().putBoolean("PREFILL_PREFERRED_TARGET", true).apply();
    	// Set preferred ID as given.
    	BaseActivity.prefs.edit().putString("PREFERRED_TARGET_ID", targetIDnew).apply();
    	// Set preferred code as given.
    	BaseActivity.prefs.edit().putString("PREFERRED_TARGET_TRACKING_CODE", targetCodenew).apply();
	
		dialog.cancel();
	    startActivity(new Intent(this, ExternalTargetsActivity.class));
	    finish();
		
	}

	/**
	 * shows a "Target Locked On" confirmation along with a popup asking the user if they would like to set the target as preferred
	 * @param targetIDnew the valid target ID identified from the DTMF tones
	 * @param targetCodenew the valid tracking code identified from the DTMF tones
	 */
	private void showTargetConfirm(String targetIDnew, String targetCodenew){
			
		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_DARK);
	
		CharSequence message;
    	message = Html.fromHtml(getResources().getString(R.string.lockedon_target_DTMF1)
    	+ "&nbsp; <b>" + targetIDnew + "</b>"
		+ "<br/>" + getResources().getString(R.string.trackingcode)
	    + "&nbsp; <b>" + targetCodenew + "</b>"
	    + "<br/>");
        
    	builder.setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(message)
    	.setCancelable(false)
    	.setNeutralButton(R.string.no,
        		(dialog, whichButton) -> onNoClicked(dialog, whichButton)
        	)
    	.setNegativeButton(R.string.yes,
        		(dialog, whichButton) -> onYesPreferredTarget(targetIDnew, targetCodenew, dialog, whichButton)	
        	);
    	builder.create();
    	builder.show();
	    
	    // Play Error sound with alert.
	    BaseActivity.soundPool.play(rolloverSoundId, errorVolume, errorVolume, 1, 0, 1);
 
	}

    private float lastTouchX;
    private boolean isDragging;
    
    private void handleSingleTouch(MotionEvent event) {

    	// A single finger touching the plot refreshes the labels.
    	
    	if (event.getPointerCount() == 1 && plotView.containsPoint(event.getX(), event.getY())) {
	        refreshPlot();    				

        }
    }
    
    /**
     * decodes the detected DTMF text as a position or a target
     * @param text the detected DTMF characters
     * @return true if the activity should return to its caller
     */
    private boolean processDtmf(String text){
      	
      	if (text.equals("")){ // if no DTMF signals detected

    		// add failure message
    		showDialogOnUi(Html.fromHtml(getResources().getString(R.string.blank_dtmf)), this);
    		return false;
    
    	}
      		
      	if (decodeState == 1){ // a position was detected
      		
      		if (!text.startsWith("*") || !text.endsWith("#")){ // missing start or end marker
      			
      			showDialogOnUi(Html.fromHtml(getResources().getString(R.string.invalid_dtmf)), this);
      			return false;
      			
      		}
      		
			// Every leading '*' and trailing '#' is stripped, because the detector can record one
			// tone across several frames.
			while (text.startsWith("*")){
      			
      			text = text.substring(1);
      			
      		}
			
			while (text.endsWith("#")){
				text = text.substring(0,text.length()-1);
			}
			
			// For a position, trailing 'C's are dropped too. The 'C' that separates latitude from
			// longitude stays in the text.
			if (text.endsWith("C")){ // a position ends with 'C'
				
				while (text.endsWith("C")){
					text = text.substring(0, text.length()-1);
				}
				
	      		/// Remove duplicate characters and the 'D' separators
				
				String newText = "";
				for (int i = 0; i < text.length(); i++){
					
					if (i == 0) {
						newText = newText.concat(text.substring(i,i+1));
					}
					
					else if(!(text.substring(i,i+1).equals(text.substring(i-1,i))) && !text.substring(i,i+1).equals("D") && !text.substring(i,i+1).equals("#")){
						
						if (!text.substring(i-1,i).equals("D")){
							
							// every character of a position must follow a 'D' separator
							Log.i("stuff", "current character: " + text.substring(i,i+1) + " // previous character: " + (text.substring(i-1,i)));
							showDialogOnUi(Html.fromHtml(getResources().getString(R.string.invalid_dtmf)), this);
				      		return false;
							
						}
						newText = newText.concat(text.substring(i,i+1));
						
					}
					
				}
				
				// 'A' stands for '-' and 'B' for '.'
				String position = newText.replace("A", "-").replace("B", ".");
				
				try {
					
					// The split is at the first 'C'. Latitude is the text before it, and longitude
					// is everything after it, parsed as float. Bad text or a missing 'C' throws
					// and is reported as an invalid position.
					String latString = position.substring(0, position.indexOf("C"));
					String lonString = position.substring(position.indexOf("C")+1);
					
					Location received = new Location("");
					received.setLatitude(Float.parseFloat(latString));
					received.setLongitude(Float.parseFloat(lonString));
					
					Location origin = new Location("");
					origin.setLatitude(0.0);
					origin.setLongitude(0.0);
					
					CoordinateConverter.convertLatLon(Float.parseFloat(latString), Float.parseFloat(lonString));
					
					// A decoded position of exactly (0,0) is treated as invalid input rather than
					// as a real point.
					if (received.getLatitude() == origin.getLatitude() && received.getLongitude() == origin.getLongitude()){
						
						showDialogOnUi(Html.fromHtml(getResources().getString(R.string.invalid_dtmf_or_position)), this);
						return false;
						
					}
					
					String timestamp = new SimpleDateFormat("yyyy-M-dd HH:mm:ss").format(System.currentTimeMillis());
					SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
					// The key depends on the current time to the second. Two captures within the
					// same second would share a key.
					String key = "DTMF-" + timeFormat.format(System.currentTimeMillis());
					
					// This is a fixed 17-slot record. Slot 0 is latitude, slot 1 is longitude,
					// slot 6 is the timestamp and slot 7 is the type.
					String[] targetspecs = {latString, lonString, "", "", "", "", timestamp, "DTMFtarget", "", "", "visible", "0", "0", "", "", "", "0"};
					targetInfo.put(key, targetspecs);
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							postToast(getResources().getString(R.string.processed_fixed_pos_dtmf));
						}
					});
					return true;
					
				} catch (Exception e) {
					
					showDialogOnUi(Html.fromHtml(getResources().getString(R.string.invalid_dtmf_or_position)), this);
					return false;
					
				}
				
			}
			
			showDialogOnUi(Html.fromHtml(getResources().getString(R.string.invalid_dtmf)), this);
      		return false;
      		
      	}
		
      	// The target grammar is *<ID pairs>C<code pairs>B#, as produced by generateDtmfTone with
      	// submode other than 1.
      	if (text.startsWith("*") && (text.endsWith("#"))){ // the tones detected have the right start and end message markers: proceed to decode
      		
			while (text.startsWith("*")){
      			
      			text = text.substring(1);
      			
      		}
			
			while (text.endsWith("#")){
				text = text.substring(0,text.length()-1);
			}
			
			if (text.endsWith("B")){ // verify valid DTMF tones; should end with the letter 'B' to be a target request
				
				while (text.endsWith("B")){
					text = text.substring(0, text.length()-1);
					
				}
				
	      		/// Remove duplicate characters and the 'D' separators of repeated digits
				
				String newText = "";
				for (int i = 0; i < text.length(); i++){
					
					if (i == 0) {
						newText = newText.concat(text.substring(i,i+1));
					}
					
					else if(!(text.substring(i,i+1).equals(text.substring(i-1,i))) && !text.substring(i,i+1).equals("D")){
						
						// After duplicates and 'D's are dropped, 'A', 'B', '*' and '#' must not appear
						// inside a target body. Any of them means the capture was mixed up.
						if((text.startsWith("A", i)) || ((text.startsWith("B", i))) || ((text.startsWith("*", i))) || ((text.startsWith("#", i)))){
							
							// these characters do not belong inside a target message,
							// so the tones were improperly collected
							Log.i("stuff", "current character: " + text.substring(i,i+1) + " // previous character: " + (text.substring(i-1,i)));
							showDialogOnUi(Html.fromHtml(getResources().getString(R.string.invalid_dtmf)), this);
				      		return false;

						}
						newText = newText.concat(text.substring(i,i+1));
						
					}

					
				}			
				
				//correlate DTMF tones into their characters
				
	        	String targetIDnew = "";
	        	String targetCodenew = "";

				if(!(newText.contains("C"))){

					Log.i("stuff", "detected message does not contain 'C'");
					showDialogOnUi(Html.fromHtml(getResources().getString(R.string.invalid_dtmf)), this);
			      	return false;

					
				}				
	        	
				// The ID ends at the first 'C' and the code starts after the last 'C'. Any extra
				// 'C's between them are ignored.
				String targetID = newText.substring(0, newText.indexOf("C"));
				String trackingCode = newText.substring(newText.lastIndexOf("C")+1);
	        	
				// Characters are decoded in pairs. An odd final digit is silently dropped, and an
				// empty decode rejects the whole capture.
				for (int i = 0; i < (targetID).length()-1; i = i+2){ // collect Target ID in groups of 2 to decode character
        			
        			String compare = DtmfCharCodec.decode(targetID.substring(i, i+2));
        			
        			if (compare.equals("")){ // if invalid ID (i.e., the two characters don't correlate to anything in the char map)
        			
        				showDialogOnUi(Html.fromHtml(getResources().getString(R.string.invalid_dtmf_tid)), this);
        				return false;

        			}
        			else{
        				targetIDnew = targetIDnew + compare;
        			}

				}
        		for (int i = 0; i < (trackingCode).length()-1; i = i+2){ // collect Tracking Code in groups of 2 to decode character
        			
        			String compare = DtmfCharCodec.decode(trackingCode.substring(i, i+2));
        			
        			if (compare.equals("")){ // if invalid Tracking Code (i.e., the two characters don't correlate to anything in the char map)
        			
        				showDialogOnUi(Html.fromHtml(getResources().getString(R.string.invalid_dtmf_tc)), this);
        				return false;

        			}
        			else{
        				targetCodenew = targetCodenew + compare;
        			}

				}
				
	        	String nodeID = ""; // ID of the target whose type is "2", if any
	        	String nodeCode = ""; // tracking code of that target

				// keys have the form "ID/code"
				for (Map.Entry<String, String[]> nodeinfo : targets.entrySet()) {
					if ((nodeinfo.getValue()[0]).equals("2")){
						nodeID = nodeinfo.getKey().substring(0, nodeinfo.getKey().indexOf("/"));
						nodeCode = nodeinfo.getKey().substring(nodeinfo.getKey().indexOf("/")+1);
						break;
					}
				}
				
				// the user is already connected to this target
				if ((nodeID.toUpperCase().equals(targetIDnew.toUpperCase())) && (nodeCode.toUpperCase().equals(targetCodenew.toUpperCase()))){
					
            		showDialogOnUi(Html.fromHtml(getResources().getString(R.string.alreadyConnectedToTarget)), this);
			      	return false;

				}
				
				String key = targetIDnew + "/" + targetCodenew;
				
				boolean found = false;
				// check whether this target is already in the list
				for (Map.Entry<String, String[]> e : targets.entrySet()) //for each target set
				{

					if ((e.getKey()).equalsIgnoreCase(key)) // if this target is already in the list
					{
						found = true;

						break;

					}

				}
				
				if (found == true){ // alert the user who tried to add a preexisting target
					
					showDialogOnUi(Html.fromHtml(getResources().getString(R.string.alreadyTrackingTarget)), this);
			      	return false;

				}
				
	        	// The non-short-circuit | is harmless here because both operands are plain boolean
	        	// tests. IDs and codes shorter than 5 characters are rejected, as when they are typed.
	        	if (targetIDnew.equals("") | (targetIDnew.length()<5)){ // if a Target ID was entered but was invalid
	        		
	        		showDialogOnUi(Html.fromHtml(getResources().getString(R.string.improperTargetID_DTMF1) + " " + targetIDnew + getResources().getString(R.string.improperTDexplanation_DTMF2)), this);
			      	return false;

	        	}
	
	        	else if (targetCodenew.equals("") | (targetCodenew.length()<5)){ // if a Tracking Code was entered but was invalid
	        		
        			showDialogOnUi(Html.fromHtml(getResources().getString(R.string.improperTargetTrackCode_DTMF1) + " " + targetCodenew + getResources().getString(R.string.improperTDexplanation_DTMF2)), this);
			      	return false;

	        	}
	        	
	    		else{ // valid Target ID and Tracking Code
	
	    			String authReply = ""; // to record the authorization reply
	    			int responseCode = -50;
		        		
        			// With no network, the target is not added. The user is only offered to save
        			// it as preferred. The method returns false, so the offer stays on this screen
        			// until it is answered.
        			if (isNetworkDown(this)){ // if there are no connections available
        				
		        		final String targetIDnew2 = targetIDnew;
		        		final String targetCodenew2 = targetCodenew;
			        	
	        		    // Provide the system with the choice to set this target as preferred for a future session:
		        		runOnUiThread(new Runnable() {
		        			@Override
		        			public void run() {

        			            AlertDialog.Builder builderCheck = new AlertDialog.Builder(AnalyzeActivity.this,R.style.AlertDialogTheme);
        			            CharSequence messageCheck = Html.fromHtml(getResources().getString(R.string.pb_no_internet_no_target_DTMF1)
        			            + "&nbsp; <b>" + targetIDnew2 + "</b>"
        			    		+ "<br/>" + getResources().getString(R.string.trackingcode)
        			    	    + "&nbsp; <b>" + targetCodenew2 + "</b>"
        			    	    + "<br/>");
        			        	
        			            builderCheck.setIcon(android.R.drawable.ic_dialog_alert)
        			            .setMessage(messageCheck)
        			        	    .setCancelable(false)
        			        	    .setNeutralButton(R.string.no,
        			                        new DialogInterface.OnClickListener() {
        			                        	@Override
        			                        	public void onClick(DialogInterface dialog, int whichButton) {
        			                        		
        			                        		// Play "Cancel Dialog" sound.
        			                        		BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1);
        			                                dialog.cancel();

        			                            }
        			                        }
        			        	    	)
        			        	    .setPositiveButton(R.string.yes,
        			        	            new DialogInterface.OnClickListener() {
        			        	                @Override
        			        	                public void onClick(DialogInterface dialog, int whichButton) {
        			        	                	
        			                    		// Play "Cancel Dialog" sound.
        			                    		BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1);

        			                        	// If so, indicate preferred target was provided in case future session.
        			                        	
        			                        	BaseActivity.prefs.edit().putBoolean("PREFILL_PREFERRED_TARGET", true).apply(); // preset new target as preferred target on next login    			                                   
        			                        	// Set id # as input.
        			                        	BaseActivity.prefs.edit().putString("PREFERRED_TARGET_ID", targetIDnew2).apply();    			                                   
        			                        	// Set code as input.
        			                        	BaseActivity.prefs.edit().putString("PREFERRED_TARGET_TRACKING_CODE", targetCodenew2).apply();

        			                        		dialog.cancel();
        			    	                		
        			        	                	}
        			        	                }
        			    	    	);
        			            builderCheck.create();
        			            builderCheck.show();
        			        	
        			            // Play Error sound as associated with alert dialog.
        						BaseActivity.soundPool.play(rolloverSoundId, errorVolume, errorVolume, 1, 0, 1);
		        				
		        				}
		        			});
			        		
	        			return false;
	        			
        			}
	        			
	    			int tries = 0;
	    			// The call is retried up to 20 times, 400 ms apart, which is about 8 s at
	    			// most. Only codes at or above -10 end the loop early.
	    			while (tries < 20) { // retry up to 20 times
	    				
	            		// process the authorization reply
	    				ServerResponse response = TargetServerClient.authenticateTarget(targetIDnew, targetCodenew);
	            		responseCode = response.getCode();
	            		authReply = response.getValue();

	            		if (responseCode >= -10) {
	    					break;
	    				}

						try {
							Thread.sleep(400);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						tries++;
	    				
	    			}
	    		
		        	// Every negative code, including those still below -10 after all retries, is
		        	// shown as connection error 5/<code>.
		        	if (responseCode <= -1){ // if receiving some kind of error while trying to authenticate the DTMF tones

		        		final int errorCode = responseCode;

		        		runOnUiThread(() -> showConnectionError(errorCode));
		        		
		        		
		        		return false;
		        		
		        	}
		        	
		        	else if (responseCode == 6){ // failed due to improper target ID
		        		
		        		showDialogOnUi(Html.fromHtml(getResources().getString(R.string.improperTargetID_DTMF1) + " " + targetIDnew + getResources().getString(R.string.improperTDexplanation_DTMF2)), this);
				      	return false;
		        		
		        	}
		        	
		        	else if (responseCode == 3){ // failed due to improper target tracking code
		        		
		        		showDialogOnUi(Html.fromHtml(getResources().getString(R.string.improperTargetTrackCode_DTMF1) + " " + targetCodenew + getResources().getString(R.string.improperTDexplanation_DTMF2)), this);
				      	return false;
		        		
		        	}
		        	
		        	else if (responseCode == 1){ // connecting successfully

		    			// Retrieve targets when first authorized.			    				
		    			TargetServerClient.retrieveTargetsAsync(targetIDnew, targetCodenew);
		    			
		    			// New target entries
		        		String targetType = "";
		        		String[] infotarget = {"1", targetType, authReply};
		    			
		    			// The new target is stored with slot 0 "1". Only slot 0 "2" marks the
		    			// connected target.
		    			targets.put(targetIDnew + "/" + targetCodenew, infotarget);
		    			
		    			// initialize details of the new targets entered
		    			String[] targetspecs = {null, null, "", "", "", "", "","moving", "", "", "visible", "0","","","","","0"};
		    			
		    			targetInfo.put(targetIDnew + "/" + targetCodenew, targetspecs);

		    		    // Provide the system with the choice to set this target as preferred for a future session:
		        		final String targetIDnew2 = targetIDnew;
		        		final String targetCodenew2 = targetCodenew;
		        		
		        		runOnUiThread(() -> showTargetConfirm(targetIDnew2, targetCodenew2));
		        		
		        		// Success returns false on purpose. The confirm dialog then navigates to
		        		// ExternalTargetsActivity itself, rather than the thread returning to the
		        		// caller.
		        		return false;
		        		
		        	}
		        		
		        	else {
		        		
	        			showDialogOnUi(Html.fromHtml(getResources().getString(R.string.targetDLtestFail_unknownPB)), this);					        				
				      	return false;

		        	}
		        	
	    		}
	    		
	      	}
		
	        else { // this text does not contain the valid closing character of the target request
	        	
        		showDialogOnUi(Html.fromHtml(getResources().getString(R.string.invalid_dtmf)), this);
		      	return false;
	        		
	        }
	    
      	}
      	
      	else if (text.startsWith("*") && (!text.endsWith("#"))){ // user tries to process DTMF with an invalid ending
      		
    		showDialogOnUi(Html.fromHtml(getResources().getString(R.string.invalid_dtmf)), this);
		  	return false;
      	
      	}
      	
      	else{ // user tries to process DTMF tones without the start of the tone
      		
    		showDialogOnUi(Html.fromHtml(getResources().getString(R.string.invalid_dtmf)), this);
		  	return false;
		  	
      	}
      	
    }
    
    @SuppressLint("SetTextI18n")
	private void updateFreqLabel() {
       	double freq = plotView.getX();
       	if (freq != 0) {
       		TextView t = findViewById(R.id.freq_db);
       		t.setText(Math.round(freq) +"hz\n" + Math.round(plotView.getY()) + "db");
       	}
    }
    @SuppressLint("SetTextI18n")
	private void updateMaxLabel() {
       	TextView t = findViewById(R.id.max);
       	t.setText(Math.round(plotView.getMax()) + "hz");
    }    
    @SuppressLint("SetTextI18n")
	private void updateMinLabel() {
       	TextView t = findViewById(R.id.min);
       	t.setText(Math.round(plotView.getMin()) + "hz");
    }
    
    private void handleMultiTouch(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_MOVE:
        switch (event.getPointerCount()) {
            case 1:
                float touchX = event.getX(0);
                // The first move after a reset only records an anchor that includes the current
                // translation. Later one-finger moves pan relative to it.
                if (isDragging || lastTouchX == Float.MIN_VALUE) {
                    isDragging = false;
                    lastTouchX = touchX + plotView.getXlate();
                } else {
                    plotView.setXlate(lastTouchX - touchX);
                    refreshPlot();
                }
                break;
            case 2:
                float deltaX = Math.abs(event.getX(0) - event.getX(1));
                if (isDragging) {
                    // Pinch scale is relative to the finger gap when the pinch began, capped at
                    // 10. lastTouchX is reused to hold that starting gap.
                    plotView.setScale(Math.min(10, scaleAtStart * deltaX / lastTouchX));
                    refreshPlot();
                } else {
                    lastTouchX = deltaX;
                    scaleAtStart = plotView.getScale();
                }
                isDragging = true;
                // The two-finger case falls through into default, which only breaks.
                default: break;
        	}
        	break;
        case MotionEvent.ACTION_UP:
        // Any action other than MOVE resets the drag state, so the next gesture re-anchors.
        default:
                lastTouchX = Float.MIN_VALUE;
        		isDragging = false;
        	}
    }
    
    // Convert the shorts to doubles
    private static double[] shortToDouble(short[] in, double[] out) {
        // This copies out.length samples, so the input must be at least as long as out. Here both
        // are 2048.
        for (int i = 0; i < out.length; i++) {
            out[i] = in[i];
        }
        return out;
    }

    /**
     * Start the activity.
     */
    public static void launch(int servingmode, int submode, double latitudeIn, double longitudeIn, String targetIDIn, String targetCodeIn, Context context) {
    	
    	Intent intent = new Intent(context, AnalyzeActivity.class);
    	intent.putExtra("mode",servingmode);
    	if(servingmode == 1){ // if using this activity for encoding
        	intent.putExtra("submode",submode);
        	
        	if(submode==1){ // encode position
        		
            	intent.putExtra("lat_dtmf_double",latitudeIn);
            	intent.putExtra("lon_dtmf_double",longitudeIn);
            	
        	}
        	else{ // for encoding Target ID and Code
        		
            	intent.putExtra("tid_dtmf",targetIDIn);
            	intent.putExtra("tc_dtmf",targetCodeIn);
            	
        	}
    	
    	}

        intent.putExtra("activity", context.getClass().getName());
        context.startActivity(intent);
        
    }

    private void refreshPlot() {
        updateFreqLabel();
        updateMaxLabel();
        updateMinLabel();

    }
    
    /**
     * Returns to the activity that launched this one.
     */
    @Override
	public void onBackPressed() {

        Intent intent;
		try {
			// A null class name throws NullPointerException here instead of being caught. A
			// missing class leaves the intent null.
			Objects.requireNonNull(activityClassName);
			Class<?> c = Class.forName(activityClassName);
			intent = new Intent(AnalyzeActivity.this, c);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			intent = null;
		}

		startActivity(intent);
		finish();

	}	

    @SuppressLint("SetTextI18n")
	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fft);
        
        // find the respective elements from the DTMF layout
        
        dtmfLayout = findViewById(R.id.dtmfdetection_layout);
        generateButton = findViewById(R.id.generateDTMFButton);
        detectButton = findViewById(R.id.detectDTMFButton);
        purposeField = findViewById(R.id.dtmf_purpose_field);
        detailsFieldA = findViewById(R.id.dtmf_details_fielda);
        detailsFieldB = findViewById(R.id.dtmf_details_fieldb);
        ImageView infoIcon = findViewById(R.id.info_icon_dtmf);

        Bundle extras = getIntent().getExtras();
        // With no extras, mode and submode keep their static values from any previous launch.
        if (extras != null) {
        	activityClassName = extras.getString("activity");
        	mode = extras.getInt("mode");
        	if(mode == 1){
        		submode = extras.getInt("submode");
            	if(submode==1){
            		latitude = extras.getDouble("lat_dtmf_double");
            		longitude = extras.getDouble("lon_dtmf_double");
            	}
            	
            	else{
            		targetId = extras.getString("tid_dtmf");
            		trackingCode = extras.getString("tc_dtmf");
            	}
        	}

        }
        
        /// DTMF functions to decide the visibility of certain elements
        
        if (mode == 1){
        	
        	detectButton.setVisibility(View.INVISIBLE);
        	
        	generateButton.setVisibility(View.VISIBLE); 
          	
        if (submode == 1){
        	
        	// Coordinates are truncated, not rounded, to at most 5 decimals. For example,
        	// 12.3456789 becomes "12.34567". Root-locale symbols give the '.' and '-' that the
        	// encoder maps to 'B' and 'A' in every locale.
        	DecimalFormat df5 = new DecimalFormat("##.#####", DecimalFormatSymbols.getInstance(Locale.ROOT));
        	df5.setRoundingMode(RoundingMode.DOWN); // truncate rather than round
        	latText = df5.format(latitude);
        	lonText = df5.format(longitude);
        	
        	purposeField.setText(R.string.dtmf_purpose_field_genFP);
        	detailsFieldA.setText(TextUtils.concat("Lat,Lon (DD): ", latText, ",", lonText));
        	
        }
        
        else{ // encoding a target

        	purposeField.setText(R.string.dtmf_purpose_field_genTD);
        	detailsFieldA.setText("Target ID: " + targetId);
        	detailsFieldB.setVisibility(View.VISIBLE); 
        	detailsFieldB.setText("Tracking Code: " + trackingCode);
        	
        }
        	audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			
        	if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0){
        		
        		// The audio volume is turned off; display warning message to user.

        		postToast(getResources().getString(R.string.volume_muted_DTMF));
        		
        	}
        }
        else{ // if mode is set to decode
        	purposeField.setVisibility(View.GONE);
        }
        
        // Set "info" icon click listener.
        infoIcon.setOnClickListener(this::showInstructions);
        
        // Set "Generate DTMF Tones" button click listener
        generateButton.setOnClickListener(this::onGenerateClicked);
        
        // Set "Detect DTMF Tones" button click listener
        detectButton.setOnClickListener(this::onDetectClicked);
        
    	// View that holds the plot.
        plotView = findViewById(R.id.plot);

        // Show the instructions unless the user chose not to see them again
        if (!BaseActivity.prefs.getBoolean("DTMF_INSTRUCTIONS", false)) {
	    	
	    	// The dialog shows only until the user ticks the checkbox, which stores
	    	// DTMF_INSTRUCTIONS as true.
	    	LayoutInflater inflaterInst = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
	    	@SuppressLint("InflateParams") final View layoutInst = inflaterInst.inflate(R.layout.dialog_instruct_dtmf, null);
	    	
	    	final AlertDialog.Builder builderInst = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
	        builderInst
	        .setTitle(R.string.dtmf_info_title)
	        .setCancelable(false)
	        .setView(layoutInst)
	        .setNeutralButton(R.string.ok,
	        		(dialog, whichButton) -> onInstructionsOk(dialog, whichButton)
	        	);
	        
	        // Set "info" message.
	        TextView targetDTMFinfoMessage = layoutInst.findViewById(R.id.instructionsDTMF_dialog_text);

	        // Create Spannable using Spanned.

	        Spanned str = Html.fromHtml(getResources().getString(R.string.dtmf_info_text2));

	        // Determine Spannable length and foreground color.

	        int textLength = str.length();
	        int textColor = getResources().getColor(R.color.LOMblue); // specify specific color

	        // Specify Spannable options and foreground color.

	        SpannableString textBold = new SpannableString(str);
	        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
	        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(textColor);
	        textBold.setSpan(styleSpan, 0, textLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        textBold.setSpan(foregroundColorSpan, 0, textLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

	        // Print out Spannable phrase in text.

	        targetDTMFinfoMessage.setText(TextUtils.concat(
					Html.fromHtml(getResources().getString(R.string.dtmf_info_text1)), " ",
					textBold, "."));
	        targetDTMFinfoMessage.setMovementMethod(LinkMovementMethod.getInstance());
	        
	        // Set control for the checkbox
	        
	        CheckBox checkboxInst = layoutInst.findViewById(R.id.checkbox_instructionsDTMF_keep);
	    	checkboxInst.setOnCheckedChangeListener(AnalyzeActivity::saveInstructionsPref);
	    	
	        //// Set onCancelListener
	        
	        builderInst.setOnCancelListener(AnalyzeActivity::onInstructionsCancel);
	        
	        builderInst.show();
	        
	        // Play Error sound associated with alert dialog.
			BaseActivity.soundPool.play(rolloverSoundId, errorVolume, errorVolume, 1, 0, 1);
	    	
    	}

    }

    @Override
	protected void onDestroy() {
    	super.onDestroy();	
    	if(detectionThread != null) {
    		detectionThread.stopRecording();
    	}
	}

	@Override
    public void onPause() {
        super.onPause();
        activityVisible = false;
        // the sounds that onResume loads again
        BaseActivity.soundPool.unload(stoneSoundId);
        BaseActivity.soundPool.unload(rolloverSoundId);
        BaseActivity.soundPool.unload(bubbleSoundId);
        
    }

    /**
     *  Response to the permission dialog.
     */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 101 matches the RECORD_AUDIO request made in onResume. Detection starts
        // only once permission is granted.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	startDetection();
            } else {
				postToast("Audio Record Permission Denied");
            }
        }
	}

	@Override
    public void onResume() {

        super.onResume();

        activityVisible = true;
        
        toneFound = false;

        // Request permission for audio in advance.
		requestAudioPermission(Manifest.permission.RECORD_AUDIO, 101);
		
        // set color of "Detect DTMF Tones" button theme2 on activity resuming
        if (!detectButton.isEnabled()) {
        	detectButton.setEnabled(true);
        	detectButton.setTextColor(getResources().getColor(R.color.button_color_theme2));
        	detectButton.setTypeface(null, Typeface.BOLD);
        }
                
        // Load "Haptic Feedback on Stone" sound.
        stoneSoundId = BaseActivity.soundPool.load(this, R.raw.stone_button, 1);
    	
    	// Load "Error" sound associated with alert dialogs.
		rolloverSoundId = BaseActivity.soundPool.load(this, R.raw.rollover, 1);
		
		// Load "bubble" button sound
		bubbleSoundId = BaseActivity.soundPool.load(this, R.raw.bubble_button, 1);
		
	    // Assign volume for button sounds.
	    TypedValue sound_buttonVolumeRatio = new TypedValue();
	    getResources().getValue(R.dimen.sound_buttonVolumeRatio, sound_buttonVolumeRatio, true);
	    buttonVolume = sound_buttonVolumeRatio.getFloat();		
	    
	    // Assign volume for "Error" sound associated with alert dialogs.
        TypedValue sound_errorDialogVolumeRatio = new TypedValue();
        getResources().getValue(R.dimen.sound_error_dialogVolumeRatio, sound_errorDialogVolumeRatio, true);
        errorVolume = sound_errorDialogVolumeRatio.getFloat();
        
	    // Assign volume for "Bubble" button sound

	    TypedValue sound_buttonVolumeRatioBubble = new TypedValue();
	    getResources().getValue(R.dimen.sound_bubble_buttonVolumeRatio, sound_buttonVolumeRatioBubble, true);
	    bubbleVolume = sound_buttonVolumeRatioBubble.getFloat();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchPlotMode) {
        	handleSingleTouch(event);
        } else {
        	handleMultiTouch(event);
        }
        plotView.invalidate();
        return super.onTouchEvent(event);
    }

    public void startDetection() {
    	plotView.setReady(this);
    	if (detectionThread != null) detectionThread.stopRecording(); // one thread reads the microphone
        detectionThread = new RecordingThread();
        detectionThread.start();
    }
    
    public void requestAudioPermission(String permission, int requestCode) {

        // If permission not granted, call dialog and return without action.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
           
        	ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);

        } else {

            // Permission granted, so now start.
            startDetection();

        }
    }
        
	public AudioRecord createAudioRecord() {
		// Try to make a AudioRecording using first supported sample rate
		// and format and number of channels.
		for (int rate: sampleRates) {
			for (short encoding: new short[] { AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT }) {
				// mono first: the samples are analysed as one 8000 Hz channel
				for (short nChannel: new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {
					try {
						AudioRecord recorder = 
								new AudioRecord(
										MediaRecorder.AudioSource.DEFAULT,
										rate,
										nChannel, encoding, bufferSize);
						if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
							return recorder;
						}
						recorder.release(); // an uninitialised recorder still holds native resources
					} catch (Exception e) {
						Log.d("stuff", rate + "Exception, keep trying.",e);
					}
					
				}
			}
		}
		return null;
	}

	public class RecordingThread extends Thread {

		boolean running = true;
		int bufferSize;
		AudioRecord recorder;
		GoertzelFilter lowToneFilter;
		GoertzelFilter highToneFilter;
		long lastSignalTime;
		long lastLoopTime;
		
		public RecordingThread() {

			// The result of this call is discarded. bufferSize is then fixed at 2048 samples so it
			// matches fftSize.
			AudioRecord.getMinBufferSize(
					sampleRate,
					AudioFormat.CHANNEL_IN_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);
			
			bufferSize = fftSize;
			
			// The low filter's length is fftSize*8 and the high filter's is fftSize*2. With
			// fftSize 2048 that gives 16384 and 4096.
			lowToneFilter = new GoertzelFilter(lowFreq, detectSampleRate, fftSize*8);
			highToneFilter = new GoertzelFilter(highFreq,detectSampleRate, fftSize*2);
		}
	
		public void stopRecording() {
			running = false;
			this.interrupt();
		}
		
		@Override
		public void run() {
	    	double[] fftData = new double[fftSize];
    		// FFT class
	        FftProcessor fft = new FftProcessor(fftSize);
	        
			short[] data = new short[bufferSize];
		    
			recorder = createAudioRecord();
			
	        // createAudioRecord returns null when no combination initialises, so this call depends
	        // on at least one succeeding.
	        recorder.startRecording();
	        
			int attemptSleepMs;
			lastLoopTime = SystemClock.uptimeMillis();
			// This resets the shared retry counter to 3 each time the thread starts, overriding
			// the field default of 2. The local timeoutMs shadows the field so it can be raised to
			// 15000 below.
			detectionRetries = 3;
			long timeoutMs = 7000;
			
			while (running) {
				// time taken by the previous loop
				attemptSleepMs = (int) (SystemClock.uptimeMillis() - lastLoopTime);
				lastLoopTime = SystemClock.uptimeMillis();
				if (useGoertzel) {
					
					// Goertzel algorithm
					lowToneFilter.filter(fftData);
					highToneFilter.detect(fftData);
					shortToDouble(data, fftData);
					fft.transform(fftData);
					toDecibels(fftData, 562949953421312d);
					if (attemptSleepMs < 10) {
						try {
							Thread.sleep(20);
						} catch (InterruptedException ignored) {
							continue;
						}
					}
				} else {
					// The recorder is read only in this branch. The Goertzel branch transforms
					// fftData without refilling data from the recorder.
					recorder.read(data, 0, bufferSize);
					shortToDouble(data, fftData);
				}

				if (pendingDetectionShow) {
					AnalyzeActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
					    	// if the "Detect DTMF Tones" and "Generate DTMF Tones" buttons are not being shown, make them visible
					           if (!dtmfLayout.isShown()) {
					        	   dtmfLayout.setVisibility(View.VISIBLE);
					           }
					           // disable the "Detect DTMF Tones" button and change its appearance to disabled
					          if (detectButton.isEnabled()) {
					        	  detectButton.setEnabled(false);
					        	  detectButton.setTextColor(getResources().getColor(R.color.button_text_idle));
					        	  detectButton.setTypeface(null, Typeface.BOLD_ITALIC); // changes formatting to display the text as bold, italic
					        	  
					          }
						}
					});

					
					// firstFrame is set again after each attempt ends. This way every press of
					// Detect starts with an empty decodedText, a new timeout base and its own retries.
					if (firstFrame) {
						lastSignalTime = SystemClock.uptimeMillis();
						firstFrame = false;
						toneFound = false;
						decodedText = "";
						detectionRetries = 3;
						timeoutMs = 7000;
					}
	 
					try {
				        DtmfToneCodec toneDecoder = new DtmfToneCodec(fftData, detectSampleRate);
				        toneDecoder.analyze();
		        		String tone = toneDecoder.getTones()[0];
		        		if (!tone.isEmpty()) {
		        			decodedText = decodedText.concat(tone);
		        			
		        			// restart the message at the start marker '*' and extend the timeout
		        			if ((tone.contains("*")) && (detectionRetries > 0)) {
		        				decodedText = decodedText.substring(decodedText.indexOf("*"));
								lastSignalTime = SystemClock.uptimeMillis();
		        				timeoutMs = 15000;
		        				detectionRetries -= 1;
							}
		        			// "B#" marks a target message and "C#" marks a position. decodeState
		        			// tells processDtmf which grammar to parse with.
		        			if (decodedText.contains("B#")){
		        				decodeState = 2;
		        				toneFound = true;
		        			}
		        			else if (decodedText.contains("C#")){
		        				decodeState = 1;
		        				toneFound = true;
		        			}
		        		}
					} catch (IOException | ToneException | audio.AudioException ignored) { }
					
					// Detection ends either on the timeout measured from the first frame or the
					// last '*', or as soon as a terminator is seen. The flags are cleared before
					// processDtmf so the next press of Detect starts fresh.
					if (((SystemClock.uptimeMillis() - lastSignalTime) > timeoutMs) || (toneFound)){
						pendingDetectionShow = false;
						firstFrame = true;
						toneFound = false;
						
						// processDtmf runs on this recording thread, so it may block on network
						// retries. It returns true only when a position was stored, and only then
						// does the activity return to its caller.
						if (processDtmf(decodedText)) { // return to the calling activity if successful
							Intent intMain = null;
							try {
								Objects.requireNonNull(activityClassName);
								Class<?> c = Class.forName(activityClassName);
								intMain = new Intent(AnalyzeActivity.this, c);
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
							startActivity(intMain);
							finish();
						}

					}
					
				} else {
					// When no detection is pending, the DTMF controls are hidden and re-enabled,
					// and the frame is drawn as a spectrum instead of being decoded.
					AnalyzeActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
					          if (dtmfLayout.isShown()) {
					        	  dtmfLayout.setVisibility(View.INVISIBLE);
					          }
					          if (!detectButton.isEnabled()) {
					        	  detectButton.setEnabled(true);	
					        	  detectButton.setTextColor(getResources().getColor(R.color.button_color_theme2));
					        	  detectButton.setTypeface(null, Typeface.BOLD);
					          }
						}
					});
					if (attemptSleepMs < 10) {
						try {
							Thread.sleep(20);
						} catch (InterruptedException ignored) {
							continue;
						}
					}

					fft.transform(fftData);
					toDecibels(fftData, 562949953421312d);
					postSpectrum(fftData);
				}
	    		
			} // bottom of while
			// The recorder is released only after running becomes false, which happens through
			// stopRecording in onDestroy or in startDetection.
			recorder.stop();
			recorder.release();
			recorder = null;
		} // bottom of run

		private void postSpectrum(final double[] fftData) {
			AnalyzeActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
    				updatePlot(fftData);				
				}
			});
		}

	}

	// Convert bins to decibels using the supplied scale.
	static double[] toDecibels(double[] data, double scale) {
		double db = magnitudeDb(data[0], 0, scale);
		data[0] = db;
		int s = 1;
		int ri = 1;
		// Packed real/imaginary input: data[0] is taken as a purely real bin, then each pair
		// (data[s], data[s+1]) becomes one magnitude written to data[ri]. With 2048 values, ri
		// reaches 1024, so the first half of the array holds the dB spectrum in place.
		for (; s < data.length -1; ri++, s+=2) {
			db = magnitudeDb(data[s], data[s+1], scale);
			data[ri] = db;
		}
		// The slot after the last pair gets a copy of bin 0's value. The later half of the array
		// is left holding stale input.
		data[ri] =  data[0];
		return data;
	}

	private static double magnitudeDb(double rel, double img, double scale) {
		// The result is 5*log10 of the squared magnitude over scale, which equals 2.5*log10 of the
		// power ratio. It is not the usual 10*log10. A zero magnitude yields negative infinity.
		return 5 * Math.log10((rel * rel + img * img) / scale);
	}

    public void updatePlot(double[] data) {
        // Only the first data.length/2 values are passed, starting at index 1. That matches the
        // half-length layout that toDecibels leaves in the array.
        plotView.setSpectrum(data, 1, data.length/2, rawPlot);
        plotView.invalidate();
    }

	@Override
	public void onPlotUpdate() {
		refreshPlot();
	
	}

    @Override
	protected void handleBroadcast(final int cmd, final int counter, final int reason) {
        switch (cmd) {
        case 50:
        	CharSequence error;
        	switch (reason) {
        	case 699:
        		error = TextUtils.concat(Html.fromHtml(getResources().getString(R.string.issue_while_broadcast)),
            			Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable)), 
            			Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable_details)));
        		break;
        	case 601:
        		error = TextUtils.concat(Html.fromHtml(getResources().getString(R.string.issue_while_broadcast)),             			
            			Html.fromHtml(getResources().getString(R.string.location_setting_off_title)),
            			Html.fromHtml(getResources().getString(R.string.location_setting_off_details)));
        		break;
			default:
				return;
        	}
			// Falling into default after showing the dialog has no effect. Reasons other than 699
			// and 601 show nothing.
			showMessageDialog(this, error);
		default:
			break;
        }
    }
}
