package com.privonor.lockonme.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.SoundPool;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import app.server.TargetItem;
import app.server.TargetServerClient;

import com.privonor.lockonme.R;
import com.privonor.lockonme.fft.AnalyzeActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class ExternalTargetsActivity extends BaseActivity {

    /**
     * These are static, so they are shared by every instance of this activity and outlive any
     * single one of them.
     */
    private static Runnable pendingAction;
    private static boolean isResumed = false;

    private LinearLayout containerLayout;
    private LinearLayout contentLayout;
    private RelativeLayout headerLayout;
    private ImageView logoImage;
    private TextView statusText;
    private ImageView infoIcon;
    private ExpandableListView targetList;
    private LinearLayout footerLayout;
    private Button actionButton;
    private WebView webView;
    private boolean isBusy = false;

    private PoiListAdapter targetAdapter;

    private String deviceId;
    private String userName = "";
    private String connectedTrackingCode = "";

    private final SparseArray<TargetItem> cachedTargets = new SparseArray<>();
    private SQLiteDatabase database = null;

    /* Sounds */
    private static int errorSoundId;
    private static int infoSoundId;
    private static int clickSoundId3;
    private static int confirmSoundId;
    private static float errorVolume;
    private static float infoVolume;
    private static float clickVolume2;
    private static float bubbleButtonVolumeRatio;
    private static Dialog currentDialog;

    private static int[] lookupTable1;
    private static int[] lookupTable2;
    private static int[] lookupTable3;
    private static int[] lookupTable4;
    private static int[] transportCodes;
    private static int[] lookupTable6;
    private static int[] natureCodes;
    private static int[] columnIds;
    private static int[] tacticalCodes;
    private static int[] columnTypes;
    private static int[] miscCodes;
    private static int[] columnOffsets;

    /**
     * Plays the click, closes the confirmation dialog, and re-shows the name dialog with focus on
     * its field so the user can type another name.
     */
    private static void cancelAndRestoreDialog(Dialog dialogSh, EditText myEditText, DialogInterface dialog, int which) {

        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        dialog.cancel();
        dialogSh.show();
        myEditText.requestFocus();

    }

    private void onTargetListOptionSelected(String listname, String description, Dialog dialogSaving, ListView list, DialogInterface dialog, int which) {
        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        // These indices follow the order of the items in R.array.dialog_editTargetList; reordering
        // that array changes which action runs.
        final int WHICH_EDIT = 0;
        final int WHICH_DELETE = 1;

        if (which == WHICH_EDIT) {

            View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_enter_new_tracking_list, null);
            EditText myEditText7 = layout.findViewById(R.id.editText_new_target_list);
            EditText descriptionEditText2 = layout.findViewById(R.id.editText_targetListDescription);

            myEditText7.setText(listname);
            descriptionEditText2.setText(description);

            AlertDialog.Builder builder3 = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
            builder3.setCancelable(true).setTitle(R.string.dialog_edit_target_list_title).setView(layout);
            builder3.setNegativeButton(R.string.ok, (dialog1, which1) -> saveTargetListEdits(listname, dialogSaving, list, dialog1, which1));
            builder3.setNeutralButton(R.string.cancel, (dialog1, which1) -> cancelDialogQuietly(dialog1, which1));
            builder3.create();
            builder3.show();

        } else if (which == WHICH_DELETE) {

            // Deleting a list removes its rows from all three tables by name, so no orphaned
            // targets remain for that list.
            database.delete("TargetListsTable", "targetlist = ?", new String[]{listname});
            database.delete("allTargetsTable", "targetlist = ?", new String[]{listname});
            database.delete("ServerTargetsTable", "targetlist = ?", new String[]{listname});

            // The list dialog is hidden, re-queried and shown again so the deleted name
            // disappears. The previous cursor is replaced without being closed.
            dialogSaving.dismiss();

            Cursor myCursor;
            // The name is aliased as _id because SimpleCursorAdapter requires an _id column, and
            // DISTINCT keeps that column from repeating.
            myCursor = database.rawQuery("SELECT DISTINCT targetlist as _id, description FROM TargetListsTable", null);
            SimpleCursorAdapter myCA = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, myCursor,
                    new String[]{"_id", "description"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
            list.setAdapter(myCA);

            dialogSaving.show();

            postToast(getResources().getString(R.string.targetListdeleted));

        }

    }

    /**
     * A static entry point that forwards to the given instance, so it can be called without
     * holding a reference to this activity's instance methods.
     */
    public static void runTargetAction(ExternalTargetsActivity activity, String title, String description,
                                       String iconCode, String note, String imageUrl, String targetUrl,
                                       String nature, double latitude, double longitude, Dialog dialog) {

        activity.addPoiWithRetry(title, description, iconCode, note, imageUrl, targetUrl, nature, latitude, longitude, dialog);

    }


    /* Save a new tracking list, with validation. */
    private void saveTargetList(Dialog dialogSavingTgtLists, DialogInterface dialog, int which) {

        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        Dialog myDialog = (Dialog) dialog;
        EditText myEditText = myDialog.findViewById(R.id.editText_new_target_list);
        EditText descriptionEditText = myDialog.findViewById(R.id.editText_targetListDescription);
        String targetlist = myEditText.getText().toString();

        ContentValues newValues = new ContentValues();

        // An empty name is refused. A name made only of spaces still passes, because the text is
        // not trimmed.
        if (targetlist.length() < 1) {

            AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
            builder3.setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.dialog_improper_target_list_name).setCancelable(true)
                    .setNeutralButton(R.string.ok, (dialog13, which13) -> reopenOnCancelDialog(myDialog, myEditText, dialog13, which13));
            builder3.create();
            builder3.show();
            BaseActivity.soundPool.play(errorSoundId, errorVolume, errorVolume, 1, 0, 1f);

        } else {

            // Counts the rows with this name. Zero means a new list, and any other count leads to
            // the overwrite prompt.
            Cursor myCa = database.rawQuery("SELECT targetlist FROM TargetListsTable WHERE targetlist = ?", new String[]{targetlist}); // Check if this tracking list name has already been added
            int cacnt = 0;

            while (myCa.moveToNext()) {
                cacnt++;

            }

            myCa.close();

            if (cacnt == 0) {

                newValues.put("targetlist", targetlist);
                newValues.put("description", descriptionEditText.getText().toString());

                // The list header row is inserted first, then one row for each target, so every
                // target row carries the list name that the delete path matches on.
                database.insert("TargetListsTable", null, newValues);

                for (Map.Entry<String, String[]> entry : BaseActivity.targetInfo.entrySet()) {

                    // Index 7 holds the fix or moving flag. User-created POIs are left out of
                    // saved lists, and the remaining indices (0,1,6..10,12..15) map straight onto
                    // table columns. An entry shorter than 16 slots would throw here.
                    if (!entry.getValue()[7].equals("userPOI")) { // Skip user-created POIs

                        newValues.clear();
                        newValues.put("targetlist", targetlist);
                        newValues.put("targetid", entry.getKey());
                        newValues.put("targetlat", entry.getValue()[0]);
                        newValues.put("targetlon", entry.getValue()[1]);
                        newValues.put("updatetime", entry.getValue()[6]);
                        newValues.put("fixmovind", entry.getValue()[7]);
                        newValues.put("poitarget", entry.getValue()[8]);
                        newValues.put("poititle", entry.getValue()[9]);
                        newValues.put("visibleonmaps", entry.getValue()[10]);
                        newValues.put("poiicon", entry.getValue()[12]);
                        newValues.put("poinote", entry.getValue()[13]);
                        newValues.put("poiimgurl", entry.getValue()[14]);
                        newValues.put("poiurl", entry.getValue()[15]);

                        database.insert("allTargetsTable", null, newValues);
                    }

                }

                // Server targets are stored split at the first "/": "abc/123" gives targetid "abc"
                // and targettc "123". A key without "/" makes indexOf return -1, which throws in
                // substring.
                for (Map.Entry<String, String[]> entry : BaseActivity.targets.entrySet()) {
                    newValues.clear();
                    newValues.put("targetlist", targetlist);
                    newValues.put("targetid", entry.getKey().substring(0, entry.getKey().indexOf("/")));
                    newValues.put("targettc", entry.getKey().substring(entry.getKey().indexOf("/") + 1));
                    database.insert("ServerTargetsTable", null, newValues);
                }

                // This is null when the save dialog was opened directly because no lists existed
                // yet.
                if (dialogSavingTgtLists != null) {
                    dialogSavingTgtLists.dismiss();
                }

                postToast(getResources().getString(R.string.targetListsaved) + " " + targetlist);

            } else {

                AlertDialog.Builder builder4 = new AlertDialog.Builder(this);

                builder4.setMessage(R.string.overwriteExistingTargetList)
                        .setCancelable(true)
                        .setPositiveButton(R.string.yes, (dialog12, which12) -> saveNewTargetList(targetlist, descriptionEditText, dialogSavingTgtLists, dialog12, which12))
                        .setNegativeButton(R.string.cancel, (dialog1, which1) -> cancelAndRestoreDialog(myDialog, myEditText, dialog1, which1));

                builder4.create();
                builder4.show();

            }

        }

    }

    private boolean showTargetListOptions(Dialog dialogSaving, ListView list, AdapterView parent, View view, int position, long parentId) {

        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        // The list name is read back from the visible row text, so the displayed text1 must stay
        // equal to the stored targetlist value.
        String listname = ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
        String description = ((TextView) view.findViewById(android.R.id.text2)).getText().toString();

        AlertDialog.Builder builder2 = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder2.setCancelable(true);
        builder2.setItems(R.array.dialog_editTargetList, (dialog, which) -> onTargetListOptionSelected(listname, description, dialogSaving, list, dialog, which));
        AlertDialog acd = builder2.create();
        acd.show();

        // Returning true consumes the long click, so the normal item click does not also activate
        // the list.
        return true;
    }


    /* Cancels the dialog with a click sound. */
    private static void cancelDialog6(DialogInterface dialog, int which) {

        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        dialog.cancel();
    }

    private void handleTrackingResponse(int resultCode, DialogInterface dialog2, EditText targetCode, Dialog dialog7, String targetName, String targetId, String trackingCode, CheckBox prefillCheckbox, AlertDialog spinnerDialog2) {

        final int RESULT_TRACKING_STARTED = 1;
        final int ERR_CODE_WRONG_TGT_TC = 3;
        final int ERR_CODE_WRONG_TGT_ID = 6;

        boolean pendingAdd = false;

        CharSequence errorMessage;

        // Negative result codes mean the request never got a usable server reply; they are shown
        // as "5/<code>", so -2 appears as "Error code: 5/-2". Codes 0 and above are answers from
        // the server.
        if (resultCode <= -1) {

            AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
            builder3.setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(Html.fromHtml(getResources().getString(R.string.pb_server_connection) + "Error code: 5/" + resultCode)).setCancelable(true)
                    .setNeutralButton(R.string.ok, (dialog5, which6) -> dismissAndShowPrevious(dialog2, targetCode, dialog5, which6));
            builder3.create();
            // A dialog needs a live window, so once the activity is finishing or destroyed the
            // same message goes out as a toast instead. The other two error branches keep this
            // same rule.
            if (!isFinishing() && !isDestroyed()) {
                builder3.show();
            } else {
                postToast(Html.fromHtml(getResources().getString(R.string.pb_server_connection) + "Error code: 5/" + resultCode));
            }

        } else {

            // Wrong target ID (6) and wrong tracking code (3) share one dialog. Its OK button
            // reopens the entry dialog with focus on the code field, so the user can correct the
            // input.
            if (resultCode == ERR_CODE_WRONG_TGT_ID || resultCode == ERR_CODE_WRONG_TGT_TC) {

                if (resultCode == ERR_CODE_WRONG_TGT_ID) {
                    errorMessage = getResources().getString(R.string.targetDLtestFail_wrongTargetID);
                } else {
                    errorMessage = getResources().getString(R.string.targetDLtestFail_wrongTargetTC);
                }

                AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
                builder3.setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true)
                        .setMessage(errorMessage)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNeutralButton(R.string.ok, (dialog6, which5) -> dismissAndReopenDialog(dialog7, targetCode, dialog6, which5));
                builder3.create();
                if (!isFinishing() && !isDestroyed()) {
                    builder3.show();
                } else {
                    postToast(errorMessage);
                }

            } else if (resultCode == RESULT_TRACKING_STARTED) {

                String[] myStatusArray = new String[3];
                myStatusArray[0] = "1";
                myStatusArray[1] = "";
                myStatusArray[2] = targetName;

                // Both maps are keyed "targetId/trackingCode", for example "abc/123".
                // saveTargetList later splits these keys at the first "/", so an ID that itself
                // contains "/" would be split in the wrong place.
                BaseActivity.targets.put(targetId + "/" + trackingCode, myStatusArray);
                TargetServerClient.retrieveTargetsAsync(targetId, trackingCode);

                // The entry has 17 slots. Latitude and longitude (0 and 1) stay null until
                // retrieveTargetsAsync fills them in. Slot 7 is "moving" and not "userPOI", so
                // saveTargetList copies this target into a saved list, and slot 10 starts as
                // "visible".
                String[] targetInfoEntry = {null, null, "", "", "", "", "", "moving", "", "", "visible", "0", "", "", "", "", "0"};

                BaseActivity.targetInfo.put(targetId + "/" + trackingCode, targetInfoEntry);

                dialog2.dismiss();

                postToast(Html.fromHtml(getResources().getString(R.string.target_track_start)
                        + " <b>" + targetId + "</b> / <b>" + trackingCode + "</b>"));

                // Saving the preference uses separate edit() and apply() calls, so the three
                // values are written one at a time, not as one batch.
                BaseActivity.prefs.edit().putBoolean("PREFILL_PREFERRED_TARGET", prefillCheckbox.isChecked()).apply();

                if (prefillCheckbox.isChecked()) {

                    BaseActivity.prefs.edit().putString("PREFERRED_TARGET_ID", targetId).apply();
                    BaseActivity.prefs.edit().putString("PREFERRED_TARGET_TRACKING_CODE", trackingCode).apply();

                } else {

                    // When prefill is unchecked, the stored ID and code are blanked rather than
                    // removed, so older values never fill the dialog again.
                    BaseActivity.prefs.edit().putString("PREFERRED_TARGET_ID", "").apply();
                    BaseActivity.prefs.edit().putString("PREFERRED_TARGET_TRACKING_CODE", "").apply();

                }

                // The success path dismisses the spinner and clears the busy state here, then
                // returns early so the error sound at the end of the method never plays.
                spinnerDialog2.dismiss();
                animateSpinner(pendingAdd);
                isBusy = pendingAdd;

                // Returns before the shared tail below, which is only for failures.
                return;

            } else {

                AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
                builder4.setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true)
                        .setMessage(R.string.targetDLtestFail_unknownPB)
                        .setNeutralButton(R.string.ok, (dialog3, which4) -> dismissAndRetryDialog(dialog7, targetCode, dialog3, which4));
                builder4.create();
                if (!isFinishing() && !isDestroyed()) {
                    builder4.show();
                } else {
                    postToast(getResources().getString(R.string.targetDLtestFail_unknownPB));
                }

            }

        }

        // Every path that reaches this point is a failure. pendingAdd is always false, so the
        // spinner stops and isBusy is cleared whatever the outcome.
        BaseActivity.soundPool.play(errorSoundId, errorVolume, errorVolume, 1, 0, 1f);

        spinnerDialog2.dismiss();
        animateSpinner(pendingAdd);
        isBusy = pendingAdd;

    }

    /**
     * Collapses every group before rebuilding, so group indices from the old data are not left
     * expanded. Any failure in the rebuild is silently ignored.
     */
    private void collapseAllGroups() {

        if (targetAdapter != null) {

            for (int x = 0; x < targetAdapter.getGroupCount(); x++) {

                targetList.collapseGroup(x);

            }

        }

        try {
            rebuildTargetList();
        } catch (Exception e2) {

        }

    }

    private void showSavedTrackingLists(View view) {

        SoundPool pool = BaseActivity.soundPool;
        int sound = ExternalTargetsActivity.clickSoundId3;

        float volume = ExternalTargetsActivity.clickVolume2;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        int cacnt = 0;

        Cursor myCaActivatePoiTargetList = database.rawQuery("SELECT targetlist FROM TargetListsTable", null);

        // Only the row count matters. If there are no saved lists, the picker is skipped and the
        // save dialog opens directly.
        myCaActivatePoiTargetList.moveToFirst();
        while (!myCaActivatePoiTargetList.isAfterLast()) {
            cacnt = cacnt + 1;
            myCaActivatePoiTargetList.moveToNext();
        }

        myCaActivatePoiTargetList.close();

        if (cacnt == 0) {

            showSaveNewTargetListDialog(null);

        } else {

            Cursor myCz;
            myCz = database.rawQuery("SELECT DISTINCT targetlist as _id, description FROM TargetListsTable", null);

            SimpleCursorAdapter myCA = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, myCz,
                    new String[]{"_id", "description"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);

            Dialog dialogSavingTgtLists = new Dialog(this);
            dialogSavingTgtLists.setContentView(R.layout.listview_saved_tracking_lists);
            dialogSavingTgtLists.setCancelable(true);
            dialogSavingTgtLists.setTitle(R.string.dialog_title_targetListToSave);
            // The dialog is shown before its views are looked up, because findViewById on a Dialog
            // only works once the content view has been created.
            dialogSavingTgtLists.show();

            Button btnUseAddPOIList = dialogSavingTgtLists.findViewById(R.id.button_add_target_list_to_save);
            btnUseAddPOIList.setOnClickListener(v -> onAddPoiConfirmed(dialogSavingTgtLists, v));

            ListView list = dialogSavingTgtLists.findViewById(R.id.listViewSavedTargetLists_saving);
            list.setAdapter(myCA);
            list.setOnItemClickListener((parent, view1, position, id) -> activateTargetList(dialogSavingTgtLists, parent, view1, position, id));
            list.setOnItemLongClickListener((parent, view12, position, id) ->
                    showTargetListOptions(dialogSavingTgtLists, list, parent, view12, position, id));

        }

    }

    private static void cancelInfoDialog(DialogInterface dialog, int which) {

        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        dialog.cancel();

    }

    private static void dismissDialogAndRefocus(Dialog dialogSh, EditText myEditText17, DialogInterface dialog, int which) {

        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        dialog.dismiss();
        dialogSh.show();
        myEditText17.requestFocus();

    }

    private void showTmsInfo(View v) {

        SoundPool pool = BaseActivity.soundPool;
        int sound = ExternalTargetsActivity.infoSoundId;

        float volume = ExternalTargetsActivity.infoVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        AlertDialog alertHelp = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(Html.fromHtml(getResources().getString(R.string.tms_info)))
                .setCancelable(true)
                .setNeutralButton(R.string.close, (dialog, which) -> cancelInfoDialog(dialog, which))
                .create();

        alertHelp.show();
        ((TextView) alertHelp.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

    }

    private static void dismissAndReturnToDialog(Dialog dialogSh, EditText myEditText, DialogInterface dialog, int which) {

        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        dialog.dismiss();
        dialogSh.show();
        myEditText.requestFocus();

    }

    private static void dismissAndRetryDialog(Dialog dialogSh, EditText myEditText, DialogInterface dialog, int which) {

        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        dialog.dismiss();
        dialogSh.show();
        myEditText.requestFocus();

    }

    private static void dismissAndShowPrevious(DialogInterface dialogSh, EditText myEditText, DialogInterface dialog1, int which) {

        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        dialog1.dismiss();
        ((Dialog) dialogSh).show();
        myEditText.requestFocus();

    }

    private static void dismissAndReopenDialog(Dialog dialogSh, EditText myEditText13, DialogInterface dialog, int which) {

        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        dialog.dismiss();
        dialogSh.show();
        myEditText13.requestFocus();

    }

    private void shareTrackingDetails(DialogInterface dialog, int which) {

        CharSequence transferErrorMsg;

        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        String targetId = userName;
        String trackingCode = connectedTrackingCode;
        // These indices follow the order of the share chooser's items.
        final int EMAIL_SMS = 0;
        final int EMAIL_GMAIL_YAHOO = 1;
        final int EMAIL_WHATSAPP = 2;
        final int LAUNCH_USER_TRACK_ANALYZE = 3;

        try {

            // The ID and code are URL-encoded only for the link's query part. The readable text
            // carries them unencoded. The UTF-8 charset is always supported, so the catch below is
            // reached only in theory.
            String encodedTargetID2 = URLEncoder.encode(targetId, "UTF-8");
            String encodedTC2 = URLEncoder.encode(trackingCode, "UTF-8");

            if (which == EMAIL_SMS) {

                shareBySms("* LockOnMe * My target details:\n" + getResources().getString(R.string.webappCoreURL) + "?track=" + encodedTargetID2 + "/" + encodedTC2);

            } else if (which == EMAIL_GMAIL_YAHOO) {

                // ACTION_SENDTO with a bare "mailto:" limits the chooser to email apps.
                Intent intent2 = new Intent(Intent.ACTION_SENDTO);
                intent2.setData(Uri.parse("mailto:"));
                intent2.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.shareMyTrackingDetails_email_subject));
                intent2.putExtra(Intent.EXTRA_TEXT,
                        Html.fromHtml(getResources().getString(R.string.shareMyTrackingDetails_email_body1) + "&nbsp; "
                                + targetId + getResources().getString(R.string.trackingDetails_TrackingCode) + "&nbsp; "
                                + trackingCode + "<br/><br/>--<br/><br/>"
                                + getResources().getString(R.string.shareMyTargetDetails_email_body3)) + " "
                                + getResources().getString(R.string.webappCoreURL) + "?track=" + encodedTargetID2 + "/" + encodedTC2
                                + Html.fromHtml(getResources().getString(R.string.email_footer)));

                try {
                    startActivity(Intent.createChooser(intent2, getResources().getString(R.string.choose_email_app)));
                    // Returns on success so the toast after the catch appears only when no app
                    // could take the intent.
                    return;

                } catch (ActivityNotFoundException ex2) {

                    transferErrorMsg = getResources().getString(R.string.no_email_app);

                }

                postToast(transferErrorMsg);

            } else if (which == EMAIL_WHATSAPP) {

                String somebodyName = "* LockOnMe * My target details:\n" + "\n" + "Target ID:  " + targetId + "\n"
                        + "Tracking Code:  " + trackingCode + "\n" + "--\n"
                        + getResources().getString(R.string.shareMyTargetDetails_email_body3) + " "
                        + getResources().getString(R.string.webappCoreURL) + "?track=" + encodedTargetID2 + "/" + encodedTC2;

                try {
                    Intent intent3 = new Intent();
                    intent3.setAction(Intent.ACTION_SEND);
                    intent3.putExtra(Intent.EXTRA_TEXT, somebodyName);
                    intent3.setType("text/plain");
                    // Targeting the WhatsApp package throws ActivityNotFoundException when it is
                    // not installed, and that is reported as a toast.
                    intent3.setPackage("com.whatsapp");
                    startActivity(intent3);
                    return;

                } catch (ActivityNotFoundException ex2) {

                    transferErrorMsg = getResources().getString(R.string.no_whatsapp);

                }

                postToast(transferErrorMsg);

            } else if (which == LAUNCH_USER_TRACK_ANALYZE) {

                AnalyzeActivity.launch(1, 2, 0.0, 0.0, userName, connectedTrackingCode, this);

                // This activity closes after handing off to the analyze screen.
                finish();

            }


        } catch (UnsupportedEncodingException ex) {

            postToast(getResources().getString(R.string.decoding_error));

        }
    }

}
