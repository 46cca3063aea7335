package com.privonor.lockonme.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import app.server.TargetServerClient;
import java.util.Map;

public class ExternalTargetsActivity extends BaseCompassActivity {

	private String userName = "";
	private String lastMessage;
	private boolean isBusy;
	private SQLiteDatabase database = null;

	private static int clickSoundId3;
	private static float clickVolume2;

	private static int errorSoundId;
	private static float errorVolume;

	private WebView webView;

	private static void cancelEditTargetListDialog(DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		dialogInterface.cancel();
	}

	private static void reopenDialogWithFocus(Dialog dialog, EditText editText,
			DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		dialogInterface.dismiss();
		dialog.show();
		editText.requestFocus();
	}

	private void onTargetListOptionSelected(String fileName, String fileDescription, Dialog dialog,
			ListView lv, DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		if (which == 0) {

			LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");

			View theView = inflater.inflate(com.privonor.lockonme.R.layout.dialog_enter_new_tracking_list, null);

			EditText editText = (EditText) theView.findViewById(com.privonor.lockonme.R.id.editText_new_target_list);
			EditText editText2 = (EditText) theView.findViewById(com.privonor.lockonme.R.id.editText_targetListDescription);

			editText.setText(fileName);
			editText2.setText(fileDescription);

			// The second argument is a theme resource id passed as a plain int.
			AlertDialog.Builder builder = new AlertDialog.Builder(ExternalTargetsActivity.this, 2);

			builder.setCancelable(false).setTitle(com.privonor.lockonme.R.string.dialog_edit_target_list_title)
					.setView(theView);
			builder.setNegativeButton(com.privonor.lockonme.R.string.ok,
					(editDialog, id) -> onEditTargetListConfirmed(fileName, dialog, lv, editDialog, id));
			builder.setNeutralButton(com.privonor.lockonme.R.string.cancel,
					(editDialog, id) -> cancelEditTargetListDialog(editDialog, id));

			builder.show();

		} else if (which == 1) {

			// A list is held in three tables keyed by targetlist, and all three are cleared so
			// that no orphan rows stay behind.
			database.delete("TargetListsTable", "targetlist = ?", new String[] {fileName});
			database.delete("allTargetsTable", "targetlist = ?", new String[] {fileName});
			database.delete("ServerTargetsTable", "targetlist = ?", new String[] {fileName});

			dialog.dismiss();

			// The list dialog is shown again only if lists remain; after the last one is deleted
			// it stays closed.
			Cursor cursor3 = database.rawQuery("SELECT targetlist FROM TargetListsTable", null);

			int numberOfRecords2 = 0;

			for (cursor3.moveToFirst(); !cursor3.isAfterLast(); cursor3.moveToNext()) {

				numberOfRecords2++;
			}

			cursor3.close();

			if (numberOfRecords2 > 0) {

				// The name is aliased to _id because SimpleCursorAdapter requires an _id column;
				// the name doubles as the row key and the first line of text.
				Cursor cursor2 = database.rawQuery("SELECT DISTINCT targetlist as _id, description FROM TargetListsTable",
						null);

				SimpleCursorAdapter cursorAdapterFiles = new SimpleCursorAdapter(ExternalTargetsActivity.this,
						android.R.layout.simple_list_item_2, cursor2,
						new String[]{"_id", "description"}, new int[]{
						android.R.id.text1, android.R.id.text2}, 0);

				lv.setAdapter(cursorAdapterFiles);

				dialog.show();
			}

			postToast(getResources().getString(com.privonor.lockonme.R.string.targetListdeleted));
		}
	}

	private static void returnToDialogWithFocus(Dialog dialog, EditText editText,
			DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		dialogInterface.dismiss();
		dialog.show();
		editText.requestFocus();
	}

	private boolean showTargetListOptions2(Dialog dialog1, ListView lv, AdapterView<?> parent, View view,
			int position, long id) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		// The list name and description are read back from the row's two text views, which are
		// bound to _id and description.
		String fileName = ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
		String fileDescription = ((TextView) view.findViewById(android.R.id.text2)).getText().toString();

		new AlertDialog.Builder(ExternalTargetsActivity.this, com.privonor.lockonme.R.style.AlertDialogTheme)
				.setCancelable(true).setItems(com.privonor.lockonme.R.array.dialog_editTargetList,
				(dialogInterface, which) -> onTargetListOptionSelected(fileName, fileDescription, dialog1, lv,
						dialogInterface, which)).create().show();

		// Returning true consumes the long press, so the short-click load listener does not fire
		// as well.
		return true;
	}

	private static void showDialogAgainWithFocus(Dialog dialog, EditText editText,
			DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		dialogInterface.dismiss();
		dialog.show();
		editText.requestFocus();
	}

	private void showLoadTargetListDialog(View view2) {

		soundPool.play(clickSoundId3, clickVolume2, clickVolume2, 1, 0, 1.0F);

		Cursor cursor = database.rawQuery("SELECT targetlist FROM TargetListsTable", null);

		int numberOfRecords = 0;

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

			numberOfRecords++;
		}

		cursor.close();

		// With no saved lists, a notice is shown in place of an empty picker.
		if (numberOfRecords == 0) {

			showDialogOnUi(Html.fromHtml(getResources().getString(com.privonor.lockonme.R.string.dialog_noSavedTargetList)),
					ExternalTargetsActivity.this);

		} else {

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
			// The dialog is shown before the view lookup, so that its content view exists when
			// findViewById runs.
			dialog1.show();

			ListView lv = (ListView) dialog1.findViewById(com.privonor.lockonme.R.id.listViewSavedTargetLists_loading);
			lv.setAdapter(cursorAdapterFiles);
			lv.setOnItemClickListener(
					(parent, view, position, id) -> loadTargetList(dialog1, parent, view, position, id));
			lv.setOnItemLongClickListener(
					(parent, view, position, id) -> showTargetListOptions2(dialog1, lv, parent, view, position, id));
		}
	}

	private static void reshowDialogAfterAlert(Dialog dialog, DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		dialogInterface.dismiss();
		dialog.show();
	}

	private void onAddPoiConfirmed(Dialog nameDialog, View view) {

		soundPool.play(clickSoundId3, clickVolume2, clickVolume2, 1, 0, 1.0F);

		// Playing the click sound is the only step taken before showSaveNewTargetListDialog
		// receives the name dialog.
		showSaveNewTargetListDialog(nameDialog);
	}

	private void showAddingPoiMessage(Dialog nameDialog) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ExternalTargetsActivity.this);

		alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(Html.fromHtml(getResources().getString(com.privonor.lockonme.R.string.pb_adding_poi)))
				.setCancelable(true)
				.setNeutralButton(com.privonor.lockonme.R.string.ok,
						(dialog2, id) -> reshowDialogAfterAlert(nameDialog, dialog2, id));

		alertDialog.create();

		// An AlertDialog cannot be shown for a finishing or destroyed activity, so the same
		// message falls back to a toast.
		if (!isFinishing() && !isDestroyed()) {

			alertDialog.show();

		} else {

			postToast(Html.fromHtml(getResources().getString(com.privonor.lockonme.R.string.pb_adding_poi)));
		}

		// The alert sound plays whichever path shows the message.
		soundPool.play(issueSoundId, issueVolume, issueVolume, 4, 0, 1.0F);
	}

	private void saveTargetsToExistingList(Dialog dialog, AdapterView<?> parent, View view, int position, long id) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		String fileName = ((TextView) view.findViewById(android.R.id.text1)).getText().toString();

		// Only the target and server rows of the chosen list are replaced; its row in
		// TargetListsTable, and so its description, is left as it is.
		database.delete("allTargetsTable", "targetlist = ?", new String[] {fileName});
		database.delete("ServerTargetsTable", "targetlist = ?", new String[] {fileName});

		ContentValues values = new ContentValues();

		for (Map.Entry<String, String[]> entry : BaseCompassActivity.targetInfo.entrySet()) {

			values.clear();
			values.put("targetlist", fileName);
			values.put("targetid", entry.getKey());
			values.put("targetlat", entry.getValue()[0]);
			values.put("targetlon", entry.getValue()[1]);
			// Unlike saveNewTargetList, this also stores index 11 as direction; every entry array
			// must hold at least 16 elements or the index reads throw.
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

		// Runs after the loop above, so the target rows are already in place even when no server
		// targets exist.
		if (BaseCompassActivity.targets.size() > 0) {

			for (Map.Entry<String, Float> entry : BaseCompassActivity.targets.entrySet()) {

				// keys are stored as "targetid/targettc"
				values.clear();
				values.put("targetlist", fileName);
				// Each key is split at its first "/": for "abc/3.5" the id is "abc" and targettc
				// is "3.5". A key with no "/" makes indexOf return -1 and substring throw.
				values.put("targetid", entry.getKey().substring(0, entry.getKey().indexOf("/")));
				values.put("targettc", entry.getKey().substring(entry.getKey().indexOf("/") + 1));

				database.insert("ServerTargetsTable", null, values);
			}
		}

		dialog.dismiss();

		postToast(getResources().getString(com.privonor.lockonme.R.string.targetListsaved) +
				" " + fileName);
	}

	private void onPoiCreated() {

		// A failed rebuild is ignored so that the creation toast still appears.
		try {
			rebuildTargetList();
		} catch (Exception e) {}

		postToast(getResources().getString(com.privonor.lockonme.R.string.toast_POIcreated));
	}

	private static void returnToDialog(Dialog dialog, DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		dialogInterface.dismiss();
		dialog.show();
	}

	private void addPoiWithRetry(String sourceText, String poiOwner, String poiLocationName, String poiTitle,
			String poiNote, String poiUrl, String poiImage, double poiLatitude,
			double poiLongitude, Dialog dialog) {

		// Starts below -10 so that, if the loop never stores a result, the value still counts as a
		// failure and is not mistaken for the accepted code 2.
		int returnValue = -50;

		// retry while the server answers with a transient failure (below -10)
		for (int numberOfRetries = 0; numberOfRetries < 10; numberOfRetries++) {

			returnValue = TargetServerClient.uploadPoi(sourceText, poiOwner, poiLocationName, poiTitle, poiNote,
					poiUrl, poiImage, lastMessage, String.valueOf(poiLatitude), String.valueOf(poiLongitude));

			if (returnValue >= -10) {
				break;
			}

			try {

				Thread.sleep(400L);

			} catch (InterruptedException e) {

				e.printStackTrace();
			}
		}

		// Cleared once the retries end, whatever the outcome, so a later upload is not blocked by
		// a failed one.
		isBusy = false;

		Runnable showMessage;

		// 2 means the server accepted the POI
		if (returnValue != 2) {

			showMessage = () -> showAddingPoiMessage(dialog);

		} else {

			// The new entry's key joins source, location name and title with "/", so two POIs
			// sharing all three values overwrite each other in targetInfo.
			String targetId = sourceText + "/" + poiLocationName + "/" + poiTitle;

			// Index layout matches what the save methods read: 0 and 1 are latitude and longitude,
			// 7 is the "userPOI" marker, 8 the source/location pair, 9 the title, 10 visibility,
			// 12 lastMessage, 13 note, 14 image, 15 url. Indexes 2 to 6 stay empty, so a later
			// save stores "" as updatetime from index 6.
			String[] poiInfo = {String.valueOf(poiLatitude), String.valueOf(poiLongitude), "", "", "", "", "", "userPOI",
					sourceText + "/" + poiLocationName, poiTitle, "visible", "0", lastMessage, poiNote, poiImage, poiUrl, "0"};

			BaseCompassActivity.targetInfo.put(targetId, poiInfo);

			// Pauses briefly before the UI is told about the new POI.
			try {
				Thread.sleep(400L);

			} catch (InterruptedException e) {

				e.printStackTrace();
			}

			showMessage = () -> onPoiCreated();
		}

		// This method sleeps and waits on the network, so it runs off the UI thread; the dialog or
		// toast is therefore handed to runOnUiThread rather than shown here.
		runOnUiThread(showMessage);
	}

	private static void refocusAfterInvalidName(Dialog dialog, EditText editText,
			DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		dialogInterface.dismiss();
		dialog.show();
		editText.requestFocus();
	}

	private static void restoreDialogFocus(Dialog dialog, EditText editText,
			DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		dialogInterface.dismiss();
		dialog.show();
		editText.requestFocus();
	}

	private void applyTargetListEdit(String oldName, Dialog dialog, ListView lv,
			DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		Dialog editDialog = (Dialog) dialogInterface;

		EditText editText = (EditText) editDialog.findViewById(com.privonor.lockonme.R.id.editText_new_target_list);
		EditText editText2 = (EditText) editDialog.findViewById(com.privonor.lockonme.R.id.editText_targetListDescription);

		String theName = editText.getText().toString();

		// An empty name is refused; the alert's OK reopens the edit dialog and puts focus back in
		// the name field.
		if (theName.length() < 1) {

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(ExternalTargetsActivity.this);

			alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(com.privonor.lockonme.R.string.dialog_improper_target_list_name)
					.setCancelable(true)
					.setNeutralButton(com.privonor.lockonme.R.string.ok,
							(dialog2, id) -> refocusAfterInvalidName(editDialog, editText, dialog2, id));

			alertDialog.create();
			alertDialog.show();

			soundPool.play(errorSoundId, errorVolume, errorVolume, 1, 0, 1.0F);

		} else {

			// Counts lists already using the new name: zero means a plain rename, and one or more
			// means either the same name, so only the description changes, or a clash that must be
			// confirmed.
			Cursor cursor = database.rawQuery("SELECT targetlist FROM TargetListsTable WHERE targetlist = ?",
					new String[] {theName});

			int numberOfRecords = 0;

			while (cursor.moveToNext()) {

				numberOfRecords++;
			}
			cursor.close();

			SimpleCursorAdapter cursorAdapterFiles;

			if (numberOfRecords == 0) {

				ContentValues values = new ContentValues();

				values.clear();
				values.put("targetlist", theName);
				values.put("description", editText2.getText().toString());

				// The list row is renamed before its children, and child rows are then moved one
				// by one by id; the first column of allTargetsTable and ServerTargetsTable must
				// therefore be that id.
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

				// Renaming onto another list's name needs confirmation, because the other list's
				// rows are deleted first, in all three tables.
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

									// The clashing list is removed before the renamed rows take
									// its name, so the two lists' rows are never mixed under one
									// name.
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
					// Returns early so the list is not refreshed until the user answers the
					// overwrite prompt.
					return;
				}

				// The name did not change, so only the description is written.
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

			lv.setAdapter(cursorAdapterFiles);

			dialog.show();
		}
	}

	private void saveNewTargetList(String fileName, EditText editText2, Dialog dialog,
			DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		// Deleting every row for the name first turns a save under an existing name into a full
		// overwrite rather than a duplicate list.
		database.delete("TargetListsTable", "targetlist = ?", new String[] {fileName});
		database.delete("allTargetsTable", "targetlist = ?", new String[] {fileName});
		database.delete("ServerTargetsTable", "targetlist = ?", new String[] {fileName});

		ContentValues values = new ContentValues();

		values.put("targetlist", fileName);
		values.put("description", editText2.getText().toString());

		database.insert("TargetListsTable", null, values);

		for (Map.Entry<String, String[]> entry : BaseCompassActivity.targetInfo.entrySet()) {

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
			values.put("poiicon", entry.getValue()[12]);
			values.put("poinote", entry.getValue()[13]);
			values.put("poiimgurl", entry.getValue()[14]);
			values.put("poiurl", entry.getValue()[15]);

			database.insert("allTargetsTable", null, values);
		}

		for (Map.Entry<String, Float> entry : BaseCompassActivity.targets.entrySet()) {

			values.clear();
			values.put("targetlist", fileName);
			values.put("targetid", entry.getKey().substring(0, entry.getKey().indexOf("/")));
			values.put("targettc", entry.getKey().substring(entry.getKey().indexOf("/") + 1));

			database.insert("ServerTargetsTable", null, values);
		}

		// The dialog may be null here, so it is dismissed only when one was passed.
		if (dialog != null) {

			dialog.dismiss();
		}

		postToast(getResources().getString(com.privonor.lockonme.R.string.targetListsaved) +
				" " + fileName);
	}

	private static void onCancelClicked(DialogInterface dialogInterface, int which) {

		soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1.0F);

		dialogInterface.cancel();
	}

}
