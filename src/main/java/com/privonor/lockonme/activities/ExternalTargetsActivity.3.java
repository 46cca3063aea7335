package com.privonor.lockonme.activities;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import app.server.CoordinateConverter;
import app.server.TargetItem;

import com.privonor.lockonme.R;
import com.privonor.lockonme.fft.AnalyzeActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class ExternalTargetsActivity extends BaseCompassActivity{

    private WebView webView;
    private ExpandableListView targetList;
    private PoiListAdapter targetAdapter;
    private boolean isBusy;

    private void removeTarget(final TargetItem item, final DialogInterface dialog, final int id) {

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        targets.remove(item.key);
        targetInfo.remove(item.key);

        // On an empty map there is nothing linked left to purge, so the scan is skipped.
        if ( !targetInfo.isEmpty() ) {

            String trackingCode;
            String[] node;

            Iterator<Map.Entry<String, String[]>> iterator;
            iterator = targetInfo.entrySet().iterator();

            while (iterator.hasNext()) {

                final Map.Entry<String, String[]> entry = iterator.next();

                node = entry.getValue();

                trackingCode = node[7]; // trackingCode = type

                // Each value array must hold at least nine entries. Index 7 is the entry type and
                // index 8 the key of the target it belongs to, so POI entries tied to the removed
                // target are dropped with it.
                if ( trackingCode.equals("targetPOI") && node[8].equals(item.key) ) {

                    // Removing through the iterator, not through targetInfo, keeps the loop from
                    // failing with a ConcurrentModificationException.
                    iterator.remove();
                }
            }
        }

        animateSpinner(false);

        // This clears the busy flag together with the spinner, so later actions are accepted
        // again.
        isBusy = false;

        if(targetAdapter != null) {

            // Every group is collapsed before the list is rebuilt, so no group stays expanded
            // across the refresh.
            for (int i = 0; i < targetAdapter.getGroupCount(); i++) {

                targetList.collapseGroup(i);
            }
        }

        // The wait runs on a separate thread so the UI thread is not blocked. The rebuild itself
        // is posted back to the UI thread.
        new Thread(this::delayedRefreshTargets).start();

        final String text = this.getResources().getString(R.string.target_removed);

        // The key must hold a "/": with none, indexOf gives -1 and substring(0, -1) throws. Only
        // the first "/" splits, so "A12/x/y" gives target "A12" and tracking code "x/y".
        final String target = item.key.substring(0, item.key.indexOf("/"));

        final String trackingCode = item.key.substring(item.key.indexOf("/") + 1);

        postToast(Html.fromHtml(text + " <b>" + target + "</b> / <b>" + trackingCode + "</b>"));
    }

    private static void cancelDialog2(final DialogInterface dialog, final int id) {

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        dialog.cancel();
    }

    private void shareTargetDetails(final TargetItem item,
                                    final DialogInterface dialog,
                                    final int choice){

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        try {

            final String target = item.key.substring(0, item.key.indexOf("/"));

            final String trackingCode = item.key.substring(item.key.indexOf("/") + 1);

            final String encodingFormat = "UTF-8";

            // The encoded forms are used only in the email and chat links. For example, "a b"
            // becomes "a+b". The SMS link below uses the raw values.
            final String target_80 = URLEncoder.encode(target, encodingFormat);

            final String trackingCode_80 = URLEncoder.encode(trackingCode, encodingFormat);

            // The choice values follow the item order of R.array.dialog_items_sharingChannels: 0
            // is SMS, 1 is email, 2 is a chat app and any other value opens analysis. Reordering
            // that array changes which branch runs.
            if (choice == 0) {

                final String text = "* LockOnMe * Target details:\n";

                final String extendedText = text +
                        getResources().getString(R.string.webappCoreURL) + "?track=" + target + "/" + trackingCode;

                shareBySms(extendedText);

            } else if (choice == 1) {

                Intent send = new Intent(Intent.ACTION_SENDTO);

                String uriText = "mailto:";

                Uri uri = Uri.parse(uriText);

                send.setData(uri);

                send.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.shareTrackingDetails_email_subject));
                // The link is joined outside Html.fromHtml, so it is added as plain text and never
                // parsed as markup. Joining a Spanned to a String yields plain text.
                send.putExtra(Intent.EXTRA_TEXT,

                        Html.fromHtml(getResources().getString(R.string.shareTrackingDetails_email_body1) + "&nbsp; " + target +
                                getResources().getString(R.string.trackingDetails_TrackingCode) + "&nbsp; " + trackingCode + "<br/><br/>--<br/><br/>" +
                                getResources().getString(R.string.shareTargetDetails_email_body3)) + " " +
                                getResources().getString(R.string.webappCoreURL) + "?track=" + target_80 + "/" + trackingCode_80 +
                                Html.fromHtml(getResources().getString(R.string.email_footer)));

                try {

                    // The chooser is opened with only a "mailto:" URI, so the user's mail app
                    // supplies the recipient.
                    startActivity(Intent.createChooser(send, getResources().getString(R.string.choose_email_app)));

                } catch (android.content.ActivityNotFoundException ex) {

                    postToast(getResources().getString(R.string.no_email_app));
                }

            } else if (choice == 2) {

                final String boldHeaderPlain = "* LockOnMe * Target details:\n";

                final String extendedText = boldHeaderPlain + "\nTarget ID:  " + target + "\nTracking Code:  " + trackingCode + "\n--" + "\n" +
                        getResources().getString(R.string.shareTargetDetails_email_body3) + " " +
                        getResources().getString(R.string.webappCoreURL) + "?track=" + target_80 + "/" + trackingCode_80;

                try {

                    Intent whatsAppIntent = new Intent();

                    whatsAppIntent.setAction(Intent.ACTION_SEND);
                    whatsAppIntent.putExtra(Intent.EXTRA_TEXT, extendedText);
                    whatsAppIntent.setType("text/plain");
                    // The package restriction sends the text straight to that one app. If the app
                    // is not installed, startActivity throws ActivityNotFoundException, which the
                    // catch turns into a toast.
                    whatsAppIntent.setPackage("com.whatsapp");

                    startActivity(whatsAppIntent);

                } catch (ActivityNotFoundException ex) {

                    postToast(getResources().getString(R.string.no_whatsapp));
                }

            } else {

                // This branch opens analysis in target mode with zero coordinates, then closes
                // this screen so it is not left on the back stack.
                AnalyzeActivity.launch(1, 2, 0.0d, 0.0d, target, trackingCode, this);

                finish();
            }

        } catch (UnsupportedEncodingException ex) {

            postToast(getResources().getString(R.string.decoding_error));
        }
    }

    private static void doNothing(final DialogInterface dialog) {

    }

    private void shareFixedPosition(final TargetItem item,
                                    final DialogInterface dialog,
                                    final int choice) {

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        // This throws NullPointerException if the key has no info entry. Indexes 0 and 1 hold
        // latitude and longitude as text.
        String lat = Objects.requireNonNull(targetInfo.get(item.key))[0];
        String lon = Objects.requireNonNull(targetInfo.get(item.key))[1];

        // Both conversions run before the branch is chosen, so any text that Double.parseDouble
        // rejects throws NumberFormatException even on the SMS path, which does not use them.
        String mgrsStr = CoordinateConverter.toMgrs(Double.parseDouble(lat), Double.parseDouble(lon));
        String utmStr = CoordinateConverter.toUtm(Double.parseDouble(lat), Double.parseDouble(lon));

        // The choice values follow the item order of R.array.dialog_items_shareChan_fixedP, in the
        // same 0–2 and else layout as the target share.
        if (choice == 0) {

            String headerText = "* LockOnMe * Fixed user position:\n";

            // The raw latitude and longitude text goes into the link unencoded, for example
            // "?fup=48.1/11.5".
            String extendedText = headerText + getResources().getString(R.string.webappCoreURL) + "?fup=" + lat + "/" + lon;

            shareBySms(extendedText);

        } else if (choice == 1) {

            Intent send = new Intent(Intent.ACTION_SENDTO);

            String uriText = "mailto:";

            Uri uri = Uri.parse(uriText);

            send.setData(uri);

            send.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.sendingFixedUSERPosition_email_subject));
            send.putExtra(Intent.EXTRA_TEXT,

                    Html.fromHtml(getResources().getString(R.string.sendingFixedUSERPosition_email_body1) + "&nbsp; " + lat + "," + lon +
                            getResources().getString(R.string.sendingFixedPosition_email_body2) + "&nbsp; " + utmStr +
                            getResources().getString(R.string.sendingFixedPosition_email_body3) + "&nbsp; " + mgrsStr +
                            "<br/><br/>--<br/><br/>" + getResources().getString(R.string.sendingFixedPosition_email_body5) + " " +
                            getResources().getString(R.string.webappCoreURL) + "?fup=" + lat + "/" + lon + "<br/><br/>" +
                            getResources().getString(R.string.sendingFixedPosition_email_body4) + lat + "," + lon +
                            getResources().getString(R.string.email_footer) ));

            try {

                startActivity(Intent.createChooser(send, getResources().getString(R.string.choose_email_app)));

            } catch (android.content.ActivityNotFoundException ex) {

                postToast(getResources().getString(R.string.no_email_app));
            }

        } else if (choice == 2) {

            String headerText = "* LockOnMe * Fixed user position:\n";

            String extendedText = headerText +

                    "\n" + "Lat,Lon:  " + lat + "," + lon +
                    "\n" + "UTM:  " + utmStr +
                    "\n" + "MGRS:  " + mgrsStr +
                    "\n--\n" +
                    getResources().getString(R.string.sendingFixedPosition_email_body5) + " " +
                    getResources().getString(R.string.webappCoreURL) + "?fup=" + lat + "/" + lon +
                    "\n--\n" +
                    getResources().getString(R.string.sendingFixedPosition_email_body4) + lat + "," + lon;

            try {

                Intent whatsAppIntent = new Intent();

                whatsAppIntent.setAction(Intent.ACTION_SEND);
                whatsAppIntent.putExtra(Intent.EXTRA_TEXT, extendedText);
                whatsAppIntent.setType("text/plain");
                whatsAppIntent.setPackage("com.whatsapp");

                startActivity(whatsAppIntent);

            } catch (ActivityNotFoundException ex) {

                postToast(getResources().getString(R.string.no_whatsapp));
            }


        } else {

            // Mode 1 with the parsed coordinates and empty target strings opens analysis on the
            // fixed position instead of a tracked target.
            AnalyzeActivity.launch(1, 1,
                                                Double.parseDouble(lat), Double.parseDouble(lon), "", "", this);

            finish();
        }
    }

    private void showBlankFieldError(final DialogInterface dialog,
                                     final EditText mgrsInput,
                                     final DialogInterface dialog2,
                                     final int id) {

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        // The prompt dialog is dismissed first, then the input dialog is shown again so the user
        // can correct the field in place.
        dialog2.dismiss();

        final int errorColor = getResources().getColor(R.color.errorColor);

        Dialog mgrsField = (Dialog) dialog;

        mgrsField.show();

        String errorMessage = getResources().getString(R.string.field_blank);

        ForegroundColorSpan fgcspan = new ForegroundColorSpan(errorColor);

        SpannableStringBuilder ssbuilder2 = new SpannableStringBuilder(errorMessage);

        // The colour span covers the whole message, from 0 to its length, so the entire error text
        // shows in the error colour.
        ssbuilder2.setSpan(fgcspan, 0, errorMessage.length(), 0);

        mgrsInput.setError(ssbuilder2);

        // Focusing the field makes its error popup visible at once.
        mgrsInput.requestFocus();
    }

    private void showTargetOptions(final TargetItem item,
                                   final DialogInterface dialog,
                                   final int choice){

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        // The choice values follow the option list order: 0 removes the target, 1 shares tracking
        // details and 2 shares the fixed position. Other values do nothing.
        if(choice == 0){

            final AlertDialog.Builder builder = new AlertDialog.Builder(ExternalTargetsActivity.this, 2);

            builder.setMessage(R.string.disengage_from_target)
                    .setCancelable(true)
                    .setNeutralButton(R.string.cancel,
                            (dialog1, id) -> cancelOnClick(dialog1, id))
                    .setNegativeButton(R.string.yes,
                            (dialog1, id) -> removeTarget(item, dialog1, id));

            builder.create();

            builder.show();

        } else if(choice == 1){

            final AlertDialog.Builder builder = new AlertDialog.Builder(ExternalTargetsActivity.this, 2)
                    .setTitle(R.string.dialog_title_shareTrackingDetails)
                    .setCancelable(true)
                    .setOnCancelListener(DialogInterface::cancel)
                    .setItems(R.array.dialog_items_sharingChannels,
                            (dialog1, choice2) -> shareTargetDetails(item, dialog1, choice2));

            builder.create();

            builder.show();

        } else if(choice == 2){

            final AlertDialog.Builder builder = new AlertDialog.Builder(ExternalTargetsActivity.this, 2)
                    .setTitle(R.string.dialog_title_shareFixedPosition)
                    .setCancelable(true)
                    .setOnCancelListener(DialogInterface::cancel)
                    .setItems(R.array.dialog_items_shareChan_fixedP,
                            (dialog1, choice2) -> shareFixedPosition(item, dialog1, choice2));

            builder.create();

            builder.show();
        }
    }

    private void showMgrsIncorrectError(final DialogInterface dialog,
                                        final EditText mgrsInput,
                                        final DialogInterface dialog2,
                                        final int id) {

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        // As with the blank-field error, the prompt is closed and the input dialog re-shown with
        // the field marked.
        dialog2.dismiss();

        final int errorColor = getResources().getColor(R.color.errorColor);

        final Dialog incorrectField = (Dialog) dialog;

        incorrectField.show();

        String errorMessage = this.getResources().getString(R.string.MGRS_coordinate_incorrect);

        ForegroundColorSpan fgcspan = new ForegroundColorSpan(errorColor);

        SpannableStringBuilder ssbuilder2 = new SpannableStringBuilder(errorMessage);

        ssbuilder2.setSpan(fgcspan, 0, errorMessage.length(), 0);

        mgrsInput.setError(ssbuilder2);

        mgrsInput.requestFocus();
    }

    private static void cancelMgrsDialog(final DialogInterface dialog, final int id) {

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        dialog.cancel();
    }

    private void processPositionMgrs(){

        // Any failure during the rebuild is swallowed, so the confirmation toast below is posted
        // even when the rebuild fails.
        try {

            rebuildTargetList();

        } catch(Exception ex){

        }

        postToast(getResources().getString(R.string.processed_position_MGRS));
    }

    private void refreshTargets(){

        try {

            // Failures are swallowed here as well, so a failed refresh leaves the list as it was
            // without any notice.
            rebuildTargetList();

        } catch(Exception ex){

        }
    }

    private void delayedProcessMgrs(){

        try {

            // This runs on a background thread. The pause lets the dialog close before the list is
            // rebuilt on the UI thread.
            Thread.sleep(300);

        } catch (InterruptedException e) {

            e.printStackTrace();
        }

        // The rebuild touches views, so it has to run on the UI thread.
        runOnUiThread(() -> processPositionMgrs());
    }

    private void delayedRefresh(){

        try {

            // This is the same pattern as delayedProcessMgrs, with a 400 ms pause before the
            // refresh.
            Thread.sleep(400);

        } catch (InterruptedException e) {

            e.printStackTrace();
        }

        runOnUiThread(() -> refreshTargets());
    }

    private void showMgrsInvalidError(final DialogInterface dialog,
                                      final EditText mgrsInput,
                                      final DialogInterface dialog2,
                                      final int id) {

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        // This uses the same flow as the other field errors, shown with the invalid-coordinate
        // message.
        dialog2.dismiss();

        final int errorColor = getResources().getColor(R.color.errorColor);

        final Dialog incorrectField = (Dialog) dialog;

        incorrectField.show();

        String errorMessage = this.getResources().getString(R.string.MGRS_coordinate_invalid);

        ForegroundColorSpan fgcspan = new ForegroundColorSpan(errorColor);

        SpannableStringBuilder ssbuilder2 = new SpannableStringBuilder(errorMessage);

        ssbuilder2.setSpan(fgcspan, 0, errorMessage.length(), 0);

        mgrsInput.setError(ssbuilder2);

        mgrsInput.requestFocus();
    }

    /**
     * This does the same removal and linked-POI purge as removeTarget, but schedules the refresh
     * through delayedRefresh.
     */
    private void removeTargetAndCollapse(final TargetItem item,
                                         final DialogInterface dialog,
                                         final int id) {

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        targets.remove(item.key);
        targetInfo.remove(item.key);

        if ( !targetInfo.isEmpty() ) {

            String trackingCode;
            String[] node;

            Iterator<Map.Entry<String, String[]>> iterator;

            iterator = targetInfo.entrySet().iterator();

            while (iterator.hasNext()) {

                final Map.Entry<String, String[]> entry = iterator.next();

                node = entry.getValue();

                trackingCode = node[7]; // trackingCode = type

                // Only entries of type "targetPOI" whose owner key at index 8 matches are removed.
                // Arrays shorter than nine entries throw here.
                if ( trackingCode.equals("targetPOI") && node[8].equals(item.key) ) {

                    iterator.remove();
                }
            }
        }

        animateSpinner(false);

        isBusy = false;

        if(targetAdapter != null) {

            for (int i = 0; i < targetAdapter.getGroupCount(); i++) {

                targetList.collapseGroup(i);
            }
        }

        new Thread(this::delayedRefresh).start();

        final String text = this.getResources().getString(R.string.target_removed);

        // The same rule applies here: the key needs a "/", and everything after the first one is
        // the tracking code.
        final String target = item.key.substring(0, item.key.indexOf("/"));

        final String trackingCode = item.key.substring(item.key.indexOf("/") + 1);

        postToast(Html.fromHtml(text + " <b>" + target + "</b> / <b>" + trackingCode + "</b>"));
    }

    private static void cancelPositionDialog(final DialogInterface dialog, final int id) {

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        dialog.cancel();
    }

    private void shareTargetDetailsAlt(final TargetItem item,
                                       final DialogInterface dialog,
                                       final int choice) {

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        try {

            String target = item.key.substring(0, item.key.indexOf("/"));

            String trackingCode = item.key.substring(item.key.indexOf("/") + 1);

            String encodingFormat = "UTF-8";

            // This encodes the same way as shareTargetDetails. The encoded values are used only in
            // the email and chat links.
            String target_80 = URLEncoder.encode(target, encodingFormat);

            String trackingCode_80 = URLEncoder.encode(trackingCode, encodingFormat);

            // This branch layout matches shareTargetDetails: 0 is SMS with raw values, 1 is email,
            // 2 is a chat app and anything else opens analysis.
            if (choice == 0) {

                String plainText = "* LockOnMe * Target details:\n";

                String extendedText = plainText +

                        getResources().getString(R.string.webappCoreURL) + "?track=" + target + "/" + trackingCode;

                shareBySms(extendedText);

            } else if (choice == 1) {

                Intent send = new Intent(Intent.ACTION_SENDTO);

                String uriText = "mailto:";

                Uri uri = Uri.parse(uriText);

                send.setData(uri);

                send.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.shareTrackingDetails_email_subject));
                send.putExtra(Intent.EXTRA_TEXT,

                        Html.fromHtml(getResources().getString(R.string.shareTrackingDetails_email_body1) + "&nbsp; " + target +
                                getResources().getString(R.string.trackingDetails_TrackingCode) + "&nbsp; " + trackingCode + "<br/><br/>--<br/><br/>" +
                                getResources().getString(R.string.shareTargetDetails_email_body3)) + " " +
                                getResources().getString(R.string.webappCoreURL) + "?track=" + target_80 + "/" + trackingCode_80 +
                                Html.fromHtml(getResources().getString(R.string.email_footer)));

                try {

                    startActivity(Intent.createChooser(send, getResources().getString(R.string.choose_email_app)));

                } catch (android.content.ActivityNotFoundException ex) {

                    postToast(getResources().getString(R.string.no_email_app));
                }

            } else if (choice == 2) {

                String boldHeaderPlain = "* LockOnMe * Target details:\n";

                String boldHeader1 = getResources().getString(R.string.shareTargetDetails_email_body3);

                String extendedText = boldHeaderPlain + "\nTarget ID:  " + target + "\nTracking Code:  " + trackingCode + "\n--" + "\n" +
                        boldHeader1 + " " + getResources().getString(R.string.webappCoreURL) + "?track=" + target_80 + "/" + trackingCode_80;

                try {

                    Intent whatsAppIntent = new Intent();

                    whatsAppIntent.setAction(Intent.ACTION_SEND);
                    whatsAppIntent.putExtra(Intent.EXTRA_TEXT, extendedText);
                    whatsAppIntent.setType("text/plain");
                    whatsAppIntent.setPackage("com.whatsapp");

                    startActivity(whatsAppIntent);

                } catch (ActivityNotFoundException ex) {

                    postToast(getResources().getString(R.string.no_whatsapp));
                }

            } else {

                // This opens analysis in target mode and finishes this activity.
                AnalyzeActivity.launch(1, 2, 0.0d, 0.0d, target, trackingCode, this);

                finish();
            }

        } catch (UnsupportedEncodingException ex) {

            postToast(getResources().getString(R.string.decoding_error));
        }
    }
}
