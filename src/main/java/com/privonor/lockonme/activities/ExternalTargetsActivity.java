/*
 * Runs a screen that lists tracked server targets, fixed positions and points of interest (POIs).
 * They are kept in the shared BaseActivity.targets and BaseActivity.targetInfo maps and shown as
 * an expandable list. rebuildTargetList turns each targetInfo entry (a 17-slot string array keyed
 * by name) into TargetItem groups, with child rows for the POIs that name the group as host;
 * PoiListAdapter draws those groups from the same cachedTargets SparseArray. Dialogs add targets
 * (checked with the server on a worker thread), enter positions as lat/lon or MGRS, create, remove
 * and share POIs, and save or load named lists in three SQLite tables. Server calls and short
 * pauses run on plain threads that post results back with runOnUiThread, while isBusy keeps the
 * header logo turning. PollingTask, started in onResume, refreshes the connected target's identity
 * and rebuilds the list every four seconds until onPause clears isResumed.
 */
package com.privonor.lockonme.activities;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import app.server.CoordinateConverter;
import app.server.ImageLoadTask;
import app.server.ServerResponse;
import app.server.TargetDatabaseHelper;
import app.server.TargetItem;
import app.server.TargetServerClient;
import tasks.PoiSaveTask;

import com.privonor.lockonme.R;
import com.privonor.lockonme.fft.AnalyzeActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

/**
 * Screen listing the external targets, fixed positions and their POIs.
 *
 * Screen for adding and managing external targets. The server check runs on a worker thread, and
 * its results go back through runOnUiThread. isBusy is set before that thread starts and cleared
 * once the retry loop ends.
 */
public class ExternalTargetsActivity extends BaseActivity {

    /**
     * These are static, so they are shared by every instance of this activity and outlive any
     * single one of them. pendingAction is set in onCreate, isResumed in onResume and onPause.
     */
    private static Runnable pendingAction;
    /**
     * isResumed is the loop condition of PollingTask. onPause sets it false, so the polling thread
     * leaves its loop at its next check, which comes at most about four seconds later because of
     * the sleep between passes. Being static, it is shared by every instance of this activity.
     */
    private static boolean isResumed = false;

    /**
     * Holds the rotating logo. startLogoRotation makes it visible when a turn starts and hides it
     * when a turn ends with isBusy false.
     */
    private LinearLayout containerLayout;
    private LinearLayout contentLayout;
    private RelativeLayout headerLayout;
    private ImageView logoImage;
    private TextView statusText;
    private ImageView infoIcon;
    private ExpandableListView targetList;
    private LinearLayout footerLayout;
    private Button actionButton;
    /**
     * Shows the public targets page. showPublicTargets loads it and registers TrackingBridge under
     * the name Android; the WebViewClient set in onCreate hands tracking links to other apps.
     */
    private WebView webView;
    /**
     * Read by the logo animation's end callback: while it is true, each finished turn starts
     * another. It is written from the UI thread and from worker threads (checkTargetOnServer,
     * addPoiWithRetry, removePoiOnServer), and each long task clears it when it ends.
     */
    private boolean isBusy = false;

    /**
     * Created on the first rebuildTargetList call. The collapse loops test it for null because
     * they can run before any rebuild has happened.
     */
    private PoiListAdapter targetAdapter;

    private String deviceId;
    private String userName = "";   // the connected target's, set by PollingTask
    /**
     * Pairs with userName, and both start empty. An empty userName is what onFixedPositionOption
     * and onTargetPoiOption test to refuse POI creation before a connected target is known.
     */
    private String connectedTrackingCode = "";

    /**
     * List groups keyed 0..n-1 in the order rebuildTargetList adds them. PoiListAdapter receives
     * this same SparseArray instance, so clearing and refilling it changes what the adapter
     * returns, and notifyDataSetChanged then redraws the rows.
     */
    private final SparseArray<TargetItem> cachedTargets = new SparseArray<>();
    /**
     * Opened writable in onCreate and closed in onDestroy. It holds TargetListsTable (list name
     * and description), allTargetsTable (one row per targetInfo entry of a list) and
     * ServerTargetsTable (one row per targets key of a list).
     */
    private SQLiteDatabase database = null;

    /* Sounds, loaded in onResume */
    private static int errorSoundId;
    private static int infoSoundId;
    private static int stoneButtonSound;
    private static int confirmSoundId;
    private static float errorVolume;
    private static float infoVolume;
    private static float buttonVolume;
    private static float bubbleButtonVolumeRatio;
    /**
     * The POI icon picker last opened by showPoiIconDialog. Each icon selection handler dismisses
     * it after storing the chosen code. It is static, so it refers to the last picker shown by any
     * instance.
     */
    private static Dialog currentDialog;

    // selection codes and icons of the POI icon picker tabs, read in onCreate
    private static int[] placesCodes;
    /**
     * Each codes array is index-aligned with its icons array: a grid tap at position i stores
     * codes[i] in poiIconCode and shows icons[i]. The two arrays of a tab must therefore have the
     * same length and order.
     */
    private static int[] placesIcons;
    private static int[] navigationCodes;
    private static int[] navigationIcons;
    private static int[] transportCodes;
    private static int[] transportIcons;
    private static int[] natureCodes;
    private static int[] natureIcons;
    private static int[] tacticalCodes;
    private static int[] tacticalIcons;
    private static int[] miscCodes;
    private static int[] miscIcons;

    /**
     * Icon code sent with the next POI upload. showAddPoiDialog resets it to the first misc code,
     * the picker handlers overwrite it, and addPoiWithRetry reads it on each upload attempt.
     */
    private String poiIconCode;

    private static boolean refreshActive;
    private static Runnable refreshRunnable;
    private static int savedGroup;
    private static int savedChild;
    private static int listPosition;
    private static int listOffset;
    private static float azimuth;
    private static float pitch;
    private static float roll;
    private static int[] expandedGroups;
    private static float primaryVolumeRatio;
    private static float secondaryVolumeRatio;

    /**
     * Negative button of the overwrite prompt in saveTargetList. It plays the click, cancels the
     * prompt, then shows the name dialog again with focus on its name field so another name can be
     * typed. AlertDialog buttons close the dialog they belong to, so the name dialog has to be
     * shown again explicitly.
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

    /**
     * Static entry point that runs addPoiWithRetry on the given activity. addPoiWithRetry sleeps
     * between server attempts and posts its outcome with runOnUiThread, so this belongs on a
     * worker thread rather than the UI thread.
     */
    public static void runTargetAction(ExternalTargetsActivity activity, String userId, String password,
                                       String trackingCode, String title, String note, String url,
                                       String imgUrl, double latitude, double longitude, Dialog dialog) {

        activity.addPoiWithRetry(userId, password, trackingCode, title, note, url, imgUrl, latitude, longitude, dialog);

    }


    /* Save a new tracking list, with validation. */
    private void saveTargetList(Dialog dialogSavingTgtLists, DialogInterface dialog, int which) {

        // OK button of the new-list dialog. dialogSavingTgtLists is the saved-lists dialog to
        // close on success. It is null when the name dialog was opened straight away because no
        // list existed yet.
        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        // The DialogInterface handed to the button is the name dialog itself, so the name and
        // description fields are looked up on it.
        Dialog myDialog = (Dialog) dialog;
        EditText myEditText = myDialog.findViewById(R.id.editText_new_target_list);
        EditText descriptionEditText = myDialog.findViewById(R.id.editText_targetListDescription);
        String targetlist = myEditText.getText().toString();

        ContentValues newValues = new ContentValues();

        // An empty name shows an alert whose OK reopens the name dialog with focus on the field.
        // Nothing is written to the database in this case.
        if (targetlist.length() < 1) {

            AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
            builder3.setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.dialog_improper_target_list_name).setCancelable(true)
                    .setNeutralButton(R.string.ok, (alert, button) -> reopenDialogWithFocus(myDialog, myEditText, alert, button));
            builder3.create();
            builder3.show();
            BaseActivity.soundPool.play(errorSoundId, errorVolume, errorVolume, 1, 0, 1f);

        } else {

            // Counts the rows that have exactly this name. The name is passed as a query argument,
            // so quotes in it do not change the SQL text.
            Cursor cursor = database.rawQuery("SELECT targetlist FROM TargetListsTable WHERE targetlist = ?", new String[]{targetlist}); // Check if this tracking list name has already been added
            int count = 0;

            while (cursor.moveToNext()) {
                count++;

            }

            cursor.close();

            // A new name writes one TargetListsTable row, then the current targetInfo and targets
            // contents under that name. A taken name instead asks whether to overwrite; Yes goes
            // to saveNewTargetList, which deletes the old rows first.
            if (count == 0) {

                newValues.put("targetlist", targetlist);
                newValues.put("description", descriptionEditText.getText().toString());

                database.insert("TargetListsTable", null, newValues);

                for (Map.Entry<String, String[]> entry : BaseActivity.targetInfo.entrySet()) {

                    // Index 7 holds the fix or moving flag. User-created POIs are left out of
                    // saved lists, and the remaining indices (0,1,6..15) map straight onto
                    // table columns. An entry shorter than 16 slots would throw here.
                    if (!entry.getValue()[7].equals("userPOI")) { // Skip user-created POIs

                        // newValues is reused for every row, so it is cleared each time to drop
                        // the columns of the previous insert.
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
                        newValues.put("direction", entry.getValue()[11]);
                        newValues.put("poiicon", entry.getValue()[12]);
                        newValues.put("poinote", entry.getValue()[13]);
                        newValues.put("poiimgurl", entry.getValue()[14]);
                        newValues.put("poiurl", entry.getValue()[15]);

                        database.insert("allTargetsTable", null, newValues);
                    }

                }

                // Each targets key has the form id/code and is split at the first "/" into
                // targetid and targettc. For example, "abcde/XY123" gives "abcde" and "XY123". A
                // key without "/" would make substring(0, -1) throw.
                for (Map.Entry<String, String[]> entry : BaseActivity.targets.entrySet()) {
                    newValues.clear();
                    newValues.put("targetlist", targetlist);
                    newValues.put("targetid", entry.getKey().substring(0, entry.getKey().indexOf("/")));
                    newValues.put("targettc", entry.getKey().substring(entry.getKey().indexOf("/") + 1));
                    database.insert("ServerTargetsTable", null, newValues);
                }

                if (dialogSavingTgtLists != null) {
                    dialogSavingTgtLists.dismiss();
                }

                // The toast names the saved list. The saved-lists dialog is closed just before,
                // when there is one.
                postToast(getResources().getString(R.string.targetListsaved) + " " + targetlist);

            } else {

                AlertDialog.Builder builder4 = new AlertDialog.Builder(this);

                builder4.setMessage(R.string.overwriteExistingTargetList)
                        .setCancelable(true)
                        .setPositiveButton(R.string.yes, (alert, button) -> saveNewTargetList(targetlist, descriptionEditText, dialogSavingTgtLists, alert, button))
                        .setNegativeButton(R.string.cancel, (alert, button) -> cancelAndRestoreDialog(myDialog, myEditText, alert, button));

                builder4.create();
                builder4.show();

            }

        }

    }

    /**
     * Long-press handler for a row of the saved-lists dialog. It reads the list name and
     * description from the row's two text views and offers the edit and delete options handled by
     * onTargetListOptionSelected. Returning true consumes the long press, so the row's click
     * handler, which overwrites that list, does not also run.
     */
    private boolean showTargetListOptions(Dialog dialogSaving, ListView list, AdapterView parent, View view, int position, long parentId) {

        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        // simple_list_item_2 puts the _id column (the list name) in text1 and the description in
        // text2, as mapped by the adapter in showSavedTrackingLists.
        String listname = ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
        String description = ((TextView) view.findViewById(android.R.id.text2)).getText().toString();

        AlertDialog.Builder builder2 = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder2.setCancelable(true);
        builder2.setItems(R.array.dialog_editTargetList, (dialog, which) -> onTargetListOptionSelected(listname, description, dialogSaving, list, dialog, which));
        AlertDialog acd = builder2.create();
        acd.show();

        return true;
    }


    /* Cancels the dialog with a click sound. */
    private static void cancelNewTargetListDialog(DialogInterface dialog, int which) {

        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        dialog.cancel();
    }

    /**
     * Runs on the UI thread with the final code from checkTargetOnServer. Codes of -1 and below
     * are connection failures, 3 and 6 mean a wrong tracking code or a wrong target ID, 1 starts
     * tracking, and any other code is reported as an unknown problem. Every path dismisses the
     * waiting popup and stops the logo; only the success path returns before the error sound.
     */
    private void handleTrackingResponse(int resultCode, DialogInterface dialog, EditText targetIdInput, Dialog inputDialog, String creationDate, String targetId, String trackingCode, CheckBox prefillCheckbox, AlertDialog popup) {

        final int RESULT_TRACKING_STARTED = 1;
        final int ERR_CODE_WRONG_TGT_TC = 3;
        final int ERR_CODE_WRONG_TGT_ID = 6;

        // pendingAdd stays false on every path in this method, so each exit passes false to
        // animateSpinner and clears isBusy.
        boolean pendingAdd = false;

        CharSequence errorMessage;

        // Example: after twenty transient failures, checkTargetOnServer passes its last code, say
        // -12, and the message ends in "Error code: 5/-12". OK returns to the input dialog with
        // the target ID field focused.
        if (resultCode <= -1) {

            AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
            builder3.setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(Html.fromHtml(getResources().getString(R.string.pb_server_connection) + "Error code: 5/" + resultCode)).setCancelable(true)
                    .setNeutralButton(R.string.ok, (alert, button) -> dismissAndShowPrevious(dialog, targetIdInput, alert, button));
            builder3.create();
            // Showing the alert needs a live window. When the activity is finishing or destroyed,
            // the same text goes out as a toast instead.
            if (!isFinishing() && !isDestroyed()) {
                builder3.show();
            } else {
                postToast(Html.fromHtml(getResources().getString(R.string.pb_server_connection) + "Error code: 5/" + resultCode));
            }

        } else {

            // Both wrong-credential codes share one alert; only the message differs, and OK
            // reopens the input dialog.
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
                        .setNeutralButton(R.string.ok, (alert, button) -> dismissAndReopenDialog(inputDialog, targetIdInput, alert, button));
                builder3.create();
                if (!isFinishing() && !isDestroyed()) {
                    builder3.show();
                } else {
                    postToast(errorMessage);
                }

            } else if (resultCode == RESULT_TRACKING_STARTED) {

                // Status array stored under the targets key: slot 0 is "1", slot 1 is empty, and
                // slot 2 keeps the text the server returned for this check.
                String[] myStatusArray = new String[3];
                myStatusArray[0] = "1";
                myStatusArray[1] = "";
                myStatusArray[2] = creationDate;

                // The key is built as id/code, the form that every later split on "/" expects.
                BaseActivity.targets.put(targetId + "/" + trackingCode, myStatusArray);
                TargetServerClient.retrieveTargetsAsync(targetId, trackingCode);

                // Placeholder targetInfo entry. Null latitude and longitude make rebuildTargetList
                // treat it as a moving target without coordinates, and slot 7 "moving" routes it
                // to that branch.
                String[] targetInfoEntry = {null, null, "", "", "", "", "", "moving", "", "", "visible", "0", "", "", "", "", "0"};

                BaseActivity.targetInfo.put(targetId + "/" + trackingCode, targetInfoEntry);

                // This closes the input dialog. It is the only path in this method that does not
                // lead back to it.
                dialog.dismiss();

                postToast(Html.fromHtml(getResources().getString(R.string.target_track_start)
                        + " <b>" + targetId + "</b> / <b>" + trackingCode + "</b>"));

                // The checkbox state is stored each time. The ID and code are stored only when the
                // box is checked; when it is unchecked both are cleared, and onAddTargetOption
                // then skips prefilling.
                BaseActivity.prefs.edit().putBoolean("PREFILL_PREFERRED_TARGET", prefillCheckbox.isChecked()).apply();

                if (prefillCheckbox.isChecked()) {

                    BaseActivity.prefs.edit().putString("PREFERRED_TARGET_ID", targetId).apply();
                    BaseActivity.prefs.edit().putString("PREFERRED_TARGET_TRACKING_CODE", trackingCode).apply();

                } else {

                    BaseActivity.prefs.edit().putString("PREFERRED_TARGET_ID", "").apply();
                    BaseActivity.prefs.edit().putString("PREFERRED_TARGET_TRACKING_CODE", "").apply();

                }

                popup.dismiss();
                animateSpinner(pendingAdd);
                isBusy = pendingAdd;

                // Returning here skips the shared failure tail below, so a successful start plays
                // no error sound.
                return;

            } else {

                // Any code not handled above, such as 0 or 2, ends up here.
                AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
                builder4.setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true)
                        .setMessage(R.string.targetDLtestFail_unknownPB)
                        .setNeutralButton(R.string.ok, (alert, button) -> dismissAndRetryDialog(inputDialog, targetIdInput, alert, button));
                builder4.create();
                if (!isFinishing() && !isDestroyed()) {
                    builder4.show();
                } else {
                    postToast(getResources().getString(R.string.targetDLtestFail_unknownPB));
                }

            }

        }

        // Common tail of every failure branch: error sound, the waiting popup closed, and the logo
        // stopped.
        BaseActivity.soundPool.play(errorSoundId, errorVolume, errorVolume, 1, 0, 1f);

        popup.dismiss();
        animateSpinner(pendingAdd);
        isBusy = pendingAdd;

    }

    /**
     * Collapses every group, then rebuilds the list from targetInfo. Exceptions from the rebuild
     * are dropped here, so a malformed entry does not end the activity.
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

    /**
     * Click handler of the save button. With no saved list it goes straight to the name dialog.
     * Otherwise it lists the saved lists: a tap overwrites the tapped list with the current
     * targets, a long press opens edit and delete, and the add button creates a new list.
     */
    private void showSavedTrackingLists(View view) {

        SoundPool pool = BaseActivity.soundPool;
        int sound = ExternalTargetsActivity.stoneButtonSound;

        float volume = ExternalTargetsActivity.buttonVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        // Counts rows by stepping through the cursor; only zero versus non-zero matters below.
        int count = 0;

        Cursor cursor = database.rawQuery("SELECT targetlist FROM TargetListsTable", null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            count = count + 1;
            cursor.moveToNext();
        }

        cursor.close();

        // showNewTargetListDialog receives null here because there is no saved-lists dialog to
        // close afterwards.
        if (count == 0) {

            showNewTargetListDialog(null);

        } else {

            Cursor listCursor;
            // SimpleCursorAdapter needs a column named _id, so the list name is aliased to _id.
            // DISTINCT keeps one row per name and description pair.
            listCursor = database.rawQuery("SELECT DISTINCT targetlist as _id, description FROM TargetListsTable", null);

            SimpleCursorAdapter listAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, listCursor,
                    new String[]{"_id", "description"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);

            Dialog dialogSavingTgtLists = new Dialog(this);
            dialogSavingTgtLists.setContentView(R.layout.listview_saved_tracking_lists);
            dialogSavingTgtLists.setCancelable(true);
            dialogSavingTgtLists.setTitle(R.string.dialog_title_targetListToSave);
            dialogSavingTgtLists.show();

            Button addTargetListButton = dialogSavingTgtLists.findViewById(R.id.button_add_target_list_to_save);
            addTargetListButton.setOnClickListener(v -> onAddTargetListClicked(dialogSavingTgtLists, v));

            ListView list = dialogSavingTgtLists.findViewById(R.id.listViewSavedTargetLists_saving);
            list.setAdapter(listAdapter);
            // The cursor is closed once the dialog is gone, not when it is shown again around an
            // adapter swap.
            dialogSavingTgtLists.setOnDismissListener(d -> { if (!dialogSavingTgtLists.isShowing()) ((SimpleCursorAdapter) list.getAdapter()).changeCursor(null); });
            // A tap calls saveTargetsToExistingList, which replaces the tapped list's stored
            // targets without asking first.
            list.setOnItemClickListener((parent, view1, position, id) -> saveTargetsToExistingList(dialogSavingTgtLists, parent, view1, position, id));
            list.setOnItemLongClickListener((parent, view12, position, id) ->
                    showTargetListOptions(dialogSavingTgtLists, list, parent, view12, position, id));

        }

    }

    /**
     * Neutral button of the info dialogs: click sound, then cancel.
     */
    private static void cancelInfoDialog(DialogInterface dialog, int which) {

        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        dialog.cancel();

    }

    /**
     * OK of the too-short target ID alert in connectTarget. It closes the alert, shows the input
     * dialog again and focuses the ID field, because the button click already closed the input
     * dialog.
     */
    private static void dismissDialogAndRefocus(Dialog dialogSh, EditText myEditText17, DialogInterface dialog, int which) {

        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        dialog.dismiss();
        dialogSh.show();
        myEditText17.requestFocus();

    }

    /**
     * Info icon handler. It shows the help text as HTML and, once the dialog is shown, gives the
     * message view a LinkMovementMethod so links in it respond to taps; the message view can only
     * be found after show().
     */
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

    /**
     * OK of the too-short tracking code alert in connectTarget. Focus returns to the tracking code
     * field.
     */
    private static void dismissAndReturnToDialog(Dialog dialogSh, EditText myEditText, DialogInterface dialog, int which) {

        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        dialog.dismiss();
        dialogSh.show();
        myEditText.requestFocus();

    }

    /**
     * OK of the unknown-problem alert in handleTrackingResponse. It returns to the input dialog
     * with focus on the target ID field.
     */
    private static void dismissAndRetryDialog(Dialog dialogSh, EditText myEditText, DialogInterface dialog, int which) {

        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        dialog.dismiss();
        dialogSh.show();
        myEditText.requestFocus();

    }

    /**
     * OK of the connection-error alert in handleTrackingResponse. dialogSh arrives as a
     * DialogInterface and is cast back to Dialog so it can be shown again.
     */
    private static void dismissAndShowPrevious(DialogInterface dialogSh, EditText myEditText, DialogInterface dialog, int which) {

        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        dialog.dismiss();
        ((Dialog) dialogSh).show();
        myEditText.requestFocus();

    }

    /**
     * OK of the wrong-ID or wrong-code alert in handleTrackingResponse. It returns to the input
     * dialog.
     */
    private static void dismissAndReopenDialog(Dialog dialogSh, EditText myEditText13, DialogInterface dialog, int which) {

        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        dialog.dismiss();
        dialogSh.show();
        myEditText13.requestFocus();

    }

    /**
     * Shares the connected target's own ID and tracking code, taken from userName and
     * connectedTrackingCode. which indexes the sharing-channels array: 0 is SMS, 1 an email
     * chooser, 2 one messaging app, 3 the analysis screen. The values are URL-encoded for the
     * link, so an ID "ab cd" appears there as "ab+cd".
     */
    private void shareTrackingDetails(DialogInterface dialog, int which) {

        CharSequence transferErrorMsg;

        SoundPool pool = BaseActivity.soundPool;
        int sound = BaseActivity.clickSoundId;

        float volume = BaseActivity.clickVolume;

        pool.play(sound, volume, volume, 1, 0, 1.0f);

        String targetId = userName;
        String trackingCode = connectedTrackingCode;
        // These constants name the item positions of R.array.dialog_items_sharingChannels as this
        // method reads them.
        final int EMAIL_SMS = 0;
        final int EMAIL_GMAIL_YAHOO = 1;
        final int EMAIL_WHATSAPP = 2;
        final int LAUNCH_USER_TRACK_ANALYZE = 3;

        try {

            // UTF-8 is a charset every Java platform must support, yet the checked
            // UnsupportedEncodingException still has to be handled; the catch at the end posts a
            // toast.
            String encodedTargetId = URLEncoder.encode(targetId, "UTF-8");
            String encodedTrackingCode = URLEncoder.encode(trackingCode, "UTF-8");

            if (which == EMAIL_SMS) {

                shareBySms("* LockOnMe * My target details:\n" + getResources().getString(R.string.webappCoreURL) + "?track=" + encodedTargetId + "/" + encodedTrackingCode);

            } else if (which == EMAIL_GMAIL_YAHOO) {

                // ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle
                // email.
                Intent intent2 = new Intent(Intent.ACTION_SENDTO);
                intent2.setData(Uri.parse("mailto:"));
                intent2.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.shareMyTrackingDetails_email_subject));
                // Html.fromHtml returns a Spanned. Joining it to strings with + keeps only its
                // text, so EXTRA_TEXT carries plain text with the HTML already rendered into line
                // breaks and characters.
                intent2.putExtra(Intent.EXTRA_TEXT,
                        Html.fromHtml(getResources().getString(R.string.shareMyTrackingDetails_email_body1) + "&nbsp; "
                                + targetId + getResources().getString(R.string.trackingDetails_TrackingCode) + "&nbsp; "
                                + trackingCode + "<br/><br/>--<br/><br/>"
                                + getResources().getString(R.string.shareMyTargetDetails_email_body3)) + " "
                                + getResources().getString(R.string.webappCoreURL) + "?track=" + encodedTargetId + "/" + encodedTrackingCode
                                + Html.fromHtml(getResources().getString(R.string.email_footer)));

                // startActivity throws ActivityNotFoundException when no app can handle the
                // intent. A successful start returns at once, so the toast below runs only on
                // failure.
                try {
                    startActivity(Intent.createChooser(intent2, getResources().getString(R.string.choose_email_app)));
                    return;

                } catch (ActivityNotFoundException ex2) {

                    transferErrorMsg = getResources().getString(R.string.no_email_app);

                }

                postToast(transferErrorMsg);

            } else if (which == EMAIL_WHATSAPP) {

                String sharedText = "* LockOnMe * My target details:\n" + "\n" + "Target ID:  " + targetId + "\n"
                        + "Tracking Code:  " + trackingCode + "\n" + "--\n"
                        + getResources().getString(R.string.shareMyTargetDetails_email_body3) + " "
                        + getResources().getString(R.string.webappCoreURL) + "?track=" + encodedTargetId + "/" + encodedTrackingCode;

                try {
                    Intent intent3 = new Intent();
                    intent3.setAction(Intent.ACTION_SEND);
                    intent3.putExtra(Intent.EXTRA_TEXT, sharedText);
                    intent3.setType("text/plain");
                    // setPackage restricts ACTION_SEND to one installed app. When that app is
                    // absent, startActivity throws and the toast explains the problem.
                    intent3.setPackage("com.whatsapp");
                    startActivity(intent3);
                    return;

                } catch (ActivityNotFoundException ex2) {

                    transferErrorMsg = getResources().getString(R.string.no_whatsapp);

                }

                postToast(transferErrorMsg);

            } else if (which == LAUNCH_USER_TRACK_ANALYZE) {

                // Opens the analysis screen for the connected target and closes this activity.
                AnalyzeActivity.launch(1, 2, 0.0, 0.0, userName, connectedTrackingCode, this);

                finish();

            }


        } catch (UnsupportedEncodingException ex) {

            postToast(getResources().getString(R.string.decoding_error));

        }
    }

    /**
     * Runs on the worker thread started by connectTarget. It calls the server until a code of -10
     * or above arrives or twenty attempts are used, waiting 400 ms between attempts. It can
     * therefore block for about eight seconds plus request time. The result is posted to
     * handleTrackingResponse; 400 ms later a second post collapses and rebuilds the list so the
     * new target shows.
     */
    private void checkTargetOnServer(String targetId, String trackingCode,
                                     DialogInterface dialog, EditText editText, Dialog inputDialog,
                                     CheckBox checkbox, AlertDialog popup) {
        // -50 is only a starting value; the loop always runs at least once and replaces it.
        int status = -50;
        String message = "";
        // Retry until the server gives a definite answer
        for (int i = 0; i < 20; i++) {
            ServerResponse response = TargetServerClient.authenticateTarget(targetId, trackingCode);
            status = response.getCode();
            message = response.getValue();
            // Codes below -10 are treated as transient and retried. For example, -12 loops again,
            // while -1 or 3 ends the loop at once.
            if (status >= -10) {
                break;
            }
            try {
                Thread.sleep(400);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // isBusy is cleared here on the worker thread, before the UI update is posted. The logo
        // then stops at the end of its current turn.
        isBusy = false;
        // Copies that are effectively final, because the lambda below captures them.
        int finalStatus = status;
        String finalMessage = message;
        runOnUiThread(() ->
                handleTrackingResponse(finalStatus, dialog, editText,
                        inputDialog, finalMessage, targetId,
                        trackingCode, checkbox, popup));
        try {
            Thread.sleep(400);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // collapseAllGroups rebuilds the list as well, so the placeholder entry added on success
        // appears as a group.
        runOnUiThread(this::collapseAllGroups);
    }
    /**
     * Long-press menu of the connected-target group. Only item 0 has an action: it opens the
     * channel list handled by shareTrackingDetails.
     */
    private void showShareDetailsDialog(DialogInterface dialog, int whichButton) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        if (whichButton == 0) {
            AlertDialog.Builder shareDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                    .setTitle(R.string.dialog_title_shareMyTrackingDetails).setCancelable(true)
                    .setOnCancelListener(DialogInterface::cancel)
                    .setItems(R.array.dialog_items_sharingChannels, this::shareTrackingDetails);
            shareDialog.create();
            shareDialog.show();
        }
    }
    /**
     * OK button of the add-target dialog. The inputs are trimmed, then checked in this order:
     * already the connected target, already tracked, target ID shorter than five characters,
     * tracking code shorter than five characters. The first failed check shows its alert with the
     * error sound. When all checks pass, a non-cancelable waiting popup appears and
     * checkTargetOnServer runs on a new thread.
     */
    private void connectTarget(DialogInterface dialog, int whichButton) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        Dialog inputDialog = (Dialog) dialog;
        EditText editTextTargetID = inputDialog.findViewById(R.id.editTargetID);
        EditText editTrackingCode = inputDialog.findViewById(R.id.editTargetTrackingCode);
        CheckBox checkbox = inputDialog.findViewById(R.id.checkbox_prefill_target_details);
        AlertDialog resultDialog;
        final AlertDialog popup;
        final String targetID = editTextTargetID.getText().toString().trim();
        final String trackingCode = editTrackingCode.getText().toString().trim();
        // Both comparisons ignore case. After trimming, " ABCDE " typed while "abcde" is connected
        // with the same code is refused.
        if (userName.equalsIgnoreCase(targetID) && connectedTrackingCode.equalsIgnoreCase(trackingCode)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.alreadyConnectedToTarget).setCancelable(true)
                    .setNeutralButton(R.string.ok,
                            (alert, which) -> cancelPopup(inputDialog, alert, which));
            resultDialog = builder.create();
        } else {
            String targetKey = (targetID + "/" + trackingCode);
            boolean targetExists = false;
            // The key comparison also ignores case: "abcde/XY123" matches an existing
            // "ABCDE/xy123".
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
                                (alert, which) -> returnToDialog(inputDialog, alert, which));
                resultDialog = builder.create();
            } else {
                // Example: "abc" has length 3 and is refused, while "abcde" passes. The length
                // test also covers the empty string.
                if (targetID.equals("") || targetID.length() < 5) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.improperTargetID).setCancelable(true)
                            .setNeutralButton(R.string.ok,
                                    (alert, which) -> dismissDialogAndRefocus(inputDialog, editTextTargetID, alert, which));
                    resultDialog = builder.create();
                } else {
                    if (trackingCode.equals("") || trackingCode.length() < 5) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(R.string.improperTargetTrackCode).setCancelable(true)
                                .setNeutralButton(R.string.ok,
                                        (alert, which) -> dismissAndReturnToDialog(inputDialog, editTrackingCode, alert, which));
                        resultDialog = builder.create();
                    } else {
                        // The waiting popup cannot be cancelled by the user;
                        // handleTrackingResponse dismisses it when the result arrives.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.checking_target_on_server)
                                .setMessage(R.string.wait).setCancelable(false);
                        popup = builder.create();
                        // The popup is shown only while the activity has a window; the server
                        // check still runs without it.
                        if (!isFinishing() && !isDestroyed()) {
                            popup.show();
                        }
                        // The logo starts turning, and isBusy keeps it turning until
                        // checkTargetOnServer clears the flag.
                        animateSpinner(true);
                        isBusy = true;
                        // The retries sleep between attempts, so they run on their own thread;
                        // every screen change they cause goes through runOnUiThread.
                        new Thread(() ->
                                checkTargetOnServer(targetID, trackingCode, dialog, editTextTargetID, inputDialog,
                                        checkbox, popup)).start();
                        // Returning skips the alert and error sound at the end, which belong to
                        // the validation failures.
                        return;
                    }
                }
            }
        }
        // resultDialog was set by exactly one of the four validation branches above.
        resultDialog.show();
        soundPool.play(errorSoundId, errorVolume, errorVolume, 1, 0, 1);
    }
    /**
     * Cancel of the fixed-position remove prompt: click sound, then cancel.
     */
    private static void cancelFixedPositionDialog(DialogInterface dialog, int whichButton) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        dialog.cancel();
    }
    /**
     * Cancel of the add-target dialog: click sound, then cancel.
     */
    private static void cancelTargetDialog(DialogInterface dialog, int whichButton) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        dialog.cancel();
    }
    /**
     * Rebuilds the list with exceptions dropped; posted by delayedRefreshList.
     */
    private void refreshListSafely() {
        try {
            rebuildTargetList();
        } catch (Exception e) {
            // ignore
        }
    }
    /**
     * Cancel listener of the add-target dialog. It has no body, so a cancel only closes the
     * dialog.
     */
    private static void ignoreDialog(DialogInterface dialog) {
    }
    /**
     * Runs on a worker thread: it waits 300 ms, then posts the rebuild to the UI thread.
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
     * OK of the blank-latitude alert. It shows the lat/lon dialog again and sets a red "field
     * blank" error on the latitude field; the span covers the whole message, so all of the error
     * text takes the error colour.
     */
    private void showLatitudeBlankError(DialogInterface dialog, EditText editTextLatRef, DialogInterface alert, int whichButton) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        alert.dismiss();
        ((Dialog) dialog).show();
        String blankField = getResources().getString(R.string.field_blank);
        ForegroundColorSpan fgcspan = new ForegroundColorSpan(getResources().getColor(R.color.errorColor));
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(blankField);
        //noinspection ALL
        ssbuilder.setSpan(fgcspan, 0, blankField.length(), 0);
        editTextLatRef.setError(ssbuilder);editTextLatRef.requestFocus();
    }
    /**
     * Yes button of the remove prompt for a fixed position chosen from the long-press menu.
     * targetID is the targetInfo key, so removing it drops the entry. Groups are collapsed now,
     * and the list is rebuilt 300 ms later on the UI thread.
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
        new Thread(this::delayedRefreshList).start();
        postToast(getResources().getString(R.string.fixed_position_removed));
    }
    /**
     * Same steps as showLatitudeBlankError, for the longitude field.
     */
    private void showLongitudeBlankError(DialogInterface dialog, EditText editTextLonRef, DialogInterface alert, int whichButton) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        alert.dismiss();
        ((Dialog) dialog).show();
        String blankField = getResources().getString(R.string.field_blank);
        ForegroundColorSpan fgcspan2 = new ForegroundColorSpan (getResources().getColor(R.color.errorColor));
        SpannableStringBuilder ssbuilder2 = new SpannableStringBuilder(blankField);
        //noinspection ALL
        ssbuilder2.setSpan(fgcspan2, 0, blankField.length(), 0);
        editTextLonRef.setError(ssbuilder2);editTextLonRef.requestFocus();
    }
    /**
     * Shares a fixed position chosen from the long-press menu; lat and lon are the raw strings
     * stored in targetInfo. whichButton 0 is SMS, 1 an email chooser, 2 one messaging app, and
     * anything else the analysis screen. A title containing "fixed position" uses the ?fp= link;
     * other titles use ?fup=.
     */
    private void shareFixedPosition(String lat, String lon, TargetItem info, DialogInterface dialog, int whichButton) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        // The UTM and MGRS forms are computed once for the email and messaging texts. A
        // non-numeric coordinate string would make parseDouble throw.
        String mgrs = CoordinateConverter.toMgrs(Double.parseDouble(lat), Double.parseDouble(lon));
        String utm = CoordinateConverter.toUtm(Double.parseDouble(lat), Double.parseDouble(lon));
        if (whichButton == 0) {
            String messageBody;
            // Title examples: "abc – MGRS fixed position" contains "fixed position" and gets
            // ?fp=lat/lon. "abc – fixed user position" does not contain it, because "user" sits
            // between the two words, so it gets ?fup=.
            if (info.title.contains("fixed position")) {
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
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                Spanned body;
                if (info.title.contains("fixed position")) {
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
                if (info.title.contains("fixed position")) {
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
                // The messaging text ends with one more line holding the coordinate pair after a
                // separator.
                fullBody = fullBody + "\n--\n"
                        + getResources().getString(R.string.sendingFixedPosition_email_body4) + lat + "," + lon;
                try {
                    Intent whatsappIntent = new Intent();
                    whatsappIntent.setAction(Intent.ACTION_SEND);
                    whatsappIntent.putExtra(Intent.EXTRA_TEXT, fullBody);
                    whatsappIntent.setType("text/plain");
                    whatsappIntent.setPackage("com.whatsapp");
                    startActivity(whatsappIntent);
                } catch (ActivityNotFoundException ex) {
                    postToast(getResources().getString(R.string.no_whatsapp));
                }
            } else {
                // Any choice past 2 opens the analysis screen at this position and closes this
                // activity.
                AnalyzeActivity.launch(1, 1, Double.parseDouble(lat), Double.parseDouble(lon), "", "", this);
                finish();
            }
        }
    }
    /**
     * Posted by delayedProcessedMessage after a lat/lon entry. It rebuilds the list, dropping any
     * exception, then confirms with a toast.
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
     * Handles the long-press menu of a fixed-position group. targetID is the group title cut
     * before the en dash, which equals the targetInfo key. Item 0 asks to remove the entry, 1
     * creates a POI for the connected user at this spot, and 2 shares it.
     */
    private void onFixedPositionOption(String targetID, TargetItem info, DialogInterface dialog, int whichButton) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        // requireNonNull throws if the entry was removed after the menu opened.
        String saveLat = Objects.requireNonNull(targetInfo.get(targetID))[0];
        String saveLon = Objects.requireNonNull(targetInfo.get(targetID))[1];
        if (whichButton == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                    .setMessage(R.string.remove_fixed_position)
                    .setCancelable(true)
                    .setNeutralButton(R.string.cancel,
                            ExternalTargetsActivity::cancelFixedPositionDialog)
                    .setNegativeButton(R.string.yes,
                            (alert, which) -> removeFixedPosition(targetID, alert, which));
            AlertDialog removeDialog = builder.create();
            removeDialog.show();
        } else if (whichButton == 1) {
            // An empty userName means PollingTask has not yet found a connected target, so the POI
            // would have no owner.
            if (userName.equals("")) {
                showDialogOnUi(Html.fromHtml(getResources().getString(R.string.connect_first)), this);
            } else {
                double latitude = Double.parseDouble(saveLat);
                double longitude = Double.parseDouble(saveLon);
                // Action code 1 leaves the POI title field blank; targetID is passed along but is
                // not used to fill it.
                showAddPoiDialog(1, latitude, longitude, targetID);
            }
        } else if (whichButton == 2) {
            AlertDialog.Builder shareFixedPositionDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                    .setTitle(R.string.dialog_title_shareFixedPosition)
                    .setCancelable(true)
                    .setOnCancelListener(DialogInterface::cancel)
                    .setItems(R.array.dialog_items_shareChan_fixedP,
                            (menu, which) ->
                                    shareFixedPosition(saveLat, saveLon, info, menu, which));
            shareFixedPositionDialog.create();
            shareFixedPositionDialog.show();
        }
    }
    /**
     * Close sign handler: click sound, then finish.
     */
    private void onCloseClicked(View view) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        finish();
    }
    /**
     * Cancel of the disengage prompt in showTargetOptions: click sound, then cancel.
     */
    private static void cancelOnClick(DialogInterface dialog, int whichButton) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        dialog.cancel();
    }
    /**
     * Worker-thread helper for saveLatLonPosition. It waits 300 ms, then posts the rebuild and
     * toast to the UI thread.
     */
    private void delayedProcessedMessage() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        runOnUiThread(this::showProcessedPositionMessage);
    }
    /**
     * Rebuilds the list with exceptions dropped; posted by delayedRefreshTargets.
     */
    private void refreshTargetsSafely() {
        try {
            rebuildTargetList();
        } catch (Exception e) {
            // ignore
        }
    }
    /**
     * Two returnToDialog overloads exist. Java picks this one when the first argument is typed
     * DialogInterface, and it casts that argument back to Dialog to show it again.
     */
    private static void returnToDialog(DialogInterface dialog, DialogInterface alert, int which) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        alert.dismiss();
        ((Dialog) dialog).show();
    }
    /**
     * Worker-thread helper for removeTarget. It waits 400 ms, then posts the rebuild to the UI
     * thread.
     */
    private void delayedRefreshTargets() {
        try {
            Thread.sleep(400);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        runOnUiThread(this::refreshTargetsSafely);
    }
    /**
     * OK button of the lat/lon dialog. Spaces are removed from both fields, and a blank latitude
     * is reported before a blank longitude. The values are parsed as float, and any
     * IllegalArgumentException, which includes NumberFormatException from parsing, shows the
     * conversion-error alert. Accepted input becomes a LATLONtarget entry keyed by the current
     * time.
     */
    private void saveLatLonPosition(DialogInterface dialog, int whichButton) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        Dialog dialogLatLon = (Dialog) dialog;
        EditText editTextLatRef = dialogLatLon.findViewById(R.id.lat_ref);
        EditText editTextLonRef = dialogLatLon.findViewById(R.id.lon_ref);
        // Example: " 59.5 " becomes "59.5", and "59. 5" also becomes "59.5".
        String inputLat = editTextLatRef.getText().toString().replace(" ", "");
        String inputLon = editTextLonRef.getText().toString().replace(" ", "");
        AlertDialog.Builder popup;
        if (inputLat.equalsIgnoreCase("")) {
            popup = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.latitude_field_blank).setCancelable(true)
                    .setNeutralButton(R.string.ok, (alert, which) ->
                            showLatitudeBlankError(dialog, editTextLatRef, alert, which));
        } else if (inputLon.equalsIgnoreCase("")) {
            popup = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.longitude_field_blank).setCancelable(true)
                    .setNeutralButton(R.string.ok, (alert, which) ->
                            showLongitudeBlankError(dialog, editTextLonRef, alert, which));
        } else {
            try {
                // The Location object is filled here, but only the toUtm call below decides
                // whether the input is accepted.
                Location location = new Location("");
                location.setLatitude(Float.parseFloat(inputLat));
                location.setLongitude(Float.parseFloat(inputLon));
                // Converting checks that the coordinates are valid
                CoordinateConverter.toUtm(Float.parseFloat(inputLat), Float.parseFloat(inputLon));
                // The key is "Lat,lon-" plus the current clock time, for example
                // "Lat,lon-14:03:27". Two entries made within the same second share a key, and the
                // second replaces the first.
                String latlonTarget = "Lat,lon-" + new SimpleDateFormat("HH:mm:ss").format(System.currentTimeMillis());
                // This is the pattern rebuildTargetList uses to parse slot 6 for its time-ago
                // text; the month has no leading zero.
                String latlonTimestamp = new SimpleDateFormat("yyyy-M-dd HH:mm:ss").format(System.currentTimeMillis());
                // The stored strings are the cleaned input, not the parsed floats, so the digits
                // stay as typed. Slot 7 "LATLONtarget" sends the entry to the fixed-position
                // branch of rebuildTargetList.
                String[] latlonParams = {inputLat, inputLon, "", "", "", "", latlonTimestamp, "LATLONtarget", "", "", "visible", "0", "0", "", "", "", "0"};
                targetInfo.put(latlonTarget, latlonParams);
                animateSpinner(false);
                isBusy = false;
                if (targetAdapter != null) {
                    for (int i = 0; i < targetAdapter.getGroupCount(); i++) {
                        targetList.collapseGroup(i);
                    }
                }
                // The rebuild is delayed by 300 ms on a worker thread, then run on the UI thread
                // together with the confirmation toast.
                new Thread(this::delayedProcessedMessage).start();
                return;
            } catch (IllegalArgumentException ex) {
                // A float that parses but fails the UTM conversion also lands here, as long as the
                // converter throws IllegalArgumentException.
                popup = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.LATLON_conversion_error).setCancelable(true)
                        .setNeutralButton(R.string.ok, (alert, which) ->
                                returnToDialog(dialog, alert, which));
            }
        }
        // Only the three failure branches reach this point; success returned above.
        popup.create();
        popup.show();
    }


    /**
     * Yes button of the disengage prompt opened from showTargetOptions. item.title is the id/code
     * key, so the target leaves both maps, and every targetPOI whose host (slot 8) is that key is
     * removed as well. The list collapses now and is rebuilt 400 ms later from a worker thread.
     */
    private void removeTarget(final TargetItem item, final DialogInterface dialog, final int id) {

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        targets.remove(item.title);
        targetInfo.remove(item.title);

        // Entries are removed through the iterator. With the standard maps, removing entries
        // through the map inside a for-each loop over it would throw
        // ConcurrentModificationException.
        if ( !targetInfo.isEmpty() ) {

            String type;
            String[] node;

            Iterator<Map.Entry<String, String[]>> iterator;
            iterator = targetInfo.entrySet().iterator();

            while (iterator.hasNext()) {

                final Map.Entry<String, String[]> entry = iterator.next();

                node = entry.getValue();

                type = node[7];

                // Example: removing "abcde/XY123" also drops any targetPOI whose slot 8 is
                // "abcde/XY123"; userPOI entries stay.
                if ( type.equals("targetPOI") && node[8].equals(item.title) ) {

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

        new Thread(this::delayedRefreshTargets).start();

        final String text = this.getResources().getString(R.string.target_removed);

        // The toast splits the title at the first "/" into ID and code and shows both in bold.
        final String target = item.title.substring(0, item.title.indexOf("/"));

        final String trackingCode = item.title.substring(item.title.indexOf("/") + 1);

        postToast(Html.fromHtml(text + " <b>" + target + "</b> / <b>" + trackingCode + "</b>"));
    }

    /**
     * Cancel of the lat/lon dialog: click sound, then cancel.
     */
    private static void cancelLatLonInputDialog(final DialogInterface dialog, final int id) {

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        dialog.cancel();
    }

    /**
     * Shares a tracked target's ID and tracking code, taken from its group title. choice 0 is SMS
     * with the tracking link, 1 an email chooser, 2 one messaging app, and any other value the
     * analysis screen for this target.
     */
    private void shareTargetDetails(final TargetItem item,
                                    final DialogInterface dialog,
                                    final int choice){

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        try {

            // item.title has the form id/code; a title without "/" would make substring throw.
            final String target = item.title.substring(0, item.title.indexOf("/"));

            final String trackingCode = item.title.substring(item.title.indexOf("/") + 1);

            final String encodingFormat = "UTF-8";

            final String encodedTarget = URLEncoder.encode(target, encodingFormat);

            final String encodedTrackingCode = URLEncoder.encode(trackingCode, encodingFormat);

            if (choice == 0) {

                final String text = "* LockOnMe * Target details:\n";

                final String extendedText = text +
                        getResources().getString(R.string.webappCoreURL) + "?track=" + target + "/" + trackingCode;

                shareBySms(extendedText);

            } else if (choice == 1) {

                // ACTION_SENDTO with mailto: keeps the chooser to email apps, and the subject and
                // body travel as extras.
                Intent send = new Intent(Intent.ACTION_SENDTO);

                String uriText = "mailto:";

                Uri uri = Uri.parse(uriText);

                send.setData(uri);

                send.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.shareTrackingDetails_email_subject));
                send.putExtra(Intent.EXTRA_TEXT,

                        Html.fromHtml(getResources().getString(R.string.shareTrackingDetails_email_body1) + "&nbsp; " + target +
                                getResources().getString(R.string.trackingDetails_TrackingCode) + "&nbsp; " + trackingCode + "<br/><br/>--<br/><br/>" +
                                getResources().getString(R.string.shareTargetDetails_email_body3)) + " " +
                                getResources().getString(R.string.webappCoreURL) + "?track=" + encodedTarget + "/" + encodedTrackingCode +
                                Html.fromHtml(getResources().getString(R.string.email_footer)));

                try {

                    startActivity(Intent.createChooser(send, getResources().getString(R.string.choose_email_app)));

                } catch (android.content.ActivityNotFoundException ex) {

                    postToast(getResources().getString(R.string.no_email_app));
                }

            } else if (choice == 2) {

                final String boldHeaderPlain = "* LockOnMe * Target details:\n";

                final String extendedText = boldHeaderPlain + "\nTarget ID:  " + target + "\nTracking Code:  " + trackingCode + "\n--" + "\n" +
                        getResources().getString(R.string.shareTargetDetails_email_body3) + " " +
                        getResources().getString(R.string.webappCoreURL) + "?track=" + encodedTarget + "/" + encodedTrackingCode;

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

                // Opens the analysis screen for this target and closes this activity.
                AnalyzeActivity.launch(1, 2, 0.0d, 0.0d, target, trackingCode, this);

                finish();
            }

        } catch (UnsupportedEncodingException ex) {

            postToast(getResources().getString(R.string.decoding_error));
        }
    }

    /**
     * Cancel listener of the lat/lon dialog. It has no body, so a cancel only closes the dialog.
     */
    private static void doNothing(final DialogInterface dialog) {

    }

    /**
     * Overload used for a moving target that has coordinates. The coordinates come from targetInfo
     * under item.title, and every channel describes the spot as a fixed user position with a ?fup=
     * link. choice 0 is SMS, 1 an email chooser, 2 one messaging app, and anything else the
     * analysis screen.
     */
    private void shareFixedPosition(final TargetItem item,
                                    final DialogInterface dialog,
                                    final int choice) {

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        // requireNonNull throws NullPointerException if the entry was removed after the menu
        // opened.
        String lat = Objects.requireNonNull(targetInfo.get(item.title))[0];
        String lon = Objects.requireNonNull(targetInfo.get(item.title))[1];

        String mgrsStr = CoordinateConverter.toMgrs(Double.parseDouble(lat), Double.parseDouble(lon));
        String utmStr = CoordinateConverter.toUtm(Double.parseDouble(lat), Double.parseDouble(lon));

        if (choice == 0) {

            String headerText = "* LockOnMe * Fixed user position:\n";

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

            AnalyzeActivity.launch(1, 1,
                                                Double.parseDouble(lat), Double.parseDouble(lon), "", "", this);

            finish();
        }
    }

    /**
     * OK of the blank-MGRS alert. It reopens the MGRS dialog and marks the reference field with a
     * red error message.
     */
    private void showBlankFieldError(final DialogInterface dialog,
                                     final EditText mgrsInput,
                                     final DialogInterface alert,
                                     final int id) {

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        alert.dismiss();

        final int errorColor = getResources().getColor(R.color.errorColor);

        Dialog mgrsField = (Dialog) dialog;

        mgrsField.show();

        String errorMessage = getResources().getString(R.string.field_blank);

        ForegroundColorSpan fgcspan = new ForegroundColorSpan(errorColor);

        SpannableStringBuilder ssbuilder2 = new SpannableStringBuilder(errorMessage);

        ssbuilder2.setSpan(fgcspan, 0, errorMessage.length(), 0);

        mgrsInput.setError(ssbuilder2);

        mgrsInput.requestFocus();
    }

    /**
     * Long-press menu of a moving target that has coordinates: 0 asks to disengage, 1 shares the
     * tracking details, 2 shares its position.
     */
    private void showTargetOptions(final TargetItem item,
                                   final DialogInterface dialog,
                                   final int choice){

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        if(choice == 0){

            final AlertDialog.Builder builder = new AlertDialog.Builder(ExternalTargetsActivity.this, AlertDialog.THEME_HOLO_DARK);

            // Cancel is the neutral button and Yes the negative one, so Yes runs removeTarget.
            builder.setMessage(R.string.disengage_from_target)
                    .setCancelable(true)
                    .setNeutralButton(R.string.cancel,
                            (alert, id) -> cancelOnClick(alert, id))
                    .setNegativeButton(R.string.yes,
                            (alert, id) -> removeTarget(item, alert, id));

            builder.create();

            builder.show();

        } else if(choice == 1){

            final AlertDialog.Builder builder = new AlertDialog.Builder(ExternalTargetsActivity.this, AlertDialog.THEME_HOLO_DARK)
                    .setTitle(R.string.dialog_title_shareTrackingDetails)
                    .setCancelable(true)
                    .setOnCancelListener(DialogInterface::cancel)
                    .setItems(R.array.dialog_items_sharingChannels,
                            (menu, channel) -> shareTargetDetails(item, menu, channel));

            builder.create();

            builder.show();

        } else if(choice == 2){

            final AlertDialog.Builder builder = new AlertDialog.Builder(ExternalTargetsActivity.this, AlertDialog.THEME_HOLO_DARK)
                    .setTitle(R.string.dialog_title_shareFixedPosition)
                    .setCancelable(true)
                    .setOnCancelListener(DialogInterface::cancel)
                    .setItems(R.array.dialog_items_shareChan_fixedP,
                            (menu, channel) -> shareFixedPosition(item, menu, channel));

            builder.create();

            builder.show();
        }
    }

    /**
     * OK of the wrong-length MGRS alert in showMgrsEntryDialog. The reference field gets the
     * "incorrect" message.
     */
    private void showMgrsIncorrectError(final DialogInterface dialog,
                                        final EditText mgrsInput,
                                        final DialogInterface alert,
                                        final int id) {

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        alert.dismiss();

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

    /**
     * Cancel of the disengage prompt in onMovingTargetOption: click sound, then cancel.
     */
    private static void cancelDisengageDialog(final DialogInterface dialog, final int id) {

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        dialog.cancel();
    }

    /**
     * Posted by delayedProcessMgrs. It rebuilds the list, dropping any exception, and confirms the
     * MGRS entry with a toast.
     */
    private void processPositionMgrs(){

        try {

            rebuildTargetList();

        } catch(Exception ex){

        }

        postToast(getResources().getString(R.string.processed_position_MGRS));
    }

    /**
     * Rebuilds the list with exceptions dropped; posted by delayedRefresh.
     */
    private void refreshTargets(){

        try {

            rebuildTargetList();

        } catch(Exception ex){

        }
    }

    /**
     * Worker-thread helper: a 300 ms pause, then processPositionMgrs on the UI thread.
     */
    private void delayedProcessMgrs(){

        try {

            Thread.sleep(300);

        } catch (InterruptedException e) {

            e.printStackTrace();
        }

        runOnUiThread(() -> processPositionMgrs());
    }

    /**
     * Worker-thread helper: a 400 ms pause, then refreshTargets on the UI thread.
     */
    private void delayedRefresh(){

        try {

            Thread.sleep(400);

        } catch (InterruptedException e) {

            e.printStackTrace();
        }

        runOnUiThread(() -> refreshTargets());
    }

    /**
     * OK of the conversion-error alert in showMgrsEntryDialog. The reference field gets the
     * "invalid" message.
     */
    private void showMgrsInvalidError(final DialogInterface dialog,
                                      final EditText mgrsInput,
                                      final DialogInterface alert,
                                      final int id) {

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        alert.dismiss();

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
     * Yes button of the disengage prompt for a moving target without coordinates. It takes the
     * same steps as removeTarget, with the rebuild 400 ms later through delayedRefresh.
     */
    private void removeTargetAndCollapse(final TargetItem item,
                                         final DialogInterface dialog,
                                         final int id) {

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        targets.remove(item.title);
        targetInfo.remove(item.title);

        if ( !targetInfo.isEmpty() ) {

            String type;
            String[] node;

            Iterator<Map.Entry<String, String[]>> iterator;

            iterator = targetInfo.entrySet().iterator();

            while (iterator.hasNext()) {

                final Map.Entry<String, String[]> entry = iterator.next();

                node = entry.getValue();

                type = node[7];

                if ( type.equals("targetPOI") && node[8].equals(item.title) ) {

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

        final String target = item.title.substring(0, item.title.indexOf("/"));

        final String trackingCode = item.title.substring(item.title.indexOf("/") + 1);

        postToast(Html.fromHtml(text + " <b>" + target + "</b> / <b>" + trackingCode + "</b>"));
    }

    /**
     * Close button of the no-internet alert: click sound, then cancel.
     */
    private static void cancelPositionDialog(final DialogInterface dialog, final int id) {

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        dialog.cancel();
    }

    /**
     * Share handler for a moving target without coordinates. Its channels and texts match
     * shareTargetDetails.
     */
    private void shareTargetDetailsAlt(final TargetItem item,
                                       final DialogInterface dialog,
                                       final int choice) {

        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

        try {

            String target = item.title.substring(0, item.title.indexOf("/"));

            String trackingCode = item.title.substring(item.title.indexOf("/") + 1);

            String encodingFormat = "UTF-8";

            String encodedTarget = URLEncoder.encode(target, encodingFormat);

            String encodedTrackingCode = URLEncoder.encode(trackingCode, encodingFormat);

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
                                getResources().getString(R.string.webappCoreURL) + "?track=" + encodedTarget + "/" + encodedTrackingCode +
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
                        boldHeader1 + " " + getResources().getString(R.string.webappCoreURL) + "?track=" + encodedTarget + "/" + encodedTrackingCode;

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

                AnalyzeActivity.launch(1, 2, 0.0d, 0.0d, target, trackingCode, this);

                finish();
            }

        } catch (UnsupportedEncodingException ex) {

            postToast(getResources().getString(R.string.decoding_error));
        }
    }


    // Handles OK on the MGRS reference dialog: validates the entry and adds it as a target
    private void showMgrsEntryDialog(DialogInterface dialog, int which) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f);
        EditText mgrsRef = ((Dialog) dialog).findViewById(R.id.MGRS_grid_ref);
        // The reference is upper-cased and its spaces removed, so "ab 12" is checked as "AB12".
        String mgrsString = mgrsRef.getText().toString().toUpperCase().replace(" ", "");
        if (mgrsString.equalsIgnoreCase("")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setMessage(R.string.MGRS_coordinate_field_blank).setCancelable(true);
            alert.setNeutralButton(R.string.ok, (d, w) -> showBlankFieldError(dialog, mgrsRef, d, w));
            alert.create();
            alert.show();
        } else if (mgrsString.length() >= 14 && mgrsString.length() <= 15) {
            try {
                double lat, lon;
                String mgrsTimestamp = new SimpleDateFormat("yyyy-M-dd HH:mm:ss").format(System.currentTimeMillis());
                // mgrsToLatLon runs once for each coordinate. An IllegalArgumentException from it
                // shows the conversion-error alert.
                lat = CoordinateConverter.mgrsToLatLon(mgrsString)[0];
                lon = CoordinateConverter.mgrsToLatLon(mgrsString)[1];
                // The cleaned reference is the key, so entering the same reference again replaces
                // the earlier entry. Slot 7 "MGRStarget" makes rebuildTargetList title the group
                // "... – MGRS fixed position".
                targetInfo.put(mgrsString, new String[]{String.valueOf(lat), String.valueOf(lon), "", "", "", "", mgrsTimestamp, "MGRStarget", "", "", "visible", "0", "", "", "", "", "0"});
                if (targetAdapter != null) {
                    for (int i = 0; i < targetAdapter.getGroupCount(); i++) {
                        targetList.collapseGroup(i);
                    }
                }
                animateSpinner(false);
                isBusy = false;
                // The list is rebuilt and the toast shown 300 ms later on the UI thread, through
                // delayedProcessMgrs.
                new Thread(this::delayedProcessMgrs).start();
            } catch (IllegalArgumentException il) {
                AlertDialog.Builder mgrsInvalid = new AlertDialog.Builder(this);
                mgrsInvalid.setIcon(android.R.drawable.ic_dialog_alert);
                mgrsInvalid.setMessage(R.string.MGRS_conversion_error).setCancelable(true);
                mgrsInvalid.setNeutralButton(R.string.ok, (d, w) -> showMgrsInvalidError(dialog, mgrsRef, d, w));
                mgrsInvalid.create();
                mgrsInvalid.show();
            }
        } else {
            AlertDialog.Builder mgrsIncorrect = new AlertDialog.Builder(this);
            mgrsIncorrect.setIcon(android.R.drawable.ic_dialog_alert);
            mgrsIncorrect.setMessage(R.string.MGRS_coordinate_incorrect).setCancelable(true);
            mgrsIncorrect.setNeutralButton(R.string.ok, (d, w) -> showMgrsIncorrectError(dialog, mgrsRef, d, w));
            mgrsIncorrect.create();
            mgrsIncorrect.show();
        }
    }

    /**
     * Long-press menu of a moving target without coordinates: 0 asks to disengage, 1 shares the
     * tracking details.
     */
    private void onMovingTargetOption(TargetItem targetItem, DialogInterface dialog, int which) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f);
        if (which == 0) {
            AlertDialog.Builder removeItem = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
            removeItem.setMessage(R.string.disengage_from_target).setCancelable(true);
            removeItem.setNeutralButton(R.string.cancel, (d, w) -> cancelDisengageDialog(d, w));
            removeItem.setNegativeButton(R.string.yes, (d, w) -> removeTargetAndCollapse(targetItem, d, w));
            removeItem.create();
            removeItem.show();
        } else if (which == 1) {
            AlertDialog.Builder shareDetails = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
            shareDetails.setTitle(R.string.dialog_title_shareTrackingDetails).setCancelable(true).setOnCancelListener(DialogInterface::cancel);
            shareDetails.setItems(R.array.dialog_items_sharingChannels, (d, w) -> shareTargetDetailsAlt(targetItem, d, w));
            shareDetails.create();
            shareDetails.show();
        }
    }

    /**
     * Cancel of the MGRS dialog: click sound, then cancel.
     */
    private static void cancelMgrsInputDialog(DialogInterface dialog, int which) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f);
        dialog.cancel();
    }

    /**
     * Long-click listener of the target list, set again on each rebuild. Only group rows are
     * handled, and the group title picks the menu: the connected-target group, a fixed position,
     * or a moving target. A moving target's menu depends on whether slot 1 (longitude) holds a
     * value. Returning true consumes the press.
     */
    private boolean onTargetLongClick(AdapterView adapter, View view, int position, long id) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f);
        if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            // The flat row position is turned into a packed position and then a group index. That
            // index is also the key rebuildTargetList used in cachedTargets.
            int gPos = ExpandableListView.getPackedPositionGroup(((ExpandableListView) adapter).getExpandableListPosition(position));
            TargetItem targetItem = cachedTargets.get(gPos);
            if (targetItem.title.contains(getResources().getString(R.string.ConnectedTarget))) {
                AlertDialog.Builder longPressCT = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                longPressCT.setCancelable(true).setOnCancelListener(DialogInterface::cancel);
                longPressCT.setItems(R.array.dialog_long_press_connectedT, (d, w) -> showShareDetailsDialog(d, w));
                longPressCT.create();
                longPressCT.show();
            } else if (targetItem.title.contains("fixed position") || targetItem.title.contains("fixed user position")) {
                String targetName = targetItem.title;
                // Example: the title "Lat,lon-14:03:27 – fixed position" gives "Lat,lon-14:03:27".
                // The cut is at the first en dash, and the space before it is dropped, leaving the
                // targetInfo key.
                targetName = targetName.substring(0, targetName.indexOf("\u2013") - 1);
                AlertDialog.Builder longPressFixed = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                longPressFixed.setCancelable(true).setOnCancelListener(DialogInterface::cancel);
                String finalTargetName = targetName;
                longPressFixed.setItems(R.array.dialog_long_press_fixedpos, (d, w) -> onFixedPositionOption(finalTargetName, targetItem, d, w));
                longPressFixed.create();
                longPressFixed.show();
            } else {
                AlertDialog.Builder longPressMT = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                longPressMT.setCancelable(true).setOnCancelListener(DialogInterface::cancel);
                int mtArrayID;
                // requireNonNull throws if the target was removed between the rebuild and the long
                // press.
                if (Objects.requireNonNull(targetInfo.get(targetItem.title))[1] != null) {
                    mtArrayID = R.array.dialog_long_press_movingT_withPos;
                    longPressMT.setItems(mtArrayID, (d, w) -> showTargetOptions(targetItem, d, w));
                } else {
                    mtArrayID = R.array.dialog_long_press_movingT_withoutPos;
                    longPressMT.setItems(mtArrayID, (d, w) -> onMovingTargetOption(targetItem, d, w));
                }
                longPressMT.create();
                longPressMT.show();
            }
            return true;
        } else {
            // Child rows are not handled here, so the press is not consumed.
            return false;
        }
    }

    /**
     * Opens the POI details dialog for a position. Credentials come from the first targets entry
     * whose status is "2"; if there is none, user, code and password stay empty. Create passes
     * them and the position to savePoi.
     */
    private void showAddPoiDialog(int addActionCode, double lat, double lon, String title) {
        // Take the key parts and password of the first entry whose type code is "2"
        String userId = "";
        String trackingCode = "";
        String password = "";
        for (Map.Entry<String, String[]> poi : targets.entrySet()) {
            if (poi.getValue()[0].equals("2")) {
                // Keys are expected as "id/code"; a matching key without "/" makes indexOf
                // return -1 and substring(0, -1) throw.
                userId = poi.getKey().substring(0, poi.getKey().indexOf("/"));
                trackingCode = poi.getKey().substring(poi.getKey().indexOf("/") + 1);
                password = poi.getValue()[1];
                break;
            }
        }

        // Load view for entering POI title and selecting POI icon
        LayoutInflater factory = LayoutInflater.from(this);
        final View poiInformation = factory.inflate(R.layout.dialog_addpoi_details, null);
        AlertDialog.Builder poiDetails = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

        // Action code 2 pre-fills the title; other codes leave it blank.
        if (addActionCode == 2) {
            EditText names = poiInformation.findViewById(R.id.POI_editTitle);
            names.setText(title);
        }

        final ImageView selected_icon = poiInformation.findViewById(R.id.POI_icon_selected);
        final Button changePoiIcon = poiInformation.findViewById(R.id.button_changePOIicon);
        // miscCodes is read from the resources in onCreate.
        poiIconCode = Integer.toString(miscCodes[0]);
        // The picker shows the chosen icon in selected_icon and updates poiIconCode.
        changePoiIcon.setOnClickListener((v) -> showPoiIconDialog(selected_icon, v));
        poiDetails.setCancelable(false).setTitle(R.string.dialog_addPOI_details_title).setView(poiInformation);
        // Cancel only plays the click and closes the dialog; no POI is created.
        poiDetails.setNeutralButton(R.string.cancel, ExternalTargetsActivity::onCancelClicked);
        String finalUserId = userId;
        String finalTrackingCode = trackingCode;
        String finalPassword = password;
        // Copies that are effectively final, so the lambda can capture values that were assigned
        // inside the loop.
        poiDetails.setNegativeButton(R.string.create, (d, w) -> savePoi(finalUserId, finalTrackingCode, finalPassword, lat, lon, d, w));
        poiDetails.show();
    }

    private static void noOpCancel(DialogInterface dialog) {
    }

    /**
     * Turns the logo from 0 to finalDegrees over 4350 ms. When a turn ends, another starts while
     * isBusy is true; the view's animator keeps this listener, so each later turn ends in the same
     * check. Once isBusy is false, the next end hides the container.
     */
    private void startLogoRotation(int finalDegrees) {
        logoImage.setRotation(0.0f);
        logoImage.animate().rotation(finalDegrees).setDuration(4350).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                containerLayout.setVisibility(View.VISIBLE);
            }

            // Keep rotating while busy, otherwise hide the container
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isBusy) {
                    logoImage.setRotation(0.0f);
                    logoImage.animate().rotation(finalDegrees).setDuration(4350);
                } else {
                    containerLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Shows the name and description dialog for a new list. target is the saved-lists dialog to
     * close after saving, and it may be null.
     */
    private void showNewTargetListDialog(Dialog target) {
        LayoutInflater factory = (LayoutInflater) (ExternalTargetsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        final View targetListTitle = factory.inflate(R.layout.dialog_enter_new_tracking_list, null);
        AlertDialog.Builder addTargetList = new AlertDialog.Builder(ExternalTargetsActivity.this, AlertDialog.THEME_HOLO_DARK);
        addTargetList.setCancelable(false).setTitle(R.string.dialog_save_new_target_list_title).setView(targetListTitle);
        addTargetList.setNegativeButton(R.string.ok, (d, w) -> saveTargetList(target, d, w));
        addTargetList.setNeutralButton(R.string.cancel, ExternalTargetsActivity::cancelNewTargetListDialog);
        addTargetList.create();
        addTargetList.show();
    }

    /**
     * Item handler of the add-target menu: 0 adds a server target by ID and code, 1 opens the
     * public targets page, 2 enters a lat/lon position, 3 an MGRS position, and 4 opens the
     * analysis screen and finishes this activity.
     */
    private void onAddTargetOption(DialogInterface dialog, int which) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f);
        if (which == 0) {
            // Without a network, the server path is refused with an alert.
            if (isNetworkDown(this)) {
                AlertDialog.Builder noInternet = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
                noInternet.setTitle(R.string.no_internet).setIcon(android.R.drawable.ic_dialog_alert).setMessage(Html.fromHtml(getResources().getString(R.string.pb_no_internet_no_target))).setCancelable(false);
                noInternet.setNeutralButton(R.string.close, (d, w) -> cancelPositionDialog(d, w));
                noInternet.create();
                noInternet.show();
            } else {
                LayoutInflater factory = (LayoutInflater) (ExternalTargetsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                final View addTarget = factory.inflate(R.layout.dialog_adding_target, null);
                AlertDialog.Builder addTargetByID = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
                addTargetByID.setTitle(R.string.dialog_title_acq_target_server).setCancelable(false).setView(addTarget);
                CheckBox checkbox = addTarget.findViewById(R.id.checkbox_prefill_target_details);
                // When a successful start stored the prefill choice, the fields start with the
                // stored ID and code and the box ticked.
                if (prefs.getBoolean("PREFILL_PREFERRED_TARGET", false)) {
                    EditText targetID = addTarget.findViewById(R.id.editTargetID);
                    EditText trackingCode = addTarget.findViewById(R.id.editTargetTrackingCode);
                    targetID.setText(prefs.getString("PREFERRED_TARGET_ID", ""));
                    trackingCode.setText(prefs.getString("PREFERRED_TARGET_TRACKING_CODE", ""));
                    checkbox.setChecked(true);
                }
                // OK is the negative button and runs connectTarget. The button click closes this
                // dialog, and the validation helpers show it again on an error.
                addTargetByID.setNegativeButton(R.string.ok, (d, w) -> connectTarget(d, w));
                addTargetByID.setPositiveButton(R.string.cancel, (d, w) -> cancelTargetDialog(d, w));
                addTargetByID.setOnCancelListener(ExternalTargetsActivity::ignoreDialog);
                addTargetByID.show();
            }
        } else if (which == 1) {
            // Opens the public targets overlay in this same activity.
            showPublicTargets();
        } else if (which == 2) {
            LayoutInflater factory = (LayoutInflater) (ExternalTargetsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            final View latLonInformation = factory.inflate(R.layout.dialog_input_latlon, null);
            AlertDialog.Builder latLonDetails = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
            latLonDetails.setTitle(R.string.dialog_fixedpos_latlon).setCancelable(false).setView(latLonInformation);
            // OK runs saveLatLonPosition; it validates the fields and stores the position.
            latLonDetails.setNegativeButton(R.string.ok, (d, w) -> saveLatLonPosition(d, w));
            latLonDetails.setNeutralButton(R.string.cancel, ExternalTargetsActivity::cancelLatLonInputDialog);
            latLonDetails.setOnCancelListener(ExternalTargetsActivity::doNothing);
            latLonDetails.show();
        } else if (which == 3) {
            LayoutInflater factory = (LayoutInflater) (ExternalTargetsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            final View mgrsInformation = factory.inflate(R.layout.dialog_input_mgrs_reference, null);
            AlertDialog.Builder mgrsDetails = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
            mgrsDetails.setTitle(R.string.dialog_fixedpos_mgrs).setCancelable(false).setView(mgrsInformation);
            // OK runs showMgrsEntryDialog; it validates the reference and stores the position.
            mgrsDetails.setNegativeButton(R.string.ok, (d, w) -> showMgrsEntryDialog(d, w));
            mgrsDetails.setNeutralButton(R.string.cancel, ExternalTargetsActivity::cancelMgrsInputDialog);
            mgrsDetails.setOnCancelListener(ExternalTargetsActivity::noOpCancel);
            mgrsDetails.show();
        } else if (which == 4) {
            AnalyzeActivity.launch(2, 1, 0.0, 0.0, "", "", this);
            ExternalTargetsActivity.this.finish();
        }
    }



  /**
   * Builds every list group from targetInfo, in the map's iteration order, and hands them to the
   * adapter. The first userPOI met adds one group holding all userPOI entries. Moving entries add
   * a group whose children are entries naming it in slot 8. SMStarget and the four fixed kinds add
   * single groups without children. Parse errors in a group's own fields propagate to the caller;
   * every caller in this file wraps the call in a try block.
   */
  @SuppressLint("SimpleDateFormat")
  private void rebuildTargetList() {
    // These flags choose the header text: any moving entry means locked on, otherwise any fixed
    // entry means fixed, and otherwise standby.
    int isAnyTargetLocked = 0, isAnyTargetFixed = 0, makeUserPoiGroup = 0;
    String groupTitleString = "", groupBearingString = "";
    String groupLatLongString="", groupUtmMgrsString="";

    Date d;
    d= new Date();
    cachedTargets.clear();
    updateTargetPositions(0, 0, 0, 0, 0, 0);

    // indx is the next group position and becomes the SparseArray key, so keys run 0, 1, 2 in the
    // order the groups are added.
    int indx = 0;
    for (Map.Entry<String, String[]> e: targetInfo.entrySet()) {

      //Checking if to add a 'My Target POS' group at the top:
      if (e.getValue()[7].equals("userPOI") && makeUserPoiGroup==0) {
        // Set on the first userPOI, so later userPOI entries in the outer loop do not add a second
        // group.
        makeUserPoiGroup = 1;

        // The title joins the connected user, the code and the ConnectedTarget text. Other code
        // finds this group by searching titles for that text.
        groupTitleString = userName+"/"+ connectedTrackingCode+" "+getResources().getString(R.string.ConnectedTarget);
        TargetItem grpUserPOI = new TargetItem(groupTitleString, "", "", "", "", "", "invisible");

        //Looping the list once more, holding the userPOI itself:
        for (Map.Entry<String, String[]> s: targetInfo.entrySet()) {
          if (s.getValue()[7].equals("userPOI")) {
            // A POI whose fields do not parse is left out, so the rebuild still ends by
            // notifying the adapter of the cleared and refilled groups.
            try {

              // Preparing rendering of distance:
              String distTopLine;
              // Distance formatting used throughout: under 1000 m shows whole metres (850 gives
              // "850 m"); under 100000 m shows kilometres through roundTo with one place (12345
              // gives roundTo(12.345, 1)); from 100000 m on, whole kilometres (250000 gives "250
              // km").
              if (s.getValue()[2].equals("")) {
                distTopLine = "Distance: - ";
              } else {
                double rangeTopLine = Float.parseFloat(s.getValue()[2]);
                if (rangeTopLine < 1000) {
                  distTopLine =  "Distance: " + Math.round(rangeTopLine) + " m";
                } else if (rangeTopLine < 100000) {
                  distTopLine =  "Distance: " + roundTo(rangeTopLine / 1000.0, 1) + " km";
                } else {
                  distTopLine =  "Distance: " + Math.round(rangeTopLine / 1000.0) + " km";
                }
              }

              // Preparing rendering of bearing:
              String brgTopLine = "Bearing: " + (s.getValue()[3].equals("") ? "- " : Math.round(Float.parseFloat(s.getValue()[3]) * 10) / 10.0);

              // Preparing rendering of Lat Lon:
              String coordsTopLine = "Lat,lon: " + (Math.round(Double.parseDouble(s.getValue()[0]) * 1000000.0)) / 1000000.0 + "," + (Math.round(Double.parseDouble(s.getValue()[1]) * 1000000.0)) / 1000000.0;

              // Preparing rendering of UTM/MGRS:
              String utmTopLine = "" +
                  "UTM: " + CoordinateConverter.toUtm(Double.parseDouble(s.getValue()[0]), Double.parseDouble(s.getValue()[1])) + " – " +
                  "MGRS: " + CoordinateConverter.toMgrs(Double.parseDouble(s.getValue()[0]), Double.parseDouble(s.getValue()[1]));

              // Child row layout read by getChildView: 0 title, 1 distance, 2 bearing, 3 lat/lon,
              // 4 UTM/MGRS, 5 visibility, 6 note, 7 image URL, 8 link. Bearings keep one decimal
              // through Math.round(x*10)/10.0, so 123.46 becomes 123.5. Coordinates keep six
              // decimals, so 59.9138889 becomes 59.913889.
              String[] line = {s.getValue()[9], distTopLine, brgTopLine, coordsTopLine, utmTopLine, s.getValue()[10], s.getValue()[13], s.getValue()[14], s.getValue()[15]};
              grpUserPOI.children.add(line);
            } catch (IllegalArgumentException ignored) {
            }
          }
        }
        // The group's position is indx at the moment the first userPOI is met in the iteration.
        cachedTargets.append(indx, grpUserPOI);
        indx++;
      }
      else if (e.getValue()[7].equals("moving")) {
        // A null slot 1 marks a tracked target with no position yet, like the placeholders added
        // when tracking starts.
        if (e.getValue()[1]==null) {
          //This moving target has no coordinates
          TargetItem grpATs = new TargetItem(e.getKey(), " ", "", "", "", "", e.getValue()[10]);

          //Looping the list once more, holding the ATs belonging (via regCode of movingTarget) to this group:
          for (Map.Entry<String, String[]> t: targetInfo.entrySet()) {
            // Only targetPOI entries whose slot 8 names this target become its children.
            if (t.getValue()[7].equals("targetPOI")) {
              if (t.getValue()[8].equals(e.getKey())) {  //Entry's regCode (here key) matches the hosting moving target's regCode
                // A POI whose fields do not parse is left out, so the rebuild still ends by
                // notifying the adapter of the cleared and refilled groups.
                try {
                  //This is a POI linked to this moving target and we add it to the ATs group:

                  // Preparing rendering of distance:
                  String rangeStringAT;
                  if (t.getValue()[2].equals("")) {
                    rangeStringAT = "Distance: - ";
                  } else {
                    double rangeAT = Float.parseFloat(t.getValue()[2]);
                    if (rangeAT < 1000) {
                      rangeStringAT = "Distance: " + Math.round(rangeAT) + " m";
                    } else if (rangeAT < 100000) {
                      rangeStringAT = "Distance: " + roundTo(rangeAT / 1000.0, 1) + " km";
                    } else {
                      rangeStringAT = "Distance: " + Math.round(rangeAT / 1000.0) + " km";
                    }
                  }

                  // Preparing rendering of bearing:
                  String brgStringAT = "Bearing: " + (t.getValue()[3].equals("") ? "- " : Math.round(Float.parseFloat(t.getValue()[3]) * 10) / 10.0);

                  // Preparing rendering of Lat Lon:
                  String coordsString = "Lat,lon: " + (Math.round(Double.parseDouble(t.getValue()[0]) * 1e6)) / 1000000.0 + "," + (Math.round(Double.parseDouble(t.getValue()[1]) * 1e6)) / 1000000.0;

                  // Preparing rendering of UTM/MGRS:
                  String utmMgrsStringAT = "UTM: " + CoordinateConverter.toUtm(Double.parseDouble(t.getValue()[0]),Double.parseDouble(t.getValue()[1])) + " – " +
                      "MGRS: " + CoordinateConverter.toMgrs(Double.parseDouble(t.getValue()[0]),Double.parseDouble(t.getValue()[1]));

                  // Slashes in the POI title get spaces around them, so "a/b" shows as "a / b".
                  String[] line = {t.getValue()[9].replace("/", " / ")   //The POI's description text
                      , rangeStringAT //The AT's distance to our position
                      , brgStringAT //The AT's bearing
                      , coordsString //The POIs Lat Lon
                      , utmMgrsStringAT // The POIs UTM and MGRS
                      , t.getValue()[10] // The POI's regNo
                      , t.getValue()[13]
                      , t.getValue()[14]
                      , t.getValue()[15]};
                  grpATs.children.add(line);
                } catch (IllegalArgumentException ignored) {
                }
              }
            }
          }
          // The group is added even when it has no children, so a newly tracked target appears at
          // once.
          cachedTargets.append(indx, grpATs);
          indx++;

        }
        else {
          //This is a real moving target WITH coordinates
          //Preparing rendering of distance:
          String distString;
          // An empty distance gives an empty line here, where POI rows show "Distance: - " or
          // "Distance: n/a".
          if (!e.getValue()[2].equals("")) {
            double range = Float.parseFloat(e.getValue()[2]);
            if (range < 1000) {
              distString = "Distance: " + Math.round(range) + " m";
            } else if (range < 100000) {
              distString = "Distance: " + roundTo(range / 1000.0, 1) + " km";
            } else {
              distString = "Distance: " + Math.round(range / 1000.0) + " km";
            }
          } else {
            distString = "";
          }

          //Preparing rendering of time-ago:
          float secondsAgo;
          String timeAgoString = "";
          try {
            // Slot 6 is parsed with the same pattern used when entries are created in this file.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
            d = sdf.parse(e.getValue()[6]);
          } catch (ParseException raz) {
            raz.printStackTrace();
          }
          // Seconds since the update; the branches below pick the unit.
          secondsAgo = (System.currentTimeMillis() - d.getTime()) / 1000F;
          // Thresholds: under 60 s seconds, under 3600 s whole minutes, under 86400 s hours
          // through roundTo, under 259200 s days through roundTo, and beyond that whole days.
          // Example: 90 s gives 1.5 minutes, which Math.round turns into 2; 5400 s gives 1.5 hours
          // passed to roundTo.
          if (secondsAgo < 60) {
            //Less than a minute
            secondsAgo = Math.round(secondsAgo);
            timeAgoString = (getResources().getString(R.string.latest_update) + " " + Math.round(secondsAgo) + " " + getResources().getString(R.string.sec_ago));
          } else if (secondsAgo < 3600) {
            secondsAgo = secondsAgo / 60;
            secondsAgo = Math.round(secondsAgo);
            timeAgoString = (getResources().getString(R.string.latest_update) + " " + Math.round(secondsAgo) + " " + getResources().getString(R.string.min_ago));
          } else if (secondsAgo < 3600 * 24) {
            secondsAgo = secondsAgo / 3600;
            secondsAgo = roundTo(secondsAgo, 1);
            timeAgoString = (getResources().getString(R.string.latest_update) + " " + secondsAgo + " " + getResources().getString(R.string.hours_ago));
          } else if (secondsAgo < (3600 * 24) * 3) {
            secondsAgo = secondsAgo / (3600 * 24);
            secondsAgo = roundTo(secondsAgo, 1);
            timeAgoString = (getResources().getString(R.string.latest_update) + " " + secondsAgo + " " + getResources().getString(R.string.days_ago));
          } else {
            secondsAgo = secondsAgo / (3600 * 24);
            secondsAgo = Math.round(secondsAgo);
            timeAgoString = (getResources().getString(R.string.latest_update) + " " + Math.round(secondsAgo) + " " + getResources().getString(R.string.days_ago));
          }

          // The targetInfo key, id/code, becomes the group title; the removal and share handlers
          // split it at "/".
          String mTargetRegNo = e.getKey();

          // Preparing rendering of bearing:
          String brgString = "Bearing: " + (e.getValue()[3].equals("") ? "- " : Math.round(Float.parseFloat(e.getValue()[3]) * 10) / 10.0);

          // Preparing rendering of Lat Lon:
          String coordsStringLongForm = "Lat,lon: " + (Math.round(Double.parseDouble(e.getValue()[0]) * 1e6)) / 1000000.0 + "," + (Math.round(Double.parseDouble(e.getValue()[1]) * 1e6)) / 1000000.0;

          // Preparing rendering of UTM/MGRS:
          String utmMgrsString = "UTM: " + CoordinateConverter.toUtm(Double.parseDouble(e.getValue()[0]), Double.parseDouble(e.getValue()[1])) + " – " +
              "MGRS: " + CoordinateConverter.toMgrs(Double.parseDouble(e.getValue()[0]), Double.parseDouble(e.getValue()[1]));
          TargetItem grp = new TargetItem(mTargetRegNo, distString, brgString, timeAgoString, coordsStringLongForm, utmMgrsString, e.getValue()[10]);

          //Looping the list once more, holding the ATs belonging (via regCode of movingTarget) to this group:
          for (Map.Entry<String, String[]> t: targetInfo.entrySet()) {
            // Here any entry naming this target in slot 8 becomes a child, whatever its kind.
            if (t.getValue()[8].equals(e.getKey())) {  //Entry's regCode (here key) matches the currently focused target regCode
              // A POI whose fields do not parse is left out, so the rebuild still ends by
              // notifying the adapter of the cleared and refilled groups.
              try {

                // Preparing rendering of distance:
                String rangeStringAT;
                // A POI without a distance shows "Distance: n/a" in this group.
                if (t.getValue()[2].equals("")) {
                  rangeStringAT = "Distance: n/a";
                } else {
                  double rangeAT = Float.parseFloat(t.getValue()[2]);
                  if (rangeAT < 1000) {
                    rangeStringAT = "Distance: " + Math.round(rangeAT) + " m";
                  } else if (rangeAT < 100000) {
                    rangeStringAT = "Distance: " + roundTo(rangeAT / 1000.0, 1) + " km";
                  } else {
                    rangeStringAT = "Distance: " + Math.round(rangeAT / 1000.0) + " km";
                  }
                }

                // Preparing rendering of bearing:
                String brgStringAT = "Bearing: " + (t.getValue()[3].equals("") ? "- " : Math.round(Float.parseFloat(t.getValue()[3]) * 10) / 10.0);

                // Preparing rendering of Lat Lon:
                String coordsStringLongFormAT = "Lat,lon: " + (Math.round(Double.parseDouble(t.getValue()[0]) * 1e6)) / 1000000.0 + "," + (Math.round(Double.parseDouble(t.getValue()[1]) * 1e6)) / 1000000.0;

                // Preparing rendering of UTM/MGRS:
                String utmMgrsStringAT = "UTM: " + CoordinateConverter.toUtm(Double.parseDouble(t.getValue()[0]),Double.parseDouble(t.getValue()[1])) + " – " +
                    "MGRS: " + CoordinateConverter.toMgrs(Double.parseDouble(t.getValue()[0]),Double.parseDouble(t.getValue()[1]));

                String[] desc = new String[]{t.getValue()[9], rangeStringAT, brgStringAT, coordsStringLongFormAT, utmMgrsStringAT, t.getValue()[10], t.getValue()[13],t.getValue()[14],t.getValue()[15]};
                grp.children.add(desc);
              } catch (IllegalArgumentException ignored) {
              }
            }
          }
          cachedTargets.append(indx, grp);
          indx++;
        }
        // Set for every moving entry, with or without coordinates, so the header shows locked on.
        isAnyTargetLocked = 1;
      }
      else if (e.getValue()[7].equals("SMStarget")) {
        //Fixed target received by SMS

        //Preparing rendering of distance:
        String rangeString;
        // Positions received by SMS get a distance, a time since reception and coordinates, but no
        // child rows.
        if (!e.getValue()[2].equals("")) {
          double range = Float.parseFloat(e.getValue()[2]);
          if (range < 1000) {
            rangeString = "Distance: " + Math.round(range) + " m";
          } else if (range < 100000) {
            rangeString = "Distance: " + roundTo(range / 1000.0, 1) + " km";
          } else {
            rangeString = "Distance: " + Math.round(range / 1000.0) + " km";
          }

        } else {
          rangeString = "Distance: n/a";
        }

        //Preparing rendering of time-ago:
        float secondsAgo;
        String timeAgoString = "";
        try {
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
          d = sdf.parse(e.getValue()[6]);
        } catch (ParseException raz) {
          raz.printStackTrace();
        }
        secondsAgo = (System.currentTimeMillis() - d.getTime()) / 1000F;
        if (secondsAgo < 60) {
          //Less than a minute
          secondsAgo = Math.round(secondsAgo);
          timeAgoString = (getResources().getString(R.string.received) + " " + Math.round(secondsAgo) + " " + getResources().getString(R.string.sec_ago));
        } else if (secondsAgo < 3600) {
          secondsAgo = secondsAgo / 60;
          secondsAgo = Math.round(secondsAgo);
          timeAgoString = (getResources().getString(R.string.received) + " " + Math.round(secondsAgo) + " " + getResources().getString(R.string.min_ago));
        } else if (secondsAgo < 3600 * 24) {
          secondsAgo = secondsAgo / 3600;
          secondsAgo = roundTo(secondsAgo, 1);
          timeAgoString = (getResources().getString(R.string.received) + " " + secondsAgo + " " + getResources().getString(R.string.hours_ago));
        } else if (secondsAgo < (3600 * 24) * 3) {
          secondsAgo = secondsAgo / (3600 * 24);
          secondsAgo = roundTo(secondsAgo, 1);
          timeAgoString = (getResources().getString(R.string.received) + " " + secondsAgo + " " + getResources().getString(R.string.days_ago));
        } else {
          secondsAgo = secondsAgo / (3600 * 24);
          secondsAgo = Math.round(secondsAgo);
          timeAgoString = (getResources().getString(R.string.received) + " " + Math.round(secondsAgo) + " " + getResources().getString(R.string.days_ago));
        }

        // The suffix " – SMS fixed position" contains "fixed position", so the long-press handler
        // and getGroupView treat this group as a fixed position.
        groupTitleString = e.getKey()+" – SMS fixed position";

        // Preparing rendering of bearing:
        groupBearingString = "Bearing: " + (e.getValue()[3].equals("") ? "- " : Math.round(Float.parseFloat(e.getValue()[3]) * 10) / 10.0);

        // Preparing rendering of Lat Lon:
        groupLatLongString = "Lat,lon: " + (Math.round(Double.parseDouble(e.getValue()[0]) * 1e6)) / 1000000.0 + "," + (Math.round(Double.parseDouble(e.getValue()[1]) * 1e6)) / 1000000.0;

        // Preparing rendering of UTM/MGRS:
        groupUtmMgrsString = "UTM: " + CoordinateConverter.toUtm(Double.parseDouble(e.getValue()[0]),Double.parseDouble(e.getValue()[1])) + " – " +
            "MGRS: " + CoordinateConverter.toMgrs(Double.parseDouble(e.getValue()[0]),Double.parseDouble(e.getValue()[1]));

        TargetItem grp = new TargetItem(groupTitleString, rangeString, groupBearingString, timeAgoString, groupLatLongString, groupUtmMgrsString, e.getValue()[10]);
        cachedTargets.append(indx, grp);
        indx++;

        // A fixed entry sets this flag, but the header shows fixed only when no moving entry was
        // seen.
        isAnyTargetFixed = 1;
      }
      else if (e.getValue()[7].equals("MGRStarget") || e.getValue()[7].equals("DTMFtarget") || e.getValue()[7].equals("LATLONtarget") || e.getValue()[7].equals("USERFIXPOS")) {

        //Fixed position targets

        //Preparing rendering of distance:
        String rangeString;
        // MGRS, DTMF, lat/lon and user fixed positions share this branch; no time line is shown
        // for them.
        if (!e.getValue()[2].equals("")) {
          double range = Float.parseFloat(e.getValue()[2]);
          if (range < 1000) {
            rangeString = "Distance: " + Math.round(range) + " m";
          } else {
            double rangeKm = range / 1000;
            if (range < 100000) {
              rangeString = "Distance: " + roundTo(rangeKm, 1) + " km";
            } else {
              rangeString = "Distance: " + Math.round(rangeKm) + " km";
            }
          }
        } else {
          rangeString = "Distance: - ";
        }

        //Determine different categories
        if (e.getValue()[7].equals("MGRStarget")) {
          groupTitleString = e.getKey() + " – MGRS fixed position";
        } else if(e.getValue()[7].equals("USERFIXPOS")) {
          groupTitleString = e.getKey() + " – fixed user position";
        }else {
          groupTitleString = e.getKey() + " – fixed position";
        }

        // Preparing rendering of bearing:
        groupBearingString = "Bearing: " + (e.getValue()[3].equals("") ? "- " : Math.round(Float.parseFloat(e.getValue()[3]) * 10) / 10.0);

        // Preparing rendering of Lat Lon:
        groupLatLongString = "Lat,lon: " + (Math.round(Double.parseDouble(e.getValue()[0]) * 1e6)) / 1000000.0 + "," + (Math.round(Double.parseDouble(e.getValue()[1]) * 1e6)) / 1000000.0;

        // Preparing rendering of UTM/MGRS:
        String groupUtmMgrsStringT = "UTM: " + CoordinateConverter.toUtm(Double.parseDouble(e.getValue()[0]),Double.parseDouble(e.getValue()[1])) + " – " +
            "MGRS: " + CoordinateConverter.toMgrs(Double.parseDouble(e.getValue()[0]),Double.parseDouble(e.getValue()[1]));

        // The empty fourth argument leaves the time field blank for these groups.
        TargetItem stp = new TargetItem(groupTitleString, rangeString, groupBearingString, "", groupLatLongString,groupUtmMgrsStringT, e.getValue()[10]);

        cachedTargets.append(indx, stp);
        indx++;

        isAnyTargetFixed = 1;
      }
    }

    // Set target list Header text
    if (isAnyTargetLocked==1) {
      // Green locked-on text takes precedence over orange fixed text, and red standby text is used
      // when the list has neither kind.
      statusText.setTextColor(getResources().getColor(R.color.myGreen));
      statusText.setText(R.string.LOCKEDON);
    } else if (isAnyTargetFixed==1) {
      statusText.setTextColor(getResources().getColor(R.color.myOrange));
      statusText.setText(R.string.FIXED);
    } else {
      statusText.setTextColor(getResources().getColor(R.color.myRed));
      statusText.setText(R.string.standby_full);
    }

    // Dispatch the newly formed data to the adapter for rendering
    if (targetAdapter == null) {
      // The first rebuild creates the adapter over cachedTargets and attaches it to the list.
      targetAdapter = new PoiListAdapter(cachedTargets);
      targetList.setAdapter(targetAdapter);
    } else {
      // Later rebuilds reuse the adapter. cachedTargets is already the array it reads, and
      // notifyDataSetChanged makes the list redraw.
      targetAdapter.refreshTargets(cachedTargets);
      targetAdapter.notifyDataSetChanged();
    }

    // Keep the list's scroll position
    Parcelable state = targetList.onSaveInstanceState();
    targetList.onRestoreInstanceState(state);

    // Add 'LongPressListener
    targetList.setOnItemLongClickListener(this::onTargetLongClick);

    // The save button is enabled only when targetInfo has entries, with bold text; otherwise it is
    // disabled with bold italic text.
    if (targetInfo.size() > 0) {
      actionButton.setEnabled(true);
      actionButton.setTextColor(getResources().getColor(R.color.button_color_theme2));
      actionButton.setTypeface(null, Typeface.BOLD);
    }
    else {
      actionButton.setEnabled(false);
      actionButton.setTextColor(getResources().getColor(R.color.button_text_idle));
      actionButton.setTypeface(null, Typeface.BOLD_ITALIC);
    }
  }

  /**
   * Shows the public targets overlay: the header, content and footer panels become visible, the
   * loader icon spins, and the page loads with JavaScript on. TrackingBridge is registered as
   * "Android", so page scripts call Android.trackingDetails("id/code") to start tracking a target.
   */
  private void showPublicTargets(){
    headerLayout.setVisibility(View.VISIBLE);
    contentLayout.setVisibility(View.VISIBLE);
    footerLayout.setVisibility(View.VISIBLE);

    // Create spinner rotation animation
    RotateAnimation mSpinTopIconAnimation = new RotateAnimation(0, 2160, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    // 2160 degrees in 5400 ms is six turns per cycle, and the cycle repeats until the view is
    // cleared.
    mSpinTopIconAnimation.setDuration(5400);
    mSpinTopIconAnimation.setRepeatCount(Animation.INFINITE);
    infoIcon.startAnimation(mSpinTopIconAnimation); // Spin the icon

    webView.getSettings().setUseWideViewPort(true);
    webView.setInitialScale(100);
    webView.setVerticalScrollBarEnabled(true);
    webView.setHorizontalScrollBarEnabled(true);
    webView.setScrollbarFadingEnabled(false);

    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(new TrackingBridge(this), "Android");
    webView.loadUrl(getResources().getString(R.string.PublicTargetsIframeURL)); // Load WebPage
  }

  /**
   * Add-target button: opens the menu handled by onAddTargetOption.
   */
  private void showAddTargetDialog(View view) {
    // Play Button Click Sound
    soundPool.play(stoneButtonSound, buttonVolume, buttonVolume, 1, 0, 1f);
    AlertDialog.Builder addTargetDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
    addTargetDialog.setTitle(R.string.dialog_title_addTarget)
        .setCancelable(true)
        .setItems(R.array.dialog_array_add_target, this::onAddTargetOption);

    addTargetDialog.create();
    // Display the dialog
    addTargetDialog.show();
  }

  /**
   * Chooses the end angle and posts the turn to the UI thread, since some callers are worker
   * threads. 2160 degrees is six full turns; 2115 stops 45 degrees short of that.
   */
  private void animateSpinner(boolean mAnimate) {
    final int rotation = mAnimate ? 2160 : 2115;
    runOnUiThread(() -> startLogoRotation(rotation));
  }



	/**
	 * Create button of the POI dialog. The trimmed title must not be empty, a non-empty image URL
	 * must pass isUrlInvalid, and no userPOI may already have the key owner/code/title, compared
	 * ignoring case. When all three hold, the logo starts turning and PoiSaveTask runs on a new
	 * thread with the dialog, so the dialog can be shown again if the upload fails.
	 */
	private void savePoi(String ownerName, String ownerCode, final String password, double theLatitude, double theLongitude, DialogInterface dialogInterface, int id) {
		// POI set: save poi
		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f );

	 	// AlertDialog buttons close their dialog on click, which is why each alert's OK handler
	 	// shows editDialog again.
	 	final Dialog editDialog = (Dialog)dialogInterface;
	 	 
		// get the text inserted 
		final EditText titleInput = editDialog.findViewById(R.id.POI_editTitle);

		final EditText noteInput = editDialog.findViewById(R.id.POI_editNote);

		final EditText urlInput = editDialog.findViewById(R.id.POI_editURL);

		final EditText imgUrlInput = editDialog.findViewById(R.id.POI_editImgURL);

		String title = titleInput.getText().toString().trim();
		String poiNote = noteInput.getText().toString().trim();
		String poiURL = urlInput.getText().toString().trim();
		String poiImgURL = imgUrlInput.getText().toString().trim();

		// An empty title alerts with the error sound, and OK returns focus to the title field.
		if (title.length() == 0) {
		    
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(android.R.drawable.ic_dialog_alert).
				setMessage(R.string.improperPOItitle).
				setCancelable(true).
				setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							returnToDialogWithFocus(editDialog, titleInput, dialog, id);		
						}
					});

			builder.create();				

			builder.show();
			 
			// play an error sound here
			soundPool.play(errorSoundId, errorVolume, errorVolume, 1, 0, 1.0f );
						    			
		}else {	
			// An empty image URL is allowed; only a non-empty one is checked.
			if (!poiImgURL.equals("") && isUrlInvalid(poiImgURL)) {
			    
				AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
	
				builder.setIcon(android.R.drawable.ic_dialog_alert).
					setMessage(R.string.improperPOIimgURL).
					setCancelable(true).
					setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
								showDialogAgainWithFocus(editDialog, titleInput, dialog, id);		
							}
						});
	
				builder.create();				
	
				builder.show();
				 
				// play an error sound here
				soundPool.play(errorSoundId, errorVolume, errorVolume, 1, 0, 1.0f );
							    					
			}else {
				// check if the POI already exists
	
				boolean noDuplicate = true;  
				if (! BaseActivity.targetInfo.isEmpty()) {
	
					for (Map.Entry<String,String[]> entry : BaseActivity.targetInfo.entrySet()) {	        
	
						// Example: owner "abcde", code "XY123" and title "Camp" search for
						// "abcde/XY123/Camp"; "ABCDE/xy123/camp" also matches.
						String searchThis = ownerName +"/"+ownerCode+"/"+title; 				    		
	
						if (entry.getKey().equalsIgnoreCase(searchThis)) {	
	
							// A key match of another kind, such as a targetPOI, does not block
							// saving.
							if (entry.getValue()[7].equals("userPOI")) {
			
			   		    // POI Entry already exists.  Nothing to save
			    		
									noDuplicate = false;
										// building the duplicate entry prompt popup 
										    				
										AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
									    				
										builder2.setIcon(android.R.drawable.ic_dialog_alert).
											setMessage(R.string.POItitleAlreadyExists).
											setCancelable(true).
											setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() 
												{
													public void onClick(DialogInterface dialog, int id)
													{														
															restoreDialogFocus(editDialog, titleInput, dialog, id);
													}
												});
				    				
										builder2.create();				
				    				
										builder2.show();
							   				
										// play an error sound here
										soundPool.play(errorSoundId, errorVolume, errorVolume, 1, 0, 1.0f );
					   			    				
								}			
							}
					}   		
				}	
	
				if (noDuplicate) {
					// move activityIndicator
 					animateSpinner(true);
					// isBusy keeps the logo turning until addPoiWithRetry clears it after its last
					// attempt.
					isBusy = true;
					// save the POI on a background thread
					PoiSaveTask saveTask = new PoiSaveTask(this, ownerName, password, ownerCode, title, poiNote, poiURL, poiImgURL, theLatitude, theLongitude, editDialog);				
	
					Thread saveThread = new Thread(saveTask);				
	
					saveThread.start();
	 			}   					    		
			}	
		}
	
	}

	/**
	 * Close button of the public targets help dialog: click sound, then cancel.
	 */
	private static void hidePresetInfo(DialogInterface dialog, int which) {
		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f );
	
		dialog.cancel();
	}

	/**
	 * Tab content helper: returns the existing tab page view and ignores the tag.
	 */
	private static View tabContent(View view, String tag) {
		return view;
	}

	/**
	 * Info icon of the public targets overlay. It shows the help text as HTML and, once the dialog
	 * exists, makes its links respond to taps.
	 */
	private void showPresetInfo(View view) {
		soundPool.play(infoSoundId, infoVolume, infoVolume, 1, 0, 1.0f );

		AlertDialog infoDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK).
				setIcon(android.R.drawable.ic_dialog_info).
				setMessage(Html.fromHtml(getResources().getString(R.string.PT_info))).
				setCancelable(true).
				setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						hidePresetInfo(dialog, which);
					}
				}).
				create();

		infoDialog.show();

		// make the links in the message clickable
		((TextView)infoDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Places grid tap: stores the code at index i, shows icon i and closes the picker. The other
	 * tab handlers take the same steps with their own arrays.
	 */
	private void onPlacesIconSelected(ImageView iconSelected, AdapterView<?> viewGroup, View view, int i, long l) {
		poiIconCode = Integer.toString(placesCodes[i]);
		iconSelected.setImageResource(placesIcons[i]);
		currentDialog.dismiss();			
	}

	/**
	 * Close button of the public targets overlay: hides the header panel only.
	 */
	private void hideOverlayPanel(View view) {
		BaseActivity.soundPool.play(stoneButtonSound, buttonVolume, buttonVolume, 1, 0, 1.0f );
		
		headerLayout.setVisibility(View.INVISIBLE);
	}

	private void onNavigationIconSelected(ImageView iconSelected, AdapterView<?> viewGroup, View view, int i, long l) {
		poiIconCode = Integer.toString(navigationCodes[i]);
		iconSelected.setImageResource(navigationIcons[i]);
		currentDialog.dismiss();			
	}

	private void onTransportIconSelected(ImageView iconSelected, AdapterView<?> viewGroup, View view, int i, long l) {
		poiIconCode = Integer.toString(transportCodes[i]);
		iconSelected.setImageResource(transportIcons[i]);
		currentDialog.dismiss();
	}

	/**
	 * Item tap in the load dialog: merges the tapped list into targetInfo and targets. Nothing is
	 * cleared first, so entries already present stay and entries with the same key are replaced.
	 * POI rows become userPOI when their host is the connected user/code and targetPOI otherwise;
	 * a targetPOI whose host is missing gets a moving placeholder without coordinates, so its
	 * group exists.
	 */
	private void loadTargetList(Dialog dialog, AdapterView<?> viewGroup, View view, int i, long l) {
			
		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f );

		// The tapped row's text1 holds the list name, which is the _id column of the dialog's
		// cursor.
		String listName = ((TextView) view.findViewById(android.R.id.text1)).getText().toString();

		// The column order of this query sets the cursor indexes used below: 0 id, 1 lat, 2 lon, 3
		// update time, 4 kind, 5 host, 6 title, 7 icon, 8 direction, 9 note, 10 image URL, 11
		// link.
		final Cursor cursor3 = database.rawQuery("SELECT targetid,targetlat,targetlon,updatetime,fixmovind,poitarget,poititle,poiicon,direction,poinote,poiimgurl,poiurl FROM allTargetsTable WHERE targetlist = ?", new String[]{listName});
 
 		cursor3.moveToFirst();        		

		while (!cursor3.isAfterLast()) {
			    			
			if (cursor3.getString(4).equals("userPOI")||
				cursor3.getString(4).equals("targetPOI")) {

				// Example: with "abcde/XY123" connected, a POI row whose host is "abcde/XY123"
				// becomes a userPOI, while a host of "fghij/ZZ999" makes it a targetPOI of that
				// target.
				if (!cursor3.getString(5).equals(userName+"/"+connectedTrackingCode)) {
						                          
					// Loaded entries are all marked visible and their distance slots stay empty;
					// the stored visibleonmaps column is not read. Slot 11 takes direction and
					// slot 12 the icon, the same slots the save methods write.
					String[] targetInfo = { cursor3.getString(1),
							   				cursor3.getString(2),
							   				"",
							   				"",
							   				"",
							   				"",
							   				cursor3.getString(3), 
							   				"targetPOI", 
							   				cursor3.getString(5), 
							   				cursor3.getString(6), 
							   				"visible",
							   				cursor3.getString(8),
							   				cursor3.getString(7),
							   				cursor3.getString(9), // note 
							   				cursor3.getString(10), // imgURL
							   				cursor3.getString(11),
							   				"0"};
					 BaseActivity.targetInfo.put(cursor3.getString(0), targetInfo);

					 // The placeholder has null coordinates, so rebuildTargetList lists the host
					 // as a moving target without a position, holding this POI.
					 if (!BaseActivity.targetInfo.containsKey(cursor3.getString(5))) {
						 String[] targetInfo2 = { null, null, "", "", "", "", "", "moving", "", "", "visible", "0", "", "", "", "", "0"};

						 BaseActivity.targetInfo.put(cursor3.getString(5), targetInfo2);
					 }
				}else {
					String[] targetInfo = {cursor3.getString(1),
				   				cursor3.getString(2),
				   				"",
				   				"",
				   				"",
				   				"",
				   				cursor3.getString(3), 
				   				"userPOI", 
				   				cursor3.getString(5), 
				   				cursor3.getString(6), 
				   				"visible",
				   				cursor3.getString(8),
				   				cursor3.getString(7),
				   				cursor3.getString(9), // note
				   				cursor3.getString(10), // imgURL
								cursor3.getString(11),
				   				"0"}; 

					BaseActivity.targetInfo.put(cursor3.getString(0), targetInfo);
				}
				
			}else{		

				// Any other row is loaded unless it is a moving target equal to the connected
				// user/code, which stays out.
				if (!cursor3.getString(4).equals("moving") || !cursor3.getString(0).equals(userName+"/"+connectedTrackingCode)) {
	
					String[] targetInfo = {cursor3.getString(1),
	           				cursor3.getString(2),
	           				"",
	           				"",
	           				"",
	           				"",
	           				cursor3.getString(3),
	           				cursor3.getString(4),
	           				cursor3.getString(5),
	           				cursor3.getString(6),
	           				"visible",
	           				cursor3.getString(8),
	           				cursor3.getString(7),
	           				cursor3.getString(9), // note
	           				cursor3.getString(10), // imgURL
	           				cursor3.getString(11),
	           				"0"};
	  
					BaseActivity.targetInfo.put(cursor3.getString(0), targetInfo);	

				}
			} 	
							    			
			cursor3.moveToNext();
		}
 
		cursor3.close();   	
		
		// Also load the list's server targets
		
		Cursor cursor5 = database.rawQuery("SELECT targetid,targettc FROM ServerTargetsTable WHERE targetlist = ?", new String[]{listName});		
		 
		cursor5.moveToFirst();        		
		
		while (!cursor5.isAfterLast()) {	
			    			
				// Server targets are added with status "1", except the connected user/code pair.
				if (!cursor5.getString(0).equals(userName) || !cursor5.getString(1).equals(connectedTrackingCode)) {
					String[] targetInfo = {"1", "", ""}; 
			    		 								
			        BaseActivity.targets.put(cursor5.getString(0) + "/" + cursor5.getString(1), targetInfo);
				} 
			    					    			
				cursor5.moveToNext();
		}

		cursor5.close();
		
		dialog.dismiss();										
		String alertMessage = getResources().getString(R.string.targetListLoaded) + " "+ listName;

		// The logo is stopped and a toast shown; collapseAllGroups then rebuilds the list with the
		// merged entries.
		animateSpinner(false);
		isBusy = false;
		postToast(alertMessage);
		
		try{
		Thread.sleep(400);
		}catch(InterruptedException e){
			 e.printStackTrace();
		}				  						

		runOnUiThread(new Runnable(){
			   public void run() {
				   collapseAllGroups();
				}
			});
						
	}

	private void onNatureIconSelected(ImageView iconSelected, AdapterView<?> viewGroup, View view, int i, long l) {
		poiIconCode = Integer.toString(natureCodes[i]);
		iconSelected.setImageResource(natureIcons[i]);
		currentDialog.dismiss();
	}

	/**
	 * OK of the already-connected alert in connectTarget: returns to the input dialog.
	 */
	private static void cancelPopup(Dialog dialog, DialogInterface arg0, int id){
	    soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f );

		arg0.dismiss();
		
		dialog.show();  				    			
	}

	private void onTacticalIconSelected(ImageView iconSelected, AdapterView<?> viewGroup, View view, int i, long l) {
		poiIconCode = Integer.toString(tacticalCodes[i]);
		iconSelected.setImageResource(tacticalIcons[i]);
		currentDialog.dismiss();
	}

	/**
	 * OK of the empty-name alert in the edit flow of saveTargetList(String, ...): returns to the
	 * edit dialog with the name field focused.
	 */
	private static void reopenDialogFocus(Dialog dialog, EditText et, DialogInterface arg0, int id){
		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f );

		arg0.dismiss();
		dialog.show();
		et.requestFocus();  				    			
	}

	private void onMiscIconSelected(ImageView iconSelected, AdapterView<?> viewGroup, View view, int i, long l) {
		poiIconCode = Integer.toString(miscCodes[i]);
		iconSelected.setImageResource(miscIcons[i]);
		currentDialog.dismiss();
	}

	/**
	 * Yes of the overwrite prompt when list searchThis2 is renamed to a name already in use. Rows
	 * under the new name are deleted from all three tables. Then the old list's rows are
	 * relabelled, its description is updated, and the list view is rebound to a fresh cursor
	 * before the list dialog is shown again.
	 */
	private void renameTargetList(String new_target_list_name, EditText et2, String searchThis2, Dialog dialog, ListView targetListButtons, DialogInterface dialog2,
			int id) {
		// Target List found delete it from tables first
	    soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f );

		ContentValues values = new ContentValues();		    				
		
		// Deleting first means the rename cannot leave two lists under one name.
		database.delete("TargetListsTable", "targetlist = ?", new String[]{new_target_list_name});
		database.delete("allTargetsTable", "targetlist = ?", new String[]{new_target_list_name});
		database.delete("ServerTargetsTable", "targetlist = ?", new String[]{new_target_list_name});
			    				   	 			    	
			   	values.clear();
    				
  			values.put("targetlist", new_target_list_name);
  			values.put("description", et2.getText().toString());
  			database.update("TargetListsTable", values, "targetlist = ?", new String[]{searchThis2});
  			
  			// also fix the targetstable
  			Cursor cursor3 = database.rawQuery("SELECT * FROM allTargetsTable WHERE targetlist = ?", new String[]{searchThis2});
  		 		        		
  			while (cursor3.moveToNext()) {
	  			values.clear();
	  			values.put("targetlist", new_target_list_name);
	  	   	
	  			// Column 0 of SELECT * is taken as the row id for the update.
	  			database.update("allTargetsTable", values, "id = ?", new String[]{cursor3.getString(0)});
  			}
  			
  			cursor3.close();
  			
  			// also fix the ServerTargetstable
  			final Cursor cursor5 = database.rawQuery("SELECT * FROM ServerTargetsTable WHERE targetlist = ?", new String[]{searchThis2});
  		 		        		
  			while (cursor5.moveToNext()) {
	  			values.clear();
	  			values.put("targetlist", new_target_list_name);
	  	   	
	  			database.update("ServerTargetsTable", values, "id = ?", new String[]{cursor5.getString(0)});
  			}
  			
  			cursor5.close();
  			// end of server targetstable updates	  			 			    			
  			
	  		dialog.dismiss();
			    		
	  		Cursor cursor4 = database.rawQuery("SELECT DISTINCT targetlist as _id, description FROM TargetListsTable", null);
			  
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
		            android.R.layout.simple_list_item_2,
		            cursor4,
		            new String[] { "_id" , "description"},
		            new int[] { android.R.id.text1, android.R.id.text2 }, 0);
	
			((SimpleCursorAdapter) targetListButtons.getAdapter()).changeCursor(null);   // closes the replaced cursor
			// changeCursor(null) on the old adapter closes its cursor before the list switches to
			// the new adapter and cursor.
			targetListButtons.setAdapter(adapter);
	
			// dialog was dismissed above; showing it again displays the renamed list.
			dialog.show();
						
	    	String alertMessage = getResources().getString(R.string.targetListupdated) + " "+ new_target_list_name;						    	    	
			
			postToast(alertMessage);						
	}

	/**
	 * Cancel of the icon picker: click sound, then cancel.
	 */
	private static void cancelDialog(DialogInterface dialog, int id) {
	    soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f );
 	
		dialog.cancel();		
	}

	/**
	 * Cancel of the overwrite prompt in the edit flow: returns to the edit dialog with the name
	 * field focused.
	 */
	private static void cancelAndRefocus(Dialog dialog, EditText et, DialogInterface arg0, int id){
		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f );

		arg0.cancel();
		dialog.show();
		et.requestFocus();  				    			
	}

	/**
	 * Builds the icon picker. The layout's tabs are read, removed and added back through TabSpecs
	 * whose content factories return the existing pages. Each page's grid gets an icon adapter and
	 * a tap handler for its own arrays. The dialog is stored in currentDialog and stretched to
	 * full screen.
	 */
	private void showPoiIconDialog(ImageView imageView2, View button) {		
		soundPool.play(stoneButtonSound, buttonVolume, buttonVolume, 1, 0, 1.0f );

		// --------Start of create Poi icon picking Dialog------------

		View promptsPoiView = LayoutInflater.from(this).inflate(R.layout.dialog_poi_icons, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

		TabHost tabHost = promptsPoiView.findViewById(R.id.tabhost);
        // setup() has to run before tabs are added to a TabHost found in an inflated layout.
        tabHost.setup();

        TabWidget tabWidget = tabHost.getTabWidget();
        FrameLayout tabContentView = tabHost.getTabContentView();

        // The indicators are read before removeAllViews, which empties the widget.
        int numberTabs = tabWidget.getTabCount();
        
        TextView[] borderTabIndicators = new TextView[numberTabs];
        
        for (int i = 0; i < tabWidget.getTabCount(); ++i) {
           TextView tabIndicatorView = (TextView)tabWidget.getChildTabViewAt(i);
           borderTabIndicators[i] = tabIndicatorView;
        }
        tabWidget.removeAllViews();

          // Hide the tab contents by default
          for (int i = 0; i < tabContentView.getChildCount(); ++i) {
             View tabContentView2 = tabContentView.getChildAt(i);
             tabContentView2.setVisibility(View.GONE);
          }

          // Set up the new tab widget
          for (int ind1 = 0; ind1 < numberTabs; ind1++)
          {
             // Build tabResIndicator reference - the indicator
             TextView tabResIndicator = borderTabIndicators[ind1];
             
             // Build tabResContent reference - the scrolling content area
             final View tabResContent = tabContentView.getChildAt(ind1);
             
             // Build a tab spec from the contents of each
             TabHost.TabSpec tSpec1 = tabHost.newTabSpec((String)tabResIndicator.getTag());
             // The factory returns the page view already in the content frame, so each page keeps
             // its grid.
             tSpec1.setContent(new TabHost.TabContentFactory() {
                public View createTabContent(String tag)
                {
                     return tabContent(tabResContent, tag);
                }
             });
             

             // An indicator without a background becomes a text label; otherwise both its text and
             // its background drawable are used.
             if (tabResIndicator.getBackground() == null) {
            	 tSpec1.setIndicator(tabResIndicator.getText().toString());
             }else {
                 tSpec1.setIndicator(tabResIndicator.getText(), tabResIndicator.getBackground());
             }
             
             tabHost.addTab(tSpec1);
          }

	    GridView dialog_poi_icons = promptsPoiView.findViewById(R.id.POIoverlay_places);	
	    // Each tab uses the blue icon set loaded in onCreate.
	    dialog_poi_icons.setAdapter(new GmapActivity.PoiIconAdapter(this, placesIcons));
		
	    dialog_poi_icons.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int which, long arg3) {
				onPlacesIconSelected(imageView2, adapterView, view, which, arg3);
			}
	
	    });
		
	    GridView dialog_poi_icons2 = promptsPoiView.findViewById(R.id.POIoverlay_navigation);		
	    dialog_poi_icons2.setAdapter(new GmapActivity.PoiIconAdapter(this, navigationIcons));
	
	    dialog_poi_icons2.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int which, long arg3) {
				onNavigationIconSelected(imageView2, adapterView, view, which, arg3);
			}
	
	    });
	    
	    GridView dialog_poi_icons3 = promptsPoiView.findViewById(R.id.POIoverlay_transport);	
	    dialog_poi_icons3.setAdapter(new GmapActivity.PoiIconAdapter(this, transportIcons));
	
	    dialog_poi_icons3.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int which, long arg3) {
				onTransportIconSelected(imageView2, adapterView, view, which, arg3);
			}
	
	    });
			   
	    GridView dialog_poi_icons4 = promptsPoiView.findViewById(R.id.POIoverlay_nature);	
	    dialog_poi_icons4.setAdapter(new GmapActivity.PoiIconAdapter(this, natureIcons));
	
	    dialog_poi_icons4.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				onNatureIconSelected(imageView2, adapterView, view, i, l);
			}
	
	    });
	    
	    GridView dialog_poi_icons5 = promptsPoiView.findViewById(R.id.POIoverlay_tactical);	
	    dialog_poi_icons5.setAdapter(new GmapActivity.PoiIconAdapter(this, tacticalIcons));
	
	    dialog_poi_icons5.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				onTacticalIconSelected(imageView2, adapterView, view, i, l);
			}
	
	    });
	    
	    GridView dialog_poi_icons6 = promptsPoiView.findViewById(R.id.POIoverlay_misc);	
	    dialog_poi_icons6.setAdapter(new GmapActivity.PoiIconAdapter(this, miscIcons));
	
	    dialog_poi_icons6.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				onMiscIconSelected(imageView2, adapterView, view, i, l);
			}
	
	    });
	    
	    alertDialogBuilder
			.setCancelable(true)
			.setTitle(R.string.dialog_poi_icons_title)
			.setView(promptsPoiView)
			.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog2, int id) {
							cancelDialog(dialog2, id);		
					}	    
			});

	    // create and show the dialog
	    currentDialog = alertDialogBuilder.show();

	    // requireNonNull stops with an exception if the dialog has no window to size.
	    Window window = currentDialog.getWindow();
	    Objects.requireNonNull(window);
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);	    
        
		// --------End of create Poi icon picking Dialog------------
	}

	/**
	 * Edit flow for a saved list named searchThis2. An empty new name shows an alert. A name not
	 * yet used renames the list in all three tables. A different name already in use asks whether
	 * to overwrite. The same name only updates the description. Each path that writes rebinds
	 * targetListButtons and shows dialog again.
	 */
	private void saveTargetList(String searchThis2, Dialog dialog, ListView targetListButtons, DialogInterface dialog2, int id) {
		// Save target list
		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f );
		 
	 	Dialog dialog4 = (Dialog)dialog2;
	 	 

	  // get the text inserted 
	  final EditText et1 = dialog4.findViewById(R.id.editText_new_target_list);
	  
	  final EditText et2 = dialog4.findViewById(R.id.editText_targetListDescription);
			    				   			   			    			   		
	  String new_target_list_name = et1.getText().toString();

	  if (new_target_list_name.length() < 1) {
		    // if target name is not set here
		    
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    
			builder.setIcon(android.R.drawable.ic_dialog_alert).
				setMessage(R.string.dialog_improper_target_list_name).
				setCancelable(true).
				setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							reopenDialogFocus(dialog4, et1, dialog, id);					
						}
					});

			builder.create();				

			builder.show();
			 
			// play an error sound here
			soundPool.play(errorSoundId, errorVolume, errorVolume, 1, 0, 1.0f );
						    			
	   }else {     				 
	   		// check if it already exists in TargetListsTable
		   	final Cursor cursor2 = database.rawQuery("SELECT targetlist FROM TargetListsTable WHERE targetlist = ?", new String[]{new_target_list_name});
		   	
		   	int numberExists = 0;
		   	 		    	
		   	while (cursor2.moveToNext()) {
		   		numberExists += 1;
		   	}
		   
		   	cursor2.close();

		   	// No list has the new name, so the rows of searchThis2 are relabelled in place.
		   	if (numberExists == 0) {
			   	// not exists, then rename
		   		ContentValues values = new ContentValues();	
      				
	  			values.clear();
	  			values.put("targetlist", new_target_list_name);
	  			values.put("description", et2.getText().toString());
	  			database.update("TargetListsTable", values, "targetlist = ?", new String[]{searchThis2});
	  			
	  			// also fix the targetstable
	  			final Cursor cursor3 = database.rawQuery("SELECT * FROM allTargetsTable WHERE targetlist = ?", new String[]{searchThis2});
	  		 		        		
	  			while (cursor3.moveToNext()) {
		  			values.clear();
		  			values.put("targetlist", new_target_list_name);
		  	   	
		  			database.update("allTargetsTable", values, "id = ?", new String[]{cursor3.getString(0)});
	  			}
	  			
	  			cursor3.close();
	  			
	  			// also fix the ServerTargetstable
	  			final Cursor cursor5 = database.rawQuery("SELECT * FROM ServerTargetsTable WHERE targetlist = ?", new String[]{searchThis2});
	  		 		        		
	  			while (cursor5.moveToNext()) {
		  			values.clear();
		  			values.put("targetlist", new_target_list_name);
		  	   	
		  			database.update("ServerTargetsTable", values, "id = ?", new String[]{cursor5.getString(0)});
	  			}
	  			
	  			cursor5.close();
	  			// end of server targetstable updates
	  			
		  		dialog.dismiss();
	
		  		Cursor cursor4 = database.rawQuery("SELECT DISTINCT targetlist as _id, description FROM TargetListsTable", null);
		  
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
			            android.R.layout.simple_list_item_2,
			            cursor4,
			            new String[] { "_id" , "description"},
			            new int[] { android.R.id.text1, android.R.id.text2 }, 0);
	
				((SimpleCursorAdapter) targetListButtons.getAdapter()).changeCursor(null);   // closes the replaced cursor
				targetListButtons.setAdapter(adapter);
	
				dialog.show();
		   	}else {
		   		// new_target_list_name already exists: overwrite?
			    if (!new_target_list_name.equals(searchThis2)) {
		    				
			    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    				
			    	builder.setMessage(R.string.overwriteExistingTargetList).
					    	setCancelable(true).
					    	setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialogInterface, int which) {
						        	 renameTargetList(new_target_list_name, et2, searchThis2, dialog, targetListButtons, dialogInterface, which);				    				
					           }
					       }).
					    	setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int which) {
									 cancelAndRefocus(dialog4, et1, dialogInterface, which);

								}
							});
					    	
			    	builder.create().show();
			    }else {
						// Update description since name don't change
						ContentValues values = new ContentValues();		    				
						
			  			values.clear();

			  			values.put("description", et2.getText().toString());
			  			database.update("TargetListsTable", values, "targetlist = ?", new String[]{searchThis2});

				  		dialog.dismiss();
			  		
				  		Cursor cursor4 = database.rawQuery("SELECT DISTINCT targetlist as _id, description FROM TargetListsTable", null);
				  
						SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
					            android.R.layout.simple_list_item_2,
					            cursor4,
					            new String[] { "_id" , "description"},
					            new int[] { android.R.id.text1, android.R.id.text2 }, 0);
			
						((SimpleCursorAdapter) targetListButtons.getAdapter()).changeCursor(null);   // closes the replaced cursor
						targetListButtons.setAdapter(adapter);
			
						dialog.show();				    				   						 
				}
		   }
	   }	
	}

	/**
	 * Click sound, then cancel.
	 */
	private static void cancelThisDialog(DialogInterface dialog, int id) {
	    soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f );
 	
		dialog.cancel();				    				   						
	}


	/**
	 * Cancel of the edit dialog opened from a saved list's options: click sound, then cancel.
	 */
	private static void cancelEditTargetListDialog(DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		dialogInterface.cancel();
	}

	/**
	 * OK of the empty-name alert in saveTargetList(Dialog, ...): shows the name dialog again with
	 * the field focused.
	 */
	private static void reopenDialogWithFocus(Dialog dialog, EditText editText,
			DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		dialogInterface.dismiss();
		dialog.show();
		editText.requestFocus();
	}

	/**
	 * Options for a long-pressed saved list: 0 opens a prefilled edit dialog whose OK runs
	 * applyTargetListEdit, and 1 deletes the list from all three tables. After a delete, the list
	 * dialog is shown again only if lists remain.
	 */
	private void onTargetListOptionSelected(String fileName, String fileDescription, Dialog dialog,
			ListView lv, DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		if (which == 0) {

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View theView = inflater.inflate(com.privonor.lockonme.R.layout.dialog_enter_new_tracking_list, null);

			EditText editText = theView.findViewById(com.privonor.lockonme.R.id.editText_new_target_list);
			EditText editText2 = theView.findViewById(com.privonor.lockonme.R.id.editText_targetListDescription);

			editText.setText(fileName);
			editText2.setText(fileDescription);

			AlertDialog.Builder builder = new AlertDialog.Builder(ExternalTargetsActivity.this, AlertDialog.THEME_HOLO_DARK);

			builder.setCancelable(false).setTitle(com.privonor.lockonme.R.string.dialog_edit_target_list_title)
					.setView(theView);
			builder.setNegativeButton(com.privonor.lockonme.R.string.ok,
					(editDialog, id) -> applyTargetListEdit(fileName, dialog, lv, editDialog, id));
			builder.setNeutralButton(com.privonor.lockonme.R.string.cancel,
					(editDialog, id) -> cancelEditTargetListDialog(editDialog, id));

			builder.show();

		} else if (which == 1) {

			// All three tables are cleared for this name, so the list leaves no rows behind.
			database.delete("TargetListsTable", "targetlist = ?", new String[] {fileName});
			database.delete("allTargetsTable", "targetlist = ?", new String[] {fileName});
			database.delete("ServerTargetsTable", "targetlist = ?", new String[] {fileName});

			dialog.dismiss();

			Cursor cursor3 = database.rawQuery("SELECT targetlist FROM TargetListsTable", null);

			int numberOfRecords2 = 0;

			for (cursor3.moveToFirst(); !cursor3.isAfterLast(); cursor3.moveToNext()) {

				numberOfRecords2++;
			}

			cursor3.close();

			// With no list left, the list dialog stays closed; the toast is shown either way.
			if (numberOfRecords2 > 0) {

				Cursor cursor2 = database.rawQuery("SELECT DISTINCT targetlist as _id, description FROM TargetListsTable",
						null);

				SimpleCursorAdapter cursorAdapterFiles = new SimpleCursorAdapter(ExternalTargetsActivity.this,
						android.R.layout.simple_list_item_2, cursor2,
						new String[]{"_id", "description"}, new int[]{
						android.R.id.text1, android.R.id.text2}, 0);

				((SimpleCursorAdapter) lv.getAdapter()).changeCursor(null);   // closes the replaced cursor
				lv.setAdapter(cursorAdapterFiles);

				dialog.show();
			}

			postToast(getResources().getString(com.privonor.lockonme.R.string.targetListdeleted));
		}
	}

	/**
	 * OK of the empty-title alert in savePoi: shows the POI dialog again with the title field
	 * focused.
	 */
	private static void returnToDialogWithFocus(Dialog dialog, EditText editText,
			DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		dialogInterface.dismiss();
		dialog.show();
		editText.requestFocus();
	}

	/**
	 * Long-press handler of the load dialog. It offers the same options as the save dialog and
	 * returns true so the tap that loads the list does not also run.
	 */
	private boolean showLoadTargetListOptions(Dialog dialog1, ListView lv, AdapterView<?> parent, View view,
			int position, long id) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		String fileName = ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
		String fileDescription = ((TextView) view.findViewById(android.R.id.text2)).getText().toString();

		new AlertDialog.Builder(ExternalTargetsActivity.this, com.privonor.lockonme.R.style.AlertDialogTheme)
				.setCancelable(true).setItems(com.privonor.lockonme.R.array.dialog_editTargetList,
				(dialogInterface, which) -> onTargetListOptionSelected(fileName, fileDescription, dialog1, lv,
						dialogInterface, which)).create().show();

		return true;
	}

	/**
	 * OK of the invalid image URL alert in savePoi: shows the POI dialog again with the title
	 * field focused.
	 */
	private static void showDialogAgainWithFocus(Dialog dialog, EditText editText,
			DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		dialogInterface.dismiss();
		dialog.show();
		editText.requestFocus();
	}

	/**
	 * Load button. With no saved list, a message dialog appears; otherwise a dialog lists the
	 * lists, where a tap loads one and a long press edits or deletes it.
	 */
	private void showLoadTargetListDialog(View view2) {

		soundPool.play(stoneButtonSound, buttonVolume, buttonVolume, 1, 0, 1.0F);

		Cursor cursor = database.rawQuery("SELECT targetlist FROM TargetListsTable", null);

		int numberOfRecords = 0;

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

			numberOfRecords++;
		}

		cursor.close();

		if (numberOfRecords == 0) {

			showDialogOnUi(Html.fromHtml(getResources().getString(com.privonor.lockonme.R.string.dialog_noSavedTargetList)),
					ExternalTargetsActivity.this);

		} else {

			// The counting cursor was closed above; this one feeds the adapter and is closed by
			// the dismiss listener below.
			cursor = database.rawQuery("SELECT DISTINCT targetlist as _id, description FROM TargetListsTable", null);

			SimpleCursorAdapter cursorAdapterFiles =
					new SimpleCursorAdapter(ExternalTargetsActivity.this,
					android.R.layout.simple_list_item_2, cursor,
					new String[]{"_id", "description"},
					new int[]{android.R.id.text1, android.R.id.text2}, 0);

			Dialog dialog1 = new Dialog(ExternalTargetsActivity.this);
			dialog1.setContentView(com.privonor.lockonme.R.layout.listview_load_tracking_lists);
			dialog1.setCancelable(true);
			dialog1.setTitle(com.privonor.lockonme.R.string.dialog_title_targetListToLoad);
			dialog1.show();

			ListView lv = dialog1.findViewById(com.privonor.lockonme.R.id.listViewSavedTargetLists_loading);
			lv.setAdapter(cursorAdapterFiles);
			// The cursor is closed once the dialog is gone, not when it is shown again around an
			// adapter swap.
			dialog1.setOnDismissListener(d -> { if (!dialog1.isShowing()) ((SimpleCursorAdapter) lv.getAdapter()).changeCursor(null); });
			lv.setOnItemClickListener(
					(parent, view, position, id) -> loadTargetList(dialog1, parent, view, position, id));
			lv.setOnItemLongClickListener(
					(parent, view, position, id) -> showLoadTargetListOptions(dialog1, lv, parent, view, position, id));
		}
	}

	/**
	 * OK of the POI-failure alert: shows the POI dialog again.
	 */
	private static void reshowDialogAfterAlert(Dialog dialog, DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		dialogInterface.dismiss();
		dialog.show();
	}

	private void onAddTargetListClicked(Dialog nameDialog, View view) {

		soundPool.play(stoneButtonSound, buttonVolume, buttonVolume, 1, 0, 1.0F);

		// Playing the click sound is the only step taken before showNewTargetListDialog
		// receives the name dialog.
		showNewTargetListDialog(nameDialog);
	}

	/**
	 * Posted by addPoiWithRetry when the server did not accept the POI; OK shows the POI dialog
	 * again.
	 */
	private void showAddingPoiMessage(Dialog nameDialog) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ExternalTargetsActivity.this);

		alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(Html.fromHtml(getResources().getString(com.privonor.lockonme.R.string.pb_adding_poi)))
				.setCancelable(true)
				.setNeutralButton(com.privonor.lockonme.R.string.ok,
						(alert, id) -> reshowDialogAfterAlert(nameDialog, alert, id));

		alertDialog.create();

		if (!isFinishing() && !isDestroyed()) {

			alertDialog.show();

		} else {

			postToast(Html.fromHtml(getResources().getString(com.privonor.lockonme.R.string.pb_adding_poi)));
		}

		// issueSoundId and issueVolume come from BaseActivity. SoundPool treats a higher number as
		// higher priority, so 4 outranks the 1 used for clicks when streams run out.
		soundPool.play(issueSoundId, issueVolume, issueVolume, 4, 0, 1.0F);
	}

	/**
	 * Tap in the save dialog: replaces the stored targets of the tapped list with the current
	 * ones. Its TargetListsTable row and description stay, while its allTargetsTable and
	 * ServerTargetsTable rows are deleted and rewritten, userPOI entries included.
	 */
	private void saveTargetsToExistingList(Dialog dialog, AdapterView<?> parent, View view, int position, long id) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		String fileName = ((TextView) view.findViewById(android.R.id.text1)).getText().toString();

		database.delete("allTargetsTable", "targetlist = ?", new String[] {fileName});
		database.delete("ServerTargetsTable", "targetlist = ?", new String[] {fileName});

		ContentValues values = new ContentValues();

		for (Map.Entry<String, String[]> entry : BaseActivity.targetInfo.entrySet()) {

			values.clear();
			values.put("targetlist", fileName);
			values.put("targetid", entry.getKey());
			values.put("targetlat", entry.getValue()[0]);
			values.put("targetlon", entry.getValue()[1]);
			// Index 11 is stored as direction; every entry array must hold at least 16 elements or
			// the index reads throw.
			values.put("updatetime", entry.getValue()[6]);
			values.put("fixmovind", entry.getValue()[7]);
			values.put("poitarget", entry.getValue()[8]);
			values.put("poititle", entry.getValue()[9]);
			values.put("visibleonmaps", entry.getValue()[10]);
			values.put("direction", entry.getValue()[11]);
			values.put("poiicon", entry.getValue()[12]);
			values.put("poinote", entry.getValue()[13]);
			values.put("poiimgurl", entry.getValue()[14]);
			values.put("poiurl", entry.getValue()[15]);

			database.insert("allTargetsTable", null, values);
		}

		// With no server targets, no ServerTargetsTable row is written.
		if (BaseActivity.targets.size() > 0) {

			for (Map.Entry<String, String[]> entry : BaseActivity.targets.entrySet()) {

				// keys are stored as "targetid/targettc"
				values.clear();
				values.put("targetlist", fileName);
				values.put("targetid", entry.getKey().substring(0, entry.getKey().indexOf("/")));
				values.put("targettc", entry.getKey().substring(entry.getKey().indexOf("/") + 1));

				database.insert("ServerTargetsTable", null, values);
			}
		}

		dialog.dismiss();

		postToast(getResources().getString(com.privonor.lockonme.R.string.targetListsaved) +
				" " + fileName);
	}

	/**
	 * Posted after a POI is accepted: rebuilds the list with exceptions dropped, then shows a
	 * toast.
	 */
	private void onPoiCreated() {

		try {
			rebuildTargetList();
		} catch (Exception e) {}

		postToast(getResources().getString(com.privonor.lockonme.R.string.toast_POIcreated));
	}

	/**
	 * The overload picked when the first argument is typed Dialog; it takes the same steps as the
	 * DialogInterface version.
	 */
	private static void returnToDialog(Dialog dialog, DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		dialogInterface.dismiss();
		dialog.show();
	}

	/**
	 * Runs on a worker thread (see runTargetAction). It makes up to ten uploads with 400 ms
	 * between them, so up to about 3.6 s of waiting plus request time. On success the new userPOI
	 * entry is stored and the confirmation follows 400 ms later; any other final code reopens the
	 * dialog through showAddingPoiMessage.
	 */
	private void addPoiWithRetry(String userId, String password, String trackingCode, String poiTitle,
			String poiNote, String poiUrl, String poiImage, double poiLatitude,
			double poiLongitude, Dialog dialog) {

		// -50 is only a starting value; the first upload replaces it.
		int returnValue = -50;

		// retry while the server answers with a transient failure (below -10)
		for (int numberOfRetries = 0; numberOfRetries < 10; numberOfRetries++) {

			// poiIconCode is read here on each attempt, so it is the icon chosen in the dialog at
			// that moment.
			returnValue = TargetServerClient.uploadPoi(userId, password, trackingCode, poiTitle, poiNote,
					poiUrl, poiImage, poiIconCode, String.valueOf(poiLatitude), String.valueOf(poiLongitude));

			if (returnValue >= -10) {
				break;
			}

			try {

				Thread.sleep(400L);

			} catch (InterruptedException e) {

				e.printStackTrace();
			}
		}

		// isBusy is cleared on this thread; the logo stops at the end of its current turn.
		isBusy = false;

		Runnable showMessage;

		// 2 means the server accepted the POI
		if (returnValue != 2) {

			showMessage = () -> showAddingPoiMessage(dialog);

		} else {

			// The new entry's key joins user ID, tracking code and title with "/", so two POIs
			// sharing all three values overwrite each other in targetInfo.
			String poiKey = userId + "/" + trackingCode + "/" + poiTitle;

			// Index layout matches what the save methods read: 0 and 1 are latitude and longitude,
			// 7 is the "userPOI" marker, 8 the user ID/tracking code pair, 9 the title, 10 visibility,
			// 12 poiIconCode, 13 note, 14 image, 15 url. Indexes 2 to 6 stay empty, so a later
			// save stores "" as updatetime from index 6.
			String[] poiInfo = {String.valueOf(poiLatitude), String.valueOf(poiLongitude), "", "", "", "", "", "userPOI",
					userId + "/" + trackingCode, poiTitle, "visible", "0", poiIconCode, poiNote, poiImage, poiUrl, "0"};

			BaseActivity.targetInfo.put(poiKey, poiInfo);

			try {
				Thread.sleep(400L);

			} catch (InterruptedException e) {

				e.printStackTrace();
			}

			showMessage = () -> onPoiCreated();
		}

		// Both outcomes reach the UI through this single post.
		runOnUiThread(showMessage);
	}

	/**
	 * OK of the empty-name alert in applyTargetListEdit: shows the edit dialog again with the name
	 * field focused.
	 */
	private static void refocusAfterInvalidName(Dialog dialog, EditText editText,
			DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		dialogInterface.dismiss();
		dialog.show();
		editText.requestFocus();
	}

	/**
	 * OK of the duplicate-title alert in savePoi: shows the POI dialog again with the title field
	 * focused.
	 */
	private static void restoreDialogFocus(Dialog dialog, EditText editText,
			DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		dialogInterface.dismiss();
		dialog.show();
		editText.requestFocus();
	}

	/**
	 * OK of the edit dialog opened from a saved list's options; oldName is the list's current
	 * name. An empty name alerts. An unused name renames the list in all three tables. A different
	 * name already in use asks whether to overwrite, and that prompt's Yes deletes the other list
	 * before renaming. The same name only changes the description.
	 */
	private void applyTargetListEdit(String oldName, Dialog dialog, ListView lv,
			DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		Dialog editDialog = (Dialog) dialogInterface;

		EditText editText = editDialog.findViewById(com.privonor.lockonme.R.id.editText_new_target_list);
		EditText editText2 = editDialog.findViewById(com.privonor.lockonme.R.id.editText_targetListDescription);

		String theName = editText.getText().toString();

		// An empty name alerts with the error sound, and nothing is written.
		if (theName.length() < 1) {

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(ExternalTargetsActivity.this);

			alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(com.privonor.lockonme.R.string.dialog_improper_target_list_name)
					.setCancelable(true)
					.setNeutralButton(com.privonor.lockonme.R.string.ok,
							(alert, id) -> refocusAfterInvalidName(editDialog, editText, alert, id));

			alertDialog.create();
			alertDialog.show();

			soundPool.play(errorSoundId, errorVolume, errorVolume, 1, 0, 1.0F);

		} else {

			Cursor cursor = database.rawQuery("SELECT targetlist FROM TargetListsTable WHERE targetlist = ?",
					new String[] {theName});

			int numberOfRecords = 0;

			while (cursor.moveToNext()) {

				numberOfRecords++;
			}
			cursor.close();

			SimpleCursorAdapter cursorAdapterFiles;

			// No list has this name, so the rows of oldName are relabelled in place.
			if (numberOfRecords == 0) {

				ContentValues values = new ContentValues();

				values.clear();
				values.put("targetlist", theName);
				values.put("description", editText2.getText().toString());

				database.update("TargetListsTable", values, "targetlist = ?",
						new String[] {oldName});

				Cursor cursor2 = database.rawQuery("SELECT * FROM allTargetsTable WHERE targetlist = ?",
						new String[] {oldName});

				while (cursor2.moveToNext()) {

					values.clear();
					values.put("targetlist", theName);

					database.update("allTargetsTable", values, "id = ?",
							new String[] {cursor2.getString(0)});
				}
				cursor2.close();

				Cursor cursor3 = database.rawQuery("SELECT * FROM ServerTargetsTable WHERE targetlist = ?",
						new String[] {oldName});

				while (cursor3.moveToNext()) {

					values.clear();
					values.put("targetlist", theName);

					database.update("ServerTargetsTable", values, "id = ?",
							new String[] {cursor3.getString(0)});
				}
				cursor3.close();

				dialog.dismiss();

				Cursor cursor4 = database.rawQuery("SELECT DISTINCT targetlist as _id, description FROM TargetListsTable",
						null);

				cursorAdapterFiles = new SimpleCursorAdapter(ExternalTargetsActivity.this,
						android.R.layout.simple_list_item_2, cursor4,
						new String[]{"_id", "description"}, new int[]{
						android.R.id.text1, android.R.id.text2}, 0);

			} else {

				// The name exists and differs from oldName, so another list would be replaced; the
				// user is asked first.
				if (!theName.equals(oldName)) {

					AlertDialog.Builder alertDialog = new AlertDialog.Builder(ExternalTargetsActivity.this);

					alertDialog.setMessage(com.privonor.lockonme.R.string.overwriteExistingTargetList)
							.setCancelable(true)
							.setPositiveButton(com.privonor.lockonme.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog2, int id) {

									soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

									ContentValues values = new ContentValues();

									// Rows under the target name are deleted before the rename, so
									// the two lists do not merge.
									database.delete("TargetListsTable", "targetlist = ?", new String[] {theName});
									database.delete("allTargetsTable", "targetlist = ?", new String[] {theName});
									database.delete("ServerTargetsTable", "targetlist = ?", new String[] {theName});

									values.clear();
									values.put("targetlist", theName);
									values.put("description", editText2.getText().toString());

									database.update("TargetListsTable", values, "targetlist = ?",
											new String[] {oldName});

									Cursor cursor2 = database.rawQuery("SELECT * FROM allTargetsTable WHERE targetlist = ?",
											new String[] {oldName});

									while (cursor2.moveToNext()) {

										values.clear();
										values.put("targetlist", theName);

										database.update("allTargetsTable", values, "id = ?",
												new String[] {cursor2.getString(0)});
									}
									cursor2.close();

									Cursor cursor3 = database.rawQuery("SELECT * FROM ServerTargetsTable WHERE targetlist = ?",
											new String[] {oldName});

									while (cursor3.moveToNext()) {

										values.clear();
										values.put("targetlist", theName);

										database.update("ServerTargetsTable", values, "id = ?",
												new String[] {cursor3.getString(0)});
									}
									cursor3.close();

									dialog.dismiss();

									Cursor cursor4 = database.rawQuery("SELECT DISTINCT targetlist as _id, description FROM TargetListsTable",
											null);

									SimpleCursorAdapter cursorAdapterFiles = new SimpleCursorAdapter(ExternalTargetsActivity.this,
											android.R.layout.simple_list_item_2, cursor4,
											new String[]{"_id", "description"}, new int[]{
											android.R.id.text1, android.R.id.text2}, 0);

									((SimpleCursorAdapter) lv.getAdapter()).changeCursor(null);   // closes the replaced cursor
									lv.setAdapter(cursorAdapterFiles);

									dialog.show();

									String toastText =
											getResources().getString(com.privonor.lockonme.R.string.targetListupdated) + " " + theName;

									postToast(toastText);
								}
							}).setNegativeButton(com.privonor.lockonme.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog2, int id) {

									soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

									dialog2.cancel();
									editDialog.show();
									editText.requestFocus();
								}
							});

					alertDialog.create();
					alertDialog.show();
					// The prompt's own handlers rebind the list, so the shared tail below is
					// skipped.
					return;
				}

				// The name is unchanged, so only the description is written.
				ContentValues values = new ContentValues();

				values.clear();
				values.put("description", editText2.getText().toString());

				database.update("TargetListsTable", values, "targetlist = ?",
						new String[] {oldName});

				dialog.dismiss();

				Cursor cursor2 = database.rawQuery("SELECT DISTINCT targetlist as _id, description FROM TargetListsTable",
						null);

				cursorAdapterFiles = new SimpleCursorAdapter(ExternalTargetsActivity.this,
						android.R.layout.simple_list_item_2, cursor2,
						new String[]{"_id", "description"}, new int[]{
						android.R.id.text1, android.R.id.text2}, 0);
			}

			((SimpleCursorAdapter) lv.getAdapter()).changeCursor(null);   // closes the replaced cursor
			// The old adapter's cursor is closed, then the list shows the fresh query.
			lv.setAdapter(cursorAdapterFiles);

			dialog.show();
		}
	}

	/**
	 * Yes of the overwrite prompt in saveTargetList(Dialog, ...). It deletes every row of
	 * fileName, then writes the list row, every targetInfo entry (userPOI included) and every
	 * targets key. It closes the saved-lists dialog when there is one.
	 */
	private void saveNewTargetList(String fileName, EditText editText2, Dialog dialog,
			DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		database.delete("TargetListsTable", "targetlist = ?", new String[] {fileName});
		database.delete("allTargetsTable", "targetlist = ?", new String[] {fileName});
		database.delete("ServerTargetsTable", "targetlist = ?", new String[] {fileName});

		ContentValues values = new ContentValues();

		values.put("targetlist", fileName);
		values.put("description", editText2.getText().toString());

		// The list row is inserted again with the new description after the delete above.
		database.insert("TargetListsTable", null, values);

		for (Map.Entry<String, String[]> entry : BaseActivity.targetInfo.entrySet()) {

			values.clear();
			values.put("targetlist", fileName);
			values.put("targetid", entry.getKey());
			values.put("targetlat", entry.getValue()[0]);
			values.put("targetlon", entry.getValue()[1]);
			values.put("updatetime", entry.getValue()[6]);
			values.put("fixmovind", entry.getValue()[7]);
			values.put("poitarget", entry.getValue()[8]);
			values.put("poititle", entry.getValue()[9]);
			values.put("visibleonmaps", entry.getValue()[10]);
			values.put("direction", entry.getValue()[11]);
			values.put("poiicon", entry.getValue()[12]);
			values.put("poinote", entry.getValue()[13]);
			values.put("poiimgurl", entry.getValue()[14]);
			values.put("poiurl", entry.getValue()[15]);

			database.insert("allTargetsTable", null, values);
		}

		for (Map.Entry<String, String[]> entry : BaseActivity.targets.entrySet()) {

			values.clear();
			values.put("targetlist", fileName);
			values.put("targetid", entry.getKey().substring(0, entry.getKey().indexOf("/")));
			values.put("targettc", entry.getKey().substring(entry.getKey().indexOf("/") + 1));

			database.insert("ServerTargetsTable", null, values);
		}

		if (dialog != null) {

			dialog.dismiss();
		}

		postToast(getResources().getString(com.privonor.lockonme.R.string.targetListsaved) +
				" " + fileName);
	}

	/**
	 * Cancel of the POI dialog: click sound, then cancel; no POI is created.
	 */
	private static void onCancelClicked(DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		dialogInterface.cancel();
	}



    // ========= Receiving broadcast =========
    @Override
    protected void handleBroadcast(int type, int id, int messageCode) {
        // Messages of type 49 become toasts and messages of type 50 dialogs. Message codes 601 and
        // 699 choose the text, and other codes are ignored.
        switch (type){
            case 49:
                switch (messageCode){
                    case 601:
                        postToast(TextUtils.concat(
                                Html.fromHtml(getResources().getString(R.string.positionOutOfDate)),
                                Html.fromHtml(getResources().getString(R.string.location_setting_off_title) + "<br/>"),
                                Html.fromHtml(getResources().getString(R.string.location_setting_off_details))));
                        break;
                    case 699:
                        postToast(TextUtils.concat(
                                Html.fromHtml(getResources().getString(R.string.positionOutOfDate)),
                                Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable) + "<br/>"),
                                Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable_details))));
                        break;
                }
                break;
            case 50:
                switch (messageCode){
                    case 601:
                        showMessageDialog(this, TextUtils.concat(
                                Html.fromHtml(getResources().getString(R.string.issue_while_broadcast)),
                                Html.fromHtml(getResources().getString(R.string.location_setting_off_title) + "<br/>"),
                                Html.fromHtml(getResources().getString(R.string.location_setting_off_details))));
                        break;
                    case 699:
                        showMessageDialog(this, TextUtils.concat(
                                Html.fromHtml(getResources().getString(R.string.issue_while_broadcast)),
                                Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable) + "<br/>"),
                                Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable_details))));
                        break;
                }
                break;
        }

    }


    /**
     * Finds the views, wires the buttons, sets the page client, opens the database, creates the
     * polling task and reads the icon arrays of the POI picker. An intent extra of 1 under
     * "com.privonor.lockonme.org" opens the public targets overlay at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tms);

        statusText = findViewById(R.id.textView_external_targets_status);
        targetList = findViewById(R.id.listView_external_targets);
        containerLayout = findViewById(R.id.imageView_refresh_TMS_ll);
        logoImage = findViewById(R.id.imageView_refresh_TMS);
        Button addTargetButton = findViewById(R.id.button_addTarget);
        Button loadTargetsButton = findViewById(R.id.button_loadTargetList);
        actionButton = findViewById(R.id.button_saveTargetList);

        webView = findViewById(R.id.webView_PT);
        headerLayout = findViewById(R.id.webView_PT_ll);
        infoIcon = findViewById(R.id.loader_PT);
        footerLayout = findViewById(R.id.loader_PT_ll);
        Button closeButton = findViewById(R.id.closeButton_PT_view);
        contentLayout = findViewById(R.id.info_icon_PT_ll);



        LinearLayout tmsInfo1 = findViewById(R.id.info_icon1_tms_ll);
        tmsInfo1.setOnClickListener(this::showTmsInfo);

        LinearLayout closeTMS = findViewById(R.id.sign_return_previous_activity_ll);
        closeTMS.setOnClickListener(this::onCloseClicked);

        addTargetButton.setOnClickListener(this::showAddTargetDialog);
        contentLayout.setOnClickListener(this::showPresetInfo);
        closeButton.setOnClickListener(this::hideOverlayPanel);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can fire before loading is complete, so the loader footer is
                // hidden only at progress 100.
                if (webView.getProgress() == 100) {
                    footerLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                footerLayout.setVisibility(View.VISIBLE);
                // The info box shows only on the base page.
                int infoBoxVisibility = url.equals(getResources().getString(R.string.PublicTargetsIframeURL)) ? View.VISIBLE : View.INVISIBLE;
                contentLayout.setVisibility(infoBoxVisibility);

                // tracking links are opened outside the embedded page
                if (url.contains("track")) {
                    // Any URL containing "track" is handed to another app through ACTION_VIEW, and
                    // the web view steps back to the previous page.
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(viewIntent);
                    webView.goBack();
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }
        });

        Bundle extras = getIntent().getExtras();
        // Without extras the value is -1, which does not open the overlay.
        int pubTargetsRequested = extras != null ? (getIntent().getExtras()).getInt("com.privonor.lockonme.org") : -1;

        if (pubTargetsRequested == 1){
            showPublicTargets();
        }


        // The helper is created with the file name "database.db" and version 10; the writable
        // database is kept open until onDestroy.
        TargetDatabaseHelper databaseHelper = new TargetDatabaseHelper(this, "database.db", null, 10);
        this.database = databaseHelper.getWritableDatabase();

        // ===== Load saved target list =====
        loadTargetsButton.setOnClickListener(this::showLoadTargetListDialog);

        // ===== Delete/Save target list =====
        actionButton.setOnClickListener(this::showSavedTrackingLists);


        // pendingAction is static, so this assignment replaces the task of any earlier instance;
        // onResume starts whichever task is stored.
        ExternalTargetsActivity.this.pendingAction = new ExternalTargetsActivity.PollingTask();



        placesCodes = getResources().getIntArray(R.array.POI_icons_arrPlaces_codes);
        // Icon resource IDs are read from typed arrays, and each typed array is recycled after
        // reading.
        TypedArray icons1 = getResources().obtainTypedArray(R.array.POI_icons_arrPlaces_IDsBLUE);
        placesIcons = new int[icons1.length()];
        for (int i = 0; i < placesIcons.length; i++) {
            placesIcons[i] = icons1.getResourceId(i, 0);
        }

        icons1.recycle();

        icons1 = getResources().obtainTypedArray(R.array.POI_icons_arrPlaces_IDsRED);
        int[] iconLookup2 = new int[icons1.length()];
        for (int i = 0; i < iconLookup2.length; i++) {
            iconLookup2[i] = icons1.getResourceId(i, 0);
        }

        icons1.recycle();


        navigationCodes = getResources().getIntArray(R.array.POI_icons_arrNavigation_codes);
        icons1 = getResources().obtainTypedArray(R.array.POI_icons_arrNavigation_IDsBLUE);
        navigationIcons = new int[icons1.length()];
        for (int i = 0; i < navigationIcons.length; i++) {
            navigationIcons[i] = icons1.getResourceId(i, 0);
        }
        icons1.recycle();


        icons1 = getResources().obtainTypedArray(R.array.POI_icons_arrNavigation_IDsRED);
        int[] iconLookup4 = new int[iconLookup2.length];
        for (int i = 0; i < iconLookup4.length; i++) {
            iconLookup4[i] = icons1.getResourceId(i, 0);
        }

        icons1.recycle();



        transportCodes = getResources().getIntArray(R.array.POI_icons_arrTransport_codes);

        icons1 = getResources().obtainTypedArray(R.array.POI_icons_arrTransport_IDsBLUE);
        transportIcons = new int[icons1.length()];
        for (int i = 0; i < transportIcons.length; i++) {
            transportIcons[i] = icons1.getResourceId(i, 0);
        }
        icons1.recycle();

        icons1 = getResources().obtainTypedArray(R.array.POI_icons_arrTransport_IDsRED);
        int[] iconLookup6 = new int[icons1.length()];
        for (int i = 0; i < iconLookup6.length; i++) {
            iconLookup6[i] = icons1.getResourceId(i, 0);
        }
        icons1.recycle();




        natureCodes = getResources().getIntArray(R.array.POI_icons_arrNature_codes);

        icons1 = getResources().obtainTypedArray(R.array.POI_icons_arrNature_IDsBLUE);
        natureIcons = new int[icons1.length()];
        for (int i = 0; i < natureIcons.length; i++) {
            natureIcons[i] = icons1.getResourceId(i, 0);
        }
        icons1.recycle();

        icons1 = getResources().obtainTypedArray(R.array.POI_icons_arrNature_IDsRED);
        int[] iconLookup8 = new int[icons1.length()];
        for (int i = 0; i < iconLookup8.length; i++) {
            iconLookup8[i] = icons1.getResourceId(i, 0);
        }
        icons1.recycle();



        tacticalCodes = getResources().getIntArray(R.array.POI_icons_arrTactical_codes);

        icons1 = getResources().obtainTypedArray(R.array.POI_icons_arrTactical_IDsBLUE);
        tacticalIcons = new int[icons1.length()];
        for (int i = 0; i < tacticalIcons.length; i++) {
            tacticalIcons[i] = icons1.getResourceId(i, 0);
        }
        icons1.recycle();

        icons1 = getResources().obtainTypedArray(R.array.POI_icons_arrTactical_IDsRED);
        int[] iconLookup10 = new int[icons1.length()];
        for (int i = 0; i < iconLookup10.length; i++) {
            iconLookup10[i] = icons1.getResourceId(i, 0);
        }
        icons1.recycle();



        miscCodes = getResources().getIntArray(R.array.POI_icons_arrMISC_codes);

        icons1 = getResources().obtainTypedArray(R.array.POI_icons_arrMISC_IDsBLUE);
        miscIcons = new int[icons1.length()];
        for (int i = 0; i < miscIcons.length; i++) {
            miscIcons[i] = icons1.getResourceId(i, 0);
        }
        icons1.recycle();

        icons1 = getResources().obtainTypedArray(R.array.POI_icons_arrMISC_IDsRED);
        int[] iconLookup12 = new int[icons1.length()];
        for (int i = 0; i < iconLookup12.length; i++) {
            iconLookup12[i] = icons1.getResourceId(i, 0);
        }
        icons1.recycle();






    }





    // ========= Web view bridge =========
    public class TrackingBridge {

        Context myContext;
        /**
         * The context is kept, but the methods below reach the activity through the enclosing
         * instance.
         */
        TrackingBridge(Context c) {
            myContext = c;
        }

        /**
         * Returns the web view to the base page, hides the overlay header and stops the logo.
         * trackingDetails posts it to the UI thread.
         */
        private void exitTracking()
        {
            webView.loadUrl(getResources().getString(R.string.PublicTargetsIframeURL));

            headerLayout.setVisibility(View.INVISIBLE);

            animateSpinner(false);
            isBusy = false;
        }

        /**
         * Only annotated public methods are visible to page scripts, and WebView runs them on a
         * background thread, so screen changes go through runOnUiThread. jsData is "user/code",
         * split at the first "/"; a string without "/" makes substring throw.
         */
        @JavascriptInterface
        public void trackingDetails(String jsData) {
            final String delimiter = "/";
            int pos = jsData.indexOf(delimiter);
            String trUser = jsData.substring(0, pos);
            String trCode = jsData.substring(jsData.indexOf(delimiter) + 1);

            boolean isDuplicate = false;
            // Example: "abcde/XY123" while "ABCDE/xy123" is connected only shows the
            // already-connected toast.
            if (userName.equalsIgnoreCase(trUser) && connectedTrackingCode.equalsIgnoreCase(trCode)) {
                postToast(getResources().getString(R.string.alreadyConnectedToTarget));
            }
            else {
                String trDetails = trUser + delimiter + trCode;

                for (Map.Entry<String, String[]> kvp : targets.entrySet()) {
                    if (kvp.getKey().equalsIgnoreCase(trDetails)) {
                        isDuplicate = true;
                        break;
                    }
                }
                if (isDuplicate) {
                    postToast(getResources().getString(R.string.alreadyTrackingTarget));
                } else {
                    // New targets get status "1" and a moving placeholder without coordinates, the
                    // same shapes that handleTrackingResponse stores.
                    String[] trackingAttributes = new String[3];
                    trackingAttributes[0] = "1";
                    trackingAttributes[1] = "";
                    trackingAttributes[2] = "";
                    targets.put(trUser + delimiter + trCode, trackingAttributes);

                    String[] tvAttributes = new String[17];
                    tvAttributes[0] = null;
                    tvAttributes[1] = null;
                    tvAttributes[2] = "";
                    tvAttributes[3] = "";
                    tvAttributes[4] = "";
                    tvAttributes[5] = "";
                    tvAttributes[6] = "";
                    tvAttributes[7] = "moving";
                    tvAttributes[8] = "";
                    tvAttributes[9] = "";
                    tvAttributes[10] = "visible";
                    tvAttributes[11] = "0";
                    tvAttributes[12] = "";
                    tvAttributes[13] = "";
                    tvAttributes[14] = "";
                    tvAttributes[15] = "";
                    tvAttributes[16] = "0";

                    targetInfo.put(trUser + "/" + trCode, tvAttributes);
                    postToast(Html.fromHtml(getResources().getString(R.string.target_track_start) + " <b>" + trUser + "</b> / <b>" + trCode + "</b>"));

                    runOnUiThread(() -> {
                        exitTracking();
                    });

                }
            }
        }

    }
    // ========= End of Web view bridge =========

    @Override
    protected void onDestroy() {
        // The database opened in onCreate is closed here, after the parent's teardown.
        super.onDestroy();

        this.database.close();

    }

    // =====
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {

        // Back closes the activity and returns true, so the key is not handled further.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the polling loop at its next check.
        isResumed = false;

    }


    @Override
    public void onResume() {
        super.onResume();
        // Set before the polling thread starts, so its loop runs.
        isResumed = true;

        // The logo stops and isBusy is cleared on every resume.
        animateSpinner(false);
        isBusy = false;
        //start polling
        new Thread(ExternalTargetsActivity.this.pendingAction).start();

        BaseActivity.calibrationPending = false;

        //Sounds
        stoneButtonSound = BaseActivity.soundPool.load(this, R.raw.stone_button, 1);
        // The sound IDs come from SoundPool.load each time the activity resumes.
        errorSoundId = BaseActivity.soundPool.load(this, R.raw.rollover, 1);
        confirmSoundId = BaseActivity.soundPool.load(this, R.raw.snap1, 1);
        infoSoundId = BaseActivity.soundPool.load(this, R.raw.bubble_button, 1);


        // Volumes are float resources read through TypedValue.
        TypedValue outValue = new TypedValue();
        this.getResources().getValue(R.dimen.sound_buttonVolumeRatio, outValue, true);
        buttonVolume = outValue.getFloat();

        TypedValue outValue2 = new TypedValue();
        this.getResources().getValue(R.dimen.sound_error_dialogVolumeRatio, outValue2, true);
        errorVolume = outValue2.getFloat();

        TypedValue outValue3 = new TypedValue();
        this.getResources().getValue(R.dimen.sound_bubble_buttonVolumeRatio, outValue3, true);
        bubbleButtonVolumeRatio = outValue3.getFloat();


        // infoVolume reads the same bubble ratio resource as bubbleButtonVolumeRatio.
        TypedValue outValue4 = new TypedValue();
        this.getResources().getValue(R.dimen.sound_bubble_buttonVolumeRatio, outValue4, true);
        infoVolume = outValue4.getFloat();



    }


    // ========= Tracking object functions =========

	/**
	 * Expandable list adapter: each group is a target or a fixed position,
	 * its children are the POIs (String[]) belonging to it.
	 */	
    private class PoiListAdapter extends BaseExpandableListAdapter {

        /**
         * The inflater creates a new row view on every getGroupView and getChildView call;
         * convertView is not reused.
         */
        private final LayoutInflater inflater;
        /**
         * The SparseArray handed in by rebuildTargetList, which is cachedTargets itself.
         */
        private SparseArray<TargetItem> groups;

        private PoiListAdapter(SparseArray<TargetItem> groups) {
            this.groups = groups;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Worker-thread helper: a 400 ms pause, then a quiet rebuild on the UI thread.
         */
        private void reloadTargetsDelayed() {
            try {

                Thread.sleep(400);

            } catch (InterruptedException e1) {

                e1.printStackTrace();
            }

            runOnUiThread(() -> rebuildListQuietly());
        }

        /**
         * Yes of the disengage prompt opened from a group row. It removes the target, its
         * targetPOI entries and its tracking entry, as the activity's removeTarget does, for that
         * row's title.
         */
        private void removeTarget(TargetItem item, DialogInterface dialogInterface, int view)  {

            BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1.0f);

            targets.remove(item.title);
            targetInfo.remove(item.title);

            Iterator<Map.Entry<String, String[]>> tvIter = targetInfo.entrySet().iterator();

            // drop the POIs that belong to the removed target
            if (!targetInfo.isEmpty()) {

                while (tvIter .hasNext()) {
                    Map.Entry<String, String[]> entry = tvIter .next();

                    if (entry.getValue()[7].equals("targetPOI") && entry.getValue()[8].equals(item.title)) {
                        tvIter.remove();
                    }
                }
            }

            animateSpinner(false);
            isBusy = false;

            if (targetAdapter != null) {
                for (int i = 0; i < targetAdapter.getGroupCount(); i++) {
                    targetList.collapseGroup(i);
                }
            }

            new Thread(() -> reloadTargetsDelayed()).start();

            postToast(
                    Html.fromHtml(getResources().getString(R.string.target_removed) + " <b>" + item.title.substring(0, item.title.indexOf("/")) + "</b> / <b>" + item.title.substring(item.title.indexOf("/") + 1) + "</b>"));
        }

        /**
         * Has no body: the adapter already reads the SparseArray that rebuildTargetList refills.
         */
        private void refreshTargets(SparseArray<TargetItem> populateTMSWithTargets) {

        }

        /**
         * Disengage row of a moving-target group. It asks first: cancel is the neutral button and
         * yes the negative one.
         */
        private void confirmDisengage(TargetItem item, View v) {
            BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1.0f);
            // Cancel only plays the sound and closes; "yes" removes the target.
            AlertDialog.Builder removeDialog = new AlertDialog.Builder(ExternalTargetsActivity.this, AlertDialog.THEME_HOLO_DARK);

            removeDialog.setMessage(R.string.disengage_from_target)
                    .setCancelable(true)
                    .setNeutralButton(R.string.cancel, (dialog, id) -> cancelGroupDialog(dialog, id))
                    .setNegativeButton(R.string.yes, (dialog, id) -> removeTarget(item, dialog, id));

            removeDialog.create();

            removeDialog.show();
        }

        /**
         * Visibility checkbox of a POI row. The targetInfo key is the group key plus "/" and the
         * POI title; for the connected group, the key part is the title up to the space before its
         * first en dash. Slot 10 of the entry and slot 5 of the row are both set, so the row keeps
         * its state if it is redrawn before the next rebuild. requireNonNull throws if no entry
         * has the built key.
         */
        private void setTargetVisibility(int groupPosition, String[] tvAttributes, View v) {
            BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1.0f);

            String lookupString;
            if (((TargetItem)(getGroup(groupPosition))).title.contains(getResources().getString(R.string.ConnectedTarget))) {
                lookupString = ((TargetItem)(getGroup(groupPosition))).title.substring(0, ((TargetItem)(getGroup(groupPosition))).title.indexOf("–") - 1) + "/"
                        + tvAttributes[0];
            }
            else {
                lookupString = ((TargetItem)(getGroup(groupPosition))).title + "/" + tvAttributes[0];
            }

            if (((CheckBox) v).isChecked())
            {
                Objects.requireNonNull(targetInfo.get(lookupString))[10] = "visible";
                tvAttributes[5] = "visible";
            }
            else {
                Objects.requireNonNull(targetInfo.get(lookupString))[10] = "invisible";
                tvAttributes[5] = "invisible";
            }
        }

        /**
         * Click sound, then cancel.
         */
        private static void cancelDialogWithSound(DialogInterface dialog, int id) {
            BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1.0f);
            dialog.cancel();
        }

        /**
         * Removes the userPOI key built as user/code/title.
         */
        private static void removePoiEntry(String user, String trackingCode, String poiName) {
            String poiKey = user + "/" + trackingCode + "/" + poiName;
            targetInfo.remove(poiKey);
        }

        /**
         * Worker-thread helper: a 200 ms pause, then onPoiRemoved on the UI thread.
         */
        private void showPoiRemovedDelayed() {
            try {

                Thread.sleep(200);

            } catch (InterruptedException e1) {

                e1.printStackTrace();
            }

            runOnUiThread(() -> onPoiRemoved());
        }

        /**
         * Runs on a worker thread: up to ten removal calls with 400 ms waits. Code 2 removes the
         * local entry on the UI thread and, 200 ms later, rebuilds with a toast; any other code
         * shows the connection-problem dialog.
         */
        private void deletePoi(String user, String credential, String trackingCode, String poiName) {
            animateSpinner(true);
            isBusy = true;

            // retry up to 10 times while the server gives no usable answer
            int result = -50;
            for (int attempt = 0; attempt < 10; attempt++) {
                result = TargetServerClient.removePoi(user, credential, trackingCode, poiName);
                if (result >= -10) {
                    break;
                }
                try {

                    Thread.sleep(400);

                } catch (InterruptedException e1) {

                    e1.printStackTrace();
                }
            }

            isBusy = false;

            if (result != 2) {
                showDialogOnUi(Html.fromHtml(getResources().getString(R.string.pb_server_connection)),
                        ExternalTargetsActivity.this);
            } else {
                // Both posts go to the main thread's queue in order, so the entry is gone before
                // the rebuild posted 200 ms later runs.
                runOnUiThread(() -> removePoiEntry(user, trackingCode, poiName));
                new Thread(() -> showPoiRemovedDelayed()).start();
            }
        }

        /**
         * The server call runs on a new thread so the dialog closes at once.
         */
        private void onDeletePoiConfirmed(String user, String credential, String trackingCode, String poiName,
                                          DialogInterface dialog, int id) {
            new Thread(() -> deletePoi(user, credential, trackingCode, poiName)).start();
        }

      /**
       * Remove icon of a connected-group POI row. The confirmation names the POI and the connected
       * user and code. The credentials come from the first targets entry with status "2". Remove
       * starts removePoiOnServer on a new thread.
       */
      private void showRemovePoiDialog(String[] poiData, View view)
         {
         BaseActivity.soundPool.play(BaseActivity.clickSoundId, 
                                     BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1f);

         String userName = "", trackingCode = "", password = "", poiTitle = poiData[0];

         Iterator<Entry<String, String[]>> entries = BaseActivity.targets.entrySet().iterator();

         while (entries.hasNext()) 
            {
            Entry<String, String[]> entry = entries.next();

            if (entry.getValue()[0].equals("2")) 
               {
               userName = entry.getKey().substring(0, entry.getKey().indexOf("/"));
               trackingCode = entry.getKey().substring(entry.getKey().indexOf("/") + 1);
               password = entry.getValue()[1];
               break;
               }
            }

         // Effectively final copies for the button listener
         final String removeUser = userName;
         final String removePassword = password;
         final String removeCode = trackingCode;

         AlertDialog.Builder builder = new AlertDialog.Builder(ExternalTargetsActivity.this, AlertDialog.THEME_HOLO_DARK);
         builder.setMessage(Html.fromHtml(getResources().getString(R.string.dialog_message_removePOI_part1) + " <b><i> " + poiTitle + " </i></b> " + getResources().getString(R.string.dialog_message_removePOI_part2) + "<b>" + userName + " </b>/<b> " + trackingCode + "</b>)?"))
                .setCancelable(true)
                .setNeutralButton(R.string.cancel, (dialog, which) -> cancelDialogWithSound(dialog, which))
                .setNegativeButton(R.string.Remove, (dialog, which) -> startRemovePoi(removeUser, removePassword, removeCode, poiTitle, dialog, which));
         builder.create();

         // The prompt is shown only while the activity is alive.
         if ((!ExternalTargetsActivity.this.isFinishing()) && (!ExternalTargetsActivity.this.isDestroyed()))
            builder.show();
         }

      private static void removeStoredPoi(String userName, String trackingCode, String poiTitle)
         {
         // Keys in targetInfo have the form user/trackingCode/title, for example "ann/X7/Camp".
         String key = userName + "/" + trackingCode + "/"+ poiTitle;
         BaseActivity.targetInfo.remove(key);
         }

      /**
       * Rebuilds the list with exceptions dropped, then shows the removal toast.
       */
      private void onPoiRemoved()
         {
         try 
            {
            ExternalTargetsActivity.this.rebuildTargetList();
            } 
         catch (Exception e) 
            {
            // Ignored: the toast is shown regardless.
            }

         ExternalTargetsActivity.this.postToast(getResources().getString(R.string.toast_POIremoved));
         }

      /**
       * Worker-thread helper: a 200 ms pause, then onPoiRemoved on the UI thread.
       */
      private void waitThenNotify()
         {
         try 
            {
            Thread.sleep(200L);
            } 
         catch (InterruptedException e) 
            {
            e.printStackTrace();
            }

         ExternalTargetsActivity.this.runOnUiThread(this::onPoiRemoved);
         }

      /**
       * Note icon of a POI row: shows slot 6 of the row as HTML.
       */
      private void showPoiNoteDialog(String[] poiData, View view)
         {
         BaseActivity.soundPool.play(BaseActivity.clickSoundId, 
                                     BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1f);

         AlertDialog.Builder builder = new AlertDialog.Builder(ExternalTargetsActivity.this, AlertDialog.THEME_HOLO_DARK);
            builder.setTitle(getResources().getString(R.string.POInoteDialogTitle))
                   .setMessage(Html.fromHtml(poiData[6]))
                   .setCancelable(true)
                   .setNeutralButton(getResources().getString(R.string.close), (dialog, which) -> cancelDialog(dialog, which));

         AlertDialog alert = builder.create();
         alert.show();
         }

      /**
       * Same retry pattern as deletePoi: up to ten calls, 400 ms apart, stopping at the first code
       * of -10 or above.
       */
      private void removePoiOnServer(String userName, String password, String trackingCode, String poiTitle)
         {
         animateSpinner(true);
         isBusy = true;

         final int MAX_TRIES = 10;
         final long SLEEP_MS = 400L;

         int status = -50;

         for (int i = 0; i < MAX_TRIES; i++)
            {
            status = TargetServerClient.removePoi(userName, password, trackingCode, poiTitle);

            if (status >= -10) 
               {
               break;
               }

            try 
               {
               Thread.sleep(SLEEP_MS);
               } 
            catch (InterruptedException e) 
               {
               e.printStackTrace();
               }
            }

         isBusy = false;

         // Any code other than 2 shows the connection-problem dialog; the local entry stays.
         if (status != 2) 
            {
            showDialogOnUi(Html.fromHtml(getResources().getString(R.string.pb_server_connection)), ExternalTargetsActivity.this);
            } 
         else 
            {
            runOnUiThread(() -> removeStoredPoi(userName, trackingCode, poiTitle));
            new Thread(this::waitThenNotify).start();
            }
         }

      /**
       * Runs removePoiOnServer on a new thread so the retries do not block the UI.
       */
      private void startRemovePoi(String userName, String password, String trackingCode, String poiTitle, DialogInterface dialog, int which)
         {
         new Thread(() -> removePoiOnServer(userName, password, trackingCode, poiTitle)).start();
         }

      /**
       * Shares a userPOI of the connected user, found by the key user/code/name. Its title (slot
       * 9) is URL-encoded for the link with "+" replaced by "%20", so "Camp site" becomes
       * "Camp%20site". which 0 is SMS with ?fp=lat/lon/title, 1 an email chooser, 2 one messaging
       * app, and anything else the analysis screen.
       */
      private void shareUserPoi(String poiName, DialogInterface dialog, int which)
{
    BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1f);

    String lat = "";
    String lon = "";
    String encodedNote = "";

    String key = userName + "/" + connectedTrackingCode + "/" + poiName;

    Iterator<Entry<String, String[]>> entries = BaseActivity.targetInfo.entrySet().iterator();

    while (entries.hasNext()) {
        Entry<String, String[]> entry = entries.next();

        if (entry.getValue()[7].equals("userPOI") && entry.getKey().equals(key)) {
            lat = entry.getValue()[0];
            lon = entry.getValue()[1];

            try {
                // URLEncoder turns spaces into "+", and the replace turns them into "%20".
                encodedNote = URLEncoder.encode(entry.getValue()[9], "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                ExternalTargetsActivity.this.postToast(getResources().getString(R.string.encoding_error));
                encodedNote = "marker";
            }

            break;
        }
    }

    // Both coordinates stay empty when no entry matched (the point was removed meanwhile), and
    // there is then nothing to share.
    if (lat.equals("")) return;
    // Reached only when an entry matched, so both coordinates hold numbers.
    String mgrs = CoordinateConverter.toMgrs(Double.parseDouble(lat), Double.parseDouble(lon));
    String utm = CoordinateConverter.toUtm(Double.parseDouble(lat), Double.parseDouble(lon));

    if (which == 0) {
        String body = "* LockOnMe * Fixed position:\n" +
                getResources().getString(R.string.webappCoreURL) +
                "?fp=" + lat + "/" + lon + "/" + encodedNote;

        shareBySms(body);

    } else if (which == 1) {
        // Share via Email

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT,
                getResources().getString(R.string.sendingFixedPosition_email_subject));

        // The email and messaging links wrap lat/lon/title in parentheses; the SMS link above has
        // none.
        intent.putExtra(Intent.EXTRA_TEXT,
                Html.fromHtml(
                        getResources().getString(R.string.sendingFixedPosition_email_body1) + "&nbsp; " +
                        lat + "," + lon +
                        getResources().getString(R.string.sendingFixedPosition_email_body2) + "&nbsp; " +
                        utm +
                        getResources().getString(R.string.sendingFixedPosition_email_body3) + "&nbsp; " +
                        mgrs +
                        "<br/><br/>--<br/><br/>" +
                        getResources().getString(R.string.sendingFixedPosition_email_body5) + " " +
                        getResources().getString(R.string.webappCoreURL) +
                        "?fp=(" + lat + "/" + lon + "/" + encodedNote + ")" +
                        "<br/><br/>" +
                        getResources().getString(R.string.sendingFixedPosition_email_body4) +
                        lat + "," + lon +
                        getResources().getString(R.string.email_footer)
                )
        );

        try {
            ExternalTargetsActivity.this.startActivity(Intent.createChooser(intent,
                    getResources().getString(R.string.choose_email_app)));
        } catch (ActivityNotFoundException e) {
            ExternalTargetsActivity.this.postToast(getResources().getString(R.string.no_email_app));
        }

    } else if (which == 2) {
        // Share via WhatsApp

        String body = "* LockOnMe * Fixed position:\n\n" +
                "Lat,Lon:  " + lat + "," + lon + "\n" +
                "UTM:  " + utm + "\n" +
                "MGRS:  " + mgrs + "\n--\n" +
                getResources().getString(R.string.sendingFixedPosition_email_body5) + " " +
                getResources().getString(R.string.webappCoreURL) +
                "?fp=(" + lat + "/" + lon + "/" + encodedNote + ")\n--\n" +
                getResources().getString(R.string.sendingFixedPosition_email_body4) +
                lat + "," + lon;

        try {
            Intent whatsappIntent = new Intent();
            whatsappIntent.setAction(Intent.ACTION_SEND);
            whatsappIntent.putExtra(Intent.EXTRA_TEXT, body);
            whatsappIntent.setType("text/plain");
            whatsappIntent.setPackage("com.whatsapp");
            ExternalTargetsActivity.this.startActivity(whatsappIntent);

        } catch (ActivityNotFoundException e) {
            ExternalTargetsActivity.this.postToast(getResources().getString(R.string.no_whatsapp));
        }

    } else {
        AnalyzeActivity.launch(1, 1, Double.parseDouble(lat), Double.parseDouble(lon), "", "",
                ExternalTargetsActivity.this);

        ExternalTargetsActivity.this.finish();
    }
}

      /**
       * Long-press menu of a connected-group POI: 0 asks to remove it, 1 shares it.
       */
      private void onConnectedPoiOption(String[] poiData, DialogInterface dialog, int which)
         {
         BaseActivity.soundPool.play(BaseActivity.clickSoundId, 
                                     BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1f);

         String poiTitle = poiData[0];

         if (which == 0) 
            {
            String userName = "", trackingCode = "", password = "";

            Iterator<Entry<String, String[]>> entries = BaseActivity.targets.entrySet().iterator();

            while (entries.hasNext()) 
               {
               Entry<String, String[]> entry = entries.next();

               if (entry.getValue()[0].equals("2")) 
                  {
                  userName = entry.getKey().substring(0, entry.getKey().indexOf("/"));
                  trackingCode = entry.getKey().substring(entry.getKey().indexOf("/") + 1);
                  password = entry.getValue()[1];
                  break;
                  }
               }

            // Effectively final copies for the button listener
            final String removeUser = userName;
            final String removePassword = password;
            final String removeCode = trackingCode;

            AlertDialog.Builder builder = new AlertDialog.Builder(ExternalTargetsActivity.this, AlertDialog.THEME_HOLO_DARK);
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.dialog_message_removePOI_part1) + " <b><i> " + poiTitle + " </i></b> " + getResources().getString(R.string.dialog_message_removePOI_part2) + "<b>" + userName + " </b>/<b> " + trackingCode + "</b>)?"))
                   .setCancelable(true)
                   .setNeutralButton(R.string.cancel, (alert, button) -> cancelRemoveDialog(alert, button))
                   .setNegativeButton(R.string.Remove, (alert, button) -> startRemovePoi(removeUser, removePassword, removeCode, poiTitle, alert, button));

            builder.create();
            builder.show();
            } 
         else if (which == 1) 
            {
            AlertDialog.Builder builder = new AlertDialog.Builder(ExternalTargetsActivity.this, AlertDialog.THEME_HOLO_DARK)
                                        .setTitle(R.string.dialog_title_shareFixedPosition)
                                        .setCancelable(true)
                                        .setOnCancelListener(DialogInterface::cancel);

            builder.setItems(R.array.dialog_items_shareChan_fixedP, 
                             (menu, channel) -> shareUserPoi(poiTitle, menu, channel));

            builder.create();
            builder.show();
            }
         }

      /**
       * Long press on a connected-group POI row. Returning true consumes the press.
       */
      private boolean showConnectedPoiMenu(String[] poiData, View view)
         {
         BaseActivity.soundPool.play(BaseActivity.clickSoundId, 
                                     BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1f);

         AlertDialog.Builder builder = new AlertDialog.Builder(ExternalTargetsActivity.this, R.style.AlertDialogTheme);
         builder.setCancelable(true)
                .setOnCancelListener(DialogInterface::cancel)
                .setItems(R.array.dialog_long_press_connectedTPOI, 
                          (dialog, which) -> onConnectedPoiOption(poiData, dialog, which));

         builder.create();
         builder.show();

         return true;
         }

      /**
       * Shares a targetPOI found by the key group title plus "/" plus POI title. Its title is
       * encoded as in shareUserPoi. The email and messaging links wrap the values in square
       * brackets.
       */
      private void shareTargetPoi(String groupTitle, String poiTitle, DialogInterface dialog, int which) 
         {
         BaseActivity.soundPool.play(BaseActivity.clickSoundId, 
                                     BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1f);

         String lat = "";
         String lon = "";
         String encodedNote = "";

         String key = groupTitle + "/" + poiTitle;

         Iterator<Entry<String, String[]>> entries = BaseActivity.targetInfo.entrySet().iterator();

         while (entries.hasNext()) 
            {
            Entry<String, String[]> entry = entries.next();

            if (entry.getValue()[7].equals("targetPOI") && entry.getKey().equals(key)) 
               {
               lat = entry.getValue()[0];
               lon = entry.getValue()[1];

               try 
                  {
                  encodedNote = URLEncoder.encode(entry.getValue()[9], "UTF-8").replace("+", "%20");
                  } 
               catch (UnsupportedEncodingException e) 
                  {
                  ExternalTargetsActivity.this.postToast(getResources().getString(R.string.encoding_error));
                  encodedNote = "marker";
                  }

               break;
               }
            }

         // Generate Coordinates; none when the point was removed since its menu opened
         if (lat.equals("")) return;
         String mgrs = CoordinateConverter.toMgrs(Double.parseDouble(lat), Double.parseDouble(lon));
         String utm = CoordinateConverter.toUtm(Double.parseDouble(lat), Double.parseDouble(lon));

         if (which == 0) 
            {
            String body = "* LockOnMe * Fixed position:\n" + getResources().getString(R.string.webappCoreURL) 
                        + "?fp=" + lat + "/" + lon + "/" + encodedNote;
            shareBySms(body);
            } 
         else if (which == 1) 
            {
            Intent shareIntent = new Intent(Intent.ACTION_SENDTO);
            shareIntent.setData(Uri.parse("mailto:"));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.sendingFixedPosition_email_subject));
            shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(

                  getResources().getString(R.string.sendingFixedPosition_email_body1) + "&nbsp; " 
                  + lat + "," + lon
                  + getResources().getString(R.string.sendingFixedPosition_email_body2) + "&nbsp; " 
                  + utm
                  + getResources().getString(R.string.sendingFixedPosition_email_body3) + "&nbsp; " 
                  + mgrs 
                  + "<br/><br/>--<br/><br/>"

                  + getResources().getString(R.string.sendingFixedPosition_email_body5) + " "
                  + getResources().getString(R.string.webappCoreURL) + "?fp=[" + lat + "/" + lon + "/"
                  + encodedNote + "]" 

                  + "<br/><br/>" + getResources().getString(R.string.sendingFixedPosition_email_body4) + lat + "," + lon 
                  + getResources().getString(R.string.email_footer)));

            try 
               {
               ExternalTargetsActivity.this.startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.choose_email_app)));
               } 
            catch (ActivityNotFoundException e) 
               {
               ExternalTargetsActivity.this.postToast(getResources().getString(R.string.no_email_app));
               }
            } 
         else if (which == 2)
            {
            String body2 = "* LockOnMe * Fixed position:\n\n" 
                          + "Lat,Lon:  " + lat + "," + lon + "\n" 
                          + "UTM:  " + utm + "\n" 
                          + "MGRS:  " + mgrs + "\n" 
                          + "--\n" + getResources().getString(R.string.sendingFixedPosition_email_body5) + " " 
                          + getResources().getString(R.string.webappCoreURL) + "?fp=[" + lat + 
                          "/" + lon + "/" + encodedNote + "]\n--\n" + 

                          getResources().getString(R.string.sendingFixedPosition_email_body4) 
                          + lat + "," + lon;

            try 
               {
               Intent intent2 = new Intent();
               intent2.setAction(Intent.ACTION_SEND);
               intent2.putExtra(Intent.EXTRA_TEXT, body2);
               intent2.setType("text/plain");
               intent2.setPackage("com.whatsapp");
               ExternalTargetsActivity.this.startActivity(intent2);
               } 
            catch (ActivityNotFoundException e) 
               {
               ExternalTargetsActivity.this.postToast(getResources().getString(R.string.no_whatsapp));
               }
            } 
         else 
            {
            AnalyzeActivity.launch(1, 1, Double.parseDouble(lat), Double.parseDouble(lon), "", "", ExternalTargetsActivity.this);
            ExternalTargetsActivity.this.finish();
            }
         }

      /**
       * Long-press menu of a POI under a tracked target. Item 0 copies it as a POI of the
       * connected user by opening the POI dialog with its title prefilled; this is refused when no
       * target is connected. Item 1 shares it.
       */
      private void onTargetPoiOption(String[] poiData, String groupTitle, DialogInterface dialog, int which) 
         {
         BaseActivity.soundPool.play(BaseActivity.clickSoundId, 
                                     BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1f);

         String poiTitle = poiData[0];

         if (which == 0) 
            {
            if (ExternalTargetsActivity.this.userName.equals("")) 
               ExternalTargetsActivity.this.showDialogOnUi(Html.fromHtml(getResources().getString(R.string.connect_first)), ExternalTargetsActivity.this);
            else 
               {
               // Uses the tracking code of the group tapped when the menu opened, even if a later
               // rebuild has moved it.
               String key = groupTitle + "/" + poiTitle;

               Iterator<Entry<String, String[]>> entries = BaseActivity.targetInfo.entrySet().iterator();

               while (entries.hasNext()) 
                  {
                  Entry<String, String[]> entry = entries.next();

                  if (entry.getValue()[7].equals("targetPOI") && entry.getKey().equals(key)) 
                     {
                     double lat = Double.parseDouble((entry.getValue())[0]);
                     double lon = Double.parseDouble((entry.getValue())[1]);

                     // Action code 2 prefills the title with the POI's own name.
                     showAddPoiDialog(2, lat, lon, poiTitle);
                     break;
                     }
                  }
               }

            } 
         else if (which == 1) 
            {
            AlertDialog.Builder builder = new AlertDialog.Builder(ExternalTargetsActivity.this, AlertDialog.THEME_HOLO_DARK)
                                        .setTitle(R.string.dialog_title_shareFixedPosition)
                                        .setCancelable(true)
                                        .setOnCancelListener(DialogInterface::cancel);

            builder.setItems(R.array.dialog_items_shareChan_fixedP, 
                             (menu, channel) -> shareTargetPoi(groupTitle, poiTitle, menu, channel));

            builder.create();
            builder.show();
            }
         }
		
		/**
		 * Long press on a POI row of a tracked target. The group title is captured now for the key
		 * lookups in the chosen action.
		 */
		private boolean showLongPressMenu(String[] poi, int position, View v){
			soundPool.play(clickSoundId, buttonVolume, buttonVolume, 1, 0, 1.0f);

			AlertDialog. Builder builder = new AlertDialog. Builder(ExternalTargetsActivity.this, R.style.AlertDialogTheme);
			String groupTitle = groups.get(position).title;
			builder.setCancelable(true)
					.setOnCancelListener(DialogInterface::cancel)
					.setItems(R.array.dialog_long_press_movingTPOI, (di, which) ->
							onTargetPoiOption(poi, groupTitle, di, which));

			builder.create();
			builder.show();
			return true;
		}

		private static void cancelPoiDialog(DialogInterface di, int which) {
			soundPool.play(clickSoundId, buttonVolume, buttonVolume, 1, 0, 1.0f);
			di.cancel();
		}

		/**
		 * Link icon of a POI row: shows slot 8 as a tappable link. htmlEncode keeps quotes or
		 * angle brackets in the URL from breaking the href attribute or the markup.
		 */
		private void showPoiUrlDialog(String[] poi, View v){
			soundPool.play(clickSoundId, buttonVolume, buttonVolume, 1, 0, 1.0f);

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_welcome_message, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(ExternalTargetsActivity.this, AlertDialog.THEME_HOLO_DARK);
			builder.setTitle(R.string.POIurlDialogTitle)
					.setCancelable(false)
					.setView(layout)
					.setNeutralButton(R.string.close, (di, which) -> cancelPoiDialog(di, which));

			Spanned styledText = Html.fromHtml("<br><br><a href='"+TextUtils.htmlEncode(poi[8])+"'>"+TextUtils.htmlEncode(poi[8])+"</a><br><br>");
			SpannableString mSpannableString = new SpannableString(styledText);
			mSpannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.LOMblue)),
					0, styledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			TextView dialogText = layout.findViewById(R.id.welcome_dialog_text);
			dialogText.setText(mSpannableString);
			layout.findViewById(R.id.checkbox_welcome).setVisibility(View.GONE);// must be hidden since we're having recourse to the 'welcome_dialog_text' view
			
			builder.show();
			TextView msgTxt = layout.findViewById(R.id.welcome_dialog_text);
			// LinkMovementMethod makes the link respond to taps.
			msgTxt.setMovementMethod(LinkMovementMethod.getInstance());
		}

		private static void cancelImageDialog(DialogInterface di, int which) {
			soundPool.play(clickSoundId, buttonVolume, buttonVolume, 1, 0, 1.0f);
			di.cancel();
		}

		/**
		 * Fallback used when the image view is still empty: hides it and loads slot 7 in a centred
		 * WebView, zoomed out to fit the page width.
		 */
		private static void loadPoiImage(ImageView img, View layout, String[] poi) {
			img.setVisibility(View.INVISIBLE);
			WebView w=layout.findViewById(R.id.webView_POIimg);
			w.setVisibility(View.VISIBLE);
			w.loadUrl(poi[7]);						
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) w.getLayoutParams();
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			w.setLayoutParams(lp);						
			w.setInitialScale(1);
			w.getSettings().setLoadWithOverviewMode(true);
			w.getSettings().setUseWideViewPort(true);
			w.getSettings().setJavaScriptEnabled(true);
		}

		/**
		 * Runs on a worker thread: after 3 s, a zero image height is taken as a failed load, and
		 * the WebView fallback is posted.
		 */
		private void loadImageAfterDelay(ImageView img, View layout, String[] poi) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(img.getHeight() == 0)
				runOnUiThread(() -> loadPoiImage(img, layout, poi));
		}

		/**
		 * Image icon of a POI row. It opens a dialog with a spinning loader, starts ImageLoadTask
		 * on slot 7 and starts the 3 s fallback check.
		 */
		private void showPoiImageDialog(String[] poi, View v){
			soundPool.play(clickSoundId, buttonVolume, buttonVolume, 1, 0, 1.0f);

			View layout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.dialog_poi_img, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(ExternalTargetsActivity.this, AlertDialog.THEME_HOLO_DARK);

			builder.setCancelable(true)
					.setView(layout)
					.setNeutralButton(getResources().getString(R.string.close), (di, which) -> cancelImageDialog(di, which));


			AlertDialog dlg = builder.create();
			
			// add spinwheel
			final ImageView spinWheel = layout.findViewById(R.id.imageView_dialog_poi_img_loader);		
			RotateAnimation anim = new RotateAnimation(0, 2160, 
						                   Animation.RELATIVE_TO_SELF, 0.5f, 
						                   Animation.RELATIVE_TO_SELF, 0.5f);
			
			anim.setDuration(5400);
			anim.setRepeatCount(Animation.INFINITE);
			spinWheel.startAnimation(anim);
			
			// Download the image
			final ImageView img = layout.findViewById(R.id.imageView_POIimgFULL);
			ImageLoadTask loadImg = new ImageLoadTask(img);
			loadImg.execute(poi[7]);
			
			// watchdog: falls back to a WebView if the image is still empty after 3 s
			new Thread(() -> loadImageAfterDelay(img, layout, poi)).start();

	        dlg.show();
		}

		/**
		 * Closes the dialog without a sound.
		 */
		private static void cancelWithoutSound(DialogInterface di, int which) {
			di.cancel();
		}

		/**
		 * Visibility checkbox of a fixed-position group; label is its targetInfo key. Slot 10 and
		 * item.visible are set together, so the box stays in step on redraw.
		 */
		private static void setSubtargetVisible(String label, TargetItem item, View v) {
			soundPool.play(clickSoundId, buttonVolume, buttonVolume, 1, 0, 1.0f);
			boolean visible;
			if (((CheckBox) v).isChecked()) {
				String[] info = targetInfo.get(label);
				Objects.requireNonNull(info);
				info[10] = "visible";
				visible = true;
			} else {
				String[] info = targetInfo.get(label);
				Objects.requireNonNull(info);
				info[10] = "invisible";
				visible = false;
			}
			item.visible = visible;
		}

		private static void cancelRemoveDialog(DialogInterface di, int which) {
			soundPool.play(clickSoundId, buttonVolume, buttonVolume, 1, 0, 1.0f);
			di.cancel();
		}

		/**
		 * Rebuilds the list with exceptions dropped.
		 */
		private void refreshListQuietly() {
			try {
				rebuildTargetList();
			} catch(Exception ignored){}
		}

		/**
		 * Worker-thread helper: a 300 ms pause, then a quiet rebuild on the UI thread.
		 */
		private void refreshListAfterDelay() {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			runOnUiThread(this::refreshListQuietly);
		}

		/**
		 * Remove row of a fixed-position group. It takes the same steps as the activity's
		 * removeFixedPosition, with the rebuild 300 ms later.
		 */
		private void removeFixedPosition(String label, DialogInterface di, int which) {
			soundPool.play(clickSoundId, buttonVolume, buttonVolume, 1, 0, 1.0f);
			targetInfo.remove(label);
			animateSpinner(false);
			isBusy = false;
			if (targetAdapter != null) {
				for (int i = 0; i < targetAdapter.getGroupCount(); i++)
					targetList.collapseGroup(i);
			}
			new Thread(this::refreshListAfterDelay).start();
			postToast(getResources().getString(R.string.fixed_position_removed));
		}

		/**
		 * Asks before removing: cancel is the neutral button and yes the negative one.
		 */
		private void confirmRemoveFixedPosition(String label, View v) {
			soundPool.play(clickSoundId, buttonVolume, buttonVolume, 1, 0, 1.0f);
			new AlertDialog.Builder(ExternalTargetsActivity.this, AlertDialog.THEME_HOLO_DARK)
					.setMessage(R.string.remove_fixed_position)
					.setCancelable(true)
					.setNeutralButton(R.string.cancel, (di, which) -> cancelRemoveDialog(di, which))
					.setNegativeButton(R.string.yes, (di, which) -> removeFixedPosition(label, di, which)).create()
				.show();
		}

		/**
		 * Visibility checkbox of a moving-target group with coordinates; its title is the
		 * targetInfo key.
		 */
		private static void onGroupVisibilityChecked(TargetItem item, View v) {
			soundPool.play(clickSoundId, buttonVolume, buttonVolume, 1, 0, 1.0f);
			boolean visible;
			if (((CheckBox) v).isChecked()) {
				String[] info = targetInfo.get(item.title);
				Objects.requireNonNull(info);
				info[10] = "visible";
				visible = true;
			} else {
				String[] info = targetInfo.get(item.title);
				Objects.requireNonNull(info);
				info[10] = "invisible";
				visible = false;
			}
			item.visible = visible;
		}

		/**
		 * Click sound, then cancel.
		 */
		private static void cancelGroupDialog(DialogInterface di, int which){
			soundPool.play(clickSoundId, buttonVolume, buttonVolume, 1, 0, 1.0f);			
			di.cancel();
		}

		private void rebuildListQuietly() {
			try {
				rebuildTargetList();
			} catch(Exception ignored){}
		}

		/**
		 * groups keys are 0..n-1 (see rebuildTargetList), so get(groupPosition) finds the group.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groups.get(groupPosition).children.get(childPosition);
		}

		/**
		 * hasStableIds returns false, so the same 0 is returned for every child.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			// Child rows are the nine-slot arrays built in rebuildTargetList.
			final String[] poiItem = (String[])getChild(groupPosition, childPosition);

			convertView = inflater.inflate(R.layout.listrow_groupchild, null);
			((TextView) convertView.findViewById(R.id.children_titleLine)).setText(poiItem[0]);
			((TextView) convertView.findViewById(R.id.children_lineb)).setText(poiItem[1]+" \u2013 "+poiItem[2]);
			((TextView) convertView.findViewById(R.id.children_linec)).setText(poiItem[3]);
			((TextView) convertView.findViewById(R.id.children_lined)).setText(poiItem[4]);
			final ImageView btn_remove= convertView.findViewById(R.id.imageView_removePOI);
			final CheckBox chkBox = convertView.findViewById(R.id.children_checkBox_visibleOnMap);

			// Slot 5 holds "visible" or "invisible"; any other value shows the box unchecked.
			chkBox.setChecked(poiItem[5].equals("visible"));
			chkBox.setOnClickListener(v -> setTargetVisibility(groupPosition, poiItem, v));

			final ImageView btn_note = convertView.findViewById(R.id.imageView_POInote);
			// The note, link and image buttons become fully opaque and get handlers only when
			// their slot is non-empty.
			if (!poiItem[6].equals("")){
				btn_note.setAlpha(1.0f);
				btn_note.setOnClickListener(v -> showPoiNoteDialog(poiItem, v));
			}
			final ImageView btn_url = convertView.findViewById(R.id.imageView_POIurl);
			if(!poiItem[8].equals("")){
				btn_url.setAlpha(1.0f);
				btn_url.setOnClickListener(v -> showPoiUrlDialog(poiItem, v));
			}
			final ImageView btn_img = convertView.findViewById(R.id.imageView_POIimg);
			if(!poiItem[7].equals("")) {
				btn_img.setAlpha(1.0f);
				btn_img.setOnClickListener(v -> showPoiImageDialog(poiItem, v));
			}

			final ImageView btn_type = convertView.findViewById(R.id.imageView_POItype);
			// Rows of the connected group get a blue marker, a remove button and the connected-POI
			// menu; all others get a red marker and no remove button.
			if(groups.get(groupPosition).title.contains(getResources().getString(R.string.ConnectedTarget))){
				btn_type.setImageDrawable(getResources().getDrawable(R.drawable.map_marker_blue_dot2));
				btn_remove.setOnClickListener(v -> showRemovePoiDialog(poiItem, v));
				btn_remove.setVisibility(View.VISIBLE);
				convertView.setOnLongClickListener(v -> showConnectedPoiMenu(poiItem, v));
			}else{
				btn_type.setImageDrawable(getResources().getDrawable(R.drawable.map_marker_red_dot2));
				btn_remove.setVisibility(View.INVISIBLE);
				convertView.setOnLongClickListener(v -> showLongPressMenu(poiItem, groupPosition, v));
			}
			
			return convertView;
		}

		/**
		 * The number of POI rows stored in the group's children list.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			return groups.get(groupPosition).children.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		/**
		 * Draws one group row. The title decides the style: the connected-target group, a fixed
		 * position (a title containing "fixed position" or "fixed user position"), or a tracked
		 * target.
		 */
		@SuppressLint({"InflateParams", "SetTextI18n"})
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			final RelativeLayout layout;
			
			convertView = inflater.inflate(R.layout.listrow_group, null);
			
		    final View indicator = convertView.findViewById(R.id.explist_indicator);
		    final TextView group_title = convertView.findViewById(R.id.group_title);
		    final TextView group_lineb = convertView.findViewById(R.id.lineb);
		    final TextView group_linec = convertView.findViewById(R.id.linec);
		    final TextView group_lined = convertView.findViewById(R.id.lined);
		    final CheckBox chkBox = convertView.findViewById(R.id.checkBox_visibleOnMap);
		    final TextView txtView_disengage = convertView.findViewById(R.id.textView_removeTarget);
		    layout = convertView.findViewById(R.id.rl_disengage);
		    
		    // Hide the expand indicator for groups without children
		    if(this.getChildrenCount(groupPosition)==0)indicator.setVisibility(View.INVISIBLE);
		    else{
			    // Groups with children show the expander icon that matches their expanded state.
			    indicator.setVisibility(View.VISIBLE);
			    ((ImageView) indicator).setImageResource(isExpanded ? R.drawable.expander_ic_maximized_small : R.drawable.expander_ic_minimized_small);
		    }
		    
		    final TargetItem group = (TargetItem) getGroup(groupPosition);

		    group_title.setCompoundDrawablePadding(10);
		    if(group.title.contains(getResources().getString(R.string.ConnectedTarget))){
		     
				Drawable imgSelectIcon = getResources().getDrawable(R.drawable.map_userlocation_1);
				imgSelectIcon.setBounds(0, 0, toPx(25), toPx(25));
				group_title.setCompoundDrawables(imgSelectIcon, null, null, null);
				// Example: 0 children give "... – 0 POI", 1 gives "– 1 POI" and 3 give "– 3 POIs".
				if(this.getChildrenCount(groupPosition)<2)group_title.setText(group.title+" \u2013 "+ this.getChildrenCount(groupPosition)+" POI");
				else group_title.setText(group.title+" \u2013 "+ this.getChildrenCount(groupPosition)+" POIs");
				group_lineb.setText("");
				group_lined.setVisibility(View.GONE);
				chkBox.setVisibility(View.GONE);
				layout.setVisibility(View.GONE);
				
		    }else{

				if(group.title.contains("fixed position") || (group.title.contains("fixed user position"))){
					// label is the targetInfo key: the title before the space and the en dash.
					String label = group.title.substring(0, group.title.indexOf("\u2013")-1);
					Drawable locIcon;
					// "fixed user position" titles do not contain "fixed position", so they get
					// the red marker and the others the orange one.
					if(group.title.contains("fixed position"))
						locIcon = getResources().getDrawable(R.drawable.marine_radar_targetmarker_orange_tri_wide);
					else
						locIcon = getResources().getDrawable(R.drawable.marine_radar_targetmarker_red_tri_wide);
					
					locIcon.setBounds(0, 0, toPx(23), toPx(18));
					group_title.setCompoundDrawables(locIcon, null, null, null);
					group_title.setText(group.title);
					group_lineb.setText(group.infoLine);
					group_linec.setText(group.positionLine+" \u2013 "+group.positionSuffix);
					group_lined.setText(group.detailLine);
					chkBox.setVisibility(View.VISIBLE);
					chkBox.setChecked(group.visible);
					chkBox.setOnClickListener(v -> setSubtargetVisible(label, group, v));
					txtView_disengage.setText(R.string.Remove);
					layout.setVisibility(View.VISIBLE);
					layout.setOnClickListener(v -> confirmRemoveFixedPosition(label, v));
					
				}
				else{
					Drawable locIcon = getResources().getDrawable(R.drawable.map_targetlocation_1);
					locIcon.setBounds(0, 0, toPx(25), toPx(25));
					group_title.setCompoundDrawables(locIcon, null, null, null);
					if(this.getChildrenCount(groupPosition)<2)group_title.setText(group.title+" \u2013 "+ this.getChildrenCount(groupPosition)+" POI");
					else group_title.setText(group.title+" \u2013 "+ this.getChildrenCount(groupPosition)+" POIs");
					
					// A blank infoLine leaves line b empty.
					if(group.infoLine.trim().equals(""))group_lineb.setText("");
					else group_lineb.setText(group.infoLine+" \u2013 "+group.infoSuffix);
					// An empty positionLine hides line d and the visibility checkbox.
					if(group.positionLine.equals("")){
						group_linec.setText("");
						group_lined.setVisibility(View.GONE);
						chkBox.setVisibility(View.GONE);
					}else{
						group_linec.setText(group.positionLine+" \u2013 "+group.positionSuffix);
						group_lined.setText(group.detailLine);
						chkBox.setVisibility(View.VISIBLE);
						chkBox.setChecked(group.visible);
						chkBox.setOnClickListener(v -> onGroupVisibilityChecked(group, v));
					}	
					txtView_disengage.setText(R.string.Disengage);
					layout.setVisibility(View.VISIBLE);
					// Tapping the disengage area asks before removing the target.
					layout.setOnClickListener(v -> confirmDisengage(group, v));
				}
		    }	    

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Children are not selectable; their actions come from the row's own buttons and
		 * long-click listener.
		 */
		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return false;
		}
		
		/**
		 * Expanding or collapsing a group plays the confirm sound.
		 */
		@Override
		public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
            soundPool.play(confirmSoundId, bubbleButtonVolumeRatio, bubbleButtonVolumeRatio, 1, 0, 1.0f);			
		}
		
		@Override
		public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
            soundPool.play(confirmSoundId, bubbleButtonVolumeRatio, bubbleButtonVolumeRatio, 1, 0, 1.0f);
		}
				
    }

	/**
	 * Polling loop started on a new thread by each onResume. After 700 ms it repeats while
	 * isResumed is true: it takes userName and connectedTrackingCode from the first targets entry
	 * with status "2", posts a rebuild, then sleeps 4 s. If no entry has status "2", both keep
	 * their last values.
	 */
	private class PollingTask implements Runnable{

		private void refreshMapQuietly() {
			try {
				rebuildTargetList();
			} catch(Exception ignored){}
		}

		/**
		 * run is synchronized on the task, so at most one loop of a given task runs at a time; a
		 * thread started by a quick pause and resume waits until the earlier one leaves.
		 */
		@Override
		public synchronized void run() {
			try {
				Thread.sleep(700);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			while(isResumed){
				for(Map.Entry<String, String[]> entry : targets.entrySet())
					if(entry.getValue()[0].equals("2")){
						// The key splits at the first "/" into user and tracking code, for example
						// "abcde/XY123" into "abcde" and "XY123".
						userName = entry.getKey().substring(0, entry.getKey().indexOf("/"));
						connectedTrackingCode = entry.getKey().substring(entry.getKey().indexOf("/") + 1);
						break;
					}
		    	// The rebuild is posted to the UI thread with exceptions dropped, so the distances
		    	// and times shown are refreshed on every pass.
		    	runOnUiThread(this::refreshMapQuietly);

				try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}
		}
	}

}
