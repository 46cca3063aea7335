package com.privonor.lockonme.activities;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.privonor.lockonme.R;
import com.privonor.lockonme.fft.AnalyzeActivity;

import app.server.CoordinateConverter;
import app.server.TargetItem;
import app.server.TargetServerClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map.Entry;

public class ExternalTargetsActivity extends BaseActivity
   {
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

   private boolean isBusy;
   private LinearLayout contentLayout;
   private WebView webView;

   // Target list and state
   private ExpandableListView targetList;
   private PoiListAdapter targetAdapter;

   private String lastMessage;
   private String userName = "";
   private String connectedTrackingCode = "";

   private final SparseArray<TargetItem> cachedTargets = new SparseArray<>();

   private SQLiteDatabase database = null;

   private class PoiListAdapter extends BaseExpandableListAdapter
      {
      private SparseArray<TargetItem> groups;
      private final LayoutInflater inflater;

      private void showRemovePoiDialog(String[] poiData, View view)
         {
         BaseActivity.soundPool.play(BaseActivity.clickSoundId, 
                                     BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1f);

         String userName = "", trackingCode = "", poiId = "", poiTitle = poiData[0];

         // Takes the first entry whose status field is "2" and splits its key "user/code" at the
         // first slash; if none matches, all three values stay empty.
         Iterator<Entry<String, String[]>> entries = BaseActivity.targets.entrySet().iterator();

         while (entries.hasNext()) 
            {
            Entry<String, String[]> entry = entries.next();

            // A value array that is empty throws here, and a key without a slash makes indexOf
            // return -1, so substring throws.
            if (entry.getValue()[0].equals("2")) 
               {
               userName = entry.getKey().substring(0, entry.getKey().indexOf("/"));
               trackingCode = entry.getKey().substring(entry.getKey().indexOf("/") + 1);
               poiId = entry.getValue()[1];
               break;
               }
            }

         // Effectively final copies for the button listener
         final String removeUser = userName;
         final String removePoiId = poiId;
         final String removeCode = trackingCode;

         AlertDialog.Builder builder = new AlertDialog.Builder(ExternalTargetsActivity.this, AlertDialog.THEME_HOLO_DARK);
         // The title and user are inserted into HTML without escaping, so markup inside them is
         // rendered.
         builder.setMessage(Html.fromHtml(getResources().getString(R.string.dialog_message_removePOI_part1) + " <b><i> " + poiTitle + " </i></b> " + getResources().getString(R.string.dialog_message_removePOI_part2) + "<b>" + userName + " </b>/<b> " + trackingCode + "</b>)?"))
                .setCancelable(true)
                .setNeutralButton(R.string.cancel, (dialog, which) -> dismissDialog(dialog, which))
                .setNegativeButton(R.string.Remove, (dialog, which) -> onConnectConfirmed(removeUser, removePoiId, removeCode, poiTitle, dialog, which));
         builder.create();

         // Showing a dialog for a finishing or destroyed activity would fail, so the dialog is
         // only built in that case.
         if ((!ExternalTargetsActivity.this.isFinishing()) && (!ExternalTargetsActivity.this.isDestroyed()))
            builder.show();
         }

      private static void cancelRemoveDialog(DialogInterface dialog, int which)
         {
         dialog.cancel();
         }

      private static void removeStoredPoi(String userName, String trackingCode, String poiId)
         {
         // Keys in targetInfo have the form user/trackingCode/id, for example "ann/X7/12".
         String key = userName + "/" + trackingCode + "/"+ poiId;
         BaseActivity.targetInfo.remove(key);
         }

      private void onPoiRemoved()
         {
         // A failure while rebuilding must not stop the confirmation toast from showing.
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

      private void waitThenNotify()
         {
         try 
            {
            // The 200 ms pause lets the removal already posted to the UI thread finish before the
            // list is rebuilt.
            Thread.sleep(200L);
            } 
         catch (InterruptedException e) 
            {
            e.printStackTrace();
            }

         // The rebuild touches views, so it is posted back to the UI thread instead of running on
         // this worker thread.
         ExternalTargetsActivity.this.runOnUiThread(this::onPoiRemoved);
         }

      private void showPoiNoteDialog(String[] poiData, View view)
         {
         BaseActivity.soundPool.play(BaseActivity.clickSoundId, 
                                     BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1f);

         AlertDialog.Builder builder = new AlertDialog.Builder(ExternalTargetsActivity.this, AlertDialog.THEME_HOLO_DARK);
            // Field 6 of the point data holds the note, and it is shown as HTML.
            builder.setTitle(getResources().getString(R.string.POInoteDialogTitle))
                   .setMessage(Html.fromHtml(poiData[6]))
                   .setCancelable(true)
                   .setNeutralButton(getResources().getString(R.string.close), (dialog, which) -> cancelDialog(dialog, which));

         AlertDialog alert = builder.create();
         alert.show();
         }

      /**
       * Runs on a background thread started by startRemovePoi and must never be called on the UI
       * thread, because it sleeps between retries.
       */
      private void removePoiOnServer(String userName, String poiId, String trackingCode, String poiTitle)
         {
         animateSpinner(true);
         // Marks the activity as busy until every retry has finished.
         isBusy = true;

         // The retry limit and the pause are local constants and are not shared with any other
         // method.
         final int MAX_TRIES = 10;
         final long SLEEP_MS = 400L;

         // Starts below the retry threshold so the error dialog is shown if the loop never gets a
         // reply.
         int status = -50;

         // Tries at most 10 times, 400 ms apart, so a persistent failure blocks this worker thread
         // for roughly four seconds before giving up.
         for (int i = 0; i < MAX_TRIES; i++)
            {
            status = TargetServerClient.removePoi(userName, poiId, trackingCode, poiTitle);

            // Status values of -10 or higher end the retries; anything lower counts as a transient
            // failure and is retried after a pause.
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

         // Only a status of exactly 2 counts as a successful removal; every other value, including
         // non-negative ones, shows the connection error.
         if (status != 2) 
            {
            showDialogOnUi(Html.fromHtml(getResources().getString(R.string.pb_server_connection)), ExternalTargetsActivity.this);
            } 
         else 
            {
            // The stored entry is removed on the UI thread so the shared map is not changed while
            // the list may be reading it.
            runOnUiThread(() -> removeStoredPoi(userName, trackingCode, poiTitle));
            // A separate thread waits before rebuilding, which gives the queued removal time to
            // run first on the UI thread.
            new Thread(this::waitThenNotify).start();
            }
         }

      private void startRemovePoi(String userName, String poiId, String trackingCode, String poiTitle, DialogInterface dialog, int which)
         {
         new Thread(() -> removePoiOnServer(userName, poiId, trackingCode, poiTitle)).start();
         }

      private void shareUserPoi(String poiName, DialogInterface dialog, int which)
{
    BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1f);

    String lat = "";
    String lon = "";
    String encodedNote = "";

    // User points are keyed as user/trackingCode/title, using the currently connected user and
    // tracking code.
    String key = userName + "/" + connectedTrackingCode + "/" + poiName;

    Iterator<Entry<String, String[]>> entries = BaseActivity.targetInfo.entrySet().iterator();

    while (entries.hasNext()) {
        Entry<String, String[]> entry = entries.next();

        // Both the type tag in field 7 and the full key must match; field 9 holds the note that is
        // placed in the shared link.
        if (entry.getValue()[7].equals("userPOI") && entry.getKey().equals(key)) {
            lat = entry.getValue()[0];
            lon = entry.getValue()[1];

            try {
                // URLEncoder writes spaces as "+", which is changed to "%20" so that a note like
                // "two words" becomes "two%20words".
                encodedNote = URLEncoder.encode(entry.getValue()[9], "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                ExternalTargetsActivity.this.postToast(getResources().getString(R.string.encoding_error));
                // If encoding fails, the link still carries a fixed placeholder note.
                encodedNote = "marker";
            }

            break;
        }
    }

    // Both coordinates stay empty when no entry matched, and parseDouble then throws
    // NumberFormatException before any share option runs.
    String mgrs = CoordinateConverter.toMgrs(Double.parseDouble(lat), Double.parseDouble(lon));
    String utm = CoordinateConverter.toUtm(Double.parseDouble(lat), Double.parseDouble(lon));

    // The value of which is the index of the tapped item in dialog_items_shareChan_fixedP: 0 is
    // SMS, 1 is email, 2 is WhatsApp, and any other index opens the analysis screen.
    if (which == 0) {
        String body = "* LockOnMe * Fixed position:\n" +
                getResources().getString(R.string.webappCoreURL) +
                "?fp=" + lat + "/" + lon + "/" + encodedNote;

        shareBySms(body);

    } else if (which == 1) {
        // Share via Email

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The "mailto:" data limits the chooser to apps that handle email.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT,
                getResources().getString(R.string.sendingFixedPosition_email_subject));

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
            // The chooser lets the user pick an email app; if none exists, a toast is shown
            // instead.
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
            // Binding to one package means a missing WhatsApp install raises
            // ActivityNotFoundException, which is reported by toast.
            whatsappIntent.setPackage("com.whatsapp");
            ExternalTargetsActivity.this.startActivity(whatsappIntent);

        } catch (ActivityNotFoundException e) {
            ExternalTargetsActivity.this.postToast(getResources().getString(R.string.no_whatsapp));
        }

    } else {
        // This activity is closed after the launch, so returning from the analysis screen does not
        // come back to this list.
        AnalyzeActivity.launch(1, 1, Double.parseDouble(lat), Double.parseDouble(lon), "", "",
                ExternalTargetsActivity.this);

        ExternalTargetsActivity.this.finish();
    }
}

      private void onConnectedPoiOption(String[] poiData, DialogInterface dialog, int which)
         {
         BaseActivity.soundPool.play(BaseActivity.clickSoundId, 
                                     BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1f);

         String poiTitle = poiData[0];

         // Index 0 of dialog_long_press_connectedTPOI asks to remove the point and index 1 offers
         // sharing; other indices do nothing.
         if (which == 0) 
            {
            // Local copies shadow the activity's userName, so the confirmation dialog shows the
            // values found in targets.
            String userName = "", trackingCode = "", poiId = "";

            Iterator<Entry<String, String[]>> entries = BaseActivity.targets.entrySet().iterator();

            while (entries.hasNext()) 
               {
               Entry<String, String[]> entry = entries.next();

               if (entry.getValue()[0].equals("2")) 
                  {
                  userName = entry.getKey().substring(0, entry.getKey().indexOf("/"));
                  trackingCode = entry.getKey().substring(entry.getKey().indexOf("/") + 1);
                  poiId = entry.getValue()[1];
                  break;
                  }
               }

            // Effectively final copies for the button listener
            final String removeUser = userName;
            final String removePoiId = poiId;
            final String removeCode = trackingCode;

            AlertDialog.Builder builder = new AlertDialog.Builder(ExternalTargetsActivity.this, AlertDialog.THEME_HOLO_DARK);
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.dialog_message_removePOI_part1) + " <b><i> " + poiTitle + " </i></b> " + getResources().getString(R.string.dialog_message_removePOI_part2) + "<b>" + userName + " </b>/<b> " + trackingCode + "</b>)?"))
                   .setCancelable(true)
                   .setNeutralButton(R.string.cancel, (dialog1, which1) -> cancelRemoveDialog(dialog1, which1))
                   .setNegativeButton(R.string.Remove, (dialog1, which1) -> startRemovePoi(removeUser, removePoiId, removeCode, poiTitle, dialog1, which1));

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
                             (dialog1, which1) -> shareUserPoi(poiTitle, dialog1, which1));

            builder.create();
            builder.show();
            }
         }

      /**
       * Returns true so the long press counts as handled and no click event follows it.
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

      private void shareTargetPoi(int groupPosition, String poiTitle, DialogInterface dialog, int which) 
         {
         BaseActivity.soundPool.play(BaseActivity.clickSoundId, 
                                     BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1f);

         String lat = "";
         String lon = "";
         String encodedNote = "";

         // Target points are keyed as trackingCode/title, with no user part, unlike user points.
         String key = this.groups.get(groupPosition).trackingCode + "/" + poiTitle;

         Iterator<Entry<String, String[]>> entries = BaseActivity.targetInfo.entrySet().iterator();

         while (entries.hasNext()) 
            {
            Entry<String, String[]> entry = entries.next();

            // Only entries tagged "targetPOI" match, so a user point that shares the same key is
            // never taken here.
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

         // Generate Coordinates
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

      private void onTargetPoiOption(String[] poiData, int groupPosition, DialogInterface dialog, int which) 
         {
         BaseActivity.soundPool.play(BaseActivity.clickSoundId, 
                                     BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1f);

         String poiTitle = poiData[0];

         if (which == 0) 
            {
            // Copying a target point requires a connected user; an empty userName shows a prompt
            // instead.
            if (ExternalTargetsActivity.this.userName.equals("")) 
               ExternalTargetsActivity.this.showDialogOnUi(Html.fromHtml(getResources().getString(R.string.connect_first)), ExternalTargetsActivity.this);
            else 
               {
               // Uses the tracking code of the tapped group, so groupPosition must be a valid key
               // in groups.
               String key = this.groups.get(groupPosition).trackingCode + "/" + poiTitle;

               Iterator<Entry<String, String[]>> entries = BaseActivity.targetInfo.entrySet().iterator();

               while (entries.hasNext()) 
                  {
                  Entry<String, String[]> entry = entries.next();

                  if (entry.getValue()[7].equals("targetPOI") && entry.getKey().equals(key)) 
                     {
                     double lat = Double.parseDouble((entry.getValue())[0]);
                     double lon = Double.parseDouble((entry.getValue())[1]);

                     // Opens the add dialog in mode 2 with the target's coordinates; if no entry
                     // matches, nothing is shown.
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
                             (dialog1, which1) -> shareTargetPoi(groupPosition, poiTitle, dialog1, which1));

            builder.create();
            builder.show();
            }
         }
      }
   }
