/*
 * Shows the craft items held by a CraftToolbar as a list sorted by CraftItem.compareTo, with the
 * player's air, earth and fire rune totals above it. Tapping a row opens a confirm dialog, and
 * this activity also handles its Yes button, so selectedItem carries the tapped item from
 * onListItemClick to onClick. A confirmed purchase deducts the costs, raises the item's purchase
 * count, recalculates its cost, saves through craftSave and refreshes both the rows and the
 * totals. totalCrafts counts confirmed purchases and is handed back to the caller under
 * EXTRA_NEW_CRAFT when Back is pressed.
 */
package hma.kingdomcraft;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hma.kingdomcraft.CraftToolbar.CraftItem;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

public class AppCraft extends ListActivity implements DialogInterface.OnClickListener {
	public static final int INTENT_REQUEST_CODE = 10004; 
	
	public static String EXTRA_NEW_CRAFT = "EXTRA_NEW_CRAFT";
	private CraftToolbar craftToolbar = null;
	/**
	 * Item from the last accepted tap; onClick reads it because the dialog callback carries no
	 * item.
	 */
	private CraftItem selectedItem;
	/**
	 * Purchases confirmed since onCreate, returned on Back.
	 */
	public int totalCrafts = 0;
    private TextView txtAir;
    private TextView txtEarth;
    private TextView txtFire;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.craftlayout);
        
        txtAir = (TextView) findViewById(R.id.txtAir);
        txtEarth = (TextView) findViewById(R.id.txtEarth);
        txtFire = (TextView) findViewById(R.id.txtFire);
        // onClick deducts from and saves this same toolbar instance, so the labels and the adapter
        // always reflect it.
        craftToolbar = new CraftToolbar(this);

    	txtAir.setText(""+craftToolbar.runeAir);
    	txtEarth.setText(""+craftToolbar.runeEarth);
    	txtFire.setText(""+craftToolbar.runeFire);

    	Adapter adapter = new Adapter(this);

    	@SuppressWarnings("unchecked")
		Collection<CraftItem> values = craftToolbar.craftItems.values();
		// The adapter serves rows only from this array and never from ArrayAdapter's own list, so
		// getCount and getItem both depend on it being set here.
		adapter.craft = values.toArray(new CraftToolbar.CraftItem[values.size()]);
		Arrays.sort(adapter.craft, new Comparator<CraftToolbar.CraftItem>() {
			@Override
			public int compare(CraftItem lhs, CraftItem rhs) {
				return lhs.compareTo(rhs);
			}
		});
		setListAdapter(adapter);
    }
	
	/**
	 * True only when every rune total covers its matching cost; for example, costs air 3, earth 0,
	 * fire 2 against totals 5, 1, 1 fail on fire.
	 */
	public boolean canAfford(CraftItem item) {
		return craftToolbar.runeAir >= item.costAir && craftToolbar.runeEarth >= item.costEarth && craftToolbar.runeFire >= item.costFire;
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	CraftItem item = (CraftItem) l.getAdapter().getItem(position);
    	// Tapping an unaffordable row, or one at its maxPurchase, does nothing and shows no dialog.
    	if(canAfford(item) && item.purchase<item.maxPurchase) {
    		// Must be set before the dialog shows, since onClick has no other way to know which
    		// item was chosen.
    		selectedItem = item;

    		AlertDialog.Builder builder = new AlertDialog.Builder(AppCraft.this);
    		// Only Yes gets a listener; No just dismisses the dialog and leaves selectedItem
    		// unused.
    		builder.setMessage("Do you want to purchase:\n" + item.name + "?")
    				.setPositiveButton("Yes", this)
    				.setNegativeButton("No", null)
    				.show();
    	}
    }
    
    @Override
    public void onBackPressed() {
		// The count goes back in the launching Intent with RESULT_CANCELED as the code, even when
		// items were bought.
		getIntent().putExtra(EXTRA_NEW_CRAFT, totalCrafts);
		setResult(RESULT_CANCELED, getIntent());
		super.onBackPressed();
    }
    
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		CraftItem item = selectedItem;

		// Costs are deducted before purchase++ and calcCost, so the player pays the price shown,
		// and the new price is computed from the raised count.
		craftToolbar.runeFire-=item.costFire;
		craftToolbar.runeEarth-=item.costEarth;
		craftToolbar.runeAir-=item.costAir;
		item.purchase++;
		item.calcCost();
		((Adapter)getListView().getAdapter()).notifyDataSetChanged();
		craftToolbar.craftSave(this);
    	txtAir.setText(""+craftToolbar.runeAir);
    	txtEarth.setText(""+craftToolbar.runeEarth);
    	txtFire.setText(""+craftToolbar.runeFire);
    	totalCrafts++;
	}
	
	/**
	 * Rows come from the craft array, which must be assigned before the list is shown because
	 * getCount reads its length.
	 */
	public class Adapter extends ArrayAdapter {
		public CraftItem craft[] = null;
		
		public Adapter(Context context) {
			super(context, R.layout.craftrow);
		}
		
		@Override
		public int getCount() {
			return craft.length;
		}
		
		@Override
		public Object getItem(int position) {
			return craft[position];
		}
		
	    @Override public View getView(int position, View v, ViewGroup parent) {
	        // Recycled rows are reused, so every field below must be reset for the current item.
	        if (v == null) {
	            LayoutInflater li = LayoutInflater.from(getContext());
	            v = li.inflate(R.layout.craftrow, null);
	        }
			CraftItem item = (CraftItem) getItem(position);
			
			TextView lblName = (TextView) v.findViewById(R.id.CraftName);
			lblName.setText(item.name);
			
			LinearLayout layPurchased = (LinearLayout) v.findViewById(R.id.layPurchased);
			// Cleared first because a recycled row still holds the stars of its previous item.
			layPurchased.removeAllViews();
			// One star per possible purchase, lit for those already bought; purchase 2 with
			// maxPurchase 5 gives two lit stars, then three unlit.
			for(int i=0;i<item.maxPurchase;i++) {
				ImageView image = new ImageView(getContext());
				if(item.purchase>i)
					image.setBackgroundResource(R.drawable.starlit);
				else
					image.setBackgroundResource(R.drawable.starunlit);
				layPurchased.addView(image);
			}
			
			LinearLayout btnPurchase = (LinearLayout) v.findViewById(R.id.btnPurchase);

			TextView txt = (TextView) btnPurchase.findViewById(R.id.txtAir); 
			txt.setText(""+item.costAir);
			txt = (TextView) btnPurchase.findViewById(R.id.txtEarth); 
			txt.setText(""+item.costEarth);
			txt = (TextView) btnPurchase.findViewById(R.id.txtFire); 
			txt.setText(""+item.costFire);
			
            // Unaffordable items get a dark red button with an empty label; affordable ones get
            // grey with "Purchase".
            boolean afford = canAfford(item);
    		int color = afford ? Color.GRAY : Color.argb(255, 150, 0, 0);
    		txt = (TextView) btnPurchase.findViewById(R.id.txtPurchase);
    		txt.setText(afford ? "Purchase" : "");
    		btnPurchase.setBackgroundColor(color);

            // INVISIBLE rather than GONE keeps the row layout stable once the item reaches
            // maxPurchase.
            btnPurchase.setVisibility(item.purchase<item.maxPurchase ? LinearLayout.VISIBLE : LinearLayout.INVISIBLE);

	        return(v);
	    }
	}
}
