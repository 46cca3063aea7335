/*
 * Shows the device's own position (lat/lon, UTM, MGRS), altitude, magnetic declination, field
 * strength and a six-bar accuracy history, and lets the user share that position by SMS, email, a
 * chat app, or by opening it in AnalyzeActivity. onResume sets the static resumed flag and starts
 * a thread running the shared PositionRefresher, which posts refreshViews to the UI thread every
 * three seconds until onPause clears the flag and interrupts it. Status broadcasts reach
 * handleBroadcast, which recolours the status texts, toggles the critical bars and plays alert
 * sounds. The preference keys OWNPOSITIONOK, info_code_OPS and OPS_ACCURACY carry state between
 * the service side and this screen.
 */
package com.privonor.lockonme.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.server.CoordinateConverter;

import com.privonor.lockonme.R;
import com.privonor.lockonme.fft.AnalyzeActivity;

/**
 * soundPool, prefs, positionService and the click and issue sounds are used here without being
 * declared, so they come from BaseActivity; any change there affects every handler below.
 */
public class PositionServiceActivity extends BaseActivity {
	/**
	 * Written on the UI thread in onResume and onPause and read by the refresher thread's loop;
	 * being static, it is one flag shared by every instance of this screen.
	 */
	private static boolean resumed;
	/**
	 * Sample ids from soundPool.load in onResume; each resume loads the sounds again and stores
	 * the new ids.
	 */
	private static int stoneSoundId;
	private static int interruptionSoundId;
	private static int bleepSoundId;
	private static int bubbleSoundId;
	/**
	 * Volume ratios read from float dimension resources in onResume; criticalVolume is used only
	 * for the bleep in handleBroadcast.
	 */
	private static float stoneVolume;
	private static float interruptionVolume;
	private static float bubbleVolume;
	private static float criticalVolume;
	private Button sendFixedPositionButton;
	private TextView statusText;
	private TextView status1Text;
	private TextView status2Text;
	private TextView latLonText;
	private TextView mgrsText;
	private TextView utmText;
	private TextView declinationText;
	private TextView altitudeText;
	private TextView magneticFieldText;
	/**
	 * The dynamic bars form a scrolling history: on each refresh bar n takes the height of bar
	 * n+1, and bar 6 gets the newest accuracy reading.
	 */
	private ImageView accuracyBarDynamic1;
	private ImageView accuracyBarDynamic2;
	private ImageView accuracyBarDynamic3;
	private ImageView accuracyBarDynamic4;
	private ImageView accuracyBarDynamic5;
	private ImageView accuracyBarDynamic6;
	/**
	 * The critical bars are made visible on full standby or when the stored info code is above 1,
	 * and hidden when the service reports it is operational.
	 */
	private ImageView accuracyBarCritical1;
	private ImageView accuracyBarCritical2;
	private ImageView accuracyBarCritical3;
	private ImageView accuracyBarCritical4;
	private ImageView accuracyBarCritical5;
	private ImageView accuracyBarCritical6;
	/**
	 * Created in onCreate and reused by every thread that onResume starts; as an inner-class
	 * instance it refers to the activity that created it.
	 */
	private static Runnable statusUpdater;
	private Thread statusUpdatesThread;

	/**
	 * mode is 1 when the user has accepted sharing a last known position and 2 when the service
	 * reports the position as good; the tapped item's index is passed on unchanged.
	 */
	private void showShareDialog(final int mode) {
		AlertDialog.Builder shareMyFixedPositionBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK).setTitle(R.string.dialog_title_shareMyFixedPosition).setCancelable(true).setItems(R.array.dialog_items_shareChan_fixedP, (dialog, choiceIndex) -> {
			onShareOptionChosen(mode, dialog, choiceIndex);
		});
		final AlertDialog shareFixedPositionAlertDialog = shareMyFixedPositionBuilder.create();
		shareFixedPositionAlertDialog.show();
	}

	/**
	 * position[0] and position[1] are read as latitude and longitude. Index 0 sends by SMS, 1 by
	 * email, 2 by chat app and 3 opens AnalyzeActivity; any other index only plays the click and
	 * computes the grid strings.
	 */
	private void onShareOptionChosen(int mode, DialogInterface dialog, int choiceIndex) {
		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f);
		float[] position = positionService.getPosition();
		String mgrsStr = CoordinateConverter.toMgrs(position[0], position[1]);
		String utmStr = CoordinateConverter.toUtm(position[0], position[1]);
		if (choiceIndex == 0) {
			String smsText = "";

			// Both modes build the same message; for example position 59.91, 10.75 ends in
			// "?fup=59.91/10.75". Any other mode passes an empty string to shareBySms.
			if (mode == 1) {
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("* LockOnMe * My fixed position:\n").append(getResources().getString(R.string.webappCoreURL)).append("?fup=").append(position[0]).append("/").append(String.valueOf(position[1]));
				smsText = stringBuilder.toString();
			} else if (mode == 2) {
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("* LockOnMe * My fixed position:\n").append(getResources().getString(R.string.webappCoreURL)).append("?fup=").append(position[0]).append("/").append(String.valueOf(position[1]));
				smsText = stringBuilder.toString();
			}
			shareBySms(smsText);
		} else if (choiceIndex == 1) { // send over email
			String emailBody1Part;
			String emailBody2Part;

			// ACTION_SENDTO with a bare mailto: URI lets only email apps answer, and the recipient
			// is left for the user to fill in.
			Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
			mailIntent.setData(Uri.parse("mailto:"));
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, (getResources().getString(R.string.sendingMyFixedPosition_email_subject)));
			// The body is built as HTML and passed through Html.fromHtml so the br tags and nbsp
			// entities come out as line breaks and spaces. It holds lat/lon, UTM, MGRS and the web
			// link with the same fup parameter as the SMS.
			if (mode == 1 || mode == 2) {
				emailBody1Part = getResources().getString(R.string.sendingMyFixedPosition_email_body1);
				emailBody2Part = getResources().getString(R.string.sendingFixedPosition_email_body2);
				mailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody1Part + "&nbsp; " + position[0] + "," + position[1] + emailBody2Part + "&nbsp; " + utmStr + getResources().getString(R.string.sendingFixedPosition_email_body3) + "&nbsp; " + mgrsStr + "<br/><br/>--<br/><br/>" + getResources().getString(R.string.sendingFixedPosition_email_body5) + " " + getResources().getString(R.string.webappCoreURL) + "?fup=" + position[0] + "/" + position[1] + "<br/><br/>" + getResources().getString(R.string.sendingFixedPosition_email_body4) + position[0] + "," + position[1] + getResources().getString(R.string.email_footer)));
			} else {
				// For a mode other than 1 or 2 the mail opens with no body text.
				mailIntent.putExtra(Intent.EXTRA_TEXT, (CharSequence) null);
			}
			// If no app can handle the chooser, startActivity throws ActivityNotFoundException and
			// a toast is shown instead.
			try {
				startActivity(Intent.createChooser(mailIntent, getResources().getString(R.string.choose_email_app)));
			} catch (ActivityNotFoundException activityNotFoundException) {
				postToast(getResources().getString(R.string.no_email_app));
			}
		} else if (choiceIndex == 2) { // share over chat app
			// Same content as the email but as plain text, so newlines replace the HTML breaks.
			String chatText = "* LockOnMe * My fixed position:\n\nLat,Lon:  " + position[0] + "," + position[1] + "\n" +
					"UTM:  " + utmStr + "\n" +
					"MGRS:  " + mgrsStr + "\n" + "--\n" +
					getResources().getString(R.string.sendingFixedPosition_email_body5) + " " + getResources().getString(R.string.webappCoreURL) + "?fup=" + position[0] + "/" + position[1] + "\n--\n" +
					getResources().getString(R.string.sendingFixedPosition_email_body4) + position[0] + "," + position[1];
			try {
				Intent chatShareIntent = new Intent();
				chatShareIntent.setAction(Intent.ACTION_SEND);
				chatShareIntent.putExtra(Intent.EXTRA_TEXT, chatText);
				chatShareIntent.setType("text/plain");
				// Restricting the intent to one package means startActivity throws
				// ActivityNotFoundException when that app is not installed, which the catch turns
				// into a toast.
				chatShareIntent.setPackage("com.whatsapp");
				startActivity(chatShareIntent);
			} catch (ActivityNotFoundException ex) {
				postToast(getResources().getString(R.string.no_whatsapp));
			}
		} else if (choiceIndex == 3) { // open in AnalyzeActivity
			// Going through Float.toString keeps the decimal digits as printed instead of the
			// float's binary value: 59.91f widened directly is about 59.90999984741211, through
			// the string it is 59.91. This screen then finishes, leaving AnalyzeActivity in front.
			AnalyzeActivity.launch(1, 1, Double.parseDouble(Float.toString(position[0])), Double.parseDouble(Float.toString(position[1])), "", "", this);
			finish();
		}
	}

	private void onBackClicked(View v) {
		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f);
		finish();
	}

	/**
	 * Static because it uses only the shared sound fields; cancel closes the dialog after the
	 * click plays.
	 */
	private static void onInfoDialogClose(DialogInterface dialog, int id) {
		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f);
		dialog.cancel();
	}

	/**
	 * The message is HTML from resources; the message TextView is looked up only after show, once
	 * the dialog has built its views, and LinkMovementMethod makes the links in it tappable.
	 */
	private void showInfoDialog(View v) {
		soundPool.play(bubbleSoundId, bubbleVolume, bubbleVolume, 1, 0, 1.0f);
		final AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(Html.fromHtml(getResources().getString(R.string.PositionService_info)))
				.setCancelable(true)
				.setNeutralButton(R.string.close, (dialog, id) -> {
					onInfoDialogClose(dialog, id);
				});
		final AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
		TextView msgBox = helpDialog.findViewById(android.R.id.message);
		msgBox.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private static void onMagfieldDialogClose(DialogInterface dialog, int id) {
		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f);
		dialog.cancel();
	}

	/**
	 * Same pattern as showInfoDialog, with the magnetic-field text and an OK button.
	 */
	private void showMagfieldInfo(View v) {
		soundPool.play(bubbleSoundId, bubbleVolume, bubbleVolume, 1, 0, 1.0f);
		final AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(Html.fromHtml(getResources().getString(R.string.magfield_info)))
				.setCancelable(true)
				.setNeutralButton(R.string.ok, (dialog, id) -> {
					onMagfieldDialogClose(dialog, id);
				});
		final AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
		TextView msgBox = helpDialog.findViewById(android.R.id.message);
		msgBox.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Runs when the user agrees to share the last known position although the service is not
	 * reporting a good fix, so the share dialog opens in mode 1.
	 */
	private void onOldPositionConfirmed(DialogInterface dialog, int which) {
		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f);
		showShareDialog(1);
	}

	private static void onCancelDialog(DialogInterface dialogInterface, int i) {
		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f);
		dialogInterface.cancel();
	}

	/**
	 * With OWNPOSITIONOK set the share dialog opens directly in mode 2. Otherwise only the exact
	 * pair 0,0 counts as no position; refreshViews shows n/a when either coordinate is zero.
	 */
	private void onSendFixedPositionClick(View v) {
		soundPool.play(stoneSoundId, stoneVolume, stoneVolume, 4, 0, 1.0f);
		if (prefs.getBoolean("OWNPOSITIONOK", false)) {
			showShareDialog(2);
			return;
		}
		float[] position = positionService.getPosition();
		if (position[0] == 0f && position[1] == 0f) {
			showDialogOnUi((Html.fromHtml(getResources().getString(R.string.dialog_pb_no_position))), this);
		} else {
			soundPool.play(issueSoundId, issueVolume, issueVolume, 4, 0, 1.0f);
			// Not cancelable, so back or an outside tap does not close it; the user must pick one
			// button. The yes choice sits on the negative button and cancel on the neutral one.
			new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(Html.fromHtml(getResources().getString(R.string.dialog_pb_old_position)))
					.setCancelable(false)
					.setNegativeButton(R.string.yes, (dialogInterface, i) -> {
						onOldPositionConfirmed(dialogInterface, i);
					})
					.setNeutralButton(R.string.cancel, (dialogInterface, i) -> {
						onCancelDialog(dialogInterface, i);
					}).create().show();
		}
	}

	/**
	 * Action 10 marks the service operational, 49 plays the interruption sound, 12 shows a not-ok
	 * standby state, 50 shows an issue dialog and 13 updates the info texts. Info codes 601 and
	 * 699 select the texts; updateStatusFromPrefs also calls this with action 10 to reuse that
	 * branch.
	 */
	@SuppressLint("SetTextI18n")
	@Override
	protected void handleBroadcast(int action, int counter, int OPS_info_code) {
		switch (action) {

			case 10: // own position service operational
				statusText.setTextColor(getResources().getColor(R.color.myGreen));
				statusText.setText(getResources().getText(R.string.active));
				status1Text.setText(Html.fromHtml(getResources().getString(R.string.ops_operational_line1)));
				status2Text.setText(Html.fromHtml(getResources().getString(R.string.ops_operational_line2)));
				accuracyBarCritical1.setVisibility(View.INVISIBLE);
				accuracyBarCritical2.setVisibility(View.INVISIBLE);
				accuracyBarCritical3.setVisibility(View.INVISIBLE);
				accuracyBarCritical4.setVisibility(View.INVISIBLE);
				accuracyBarCritical5.setVisibility(View.INVISIBLE);
				accuracyBarCritical6.setVisibility(View.INVISIBLE);
				break;

			case 49:
				soundPool.play(interruptionSoundId, interruptionVolume, interruptionVolume, 1, 0, 1.0f);
				break;

			case 12: // own position service not ok
				statusText.setTextColor(getResources().getColor(R.color.myRed));
				// The status text has already turned red, so an unknown info code returns with the
				// colour changed but the texts and bars left as they were.
				switch (OPS_info_code) {
					case 699:
						status1Text.setText(Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable)));
						status2Text.setText(Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable_details_full)));
						break;
					case 601:
						status1Text.setText(Html.fromHtml(getResources().getString(R.string.location_setting_off_title)));
						status2Text.setText(Html.fromHtml(getResources().getString(R.string.location_setting_off_details)));
						break;
					default:
						return;
				}
				// A zero counter shows full standby with all critical bars. A non-zero
				// value is appended to the standby label instead, for example "standby-3".
				if (counter == 0) {
					statusText.setText(R.string.standby_full);
					accuracyBarCritical1.setVisibility(View.VISIBLE);
					accuracyBarCritical2.setVisibility(View.VISIBLE);
					accuracyBarCritical3.setVisibility(View.VISIBLE);
					accuracyBarCritical4.setVisibility(View.VISIBLE);
					accuracyBarCritical5.setVisibility(View.VISIBLE);
					accuracyBarCritical6.setVisibility(View.VISIBLE);
				} else {
					// Here the critical bars keep whatever visibility they had before.
					statusText.setText(" " + getResources().getString(R.string.standby) + "-" + counter);
				}
				break;

			case 50: // possible issue while broadcasting
				CharSequence consolidatedMessage;
				// Codes other than 601 and 699 fall through the inner switch and show no dialog.
				switch (OPS_info_code) {
					case 601:
						consolidatedMessage = TextUtils.concat(Html.fromHtml(getResources().getString(R.string.issue_while_broadcast)), Html.fromHtml(getResources().getString(R.string.location_setting_off_title)));
						showMessageDialog(this, consolidatedMessage);
						break;
					case 699:
						consolidatedMessage = TextUtils.concat(Html.fromHtml(getResources().getString(R.string.issue_while_broadcast)), Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable)));
						showMessageDialog(this, consolidatedMessage);
						break;
				}
				break;

			case 13: // new info code from the service
				switch (OPS_info_code) {
					case 601:
						status1Text.setText(Html.fromHtml(getResources().getString(R.string.location_setting_off_title)));
						status2Text.setText(Html.fromHtml(getResources().getString(R.string.location_setting_off_details)));
						break;
					case 699:
						status1Text.setText(Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable)));
						status2Text.setText(Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable_details_full)));
						break;
					default:
						return;
				}
				// The bleep plays only when counter is zero, and only for the recognised
				// codes, because other codes return earlier.
				if (counter == 0) {
					soundPool.play(bleepSoundId, criticalVolume, criticalVolume, 4, 0, 1.0f);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Runs from onResume. The critical bars appear at once when the stored info code is above 1; a
	 * short-lived thread then waits about one second and applies the stored status on the UI
	 * thread. An interrupted sleep is only printed and the update still runs.
	 */
	void startStatusUpdates() {
		if (prefs.getInt("info_code_OPS", 0) > 1) {
			accuracyBarCritical1.setVisibility(View.VISIBLE);
			accuracyBarCritical2.setVisibility(View.VISIBLE);
			accuracyBarCritical3.setVisibility(View.VISIBLE);
			accuracyBarCritical4.setVisibility(View.VISIBLE);
			accuracyBarCritical5.setVisibility(View.VISIBLE);
			accuracyBarCritical6.setVisibility(View.VISIBLE);
		}
		new Thread(() -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			runOnUiThread(this::updateStatusFromPrefs);
		}).start();
	}

	/**
	 * OWNPOSITIONOK takes priority: it reuses the operational branch of handleBroadcast, whose
	 * counter and info code arguments that branch does not read. Otherwise a stored code above 1
	 * only turns the status text red.
	 */
	private void updateStatusFromPrefs() {
		if (prefs.getBoolean("OWNPOSITIONOK", false)) {
			handleBroadcast(10, 1, 1);
		} else if (prefs.getInt("info_code_OPS", 0) > 1) {
			statusText.setTextColor(getResources().getColor(R.color.myRed));
		}
	}

	/**
	 * Binds every view once and wires the back, info and magnetic-field buttons; the send button's
	 * listener is set in onResume instead. Each call replaces the shared statusUpdater with a
	 * refresher tied to this instance.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_position_service);
		LinearLayout go_home_button_LL = findViewById(R.id.sign_return_previous_activity_ll);
		LinearLayout info_positionService_LL = findViewById(R.id.info_icon1_rl);
		LinearLayout magfield_explained_LL = findViewById(R.id.info_magfield);
		sendFixedPositionButton = findViewById(R.id.button_send_fixed_pos);
		statusText = findViewById(R.id.textView_position_service_status);
		status1Text = findViewById(R.id.posServ_status1);
		status2Text = findViewById(R.id.posServ_status2);
		declinationText = findViewById(R.id.val_declination);
		altitudeText = findViewById(R.id.val_altitude);
		magneticFieldText = findViewById(R.id.val_magnetic_field);
		latLonText = findViewById(R.id.val_LatLonDD_compass);
		mgrsText = findViewById(R.id.val_MGRS_compass);
		utmText = findViewById(R.id.val_UTM_compass);
		accuracyBarDynamic1 = findViewById(R.id.accuracy_bar_dynamic1);
		accuracyBarDynamic2 = findViewById(R.id.accuracy_bar_dynamic2);
		accuracyBarDynamic3 = findViewById(R.id.accuracy_bar_dynamic3);
		accuracyBarDynamic4 = findViewById(R.id.accuracy_bar_dynamic4);
		accuracyBarDynamic5 = findViewById(R.id.accuracy_bar_dynamic5);
		accuracyBarDynamic6 = findViewById(R.id.accuracy_bar_dynamic6);
		accuracyBarCritical1 = findViewById(R.id.accuracy_bar_critical1);
		accuracyBarCritical2 = findViewById(R.id.accuracy_bar_critical2);
		accuracyBarCritical3 = findViewById(R.id.accuracy_bar_critical3);
		accuracyBarCritical4 = findViewById(R.id.accuracy_bar_critical4);
		accuracyBarCritical5 = findViewById(R.id.accuracy_bar_critical5);
		accuracyBarCritical6 = findViewById(R.id.accuracy_bar_critical6);
		go_home_button_LL.setOnClickListener(v -> onBackClicked(v));
		info_positionService_LL.setOnClickListener(v -> showInfoDialog(v));
		magfield_explained_LL.setOnClickListener(v -> showMagfieldInfo(v));
		statusUpdater = new PositionRefresher();
	}

	/**
	 * The back key closes the screen directly and returns true so no further handling runs; other
	 * keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the flag first also ends the loop when the interrupt arrives between waits,
		// because the pending interrupt makes the next wait throw and the while check then fails.
		resumed = false;
		// Ends this resume's refresh loop at once, so a quick resume or a rotation leaves one loop.
		statusUpdatesThread.interrupt();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Must be set before the thread starts, or run could read false and return without a
		// single refresh.
		resumed = true;
		// A new thread is started on every resume with the same shared Runnable. The loop from an
		// earlier resume has ended: onPause interrupted it.
		statusUpdatesThread = new Thread(statusUpdater);
		statusUpdatesThread.start();
		calibrationPending = false;
		// Sounds are loaded on every resume and the fields keep the newest ids.
		stoneSoundId = soundPool.load(this, R.raw.stone_button, 1);
		bubbleSoundId = soundPool.load(this, R.raw.bubble_button, 1);
		interruptionSoundId = soundPool.load(this, R.raw.interruption1, 1);
		bleepSoundId = soundPool.load(this, R.raw.bleep1, 1);
		// getValue with resolveRefs true follows references, and getFloat reads the raw data as a
		// float, so these resources have to be float-typed values.
		TypedValue stoneVolumeValue = new TypedValue();
		getResources().getValue(R.dimen.sound_buttonVolumeRatio, stoneVolumeValue, true);
		stoneVolume = stoneVolumeValue.getFloat();
		TypedValue bubbleVolumeValue = new TypedValue();
		getResources().getValue(R.dimen.sound_bubble_buttonVolumeRatio, bubbleVolumeValue, true);
		bubbleVolume = bubbleVolumeValue.getFloat();
		TypedValue interruptionVolumeValue = new TypedValue();
		getResources().getValue(R.dimen.sound_interruptionVolumeRatio, interruptionVolumeValue, true);
		interruptionVolume = interruptionVolumeValue.getFloat();
		TypedValue criticalVolumeValue = new TypedValue();
		getResources().getValue(R.dimen.sound_critical_error_OPSVolumeRatio, criticalVolumeValue, true);
		criticalVolume = criticalVolumeValue.getFloat();
		sendFixedPositionButton.setOnClickListener(v -> onSendFixedPositionClick(v));
		// Called after the sounds and listener are ready; it also runs after every resume, such as
		// a return from a share app.
		startStatusUpdates();
	}

	/**
	 * An inner class, so it reads this activity's views, prefs and positionService directly.
	 */
	private class PositionRefresher implements Runnable {

		/**
		 * Runs on the UI thread. A latitude or longitude of exactly zero shows n/a for all three
		 * coordinate formats; the first non-zero position enables the send button and sets its
		 * colour and bold style.
		 */
		private void refreshViews() {
			float[] position = positionService.getPosition();
			if (position[0] == 0f || position[1] == 0f) {
				latLonText.setText(Html.fromHtml(getResources().getString(R.string.n_a)));
				utmText.setText(Html.fromHtml(getResources().getString(R.string.n_a)));
				mgrsText.setText(Html.fromHtml(getResources().getString(R.string.n_a)));
			} else {
				latLonText.setText(TextUtils.concat(String.valueOf(position[0]), ",", String.valueOf(position[1])));
				String utmStr = CoordinateConverter.toUtm(position[0], position[1]);
				utmText.setText(utmStr);
				String mgrsStr = CoordinateConverter.toMgrs(position[0], position[1]);
				mgrsText.setText(mgrsStr);
				if (!sendFixedPositionButton.isEnabled()) {
					sendFixedPositionButton.setEnabled(true);
					sendFixedPositionButton.setTextColor(getResources().getColor(R.color.button_color_theme2));
					sendFixedPositionButton.setTypeface(null, Typeface.BOLD);
				}
			}
			// Altitude at or below zero shows n/a, so sea level also reads n/a; otherwise it is
			// rounded to whole metres, for example 123.6 gives "124m".
			if (position[2] <= 0f) {
				altitudeText.setText(Html.fromHtml(getResources().getString(R.string.n_a)));
			} else {
				altitudeText.setText(TextUtils.concat(String.valueOf(Math.round(position[2])), "m"));
			}
			// Zero is treated as no reading for declination and field strength; a field of 48.6 is
			// shown as "49µT".
			if (BaseActivity.declination == 0f) {
				declinationText.setText(Html.fromHtml(getResources().getString(R.string.n_a)));
			} else {
				declinationText.setText(TextUtils.concat(String.valueOf(roundTo(declination, 1)), "°"));
			}
			if (BaseActivity.magneticStrength == 0f) {
				magneticFieldText.setText(Html.fromHtml(getResources().getString(R.string.n_a)));
			} else {
				magneticFieldText.setText(TextUtils.concat(String.valueOf(Math.round(magneticStrength)), "\u00B5T"));
			}

			// shift the accuracy history one bar to the left, newest value goes to the last bar
			float yHeight;
			RelativeLayout.LayoutParams layoutParams;

			// Each bar reads its right neighbour's height before that neighbour is changed;
			// running left to right is what keeps the values from being overwritten first.
			yHeight = accuracyBarDynamic2.getLayoutParams().height;
			layoutParams = (RelativeLayout.LayoutParams) accuracyBarDynamic1.getLayoutParams();
			layoutParams.height = (int) yHeight;
			accuracyBarDynamic1.setLayoutParams(layoutParams);

			yHeight = accuracyBarDynamic3.getLayoutParams().height;
			layoutParams = (RelativeLayout.LayoutParams) accuracyBarDynamic2.getLayoutParams();
			layoutParams.height = (int) yHeight;
			accuracyBarDynamic2.setLayoutParams(layoutParams);

			yHeight = accuracyBarDynamic4.getLayoutParams().height;
			layoutParams = (RelativeLayout.LayoutParams) accuracyBarDynamic3.getLayoutParams();
			layoutParams.height = (int) yHeight;
			accuracyBarDynamic3.setLayoutParams(layoutParams);

			yHeight = accuracyBarDynamic5.getLayoutParams().height;
			layoutParams = (RelativeLayout.LayoutParams) accuracyBarDynamic4.getLayoutParams();
			layoutParams.height = (int) yHeight;
			accuracyBarDynamic4.setLayoutParams(layoutParams);

			yHeight = accuracyBarDynamic6.getLayoutParams().height;
			layoutParams = (RelativeLayout.LayoutParams) accuracyBarDynamic5.getLayoutParams();
			layoutParams.height = (int) yHeight;
			accuracyBarDynamic5.setLayoutParams(layoutParams);

			layoutParams = (RelativeLayout.LayoutParams) accuracyBarDynamic6.getLayoutParams();
			// ratio is 1 - accuracy/50: an accuracy of 10 gives 0.8, so with a 120px maximum at
			// density 2 the bar is round(60 * 0.8) = 48dp. 50 or more gives a ratio at or below
			// zero, and the default 666 gives -12.32.
			float ratio = 1.0f - ((prefs.getInt("OPS_ACCURACY", 666)*2.0f)/100.0f);
			int barHeightDp = Math.round((getResources().getDimension(R.dimen.accuracy_bars_maxHeight)/getResources().getDisplayMetrics().density)*ratio);
			// The clamp keeps every height between the minimum and maximum bar dimensions,
			// whatever the ratio.
			yHeight = Math.min(Math.max(toPx(barHeightDp), getResources().getDimension(R.dimen.accuracy_bars_minHeight)), getResources().getDimension(R.dimen.accuracy_bars_maxHeight));
			layoutParams.height = (int) yHeight;
			// The stored accuracy is reset to 666 after each read, so a refresh with no new
			// reading gives the newest bar the same height as that default.
			prefs.edit().putInt("OPS_ACCURACY", 666).apply();
			accuracyBarDynamic6.setLayoutParams(layoutParams);
		}

		/**
		 * The first refresh happens only after the first three-second wait, not when the thread
		 * starts.
		 */
		@Override
		public synchronized void run() {
			// resumed is a static flag that is cleared in onPause, which also interrupts the wait,
			// so the loop ends at the pause.
			while (resumed) {
				try {
					// wait needs the monitor, which is why run is synchronized. Nothing in this
					// class calls notify, so each wait lasts the full timeout unless interrupted.
					wait(3000);
				} catch (InterruptedException e) {
					// An interrupt ends the thread at once, with no last refresh.
					return;
				}
				// Views may only be touched on the UI thread, so each update is posted there
				// rather than run on this thread.
				runOnUiThread(this::refreshViews);
			}
		}
	}

}
