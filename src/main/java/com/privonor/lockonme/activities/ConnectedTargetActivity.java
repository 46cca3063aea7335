/*
 * Connects the device to one target on the server, identified by an ID, a tracking code and a
 * password, then broadcasts the device's position, shares the target's details and lists its
 * points of interest. The shared targets map flags the connected entry with "2" in value[0] under
 * the key "id/code". In targetInfo, records with "userPOI" in value[7] are points of interest.
 * onCreate binds the views and builds a StatusPoller; onResume loads sounds, attaches listeners
 * and starts the poller on a new thread; onPause clears resumed so the poller's loop ends. Server
 * calls run in retry loops on worker threads and hand their results to the UI thread through
 * runOnUiThread.
 */
package com.privonor.lockonme.activities;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;

import app.server.CoordinateConverter;
import app.server.ImageLoadTask;
import app.server.ServerResponse;
import app.server.TargetItem;
import app.server.TargetServerClient;

import com.privonor.lockonme.R;
import com.privonor.lockonme.fft.AnalyzeActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.core.content.ContextCompat;

/**
 * Activity whose fields mirror the connection state that StatusPoller reads from the shared
 * targets map every three seconds. Most dialog buttons call methods of this class through lambdas
 * that capture the record or input fields they act on.
 */
public class ConnectedTargetActivity extends BaseActivity {

    /**
     * broadcastIntervalValues[] and broadcastIntervalLabels[] must be kept parallel
     */
    private static final String[] broadcastIntervalLabels = {"1 H", "45 MIN", "30 MIN", "20 MIN", "15 MIN", "10 MIN", "5 MIN", "1 MIN", "30 SEC", "10 SEC", "3 SEC"};
    /**
     * Millisecond values that match the labels by index: index 0 is 3600000 ms, one hour, and
     * index 7 is 60000 ms, one minute. showBroadcastIntervalDialog stores
     * broadcastIntervalValues[which] and shows broadcastIntervalLabels[which]. Adding an entry
     * means editing both arrays and also the switch that maps a stored value back to its index.
     */
    private static final int[]    broadcastIntervalValues= {3600000, 2700000, 1800000, 1200000, 900000, 600000, 300000, 60000, 30000, 10000, 3000};

    /**
     * Sound IDs returned by soundPool.load in onResume. They are static so the static dialog
     * handlers below can play them.
     */
    private static int stoneButtonSound;
    private static int rolloverSound;
    private static int buttonClickSound;
    private static int bubbleButtonSound;
    private static int snapSound;
    /**
     * Volume ratios read from dimension resources in onResume; snapVolume is filled from the same
     * resource as bubbleButtonVolume.
     */
    private  static float buttonVolume;
    private static float errorDialogVolume;
    private static float bubbleButtonVolume;
    private static float snapVolume;

    /**
     * This builder is kept per activity, so a finished screen is not held by it.
     */
    private AlertDialog.Builder shareDialog;
    /**
     * Set in onResume and cleared in onPause. StatusPoller loops only while it is true and tests
     * it once per pass, so the loop can run on for up to one three-second wait after a pause.
     */
    private static boolean resumed;
    private ToggleButton broadcastToggle;
    private Button shareButton;
    private Button connectButton;
    private TextView transmissionStatus;
    private TextView targetIdText;
    private TextView trackingCodeText;
    private TextView broadcastIntervalText;
    private TextView noPoiAssignedLabel;
    private CheckBox connectStartupBox;
    private CheckBox broadcastOnceBox;
    private ImageView posBroadcastImage;
    private ImageView systemImage;
    private LinearLayout refreshLayout;
    private ImageView refreshImage;
    /**
     * While true, animateRefresh starts another turn of the refresh icon each time one ends. It is
     * set before server work begins and cleared when the result is handled.
     */
    private boolean connecting;
    private ExpandableListView poiListView;
    private PoiListAdapter poiAdapter;
    /**
     * Built in onCreate; every onResume starts a new Thread on this same instance.
     */
    private static Runnable pollingTask;
    /**
     * Empty while no target is connected. The key "id/code" built from this field and the next one
     * finds the connected entry in targets, and "id/code/label" finds a point-of-interest record
     * in targetInfo.
     */
    private String connectedTargetId = "";
    String connectedTrackingCode = "";

    /**
     * Makes the layout adjustment in onWindowFocusChanged run on the first focus change only.
     */
    private boolean windowLayoutDone = false;
    /**
     * Reused by every rebuildTargetList call: it is cleared and refilled in place, and the adapter
     * holds this same instance.
     */
    private final SparseArray<TargetItem> targetGroups = new SparseArray<>();
    /**
     * Attached to the system icon while a target is connected and removed when none is, so the
     * icon opens the target system dialog only in the connected state.
     */
    private final View.OnClickListener systemClickListener;

    /**
     * Adapter for the point-of-interest list. Each group is a TargetItem, and each child is a
     * String[] row built in rebuildTargetList. Indexes 0 to 8 hold the label, distance text,
     * bearing text, lat/lon text, grid text, visibility, note, image URL and link URL. The row
     * handlers for notes, links, images, removal and sharing also live here and reach the
     * activity's fields directly.
     */
    private class PoiListAdapter extends BaseExpandableListAdapter {

        private SparseArray<TargetItem> groups;
        private final LayoutInflater inflater;

        /**
         * The inflater is fetched once and used for every row.
         */
        private PoiListAdapter(SparseArray<TargetItem> groups) {
            this.groups = groups;
            inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }

        /**
         * Swaps the group source; rebuildTargetList calls notifyDataSetChanged right after it.
         */
        private void setGroups(SparseArray<TargetItem> groups) {
            this.groups = groups;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns the String[] row that getChildView casts back.
            return groups.get(groupPosition).children.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Every ID is 0, which goes with hasStableIds returning false.
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            // The listeners below capture this same array, so edits made through them change the
            // row the list holds.
            final String[] poi = (String[]) getChild(groupPosition, childPosition);

            // A new row is inflated on every call and convertView is not reused. The icons start
            // at the layout's alpha and only some are raised to 1 below. A recycled row could
            // therefore carry a raised icon and its listener into a row with no note, link or
            // image.
            convertView = inflater.inflate(R.layout.listrow_groupchild, null);

            TextView children_titleLine = convertView.findViewById(R.id.children_titleLine);
            children_titleLine.setText(poi[0]);
            TextView children_lineb = convertView.findViewById(R.id.children_lineb);
            // Distance and bearing share one line, joined by an en dash.
            children_lineb.setText((poi[1] + " – " + poi[2]));
            TextView children_linec = convertView.findViewById(R.id.children_linec);
            children_linec.setText(poi[3]);
            TextView children_lined = convertView.findViewById(R.id.children_lined);
            children_lined.setText(poi[4]);
            ImageView removePoi = convertView.findViewById(R.id.imageView_removePOI);
            CheckBox visibleCheckbox = convertView.findViewById(R.id.children_checkBox_visibleOnMap);

            // poi[5] holds the POI's visibility on the map
            visibleCheckbox.setChecked(poi[5].equals("visible"));
            // setPoiVisible reads the checkbox after the click has toggled it, so the new state is
            // what gets stored.
            visibleCheckbox.setOnClickListener(view -> setPoiVisible(poi, view));

            ImageView poiRemarkIcon = convertView.findViewById(R.id.imageView_POInote);
            // An empty note leaves the icon dim and without a click listener. The same holds below
            // for the link at index 8 and the image at index 7.
            if (!poi[6].equals("")) {
                poiRemarkIcon.setAlpha(1f);
                poiRemarkIcon.setOnClickListener(view -> showPoiNote(poi, view));
            }

            ImageView poiUrlIcon = convertView.findViewById(R.id.imageView_POIurl);
            if (!poi[8].equals("")) {
                poiUrlIcon.setAlpha(1f);
                poiUrlIcon.setOnClickListener(view -> showPoiUrlDialog(poi, view));
            }

            ImageView poiImgIcon = convertView.findViewById(R.id.imageView_POIimg);
            if (!poi[7].equals("")) {
                poiImgIcon.setAlpha(1f);
                poiImgIcon.setOnClickListener(view -> showPoiImage(poi, view));
            }

            ImageView poiTypeIcon = convertView.findViewById(R.id.imageView_POItype);
            poiTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.map_marker_blue_dot2));

            // Removal goes through showRemovePoiDialog, which asks for confirmation before any
            // server call.
            removePoi.setOnClickListener(view -> showRemovePoiDialog(poi, view));
            removePoi.setVisibility(View.VISIBLE);

            // A long press opens the row menu; onPoiLongPress returns true so the press counts as
            // handled.
            convertView.setOnLongClickListener(view -> onPoiLongPress(poi, view));

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // rebuildTargetList appends groups from key 0 upward, so a list position also serves
            // as the SparseArray key here and in getGroup.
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

        @SuppressLint({"InflateParams", "SetTextI18n"})
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            // Inflated fresh on every call, like the child rows; the border drawable follows the
            // expanded state.
            convertView = inflater.inflate(R.layout.listrow_group_connectedtarget, null);

            RelativeLayout listrow_group_connectedtarget = convertView.findViewById(R.id.listrow_group_connectedtarget_rl);
            listrow_group_connectedtarget.setBackground(getResources().getDrawable(isExpanded ? R.drawable.border_conn_target_group_expanded : R.drawable.border_conn_target_group_contracted));

            View view = convertView.findViewById( R.id.explist_indicator );
            // The expander arrow is made invisible for a group with no points of interest, and its
            // space stays in the layout.
            if(getChildrenCount(groupPosition) == 0) {
                view.setVisibility( View.INVISIBLE );
            } else {
                view.setVisibility( View.VISIBLE );
                ((ImageView) view).setImageResource(isExpanded ? R.drawable.expander_ic_maximized_small : R.drawable.expander_ic_minimized_small);
            }

            TargetItem group = (TargetItem) getGroup(groupPosition);

            TextView pointOfInterestTotalCount = convertView.findViewById(R.id.group_title);

            pointOfInterestTotalCount.setCompoundDrawablePadding( 15 );
            Drawable compoundLOMLogo = getResources().getDrawable(R.drawable.map_userlocation_1);
            // setCompoundDrawables draws a drawable at the bounds it already has, so they are set
            // first, to the size toPx gives for 25 on each side.
            compoundLOMLogo.setBounds(0,0,toPx(25),toPx(25));
            pointOfInterestTotalCount.setCompoundDrawables(compoundLOMLogo,null,null,null);

            // Counts of 0 and 1 use the singular: 0 shows "title – 0 Point Of Interest" and 3
            // shows "title – 3 Points Of Interest".
            if(getChildrenCount(groupPosition) < 2){
                pointOfInterestTotalCount.setText(group.title + " – " + getChildrenCount(groupPosition) + " Point Of Interest");
            } else {
                pointOfInterestTotalCount.setText(group.title + " – " + getChildrenCount(groupPosition) + " Points Of Interest");
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows are not selectable; their own click and long-press listeners handle input.
            return false;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
            // Each expand or collapse plays the snap sound and resizes the list. fitListViewHeight
            // sets the list's height to the sum of the rows its adapter reports, and that sum
            // changes as children are shown or hidden.
            soundPool.play(snapSound, snapVolume, snapVolume, 1, 0, 1);
            fitListViewHeight(poiListView);
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
            soundPool.play(snapSound, snapVolume, snapVolume, 1, 0, 1);
            fitListViewHeight(poiListView);
        }

        /**
         * @param currentPoi is String[] reference of poi record.
         */
        private void setPoiVisible(String[] currentPoi, View view) {
            // Writes the choice both to the targetInfo record at index 10 and to the row at index
            // 5. rebuildTargetList copies index 10 into index 5, so the record keeps the choice
            // across rebuilds. requireNonNull throws if no record matches the key.
            soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
            String targetIdAndTrackingCode = connectedTargetId + "/" + connectedTrackingCode;
            String poiID = targetIdAndTrackingCode + "/" + currentPoi[0];
            if(((CheckBox)view).isChecked()) {
                Objects.requireNonNull(targetInfo.get(poiID))[10] = "visible";
                currentPoi[5] = "visible";
            } else {
                Objects.requireNonNull(targetInfo.get(poiID))[10] = "invisible";
                currentPoi[5] = "invisible";
            }
        }

        /**
         * Static because it uses only static members; the note dialog's Close button uses it.
         */
        private static void cancelPoiDialog(DialogInterface di, int id) {
            soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
            di.cancel();
        }

        /**
         * Any exception from the rebuild is dropped, so the removal toast still appears.
         */
        private void refreshPoiListAfterRemove () {
            try {
                rebuildTargetList();
            } catch (Exception ignored) {
            }
            postToast(getResources().getString(R.string.toast_POIremoved));
        }

        /**
         * Runs on a worker thread: waits 200 ms, then rebuilds on the UI thread.
         */
        private void removePoiDelayed () {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            runOnUiThread(this::refreshPoiListAfterRemove);
        }

        /**
         * Only result 2 removes the local record; any other result shows the server-connection
         * dialog and keeps it. Both paths stop the spinner and clear connecting.
         */
        private void handlePoiRemoveResult(int serverResponse, String poiUserId, String poiTrackingCode, String poiId) {
            if (serverResponse != 2) {
                showDialogOnUi(Html.fromHtml(getResources().getString(R.string.pb_server_connection)), ConnectedTargetActivity.this);
            } else {
                String targetIdAndTrackingCode = poiUserId + "/" + poiTrackingCode;
                String poiKey = targetIdAndTrackingCode + "/" + poiId;
                targetInfo.remove(poiKey);
                new Thread(this::removePoiDelayed).start();
            }
            setRefreshAnimating(false);
            connecting = false;
        }

        /**
         * Calls the server up to 10 times. A result of -10 or above ends the loop; anything lower
         * waits 400 ms and tries again. A server that keeps answering -20 costs ten calls and
         * about 4 s of sleep before -20 is passed on. The -50 start value is always overwritten,
         * because the loop body runs at least once.
         */
        private void runPoiRemove(final String userId, final String password, final String trackingCode, final String markerLabel) {
            int rv = -50;
            for (int i = 0; i < 10; i++) {
                rv = TargetServerClient.removePoi(userId, password, trackingCode, markerLabel);
                if (rv >= -10) {
                    break;
                } else {
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            final int result = rv;
            connecting = false;
            runOnUiThread(() -> handlePoiRemoveResult(result, userId, trackingCode, markerLabel));
        }

        private void startPoiRemove(String selectedUserId, String selectedPassword, String selectedTrackingCode,
                                    String markerLabel, DialogInterface dia, int id) {
            // Runs the removal on a new thread; the dialog and button arguments are not used.
            new Thread(() -> runPoiRemove(selectedUserId, selectedPassword, selectedTrackingCode, markerLabel)).start();
        }


        /**
         * @param currentPoi is String[] reference of poi record.
         */
        private void showRemovePoiDialog(String[] currentPoi, View view) {
            // Finds the connected entry, splits its key at the first "/" into target ID and
            // tracking code, and takes the password from value[1]. With no such entry all three
            // values stay empty.
            soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
            String selectedTrackingCode = "";
            String selectedUserId = "";
            String selectedPassword = "";
            for(Map.Entry<String, String[]> entry : targets.entrySet()) { // "2" marks the connected target
                if(entry.getValue()[0].equals("2")){
                    selectedUserId = entry.getKey().substring(0, entry.getKey().indexOf("/"));
                    // Everything after the first "/" is the tracking code, so a key "abc/x/y"
                    // gives ID "abc" and code "x/y".
                    selectedTrackingCode = entry.getKey().substring(entry.getKey().indexOf("/") + 1);
                    selectedPassword = entry.getValue()[1];
                    break;
                }
            }
            final String markerLabel = currentPoi[0];
            final String userId = selectedUserId;
            final String password = selectedPassword;
            final String trackingCode = selectedTrackingCode;
            final AlertDialog.Builder builder =
                    new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
            // htmlEncode escapes the label, ID and code before Html.fromHtml, so a label holding
            // "<b>" shows as text instead of turning bold.
            builder.setMessage(Html.fromHtml(
                    getResources().getString(R.string.dialog_message_removePOI_part1) + " <b><i> " + TextUtils.htmlEncode(markerLabel) + " </i></b> " +
                            getResources().getString(R.string.dialog_message_removePOI_part2) +
                            "<b>" + TextUtils.htmlEncode(userId) + " </b>" + "/<b> " + TextUtils.htmlEncode(trackingCode) + "</b>)?"))
                    .setCancelable(true)
                    .setNeutralButton(R.string.cancel, ConnectedTargetActivity.PoiListAdapter::cancelPoiDeletion)
                    .setNegativeButton(R.string.Remove, (dialog, id) -> startPoiRemove(userId, password, trackingCode, markerLabel, dialog, id));

            builder.create();
            // Showing a dialog for a finishing or destroyed activity fails on its window token.
            // The dialog is therefore shown only while the activity lives; the same check guards
            // most dialogs in this class.
            if (!isFinishing() && !isDestroyed()) {
                builder.show();
            }
        }

        /**
         * Unlike cancelPoiDialog, it plays no sound.
         */
        private static void cancelPoiDeletion(DialogInterface dia, int id) {
            dia.cancel();
        }

        /**
         * Twin of refreshPoiListAfterRemove for the path started from the long-press menu.
         * Exceptions from the rebuild are dropped, so the toast still shows.
         */
        private void refreshPoiListAfterDelete () {
            try {
                rebuildTargetList();
            } catch (Exception ignored) {
            }
            postToast(getResources().getString(R.string.toast_POIremoved));
        }

        /**
         * Waits 200 ms on a worker thread before rebuilding on the UI thread.
         */
        private void deletePoiDelayed () {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            runOnUiThread(this::refreshPoiListAfterDelete);
        }

        /**
         * Result 2 drops the record keyed "id/code/label" and schedules a rebuild; any other
         * result shows the server-connection dialog. The spinner and connecting flag that
         * startPoiDelete set are cleared on both paths.
         */
        private void handlePoiDeleteResult(int res, String userId, String trackingCode, String markerLabel) {
            if (res != 2) {
                showDialogOnUi(Html.fromHtml(getResources().getString(R.string.pb_server_connection)), ConnectedTargetActivity.this);
            } else {
                final String targetIdAndTrackingCode = userId + "/" + trackingCode;
                final String currentUserPoiId = targetIdAndTrackingCode + "/" + markerLabel;
                targetInfo.remove(currentUserPoiId);            // removes this very POI
                new Thread(this::deletePoiDelayed).start();
            }
            setRefreshAnimating(false);
            connecting = false;
        }

        /**
         * @param currentPoi is String[] reference of poi record.
         */
        private void showPoiNote(String[] currentPoi, View view) {
            // The note is passed to Html.fromHtml as it is, so its markup is applied in the
            // dialog.
            soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
            String description = getResources().getString(R.string.POInoteDialogTitle);
            final AlertDialog.Builder poiDialogBuilder = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
            poiDialogBuilder.setTitle(description).setMessage(Html.fromHtml(currentPoi[6]))
                    .setCancelable(true)
                    .setNeutralButton(getResources().getString(R.string.close), ConnectedTargetActivity.PoiListAdapter::cancelPoiDialog);
            AlertDialog poiInfoDialog = poiDialogBuilder.create();
            if (!isFinishing() && !isDestroyed()) {
                poiInfoDialog.show();
            }
        }

        /**
         * Same ten-try loop and server method as runPoiRemove. connecting is cleared here and
         * again in handlePoiDeleteResult.
         */
        private void runPoiDelete(final String selectedUserId, final String selectedPassword, final String selectedTrackingCode, final String markerLabel) {
            int rv = -50;
            for (int i = 0; i < 10; i++) {
                rv = TargetServerClient.removePoi(selectedUserId, selectedPassword, selectedTrackingCode, markerLabel);
                if (rv >= -10) {
                    break;
                } else {
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            final int result = rv;
            connecting = false;
            runOnUiThread(()-> handlePoiDeleteResult(result, selectedUserId, selectedTrackingCode, markerLabel));
        }

        private void startPoiDelete(String selectedUserId, String selectedPassword, String  selectedTrackingCode,
                                    String markerLabel, DialogInterface dialog, int which) {
            // The spinner and the flag are set before the thread starts, so the icon keeps turning
            // until handlePoiDeleteResult clears them.
            setRefreshAnimating(true);
            connecting = true;
            new Thread(()->runPoiDelete(selectedUserId, selectedPassword, selectedTrackingCode, markerLabel)).start();
        }

        /**
         * @param markerLabel is the label of the POI to share.
         */
        private void sharePoi(String markerLabel, DialogInterface dialog, int itemId) {
            // Finds the point-of-interest record keyed "id/code/label" and takes latitude from
            // value[0], longitude from value[1] and the shown label from value[9]. Both
            // coordinates are parsed right after the search, so a matching record must exist.
            soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
            final String targetIdAndTrackingCode = connectedTargetId + "/" + connectedTrackingCode;
            final String userPoiId = targetIdAndTrackingCode + "/" + markerLabel;
            String latitude = "";
            String longitude = "";
            String encodedMarkerLabel = "";
            for(Map.Entry<String, String[]> entry : targetInfo.entrySet()) {
                if ((entry.getValue()[7]).equals("userPOI")) {
                    if (entry.getKey().equals(userPoiId)) {
                        latitude = entry.getValue()[0];
                        longitude = entry.getValue()[1];
                        try {
                            // URLEncoder turns a space into "+", which is then replaced with
                            // "%20": "my spot" becomes "my%20spot". If UTF-8 encoding fails, the
                            // label "marker" is used.
                            encodedMarkerLabel = URLEncoder.encode(entry.getValue()[9], "UTF-8").replace("+", "%20");
                        } catch (UnsupportedEncodingException uee) {
                            postToast(getResources().getString(R.string.encoding_error));
                            encodedMarkerLabel = "marker";
                        }
                        break;
                    }
                }
            }
            // Grid forms of the same point, used in the email and text bodies.
            final String mgrsCoord = CoordinateConverter.toMgrs(Double.parseDouble(latitude), Double.parseDouble(longitude));
            final String utmCoord = CoordinateConverter.toUtm(Double.parseDouble(latitude), Double.parseDouble(longitude));
            // itemId is the position in R.array.dialog_items_shareChan_fixedP. 0 builds a short
            // message for shareBySms, 1 an email, and 2 a plain-text send to one fixed app
            // package. Any other value opens AnalyzeActivity with the coordinates and closes this
            // screen.
            if (itemId == 0) {
                // The link carries the point as "?fp=lat/lon/label", for example
                // "?fp=12.5/-3.25/my%20spot".
                String sharingMessage = "* LockOnMe * Fixed position:\n" + getResources().getString(R.string.webappCoreURL) + "?fp=" + latitude + "/" + longitude + "/" + encodedMarkerLabel;
                shareBySms(sharingMessage);
            } else if (itemId == 1)
            {
                Intent email = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a bare "mailto:" URI limits the choice to apps that handle
                // email.
                email.setData(Uri.parse("mailto:"));
                email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.sendingFixedPosition_email_subject));
                // The HTML body is converted to a Spanned, so &nbsp; and <br/> render in mail apps
                // that accept styled text.
                email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getResources().getString(R.string.sendingFixedPosition_email_body1) + "&nbsp; " + latitude + "," + longitude
                        + getResources().getString(R.string.sendingFixedPosition_email_body2) + "&nbsp; " + utmCoord +
                        getResources().getString(R.string.sendingFixedPosition_email_body3) + "&nbsp; " + mgrsCoord +
                        "<br/><br/>--<br/><br/>" + getResources().getString(R.string.sendingFixedPosition_email_body5) + " "
                        + getResources().getString(R.string.webappCoreURL) + "?fp=(" + latitude + "/" + longitude + "/" + encodedMarkerLabel
                        + ")<br/><br/>" + getResources().getString(R.string.sendingFixedPosition_email_body4) + latitude + "," + longitude + getResources().getString(R.string.email_footer)));
                // If no activity can take the intent, a toast reports that no email app is
                // available.
                try {
                    startActivity(Intent.createChooser(email, getResources().getString(R.string.choose_email_app)));
                } catch (ActivityNotFoundException ex) {
                    postToast(getResources().getString(R.string.no_email_app));
                }
            } else if (itemId == 2) {
                String sharedText = "* LockOnMe * Fixed position:\n\n"
                        + "Lat,Lon:  " + latitude + "," + longitude + "\nUTM:  " + utmCoord + "\nMGRS:  " + mgrsCoord +
                        "\n--\n" + getResources().getString(R.string.sendingFixedPosition_email_body5) + " "
                        + getResources().getString(R.string.webappCoreURL) + "?fp=(" + latitude + "/" + longitude
                        + "/" + encodedMarkerLabel + ")" + "\n--\n" + getResources().getString(R.string.sendingFixedPosition_email_body4)
                        + latitude + "," + longitude;
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                    intent.setType("text/plain");
                    // setPackage sends the text to that one app. If the app is not installed,
                    // startActivity throws ActivityNotFoundException and a toast follows.
                    intent.setPackage("com.whatsapp");
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    postToast(getResources().getString(R.string.no_whatsapp));
                    return;
                }
            } else {
                // Passes the parsed coordinates with empty strings for ID and code; finish() then
                // closes this screen.
                AnalyzeActivity.launch(1, 1,
                        Double.parseDouble(latitude), Double.parseDouble(longitude), "", "",
                        ConnectedTargetActivity.this);
                finish();
            }
        }

        /**
         * @param poi is String[] reference of poi record.
         */
        private void onPoiMenuSelected(String[] poi, DialogInterface dialog, int itemId) {
            // Item 0 shows the removal confirmation, whose Remove button runs the animated delete
            // path. Item 1 opens the share-channel list. Other items do nothing.
            soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
            String markerLabel = poi[0];
            if (itemId == 0) {
                String selectedTrackingCode = "";
                String selectedUserId = "";
                String selectedPassword = "";
                for(Map.Entry<String, String[]> entry : targets.entrySet()) { // "2" marks the connected target
                    if(entry.getValue()[0].equals("2")){
                        selectedUserId = entry.getKey().substring(0, entry.getKey().indexOf("/"));
                        selectedTrackingCode = entry.getKey().substring(entry.getKey().indexOf("/") + 1);
                        selectedPassword = entry.getValue()[1];
                        break;
                    }
                }
                final String userId = selectedUserId;
                final String password = selectedPassword;
                final String trackingCode = selectedTrackingCode;
                final AlertDialog.Builder builder =
                        new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
                // Same escaped confirmation text as in showRemovePoiDialog.
                builder.setMessage(Html.fromHtml(
                        getResources().getString(R.string.dialog_message_removePOI_part1) + " <b><i> " + TextUtils.htmlEncode(markerLabel) + " </i></b> " +
                                getResources().getString(R.string.dialog_message_removePOI_part2) +
                                "<b>" + TextUtils.htmlEncode(userId) + " </b>" + "/<b> " + TextUtils.htmlEncode(trackingCode) + "</b>)?"))
                        .setCancelable(true)
                        .setNeutralButton(R.string.cancel, ConnectedTargetActivity.PoiListAdapter::cancelPoiDeletion)
                        .setNegativeButton(R.string.Remove, (dia, id) -> startPoiDelete(userId, password, trackingCode, markerLabel, dia, id));
                builder.create();
                if (!isFinishing() && !isDestroyed()) {
                    builder.show();
                }
            } else if (itemId == 1) { // share
                // Each channel chosen calls sharePoi with this row's label.
                AlertDialog.Builder shareMenuDialog = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
                shareMenuDialog.setTitle(R.string.dialog_title_shareFixedPosition)
                        .setCancelable(true)
                        .setOnCancelListener(DialogInterface::cancel)
                        .setItems(R.array.dialog_items_shareChan_fixedP, (channelDialog, channel) -> sharePoi(markerLabel, channelDialog, channel));
                shareMenuDialog.create();
                if (!isFinishing() && !isDestroyed()) {
                    shareMenuDialog.show();
                }
            }
        }

        /**
         * @param poi is String[] reference of poi record.
         */
        private boolean onPoiLongPress(String[] poi, View view) {
            // Uses R.style.AlertDialogTheme instead of the Holo dark theme of the other dialogs.
            // Returning true tells the view the long press was handled.
            soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
            final AlertDialog.Builder alertPoiMenuDialog = new AlertDialog.Builder(ConnectedTargetActivity.this, R.style.AlertDialogTheme);
            alertPoiMenuDialog.setCancelable(true)
                    .setOnCancelListener(DialogInterface::cancel)
                    .setItems(R.array.dialog_long_press_connectedTPOI, (dialog, itemId) -> onPoiMenuSelected(poi, dialog, itemId));
            alertPoiMenuDialog.create();
            if (!isFinishing() && !isDestroyed()) {
                alertPoiMenuDialog.show();
            }
            return true;
        }

        /**
         * @param currentPoi is String[] reference of poi record.
         */
        private void showPoiUrlDialog(String[] currentPoi, View view) {
            // Reuses the welcome-message layout, hides its checkbox and puts the link into its
            // text view. The dialog is not cancelable, so back and outside touches leave it open;
            // Close cancels it.
            soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
            LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            final View layout = inflater.inflate(R.layout.dialog_welcome_message, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
            builder.setTitle(R.string.POIurlDialogTitle).setCancelable(false).setView(layout).setNeutralButton(R.string.close, ConnectedTargetActivity.PoiListAdapter::closePoiUrlDialog);
            // The URL is escaped before it is placed in both the href and the link text, so a
            // quote in it stays part of the href value.
            String poiUrl = TextUtils.htmlEncode(currentPoi[8]);
            Spanned urlSpanned = Html.fromHtml("<br><br><a href='" + poiUrl + "'>" + poiUrl + "</a><br><br>");
            SpannableString ssUrl =  new SpannableString(urlSpanned);
            // One colour span covers the whole text, the link included.
            ssUrl.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.LOMblue)), 0, urlSpanned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView)layout.findViewById(R.id.welcome_dialog_text)).setText(ssUrl);
            (layout.findViewById(R.id.checkbox_welcome)).setVisibility(View.GONE);
            // LinkMovementMethod, set right after show, makes the anchor respond to taps.
            builder.show();
            ((TextView)layout.findViewById(R.id.welcome_dialog_text)).setMovementMethod(LinkMovementMethod.getInstance());
        }

        private static void closePoiUrlDialog(DialogInterface dialog, int id) {
            soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
            dialog.cancel();
        }

        /**
         * @param currentPoi is String[] reference of poi record.
         */
        private void showPoiImage(String[] currentPoi, View view) {
            // Opens a dialog with a spinning loader while ImageLoadTask fetches the image at index
            // 7 into the full-size view. A worker checks after 3 s and swaps in a WebView if the
            // view still has no height.
            soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
            LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            final View layout = inflater.inflate(R.layout.dialog_poi_img, null);
            final AlertDialog.Builder builder = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
            builder.setCancelable(true).setView(layout)
                    .setNeutralButton(getResources().getString(R.string.close),
                            ConnectedTargetActivity.PoiListAdapter::closePoiImageDialog);
            ImageView poiLoadingImg = layout.findViewById(R.id.imageView_dialog_poi_img_loader);
            // Spinning loader shown while the full size image loads.
            final RotateAnimation ra = new RotateAnimation(0, 2160, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // 2160 degrees over 5400 ms is six turns at 400 degrees per second, repeated without
            // end.
            ra.setDuration(5400);
            ra.setRepeatCount(Animation.INFINITE);
            poiLoadingImg.startAnimation(ra);
            // Loads the full size image; falls back to a WebView if it is still empty after 3 seconds.
            ImageView poiFullImg = layout.findViewById(R.id.imageView_POIimgFULL);
            // The fallback thread starts at the same moment as the load, not after it, so its 3 s
            // count runs from here.
            new ImageLoadTask(poiFullImg).execute(currentPoi[7]);
            new Thread(() -> loadPoiImageDelayed(poiFullImg, layout, currentPoi)).start();

            AlertDialog poiImgDialog = builder.create();
            if (!isFinishing() && !isDestroyed()) {
                poiImgDialog.show();
            }
        }

        private static void closePoiImageDialog(DialogInterface dialog, int id) {
            soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
            dialog.cancel();
        }

        /**
         * Sleeps 3000 ms on its own thread, then reads the image view's height. A height of 0 is
         * taken to mean no image has been laid out, and the swap to the WebView is posted to the
         * UI thread.
         */
        private void loadPoiImageDelayed (ImageView fullImg, View subLayout, String[] currentPoi) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (fullImg.getHeight() == 0 ) {
                runOnUiThread(() -> loadPoiImage(fullImg, subLayout, currentPoi));
            }
        }

        /**
         * Shows the POI image URL in a WebView instead of the image view.
         */
        private static void loadPoiImage(ImageView fullImg, View subLayout, String[] currentPoi) {
            // Hides the image view and shows the WebView in its place, centred in its
            // RelativeLayout parent.
            fullImg.setVisibility(View.INVISIBLE);
            WebView fullImgWV = subLayout.findViewById(R.id.webView_POIimg);
            fullImgWV.setVisibility(View.VISIBLE);
            fullImgWV.loadUrl(currentPoi[7]);
            RelativeLayout.LayoutParams wvParam = (RelativeLayout.LayoutParams)fullImgWV.getLayoutParams();
            wvParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            fullImgWV.setLayoutParams(wvParam);
            // An initial scale of 1 percent, with overview mode and a wide viewport, lets the
            // WebView zoom out until the page width fits the view. JavaScript and file access are
            // turned off for the loaded page.
            fullImgWV.setInitialScale(1);
            fullImgWV.getSettings().setLoadWithOverviewMode(true);
            fullImgWV.getSettings().setUseWideViewPort(true);
            fullImgWV.getSettings().setJavaScriptEnabled(false);
            fullImgWV.getSettings().setAllowFileAccess(false);
        }

    }

    /**
     * Keeps the screen in step with the shared targets map. After a first 900 ms wait it looks for
     * the connected entry, posts a UI update and waits 3000 ms before the next pass, for as long
     * as resumed is true.
     */
    private class StatusPoller implements Runnable {
        @Override
        public synchronized void run() {
            // wait needs this object's monitor, which the synchronized run provides; without it
            // wait throws IllegalMonitorStateException. An interrupt only prints its trace, and
            // the loop goes on.
            try {
                wait(900);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            while (resumed) {
                boolean connectedToTarget = false;
                for (Map.Entry<String, String[]> entry : targets.entrySet()) {
                    // The fields change only when a connected entry exists; with none, they keep
                    // their previous values.
                    if (entry.getValue()[0].equals("2")) {
                        connectedToTarget = true;
                        connectedTargetId = entry.getKey().substring(0, entry.getKey().indexOf("/"));
                        connectedTrackingCode = entry.getKey().substring(entry.getKey().indexOf("/") + 1);
                        break;
                    }
                }
                // Copied into a final local so the UI lambda can capture it.
                final boolean finalConnectedToTarget = connectedToTarget;
                runOnUiThread(() -> {
                    if (finalConnectedToTarget) {
                        transmissionStatus.setTextColor(getResources().getColor(R.color.myOrange));
                        transmissionStatus.setText(getResources().getString(R.string.connected));
                        connectButton.setText("Disconnect");
                        systemImage.setAlpha(1f);
                        systemImage.setOnClickListener(systemClickListener);
                        targetIdText.setTypeface(null, Typeface.BOLD);
                        trackingCodeText.setTypeface(null, Typeface.BOLD);
                        targetIdText.setText(connectedTargetId);
                        trackingCodeText.setText(connectedTrackingCode);
                        shareButton.setEnabled(true);
                        shareButton.setTextColor(getResources().getColor(R.color.button_color_theme2));
                        shareButton.setTypeface(null, Typeface.BOLD);
                        broadcastToggle.setEnabled(true);
                        // setChecked here does not start or stop broadcasting, because
                        // onBroadcastToggled acts only while the toggle is pressed.
                        if (positionService.isBroadcasting()) {
                            transmissionStatus.setTextColor(getResources().getColor(R.color.myGreen));
                            transmissionStatus.setText(getResources().getString(R.string.broadcasting));
                            broadcastToggle.setChecked(true);
                        } else {
                            transmissionStatus.setTextColor(getResources().getColor(R.color.myOrange));
                            transmissionStatus.setText(getResources().getString(R.string.connected));
                            broadcastToggle.setChecked(false);
                        }
                        noPoiAssignedLabel.setVisibility(View.VISIBLE);
                        // The list is rebuilt on every pass while a target is connected. Any
                        // exception from the rebuild is dropped, so it does not throw out of this
                        // UI update.
                        try {
                            rebuildTargetList();
                        } catch (Exception ignored) {
                        }
                    } else {
                        transmissionStatus.setTextColor(getResources().getColor(R.color.myRed));
                        transmissionStatus.setText(getResources().getString(R.string.standby_full));
                        connectButton.setText("Connect");
                        systemImage.setAlpha(0.2f);
                        systemImage.setOnClickListener(null);
                        shareButton.setEnabled(false);
                        shareButton.setTextColor(getResources().getColor(R.color.button_text_idle));
                        shareButton.setTypeface(null, Typeface.BOLD_ITALIC);
                        broadcastToggle.setEnabled(false);
                        noPoiAssignedLabel.setVisibility(View.INVISIBLE);
                    }
                    // The connect button is enabled again if something left it disabled.
                    if (!connectButton.isEnabled()) {
                        connectButton.setEnabled(true);
                        connectButton.setTextColor(getResources().getColor(R.color.button_color_theme2));
                        connectButton.setTypeface(null, Typeface.BOLD);
                    }
                });
                try {
                    wait(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public ConnectedTargetActivity() {
        // The listener is built here so the field can be final; it calls showTargetSystemDialog on
        // this instance.
        systemClickListener = view -> showTargetSystemDialog(view);
    }

    /**
     * Tries removeTarget up to 20 times, 400 ms apart, while the result stays below -10. On the UI
     * thread, result 2 leads to onTargetDeleted and anything else to the server-connection dialog.
     */
    private void runDeleteTarget(final String userId, final String password, final String trackingCode, final AlertDialog dialog) {
        int rv = -50;
        for (int i = 0; i < 20; i++) {
            rv = TargetServerClient.removeTarget(userId, password, trackingCode);
            if (rv >= -10) {
                break;
            } else {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        final int result = rv;
        runOnUiThread(() -> {
            if (result != 2) {
                showServerConnectionError();
            } else {
                onTargetDeleted(dialog);
            }
        });
    }

    private void startDeleteTarget(String selectedUserId, String selectedPassword, String selectedTrackingCode,
                                   AlertDialog dialog, DialogInterface di, int pressedButton) {
        // Starts the deletion on a new thread. The AlertDialog passed along is the system dialog,
        // which onTargetDeleted closes.
        new Thread(() -> runDeleteTarget(selectedUserId, selectedPassword, selectedTrackingCode, dialog)).start();
    }

    /**
     * @param buttonView is the delete target button in the system dialog.
     */
    private void confirmDeleteTarget(final String selectedUserId, final String selectedPassword,
                                     final String selectedTrackingCode, final AlertDialog dialog, View buttonView) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        // Asks before deleting; only the negative Delete button starts the server call.
        final AlertDialog.Builder builder = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(R.string.dialog_confirm_delete_target)
                .setMessage(Html.fromHtml(getResources().getString(R.string.message_confirm_delete_target)))
                .setCancelable(true)
                .setNeutralButton(R.string.cancel, ConnectedTargetActivity::cancelDeleteDialog)
                .setNegativeButton(R.string.Delete,
                        (di, pressedButton) -> startDeleteTarget(selectedUserId, selectedPassword, selectedTrackingCode, dialog, di, pressedButton));
        AlertDialog tdDialog = builder.create();
        tdDialog.show();
    }

    /**
     * @param buttonView is the system icon in the connected target view.
     */
    private void showTargetSystemDialog(View buttonView) {
        // Builds the system dialog for the connected target: its name, creation date, last
        // location date with a spinner, and buttons to clear the location and delete the target.
        // The values come from the connected entry: the key split into ID and code, value[1] as
        // the password and value[2] as the date text.
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        final View layout = LayoutInflater.from(this).inflate(R.layout.dialog_conn_target_system, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(R.string.dialog_title_conn_target_system)
                .setCancelable(true)
                .setView(layout)
                .setNeutralButton(R.string.close, ConnectedTargetActivity::closeTargetSystemDialog);
        final AlertDialog dialog = builder.create();
        Button clearButton = layout.findViewById(R.id.button_clear_pos_brd);
        Button deleteButton = layout.findViewById(R.id.button_delete_target);
        TextView targetName = layout.findViewById(R.id.target_name);
        TextView targetCreationDate = layout.findViewById(R.id.target_crea_date);
        final TextView locationDate = layout.findViewById(R.id.target_has_location_brd_value);
        final ImageView refresh = layout.findViewById(R.id.target_sys_imageView_refresh);
        final LinearLayout refreshView = layout.findViewById(R.id.target_sys_imageView_refresh_ll);
        // 2160 degrees over 4350 ms, six turns, repeated without end.
        final RotateAnimation ra = new RotateAnimation(0, 2160, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setDuration(4350);
        ra.setRepeatCount(Animation.INFINITE);
        refresh.startAnimation(ra);
        String selectedUserId = "";
        String selectedTrackingCode = "";
        String selectedPassword = "";
        String createdDate = "";
        for(Map.Entry<String, String[]> entry : targets.entrySet()) { // "2" marks the connected target
            if(entry.getValue()[0].equals("2")){
                selectedUserId = entry.getKey().substring(0, entry.getKey().indexOf("/"));
                selectedTrackingCode = entry.getKey().substring(entry.getKey().indexOf("/") + 1);
                selectedPassword = entry.getValue()[1];
                createdDate = entry.getValue()[2];
                break;
            }
        }
        targetName.setText(selectedUserId + " / " + selectedTrackingCode);
        final String userId = selectedUserId;
        final String password = selectedPassword;
        final String trackingCode = selectedTrackingCode;
        clearButton.setOnClickListener(view -> confirmClearLocation(userId, password, trackingCode, locationDate, clearButton, view));
        // Dates are shown as day, full month name and year.
        SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMMM yyyy");
        if (!createdDate.equals("")) {
            try {
                // parse(String) reads only the leading "yyyy-M-dd" part and ignores what follows,
                // so a stored value with a time after the date still parses. Text that does not
                // start with a date shows " -".
                Date date = new SimpleDateFormat("yyyy-M-dd").parse(createdDate);
                targetCreationDate.setText(displayDateFormat.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
                targetCreationDate.setText(" -");
            }
        } else {
            targetCreationDate.setText(" -");
        }
        // The location date is fetched on a worker thread. refreshLocationState sets the delete button
        // state and the refresh icon on the UI thread.
        new Thread(() -> refreshLocationState(deleteButton, userId, trackingCode,  refreshView, locationDate, displayDateFormat, clearButton )).start();
        deleteButton.setOnClickListener(view -> confirmDeleteTarget(userId, password, trackingCode, dialog, view));

        dialog.show();

    }

    /**
     * Runs when the broadcast-once box is ticked. From API level Q it needs background location
     * and first explains why in a dialog whose OK requests it; below Q it requests fine location
     * at once. Both requests use code 2001, and onRequestPermissionsResult finishes the job. Only
     * when permission is already held does it store the preference here.
     */
    private void ensureLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
                mAlertDialogBuilder.setTitle(getResources().getString(R.string.dialog_title_bg_loc_permission))
                        .setMessage(Html.fromHtml(getResources().getString(R.string.dialog_text_bg_loc_permission), Html.FROM_HTML_MODE_LEGACY))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.ok), this::requestBgLocation)
                        .setPositiveButton(getString(R.string.cancel), ConnectedTargetActivity.this::declineLocationPermission);
                AlertDialog mAlertDialog = mAlertDialogBuilder.create();
                if (!isFinishing() && !isDestroyed()) {
                    mAlertDialog.show();
                }
                return;
            }
        } else {
            int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 2001);
                return;
            }
        }
        setBroadcastOnceConnect(true);
    }

    private static void cancelIntervalDialog(DialogInterface dia, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        dia.cancel();
    }

    /**
     * Same permission gate as ensureLocationPermission, but with request code 2000, which leads to
     * startBroadcast. It is called from the toggle and from handleConnectResult on the UI thread,
     * and from runConnectTarget on a worker. When permission is held, it calls startBroadcast on
     * whichever thread it is on.
     */
    private void startBroadcastAfterPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                soundPool.play(issueSoundId, issueVolume, issueVolume, 4, 0, 1);
                AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
                mAlertDialogBuilder.setTitle(getResources().getString(R.string.dialog_title_bg_loc_permission))
                        .setMessage(Html.fromHtml(getResources().getString(R.string.dialog_text_bg_loc_permission), Html.FROM_HTML_MODE_LEGACY))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.ok), this::requestBgLocationForBroadcast)
                        .setPositiveButton(getString(R.string.cancel), ConnectedTargetActivity::cancelBgLocationDialog);
                // A dialog needs the UI thread's looper; runConnectTarget calls this from its worker.
                runOnUiThread(() -> {
                    AlertDialog mAlertDialog = mAlertDialogBuilder.create();
                    if (!isFinishing() && !isDestroyed()) {
                        mAlertDialog.show();
                    }
                });
                return;
            }
        } else {
            int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2000);
                return;
            }
        }
        startBroadcast();
    }

    /**
     * @param view is the broadcast interval text in the connected target view.
     */
    private void showBroadcastIntervalDialog(View view) {
        // The current choice comes from the stored interval, with the integer resource as the
        // default.
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        AlertDialog.Builder alert = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
        alert.setTitle(R.string.selectIntervalforbroadcast).setCancelable(true)
                .setNeutralButton(R.string.cancel, ConnectedTargetActivity::cancelIntervalDialog);
        int interval = prefs.getInt("BROADCAST_IN_BG_interval",
                getResources().getInteger(R.integer.bg_brd_interval_default));
        int checkedItem = 0;
        // Maps a stored value back to its label index. Any value not listed, such as 5000, falls
        // to index 10, "3 SEC".
        switch(interval) {
            case 3600000:
                checkedItem = 0;
                break;
            case 2700000:
                checkedItem = 1;
                break;
            case 1800000:
                checkedItem = 2;
                break;
            case 1200000:
                checkedItem = 3;
                break;
            case 900000:
                checkedItem = 4;
                break;
            case 600000:
                checkedItem = 5;
                break;
            case 300000:
                checkedItem = 6;
                break;
            case 60000:
                checkedItem = 7;
                break;
            case 30000:
                checkedItem = 8;
                break;
            case 10000:
                checkedItem = 9;
                break;
            default:
                checkedItem = 10;
                break;
        }
        alert.setSingleChoiceItems(broadcastIntervalLabels,
                checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dia, int which) {
                        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
                        // Stores the chosen millisecond value and shows its label; onCreate later
                        // rebuilds the label from the stored value.
                        prefs.edit().putInt("BROADCAST_IN_BG_interval", broadcastIntervalValues[which]).apply();
                        broadcastIntervalText.setText(broadcastIntervalLabels[which]);
                        if (dia != null) {
                            if (!isFinishing() && !isDestroyed()) {
                                dia.dismiss();
                            }
                        }
                    }
                });
        AlertDialog alertDialog = alert.create();
        if (!isFinishing() && !isDestroyed()) {
            alertDialog.show();
        }
    }

    private void showConnectDialog() {
        // With no network, a non-cancelable notice is shown and nothing else happens. Otherwise
        // the connect form is prefilled with the stored ID, password and tracking code, and its OK
        // button runs validateAndConnect.
        if (isNetworkDown(ConnectedTargetActivity.this)) {
            soundPool.play(issueSoundId, issueVolume, issueVolume, 4, 0, 1);
            AlertDialog.Builder builderNoInternet = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
            builderNoInternet.setTitle(R.string.no_internet)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(Html.fromHtml(getResources().getString(R.string.pb_no_internet_no_connection)))
                    .setCancelable(false)
                    .setNeutralButton(R.string.close, ConnectedTargetActivity::closeNoInternetDialog);
            AlertDialog noInternetDialog = builderNoInternet.create();
            if (!isFinishing() && !isDestroyed()) {
                noInternetDialog.show();
            }
        } else {
            LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            final View layout = inflater.inflate(R.layout.dialog_connecting_to_target, null);

            final AlertDialog.Builder builder = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
            builder.setCancelable(false).setTitle(R.string.Connect_dialogTitle)
                    .setView(layout);
            final EditText userIdInput = layout.findViewById(R.id.edituserID);
            final EditText userPasswordInput = layout.findViewById(R.id.edituserPWD);
            final EditText trackingCodeInput = layout.findViewById(R.id.editTrackingCode);

            userIdInput.setText(prefs.getString("USER_ID", ""));
            userPasswordInput.setText(prefs.getString("USER_PWD", ""));
            trackingCodeInput.setText(prefs.getString("USER_TRACKING_CODE", ""));

            // Spaces are kept out of the ID and the tracking code as they are typed or pasted; the
            // password has no filter.
            userIdInput.setFilters(createCharFilter(" "));
            trackingCodeInput.setFilters(createCharFilter(" "));

            final CheckBox prefill = layout.findViewById(R.id.checkbox_prefill_upload);
            boolean checkbox = prefs.getBoolean("PREFILL_FOR_CONN", false);
            boolean connAtStartup = prefs.getBoolean("CONNECT_STARTUP", false);
            // The prefill box is ticked when either preference is set. It is locked while
            // connect-at-startup is on, and onResume disables that option whenever a stored
            // credential is empty.
            if (checkbox || connAtStartup) {
                prefill.setChecked(true);
                if (connAtStartup) {
                    prefill.setEnabled(false);
                    prefill.setTextColor(getResources().getColor(R.color.checkbox_disabled));
                    prefill.setTypeface(null, Typeface.ITALIC);
                } else {
                    prefill.setEnabled(true);
                    prefill.setTextColor(getResources().getColor(R.color.button_color_theme2));
                    prefill.setTypeface(null, Typeface.NORMAL);
                }
            }
            // AlertDialog closes itself after a button click, so validation errors reopen this
            // same dialog through the retry handlers.
            builder.setNegativeButton(R.string.ok, (di, pressedButton) ->
                    validateAndConnect(userIdInput, userPasswordInput, trackingCodeInput, di, pressedButton));
            builder.setNeutralButton(R.string.cancel, ConnectedTargetActivity::cancelConnectDialog);

            builder.setOnCancelListener(ConnectedTargetActivity::ignoreCancel);
            if (!isFinishing() && !isDestroyed()) {
                builder.show();
            }
        }
    }

    private void onBackClicked(View buttonView) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        finish();
    }

    /**
     * Broadcasting stops first. The key is built before the fields are cleared, because both the
     * targets entry and the target's own targetInfo record are removed by it.
     */
    private void disconnectTarget(final boolean quietDisconnect) {
        positionService.setBroadcasting(false);
        String targetIdAndTrackingCode = connectedTargetId + "/" + connectedTrackingCode;
        targets.remove(targetIdAndTrackingCode);
        connectedTargetId = "";
        connectedTrackingCode = "";
        setRefreshAnimating(false);
        connecting = false;
        targetInfo.remove(targetIdAndTrackingCode);
        if (!targetInfo.isEmpty()) {
            // Every point-of-interest record whose value[8] names this target is dropped through
            // the iterator, which avoids a ConcurrentModificationException while the map is
            // walked.
            Iterator<Map.Entry<String, String[]>> it1 = targetInfo.entrySet().iterator();
            while (it1.hasNext() ) {
                Map.Entry<String, String[]> entry = it1.next();
                if (entry.getValue()[7].equals("userPOI")) {
                    if (entry.getValue()[8].equals(targetIdAndTrackingCode)) {
                        it1.remove();
                    }
                }
            }
        }
        noPoiAssignedLabel.setVisibility(View.INVISIBLE);
        targetIdText.setTypeface(null, Typeface.NORMAL);
        trackingCodeText.setTypeface(null, Typeface.NORMAL);
        targetIdText.setText(" -");
        trackingCodeText.setText(" -");
        transmissionStatus.setTextColor(getResources().getColor(R.color.myRed));
        transmissionStatus.setText(getResources().getString(R.string.standby_full));
        connectButton.setText("Connect");
        systemImage.setAlpha(0.2f);
        systemImage.setOnClickListener(null);
        // Unticking the box also runs onConnectAtStartupToggled, which writes the same false
        // preference.
        connectStartupBox.setChecked(false);
        prefs.edit().putBoolean("CONNECT_STARTUP", false).apply();
        prefs.edit().putBoolean("CONNECT_STARTUP", false).apply();
        shareButton.setEnabled(false);
        shareButton.setTextColor(getResources().getColor(R.color.button_text_idle));
        shareButton.setTypeface(null, Typeface.BOLD_ITALIC);
        broadcastToggle.setChecked(false);
        broadcastToggle.setEnabled(false);
        String cContentTitle = getResources().getString(
                R.string.notification_broadcast);
        // The notification is shown again with false and empty text, and a list refresh runs 400
        // ms later on a worker.
        positionService.showNotification(cContentTitle, false, "");
        new Thread(this::refreshTargetsWithPause).start();
        // onTargetDeleted uses the quiet form and shows its own toast.
        if (!quietDisconnect) {
            postToast(Html.fromHtml(getResources().getString(R.string.disconnected_from_target)));
        }
    }

    private static void closeConnectedTargetInfo(DialogInterface dia, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        dia.cancel();
    }

    /**
     * Wraps filterUnauthorisedChars in a one-element filter array; setFilters replaces any filters
     * the field already had.
     */
    private static InputFilter[] createCharFilter(String charsToFilter) {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = (charSequence, start, end, spannedText, dstart, dend) -> filterUnauthorisedChars(charsToFilter, charSequence, start, end, spannedText, dstart, dend);
        return filters;
    }
    /**
     * @param buttonView is the info button in the connected targets view.
     */
    private void showConnectedTargetInfo(View buttonView) {
        // The message view exists only once the dialog is shown, so the movement method that makes
        // links in the info text tappable is set after show.
        soundPool.play(bubbleButtonSound, bubbleButtonVolume, bubbleButtonVolume, 1, 0, 1);
        AlertDialog.Builder alert = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
        AlertDialog infoDialog = alert.setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(Html.fromHtml(getResources().getString(R.string.connected_target_info)))
                .setCancelable(true).setNeutralButton(R.string.close, ConnectedTargetActivity::closeConnectedTargetInfo).create();
        if (!isFinishing() && !isDestroyed()) {
            infoDialog.show();
        }
        ((TextView) infoDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Requests background and fine location together under code 2001, the broadcast-once code.
     */
    private void requestBgLocation(DialogInterface dia, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 2001);
    }

    private static void closeBgBroadcastInfo(DialogInterface dia, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        dia.cancel();
    }

    private void declineLocationPermission(DialogInterface dia, int id) {
        // Unticking the box makes onBroadcastOnceToggled store false.
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        setBroadcastOnceConnect(false);
        dia.cancel();
    }

    /**
     * @param buttonView is the info button in the connected targets view for background broadcast.
     */
    private void showBgBroadcastInfo(View buttonView) {
        soundPool.play(bubbleButtonSound, bubbleButtonVolume, bubbleButtonVolume, 1, 0, 1);
        AlertDialog.Builder alert = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
        AlertDialog infoDialog = alert.setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(Html.fromHtml(getResources().getString(R.string.backgroundBroadcast_info)))
                .setCancelable(true)
                .setNeutralButton(R.string.close, ConnectedTargetActivity::closeBgBroadcastInfo).create();
        if (!isFinishing() && !isDestroyed()) {
            infoDialog.show();
        }
        ((TextView) infoDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Same pair as requestBgLocation, but under code 2000, the broadcast-toggle code.
     */
    private void requestBgLocationForBroadcast(DialogInterface dia, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 2000);
    }

    private static void cancelPermissionDenied(DialogInterface dia, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        dia.cancel();
    }

    private static void cancelBgLocationDialog(DialogInterface dia, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        dia.cancel();
    }

    /**
     * Used when the code-2001 request is refused; it unticks the broadcast-once box.
     */
    private void declineBroadcastPermission(DialogInterface dia, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        setBroadcastOnceConnect(false);
        dia.cancel();
    }

    private static void closeNoInternetDialog(DialogInterface dia, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        dia.cancel();
    }

    /**
     * isPressed is true only during a user press, so setChecked calls from the poller and the
     * error dialogs do nothing here. Ticking runs the permission gate. Unticking stops
     * broadcasting, resets the notification and the status text, and shows a toast.
     */
    private void onBroadcastToggled (CompoundButton buttonView, boolean isChecked) {
        if (broadcastToggle.isPressed()) {
            if (broadcastToggle.isChecked()) {
                soundPool.play(stoneButtonSound, buttonVolume, buttonVolume, 4, 0, 1);
                startBroadcastAfterPermission();
            } else {
                soundPool.play(stoneButtonSound, buttonVolume, buttonVolume, 4, 0, 1);
                positionService.setBroadcasting(false);
                String cContentTitle = getResources().getString(
                        R.string.notification_broadcast);
                positionService.showNotification(cContentTitle, false, "");
                postToast(getResources().getString(
                        R.string.stoppedownposupload));
                transmissionStatus.setTextColor(getResources().getColor(R.color.myOrange));
                transmissionStatus.setText(R.string.connected);
            }
        }
    }

    /**
     * dia is the connect form and dialog is the error notice. The notice is dismissed and the form
     * is shown again with focus on the ID field; the other retry handlers below differ only in
     * which field gets focus.
     */
    private void retryUserId (DialogInterface dia, EditText userIdInput, DialogInterface dialog, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        if (dialog != null) {
            if (!isFinishing() && !isDestroyed()) {
                dialog.dismiss();
            }
        }
        if (!isFinishing() && !isDestroyed()) {
            ((Dialog)dia).show();
            userIdInput.requestFocus();
        }
    }

    /**
     * Ticking stores the flag and, if no ID is stored yet, copies the connected target's ID,
     * password and tracking code into the preferences. Unticking only clears the flag.
     */
    private void onConnectAtStartupToggled (CompoundButton buttonView, boolean isChecked) {
        if(connectStartupBox.isChecked()) {
            prefs.edit().putBoolean("CONNECT_STARTUP", true).apply();
            if (prefs.getString("USER_ID", "").equals("")) {
                for (Map.Entry<String, String[]> entry : targets.entrySet()) { // "2" marks the connected target
                    if (entry.getValue()[0].equals("2")) {
                        prefs.edit().putString("USER_ID", entry.getKey().substring(0, entry.getKey().indexOf("/"))).apply();
                        prefs.edit().putString("USER_PWD", entry.getValue()[1]).apply();
                        prefs.edit().putString("USER_TRACKING_CODE", entry.getKey().substring(entry.getKey().indexOf("/") + 1)).apply();
                        break;
                    }
                }
            }
        } else {
            prefs.edit().putBoolean("CONNECT_STARTUP", false).apply();
        }
    }

    /**
     * Reopens the connect form with focus on the password field.
     */
    private void retryPassword (DialogInterface dia, EditText userPasswordInput, DialogInterface dialog, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        if (dialog != null) {
            if (!isFinishing() && !isDestroyed()) {
                dialog.dismiss();
            }
        }
        if (!isFinishing() && !isDestroyed()) {
            ((Dialog) dia).show();
            userPasswordInput.requestFocus();
        }
    }

    /**
     * Ticking starts the permission check, which stores BRD_ONCE_CONN only once permission is
     * held; unticking clears it at once.
     */
    private void onBroadcastOnceToggled(CompoundButton buttonView, boolean isChecked) {
        if(broadcastOnceBox.isChecked()) {
            ensureLocationPermission();
        } else {
            prefs.edit().putBoolean("BRD_ONCE_CONN", false).apply();
        }
    }

    /**
     * Reopens the connect form with focus on the tracking code field.
     */
    private void retryTrackingCode (DialogInterface dia, EditText trackingCodeInput, DialogInterface dialog, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        if (dialog != null) {
            if (!isFinishing() && !isDestroyed()) {
                dialog.dismiss();
            }
        }
        if (!isFinishing() && !isDestroyed()) {
            ((Dialog) dia).show();
            trackingCodeInput.requestFocus();
        }
    }

    /**
     * Share-button handler. It reads the connected ID and code from the targets map and
     * URL-encodes them for the link, so "a b" becomes "a+b". Item 0 goes to shareBySms, 1 to an
     * email chooser and 2 to one fixed app package; 3 opens AnalyzeActivity with the ID and code
     * and closes this screen.
     */
    private void shareTargetDetails(DialogInterface dia, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        String selectedUserId = "";
        String selectedTrackingCode = "";
        for(Map.Entry<String, String[]> entry : targets.entrySet()) { // "2" marks the connected target
            if(entry.getValue()[0].equals("2")){
                selectedUserId = entry.getKey().substring(0, entry.getKey().indexOf("/"));
                selectedTrackingCode = entry.getKey().substring(entry.getKey().indexOf("/") + 1);
                break;
            }
        }
        String encodedUserId = "";
        String encodedTrackingCode = "";
        try {
            encodedUserId = URLEncoder.encode(selectedUserId, "UTF-8");
            encodedTrackingCode = URLEncoder.encode(selectedTrackingCode, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            // If encoding fails, nothing is shared.
            postToast(getResources().getString(R.string.decoding_error));
            return;
        }
        if (id == 0) {
            String sharingMessage = "* LockOnMe * My target details:\n" + getResources().getString(R.string.webappCoreURL) + "?track=" + encodedUserId + "/" + encodedTrackingCode;
            shareBySms(sharingMessage);
        } else if (id == 1)
        {
            Intent email = new Intent(Intent.ACTION_SENDTO);
            email.setData(Uri.parse("mailto:"));
            email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.shareMyTrackingDetails_email_subject));
            // Adding a Spanned to a String keeps only its plain text, so the extra holds a String
            // whose HTML has already been turned into text.
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getResources().getString(R.string.shareMyTrackingDetails_email_body1) + "&nbsp; " +
                    selectedUserId + getResources().getString(R.string.trackingDetails_TrackingCode) + "&nbsp; " + selectedTrackingCode +
                    "<br/><br/>--<br/><br/>" + getResources().getString(R.string.shareMyTargetDetails_email_body3)) + " "  + getResources().getString(R.string.webappCoreURL) +
                    "?track=" + encodedUserId + "/" + encodedTrackingCode + Html.fromHtml(getResources().getString(R.string.email_footer)));
            try {
                startActivity(Intent.createChooser(email, getResources().getString(R.string.choose_email_app)));
            } catch (ActivityNotFoundException ex) {
                postToast(getResources().getString(R.string.no_email_app));
            }
        } else if(id == 2) {
            String sharedText = "* LockOnMe * My target details:\n\n"
                    + "Target ID:  " + selectedUserId + "\nTracking Code:  " + selectedTrackingCode +
                    "\n--\n" + getResources().getString(R.string.shareMyTargetDetails_email_body3) + " "
                    + getResources().getString(R.string.webappCoreURL) + "?track=" + encodedUserId + "/" + encodedTrackingCode;
            try {
                Intent whatsappIntent = new Intent();
                whatsappIntent.setAction(Intent.ACTION_SEND);
                whatsappIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                whatsappIntent.setType("text/plain");
                whatsappIntent.setPackage("com.whatsapp");
                startActivity(whatsappIntent);
            } catch (ActivityNotFoundException ex) {
                postToast(getResources().getString(R.string.no_whatsapp));
            }
        } else if(id == 3) {
            AnalyzeActivity.launch(1, 2, 0.0, 0.0, selectedUserId, selectedTrackingCode, ConnectedTargetActivity.this);
            finish();
        }
    }

    /**
     * Reopens the connect form with focus on the ID field after a forbidden character was found in
     * it.
     */
    private void retryTargetId (DialogInterface dia, EditText targetIdInput, DialogInterface dialog, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        if (dialog != null) {
            if (!isFinishing() && !isDestroyed()) {
                dialog.dismiss();
            }
        }
        if (!isFinishing() && !isDestroyed()) {
            ((Dialog) dia).show();
            targetIdInput.requestFocus();
        }
    }

    /**
     * A new builder is made on every press and kept in shareDialog.
     */
    private void showShareDialog(View buttonView) {
        soundPool.play(stoneButtonSound, buttonVolume, buttonVolume, 4, 0, 1);
        shareDialog = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
        shareDialog.setTitle(R.string.dialog_title_shareMyTrackingDetails)
                .setCancelable(true)
                .setItems(R.array.dialog_items_sharingChannels, this::shareTargetDetails);
        shareDialog.create();
        if (!isFinishing() && !isDestroyed()) {
            shareDialog.show();
        }
    }

    /**
     * Reopens the connect form with focus on the tracking code after a forbidden character was
     * found in it.
     */
    private void retryUnauthorisedTrackingCode (DialogInterface dia, EditText trackingCodeInput, DialogInterface dialog, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        if (dialog != null) {
            if (!isFinishing() && !isDestroyed()) {
                dialog.dismiss();
            }
        }
        if (!isFinishing() && !isDestroyed()) {
            ((Dialog) dia).show();
            trackingCodeInput.requestFocus();
        }
    }

    /**
     * Used by the onResume prompt: requests both permissions under 2001 and closes the prompt.
     */
    private void requestBgLocationAndCancel(DialogInterface dia, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 2001);
        dia.cancel();
    }

    /**
     * Reopens the connect form after a server-connection failure, with focus on the ID field.
     */
    private void retryServerError (DialogInterface dia, EditText targetIdInput, DialogInterface dialog, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        if (dialog != null) {
            if (!isFinishing() && !isDestroyed()) {
                dialog.dismiss();
            }
        }
        if (!isFinishing() && !isDestroyed()) {
            ((Dialog) dia).show();
            targetIdInput.requestFocus();
        }
    }

    private static void cancelBgLocationPrompt(DialogInterface dia, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        dia.cancel();
    }

    /**
     * Reopens the connect form after a refused connect, with focus on the ID field.
     */
    private void retryFailedConnect (DialogInterface dia, EditText targetIdInput, DialogInterface dialog, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        if (dialog != null) {
            if (!isFinishing() && !isDestroyed()) {
                dialog.dismiss();
            }
        }
        if (!isFinishing() && !isDestroyed()) {
            ((Dialog) dia).show();
            targetIdInput.requestFocus();
        }
    }

    /**
     * Decides from the targets map, not from the button text, whether to disconnect or open the
     * connect form.
     */
    private void onConnectButtonClicked(View buttonView) {
        soundPool.play(stoneButtonSound, buttonVolume, buttonVolume, 4, 0, 1);
        boolean connectedToTarget = false;
        for(Map.Entry<String, String[]> entry : targets.entrySet()) { // "2" marks the connected target
            if(entry.getValue()[0].equals("2")) {
                connectedToTarget = true;
                break;
            }
        }
        if (connectedToTarget) {
            disconnectTarget(false);
        } else {
            showConnectDialog();
        }
    }

    /**
     * Exceptions from the rebuild are dropped.
     */
    private void refreshTargetsQuietly () {
        try {
            rebuildTargetList();
        } catch (Exception ignored) {
        }
    }

    /**
     * Same channels as shareTargetDetails, but the ID and code come from connectedTargetId and
     * connectedTrackingCode instead of a scan of the map. Reached from the long-press menu on the
     * group row.
     */
    private void shareTargetVia(DialogInterface dia, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        String selectedUserId = connectedTargetId;
        String selectedTrackingCode = connectedTrackingCode;
        String encodedUserId = "";
        String encodedTrackingCode = "";
        try {
            encodedUserId = URLEncoder.encode(selectedUserId, "UTF-8");
            encodedTrackingCode = URLEncoder.encode(selectedTrackingCode, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            postToast(getResources().getString(R.string.decoding_error));
            return ;
        }
        if (id == 0) {
            String sharingMessage = "* LockOnMe * My target details:\n" + getResources().getString(R.string.webappCoreURL) + "?track=" + encodedUserId + "/" + encodedTrackingCode;
            shareBySms(sharingMessage);
        } else if (id == 1)
        {
            Intent email = new Intent(Intent.ACTION_SENDTO);
            email.setData(Uri.parse("mailto:"));
            email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.shareMyTrackingDetails_email_subject));
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getResources().getString(R.string.shareMyTrackingDetails_email_body1) + "&nbsp; " +
                    selectedUserId + getResources().getString(R.string.trackingDetails_TrackingCode) + "&nbsp; " + selectedTrackingCode +
                    "<br/><br/>--<br/><br/>" + getResources().getString(R.string.shareMyTargetDetails_email_body3)) + " "  + getResources().getString(R.string.webappCoreURL) +
                    "?track=" + encodedUserId + "/" + encodedTrackingCode + Html.fromHtml(getResources().getString(R.string.email_footer)));
            try {
                startActivity(Intent.createChooser(email, getResources().getString(R.string.choose_email_app)));
            } catch (ActivityNotFoundException ex) {
                postToast(getResources().getString(R.string.no_email_app));
            }
        } else if(id == 2) {
            String sharedText = "* LockOnMe * My target details:\n\n"
                    + "Target ID:  " + selectedUserId + "\nTracking Code:  " + selectedTrackingCode +
                    "\n--\n" + getResources().getString(R.string.shareMyTargetDetails_email_body3) + " "
                    + getResources().getString(R.string.webappCoreURL) + "?track=" + encodedUserId + "/" + encodedTrackingCode;
            try {
                Intent whatsappIntent = new Intent();
                whatsappIntent.setAction(Intent.ACTION_SEND);
                whatsappIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                whatsappIntent.setType("text/plain");
                whatsappIntent.setPackage("com.whatsapp");
                startActivity(whatsappIntent);
            } catch (ActivityNotFoundException ex) {
                postToast(getResources().getString(R.string.no_whatsapp));
            }
        } else if(id == 3) {
            AnalyzeActivity.launch(1, 2, 0.0, 0.0, connectedTargetId, connectedTrackingCode, ConnectedTargetActivity.this);
            finish();
        }
    }

    /**
     * Runs on a worker: waits 500 ms, then rebuilds on the UI thread.
     */
    private void refreshTargetsDelayed () {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnUiThread(this::refreshTargetsQuietly);
    }

    /**
     * Only item 0 of the group's long-press menu acts: it opens the share-channel list.
     */
    private void showShareChannelsFromMenu(DialogInterface dia, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        if (id == 0) {
            final AlertDialog.Builder alertShareMenuDialog = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
            alertShareMenuDialog.setTitle(R.string.dialog_title_shareMyTrackingDetails)
                    .setCancelable(true)
                    .setOnCancelListener(DialogInterface::cancel)
                    .setItems(R.array.dialog_items_sharingChannels, this::shareTargetVia);
            alertShareMenuDialog.create();
            if (!isFinishing() && !isDestroyed()) {
                alertShareMenuDialog.show();
            }
        }
    }

    private void onTargetConnected(final CheckBox prefill, final String targetId,
                                   final String password, final String trackingCode) {
        // Applies a target created through the create-new prompt. It stores or clears the saved
        // credentials according to the prefill box and records the target as connected, with the
        // local time as its date. It then asks the server for the target's data, sets the
        // connected look, hands the credentials to the position service and rebuilds the list 500
        // ms later.
        prefs.edit().putBoolean("PREFILL_FOR_CONN", prefill.isChecked()).apply();
        if (prefill.isChecked()) {
            prefs.edit().putString("USER_ID", targetId).apply();
            prefs.edit().putString("USER_PWD", password).apply();
            prefs.edit().putString("USER_TRACKING_CODE", trackingCode).apply();
            connectStartupBox.setEnabled(true);
            connectStartupBox.setTextColor(ContextCompat.getColor(ConnectedTargetActivity.this, R.color.button_color_theme2));
            connectStartupBox.setTypeface(null, Typeface.NORMAL);
        } else {
            prefs.edit().putString("USER_ID", "").apply();
            prefs.edit().putString("USER_PWD", "").apply();
            prefs.edit().putString("USER_TRACKING_CODE", "").apply();
            connectStartupBox.setEnabled(false);
            connectStartupBox.setTextColor(getResources().getColor(R.color.tickbox_text_disabled));
            connectStartupBox.setTypeface(null, Typeface.ITALIC);
        }
        // The stamp begins with the "yyyy-M-dd" pattern that showTargetSystemDialog parses, so its
        // date part can be shown there.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
        String connectTimestamp = df.format(System.currentTimeMillis());
        String[] targetMeta = {"2", password, connectTimestamp};    // "2" marks connected target
        String targetIdAndTrackingCode = targetId + "/" + trackingCode;
        targets.put(targetIdAndTrackingCode, targetMeta);
        TargetServerClient.retrieveTargetsAsync(targetId, trackingCode);
        connectedTargetId = targetId;
        connectedTrackingCode = trackingCode;
        connectButton.setText("Disconnect");
        systemImage.setAlpha(1f);
        systemImage.setOnClickListener(systemClickListener);
        transmissionStatus.setTextColor(getResources().getColor(R.color.myOrange));
        transmissionStatus.setText(getResources().getString(R.string.connected));
        targetIdText.setTypeface(null, Typeface.BOLD);
        trackingCodeText.setTypeface(null, Typeface.BOLD);
        targetIdText.setText(targetId);
        trackingCodeText.setText(trackingCode);
        broadcastToggle.setEnabled(true);
        noPoiAssignedLabel.setVisibility(View.VISIBLE);
        shareButton.setEnabled(true);
        shareButton.setTextColor(getResources().getColor(R.color.button_color_theme2));
        shareButton.setTypeface(null, Typeface.BOLD);
        positionService.setCredentials(targetId, password, trackingCode);
        new Thread(this::refreshTargetsDelayed).start();
    }

    /**
     * Long press on a target group row lets the app user choose to share target details.
     */
    private boolean onGroupLongPress(AdapterView<?> targetListAdapter, View targetListSubview, int position, long id) {
        // Only a group row opens the share menu and consumes the press. For child rows false is
        // returned, which leaves the press to their own listener.
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            final AlertDialog.Builder alertShareMenuDialog = new AlertDialog.Builder(ConnectedTargetActivity.this, R.style.AlertDialogTheme);
            alertShareMenuDialog.setCancelable(true)
                    .setOnCancelListener(DialogInterface::cancel)
                    .setItems(R.array.dialog_long_press_connectedT, this::showShareChannelsFromMenu);
            alertShareMenuDialog.create();
            if (!isFinishing() && !isDestroyed()) {
                alertShareMenuDialog.show();
            }
            return true;
        }
        return false;
    }

    private void dismissNewTargetDialog(DialogInterface dialog, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        if (dialog != null) {
            if (!isFinishing() && !isDestroyed()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Turns the icon from 0 to angle degrees in 4350 ms. animate() hands back the view's single
     * animator, whose listener stays set, so each restarted turn ends in onAnimationEnd again. The
     * loop stops at the first end that finds connecting false, and the icon is hidden then.
     */
    private void animateRefresh (final int angle) {
        refreshImage.setRotation(0);
        refreshImage.animate().rotation(angle).setDuration(4350).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                refreshLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (connecting) {
                    refreshImage.setRotation(0);
                    refreshImage.animate().rotation(angle).setDuration(4350);
                } else {
                    refreshLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * Shown by runConnectTarget about 300 ms after the new target has been applied.
     */
    private void showNewTargetCreated () {
        final AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
        alertDialogBuilder.setIcon(android.R.drawable.star_big_on)
                .setTitle("new target!")
                .setMessage(Html.fromHtml(getResources().getString(R.string.newTargetCreated_message)))
                .setCancelable(true)
                .setNeutralButton((R.string.ok), ConnectedTargetActivity.this::dismissNewTargetDialog);
        alertDialogBuilder.create();
        if (!isFinishing() && !isDestroyed()) {
            alertDialogBuilder.show();
        }
    }

    /**
     * Follows a yes in the create-new prompt and calls verifyCredentials up to 20 times, 400 ms
     * apart, while the result is below -10. A result of -1 or below ends in a failure toast; for
     * example, -5 stops the retries and fails. A result of 0 or more applies the target on the UI
     * thread, starts broadcasting if the broadcast-once box is ticked, and 300 ms later shows the
     * new-target dialog.
     */
    private void runConnectTarget (final String userId, final String password, final String trackingCode, final CheckBox prefill) {
        int rv = -50;
        for (int i = 0; i < 20; i++) {
            rv = TargetServerClient.verifyCredentials(userId, password, trackingCode);
            if (rv >= -10) {
                break;
            } else {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        final int result = rv;
        connecting = false;
        if (result <= -1) { // Server connection or service failure
            postToast(getResources().getString(R.string.unexpected_failure));
        } else {
            runOnUiThread(() -> onTargetConnected(prefill, userId, password, trackingCode));
            // startBroadcastAfterPermission runs on this worker and posts its own dialog to the UI
            // thread.
            if(broadcastOnceBox.isChecked()) {
                startBroadcastAfterPermission();
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            runOnUiThread(this::showNewTargetCreated);
        }
    }

    private void showNoBroadcastInternetDialog () {
        // The Holo theme gives the dark Holo alert style that THEME_HOLO_DARK gives the other
        // dialogs here.
        ContextThemeWrapper alertDialogContext = new ContextThemeWrapper(ConnectedTargetActivity.this, android.R.style.Theme_Holo);
        AlertDialog.Builder builderNoInternet = new AlertDialog.Builder(alertDialogContext);
        builderNoInternet.setTitle(R.string.no_internet)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(Html.fromHtml(getResources().getString(R.string.pb_no_internet_no_broadcast)))
                .setCancelable(false)
                .setNeutralButton(R.string.close, ConnectedTargetActivity::closeNoBroadcastDialog);
        AlertDialog noInternetDialog = builderNoInternet.create();
        if (!isFinishing() && !isDestroyed()) {
            noInternetDialog.show();
        }
        // Unticks the toggle the user had just ticked, since no broadcast started.
        broadcastToggle.setChecked(false);
    }

    private static void closeNoBroadcastDialog(DialogInterface dia, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        dia.cancel();
    }

    /**
     * Yes handler of the create-new prompt: starts the spinner, runs runConnectTarget on a new
     * thread and closes the prompt.
     */
    private void startConnectTarget(final String userId, final String password, final String trackingCode, final CheckBox prefill,
                                    DialogInterface dialog, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        setRefreshAnimating(true);
        connecting = true;
        new Thread(() -> runConnectTarget(userId, password, trackingCode, prefill)).start();
        if (dialog != null) {
            if (!isFinishing() && !isDestroyed()) {
                dialog.dismiss();
            }
        }
    }

    private static void closeNoOpsDialog(DialogInterface dia, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        dia.cancel();
    }

    /**
     * Reopens the connect form with focus on the ID field after the create-new prompt was
     * cancelled.
     */
    private void retryAfterCancel (DialogInterface dia, EditText userIdInput, DialogInterface dialog, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        if (dialog != null) {
            if (!isFinishing() && !isDestroyed()) {
                dialog.dismiss();
            }
        }
        if (!isFinishing() && !isDestroyed()) {
            ((Dialog)dia).show();
            userIdInput.requestFocus();
        }
    }

    /**
     * Shown when OWNPOSITIONOK is false; like the no-network notice, it unticks the toggle.
     */
    private void showNoOpsForBroadcastDialog () {
        AlertDialog.Builder builderNoOps = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
        builderNoOps.setTitle(R.string.error_no_ops_for_brd)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(Html.fromHtml(getResources().getString(R.string.pb_OPS_no_BRD)))
                .setCancelable(false)
                .setNeutralButton(R.string.ok, ConnectedTargetActivity::closeNoOpsDialog);
        AlertDialog noOpsDialog = builderNoOps.create();
        if (!isFinishing() && !isDestroyed()) {
            noOpsDialog.show();
        }
        broadcastToggle.setChecked(false);
    }

    private void refreshTargetsAfterPost () {
        try {
            rebuildTargetList();
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on the UI thread after startBroadcast has turned broadcasting on.
     */
    private void showBroadcastStarted () {
        postToast(getResources().getString(R.string.beganownposupload));
        transmissionStatus.setTextColor(getResources().getColor(R.color.myGreen));
        transmissionStatus.setText(getResources().getString(R.string.broadcasting));
    }

    private void refreshTargetsWithDelay() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnUiThread(this::refreshTargetsAfterPost);
    }

    /**
     * Event 50 with result 699 or 601 shows a message dialog; event 49 with the same results posts
     * a toast. Every other event or result is ignored. Each message joins three resource strings,
     * with a line break after the middle one.
     */
    @Override
    protected void handleBroadcast(int event, int arg, int resultCode) {
        CharSequence text;
        switch (event) {
            case 50:
                switch (resultCode) {
                    case 699:
                        text = TextUtils
                                .concat(Html
                                        .fromHtml(getResources()
                                                .getString(
                                                        R.string.issue_while_broadcast)),
                                        (Html
                                                .fromHtml((getResources()
                                                        .getString(R.string.pos_serv_not_viable)) + "<br/>")),
                                        Html
                                                .fromHtml((getResources()
                                                        .getString(R.string.pos_serv_not_viable_details))));
                        showMessageDialog(this, text);
                        break;

                    case 601:
                        text = TextUtils
                                .concat(Html
                                                .fromHtml(getResources()
                                                        .getString(
                                                                R.string.issue_while_broadcast)),
                                        (Html
                                                .fromHtml((getResources()
                                                        .getString(R.string.location_setting_off_title))
                                                        + "<br/>")),
                                        Html
                                                .fromHtml((getResources()
                                                        .getString(R.string.location_setting_off_details))));
                        showMessageDialog(this, text);
                        break;

                    default:
                }
                break;

            case 49:

                switch (resultCode) {
                    case 699:
                        text = TextUtils
                                .concat(Html
                                                .fromHtml(getResources()
                                                        .getString(
                                                                R.string.positionOutOfDate)),
                                        (Html
                                                .fromHtml((getResources()
                                                        .getString(R.string.pos_serv_not_viable)) + "<br/>")),
                                        Html
                                                .fromHtml((getResources()
                                                        .getString(R.string.pos_serv_not_viable_details))));
                        break;

                    case 601:
                        text = TextUtils
                                .concat(Html
                                                .fromHtml(getResources()
                                                        .getString(
                                                                R.string.positionOutOfDate)),
                                        (Html
                                                .fromHtml((getResources()
                                                        .getString(R.string.location_setting_off_title))
                                                        + "<br/>")),
                                        Html
                                                .fromHtml((getResources()
                                                        .getString(R.string.location_setting_off_details))));
                        break;

                    default:

                        // Returning here means text is assigned on every path that reaches
                        // postToast.
                        return;
                }
                postToast(text);
                break;

            default:

        }
    }

    /**
     * Returns the part of source before the first forbidden character, and the field inserts that
     * in place of the whole input. Pasting "ab cd" with " " forbidden inserts "ab" and drops
     * everything from the space on. Returning null keeps the input as typed.
     */
    private static CharSequence filterUnauthorisedChars(String notAllowedChars, CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        for (int i = start; i < end; i++) {
            if (source != null && notAllowedChars.contains("" + source.charAt(i))) {
                return source.subSequence(start, i);
            }
        }
        return null;
    }

    private static void closeTargetSystemDialog (DialogInterface dia, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        dia.cancel();
    }

    private static void cancelClearDialog(DialogInterface dia, int id) {
        dia.cancel();
    }

    private static void dismissLocationError (DialogInterface dia, int id) {
        dia.dismiss();
    }

    /**
     * Result 2 shows the toast, sets the location text to None and disables the clear button; any
     * other result shows the server-connection dialog with the issue sound.
     */
    private void handleClearLocationResult(int res, final TextView locationDate, final Button clearButton) {
        if (res != 2) {
            AlertDialog.Builder alertDialogBuilder;
            alertDialogBuilder = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(Html.fromHtml(getResources().getString(R.string.pb_server_connection)))
                    .setCancelable(true)
                    .setNeutralButton(R.string.ok, ConnectedTargetActivity::dismissLocationError);
            alertDialogBuilder.create();
            alertDialogBuilder.show();
            soundPool.play(issueSoundId, issueVolume, issueVolume, 4, 0, 1);
        } else {
            postToast(getResources().getString(R.string.toast_locationCleared));
            locationDate.setText(getResources().getString(R.string.None));
            clearButton.setEnabled(false);
            clearButton.setTextColor(getResources().getColor(R.color.button_text_idle));
            clearButton.setTypeface(null, Typeface.BOLD_ITALIC);
        }
    }

    /**
     * Calls clearLocation up to 20 times, 400 ms apart, while the result is below -10, then hands
     * the last result to handleClearLocationResult on the UI thread.
     */
    private void runClearLocation(final String userId, final String password, final String trackingCode, final TextView locationDate, final Button clearButton) {
        int rv = -50;
        for (int i = 0; i < 20; i++) {
            rv = TargetServerClient.clearLocation(userId, password, trackingCode);
            if (rv >= -10) {
                break;
            } else {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        final int result = rv;
        runOnUiThread(() -> handleClearLocationResult(result, locationDate, clearButton));
    }

    private void startClearLocation(final String userId, final String password, final String trackingCode,
                                    final TextView locationDate, final Button clearButton, DialogInterface dialog, int id) {
        new Thread(() -> runClearLocation(userId, password, trackingCode, locationDate, clearButton)).start();
    }

    /**
     * Clear is the negative button; only it starts the server call.
     */
    private void confirmClearLocation(final String userId, final String password,
                                     final String trackingCode, final TextView locationDate, final Button clearButton, View buttonView) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        final AlertDialog.Builder builder = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
        builder.setMessage(Html.fromHtml(getResources().getString(R.string.message_confirm_clear_location)))
                .setCancelable(true)
                .setNeutralButton(R.string.cancel, ConnectedTargetActivity::cancelClearDialog)
                .setNegativeButton(R.string.Clear,
                        (dialog, id) -> startClearLocation(userId, password, trackingCode, locationDate, clearButton, dialog, id));
        AlertDialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    /**
     * Hides the spinner and shows the date followed by a "latest" line. The clear button is
     * enabled only while not broadcasting. An unparseable date shows " -" and an empty one shows
     * the None string; in those two cases the button is left as it was.
     */
    private void updateLocationDate (LinearLayout refresh, String dt, TextView locationDate, SimpleDateFormat displayDateFormat, Button clearButton) {
        refresh.setVisibility(View.INVISIBLE);
        if (!dt.equals("")) {
            try {
                Date date = new SimpleDateFormat("yyyy-M-dd").parse(dt);
                locationDate.setText(displayDateFormat.format(date) + "\n(" + getResources().getString(R.string.latest) + ")");
                if (positionService.isBroadcasting()) {
                    clearButton.setEnabled(false);
                    clearButton.setTextColor(getResources().getColor(R.color.button_text_idle));
                    clearButton.setTypeface(null, Typeface.BOLD_ITALIC);
                } else {
                    clearButton.setEnabled(true);
                    clearButton.setTextColor(getResources().getColor(R.color.button_color_theme2));
                    clearButton.setTypeface(null, Typeface.BOLD);
                }
                return;
            } catch (ParseException e) {
                e.printStackTrace();
                dt = " -";
            }
        } else {
            dt = getResources().getString(R.string.None);
        }
        locationDate.setText(dt);
    }

    /**
     * Runs on a worker. It sleeps in 500 ms steps until bound reads true, then reads
     * positionService. While broadcasting, delete is disabled and the thread waits 2 s more;
     * otherwise delete is enabled. fetchLastUploadTime is then tried up to 20 times, and only
     * result 2 updates the date; on any other result the spinner keeps turning.
     */
    private void refreshLocationState (Button delete, final String userId, final String trackingCode, LinearLayout refresh, TextView locationDate, SimpleDateFormat displayDateFormat, Button clearButton) {
        while (!bound) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (positionService.isBroadcasting()) {
            runOnUiThread(() -> {
                delete.setEnabled(false);
                delete.setTextColor(getResources().getColor(R.color.button_text_idle));
                delete.setTypeface(null, Typeface.BOLD_ITALIC);
            });
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            runOnUiThread(() -> {
                delete.setEnabled(true);
                delete.setTextColor(getResources().getColor(R.color.button_color_theme2));
                delete.setTypeface(null, Typeface.BOLD);
            });
        }
        int rv = -50;
        String timestamp = "";
        for (int i = 0; i < 20; i++) {
            ServerResponse serverResponse = TargetServerClient.fetchLastUploadTime(userId, trackingCode);
            rv = serverResponse.getCode();
            timestamp = serverResponse.getValue();
            if (rv >= -10) {
                break;
            } else {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        final int result = rv;
        final String dt = timestamp;
        if (result == 2) {
            runOnUiThread(() -> updateLocationDate(refresh, dt, locationDate, displayDateFormat, clearButton));
        }
    }

    private static void cancelDeleteDialog(DialogInterface dia, int id) {
        dia.cancel();
    }

    private static void dismissConnectionError (DialogInterface dia, int id) {
        dia.dismiss();
    }

    /**
     * Shown when deleting the target fails.
     */
    private void showServerConnectionError () {
        AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(Html.fromHtml(getResources().getString(R.string.pb_server_connection)))
                .setCancelable(true)
                .setNeutralButton(R.string.ok, ConnectedTargetActivity::dismissConnectionError);
        alertDialogBuilder.create();
        alertDialogBuilder.show();
        soundPool.play(issueSoundId, issueVolume, issueVolume, 4, 0, 1);
    }

    /**
     * A quiet disconnect clears the target locally; this method's own toast follows, and the
     * system dialog is closed.
     */
    private void onTargetDeleted(AlertDialog dialog) {
        disconnectTarget(true);
        postToast(getResources().getString(R.string.toast_targetDeleted));
        dialog.cancel();
    }

    /**
     * Sets the list view's height to the total height of its items.
     *
     * @param myListView is the target items ListView
     */
    void fitListViewHeight(ListView myListView) {
        // measure(0, 0) passes UNSPECIFIED for both sides, so each row reports its natural height.
        // With padding of 10 and 10, three rows of 100 px and a 2 px divider, the height becomes
        // 20 + 300 + 2 × 2 = 324.
        ListAdapter listAdapter = myListView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = myListView.getPaddingTop() + myListView.getPaddingBottom();
        for (int index = 0; index < listAdapter.getCount(); index++) {
            View listItem = listAdapter.getView(index, null, myListView);
            if (listItem instanceof ViewGroup) {
                // Rows that are ViewGroups get wrap-content layout params before they are
                // measured.
                listItem.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                );
            }
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        params.height = totalHeight + (myListView.getDividerHeight() * (listAdapter.getCount() - 1));
        myListView.setLayoutParams(params);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Binds the views, shows the stored broadcast interval and attaches the click handlers
        // that do not depend on connection state; the rest are attached in onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected_target);

        broadcastToggle = findViewById(R.id.broadcastToggleButton);
        shareButton = findViewById(R.id.button_shareTrackingDetails);
        connectButton = findViewById(R.id.button_Connect);
        LinearLayout signReturnPreviousActivity = findViewById(R.id.sign_return_previous_activity_ll);
        connectStartupBox = findViewById(R.id.checkbox_connect_at_startup);
        broadcastOnceBox = findViewById(R.id.checkbox_broadcast_once_connected);
        LinearLayout connectedTargetInfo = findViewById(R.id.info_icon1_rl);
        LinearLayout broadcastIntervalInfo = findViewById(R.id.info_broadcast_interval_rl);
        posBroadcastImage = findViewById(R.id.img_posBroadcast);
        systemImage = findViewById(R.id.imageView_system);
        refreshLayout = findViewById(R.id.imageView_refresh_CT_ll);
        refreshImage = findViewById(R.id.imageView_refresh_CT);
        transmissionStatus = findViewById(R.id.textView_TransmissionStatus);
        targetIdText = findViewById(R.id.text_targetID);
        trackingCodeText = findViewById(R.id.text_trackingCode);
        noPoiAssignedLabel = findViewById(R.id.no_poi_assigned_label);
        broadcastIntervalText = findViewById(R.id.textView_broadcast_interval);
        broadcastIntervalText.setPaintFlags(broadcastIntervalText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        poiListView = findViewById(R.id.listView_connected_target);

        int broadcastInterval = prefs.getInt("BROADCAST_IN_BG_interval",
                getResources().getInteger(R.integer.bg_brd_interval_default));
        // The stored milliseconds are shown in the largest whole unit, using integer division.
        // 300000 gives 300 s and then "5 MIN", 7200000 gives "2 H", and 90000 gives 90 s and then
        // "1 MIN".
        broadcastInterval = broadcastInterval / 1000;
        if (broadcastInterval < 60 ) {
            broadcastIntervalText.setText(broadcastInterval + " SEC");
        } else if (broadcastInterval < 3600) {
            broadcastInterval = broadcastInterval / 60;
            broadcastIntervalText.setText( broadcastInterval + " MIN");
        } else {
            broadcastInterval = broadcastInterval / 3600;
            broadcastIntervalText.setText(broadcastInterval + " H");
        }
        broadcastIntervalText.setOnClickListener(this::showBroadcastIntervalDialog);

        signReturnPreviousActivity.setOnClickListener(this::onBackClicked);
        connectedTargetInfo.setOnClickListener(this::showConnectedTargetInfo);
        broadcastIntervalInfo.setOnClickListener(this::showBgBroadcastInfo);

        // Only built here; onResume starts the thread.
        pollingTask = new StatusPoller();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen and reports the key as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The poller sees this on its next pass and ends.
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only grantResults[0] is checked; in the two-permission requests that is background
        // location, which is listed first. Code 2001 stores the broadcast-once preference or, if
        // refused, shows a notice whose OK unticks that box. Code 2000 starts broadcasting or
        // shows a notice that only closes.
        if (requestCode == 2001) { // broadcast once connected
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setBroadcastOnceConnect(true);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getString(R.string.dialog_insufficient_permission_title))
                        .setMessage(Html.fromHtml(getResources().getString(R.string.dialog_required_permission_bg_pos)))
                        .setCancelable( false )
                        .setPositiveButton(getString(R.string.ok), ConnectedTargetActivity.this::declineBroadcastPermission)
                ;
                AlertDialog deniedDialog = builder.create();
                if (!isFinishing() && !isDestroyed()) {
                    deniedDialog.show();
                }
            }
        } else if (requestCode == 2000) { // broadcast toggle
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startBroadcast();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getString(R.string.dialog_insufficient_permission_title))
                        .setMessage(Html.fromHtml(getResources().getString(R.string.dialog_required_permission_bg_pos)))
                        .setCancelable( false )
                        .setPositiveButton(getString(R.string.ok), ConnectedTargetActivity::cancelPermissionDenied)
                ;
                AlertDialog deniedDialog = builder.create();
                if (!isFinishing() && !isDestroyed()) {
                    deniedDialog.show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Resets the spinner, starts a poller thread and loads the sounds and volumes. It sets the
        // checkboxes from the preferences before attaching their listeners, so on the first resume
        // these setChecked calls do not run the handlers.
        super.onResume();
        resumed = true;
        setRefreshAnimating(false);
        connecting = false;
        Thread pollingThread = new Thread(pollingTask);
        pollingThread.start();
        calibrationPending = false;
        stoneButtonSound = soundPool.load(this, R.raw.stone_button, 1);
        rolloverSound = soundPool.load(this, R.raw.rollover, 1);
        buttonClickSound = soundPool.load(this, R.raw.button_click_crisp, 1);
        bubbleButtonSound = soundPool.load(this, R.raw.bubble_button, 1);
        snapSound = soundPool.load(this, R.raw.snap1, 1);
        // A fresh TypedValue is used for each float read.
        TypedValue dimValue = new TypedValue();
        getResources().getValue(R.dimen.sound_buttonVolumeRatio, dimValue, true);
        buttonVolume = dimValue.getFloat();
        dimValue = new TypedValue();
        getResources().getValue(R.dimen.sound_error_dialogVolumeRatio, dimValue, true);
        errorDialogVolume = dimValue.getFloat();
        dimValue = new TypedValue();
        getResources().getValue(R.dimen.sound_bubble_buttonVolumeRatio, dimValue, true);
        bubbleButtonVolume = dimValue.getFloat();
        dimValue = new TypedValue();
        getResources().getValue(R.dimen.sound_bubble_buttonVolumeRatio, dimValue, true);
        snapVolume = dimValue.getFloat();
        if (prefs.getBoolean("CONNECT_STARTUP", false)) {
            connectStartupBox.setChecked(true);
        } else {
            connectStartupBox.setChecked(false);
        }
        // The startup box is unticked and disabled while any stored credential is empty;
        // onTargetConnected and handleConnectResult enable it again once credentials are saved.
        if (prefs.getString("USER_ID", "").equals("") || prefs.getString("USER_PWD", "").equals("") || prefs.getString("USER_TRACKING_CODE", "").equals("")) {
            connectStartupBox.setChecked(false);
            connectStartupBox.setEnabled(false);
            connectStartupBox.setTextColor(getResources().getColor(R.color.tickbox_text_disabled));
            connectStartupBox.setTypeface(null, Typeface.ITALIC);
        }
        // When the preference is set but background location is missing from API level Q up, the
        // user is asked again instead of the box being ticked.
        if (prefs.getBoolean("BRD_ONCE_CONN", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                soundPool.play(issueSoundId, issueVolume, issueVolume, 4, 0, 1);
                AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
                mAlertDialogBuilder.setTitle(getResources().getString(R.string.dialog_title_bg_loc_permission))
                        .setMessage(Html.fromHtml(getResources().getString(R.string.dialog_text_bg_loc_permission), Html.FROM_HTML_MODE_LEGACY))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.ok), this::requestBgLocationAndCancel)
                        .setPositiveButton(getString(R.string.cancel), ConnectedTargetActivity::cancelBgLocationPrompt)

                ;
                AlertDialog mAlertDialog = mAlertDialogBuilder.create();
                if (!isFinishing() && !isDestroyed()) {
                    mAlertDialog.show();
                }
            } else {
                broadcastOnceBox.setChecked(true);
            }
        }
        // Listeners are attached last, after the checkbox states above.
        connectButton.setOnClickListener(this::onConnectButtonClicked);
        broadcastToggle.setOnCheckedChangeListener(this::onBroadcastToggled);
        connectStartupBox.setOnCheckedChangeListener(this::onConnectAtStartupToggled);
        broadcastOnceBox.setOnCheckedChangeListener(this::onBroadcastOnceToggled);
        shareButton.setOnClickListener(this::showShareDialog);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!windowLayoutDone) {
            RelativeLayout.LayoutParams myLayoutParams = (RelativeLayout.LayoutParams) shareButton.getLayoutParams();
            myLayoutParams.leftMargin = posBroadcastImage.getLeft();
            shareButton.setLayoutParams(myLayoutParams);
        }
        windowLayoutDone = true;
    }

    /**
     * Rebuilds the list from targetInfo. At the first point-of-interest record it makes one group
     * for the connected "id/code" and adds a child row for every such record. groupAdded keeps
     * later records from starting more groups, and with no such record the list ends up empty. The
     * method is synchronized on the activity.
     */
    private synchronized void rebuildTargetList() {

        targetGroups.clear();

        updateTargetPositions(0f, 0f, 0, 0, 0, 0);
        /*
         * This part repopulates the array of items: one group holding all user POIs
         */
        int groupIndex = 0;
        boolean groupAdded = false;
        for (Map.Entry<String, String[]> target : targetInfo.entrySet()) {
            if ((target.getValue()[7]).equals("userPOI") && !groupAdded) {
                String targetIdAndTrackingCode = connectedTargetId + "/" + connectedTrackingCode;
                TargetItem currentTarget = new TargetItem(targetIdAndTrackingCode, "", "", "", "", "", "invisible");
                for (Map.Entry<String, String[]> poi : targetInfo.entrySet()) {
                    if ((poi.getValue()[7]).equals("userPOI")) {
                        // A record whose fields do not parse is left out, so the rebuild still
                        // ends by notifying the adapter of the cleared and refilled groups.
                        try {
                            String calculatedDistance;
                            // An empty distance field shows "Distance: - ". Any other value must parse
                            // as a float, or the record is left out below.
                            if (!(poi.getValue()[2]).equals("")) {
                                // Distances are in metres. Below 1000 they show rounded metres
                                // (850.4 gives "850 m"). Below 100000 they show kilometres passed
                                // to roundTo with 1 (12345 gives 12.345 before rounding). Larger
                                // ones show rounded kilometres (250000 gives "250 km").
                                double distance = Float.parseFloat(poi.getValue()[2]);
                                if (distance < 1000) {
                                    calculatedDistance = "Distance: " + Math.round(distance) + " m";
                                } else {
                                    double distanceKm = distance / 1000;
                                    if (distance < 100000) {
                                        calculatedDistance = "Distance: " + roundTo(distanceKm, 1) + " km";
                                    } else {
                                        calculatedDistance = "Distance: " + Math.round(distanceKm) + " km";
                                    }
                                }
                            } else {
                                calculatedDistance = "Distance: - ";
                            }
                            // The bearing is rounded to one decimal (123.46 shows 123.5); it is empty,
                            // like the distance, until the own position is known.
                            String calculatedBearing = (poi.getValue()[3]).equals("") ? "Bearing: -"
                                    : "Bearing: " + (Math.round(Float.parseFloat(poi.getValue()[3]) * 10) / 10f);
                            // Coordinates are rounded to six decimals: 12.3456789 gives 12.345679.
                            String calculatedCoordinates = "Lat,lon: "
                                    + (Math.round(Double.parseDouble(poi.getValue()[0]) * 1000000) / 1000000d)
                                    + "," + (Math.round(Double.parseDouble(poi.getValue()[1]) * 1000000) / 1000000d);
                            String gridCoordinates = "UTM: " + CoordinateConverter.toUtm(Double.parseDouble(poi.getValue()[0]), Double.parseDouble(poi.getValue()[1]))
                                    + " – MGRS: " + CoordinateConverter.toMgrs(Double.parseDouble(poi.getValue()[0]), Double.parseDouble(poi.getValue()[1]));

                            // Maps record fields into the row layout the adapter reads: the label
                            // from 9, visibility from 10, note from 13, image URL from 14 and link
                            // URL from 15. The four fields in between are the strings built above.
                            String[] poiChild = {poi.getValue()[9], calculatedDistance, calculatedBearing, calculatedCoordinates,
                                    gridCoordinates, poi.getValue()[10], poi.getValue()[13], poi.getValue()[14], poi.getValue()[15]};
                            currentTarget.children.add(poiChild);
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
                targetGroups.append(groupIndex, currentTarget);
                groupIndex++;
                groupAdded = true;
            }
        }

        // The adapter is made once; later calls point it at the refilled array and notify it.
        if (poiAdapter == null) {
            poiAdapter = new PoiListAdapter(targetGroups);
            poiListView.setAdapter(poiAdapter);
        } else {
            poiAdapter.setGroups(targetGroups);
            poiAdapter.notifyDataSetChanged();
        }

        // restore previous expanded group state after list data update
        final Parcelable parcelable = poiListView.onSaveInstanceState();
        poiListView.onRestoreInstanceState(parcelable);

        // Set again on every rebuild, with the same handler each time.
        poiListView.setOnItemLongClickListener(this::onGroupLongPress);

    }

    private void handleConnectResult(int res, DialogInterface dia, EditText targetIdInput, final String userId, final String password,
                                     final String trackingCode, final CheckBox prefill, final String dt, AlertDialog alertDialog) {

        if (res <= -1) { // Server connection or service failure
            AlertDialog.Builder alertDialogBuilder;
            alertDialogBuilder = new AlertDialog.Builder(ConnectedTargetActivity.this);
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(Html.fromHtml(getResources().getString(R.string.pb_server_connection)))
                    .setCancelable(true)
                    .setNeutralButton(R.string.ok, (dialog, which) -> retryServerError(dia, targetIdInput, dialog, which));
            alertDialogBuilder.create();
            if (!isFinishing() && !isDestroyed()) {
                alertDialogBuilder.show();
            } else {
                postToast(Html.fromHtml(getResources().getString(R.string.pb_server_connection)));
            }
            soundPool.play(rolloverSound, errorDialogVolume, errorDialogVolume, 1, 0, 1);
        } else if (res == 2) {
            setRefreshAnimating(false);
            connecting = false;
            String targetIdAndTrackingCode = userId + "/" + trackingCode;
            // Before the new entry goes in, the old connected entry and any stored entry with the
            // same key, compared without case, are removed, so the new entry is left as the one
            // flagged entry.
            if (!targets.isEmpty()) {
                for (Iterator<Map.Entry<String, String[]>> it = targets.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String[]> target = it.next();
                    if (!target.getValue()[0].equals("2")) { // Removes a matching target that is not the connected one
                        if (target.getKey().equalsIgnoreCase(targetIdAndTrackingCode)) {
                            it.remove();
                        }
                    } else { // Removes the previously connected target
                        it.remove();
                    }
                }
            }
            // Also drops the target's own record and every record whose value[8] names it,
            // compared without case.
            if (!targetInfo.isEmpty()) { // Removes records that match or belong to the target ID and tracking code
                for (Iterator<Map.Entry<String, String[]>> it1 = targetInfo.entrySet().iterator(); it1.hasNext(); ) {
                    Map.Entry<String, String[]> poi = it1.next();
                    if (!poi.getKey().equalsIgnoreCase(targetIdAndTrackingCode)) {
                        if (poi.getValue()[8].equalsIgnoreCase(targetIdAndTrackingCode)) {
                            it1.remove();
                        }
                    } else {
                        it1.remove();
                    }
                }
            }
            // Same credential handling as in onTargetConnected.
            prefs.edit().putBoolean("PREFILL_FOR_CONN", prefill.isChecked()).apply();
            if (prefill.isChecked()) {
                prefs.edit().putString("USER_ID", userId).apply();
                prefs.edit().putString("USER_PWD", password).apply();
                prefs.edit().putString("USER_TRACKING_CODE", trackingCode).apply();
                connectStartupBox.setEnabled(true);
                connectStartupBox.setTextColor(ContextCompat.getColor(ConnectedTargetActivity.this, R.color.button_color_theme2));
                connectStartupBox.setTypeface(null, Typeface.NORMAL);
            } else {
                prefs.edit().putString("USER_ID", "").apply();
                prefs.edit().putString("USER_PWD", "").apply();
                prefs.edit().putString("USER_TRACKING_CODE", "").apply();
                connectStartupBox.setEnabled(false);
                connectStartupBox.setTextColor(getResources().getColor(R.color.tickbox_text_disabled));
                connectStartupBox.setTypeface(null, Typeface.ITALIC);
            }
            // The date stored with the entry is the value the server returned, which
            // showTargetSystemDialog later shows as the creation date.
            String[] targetMeta = {"2", password, dt};    // "2" marks connected target
            targets.put(targetIdAndTrackingCode, targetMeta);
            TargetServerClient.retrieveTargetsAsync(userId, trackingCode);
            connectedTargetId = userId;
            connectedTrackingCode = trackingCode;
            connectButton.setText("Disconnect");
            systemImage.setAlpha(1f);
            systemImage.setOnClickListener(systemClickListener);
            transmissionStatus.setTextColor(getResources().getColor(R.color.myOrange));
            transmissionStatus.setText(getResources().getString(R.string.connected));
            targetIdText.setTypeface(null, Typeface.BOLD);
            trackingCodeText.setTypeface(null, Typeface.BOLD);
            targetIdText.setText(userId);
            trackingCodeText.setText(trackingCode);
            broadcastToggle.setEnabled(true);
            noPoiAssignedLabel.setVisibility(View.VISIBLE);
            shareButton.setEnabled(true);
            shareButton.setTextColor(getResources().getColor(R.color.button_color_theme2));
            shareButton.setTypeface(null, Typeface.BOLD);
            positionService.setCredentials(userId, password, trackingCode);
            new Thread(this::refreshTargetsWithDelay).start();
            // With broadcast-once ticked, broadcasting starts and no success toast is posted here;
            // otherwise a toast naming the target follows a 500 ms pause.
            if (broadcastOnceBox.isChecked()) {
                startBroadcastAfterPermission();
            } else {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                SpannableString ssUserId =  new SpannableString(userId);
                ssUserId.setSpan(new StyleSpan(Typeface.BOLD), 0, userId.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssUserId.setSpan(new StyleSpan(Typeface.ITALIC), 0, userId.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString ssTC =  new SpannableString(trackingCode);
                ssTC.setSpan(new StyleSpan(Typeface.BOLD), 0, ssTC.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssTC.setSpan(new StyleSpan(Typeface.ITALIC), 0, ssTC.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                postToast(Html.fromHtml(getResources().getString(R.string.connection_success) + " <b>" + ssUserId + "</b> "
                + "/ <b>" + ssTC + "</b> "));
            }

        } else if (res == 0 || res == 1 || res == 3) {
            // 1 offers a new target ID and 3 a new tracking code. Yes runs startConnectTarget with
            // the same input, and cancel reopens the form.
            if (res != 0) { // Offers to create a new target ID or tracking code
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ConnectedTargetActivity.this, AlertDialog.THEME_HOLO_DARK);
                if (res == 1) {
                    alertDialogBuilder.setTitle(R.string.dialog_title_newTargetID)
                        .setMessage(Html.fromHtml(getResources().getString(R.string.dialog_message_createTargetID)));
                } else {
                    alertDialogBuilder.setTitle(R.string.dialog_title_newTrackingCode)
                            .setMessage(Html.fromHtml(getResources().getString(R.string.dialog_message_createTrackingCode)));
                }
                alertDialogBuilder.setCancelable(false)
                        .setNegativeButton(R.string.yes, (dialog, which) -> startConnectTarget(userId, password, trackingCode, prefill, dialog, which))
                        .setNeutralButton(R.string.cancel, (dialog, which) -> retryAfterCancel(dia, targetIdInput, dialog, which));
                alertDialogBuilder.create();
                if (!isFinishing() && !isDestroyed()) {
                    alertDialogBuilder.show();
                }
            } else {                         // Failed connect
                AlertDialog.Builder alertDialogBuilder;
                alertDialogBuilder = new AlertDialog.Builder(ConnectedTargetActivity.this);
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(Html.fromHtml(getResources().getString(R.string.failedConnectTEST)))
                        .setCancelable(true)
                        .setNeutralButton(R.string.ok, (dialog, which) -> retryFailedConnect(dia, targetIdInput, dialog, which));
                alertDialogBuilder.create();
                if (!isFinishing() && !isDestroyed()) {
                    alertDialogBuilder.show();
                }
            }
            soundPool.play(rolloverSound, errorDialogVolume, errorDialogVolume, 1, 0, 1);
        }
        // The waiting dialog is closed here for every result.
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                if (!isFinishing() && !isDestroyed()) {
                    alertDialog.dismiss();
                }
            }
        }
        // Pairs with running = false, which validateAndConnect set before the attempt began.
        TargetServerClient.running = true;
        TargetServerClient.startPolling();

    }

    /**
     * Rotates the refresh icon in the connected targets view; it keeps rotating while {@code connecting} is set.
     *
     * @param animate selects the longer rotation (if true) or the shorter one (if false).
     */
    private void setRefreshAnimating(final boolean animate) {
        // 2160 degrees is six whole turns, and 2115 is 45 degrees short of that. In both cases the
        // animation is posted to the UI thread, so worker threads can call this.
        final int angle = animate ? 2160 : 2115;
        runOnUiThread(() -> animateRefresh(angle));
    }

    private void runConnectAndHandle(final String userId, final String password, final String trackingCode,
                                     DialogInterface dia, EditText targetIdInput, final CheckBox prefill,
                                     AlertDialog alertDialog) {
        // Calls connectTarget up to 20 times, 400 ms apart, while the code is below -10. It keeps
        // the code and value string of the last response, and handleConnectResult receives that
        // value as the date.
        int rv = -50;
        String timestamp = "";
        for (int i = 0; i < 20; i++) {
            ServerResponse serverResponse = TargetServerClient.connectTarget(userId, password, trackingCode);
            rv = serverResponse.getCode();
            timestamp = serverResponse.getValue();
            if (rv >= -10) {
                break;
            } else {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        final int result = rv;
        final String dt = timestamp;
        connecting = false;
        runOnUiThread(() -> handleConnectResult(result, dia, targetIdInput, userId,
                password, trackingCode, prefill, dt, alertDialog));
    }

    /**
     * Validates the Connect to Target input form and starts the connection.
     *
     * @param dia is the Connect to Target dialog
     */
    private void validateAndConnect(EditText userIdInput, EditText userPasswordInput, EditText trackingCodeInput, DialogInterface dia, int id) {
        // Checks run in order, and the first failure wins. After trimming, the ID must be 5 to 25
        // characters, the password 6 to 25 and the tracking code 5 to 25; then the ID and the code
        // are tested for forbidden characters. An ID "abcd" fails the first check. Each failure
        // shows a notice whose OK reopens the form, and the rollover sound plays at the end.
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        CheckBox prefill = ((Dialog)dia).findViewById(R.id.checkbox_prefill_upload);
        String userId = userIdInput.getText().toString().trim();
        String password = userPasswordInput.getText().toString().trim();
        String trackingCode = trackingCodeInput.getText().toString().trim();
        // find() matches anywhere in the value, so one forbidden character rejects it.
        Pattern containsUnauthorisedChars = Pattern.compile(getResources().getString(R.string.characters_unauthorised));
        Matcher matcher_testTargetId = containsUnauthorisedChars.matcher(userId);
        Matcher matcher_testTrackingCode = containsUnauthorisedChars.matcher(trackingCode);
        AlertDialog.Builder builder_retry;
        if (userId.length() < 5 || userId.length() > 25) {
            builder_retry = new AlertDialog.Builder(ConnectedTargetActivity.this);
            builder_retry.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error)
                    .setMessage(R.string.improperUserID).setCancelable(true)
                    .setNeutralButton(R.string.ok, (dialog, which) -> retryUserId(dia, userIdInput, dialog, which));
            builder_retry.create();
            if (!isFinishing() && !isDestroyed()) {
                builder_retry.show();
            }
        } else if (password.length() < 6 || password.length() > 25) {
            builder_retry = new AlertDialog.Builder(ConnectedTargetActivity.this);
            builder_retry.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error)
                    .setMessage(R.string.improperUserPWD).setCancelable(true)
                    .setNeutralButton(R.string.ok, (dialog, which) -> retryPassword(dia, userPasswordInput, dialog, which));
            builder_retry.create();
            if (!isFinishing() && !isDestroyed()) {
                builder_retry.show();
            }
        } else if (trackingCode.length() < 5 || trackingCode.length() > 25) {
            builder_retry = new AlertDialog.Builder(ConnectedTargetActivity.this);
            builder_retry.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.error).setMessage(R.string.improperTrackCode).setCancelable(true)
                    .setNeutralButton(R.string.ok, (dialog, which) -> retryTrackingCode(dia, trackingCodeInput, dialog, which));
            builder_retry.create();
            if (!isFinishing() && !isDestroyed()) {
                builder_retry.show();
            }
        } else if (matcher_testTargetId.find()) {
            Spanned dialogMsgTID = Html.fromHtml(getResources().getString(R.string.characters_unauthorised_errorMsg_Tid)
                    + getResources().getString(R.string.characters_unauthorised_errorMsg));
            builder_retry = new AlertDialog.Builder(ConnectedTargetActivity.this);
            builder_retry.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error)
                    .setMessage(dialogMsgTID).setCancelable(true)
                    .setNeutralButton(R.string.ok, (dialog, which) -> retryTargetId(dia, userIdInput, dialog, which));
            builder_retry.create();
            if (!isFinishing() && !isDestroyed()) {
                builder_retry.show();
            }
        } else if (matcher_testTrackingCode.find()) {
            Spanned dialogMsgTC = Html.fromHtml(getResources().getString(R.string.characters_unauthorised_errorMsg_TC)
                    + getResources().getString(R.string.characters_unauthorised_errorMsg));
            builder_retry = new AlertDialog.Builder(ConnectedTargetActivity.this);
            builder_retry.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error)
                    .setMessage(dialogMsgTC).setCancelable(true)
                    .setNeutralButton(R.string.ok, (dialog, which) -> retryUnauthorisedTrackingCode(dia, trackingCodeInput, dialog, which));
            builder_retry.create();
            if (!isFinishing() && !isDestroyed()) {
                builder_retry.show();
            }
        } else {
            // Server polling is stopped for the attempt and restarted in handleConnectResult.
            TargetServerClient.running = false;
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ConnectedTargetActivity.this);
            alertBuilder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.authenticating)
                    .setMessage(R.string.wait)
                    .setCancelable(false);

            final AlertDialog alertDialog = alertBuilder.create();
            if (!isFinishing() && !isDestroyed()) {
                alertDialog.show();
            }
            setRefreshAnimating(true);
            connecting = true;
            new Thread(() -> runConnectAndHandle(userId, password, trackingCode,
                    dia, userIdInput, prefill, alertDialog)).start();
            // Returning here skips the error sound that the failing branches reach.
            return;
        }
        soundPool.play(rolloverSound, errorDialogVolume, errorDialogVolume, 1, 0, 1);
    }

    /**
     * True stores the preference; false unticks the box, and its listener then stores false.
     */
    private void setBroadcastOnceConnect(boolean broadcastOnce ) {
        if (broadcastOnce) {
            prefs.edit().putBoolean("BRD_ONCE_CONN", true).apply();
        } else {
            broadcastOnceBox.setChecked(false);
        }
    }

    private static void cancelConnectDialog(DialogInterface dia, int id) {
        soundPool.play(buttonClickSound, clickVolume, clickVolume, 1, 0, 1);
        dia.cancel();
    }

    /**
     * Checks the network first, then OWNPOSITIONOK; either failure plays the issue sound and picks
     * a notice. Otherwise it turns broadcasting on and shows a notification giving the in-app
     * interval in seconds, so 10000 ms would read "10 SEC". It then waits 1 s and picks the
     * started toast. The chosen step runs on the UI thread.
     */
    private void startBroadcast() {
        Runnable r;
        if (isNetworkDown(ConnectedTargetActivity.this)) {
            soundPool.play(issueSoundId, issueVolume, issueVolume, 4, 0, 1);
            r = this::showNoBroadcastInternetDialog;
        } else if (!prefs.getBoolean("OWNPOSITIONOK", false)) {
            soundPool.play(issueSoundId, issueVolume, issueVolume, 4, 0, 1);
            r = this::showNoOpsForBroadcastDialog;
        } else {
            int interval;
            positionService.setBroadcasting(true);
            interval = getResources().getInteger(R.integer.in_app_brd_interval_default) / 1000;
            String cContentTitle = getResources().getString(
                    R.string.notification_broadcast);
            String cContentText = getResources().getString(
                    R.string.notification_broadcastInterval)
                    + "  " + interval + " SEC";
            positionService.showNotification(cContentTitle, true, cContentText);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            r = this::showBroadcastStarted;
        }
        runOnUiThread(r);
    }

    /**
     * Cancelling the connect dialog does nothing.
     */
    private static void ignoreCancel(DialogInterface dia) {
    }

    /**
     * Exceptions from the rebuild are dropped.
     */
    private void refreshTargetsOnUi() {
        try {
            ConnectedTargetActivity.this.rebuildTargetList();
        } catch (Exception ignored) {
        }}

    /**
     * Worker used by disconnectTarget: waits 400 ms, then rebuilds on the UI thread.
     */
    private void refreshTargetsWithPause () {
        try {
            Thread.sleep(400);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        runOnUiThread(this::refreshTargetsOnUi);
    }
}
