/*
 * Lets the user tick which device categories are enabled. fillData lists DeviceCat rows whose
 * state is above 0, joined with Image. It preloads selectedCat with the ids whose state is "1" and
 * hands the cursor to myCursorAdapter. Row taps toggle ids in selectedCat. Save calls UpdateData
 * to write state 1 for ticked ids and 2 for the rest, then clears the image cache and returns to
 * MainActivity. Cancel and Back return without writing.
 */
package com.velsaro.btmp.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velsaro.btmp.AppSetting.AppSetting;
import com.velsaro.btmp.R;
import com.velsaro.btmp.database.MySQLiteOpenHelper;
import com.velsaro.btmp.myClass.ImageLoader;
import com.velsaro.btmp.myClass.MyApplication;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class DeviceSetActivity extends ListActivity {
	private ListView list;
	private myCursorAdapter adapter;
	/**
	 * Ids currently ticked: filled from the database in fillData, toggled by row taps, and read by
	 * the adapter when drawing and by UpdateData when saving.
	 */
	private Set<Integer> selectedCat;
	private ImageLoader iL;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);    
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.lang_set);
        list = getListView();
        iL = new ImageLoader(this);
        selectedCat = new HashSet<Integer>();
    }
    
    @Override
    public void onResume() {
		super.onResume();
		
		MyApplication.activityResumed();
		
		list.setSelector(R.drawable.trans);
		TextView title=(TextView)findViewById(R.id.tvTitle);
        
        title.setText(this.getResources().getString(R.string.manage_product_list));
		
        
        // getTextWidth is checked against two thresholds: above 300 the title shrinks to size 10,
        // above 200 to size 12, otherwise the layout size stays; a width of 250 gives 12.
        if (AppSetting.getTextWidth(title) > 300) {
        	title.setTextSize(10);
		} else if (AppSetting.getTextWidth(title) > 200) {
			title.setTextSize(12);
		} 
        
        // fillData runs on every resume because onStop closes the adapter's cursor.
        fillData();
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        		// Toggle the selection of the tapped category
        		ViewHolder holder = (ViewHolder)v.getTag();
        		// The row id is DeviceCat_id read through the adapter; Set has no remove(int), so
        		// id2 is boxed and removed by value.
        		int id2 = (int) getListAdapter().getItemId(position);
        		if (selectedCat.contains(id2)) {
        			selectedCat.remove(id2);
        			holder.checked.setImageResource( R.drawable.unchecked_box );
        			
        		} else {
        			selectedCat.add(id2);
        			holder.checked.setImageResource( R.drawable.checked_box );
        		}
        	}
        });
        
        TextView btnCancel = (TextView)findViewById(R.id.btnCancel);
    	TextView btnSave = (TextView)findViewById(R.id.btnSave);
    	
    	
    	// Cancel leaves without calling UpdateData, so ticks changed on this screen are not
    	// written.
    	btnCancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
            	try {
					iL.clearCache();
				} catch (IOException e) {
					e.printStackTrace();
				}
            	backToSetting();
            }
        });
        
    	btnSave.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
            	// UpdateData must run before backToSetting, whose finish ends this activity.
            	UpdateData();
            	try {
					iL.clearCache();
				} catch (IOException e) {
					e.printStackTrace();
				}
            	backToSetting();
            }
        });
    	
        
	}	
    
    @Override
    public void onStop() {
		super.onStop();
		// The adapter's cursor is closed here; fillData checks isClosed before closing it again.
		if(!adapter.getCursor().isClosed())
		adapter.getCursor().close();
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		MyApplication.activityPaused();
	}
	
    @Override
	public boolean onKeyUp( int keyCode, KeyEvent event )
	{
		boolean processed = false;
		
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			backToSetting();
			processed = true;
		}
		// Back is consumed on key-up and routed to backToSetting; other keys get the default
		// handling.
		return processed ? true : super.onKeyUp(keyCode, event);
	}
    
    private void backToSetting() {
    	System.gc();
		Intent intent = new Intent(DeviceSetActivity.this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
    }
    
    private void fillData() {
    	MySQLiteOpenHelper db = new MySQLiteOpenHelper(this, AppSetting.dbname, null, AppSetting.dbversion, null, null, null);
    	StringBuffer table = new StringBuffer();
    	table.append("DeviceCat a Left Join Image b ");
    	table.append("on a.DeviceCat_image = b.Image_id");
    	StringBuffer where = new StringBuffer();
    	where.append("a.DeviceCat_state > 0");
    	// Column order matters: index 0 is the id aliased as _id, 1 is the state and 3 is the HTML
    	// name that getItem returns.
    	String[] column = {"a.DeviceCat_id as _id",
				"a.DeviceCat_state",
				"b.Image_path",
				"a.DeviceCat_html_name"};
    	
    	Cursor c = db.select(table.toString(), column, where.toString(), null, null, null, null);
    	
    	// selectedCat is not cleared first, so ids ticked before the activity stopped stay
    	// selected alongside rows whose state reads as the text "1".
    	if(c.getCount() > 0) {
    		
    		for (int i = 0; i < c.getCount(); i++) {
    			
				c.moveToPosition(i);
				Log.d("DeviceState",c.getString(1));
				if ("1".equals(c.getString(1))) 
					selectedCat.add(Integer.parseInt(c.getString(0)));
			}
    		
    	}
    	// The previous cursor is closed before the new adapter takes over c.
    	if(adapter!=null && !adapter.getCursor().isClosed())
    	adapter.getCursor().close();
    	adapter = new myCursorAdapter(this, c);
    	setListAdapter(adapter);
    	db.close();
    }
    
    /**
     * Every row is read, and each row whose state is above 0 gets state 1 if its id is in
     * selectedCat, otherwise 2. With ids 3 and 5 and selectedCat = {5}, row 3 becomes 2 and row 5
     * becomes 1; the where clause leaves rows at state 0 untouched.
     */
    private void UpdateData() {
    	MySQLiteOpenHelper db = new MySQLiteOpenHelper(this, AppSetting.dbname, null, AppSetting.dbversion, null, null, null);
    	StringBuffer table = new StringBuffer();
    	table.append("DeviceCat");
    	String[] column = {"DeviceCat_id as _id",
				"DeviceCat_state"};
    	
    	Cursor c = db.select(table.toString(), column, null, null, null, null, null);
    	String[] enable = {"1"};
    	String[] disable = {"2"};
    	String[] state_field = {"DeviceCat_state"};
    	
    	if(c.getCount() > 0) {
    		
    		for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				int id = Integer.parseInt(c.getString(0));
				StringBuffer where = new StringBuffer();
				where.append("DeviceCat_id = ");
				where.append(id);
				where.append(" AND DeviceCat_state > 0");
				
				if (selectedCat.contains(id)) {
					db.update(table.toString(), state_field, enable, where.toString(), null);
				}
				else{
					db.update(table.toString(), state_field, disable, where.toString(), null);
				}
				
			}
    		
    	}
    	
    	c.close();
    	db.close();
    	
    }
    
    
    
    /**
     * Draws one row per cursor row; every accessor first moves the shared cursor to the requested
     * position, so a position must lie between 0 and getCount() - 1.
     */
    private class myCursorAdapter extends BaseAdapter {

    	private Context context;
    	private Cursor c;
    	
    	public myCursorAdapter(Context context, Cursor c) {
    		this.c = c;
    		this.context = context;
    	}
    	
    	public Cursor getCursor() {
    		return c; 
    	}
    	
		@Override
		public int getCount() {
			return c.getCount();
		}
		
		@Override
		public long getItemId(int position) {
			c.moveToPosition(position);
			return Integer.parseInt(c.getString(0));
		}
		
		@Override
		public String getItem(int position) {
			c.moveToPosition(position);
			return c.getString(3);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is passed in; bindView then refreshes
			// the text and the tick for this position.
			if (convertView == null)
		        convertView = newView(context, parent, position);
			
			bindView(convertView, context, position);
			
			return convertView;
		}
	
		public void bindView(View view, Context context, int position) {
			
			int id = (int) getItemId(position);
					
	        ViewHolder holder = (ViewHolder) view.getTag();
	        holder.device_cat.setText(Html.fromHtml(getItem(position)));
	        
	        // The tick comes from selectedCat, not from the cursor, so taps stay visible on
	        // recycled rows.
	        if (selectedCat.contains(id)) {
	        	holder.checked.setImageResource( R.drawable.checked_box );
	        } else {
	        	holder.checked.setImageResource( R.drawable.unchecked_box );
	        }
			        
		}
		
		public View newView(Context context, ViewGroup parent, int position) {
			if (c != null)
			c.moveToPosition(position);
			
			LayoutInflater inflater = LayoutInflater.from(context);

			View convertView = inflater.inflate(R.layout.device_set_row, null);
			ViewHolder holder = new ViewHolder();
			
			holder.checked = (ImageView) convertView.findViewById(R.id.device_checked);
	        holder.device_cat = (TextView) convertView.findViewById(R.id.device_title);
	        holder.device_cat.setText(Html.fromHtml(getItem(position)));
	        convertView.setTag(holder);
	        
	        return convertView;
		}
		
    }
    /**
     * Holds a row's views; newView stores it as the row's tag, and bindView and the click listener
     * read it back.
     */
    private class ViewHolder {
        public ImageView checked;
        public TextView device_cat;
    }

    
}
