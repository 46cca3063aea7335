package com.privonor.lockonme.activities;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import com.privonor.lockonme.R;
import java.util.Map;
import java.util.Objects;

import tasks.PoiSaveTask;

public class ExternalTargetsActivity extends BaseCompassActivity{

	private static int clickSoundId3;
	private static int errorSoundId;
	private static int infoSoundId;
	private static float clickVolume2;
	private static float errorVolume;
	private static float infoVolume;

	private static Dialog currentDialog;

	// selection codes and icons of the POI icon picker tabs
	private static int[] placesCodes;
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

	private boolean isBusy;
    private WebView webView;
	private RelativeLayout headerLayout;
	private ExpandableListView targetList;
	private PoiListAdapter targetAdapter;
	private String lastMessage;
	private String userName = "";
	private String connectedTrackingCode = ""; 
	private SQLiteDatabase database = null;	

	/**
	 * Validates the POI edit dialog and, if the title is set, the image URL is acceptable and no
	 * matching user POI exists, saves it on a background thread. The DialogInterface passed in is
	 * the edit dialog itself and is cast to Dialog to read its fields.
	 */
	private void savePoi(String ownerName, String ownerCode, final String fullName2, double theLatitude, double theLongitude, DialogInterface dialog2, int id) {
		// POI set: save poi
		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f );

	 	final Dialog dialog4 = (Dialog)dialog2;
	 	 
		// get the text inserted 
		final EditText et3 = (EditText)dialog4.findViewById(R.id.POI_editTitle);

		final EditText et4 = (EditText)dialog4.findViewById(R.id.POI_editNote);

		final EditText et5 = (EditText)dialog4.findViewById(R.id.POI_editURL);

		final EditText et6 = (EditText)dialog4.findViewById(R.id.POI_editImgURL);

		String title = et3.getText().toString().trim();
		String poiNote = et4.getText().toString().trim();
		String poiURL = et5.getText().toString().trim();
		String poiImgURL = et6.getText().toString().trim();

		// All four fields are trimmed first, so a title of only spaces counts as empty here.
		if (title.length() == 0) {
		    
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(android.R.drawable.ic_dialog_alert).
				setMessage(R.string.improperPOItitle).
				setCancelable(true).
				setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							reopenEditDialog(dialog4, et3, dialog, id);		
						}
					});

			builder.create();				

			builder.show();
			 
			// play an error sound here
			soundPool.play(errorSoundId, errorVolume, errorVolume, 1, 0, 1.0f );
						    			
		}else {	
			// The image URL is optional: an empty value skips the web URL check, and only a
			// non-empty value must pass it.
			if (!poiImgURL.equals("") && isNotWebUrl(poiImgURL)) {
			    
				AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
	
				builder.setIcon(android.R.drawable.ic_dialog_alert).
					setMessage(R.string.improperPOIimgURL).
					setCancelable(true).
					setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
								reopenDialogOnCancel(dialog4, et3, dialog, id);		
							}
						});
	
				builder.create();				
	
				builder.show();
				 
				// play an error sound here
				soundPool.play(errorSoundId, errorVolume, errorVolume, 1, 0, 1.0f );
							    					
			}else {
				// check if the POI already exists
	
				boolean noDuplicate = true;  
				if (! BaseCompassActivity.targetInfo.isEmpty()) {
	
					// Every entry is scanned and a match does not stop the loop, so more than one
					// match would show more than one prompt.
					for (Map.Entry<String,String[]> entry : BaseCompassActivity.targetInfo.entrySet()) {	        
	
						// Keys are built as owner name, owner code and title joined by "/", e.g.
						// "anna/X1/Camp". The match ignores case, so "camp" also counts as a
						// duplicate.
						String searchThis = ownerName +"/"+ownerCode+"/"+title; 				    		
	
						if (entry.getKey().equalsIgnoreCase(searchThis)) {	
	
							// Field 7 holds the target type. Only entries stored as "userPOI"
							// block the save; a "targetPOI" with the same key does not.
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
															reopenDialogOnDismiss(dialog4, et3, dialog, id);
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
	
				// The busy flag and spinner are set before the thread starts. Saving happens in
				// PoiSaveTask, which receives the edit dialog.
				if (noDuplicate) {
					// move activityIndicator
 					animateSpinner(true);
					isBusy = true;
					// save the POI on a background thread
					PoiSaveTask renderNewMap = new PoiSaveTask(this, ownerName, fullName2, ownerCode, title, poiNote, poiURL, poiImgURL, theLatitude, theLongitude, dialog4);				
	
					Thread newMap2 = new Thread(renderNewMap);				
	
					newMap2.start();
	 			}   					    		
			}	
		}
	
	}

	/**
	 * cancel() rather than dismiss(), so a cancel listener on the dialog also fires.
	 */
	private static void hidePresetInfo(DialogInterface dialog, int which) {
		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f );
	
		dialog.cancel();
	}

	private static View tabContent(View view, String tag) {
		return view;
	}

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

	private void onPlacesIconSelected(ImageView iconSelected, AdapterView<?> viewGroup, View view, int i, long l) {
		// The position in the grid indexes both parallel arrays, so the codes and icons for a tab
		// must have the same order and length. The code is kept as a decimal string.
		lastMessage = Integer.toString(placesCodes[i]);
		iconSelected.setImageResource(placesIcons[i]);
		currentDialog.dismiss();			
	}

	private void hideOverlayPanel(View view) {
		BaseCompassActivity.soundPool.play(clickSoundId3, clickVolume2, clickVolume2, 1, 0, 1.0f );
		
		// INVISIBLE hides the header but keeps its space in the layout.
		headerLayout.setVisibility(View.INVISIBLE);
	}

	private void onNavigationIconSelected(ImageView iconSelected, AdapterView<?> viewGroup, View view, int i, long l) {
		lastMessage = Integer.toString(navigationCodes[i]);
		iconSelected.setImageResource(navigationIcons[i]);
		currentDialog.dismiss();			
	}
	
	/**
	 * Groups are collapsed before the rebuild so that no expanded position refers to a group that
	 * may move or disappear. Any exception from the rebuild is swallowed, and the list keeps its
	 * previous content.
	 */
	private void collapseAllGroups() {
		if (targetAdapter != null) {
			for (int i=0; i<targetAdapter.getGroupCount(); i++)
				targetList.collapseGroup(i);
		}
		
		try {
			rebuildTargetList();
		} catch (Exception e) {
			// failures while rebuilding the list are ignored
		}
	}

	private void onTransportIconSelected(ImageView iconSelected, AdapterView<?> viewGroup, View view, int i, long l) {
		lastMessage = Integer.toString(transportCodes[i]);
		iconSelected.setImageResource(transportIcons[i]);
		currentDialog.dismiss();
	}

	private void loadTargetList(Dialog dialog, AdapterView<?> viewGroup, View view, int i, long l) {
			
		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f );

		String searchThis2 = ((TextView) view.findViewById(android.R.id.text1)).getText().toString();

		// Column order matters: the getString indexes below read 0 targetid, 1 lat, 2 lon, 3
		// updatetime, 4 fixmovind, 5 poitarget, 6 poititle, 7 poiicon, 8 direction, 9 poinote, 10
		// poiimgurl, 11 poiurl. Changing the SELECT list shifts every index.
		final Cursor cursor3 = database.rawQuery("SELECT targetid,targetlat,targetlon,updatetime,fixmovind,poitarget,poititle,poiicon,direction,poinote,poiimgurl,poiurl FROM allTargetsTable WHERE targetlist = ?", new String[]{searchThis2});
 
 		// On an empty result moveToFirst leaves the cursor after the last row, so the loop body
 		// never runs.
 		cursor3.moveToFirst();        		

		while (!cursor3.isAfterLast()) {
			    			
			if (cursor3.getString(4).equals("userPOI")||
				cursor3.getString(4).equals("targetPOI")) {

				// Column 5 holds the POI owner as "name/code". POIs owned by someone other than
				// the connected user are stored as "targetPOI".
				if (!cursor3.getString(5).equals(userName+"/"+connectedTrackingCode)) {
						                          
					// Each entry has 17 fields: 0 lat, 1 lon, 2 to 5 empty, 6 update time, 7 type,
					// 8 owner, 9 title, 10 visibility, 11 direction, 12 icon, 13 note, 14 image
					// URL, 15 URL, 16 "0". Direction (column 8) goes to field 11 and icon (column
					// 7) to field 12.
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
					 BaseCompassActivity.targetInfo.put(cursor3.getString(0), targetInfo);

					 // When the owner has no entry yet, a placeholder keyed by the owner is added
					 // with null coordinates and type "moving". An existing owner entry is never
					 // overwritten.
					 if (!BaseCompassActivity.targetInfo.containsKey(cursor3.getString(5))) {
						 String[] targetInfo2 = { null, null, "", "", "", "", "", "moving", "", "", "visible", "0", "", "", "", "", "0"};

						 BaseCompassActivity.targetInfo.put(cursor3.getString(5), targetInfo2);
					 }
				}else {
					// POIs owned by the connected user keep the "userPOI" type, which is what the
					// duplicate check in savePoi looks for.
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

					BaseCompassActivity.targetInfo.put(cursor3.getString(0), targetInfo);
				}
				
			}else{		

				// Non-POI rows are skipped only when the row is "moving" and its id equals the
				// connected user's own "name/code", so the user is never loaded as their own
				// target.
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
	  
					BaseCompassActivity.targetInfo.put(cursor3.getString(0), targetInfo);	

				}
			} 	
							    			
			cursor3.moveToNext();
		}
 
		cursor3.close();   	
		
		// Also load the list's server targets
		
		Cursor cursor5 = database.rawQuery("SELECT targetid,targettc FROM ServerTargetsTable WHERE targetlist = ?", new String[]{searchThis2});		
		 
		cursor5.moveToFirst();        		
		
		while (!cursor5.isAfterLast()) {	
			    			
				// A row is skipped only when both the name and the tracking code match the
				// connected user.
				if (!cursor5.getString(0).equals(userName) || !cursor5.getString(1).equals(connectedTrackingCode)) {
					String[] targetInfo = {"1", "", ""}; 
			    		 								
			        BaseCompassActivity.targets.put(cursor5.getString(0) + "/" + cursor5.getString(1), targetInfo);
				} 
			    					    			
				cursor5.moveToNext();
		}

		cursor5.close();
		
		// The list dialog is closed and the busy state cleared before the toast, so the spinner
		// stops even if no rows were loaded.
		dialog.dismiss();										
		String alertMessage = getResources().getString(R.string.targetListLoaded) + " "+ searchThis2;

		animateSpinner(false);
		isBusy = false;
		postToast(alertMessage);
		
		try{
		// This blocks the calling thread for 400 ms before the collapse is queued, which delays
		// the list rebuild by the same amount.
		Thread.sleep(400);
		}catch(InterruptedException e){
			 e.printStackTrace();
		}				  						

		// The collapse and rebuild touch list views, so they are posted to the UI thread.
		runOnUiThread(new Runnable(){
			   public void run() {
				   collapseAllGroups();
				}
			});
						
	}

	private void onNatureIconSelected(ImageView iconSelected, AdapterView<?> viewGroup, View view, int i, long l) {
		lastMessage = Integer.toString(natureCodes[i]);
		iconSelected.setImageResource(natureIcons[i]);
		currentDialog.dismiss();
	}

	/**
	 * Closes the alert and shows the given dialog again, so the user returns to the dialog that
	 * raised the alert.
	 */
	private static void cancelPopup(Dialog dialog, DialogInterface arg0, int id){
	    soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f );

		arg0.dismiss();
		
		dialog.show();  				    			
	}

	private void onTacticalIconSelected(ImageView iconSelected, AdapterView<?> viewGroup, View view, int i, long l) {
		lastMessage = Integer.toString(tacticalCodes[i]);
		iconSelected.setImageResource(tacticalIcons[i]);
		currentDialog.dismiss();
	}

	/**
	 * After an error alert the edit dialog is shown again with focus on the field that needs
	 * correcting.
	 */
	private static void reopenDialogFocus(Dialog dialog, EditText et, DialogInterface arg0, int id){
		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f );

		arg0.dismiss();
		dialog.show();
		et.requestFocus();  				    			
	}

	private void onMiscIconSelected(ImageView iconSelected, AdapterView<?> viewGroup, View view, int i, long l) {
		lastMessage = Integer.toString(miscCodes[i]);
		iconSelected.setImageResource(miscIcons[i]);
		currentDialog.dismiss();
	}

	/**
	 * Overwrites an existing list: every row under the destination name is deleted from all three
	 * tables first, and then the source list's rows are renamed into it. The delete must come
	 * first, or the old and renamed rows would share one name.
	 */
	private void renameTargetList(String new_target_list_name, EditText et2, String searchThis2, Dialog dialog, ListView targetListButtons, DialogInterface dialog2,
			int id) {
		// Target List found delete it from tables first
	    soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f );

		ContentValues values = new ContentValues();		    				
		
		database.delete("TargetListsTable", "targetlist = ?", new String[]{new_target_list_name});
		database.delete("allTargetsTable", "targetlist = ?", new String[]{new_target_list_name});
		database.delete("ServerTargetsTable", "targetlist = ?", new String[]{new_target_list_name});
			    				   	 			    	
			   	values.clear();
    				
  			values.put("targetlist", new_target_list_name);
  			values.put("description", et2.getText().toString());
  			// Only the rows of the source list (searchThis2) are renamed; the description is taken
  			// from the edit field.
  			database.update("TargetListsTable", values, "targetlist = ?", new String[]{searchThis2});
  			
  			// also fix the targetstable
  			Cursor cursor3 = database.rawQuery("SELECT * FROM allTargetsTable WHERE targetlist = ?", new String[]{searchThis2});
  		 		        		
  			// Rows are updated one at a time by the value in column 0 of SELECT *, so the id
  			// column must stay first in both tables.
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
			    		
	  		// SimpleCursorAdapter needs a column named _id, so the list name is aliased to _id.
	  		// DISTINCT collapses repeated names.
	  		Cursor cursor4 = database.rawQuery("SELECT DISTINCT targetlist as _id, description FROM TargetListsTable", null);
			  
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
		            android.R.layout.simple_list_item_2,
		            cursor4,
		            new String[] { "_id" , "description"},
		            new int[] { android.R.id.text1, android.R.id.text2 }, 0);
	
			targetListButtons.setAdapter(adapter);
	
			// The list dialog is dismissed and shown again around the adapter swap, so it
			// reappears with the new names.
			dialog.show();
						
	    	String alertMessage = getResources().getString(R.string.targetListupdated) + " "+ new_target_list_name;						    	    	
			
			postToast(alertMessage);						
	}

	private static void cancelDialog(DialogInterface dialog, int id) {
	    soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f );
 	
		dialog.cancel();		
	}

	/**
	 * Like reopenDialogFocus, but it cancels instead of dismissing, so any cancel listener on the
	 * alert also runs.
	 */
	private static void cancelAndRefocus(Dialog dialog, EditText et, DialogInterface arg0, int id){
		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f );

		arg0.cancel();
		dialog.show();
		et.requestFocus();  				    			
	}

	/**
	 * Builds the icon picker. The tabs declared in the layout are rebuilt as real TabHost tabs,
	 * and each grid maps a tapped position to a code through parallel code and icon arrays.
	 */
	private void showPoiIconDialog(ImageView imageView2, View button) {		
		soundPool.play(clickSoundId3, clickVolume2, clickVolume2, 1, 0, 1.0f );

		// --------Start of create Poi icon picking Dialog------------

		View promptsPoiView = LayoutInflater.from(this).inflate(R.layout.dialog_poi_icons, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

		TabHost tabHost = (TabHost)promptsPoiView.findViewById(R.id.tabhost);
        tabHost.setup();

        TabWidget tabWidget = tabHost.getTabWidget();
        FrameLayout tabContentView = tabHost.getTabContentView();

        int numberTabs = tabWidget.getTabCount();
        
        // The indicator views must be captured before removeAllViews, because afterwards they can
        // no longer be reached through the widget.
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
             // The factory returns the already inflated content view rather than creating a new
             // one.
             tSpec1.setContent(new TabHost.TabContentFactory() {
                public View createTabContent(String tag)
                {
                     return tabContent(tabResContent, tag);
                }
             });
             

             // An indicator without a background gets a text-only tab; otherwise its background is
             // used as the tab icon.
             if (tabResIndicator.getBackground() == null) {
            	 tSpec1.setIndicator(tabResIndicator.getText().toString());
             }else {
                 tSpec1.setIndicator(tabResIndicator.getText(), tabResIndicator.getBackground());
             }
             
             tabHost.addTab(tSpec1);
          }

	    GridView dialog_poi_icons = (GridView)promptsPoiView.findViewById(R.id.POIoverlay_places);	
	    dialog_poi_icons.setAdapter(new GmapActivity.PoiIconAdapter(this, placesIcons));
		
	    dialog_poi_icons.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int which, long arg3) {
				onPlacesIconSelected(imageView2, adapterView, view, which, arg3);
			}
	
	    });
		
	    GridView dialog_poi_icons2 = (GridView)promptsPoiView.findViewById(R.id.POIoverlay_navigation);		
	    dialog_poi_icons2.setAdapter(new GmapActivity.PoiIconAdapter(this, navigationIcons));
	
	    dialog_poi_icons2.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int which, long arg3) {
				onNavigationIconSelected(imageView2, adapterView, view, which, arg3);
			}
	
	    });
	    
	    GridView dialog_poi_icons3 = (GridView)promptsPoiView.findViewById(R.id.POIoverlay_transport);	
	    dialog_poi_icons3.setAdapter(new GmapActivity.PoiIconAdapter(this, transportIcons));
	
	    dialog_poi_icons3.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int which, long arg3) {
				onTransportIconSelected(imageView2, adapterView, view, which, arg3);
			}
	
	    });
			   
	    GridView dialog_poi_icons4 = (GridView)promptsPoiView.findViewById(R.id.POIoverlay_nature);	
	    dialog_poi_icons4.setAdapter(new GmapActivity.PoiIconAdapter(this, natureIcons));
	
	    dialog_poi_icons4.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				onNatureIconSelected(imageView2, adapterView, view, i, l);
			}
	
	    });
	    
	    GridView dialog_poi_icons5 = (GridView)promptsPoiView.findViewById(R.id.POIoverlay_tactical);	
	    dialog_poi_icons5.setAdapter(new GmapActivity.PoiIconAdapter(this, tacticalIcons));
	
	    dialog_poi_icons5.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				onTacticalIconSelected(imageView2, adapterView, view, i, l);
			}
	
	    });
	    
	    GridView dialog_poi_icons6 = (GridView)promptsPoiView.findViewById(R.id.POIoverlay_misc);	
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

	    // The window exists only after show(), so the full-screen layout is applied here.
	    // requireNonNull throws at once if the window is missing.
	    Window window = currentDialog.getWindow();
	    Objects.requireNonNull(window);
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);	    
        
		// --------End of create Poi icon picking Dialog------------
	}

	/**
	 * Renames the list searchThis2 or updates its description. There are three cases: the new name
	 * is free, the new name is another existing list (the user must confirm an overwrite), or the
	 * name is unchanged (only the description is saved).
	 */
	private void saveTargetList(String searchThis2, Dialog dialog, ListView targetListButtons, DialogInterface dialog2, int id) {
		// Save target list
		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f );
		 
	 	Dialog dialog4 = (Dialog)dialog2;
	 	 

	  // get the text inserted 
	  final EditText et1 = (EditText)dialog4.findViewById(R.id.editText_new_target_list);
	  
	  final EditText et2 = (EditText)dialog4.findViewById(R.id.editText_targetListDescription);
			    				   			   			    			   		
	  String new_target_list_name = et1.getText().toString();

	  // Unlike the POI title, the list name is not trimmed, so a name of spaces passes this check.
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
		   	
		   	// Only zero or non-zero matters; the rows are counted just to test whether the name
		   	// exists.
		   	int numberExists = 0;
		   	 		    	
		   	while (cursor2.moveToNext()) {
		   		numberExists += 1;
		   	}
		   
		   	cursor2.close();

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
									 // On cancel the confirmation closes and the edit dialog comes
									 // back with focus on the name field.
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
			
						targetListButtons.setAdapter(adapter);
			
						dialog.show();				    				   						 
				}
		   }
	   }	
	}

	private static void cancelThisDialog(DialogInterface dialog, int id) {
	    soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0f );
 	
		dialog.cancel();				    				   						
	}

}
