/*
 * Lists the saved games found in the app's private files directory and hands the chosen name back
 * to the activity that started this one. The mode extra, "load" by default, decides whether a
 * "[Save As]" row comes first; that row opens AppSaveAs, and the name it returns is passed on
 * unchanged. A normal tap returns the tapped name at once. A long press asks to delete the save's
 * .xml and .bin files, then closes the list. Results go back by putting EXTRA_FILENAME on this
 * activity's own launching intent and calling setResult.
 */
package hma.kingdomcraft;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class AppSaveLoad extends ListActivity implements AdapterView.OnItemLongClickListener 
{
	public static final String EXTRA_DIALOG_MODE="mode";
	public static final String EXTRA_FILENAME="filename";
	
	public static final int INTENT_REQUEST_CODE = 10001;
	/**
	 * Name of the row last long-pressed; the dialog's "Yes" handler reads it later, so it must be
	 * set before the dialog is shown.
	 */
	private String tmpFile="";
	
	private String[] items;
	/**
	 * Only the value "save" changes behaviour; any other mode acts like load and only changes the
	 * title.
	 */
	private String mode="load";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		ListView list = new ListView(this);
		list.setOnItemLongClickListener(this);
		// ListActivity finds its list through the android.R.id.list id, so the view built in code
		// must carry it.
		list.setId(android.R.id.list);
		
		setContentView(list);
		
		if (getIntent().hasExtra(EXTRA_DIALOG_MODE))
		{
			mode = getIntent().getStringExtra(EXTRA_DIALOG_MODE);
			// For example, mode "save" gives the title "SAVE GAME.".
			setTitle(mode.toUpperCase(Locale.ENGLISH)+" GAME.");
		}
	
			
		ArrayList<String> aItems = new ArrayList<String>();

		// Putting "[Save As]" at index 0 keeps list positions equal to indexes into items; both
		// click handlers treat position 0 as special only in save mode.
		if (mode.equals("save"))
			aItems.add("[Save As]");
		
		File path = getFileStreamPath(".");
		for (File file : path.listFiles())
		{
			String name = file.getName();
			// Only regular .xml files are listed, minus two fixed names; .bin files never appear
			// and are only removed alongside their .xml.
			if (file.isFile() && name.endsWith(".xml") && !name.equals("sav.Map2.xml") && !name.equals("sav.default.xml"))
			{
				// Drops the first four characters and the ".xml" suffix, so "sav.castle.xml" shows
				// as "castle"; the delete handler rebuilds the path by adding "sav." and ".xml"
				// back.
				aItems.add(name.substring(4, name.length()-4));
			}
		}
		items = aItems.toArray(new String[aItems.size()]);

		ListAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,items);
		setListAdapter(adapter);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// AppSaveAs.INTENT_REQUEST_CODE is the request code used to start AppSaveAs below, not
		// INTENT_REQUEST_CODE.
		if (resultCode==RESULT_OK && requestCode==AppSaveAs.INTENT_REQUEST_CODE)
		{
			String fn = data.getStringExtra(EXTRA_FILENAME);
			Toast.makeText(this, fn, Toast.LENGTH_LONG).show();
			
			getIntent().putExtra(EXTRA_FILENAME, fn);
			setResult(RESULT_OK, getIntent());
			finish();			
		}
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		// For the Save As row this holds "[Save As]" and is not used.
		String file = items[position];
		if (mode.equals("save") && position==0)
		{
			Intent saveAs = new Intent(this, AppSaveAs.class);
			startActivityForResult(saveAs, AppSaveAs.INTENT_REQUEST_CODE);						
		}
		else
		{
			Toast.makeText(this, file, Toast.LENGTH_LONG).show();
	
			getIntent().putExtra(EXTRA_FILENAME, file);
			setResult(RESULT_OK, getIntent());
			finish();
		}	  
    }
	
	public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) 
	{	
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	File path = getFileStreamPath(".");
		        	File save = new File(path, "sav."+tmpFile+".xml");
		        	File saveBin = new File(path, "sav."+tmpFile+".bin");
		        	// A missing file is skipped, and the result of delete is not checked, so the
		        	// toast appears either way.
		        	if (save.exists() && save.isFile())
		        		save.delete();
		        	if (saveBin.exists() && saveBin.isFile())
		        		saveBin.delete();
		        	
		        	Toast.makeText(AppSaveLoad.this, "'"+tmpFile+"' deleted.", Toast.LENGTH_SHORT).show();
		        	
		        	// Closes without calling setResult, so the caller receives the default
		        	// RESULT_CANCELED rather than a refreshed list.
		        	finish();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            break;
		        }
		    }
		};		
		
		
		tmpFile = items[position];
		if (mode.equals("save") && position==0)
		{		
			// No delete dialog for the Save As row, and the long press is reported as not
			// consumed.
			return false;
		}

	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Do you want to delete '"+tmpFile+"'?").setPositiveButton("Yes", dialogClickListener)
		    .setNegativeButton("No", dialogClickListener).show();

    	return true;
	}	
}
