/*
 * Shows the language names in a single-choice list and checks the current index on resume. Each
 * tap redraws the rows, so the checked row is highlighted and its position is copied into
 * select_lang. Save stores select_lang in AppSetting.Current_LANGUAGE and in the "VelsaRo"
 * preferences, then returns to MainActivity; Cancel and Back return without storing.
 */
package com.velsaro.btmp.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velsaro.btmp.AppSetting.AppSetting;
import com.velsaro.btmp.R;
import com.velsaro.btmp.myClass.MyApplication;

/**
 * Picks the app language from R.array.LanguageSet. A list position is the language index stored in
 * AppSetting.Current_LANGUAGE and in the "VelsaRo_Lang" preference.
 */
public class LanguageSetActivity extends ListActivity {

	private ListView list;
	/**
	 * Read when the activity instance is created, so it starts at the language in use at that
	 * moment.
	 */
	private int select_lang = AppSetting.Current_LANGUAGE;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);    
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.lang_set);
        list = getListView();
        sp = getSharedPreferences("VelsaRo", MODE_PRIVATE);
        editor = sp.edit();
    }
    
    @Override
    public void onResume() {
     super.onResume();
     MyApplication.activityResumed();
  
     list.setSelector(R.drawable.trans);
     // A new adapter is built from the string array on each resume.
     final SampleAdapter adapter = new SampleAdapter(this, R.array.LanguageSet);
   
     
     list.setAdapter(adapter);
    
     list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
     // select_lang is used directly as a list position, so it must be below the array's length.
     list.setItemChecked(select_lang, true);
     list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> a, View v, int position, long id) {
       // The ListView has already moved the check to the tapped row; redrawing makes bindView copy
       // that position into select_lang, which Save reads.
       adapter.notifyDataSetChanged();
      }
     });
     adapter.notifyDataSetChanged();
     
	 TextView title=(TextView)findViewById(R.id.tvTitle);
     title.setText(this.getResources().getString(R.string.language));
	    
     
     
     TextView btnCancel = (TextView)findViewById(R.id.btnCancel);
  	 TextView btnSave = (TextView)findViewById(R.id.btnSave);
  	
  	
  	 btnCancel.setOnClickListener(new View.OnClickListener(){
         public void onClick(View v) {
          backToSetting();
         }
     });
     
  	 btnSave.setOnClickListener(new View.OnClickListener(){
         public void onClick(View v) {
      		
          AppSetting.Current_LANGUAGE = select_lang;
          editor.putInt("VelsaRo_Lang", select_lang);
          editor.commit();
          backToSetting();
         }
     });
     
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
  		
  		// Back is consumed on key-up and returns without storing the choice.
  		if( keyCode == KeyEvent.KEYCODE_BACK )
  		{
  			backToSetting();
  			processed = true;
  		}
  		return processed ? true : super.onKeyUp(keyCode, event);
  	}
    
    /**
     * Starts MainActivity without a transition animation and finishes this screen, so Back does
     * not come here again.
     */
    private void backToSetting() {
    	System.gc();
		Intent intent = new Intent(LanguageSetActivity.this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
    }
    public class SampleAdapter extends ArrayAdapter<String> {
     String[] LangItem;
     public SampleAdapter(Context context, int rid) {
      // Layout resource 0 is passed because getView inflates lang_set_row itself; the base list
      // stays empty, and getCount and getItem read LangItem instead.
      super(context, 0);
      LangItem = context.getResources().getStringArray(rid);
     }

     @Override
     public int getCount() {
      return LangItem.length;
     }

     @Override
     public String getItem(int position) {
      return LangItem[position];
     }
     
     @Override
     public View getView(int position, View convertView, ViewGroup parent) {
       if (convertView == null)
           convertView = newView(getContext(), parent);

       bindView(position, convertView, getContext());

       return convertView;
      }
     
     public View newView(Context context, ViewGroup parent) {
    	  LayoutInflater inflater = LayoutInflater.from(context);
    	  View convertView = inflater.inflate(R.layout.lang_set_row, null);
    	  ViewHolder holder = new ViewHolder();
    	  holder.checked = (ImageView) convertView.findViewById(R.id.lang_checked);
    	  holder.lang = (CheckedTextView) convertView.findViewById(R.id.lang_title);
    	  convertView.setTag(holder);
    	  
    	  return convertView;
    	 }
      
     public void bindView(int position, View view, Context context) {
    	 ViewHolder holder = (ViewHolder) view.getTag();
         holder.lang.setText(getItem(position));
         // select_lang changes only here, while a checked row is being drawn.
         if (list.isItemChecked(position)) {
        	 select_lang = position;
        	 // The checked row gets opaque blue 0xff48699a text and a visible tick.
        	 holder.lang.setTextColor(0xff48699a);
        	 holder.checked.setVisibility(View.VISIBLE);
        	 
         } else {
        	 
        	 try {
        		 // Other rows get the color state list parsed from text_color_black_blue; if
        		 // loading it throws, the exception is swallowed and the text keeps its current
        		 // color.
        		 XmlResourceParser p = getResources().getXml(R.drawable.text_color_black_blue);
        		 ColorStateList color = ColorStateList.createFromXml(getResources(), p) ;
        		 p.close();
        		 holder.lang.setTextColor(color);
        	 } catch (Exception e) {
        		
        	 }
        	
        	 
        	 holder.checked.setVisibility(View.GONE);
		}
         
       }
     
     @Override
     public void notifyDataSetChanged() {
    	 super.notifyDataSetChanged();
     }
     /**
      * Caches a row's tick image and label; newView stores it as the view's tag.
      */
     private class ViewHolder {
         public ImageView checked;
         public CheckedTextView lang;
     }
    }
    

    
}
