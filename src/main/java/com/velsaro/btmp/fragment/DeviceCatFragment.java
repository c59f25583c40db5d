/*
 * Shows one device category's detail page: a title and a single-page pager holding a web view of
 * that category's HTML file. The category id arrives in the arguments, and onCreateView looks up
 * its row in the local SQLite database and stores it in selectedSampleItem. onActivityCreated,
 * which runs after that, fills the title and builds the pager from that item. The adapter is
 * attached to the pager through a posted Runnable rather than directly.
 */
package com.velsaro.btmp.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsaro.btmp.AppSetting.AppSetting;
import com.velsaro.btmp.R;
import com.velsaro.btmp.activity.MainActivity;
import com.velsaro.btmp.database.MySQLiteOpenHelper;
import com.velsaro.btmp.myClass.ImageLoader;
import com.velsaro.btmp.myClass.MyFragmentPagerAdapter;
import com.velsaro.btmp.myClass.MyViewPager;

import java.util.ArrayList;

public class DeviceCatFragment extends Fragment{
	/**
	 * Created on the thread that constructs the fragment; its only use is to defer attaching the
	 * pager adapter.
	 */
	private final Handler handler = new Handler();
	private Runnable runPager; 
	private ImageLoader iL;
	private MyViewPager vp;
	private View v;
	private DeviceCatFragment f=null;
	private MyFragmentPagerAdapter adapter;
	private ArrayList<Fragment> f_list;

	private int selectedDevice;
	/**
	 * Filled by getDeviceData when the category row exists and stays null otherwise, in which case
	 * both the title and the pager page are skipped.
	 */
	private SampleItem selectedSampleItem;
	
	/**
	 * Returns a new fragment rather than configuring this one, and also keeps it in this
	 * instance's field f. The id travels in the arguments under "selectedDevice".
	 */
	public DeviceCatFragment newInstance(int selectedDevice){

		f = new DeviceCatFragment();
		Bundle args = new Bundle();
        args.putInt("selectedDevice", selectedDevice);
        f.setArguments(args);
		return f;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        // Keeps this instance, and with it selectedDevice and the loaded item, across
        // configuration changes instead of recreating it.
        setRetainInstance(true);        
		// Missing arguments throw inside the try and the exception is swallowed, leaving
		// selectedDevice at 0, so category id 0 is then queried.
		try{
	        selectedDevice= getArguments().getInt("selectedDevice");
		}catch(Exception e){
		}
    }
    
	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		v = inflater.inflate(R.layout.detail, container, false);
		// The lookup runs here, before onActivityCreated, because that callback reads
		// selectedSampleItem.
		getDeviceData(selectedDevice);
		iL = new ImageLoader(getActivity());
		return v;
	}//onCreateView()
	
	/**
	 * Builds the relative path of a category's HTML page: folder "spec" gives "spec/index", then
	 * AppSetting.file_append, then ".html".
	 */
	private String getDeviceWeb(String folderName){
		StringBuffer filename = new StringBuffer();
		filename.append(folderName);
		filename.append("/index");
		filename.append(AppSetting.file_append);
		filename.append(".html");
		return filename.toString();
	}

	/**
	 * Opens the database, selects the active (state 1) category row with the given id left-joined
	 * to its list image, and keeps only the first row. Column 4, the HTML name, becomes the title
	 * text and column 2, the web folder, becomes the page path. The id, type and image columns are
	 * not read here.
	 */
	private void getDeviceData(int deviceCode) {
		MySQLiteOpenHelper db = new MySQLiteOpenHelper(getActivity(), AppSetting.dbname, null, AppSetting.dbversion,null,null,null);

		StringBuffer table = new StringBuffer();
		table.append("DeviceCat a Left Join Image b ");
		table.append("on a.DeviceCat_list_image = b.Image_id");
		
		StringBuffer where = new StringBuffer();
		where.append("a.DeviceCat_state = 1");
		where.append(" AND ");
		where.append("a.DeviceCat_id = ");
		where.append(deviceCode);
		
		String[] column = { "a.DeviceCat_id as _id",
							"a.DeviceCat_type",
							"a.DeviceCat_Web",
							"b.Image_path",
							"a.DeviceCat_html_name"};

		Cursor c = db.select(table.toString(), column, where.toString(), null,
				null, null, null);
		
		if (c.getCount() > 0) {
			c.moveToFirst();
			selectedSampleItem = new SampleItem(deviceCode,c.getString(4),getDeviceWeb(c.getString(2)));
			
		}

		// The cursor is closed before the helper, so the query's resources are released before the
		// database connection.
		c.close();
		db.close();
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	
        super.onActivityCreated(savedInstanceState);

        MainActivity act = (MainActivity) getActivity();
        // Copies the sliding menu's open state into the shared AppSetting; the host activity must
        // be a MainActivity, or this cast throws.
        AppSetting.isBehindShowing = act.getSlidingMenu().isBehindShowing();

        // 填充titleImage
        TextView deviceTitle = (TextView)v.findViewById(R.id.deviceTitle);
        if(selectedSampleItem!=null){
        	// The stored text is parsed as HTML, so markup in the HTML-name column is rendered
        	// rather than shown as raw text.
        	deviceTitle.setText((Html.fromHtml(selectedSampleItem.titleImagePath)));
        }
        
        vp = (MyViewPager)v.findViewById(R.id.vp);
        // Clears any child views left in the pager before a fresh adapter is attached.
        vp.removeAllViews();
        
        f_list = new ArrayList<Fragment>();

        if(selectedSampleItem!=null){
        	Fragment page = WebFragment.newInstance(selectedSampleItem.WebPath);
        	f_list.add(page);
        }
        adapter = new MyFragmentPagerAdapter(getChildFragmentManager(), f_list);
		
        // 調整viewpage
		runPager = new Runnable() {        
			@Override
			public void run() {
				vp.setAdapter(adapter);
			}
		};

		// The adapter is attached on a later pass of the handler's message loop rather than inside
		// this callback.
		handler.post(runPager);
    }
    
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
	public void onDestoryView(){
		super.onDestroyView();
	}//onDestoryView()
	
    private class SampleItem {
        public int itemID;
        public String titleImagePath;
        public String WebPath;

	public SampleItem(int itemID,String titleImagePath, String WebPath) {
            this.itemID = itemID;
            this.titleImagePath = titleImagePath;
            this.WebPath = WebPath;
        }
    }
    
}
