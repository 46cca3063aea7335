package com.privonor.lockonme.activities;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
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

import app.server.CoordinateConverter;
import app.server.TargetItem;

import com.privonor.lockonme.R;
import com.privonor.lockonme.fft.AnalyzeActivity;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Objects;

public class ExternalTargetsActivity extends BaseCompassActivity {

    private final SparseArray<TargetItem> cachedTargets = new SparseArray<>();

    private WebView webView;
    private String lastMessage;
    private boolean isBusy;
    private LinearLayout containerLayout;
    private ImageView logoImage;
    private ExpandableListView targetList;
    private PoiListAdapter targetAdapter;

    private static int[] miscCodes;

    // Handles OK on the MGRS reference dialog: validates the entry and adds it as a target
    private void showMgrsEntryDialog(DialogInterface dialog, int which) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f);
        EditText mgrsRef = (EditText) ((Dialog) dialog).findViewById(R.id.MGRS_grid_ref);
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
                // The timestamp is stored at index 6 of the new entry; pattern "yyyy-M-dd" gives
                // an unpadded month, e.g. 2024-3-05 14:07:09.
                String mgrsMilli = new SimpleDateFormat("yyyy-M-dd HH:mm:ss").format(System.currentTimeMillis());
                // The conversion runs twice for lat and lon; an invalid reference throws
                // IllegalArgumentException, which the catch below turns into the conversion-error
                // alert before anything is stored.
                lat = CoordinateConverter.mgrsToLatLon(mgrsString)[0];
                lon = CoordinateConverter.mgrsToLatLon(mgrsString)[1];
                // Keyed by the normalised reference, so entering the same reference again replaces
                // the earlier entry rather than adding a second one.
                targetInfo.put(mgrsString, new String[]{String.valueOf(lat), String.valueOf(lon), "", "", "", "", mgrsMilli, "MGRStarget", "", "", "visible", "0", "", "", "", "", "0"});
                if (targetAdapter != null) {
                    // Every group is collapsed so no expanded child view refers to a row whose
                    // position may shift when the list is rebuilt.
                    for (int i = 0; i < targetAdapter.getGroupCount(); i++) {
                        targetList.collapseGroup(i);
                    }
                }
                animateSpinner(false);
                // Clearing isBusy lets the logo animation hide its container at the end of the
                // current turn instead of starting another.
                isBusy = false;
                // The follow-up work runs off the UI thread so the dialog callback returns at
                // once.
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

    private void onMovingTargetOption(TargetItem targetItem, DialogInterface dialog, int which) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f);
        // Index 0 is disengage and index 1 is share; any other index does nothing.
        if (which == 0) {
            AlertDialog.Builder removeItem = new AlertDialog.Builder(this, 2);
            removeItem.setMessage(R.string.disengage_from_target).setCancelable(true);
            removeItem.setNeutralButton(R.string.cancel, (d, w) -> cancelMgrsDialog(d, w));
            // The "yes" answer is wired to the negative button, so it is placed apart from the
            // neutral cancel.
            removeItem.setNegativeButton(R.string.yes, (d, w) -> removeTargetAndCollapse(targetItem, d, w));
            removeItem.create();
            removeItem.show();
        } else if (which == 1) {
            AlertDialog.Builder shareDetails = new AlertDialog.Builder(this, 2);
            shareDetails.setTitle(R.string.dialog_title_shareTrackingDetails).setCancelable(true).setOnCancelListener(DialogInterface::cancel);
            shareDetails.setItems(R.array.dialog_items_sharingChannels, (d, w) -> shareTargetDetailsAlt(targetItem, d, w));
            shareDetails.create();
            shareDetails.show();
        }
    }

    private static void cancelDialog3(DialogInterface dialog, int which) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f);
        dialog.cancel();
    }

    private boolean onTargetLongClick(AdapterView adapter, View view, int position, long id) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f);
        // Only group rows open a menu; returning false for child rows leaves the long press
        // unconsumed.
        if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            int gPos = ExpandableListView.getPackedPositionGroup(((ExpandableListView) adapter).getExpandableListPosition(position));
            // cachedTargets is keyed by group position, so it must match the adapter order or the
            // wrong target is shown; a missing key yields null and the next line throws.
            TargetItem targetItem = cachedTargets.get(gPos);
            // The row name decides the menu: connected target first, then fixed positions, and
            // anything else is treated as a moving target.
            if (targetItem.name.contains(getResources().getString(R.string.ConnectedTarget))) {
                AlertDialog.Builder longPressCT = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                longPressCT.setCancelable(true).setOnCancelListener(DialogInterface::cancel);
                longPressCT.setItems(R.array.dialog_long_press_connectedT, (d, w) -> showShareDetailsDialog(d, w));
                longPressCT.create();
                longPressCT.show();
            } else if (targetItem.name.contains("fixed position") || targetItem.name.contains("fixed user position")) {
                String targetName = targetItem.name;
                // Keeps the text before the en dash, dropping the single character in front of it,
                // e.g. "Camp – fixed position" becomes "Camp". A name without an en dash makes
                // indexOf return -1 and substring throw.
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
                // requireNonNull throws if the name has no targetInfo entry; a non-null index 1
                // selects the menu that includes position actions.
                if (Objects.requireNonNull(targetInfo.get(targetItem.name))[1] != null) {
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
            return false;
        }
    }

    private void showAddPoiDialog(int addActionCode, double lat, double lon, String ogcid) {
        // Take the key parts and name of the first entry whose type code is "2"
        String catNumber = "";
        String groupName = "";
        String categoryName = "";
        // Scans for the first entry whose type code at index 0 is "2"; map iteration order decides
        // which one wins if several match, and all three fields stay empty when none does.
        for (Map.Entry<String, String[]> poi : targets.entrySet()) {
            if (poi.getValue()[0].equals("2")) {
                // Keys are expected as "number/group"; a matching key without "/" makes indexOf
                // return -1 and substring(0, -1) throw.
                catNumber = poi.getKey().substring(0, poi.getKey().indexOf("/"));
                groupName = poi.getKey().substring(poi.getKey().indexOf("/") + 1);
                categoryName = poi.getValue()[1];
                break;
            }
        }

        // Load view for entering POI title and selecting POI icon
        LayoutInflater factory = LayoutInflater.from(this);
        final View poiInformation = factory.inflate(R.layout.dialog_addpoi_details, null);
        AlertDialog.Builder poiDetails = new AlertDialog.Builder(this, 2);

        // Action code 2 pre-fills the title with ogcid; other codes leave it blank.
        if (addActionCode == 2) {
            EditText names = poiInformation.findViewById(R.id.POI_editTitle);
            names.setText(ogcid);
        }

        final ImageView selected_icon = poiInformation.findViewById(R.id.POI_icon_selected);
        final Button changePoiIcon = poiInformation.findViewById(R.id.button_changePOIicon);
        // Throws if miscCodes is still null or empty, since it is static and not assigned here.
        lastMessage = Integer.toString(miscCodes[0]);
        changePoiIcon.setOnClickListener((v) -> showPoiIconPicker(selected_icon, v));
        // Not cancelable, so the dialog closes only through its cancel or create buttons.
        poiDetails.setCancelable(false).setTitle(R.string.dialog_addPOI_details_title).setView(poiInformation);
        poiDetails.setNeutralButton(R.string.cancel, ExternalTargetsActivity::cancelAndClose);
        String finalCatNumber = catNumber;
        String finalGroupName = groupName;
        String finalCategoryName = categoryName;
        // Effectively final copies are needed because the loop variables are reassigned and cannot
        // be captured by the lambda.
        poiDetails.setNegativeButton(R.string.create, (d, w) -> savePoi(finalCatNumber, finalGroupName, finalCategoryName, lat, lon, d, w));
        poiDetails.show();
    }

    private static void noOpCancel(DialogInterface dialog) {
    }

    private void startLogoRotation(int finalDegrees) {
        // Resetting to 0 makes each turn run from the start, so every cycle covers the full angle
        // over 4350 ms.
        logoImage.setRotation(0.0f);
        logoImage.animate().rotation(finalDegrees).setDuration(4350).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                containerLayout.setVisibility(View.VISIBLE);
            }

            // Keep rotating while busy, otherwise hide the container
            @Override
            public void onAnimationEnd(Animator animation) {
                // The restart calls animate() on the same view, whose property animator keeps the
                // listener set above, so this end callback fires again and the loop continues
                // until isBusy is false.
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

    private void showNewTargetListDialog(Dialog target) {
        LayoutInflater factory = (LayoutInflater) (ExternalTargetsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        final View targetListTitle = factory.inflate(R.layout.dialog_enter_new_tracking_list, null);
        AlertDialog.Builder addTargetList = new AlertDialog.Builder(ExternalTargetsActivity.this, 2);
        addTargetList.setCancelable(false).setTitle(R.string.dialog_save_new_target_list_title).setView(targetListTitle);
        addTargetList.setNegativeButton(R.string.ok, (d, w) -> saveTargetList(target, d, w));
        addTargetList.setNeutralButton(R.string.cancel, ExternalTargetsActivity::cancelDialog6);
        addTargetList.create();
        addTargetList.show();
    }

    private void onAddTargetOption(DialogInterface dialog, int which) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f);
        if (which == 0) {
            // With no network, only an explanatory alert is shown and no target dialog opens.
            if (isNetworkDown(this)) {
                AlertDialog.Builder noInternet = new AlertDialog.Builder(this, 2);
                noInternet.setTitle(R.string.no_internet).setIcon(android.R.drawable.ic_dialog_alert).setMessage(Html.fromHtml(getResources().getString(R.string.pb_no_internet_no_target))).setCancelable(false);
                noInternet.setNeutralButton(R.string.close, (d, w) -> cancelPositionDialog(d, w));
                noInternet.create();
                noInternet.show();
            } else {
                LayoutInflater factory = (LayoutInflater) (ExternalTargetsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                final View addTarget = factory.inflate(R.layout.dialog_adding_target, null);
                AlertDialog.Builder addTargetByID = new AlertDialog.Builder(this, 2);
                addTargetByID.setTitle(R.string.dialog_title_acq_target_server).setCancelable(false).setView(addTarget);
                CheckBox checkbox = addTarget.findViewById(R.id.checkbox_prefill_target_details);
                // When the preference is on, the saved ID and tracking code fill the fields and
                // the box starts checked; missing values fall back to empty text.
                if (prefs.getBoolean("PREFILL_PREFERRED_TARGET", false)) {
                    EditText targetID = addTarget.findViewById(R.id.editTargetID);
                    EditText trackingCode = addTarget.findViewById(R.id.editTargetTrackingCode);
                    targetID.setText(prefs.getString("PREFERRED_TARGET_ID", ""));
                    trackingCode.setText(prefs.getString("PREFERRED_TARGET_TRACKING_CODE", ""));
                    checkbox.setChecked(true);
                }
                // OK sits on the negative button and Cancel on the positive one, matching the
                // other dialogs here where the confirming action uses the negative slot.
                addTargetByID.setNegativeButton(R.string.ok, (d, w) -> connectTarget(d, w));
                addTargetByID.setPositiveButton(R.string.cancel, (d, w) -> cancelTargetDialog(d, w));
                addTargetByID.setOnCancelListener(ExternalTargetsActivity::ignoreDialog);
                addTargetByID.show();
            }
        } else if (which == 1) {
            showPublicTargets();
        } else if (which == 2) {
            LayoutInflater factory = (LayoutInflater) (ExternalTargetsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            final View latLonInformation = factory.inflate(R.layout.dialog_input_latlon, null);
            AlertDialog.Builder latLonDetails = new AlertDialog.Builder(this, 2);
            latLonDetails.setTitle(R.string.dialog_fixedpos_latlon).setCancelable(false).setView(latLonInformation);
            latLonDetails.setNegativeButton(R.string.ok, (d, w) -> saveLatLonPosition(d, w));
            latLonDetails.setNeutralButton(R.string.cancel, ExternalTargetsActivity::cancelDialog2);
            latLonDetails.setOnCancelListener(ExternalTargetsActivity::doNothing);
            latLonDetails.show();
        } else if (which == 3) {
            LayoutInflater factory = (LayoutInflater) (ExternalTargetsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            final View mgrsInformation = factory.inflate(R.layout.dialog_input_mgrs_reference, null);
            AlertDialog.Builder mgrsDetails = new AlertDialog.Builder(this, 2);
            mgrsDetails.setTitle(R.string.dialog_fixedpos_mgrs).setCancelable(false).setView(mgrsInformation);
            mgrsDetails.setNegativeButton(R.string.ok, (d, w) -> showMgrsEntryDialog(d, w));
            mgrsDetails.setNeutralButton(R.string.cancel, ExternalTargetsActivity::cancelDialog3);
            mgrsDetails.setOnCancelListener(ExternalTargetsActivity::noOpCancel);
            mgrsDetails.show();
        } else if (which == 4) {
            // Opens the analyzer with fixed arguments and finishes this activity, so back
            // navigation does not return here.
            AnalyzeActivity.launch(2, 1, 0.0, 0.0, "", "", this);
            ExternalTargetsActivity.this.finish();
        }
    }

}
