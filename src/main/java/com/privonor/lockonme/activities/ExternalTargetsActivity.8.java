package com.privonor.lockonme.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.privonor.lockonme.R;
import app.server.TargetDatabaseHelper;
import app.server.TargetItem;
import app.server.TargetServerClient;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class ExternalTargetsActivity extends BaseActivity {

    private String userName="", connectedTrackingCode="";
    private SQLiteDatabase database = null;
    private Button actionButton;


    private TextView statusText;
    private ExpandableListView targetList;
    private LinearLayout containerLayout;
    private ImageView logoImage;
    private PoiListAdapter targetAdapter;

    private RelativeLayout headerLayout;
    private LinearLayout contentLayout;
    private WebView webView;
    private ImageView infoIcon;
    private LinearLayout footerLayout;

    private static int clickSoundId3, errorSoundId, confirmSoundId;
    private static float clickVolume2, errorVolume, bubbleButtonVolumeRatio;
    private static int infoSoundId;
    private static float infoVolume;
    private boolean isBusy;

    private static boolean isResumed = false;
    private static Runnable pendingAction;

    private static int[] lookupTable1, lookupTable2, lookupTable3, lookupTable4, transportCodes, lookupTable6, natureCodes,
            columnIds, tacticalCodes, columnTypes, miscCodes, columnOffsets;

    // ========= Receiving broadcast =========
    @Override
    protected void handleBroadcast(int type, int id, int messageCode) {
        // Type 49 reports as a toast and type 50 as a dialog. Both share message codes 601
        // (location setting off) and 699 (position service not viable); other types and codes are
        // ignored.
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



        LinearLayout tmsInfo1 = (LinearLayout) findViewById(R.id.info_icon1_tms_ll);
        tmsInfo1.setOnClickListener(this::showTmsInfo);

        LinearLayout closeTMS = findViewById(R.id.sign_return_previous_activity_ll);
        closeTMS.setOnClickListener(this::onCloseClicked);

        addTargetButton.setOnClickListener(this::showAddTargetDialog);
        contentLayout.setOnClickListener(this::showPtInfo);
        closeButton.setOnClickListener(this::hideOverlayPanel);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can fire before loading is complete, so the loader is hidden only
                // once progress reaches 100.
                if (webView.getProgress() == 100) {
                    footerLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                footerLayout.setVisibility(View.VISIBLE);
                // The info box is shown only on the public-targets page itself and is hidden on
                // every other page.
                int showBoxX = url.equals(getResources().getString(R.string.PublicTargetsIframeURL)) ? View.VISIBLE : View.INVISIBLE;
                contentLayout.setVisibility(showBoxX);

                // tracking links are opened outside the embedded page
                if (url.contains("track")) {
                    Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    startActivity(viewIntent);
                    webView.goBack();
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }
        });

        Bundle extras = getIntent().getExtras();
        // -1 means there are no extras; a missing key reads as 0. Only the value 1 opens the
        // public-targets view.
        int pubTargetsRequested = extras != null ? (getIntent().getExtras()).getInt("com.privonor.lockonme.org") : -1;

        if (pubTargetsRequested == 1){
            showPublicTargets();
        }


        // The database is opened writable here and closed in onDestroy; the helper is given
        // version 10.
        TargetDatabaseHelper databaseHelper = new TargetDatabaseHelper(this, "database.db", null, 10);
        this.database = databaseHelper.getWritableDatabase();

        // ===== Load saved target list =====
        loadTargetsButton.setOnClickListener(this::showLoadTargetListDialog);

        // ===== Delete/Save target list =====
        actionButton.setOnClickListener(this::showSavedTrackingLists);


        // The task is stored once here and a new thread runs it on each onResume.
        ExternalTargetsActivity.this.pendingAction = new ExternalTargetsActivity.PollingTask();



        // Each codes array is parallel to its blue and red ID arrays by index. getResourceId
        // returns 0 for an entry that is not a resource reference.
        lookupTable1 = getResources().getIntArray(R.array.POI_icons_arrPlaces_codes);
        TypedArray icons1 = getResources().obtainTypedArray(R.array.POI_icons_arrPlaces_IDsBLUE);
        lookupTable2 = new int[icons1.length()];
        for (int i = 0; i < lookupTable2.length; i++) {
            lookupTable2[i] = icons1.getResourceId(i, 0);
        }

        // TypedArray instances must be recycled after use before the variable is reused for the
        // next array.
        icons1.recycle();

        icons1 = getResources().obtainTypedArray(R.array.POI_icons_arrPlaces_IDsRED);
        int[] iconLookup2 = new int[icons1.length()];
        for (int i = 0; i < iconLookup2.length; i++) {
            iconLookup2[i] = icons1.getResourceId(i, 0);
        }

        icons1.recycle();


        lookupTable3 = getResources().getIntArray(R.array.POI_icons_arrNavigation_codes);
        icons1 = getResources().obtainTypedArray(R.array.POI_icons_arrNavigation_IDsBLUE);
        lookupTable4 = new int[icons1.length()];
        for (int i = 0; i < lookupTable4.length; i++) {
            lookupTable4[i] = icons1.getResourceId(i, 0);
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
        lookupTable6 = new int[icons1.length()];
        for (int i = 0; i < lookupTable6.length; i++) {
            lookupTable6[i] = icons1.getResourceId(i, 0);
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
        columnIds = new int[icons1.length()];
        for (int i = 0; i < columnIds.length; i++) {
            columnIds[i] = icons1.getResourceId(i, 0);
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
        columnTypes = new int[icons1.length()];
        for (int i = 0; i < columnTypes.length; i++) {
            columnTypes[i] = icons1.getResourceId(i, 0);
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
        columnOffsets = new int[icons1.length()];
        for (int i = 0; i < columnOffsets.length; i++) {
            columnOffsets[i] = icons1.getResourceId(i, 0);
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
        TrackingBridge(Context c) {
            myContext = c;
        }

        private void exitTracking()
        {
            webView.loadUrl(getResources().getString(R.string.PublicTargetsIframeURL));

            headerLayout.setVisibility(View.INVISIBLE);

            animateSpinner(false);
            isBusy = false;
        }

        @JavascriptInterface
        public void trackingDetails(String jsData) {
            final String delimiter = "/";
            int pos = jsData.indexOf(delimiter);
            String trUser = jsData.substring(0, pos);
            String trCode = jsData.substring(jsData.indexOf(delimiter) + 1);

            boolean isDuplicate = false;
            // The comparison ignores case, so "Bob/ABC" and "bob/abc" count as the same target,
            // both here and in the duplicate scan below.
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
                    String[] trackingAttributes = new String[3];
                    // Slot 0 of a targets entry is set to "1"; slots 1 and 2 start empty.
                    trackingAttributes[0] = "1";
                    trackingAttributes[1] = "";
                    trackingAttributes[2] = "";
                    targets.put(trUser + delimiter + trCode, trackingAttributes);

                    // The layout of the 17-slot info array is shared with other code: slot 7 holds
                    // the kind ("moving" here, "targetPOI" for POIs), slot 8 holds the owning
                    // target for POIs, and slot 10 holds "visible"/"invisible", which
                    // setTargetVisibility toggles.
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

                    // JavascriptInterface methods are called on a WebView background thread, so
                    // the view changes in exitTracking must be posted to the UI thread.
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
        super.onDestroy();

        this.database.close();

    }

    // =====
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {

        // Back always finishes this activity rather than going through the default handling.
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
        isResumed = false;

    }


    @Override
    public void onResume() {
        super.onResume();
        // The flag is static, so it reflects the most recently resumed or paused instance of this
        // activity.
        isResumed = true;

        // Busy state is reset on every resume so a spinner left running from before the pause does
        // not persist.
        animateSpinner(false);
        isBusy = false;
        //start polling
        new Thread(ExternalTargetsActivity.this.pendingAction).start();

        BaseActivity.calibrationPending = false;

        //Sounds
        clickSoundId3 = BaseActivity.soundPool.load(this, R.raw.stone_button, 1);
        errorSoundId = BaseActivity.soundPool.load(this, R.raw.rollover, 1);
        confirmSoundId = BaseActivity.soundPool.load(this, R.raw.snap1, 1);
        infoSoundId = BaseActivity.soundPool.load(this, R.raw.bubble_button, 1);


        TypedValue outValue = new TypedValue();
        this.getResources().getValue(R.dimen.sound_buttonVolumeRatio, outValue, true);
        clickVolume2 = outValue.getFloat();

        TypedValue outValue2 = new TypedValue();
        this.getResources().getValue(R.dimen.sound_error_dialogVolumeRatio, outValue2, true);
        errorVolume = outValue2.getFloat();

        TypedValue outValue3 = new TypedValue();
        this.getResources().getValue(R.dimen.sound_bubble_buttonVolumeRatio, outValue3, true);
        bubbleButtonVolumeRatio = outValue3.getFloat();


        TypedValue outValue4 = new TypedValue();
        this.getResources().getValue(R.dimen.sound_bubble_buttonVolumeRatio, outValue4, true);
        infoVolume = outValue4.getFloat();



    }


    // ========= Tracking object functions =========

    private class PoiListAdapter extends BaseExpandableListAdapter {

        private final LayoutInflater inflater;
        private SparseArray<TargetItem> groups;

        private PoiListAdapter(SparseArray<TargetItem> groups) {
            this.groups = groups;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private void reloadTargetsDelayed() {
            try {

                Thread.sleep(400);

            } catch (InterruptedException e1) {

                e1.printStackTrace();
            }

            runOnUiThread(() -> reloadTargets());
        }

        private void removeTarget(TargetItem item, DialogInterface dialogInterface, int view)  {

            BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1.0f);

            targets.remove(item.name);
            targetInfo.remove(item.name);

            Iterator<Map.Entry<String, String[]>> tvIter = targetInfo.entrySet().iterator();

            // drop the POIs that belong to the removed target
            if (!targetInfo.isEmpty()) {

                while (tvIter .hasNext()) {
                    Map.Entry<String, String[]> entry = tvIter .next();

                    // A POI belongs to a target when slot 7 is "targetPOI" and slot 8 equals the
                    // target key. It is removed through the iterator so the map can change during
                    // the walk.
                    if (entry.getValue()[7].equals("targetPOI") && entry.getValue()[8].equals(item.name)) {
                        tvIter.remove();
                    }
                }
            }

            animateSpinner(false);
            isBusy = false;

            // Groups are collapsed before the delayed reload so no expanded child view refers to a
            // removed entry.
            if (targetAdapter != null) {
                for (int i = 0; i < targetAdapter.getGroupCount(); i++) {
                    targetList.collapseGroup(i);
                }
            }

            // The reload sleeps 400 ms on a separate thread so the UI thread is not blocked, then
            // rebuilds the list on the UI thread.
            new Thread(() -> reloadTargetsDelayed()).start();

            postToast(
                    Html.fromHtml(getResources().getString(R.string.target_removed) + " <b>" + item.name.substring(0, item.name.indexOf("/")) + "</b> / <b>" + item.name.substring(item.name.indexOf("/") + 1) + "</b>"));
        }

        private void refreshTargets(SparseArray<TargetItem> populateTMSWithTargets) {

        }

        private void confirmDisengage(TargetItem item, View v) {
            BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1.0f);
            // The second argument selects the dialog theme by its numeric value. Cancel only plays
            // the sound and closes; "yes" removes the target.
            AlertDialog.Builder removeDialog = new AlertDialog.Builder(ExternalTargetsActivity.this, 2);

            removeDialog.setMessage(R.string.disengage_from_target)
                    .setCancelable(true)
                    .setNeutralButton(R.string.cancel, (dialog, id) -> cancelGroupDialog(dialog, id))
                    .setNegativeButton(R.string.yes, (dialog, id) -> removeTarget(item, dialog, id));

            removeDialog.create();

            removeDialog.show();
        }

        private void setTargetVisibility(int groupPosition, String[] tvAttributes, View v) {
            BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1.0f);

            String lookupString;
            // Connected-target group names carry a suffix after an en dash. The text is cut one
            // character before the dash to also drop the preceding space, e.g. "bob – X" gives
            // "bob", and the key becomes "bob/" + slot 0.
            if (((TargetItem)(getGroup(groupPosition))).name.contains(getResources().getString(R.string.ConnectedTarget))) {
                lookupString = ((TargetItem)(getGroup(groupPosition))).name.substring(0, ((TargetItem)(getGroup(groupPosition))).name.indexOf("–") - 1) + "/"
                        + tvAttributes[0];
            }
            else {
                lookupString = ((TargetItem)(getGroup(groupPosition))).name + "/" + tvAttributes[0];
            }

            if (((CheckBox) v).isChecked())
            {
                // requireNonNull throws if no info entry exists for the built key, instead of
                // silently skipping the update. Slot 10 of the shared info array and slot 5 of the
                // row array are kept in step.
                Objects.requireNonNull(targetInfo.get(lookupString))[10] = "visible";
                tvAttributes[5] = "visible";
            }
            else {
                Objects.requireNonNull(targetInfo.get(lookupString))[10] = "invisible";
                tvAttributes[5] = "invisible";
            }
        }

        private static void cancelDialogWithSound(DialogInterface dialog, int id) {
            BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1.0f);
            dialog.cancel();
        }

        private static void removePoiEntry(String user, String trackingCode, String poiName) {
            // POI keys extend the target key with a third segment: user/code/poiName.
            String poiKey = user + "/" + trackingCode + "/" + poiName;
            targetInfo.remove(poiKey);
        }

        private void onPoiRemoved() {
            try {
                // Refresh failures are ignored so the removal toast still appears.
                refreshPoiList();
            } catch (Exception e) {
            }
            postToast(getResources().getString(R.string.toast_POIremoved));
        }

        private void showPoiRemovedDelayed() {
            try {

                // The short pause lets the UI-thread removal posted just before run ahead of the
                // list refresh.
                Thread.sleep(200);

            } catch (InterruptedException e1) {

                e1.printStackTrace();
            }

            runOnUiThread(() -> onPoiRemoved());
        }

        private void deletePoi(String user, String credential, String trackingCode, String poiName) {
            animateSpinner(true);
            isBusy = true;

            // retry up to 10 times while the server gives no usable answer
            int result = -50;
            // This runs on a worker thread. Results below -10 count as "no usable answer" and are
            // retried up to 10 times, 400 ms apart, so a dead server blocks this thread for about
            // 4 s before giving up. The initial -50 is below the threshold, so it counts as a
            // failure if no attempt finishes.
            for (int attempt = 0; attempt < 10; attempt++) {
                result = TargetServerClient.deletePoi(user, credential, trackingCode, poiName);
                // The server result must be 2 for success; any other value, including a retry loop
                // that ends still below -10, shows the connection error dialog and leaves the
                // local entry untouched.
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
                showErrorDialog(Html.fromHtml(getResources().getString(R.string.pb_server_connection)),
                        ExternalTargetsActivity.this);
            } else {
                // The local entry is removed only after the server confirms. It is posted to the
                // UI thread first, so it is queued ahead of the refresh that showPoiRemovedDelayed
                // posts later.
                runOnUiThread(() -> removePoiEntry(user, trackingCode, poiName));
                new Thread(() -> showPoiRemovedDelayed()).start();
            }
        }

        private void onDeletePoiConfirmed(String user, String credential, String trackingCode, String poiName,
                                          DialogInterface dialog, int id) {
            // The network call runs off the UI thread because deletePoi sleeps and retries.
            new Thread(() -> deletePoi(user, credential, trackingCode, poiName)).start();
        }
    }
}
