package com.privonor.lockonme.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privonor.lockonme.R;
import app.server.CoordinateConverter;
import app.server.TargetItem;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class ExternalTargetsActivity extends BaseCompassActivity {

  private Button actionButton;
  private ImageView infoIcon;
  private String userName = "";
  private String connectedTrackingCode = "";
  private TextView statusText;
  private ExpandableListView targetList;
  private RelativeLayout headerLayout;
  private LinearLayout contentLayout, footerLayout;
  private static float clickVolume2;
  private static int clickSoundId3;
  private WebView publicTargetsWebView;
  private PoiListAdapter targetAdapter;
  private final SparseArray<TargetItem> cachedTargets = new SparseArray<>();

  @SuppressLint("SimpleDateFormat")
  private void rebuildTargetList() {
    int isAnyTargetLocked = 0, isAnyTargetFixed = 0, makeUserPoiGroup = 0;
    String groupTitleString = "", groupBearingString = "";
    String groupLatLongString="", groupUtmMgrsString="";

    Date d;
    d= new Date();
    cachedTargets.clear();
    updateTargetPositions(0, 0, 0, 0, 0, 0);

    int indx = 0;
    for (Map.Entry<String, String[]> e: targetInfo.entrySet()) {

      //Checking if to add a 'My Target POS' group at the top:
      if (e.getValue()[7].equals("userPOI") && makeUserPoiGroup==0) {
        makeUserPoiGroup = 1;

        groupTitleString = userName+"/"+ connectedTrackingCode+" "+getResources().getString(R.string.ConnectedTarget);
        TargetItem grpUserPOI = new TargetItem(groupTitleString, "", "", "", "", "", "invisible");

        //Looping the list once more, holding the userPOI itself:
        for (Map.Entry<String, String[]> s: targetInfo.entrySet()) {
          if (s.getValue()[7].equals("userPOI")) {

            // Preparing rendering of distance:
            String distTopLine;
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
            String brgTopLine = "Bearing: " + (Math.round(Float.parseFloat(s.getValue()[3]) * 10)) / 10;

            // Preparing rendering of Lat Lon:
            String coordsTopLine = "Lat,lon: " + (Math.round(Double.parseDouble(s.getValue()[0]) * 1000000.0)) / 1000000.0 + "," + (Math.round(Double.parseDouble(s.getValue()[1]) * 1000000.0)) / 1000000.0;

            // Preparing rendering of UTM/MGRS:
            String utmTopLine = "" +
                "UTM: " + CoordinateConverter.toUtm(Double.parseDouble(s.getValue()[0]), Double.parseDouble(s.getValue()[1])) + " – " +
                "MGRS: " + CoordinateConverter.toMgrs(Double.parseDouble(s.getValue()[0]), Double.parseDouble(s.getValue()[1]));

            String[] line = {s.getValue()[9], distTopLine, brgTopLine, coordsTopLine, utmTopLine, s.getValue()[10], s.getValue()[13], s.getValue()[14], s.getValue()[15]};
            grpUserPOI.detailRows.add(line);
          }
        }
        cachedTargets.append(indx, grpUserPOI);
        indx++;
      }
      else if (e.getValue()[7].equals("moving")) {
        if (e.getValue()[1]==null) {
          //This moving target has no coordinates
          TargetItem grpATs = new TargetItem(e.getKey(), " ", "", "", "", "", e.getValue()[10]);

          //Looping the list once more, holding the ATs belonging (via regCode of movingTarget) to this group:
          for (Map.Entry<String, String[]> t: targetInfo.entrySet()) {
            if (t.getValue()[7].equals("targetPOI")) {
              if (t.getValue()[8].equals(e.getKey())) {  //Entry's regCode (here key) matches the hosting moving target's regCode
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
                String brgStringAT = "Bearing: " + (Math.round(Float.parseFloat(t.getValue()[3]) * 10)) / 10;

                // Preparing rendering of Lat Lon:
                String coordsString = "Lat,lon: " + (Math.round(Double.parseDouble(t.getValue()[0]) * 1e6)) / 1000000.0 + "," + (Math.round(Double.parseDouble(t.getValue()[1]) * 1e6)) / 1000000.0;

                // Preparing rendering of UTM/MGRS:
                String brgUtmStringAT = "UTM: " + CoordinateConverter.toUtm(Double.parseDouble(t.getValue()[0]),Double.parseDouble(t.getValue()[1])) + " – " +
                    "MGRS: " + CoordinateConverter.toMgrs(Double.parseDouble(t.getValue()[0]),Double.parseDouble(t.getValue()[1]));

                String[] line = {t.getValue()[9].replace("/", " / ")   //The POI's description text
                    , rangeStringAT //The AT's distance to our position
                    , brgStringAT //The AT's bearing
                    , coordsString //The POIs Lat Lon
                    , brgUtmStringAT // The POIs UTM and MGRS
                    , t.getValue()[10] // The POI's regNo
                    , t.getValue()[13]
                    , t.getValue()[14]
                    , t.getValue()[15]};
                grpATs.detailRows.add(line);
              }
            }
          }
          cachedTargets.append(indx, grpATs);
          indx++;

        }
        else {
          //This is a real moving target WITH coordinates
          //Preparing rendering of distance:
          String distString;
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
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
            d = sdf.parse(e.getValue()[6]);
          } catch (ParseException raz) {
            raz.printStackTrace();
          }
          secondsAgo = (System.currentTimeMillis() - d.getTime()) / 1000F;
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

          String mTargetRegNo = e.getKey();

          // Preparing rendering of bearing:
          String brgString = "Bearing: " + (Math.round(Float.parseFloat(e.getValue()[3]) * 10)) / 10;

          // Preparing rendering of Lat Lon:
          String coordsStringLongForm = "Lat,lon: " + (Math.round(Double.parseDouble(e.getValue()[0]) * 1e6)) / 1000000.0 + "," + (Math.round(Double.parseDouble(e.getValue()[1]) * 1e6)) / 1000000.0;

          // Preparing rendering of UTM/MGRS:
          String brgUtmString = "UTM: " + CoordinateConverter.toUtm(Double.parseDouble(e.getValue()[0]), Double.parseDouble(e.getValue()[1])) + " – " +
              "MGRS: " + CoordinateConverter.toMgrs(Double.parseDouble(e.getValue()[0]), Double.parseDouble(e.getValue()[1]));
          TargetItem grp = new TargetItem(mTargetRegNo, distString, brgString, timeAgoString, coordsStringLongForm, brgUtmString, e.getValue()[10]);

          //Looping the list once more, holding the ATs belonging (via regCode of movingTarget) to this group:
          for (Map.Entry<String, String[]> t: targetInfo.entrySet()) {
            if (t.getValue()[8].equals(e.getKey())) {  //Entry's regCode (here key) matches the currently focused target regCode

              // Preparing rendering of distance:
              String rangeStringAT;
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
              String brgStringAT = "Bearing: " + (Math.round(Float.parseFloat(t.getValue()[3]) * 10)) / 10;

              // Preparing rendering of Lat Lon:
              String coordsStringLongFormAT = "Lat,lon: " + (Math.round(Double.parseDouble(t.getValue()[0]) * 1e6)) / 1000000.0 + "," + (Math.round(Double.parseDouble(t.getValue()[1]) * 1e6)) / 1000000.0;

              // Preparing rendering of UTM/MGRS:
              String brgUtmStringAT = "UTM: " + CoordinateConverter.toUtm(Double.parseDouble(t.getValue()[0]),Double.parseDouble(t.getValue()[1])) + " – " +
                  "MGRS: " + CoordinateConverter.toMgrs(Double.parseDouble(t.getValue()[0]),Double.parseDouble(t.getValue()[1]));

              String[] desc = new String[]{t.getValue()[9], rangeStringAT, brgStringAT, coordsStringLongFormAT, brgUtmStringAT, t.getValue()[10], t.getValue()[13],t.getValue()[14],t.getValue()[15]};
              grp.detailRows.add(desc);
            }
          }
          cachedTargets.append(indx, grp);
          indx++;
        }
        isAnyTargetLocked = 1;
      }
      else if (e.getValue()[7].equals("SMStarget")) {
        //Fixed target received by SMS

        //Preparing rendering of distance:
        String rangeString;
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

        groupTitleString = e.getKey()+" – SMS fixed position";

        // Preparing rendering of bearing:
        groupBearingString = "Bearing: " + (Math.round(Float.parseFloat(e.getValue()[3]) * 10)) / 10;

        // Preparing rendering of Lat Lon:
        groupLatLongString = "Lat,lon: " + (Math.round(Double.parseDouble(e.getValue()[0]) * 1e6)) / 1000000.0 + "," + (Math.round(Double.parseDouble(e.getValue()[1]) * 1e6)) / 1000000.0;

        // Preparing rendering of UTM/MGRS:
        groupUtmMgrsString = "UTM: " + CoordinateConverter.toUtm(Double.parseDouble(e.getValue()[0]),Double.parseDouble(e.getValue()[1])) + " – " +
            "MGRS: " + CoordinateConverter.toMgrs(Double.parseDouble(e.getValue()[0]),Double.parseDouble(e.getValue()[1]));

        TargetItem grp = new TargetItem(groupTitleString, rangeString, groupBearingString, timeAgoString, groupLatLongString, groupUtmMgrsString, e.getValue()[10]);
        cachedTargets.append(indx, grp);
        indx++;

        isAnyTargetFixed = 1;
      }
      else if (e.getValue()[7].equals("MGRStarget") || e.getValue()[7].equals("DTMFtarget") || e.getValue()[7].equals("LATLONtarget") || e.getValue()[7].equals("USERFIXPOS")) {

        //Fixed position targets

        //Preparing rendering of distance:
        String rangeString;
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
        groupBearingString = "Bearing: " + (Math.round(Float.parseFloat(e.getValue()[3]) * 10)) / 10;

        // Preparing rendering of Lat Lon:
        groupLatLongString = "Lat,lon: " + (Math.round(Double.parseDouble(e.getValue()[0]) * 1e6)) / 1000000.0 + "," + (Math.round(Double.parseDouble(e.getValue()[1]) * 1e6)) / 1000000.0;

        // Preparing rendering of UTM/MGRS:
        String groupUtmMgrsStringT = "UTM: " + CoordinateConverter.toUtm(Double.parseDouble(e.getValue()[0]),Double.parseDouble(e.getValue()[1])) + " – " +
            "MGRS: " + CoordinateConverter.toMgrs(Double.parseDouble(e.getValue()[0]),Double.parseDouble(e.getValue()[1]));

        TargetItem stp = new TargetItem(groupTitleString, rangeString, groupBearingString, "", groupLatLongString,groupUtmMgrsStringT, e.getValue()[10]);

        cachedTargets.append(indx, stp);
        indx++;

        isAnyTargetFixed = 1;
      }
    }

    // Set target list Header text
    if (isAnyTargetLocked==1) {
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
      targetAdapter = new PoiListAdapter(cachedTargets);
      targetList.setAdapter(targetAdapter);
    } else {
      targetAdapter.refreshTargets(cachedTargets);
      targetAdapter.notifyDataSetChanged();
    }

    // Keep the list's scroll position
    Parcelable state = targetList.onSaveInstanceState();
    targetList.onRestoreInstanceState(state);

    // Add 'LongPressListener
    targetList.setOnItemLongClickListener(this::onTargetLongPress);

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

  private void showPublicTargets(){
    headerLayout.setVisibility(View.VISIBLE);
    contentLayout.setVisibility(View.VISIBLE);
    footerLayout.setVisibility(View.VISIBLE);

    // Create spinner rotation animation
    RotateAnimation mSpinTopIconAnimation = new RotateAnimation(0, 2160, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    mSpinTopIconAnimation.setDuration(5400);
    mSpinTopIconAnimation.setRepeatCount(Animation.INFINITE);
    infoIcon.startAnimation(mSpinTopIconAnimation); // Spin the icon

    publicTargetsWebView.getSettings().setUseWideViewPort(true);
    publicTargetsWebView.setInitialScale(100);
    publicTargetsWebView.setVerticalScrollBarEnabled(true);
    publicTargetsWebView.setHorizontalScrollBarEnabled(true);
    publicTargetsWebView.setScrollbarFadingEnabled(false);

    publicTargetsWebView.getSettings().setJavaScriptEnabled(true);
    publicTargetsWebView.addJavascriptInterface(new TrackingBridge(this), "Android");
    publicTargetsWebView.loadUrl(getResources().getString(R.string.PublicTargetsIframeURL)); // Load WebPage
  }

  private void showAddTargetDialog(View view) {
    // Play Button Click Sound
    soundPool.play(clickSoundId3, clickVolume2, clickVolume2, 1, 0, 1f);
    AlertDialog.Builder addTargetDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
    addTargetDialog.setTitle(R.string.dialog_title_addTarget)
        .setCancelable(true)
        .setItems(R.array.dialog_array_add_target, this::onAddTargetOption);

    addTargetDialog.create();
    // Display the dialog
    addTargetDialog.show();
  }

  private void animateSpinner(boolean mAnimate) {
    final int rotation = mAnimate ? 2160 : 2115;
    runOnUiThread(() -> startIconRotation(rotation));
  }

}
