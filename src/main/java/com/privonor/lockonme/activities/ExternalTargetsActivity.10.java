package com.privonor.lockonme.activities;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.privonor.lockonme.R;
import app.server.ImageLoadTask;
import app.server.TargetItem;
import java.util.Map;
import java.util.Objects;

/**
 * Screen listing the external targets, fixed positions and their POIs.
 */

public class ExternalTargetsActivity extends BaseCompassActivity {

	private static boolean isResumed;
	private static Runnable pendingTask;
	private static int confirmSoundId;
	private static float primaryVolumeRatio;
	private static float bubbleButtonVolumeRatio;
	private static float secondaryVolumeRatio;
	private static Dialog activeDialog;
	private static int[] firstLookupTable;
	private static int[] secondLookupTable;
	private static int[] thirdLookupTable;
	private static int[] fourthLookupTable;
	private static int[] fifthLookupTable;
	private static int[] sixthLookupTable;
	private static int[] seventhLookupTable;
	private static int[] eighthLookupTable;
	private static int[] ninthLookupTable;
	private static int[] tenthLookupTable;
	private static int[] eleventhLookupTable;
	private static int[] twelfthLookupTable;
	
	private ExpandableListView targetList;	
	private String userName = "";
	private String connectedTrackingCode = "";
	private TextView statusText;
	private WebView webView;

	private final SparseArray<TargetItem> cachedTargets = new SparseArray<>();
	private boolean isBusy;
	private PoiListAdapter targetAdapter;
	
	
	/**
	 * Expandable list adapter: each group is a target or a fixed position,
	 * its children are the POIs (String[]) belonging to it.
	 */	
	private class PoiListAdapter extends BaseExpandableListAdapter {
		
		private SparseArray<TargetItem> groups;
		private final LayoutInflater inflater;
		
		/**
		 * Returns true so the long press is consumed and does not also trigger a click or expand.
		 */
		private boolean showLongPressMenu(String[] poi, int position, View v){
			soundPool.play(clickSoundId, clickVolume2, clickVolume2, 1, 0, 1.0f);

			AlertDialog. Builder builder = new AlertDialog. Builder(ExternalTargetsActivity.this, R.style.AlertDialogTheme);
			builder.setCancelable(true)
					.setOnCancelListener(DialogInterface::cancel)
					.setItems(R.array.dialog_long_press_movingTPOI, (di, which) ->
							onTargetPoiOption(poi, position, di, which));

			// create() builds a dialog that is then dropped. show() builds its own dialog and
			// displays it.
			builder.create();
			builder.show();
			return true;
		}

		private static void cancelPoiDialog(DialogInterface di, int which) {
			soundPool.play(clickSoundId, clickVolume2, clickVolume2, 1, 0, 1.0f);
			di.cancel();
		}

		private void showPoiUrlDialog(String[] poi, View v){
			soundPool.play(clickSoundId, clickVolume2, clickVolume2, 1, 0, 1.0f);

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_welcome_message, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(ExternalTargetsActivity.this, AlertDialog.THEME_HOLO_DARK);
			builder.setTitle(R.string.POIurlDialogTitle)
					.setCancelable(false)
					.setView(layout)
					.setNeutralButton(R.string.close, (di, which) -> cancelPoiDialog(di, which));

			// The URL in poi[8] is HTML-escaped both in the href and in the link text, so quotes
			// or angle brackets in it cannot break the markup. The two <br> pairs pad the link
			// vertically.
			Spanned styledText = Html.fromHtml("<br><br><a href='"+TextUtils.htmlEncode(poi[8])+"'>"+TextUtils.htmlEncode(poi[8])+"</a><br><br>");
			SpannableString mSpannableString = new SpannableString(styledText);
			// The colour span covers the whole text and also overrides the default link colour.
			mSpannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.LOMblue)),
					0, styledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			TextView dialogText = layout.findViewById(R.id.welcome_dialog_text);
			dialogText.setText(mSpannableString);
			((CheckBox)layout.findViewById(R.id.checkbox_welcome)).setVisibility(View.GONE);// must be hidden since we're having recourse to the 'welcome_dialog_text' view
			
			builder.show();
			// The movement method is set after show() so that taps on the link open it. Without it
			// the anchor is drawn but cannot be clicked.
			TextView msgTxt = layout.findViewById(R.id.welcome_dialog_text);
			msgTxt.setMovementMethod(LinkMovementMethod.getInstance());
		}

		private static void cancelImageDialog(DialogInterface di, int which) {
			soundPool.play(clickSoundId, clickVolume2, clickVolume2, 1, 0, 1.0f);
			di.cancel();
		}

		/**
		 * Must run on the UI thread. The image view is made INVISIBLE rather than GONE, so it
		 * keeps its place while the WebView is centred over it. Initial scale 1 with overview mode
		 * and a wide viewport fits the whole page into the dialog.
		 */
		private static void loadPoiImage(ImageView img, View layout, String[] poi) {
			img.setVisibility(View.INVISIBLE);
			WebView w=layout.findViewById(R.id.webView_POIimg);
			w.setVisibility(View.VISIBLE);
			w.loadUrl(poi[7]);						
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) w.getLayoutParams();
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			w.setLayoutParams(lp);						
			w.setInitialScale(1);
			w.getSettings().setLoadWithOverviewMode(true);
			w.getSettings().setUseWideViewPort(true);
			w.getSettings().setJavaScriptEnabled(true);
		}

		/**
		 * Runs on a background thread and sleeps 3 s. A height of 0 means ImageLoadTask has not
		 * filled the ImageView yet, so the URL in poi[7] is shown in a WebView instead. The view
		 * work is posted to the UI thread.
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

		private void showPoiImageDialog(String[] poi, View v){
			soundPool.play(clickSoundId, clickVolume2, clickVolume2, 1, 0, 1.0f);

			View layout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.dialog_poi_img, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(ExternalTargetsActivity.this, AlertDialog.THEME_HOLO_DARK);

			builder.setCancelable(true)
					.setView(layout)
					.setNeutralButton(getResources().getString(R.string.close), (di, which) -> cancelImageDialog(di, which));


			AlertDialog dlg = builder.create();
			
			// add spinwheel
			final ImageView spinWheel = layout.findViewById(R.id.imageView_dialog_poi_img_loader);		
			// 2160 degrees over 5400 ms is six turns, one every 0.9 s, repeated until the dialog
			// goes away.
			RotateAnimation anim = new RotateAnimation(0, 2160, 
						                   Animation.RELATIVE_TO_SELF, 0.5f, 
						                   Animation.RELATIVE_TO_SELF, 0.5f);
			
			anim.setDuration(5400);
			anim.setRepeatCount(Animation.INFINITE);
			spinWheel.startAnimation(anim);
			
			// Download the image
			final ImageView img = layout.findViewById(R.id.imageView_POIimgFULL);
			ImageLoadTask loadImg = new ImageLoadTask(img);
			// The download starts before dlg.show(), and the 3 s watchdog below starts at the same
			// moment, so the fallback can fire whether or not the dialog is still open.
			loadImg.execute(poi[7]);
			
			// watchdog: falls back to a WebView if the image is still empty after 3 s
			new Thread(() -> loadImageAfterDelay(img, layout, poi)).start();

	        dlg.show();
		}

		private static void cancelWithoutSound(DialogInterface di, int which) {
			di.cancel();
		}

		/**
		 * Writes the visibility into field 10 of the targetInfo entry for this label and into the
		 * item, so the two always agree. A label with no entry throws NullPointerException before
		 * anything changes.
		 */
		private static void setSubtargetVisible(String label, TargetItem item, View v) {
			soundPool.play(clickSoundId, clickVolume2, clickVolume2, 1, 0, 1.0f);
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
			soundPool.play(clickSoundId, clickVolume2, clickVolume2, 1, 0, 1.0f);
			di.cancel();
		}

		/**
		 * Any exception from the rebuild is swallowed, so a failed refresh leaves the current list
		 * on screen.
		 */
		private void refreshListQuietly() {
			try {
				rebuildTargetList();
			} catch(Exception ignored){}
		}

		/**
		 * Runs on a background thread. The 300 ms sleep delays the rebuild until after the dialog
		 * has closed and the groups have collapsed.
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
		 * Removes the entry at once and clears the busy state. All groups are collapsed so that no
		 * expanded group points at a shifted position, and the list is rebuilt 300 ms later on the
		 * UI thread.
		 */
		private void removeFixedPosition(String label, DialogInterface di, int which) {
			soundPool.play(clickSoundId, clickVolume2, clickVolume2, 1, 0, 1.0f);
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

		private void confirmRemoveFixedPosition(String label, View v) {
			soundPool.play(clickSoundId, clickVolume2, clickVolume2, 1, 0, 1.0f);
			new AlertDialog.Builder(ExternalTargetsActivity.this, AlertDialog.THEME_HOLO_DARK)
					.setMessage(R.string.remove_fixed_position)
					.setCancelable(true)
					.setNeutralButton(R.string.cancel, (di, which) -> cancelRemoveDialog(di, which))
					.setNegativeButton(R.string.yes, (di, which) -> removeFixedPosition(label, di, which)).create()
				.show();
		}

		/**
		 * Same rule as setSubtargetVisible, but the targetInfo key is the group title itself.
		 */
		private static void onGroupVisibilityChecked(TargetItem item, View v) {
			soundPool.play(clickSoundId, clickVolume2, clickVolume2, 1, 0, 1.0f);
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

		private static void cancelGroupDialog(DialogInterface di, int which){
			soundPool.play(clickSoundId, clickVolume2, clickVolume2, 1, 0, 1.0f);			
			di.cancel();
		}

		private void rebuildListQuietly() {
			try {
				rebuildTargetList();
			} catch(Exception ignored){}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Positions index the SparseArray by key, not by order, so groups must be keyed 0..n-1
			// with no gaps. A missing key returns null and causes a NullPointerException.
			return groups.get(groupPosition).pois.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Always 0 and hasStableIds is false, so the list cannot track rows by id across
			// changes.
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			LayoutInflater infalInflater = inflater;
			final String[] poiItem = (String[])getChild(groupPosition, childPosition);

			// A new row is inflated every time, and convertView is never reused. Listeners and
			// alpha values are therefore set fresh on each call, and buttons whose field is empty
			// keep the layout's default alpha and have no listener.
			convertView = infalInflater.inflate(R.layout.listrow_groupchild, null);
			((TextView) convertView.findViewById(R.id.children_titleLine)).setText(poiItem[0]);
			((TextView) convertView.findViewById(R.id.children_lineb)).setText(poiItem[1]+" \u2013 "+poiItem[2]);
			((TextView) convertView.findViewById(R.id.children_linec)).setText(poiItem[3]);
			((TextView) convertView.findViewById(R.id.children_lined)).setText(poiItem[4]);
			final ImageView btn_remove= convertView.findViewById(R.id.imageView_removePOI);
			final CheckBox chkBox = convertView.findViewById(R.id.children_checkBox_visibleOnMap);

			// Field 5 holds "visible" or another value. Any value other than "visible" shows the
			// box unchecked.
			chkBox.setChecked(poiItem[5].equals("visible"));
			chkBox.setOnClickListener(v -> setTargetVisibility(groupPosition, poiItem, v));

			final ImageView btn_note = convertView.findViewById(R.id.imageView_POInote);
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
			// A group counts as connected when its title contains the localized ConnectedTarget
			// string. Only POIs of such groups can be removed and get the connected long-press
			// menu, while the others get the target-POI menu.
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

		@Override
		public int getChildrenCount(int groupPosition) {
			return groups.get(groupPosition).pois.size();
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
			LayoutInflater inf = inflater;
			final RelativeLayout layout;
			
			convertView = inf.inflate(R.layout.listrow_group, null);
			
		    final View indicator =(View) convertView.findViewById(R.id.explist_indicator);
		    final TextView group_title =(TextView) convertView.findViewById(R.id.group_title);
		    final TextView group_lineb =(TextView) convertView.findViewById(R.id.lineb);
		    final TextView group_linec =(TextView) convertView.findViewById(R.id.linec);
		    final TextView group_lined =(TextView) convertView.findViewById(R.id.lined);
		    final CheckBox chkBox = convertView.findViewById(R.id.checkBox_visibleOnMap);
		    final TextView txtView_disengage = convertView.findViewById(R.id.textView_removeTarget);
		    layout = (RelativeLayout) convertView.findViewById(R.id.rl_disengage);
		    
		    // Hide the expand indicator for groups without children
		    if(this.getChildrenCount(groupPosition)==0)indicator.setVisibility(View.INVISIBLE);
		    else{
			    indicator.setVisibility(View.VISIBLE);
			    ((ImageView) indicator).setImageResource(isExpanded ? R.drawable.expander_ic_maximized_small : R.drawable.expander_ic_minimized_small);
		    }
		    
		    final TargetItem POI = (TargetItem) getGroup(groupPosition);

		    group_title.setCompoundDrawablePadding(10);
		    if(POI.title.contains(getResources().getString(R.string.ConnectedTarget))){
		     
				Drawable imgSelectIcon = getResources().getDrawable(R.drawable.map_userlocation_1);
				imgSelectIcon.setBounds(0, 0, toPx(25), toPx(25));
				group_title.setCompoundDrawables(imgSelectIcon, null, null, null);
				// Fewer than two children (0 or 1) uses the singular "POI", otherwise "POIs". For
				// 3 the title ends in "– 3 POIs".
				if(this.getChildrenCount(groupPosition)<2)group_title.setText(POI.title+" \u2013 "+ this.getChildrenCount(groupPosition)+" POI");
				else group_title.setText(POI.title+" \u2013 "+ this.getChildrenCount(groupPosition)+" POIs");
				group_lineb.setText("");
				group_lined.setVisibility(View.GONE);
				chkBox.setVisibility(View.GONE);
				layout.setVisibility(View.GONE);
				
		    }else{

				// These title checks use English literals, not resources, so they match only
				// titles built with those exact words.
				if(POI.title.contains("fixed position") || (POI.title.contains("fixed user position"))){
					// The label is the title up to one character before the first en dash, which
					// drops the space before it. For "Home – fixed position" the label is "Home".
					// A title without an en dash gives indexOf -1, and substring(0, -2) throws.
					String label = POI.title.substring(0, POI.title.indexOf("\u2013")-1);
					Drawable locIcon;
					if(POI.title.contains("fixed position"))
						locIcon = getResources().getDrawable(R.drawable.marine_radar_targetmarker_orange_tri_wide);
					else
						locIcon = getResources().getDrawable(R.drawable.marine_radar_targetmarker_red_tri_wide);
					
					locIcon.setBounds(0, 0, toPx(23), toPx(18));
					group_title.setCompoundDrawables(locIcon, null, null, null);
					group_title.setText(POI.title);
					group_lineb.setText(POI.infoLine);
					group_linec.setText(POI.positionLine+" \u2013 "+POI.positionSuffix);
					group_lined.setText(POI.detailLine);
					chkBox.setVisibility(View.VISIBLE);
					chkBox.setChecked(POI.visible);
					chkBox.setOnClickListener(v -> setSubtargetVisible(label, POI, v));
					txtView_disengage.setText(R.string.Remove);
					layout.setVisibility(View.VISIBLE);
					layout.setOnClickListener(v -> confirmRemoveFixedPosition(label, v));
					
				}
				else{
					Drawable locIcon = getResources().getDrawable(R.drawable.map_targetlocation_1);
					locIcon.setBounds(0, 0, toPx(25), toPx(25));
					group_title.setCompoundDrawables(locIcon, null, null, null);
					if(this.getChildrenCount(groupPosition)<2)group_title.setText(POI.title+" \u2013 "+ this.getChildrenCount(groupPosition)+" POI");
					else group_title.setText(POI.title+" \u2013 "+ this.getChildrenCount(groupPosition)+" POIs");
					
					// An infoLine that is blank after trimming leaves line b empty instead of
					// showing a lone dash and suffix.
					if(POI.infoLine.trim().equals(""))group_lineb.setText("");
					else group_lineb.setText(POI.infoLine+" \u2013 "+POI.infoSuffix);
					// An empty positionLine means there is no position, so the detail line and the
					// map checkbox are hidden.
					if(POI.positionLine.equals("")){
						group_linec.setText("");
						group_lined.setVisibility(View.GONE);
						chkBox.setVisibility(View.GONE);
					}else{
						group_linec.setText(POI.positionLine+" \u2013 "+POI.positionSuffix);
						group_lined.setText(POI.detailLine);
						chkBox.setVisibility(View.VISIBLE);
						chkBox.setChecked(POI.visible);
						chkBox.setOnClickListener(v -> onGroupVisibilityChecked(POI, v));
					}	
					txtView_disengage.setText(R.string.Disengage);
					layout.setVisibility(View.VISIBLE);
					layout.setOnClickListener(v -> confirmDisengage(POI, v));
				}
		    }	    

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return false;
		}
		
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
	
	private class PollingTask implements Runnable{

		private void refreshMapQuietly() {
			try {
				rebuildTargetList();
			} catch(Exception ignored){}
		}

		@Override
		public synchronized void run() {
			try {
				// Waits 0.7 s before the first pass, then 4 s between passes.
				Thread.sleep(700);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			// Loops every 4 s only while isResumed is true, so the thread ends on the first check
			// after the flag clears. Each pass looks for the first entry of targets whose state
			// field (index 0) is "2" and rebuilds the list on the UI thread.
			while(isResumed){
				for(Map.Entry<String, String[]> entry : targets.entrySet())
					if(entry.getValue()[0].equals("2")){
						// The key has the form "name/code": the part before the first '/' becomes
						// userName and the rest the tracking code. A key without '/' makes indexOf
						// return -1, and substring(0, -1) throws.
						userName = entry.getKey().substring(0, entry.getKey().indexOf("/"));
						connectedTrackingCode = entry.getKey().substring(entry.getKey().indexOf("/") + 1);
						break;
					}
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
