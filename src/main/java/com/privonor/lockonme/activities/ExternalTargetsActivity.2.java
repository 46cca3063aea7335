package com.privonor.lockonme.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;

import app.server.CoordinateConverter;
import app.server.ServerResponse;
import app.server.TargetItem;
import app.server.TargetServerClient;

import com.privonor.lockonme.R;
import com.privonor.lockonme.fft.AnalyzeActivity;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Screen for adding and managing external targets. The server check runs on a worker thread, and
 * its results go back through runOnUiThread. isBusy is set before that thread starts and cleared
 * once the retry loop ends.
 */
public class ExternalTargetsActivity extends BaseCompassActivity {
    private static int errorSoundId;
    private static float errorVolume;
    private ExpandableListView targetList;
    private TargetAdapter targetAdapter;
    private String userName = "";
    private String connectedTrackingCode = "";
    private boolean isBusy;
    private WebView webView;
    private void checkTargetOnServer(String targetId, String trackingCode,
                                     DialogInterface dialog, EditText editText, Dialog inputDialog,
                                     CheckBox checkbox, AlertDialog popup) {
        int status = -50;
        String message = "";
        // Retry until the server gives a definite answer
        for (int i = 0; i < 20; i++) {
            ServerResponse response = TargetServerClient.authenticateTarget(targetId, trackingCode);
            status = response.getStatus();
            message = response.getMessage();
            if (status >= -10) {
                break;
            }
            // A failed sleep is only logged, so an interrupt cuts one wait short but does not stop
            // the retries.
            try {
                Thread.sleep(400);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // Cleared on the worker thread before the UI callback runs. Code that reads isBusy on the
        // UI thread can see it false before the result dialog appears.
        isBusy = false;
        // Lambdas need effectively final copies of the loop variables.
        int finalStatus = status;
        String finalMessage = message;
        runOnUiThread(() ->
                handleTrackingResponse(finalStatus, dialog, editText,
                        inputDialog, finalMessage, targetId,
                        trackingCode, checkbox, popup));
        // This pause lets the response handler run on the UI thread before the groups collapse.
        // Both posts go to the same UI queue, so their order is kept.
        try {
            Thread.sleep(400);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        runOnUiThread(this::collapseAllGroups);
    }
    /**
     * Only item 0 opens the channel picker. Every other index just plays the click.
     */
    private void showShareDetailsDialog(DialogInterface dialog, int whichButton) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        if (whichButton == 0) {
            AlertDialog.Builder shareDialog = new AlertDialog.Builder(this, 2)
                    .setTitle(R.string.dialog_title_shareMyTrackingDetails).setCancelable(true)
                    .setOnCancelListener(DialogInterface::cancel)
                    .setItems(R.array.dialog_items_sharingChannels, this::shareTrackingDetails);
            shareDialog.create();
            shareDialog.show();
        }
    }
    /**
     * Checks run in a fixed order, and the first failure shows its alert and plays the error
     * sound: already connected to this ID and code, already tracked, ID too short, code too short.
     * Only input that passes every check reaches the server.
     */
    private void connectTarget(DialogInterface dialog, int whichButton) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        Dialog inputDialog = (Dialog) dialog;
        EditText editTextTargetID = inputDialog.findViewById(R.id.editTargetID);
        EditText editTrackingCode = inputDialog.findViewById(R.id.editTargetTrackingCode);
        CheckBox checkbox = inputDialog.findViewById(R.id.checkbox_prefill_target_details);
        AlertDialog resultDialog;
        final AlertDialog popup;
        // Both fields are trimmed first, so the length checks and comparisons ignore surrounding
        // spaces.
        final String targetID = editTextTargetID.getText().toString().trim();
        final String trackingCode = editTrackingCode.getText().toString().trim();
        // Case-insensitive on both parts. Reconnecting with the same ID and code in a different
        // case still counts as already connected.
        if (userName.equalsIgnoreCase(targetID) && connectedTrackingCode.equalsIgnoreCase(trackingCode)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.alreadyConnectedToTarget).setCancelable(true)
                    .setNeutralButton(R.string.ok,
                            (dialog13, which) -> reopenDialog(inputDialog, dialog13, which));
            resultDialog = builder.create();
        } else {
            // The keys in targets are assumed to be "ID/code". They are compared ignoring case,
            // which makes this a linear scan instead of a map lookup. For example, "abcde/XYZ12"
            // matches the stored key "ABCDE/xyz12".
            String targetKey = (targetID + "/" + trackingCode);
            boolean targetExists = false;
            Iterator iterator = targets.entrySet().iterator();
            Map.Entry entry;
            while (iterator.hasNext()) {
                entry = (Map.Entry) iterator.next();
                if (((String) entry.getKey()).equalsIgnoreCase(targetKey)) {
                    targetExists = true;
                    break;
                }
            }
            if (targetExists) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.alreadyTrackingTarget).setCancelable(true)
                        .setNeutralButton(R.string.ok,
                                (dialog12, which) -> reopenDialogWithSound(inputDialog, dialog12, which));
                resultDialog = builder.create();
            } else {
                // The empty check is already covered by length < 5. Both conditions reject the
                // same input, for example "abc".
                if (targetID.equals("") || targetID.length() < 5) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.improperTargetID).setCancelable(true)
                            .setNeutralButton(R.string.ok,
                                    (dialog1, which) -> dismissDialogAndRefocus(inputDialog, editTextTargetID, dialog1, which));
                    resultDialog = builder.create();
                } else {
                    // Same rule for the tracking code: at least 5 characters after trimming.
                    if (trackingCode.equals("") || trackingCode.length() < 5) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(R.string.improperTargetTrackCode).setCancelable(true)
                                .setNeutralButton(R.string.ok,
                                        (dialog14, which) -> dismissAndReturnToDialog(inputDialog, editTrackingCode, dialog14, which));
                        resultDialog = builder.create();
                    } else {
                        // This popup cannot be cancelled. checkTargetOnServer receives it so the
                        // response handler can close it.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.checking_target_on_server)
                                .setMessage(R.string.wait).setCancelable(false);
                        popup = builder.create();
                        // Skipped if the activity is going away, since showing a dialog on a
                        // finishing activity fails. The server check still starts.
                        if (!isFinishing() && !isDestroyed()) {
                            popup.show();
                        }
                        animateSpinner(true);
                        isBusy = true;
                        new Thread(() ->
                                checkTargetOnServer(targetID, trackingCode, dialog, editTextTargetID, inputDialog,
                                        checkbox, popup)).start();
                        // Returns early so the error dialog and error sound below are skipped on
                        // this path. The result arrives through handleTrackingResponse.
                        return;
                    }
                }
            }
        }
        // resultDialog is assigned on every branch that does not return, so it is never unset
        // here.
        resultDialog.show();
        soundPool.play(errorSoundId, errorVolume, errorVolume, 1, 0, 1);
    }
    private static void cancelFixedPositionDialog(DialogInterface dialog, int whichButton) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        dialog.cancel();
    }
    private static void cancelTargetDialog(DialogInterface dialog, int whichButton) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        dialog.cancel();
    }
    /**
     * Any exception from the rebuild is swallowed, so a failed refresh leaves the old list on
     * screen without notice.
     */
    private void refreshListSafely() {
        try {
            rebuildTargetList();
        } catch (Exception e) {
            // ignore
        }
    }
    private static void ignoreDialog(DialogInterface dialog) {
    }
    /**
     * The 300 ms wait runs on a worker thread, so the collapse requests queued just before it
     * reach the UI thread ahead of the rebuild.
     */
    private void delayedRefreshList() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        runOnUiThread(this::refreshListSafely);
    }
    /**
     * Closes the alert, shows the input dialog again, then marks the latitude field with a red
     * "blank" error and focuses it so the user can fix the entry.
     */
    private void showLatitudeBlankError(DialogInterface dialog, EditText editTextLatRef, DialogInterface dialog1, int whichButton) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        dialog1.dismiss();
        ((Dialog) dialog).show();
        String blankField = getResources().getString(R.string.field_blank);
        ForegroundColorSpan fgcspan = new ForegroundColorSpan(getResources().getColor(R.color.errorColor));
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(blankField);
        //noinspection ALL
        ssbuilder.setSpan(fgcspan, 0, blankField.length(), 0);
        editTextLatRef.setError(ssbuilder);editTextLatRef.requestFocus();
    }
    /**
     * Removes the entry, clears the busy state, and collapses all groups right away. The list
     * rebuild and the toast are queued to follow.
     */
    private void removeFixedPosition(String targetID, DialogInterface dialog, int whichButton) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        targetInfo.remove(targetID);
        animateSpinner(false);
        isBusy = false;
        if (targetAdapter != null) {
            for (int i = 0; i < targetAdapter.getGroupCount(); i++) {
                targetList.collapseGroup(i);
            }
        }
        // The rebuild is delayed by about 300 ms and runs on the UI thread.
        new Thread(this::delayedRefreshList).start();
        postToast(getResources().getString(R.string.fixed_position_removed));
    }
    private void showLongitudeBlankError(DialogInterface dialog, EditText editTextLonRef, DialogInterface dialog1, int whichButton) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        dialog1.dismiss();
        ((Dialog) dialog).show();
        String blankField = getResources().getString(R.string.field_blank);
        ForegroundColorSpan fgcspan2 = new ForegroundColorSpan (getResources().getColor(R.color.errorColor));
        SpannableStringBuilder ssbuilder2 = new SpannableStringBuilder(blankField);
        //noinspection ALL
        ssbuilder2.setSpan(fgcspan2, 0, blankField.length(), 0);
        editTextLonRef.setError(ssbuilder2);editTextLonRef.requestFocus();
    }
    /**
     * whichButton picks the channel: 0 SMS, 1 email, 2 WhatsApp, and any other value hands off to
     * AnalyzeActivity.
     */
    private void shareFixedPosition(String lat, String lon, TargetItem info, DialogInterface dialog, int whichButton) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        // Both conversions and every Double.parseDouble run before the channel choice. A
        // non-numeric lat or lon throws here on every button.
        String mgrs = CoordinateConverter.toMgrs(Double.parseDouble(lat), Double.parseDouble(lon));
        String utm = CoordinateConverter.toUtm(Double.parseDouble(lat), Double.parseDouble(lon));
        if (whichButton == 0) {
            String messageBody;
            // Types containing "fixed position" get the fp link parameter. All others get fup.
            if (info.type.contains("fixed position")) {
                messageBody = "* LockOnMe * Fixed position:\n"
                        + getResources().getString(R.string.webappCoreURL)
                        + "?fp=" + lat + "/" + lon;
            } else {
                messageBody = "* LockOnMe * Fixed user position:\n"
                        + getResources().getString(R.string.webappCoreURL)
                        + "?fup=" + lat + "/" + lon;
            }
            shareBySms(messageBody);
        } else {
            if (whichButton == 1) {
                // ACTION_SENDTO with a bare mailto URI limits the chooser to email apps.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                Spanned body;
                if (info.type.contains("fixed position")) {
                    body = Html.fromHtml(
                            getResources().getString(R.string.sendingFixedPosition_email_body1)
                                    + "&nbsp; " + lat + "," + lon
                                    + getResources().getString(R.string.sendingFixedPosition_email_body2)
                                    + "&nbsp; " + utm
                                    + getResources().getString(R.string.sendingFixedPosition_email_body3)
                                    + "&nbsp; " + mgrs
                                    + "<br/><br/>--<br/><br/>"
                                    + getResources().getString(R.string.sendingFixedPosition_email_body5) + " "
                                    + getResources().getString(R.string.webappCoreURL) + "?fp=" + lat + "/" + lon
                                    + "<br/><br/>"
                                    + getResources().getString(R.string.sendingFixedPosition_email_body4) + lat + "," + lon
                                    + getResources().getString(R.string.email_footer));
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                            getResources().getString(R.string.sendingFixedPosition_email_subject));
                } else {
                    body = Html.fromHtml(
                            getResources().getString(R.string.sendingFixedUSERPosition_email_body1) + "&nbsp; " + lat + "," + lon
                                    + getResources().getString(R.string.sendingFixedPosition_email_body2)
                                    + "&nbsp; " + utm
                                    + getResources().getString(R.string.sendingFixedPosition_email_body3)
                                    + "&nbsp; " + mgrs
                                    + "<br/><br/>--<br/><br/>"
                                    + getResources().getString(R.string.sendingFixedPosition_email_body5) + " "
                                    + getResources().getString(R.string.webappCoreURL) + "?fup=" + lat + "/" + lon
                                    + "<br/><br/>"
                                    + getResources().getString(R.string.sendingFixedPosition_email_body4) + lat + "," + lon
                                    + getResources().getString(R.string.email_footer));
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                            getResources().getString(R.string.sendingFixedUSERPosition_email_subject));
                }
                intent.putExtra(Intent.EXTRA_TEXT, body);
                try {
                    startActivity(Intent.createChooser(intent,
                            getResources().getString(R.string.choose_email_app)));
                } catch (ActivityNotFoundException ex) {
                    postToast(getResources().getString(R.string.no_email_app));
                }
            } else if (whichButton == 2) {
                String fullBody;
                if (info.type.contains("fixed position")) {
                    fullBody = "* LockOnMe * Fixed position:\n\nLat,Lon:  "
                            + lat + "," + lon + "\nUTM:  " + utm + "\nMGRS:  " + mgrs + "\n--\n"
                            + getResources().getString(R.string.sendingFixedPosition_email_body5) + " "
                            + getResources().getString(R.string.webappCoreURL) + "?fp=" + lat + "/" + lon;
                } else {
                    fullBody = "* LockOnMe * Fixed user position:\n\nLat,Lon:  "
                            + lat + "," + lon + "\nUTM:  " + utm + "\nMGRS:  " + mgrs + "\n--\n"
                            + getResources().getString(R.string.sendingFixedPosition_email_body5) + " "
                            + getResources().getString(R.string.webappCoreURL)
                            + "?fup=" + lat + "/" + lon;
                }
                fullBody = fullBody + "\n--\n"
                        + getResources().getString(R.string.sendingFixedPosition_email_body4) + lat + "," + lon;
                try {
                    Intent whatsappIntent = new Intent();
                    whatsappIntent.setAction(Intent.ACTION_SEND);
                    whatsappIntent.putExtra(Intent.EXTRA_TEXT, fullBody);
                    whatsappIntent.setType("text/plain");
                    // Restricted to that one package. If it is not installed, the
                    // ActivityNotFoundException is caught below.
                    whatsappIntent.setPackage("com.whatsapp");
                    startActivity(whatsappIntent);
                } catch (ActivityNotFoundException ex) {
                    postToast(getResources().getString(R.string.no_whatsapp));
                }
            } else {
                // This screen is closed after the hand-off.
                AnalyzeActivity.launch(1, 1, Double.parseDouble(lat), Double.parseDouble(lon), "", "", this);
                finish();
            }
        }
    }
    /**
     * The rebuild is best-effort. The toast is shown even when the rebuild throws.
     */
    private void showProcessedPositionMessage() {
        try {
            rebuildTargetList();
        } catch (Exception e) {
            // ignore
        }
        postToast(getResources().getString(R.string.processed_position_LATLON));
    }
    /**
     * Options: 0 remove after a Yes confirmation, 1 add as POI (requires a connected user), 2
     * share.
     */
    private void onFixedPositionOption(String targetID, TargetItem info, DialogInterface dialog, int whichButton) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        // requireNonNull throws if targetID has no entry. Fields 0 and 1 are lat and lon as
        // strings.
        String saveLat = Objects.requireNonNull(targetInfo.get(targetID))[0];
        String saveLon = Objects.requireNonNull(targetInfo.get(targetID))[1];
        if (whichButton == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, 2)
                    .setMessage(R.string.remove_fixed_position)
                    .setCancelable(true)
                    .setNeutralButton(R.string.cancel,
                            ExternalTargetsActivity::cancelFixedPositionDialog)
                    .setNegativeButton(R.string.yes,
                            (dialog13, which) -> removeFixedPosition(targetID, dialog13, which));
            AlertDialog trackResponseCheckingPopup = builder.create();
            trackResponseCheckingPopup.show();
        } else if (whichButton == 1) {
            // An empty userName means no connection yet, so the POI option only shows the
            // connect-first message.
            if (userName.equals("")) {
                showDialogOnUi(Html.fromHtml(getResources().getString(R.string.connect_first)), this);
            } else {
                // Despite the names, these hold plain decimal degrees parsed from the stored
                // strings, with no 1e7 scaling.
                double latE7 = Double.parseDouble(saveLat);
                double lonE7 = Double.parseDouble(saveLon);
                showAddPoiDialog(1, latE7, lonE7, targetID);
            }
        } else if (whichButton == 2) {
            AlertDialog.Builder shareFixedPositionDialog = new AlertDialog.Builder(this, 2)
                    .setTitle(R.string.dialog_title_shareFixedPosition)
                    .setCancelable(true)
                    .setOnCancelListener(DialogInterface::cancel)
                    .setItems(R.array.dialog_items_shareChan_fixedP,
                            (clicked1, which) ->
                                    shareFixedPosition(saveLat, saveLon, info, clicked1, which));
            shareFixedPositionDialog.create();
            shareFixedPositionDialog.show();
        }
    }
    private void onCloseClicked(View view) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        finish();
    }
    private static void cancelOnClick(DialogInterface dialog, int whichButton) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        dialog.cancel();
    }
    /**
     * The 300 ms wait keeps the collapses queued earlier ahead of the rebuild and the toast.
     */
    private void delayedProcessedMessage() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        runOnUiThread(this::showProcessedPositionMessage);
    }
    private void refreshTargetsSafely() {
        try {
            rebuildTargetList();
        } catch (Exception e) {
            // ignore
        }
    }
    /**
     * Closes the error alert and shows the input dialog again, so the user's entries stay in
     * place.
     */
    private static void returnToDialog(DialogInterface dialog, DialogInterface dialog14, int which13) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        dialog14.dismiss();
        ((Dialog) dialog).show();
    }
    private void delayedRefreshTargets() {
        try {
            Thread.sleep(400);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        runOnUiThread(this::refreshTargetsSafely);
    }
    /**
     * Validates the lat/lon entry, latitude first. On success it adds a new target and returns
     * early. Otherwise exactly one alert is built and shown at the end.
     */
    private void saveLatLonPosition(DialogInterface dialog, int whichButton) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        Dialog dialogLatLon = (Dialog) dialog;
        EditText editTextLatRef = dialogLatLon.findViewById(R.id.lat_ref);
        EditText editTextLonRef = dialogLatLon.findViewById(R.id.lon_ref);
        // All spaces are removed, so "12. 5" parses as "12.5". Because of this, a field holding
        // only spaces counts as blank.
        String inputLat = editTextLatRef.getText().toString().replace(" ", "");
        String inputLon = editTextLonRef.getText().toString().replace(" ", "");
        AlertDialog.Builder popup;
        if (inputLat.equalsIgnoreCase("")) {
            popup = new AlertDialog.Builder(this, 2)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.latitude_field_blank).setCancelable(true)
                    .setNeutralButton(R.string.ok, (dialog16, which) ->
                            showLatitudeBlankError(dialog, editTextLatRef, dialog16, which));
        } else if (inputLon.equalsIgnoreCase("")) {
            popup = new AlertDialog.Builder(this, 2)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.longitude_field_blank).setCancelable(true)
                    .setNeutralButton(R.string.ok, (dialog15, which) ->
                            showLongitudeBlankError(dialog, editTextLonRef, dialog15, which));
        } else {
            try {
                Location locationr = new Location("");
                // Float parsing limits precision to about 7 significant digits when building the
                // Location and checking the conversion. The stored strings keep the digits the
                // user typed.
                locationr.setLatitude(Float.parseFloat(inputLat));
                locationr.setLongitude(Float.parseFloat(inputLon));
                // Converting checks that the coordinates are valid
                CoordinateConverter.toUtm(Float.parseFloat(inputLat), Float.parseFloat(inputLon));
                // The key carries only HH:mm:ss. Two entries saved within the same second share a
                // key, and the second replaces the first.
                String latlonTarget = "Lat,lon-" + new SimpleDateFormat("HH:mm:ss").format(System.currentTimeMillis());
                String latlonTimestamp = new SimpleDateFormat("yyyy-M-dd HH:mm:ss").format(System.currentTimeMillis());
                // A 17-field record: lat, lon, a timestamp at index 6, a type tag at index 7 and
                // "visible" at index 10. Other code depends on these positions, so the order must
                // not change.
                String[] latlonParams = {inputLat, inputLon, "", "", "", "", latlonTimestamp, "LATLONtarget", "", "", "visible", "0", "0", "", "", "", "0"};
                targetInfo.put(latlonTarget, latlonParams);
                animateSpinner(false);
                isBusy = false;
                if (targetAdapter != null) {
                    for (int i = 0; i < targetAdapter.getGroupCount(); i++) {
                        targetList.collapseGroup(i);
                    }
                }
                new Thread(this::delayedProcessedMessage).start();
                return;
            } catch (IllegalArgumentException ex) {
                popup = new AlertDialog.Builder(this, 2)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.LATLON_conversion_error).setCancelable(true)
                        .setNeutralButton(R.string.ok, (dialog151, which) ->
                                returnToDialog(dialog, dialog151, which));
            }
        }
        // Reached only on a validation failure, so popup is always assigned here.
        popup.create();
        popup.show();
    }
}
