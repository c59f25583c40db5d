/*
 * Settings list shown inside MainActivity's sliding-menu layout. onCreateView inflates the layout
 * and copies the sliding menu's open state into AppSetting.isBehindShowing, which the custom
 * buttons read to ignore touches. onActivityCreated applies the saved language, sets the title and
 * posts a runnable 500 ms later. That runnable loads the language names, builds SampleAdapter and
 * installs the click handler, and onDestroyView removes it. The adapter's language row depends on
 * langSet, which the runnable fills before it creates the adapter.
 */
package com.velsaro.btmp.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velsaro.btmp.AppSetting.AppSetting;
import com.velsaro.btmp.R;
import com.velsaro.btmp.activity.DeviceSetActivity;
import com.velsaro.btmp.activity.LanguageSetActivity;
import com.velsaro.btmp.activity.MainActivity;

public class SettingFragment extends ListFragment{
	View v;
	String[] langSet;
	private Handler handler = new Handler();
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so no container supplies layout parameters to the root
        // view.
        v = inflater.inflate(R.layout.setting, null);
        MainActivity act = (MainActivity)getActivity();
		// Recorded here so MyRadioButton and MyToggleButton know whether the menu is open when
		// this screen appears.
		AppSetting.isBehindShowing = act.getSlidingMenu().isBehindShowing();

		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	   super.onCreate(savedInstanceState);
       setRetainInstance(true);
	 }
	   
	   @Override
	   public void onActivityCreated(Bundle savedInstanceState) {
	       super.onActivityCreated(savedInstanceState);
	         // Set dynamic language
	       AppSetting.setLocalization(getActivity(), AppSetting.Current_LANGUAGE);
           TextView title = (TextView)v.findViewById(R.id.listTitle);
           title.setText(getResources().getString(R.string.settings));
           // The list setup waits 500 ms; onDestroyView cancels it so it does not run after this
           // view is gone.
           handler.postDelayed(runnable, 500L); 
	   }

	   @Override
	   public void onDestroyView() {
	       super.onDestroyView();
	       handler.removeCallbacks(runnable);
	   }

	   private Runnable runnable = new Runnable() {
		   public void run() {
			   getListView().setSelector(R.drawable.trans);
			   // Filled before the adapter exists because bindView indexes it for row 1.
			   langSet = getResources().getStringArray(R.array.LanguageSet);
			   SampleAdapter adapter = new SampleAdapter(getActivity(), R.array.SettingItem);
			   setListAdapter(adapter);
                getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						// Positions follow the order of the SettingItem array. Rows 0 and 1 open a
						// new activity and finish this one. Rows 2 and 3 record which fragment is
						// shown, then swap MainActivity's content.
						switch(position){
							case 0: // Back to device select button
								
								Intent intent = new Intent(getActivity(), DeviceSetActivity.class);
								getActivity().startActivity(intent);
								getActivity().finish();
								break;
							case 1: // Set language button
							    Intent langIntent = new Intent(getActivity(), LanguageSetActivity.class);
							    getActivity().startActivity(langIntent);
							    getActivity().finish();
								break;
							case 2: // About us button
								MainActivity act = (MainActivity)getActivity();
								Fragment frag = new AboutUsFragment();
								AppSetting.displayed_Frag_index = AppSetting.Frag_About_Us;
								act.switchContentAnim(frag);
								break;
							case 3: //Disclaimer Button
								MainActivity act2 = (MainActivity)getActivity();
								Fragment f_disclaimer= DisplayOnlyFragment.newInstance(R.layout.disclaimer);
								AppSetting.displayed_Frag_index = AppSetting.Frag_Disclaim;
								act2.switchContentAnim(f_disclaimer);
								break;
						}					
					}	
				});				   
		   }
	   };
	   
	   /**
	    * Fixed-length adapter over a string-array resource. The base ArrayAdapter's own list and
	    * layout id 0 go unused because getCount, getItem and getView are overridden.
	    */
	   public class SampleAdapter extends ArrayAdapter<String> {
		    private class ViewHolder{
	            public TextView title;
	            public TextView lang;
	        }
			String[] SettingItem;

			public SampleAdapter(Context context, int rid) {
				super(context, 0);
				SettingItem = context.getResources().getStringArray(rid);
			}

			@Override
			public int getCount() {
				return SettingItem.length;
			}

			@Override
			public String getItem(int position) {
				return SettingItem[position];
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final View v;
				// Rows are recycled: a new row is inflated only when none is passed in, and
				// bindView rewrites every field either way.
				if (convertView == null) {
					v = newView(getContext(), parent);
				} else {
					v = convertView;
				}
				bindView(position, v, getContext());

				return v;
			}
			public View newView(Context context, ViewGroup parent) {
			    // The ViewHolder stored as the tag spares bindView repeated findViewById calls.
			    final View convertView = (LayoutInflater.from(getContext())).inflate(R.layout.setting_row, null);
	            ViewHolder holder = new ViewHolder();
	            holder.title = ((TextView) convertView.findViewById(R.id.row_title));
	            holder.lang = ((TextView) convertView.findViewById(R.id.langStatus));
	            convertView.setTag(holder);
	            return convertView;
			}

			public void bindView(int position, final View view, Context context) {
	            final ViewHolder holder = (ViewHolder) view.getTag();
	            holder.title.setText(getItem(position));
	            // Only the language row shows a value: the langSet entry at Current_LANGUAGE,
	            // which must be a valid index, so 0 gives the first entry. Other rows are cleared
	            // so a recycled language row shows no stale text.
	            if (position == 1){
		            holder.lang.setText(langSet[AppSetting.Current_LANGUAGE]);
	            }else{
	            	holder.lang.setText(null);
	            }
			}
		}
}
