/*
 * Holds the app's process-wide settings as static members: fixed names, fragment indexes,
 * resolution flags and database values, plus mutable state such as the selected device, the shown
 * fragment and the connected-device map. setTextViewLimit fills five text-width limits from a
 * resolution flag. setLocalization turns an enumLocale ordinal into a language, country and file
 * suffix, then setLocale applies them to the JVM default and the context's resources.
 * getDefaultLocale goes the other way, mapping the current default locale to an ordinal that
 * setLocalization accepts. Helpers report screen orientation and text width, and resolve,
 * optionally wipe, and create storage folders.
 */
package com.velsaro.btmp.AppSetting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.widget.TextView;

import com.velsaro.btmp.myClass.ConnectedBTDevice;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class AppSetting {
    public static final boolean Debug = true;
    public static final String APP_VERSION= "Build 20141105a_T9";
    public static final String APP_VERSION_Pref= "2.16_R";
    public static final String APP_VERSION_NAME ="APP_VERSION";
    public static final String AppVERSION= "VelsaRo_Ver";
    public static final String AppLang= "VelsaRo_Lang";
    public static final String APP_STORAGE_FOLDER = "VelsaRo";
    public static final String APP_Folder_File = "image";
    public static final String LOG_FILE_NAME = "Log.file";
    public static final String BT_LOG_FILE_NAME = "BlueToothLog.file";
    public static final int SPLASH_DISPLAY_LENGHT = 2000;
    public static final int TASK_FRAGMENT = 1001;
    public static final String VelsaRoName="Mad Catz";
    public static final String DeviceName_FREQM= "Mad Catz F.R.E.Q.M";
    public static final String DeviceName_FREQ9="Mad Catz F.R.E.Q.9";
    public static final String PAGE_TWITTER="https://twitter.com/example_page/";
    public static final String PAGE_FACEBOOK ="https://www.facebook.com/example.page";
    public static final String PAGE_MCStore="http://store.example/";

    public static final int Frag_Main=0;
    public static final int Frag_Device_Spec=1;
    public static final int Frag_Device_Control=2;
    public static final int Frag_FB=3;
    public static final int Frag_Twitter=4;
    public static final int Frag_MCStore=5;
    public static final int Frag_Setting=10;
    public static final int Frag_About_Us=11;
    public static final int Frag_Disclaim=12;

    public static final int RF_480 = 1;
    public static final int RF_720 = 2;
    public static final int RF_800  = 3 ;
    public static final int RF_540  = 4 ;

    /**
     * These five limits are written only by setTextViewLimit and stay 0 until it runs with a
     * handled flag.
     */
    public static int BASE_TITLE_LIMIT;
    public static int DEVICE_TITLE_LIMIT;
    public static int DEVICE_CONNECT_TOGGLEBUTTON_LIMIT;
    public static int DEVICE_SETTING_ITEM_LIMIT;
    public static int SETTING_ITEM_LIMIT;

    /**
     * Suffix for the current language, replaced by setLocalization, e.g. CHI_S gives "_schi";
     * "_en" until a language is set.
     */
    public static String file_append="_en";

    public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final String Reg_DBversionnumber = "dbversion";
    public static final String dbname = "velsaro.sqlite";
    public static final int dbversion = 10;

    public static String selectedDevice;
    public static int selectedDeviceType;

    /**
     * Starts at Frag_Main (0).
     */
    public static int displayed_Frag_index=0;

    public static int ResolutionFlag=0; // one of the RF_ constants
    public static int selectedDevicePage=0;

    public static int whatClicked = -1;
    public static int whatGroupClicked = -1;

    public static boolean AskedForBT=false;

    public static boolean isBehindShowing=false;


    public static final String SP_Name ="VelsaRo";
    public static int Current_LANGUAGE;

    public static enum enumLocale {
        ENG ,
        CHI_T,
        CHI_S,
        FRA,
        DEU,
        ITA,
        ESP ,
        PRT,
        RUS,
        CZE,
        KOR  ,
        JAP  ,
    }

    public static void setTextViewLimit(int resolutionFlag)
    {
        // Only RF_480, RF_720 and RF_800 assign values; RF_540 or any other flag leaves all five
        // limits as they were.
        switch (resolutionFlag) {
            case RF_480:
                AppSetting.BASE_TITLE_LIMIT =320;
                AppSetting.DEVICE_TITLE_LIMIT =280;
                AppSetting.DEVICE_CONNECT_TOGGLEBUTTON_LIMIT=400;
                AppSetting.DEVICE_SETTING_ITEM_LIMIT =200;
                AppSetting.SETTING_ITEM_LIMIT=200;

            break;
            case RF_720:
                AppSetting.BASE_TITLE_LIMIT =600;
                AppSetting.DEVICE_TITLE_LIMIT =400;
                AppSetting.DEVICE_CONNECT_TOGGLEBUTTON_LIMIT=680;
                AppSetting.DEVICE_SETTING_ITEM_LIMIT =360;
                AppSetting.SETTING_ITEM_LIMIT=360;

            break;
            case RF_800:
                AppSetting.BASE_TITLE_LIMIT =620;
                AppSetting.DEVICE_TITLE_LIMIT =420;
                AppSetting.DEVICE_CONNECT_TOGGLEBUTTON_LIMIT=720;
                AppSetting.DEVICE_SETTING_ITEM_LIMIT =400;
                AppSetting.SETTING_ITEM_LIMIT=400;
            default:
            break;
        }
    }

    /**
     * Order matters: "en" is checked before anything else, and the Chinese cases compare language
     * plus country. For example, zh_TW gives CHI_T (1), zh_CN gives CHI_S (2), and zh_HK matches
     * nothing and falls back to ENG (0). Both "cs" and "cz" map to CZE.
     */
    public static int getDefaultLocale(){
        String lan = Locale.getDefault().getLanguage();
        // language alone is never "zh_TW"/"zh_CN", so Chinese variants are matched with the country
        String lanCountry = lan + "_" + Locale.getDefault().getCountry();
        return lan.equals("en")?enumLocale.ENG.ordinal(): lanCountry.equals("zh_TW")?enumLocale.CHI_T.ordinal():lanCountry.equals("zh_CN")?enumLocale.CHI_S.ordinal():
                lan.equals("fr")?enumLocale.FRA.ordinal():lan.equals("de")?enumLocale.DEU.ordinal():lan.equals("it")?enumLocale.ITA.ordinal():
                        lan.equals("es")?enumLocale.ESP.ordinal():lan.equals("pt")?enumLocale.PRT.ordinal():lan.equals("ru")?enumLocale.RUS.ordinal():
                                (lan.equals("cs")||lan.equals("cz"))?enumLocale.CZE.ordinal():lan.equals("ko")?enumLocale.KOR.ordinal():lan.equals("ja")?enumLocale.JAP.ordinal():enumLocale.ENG.ordinal();

    }

    public static void setLocalization(Context mContext, int localeI){
        Current_LANGUAGE =localeI;
        String lan,Country;
        // The index selects the enum constant by position, so it must be 0 to 11; a larger or
        // negative value throws ArrayIndexOutOfBoundsException before the switch runs.
        // Current_LANGUAGE has already been set to it by then.
        enumLocale localeCode = enumLocale.values()[localeI];
        switch(localeCode){
            case ENG:   // 0
                lan= "en";Country="US";file_append="_en";
                break;
            case CHI_T :// 1
                lan= "zh";Country="TW";file_append="_tchi";
                break;
            case CHI_S :// 2
                lan= "zh";Country="CN";file_append="_schi";
                break;
            case FRA  :// 3
                lan= "fr";Country="FR";file_append="_fr";
                break;
            case DEU  :// 4
                lan= "de";Country="DE";file_append="_de";
                break;
            case ITA  :// 5
                lan= "it";Country="IT";file_append="_it";
                break;
            case ESP   :// 6
                lan= "es";Country="ES";file_append="_es";
                break;
            case PRT  :// 7
                lan= "pt";Country="PT";file_append="_pt";
                break;
            case RUS  :// 8
                lan= "ru";Country="RU";file_append="_ru";
                break;
            case CZE  :// 9
                lan= "cz";Country="CZ";file_append="_cz";
                break;
            case KOR   :// 10
                lan= "ko";Country="KR";file_append="_ko";
                break;
            case JAP   :// 11
                lan= "ja";Country="JP";file_append="_ja";
                break;
            default:    //ENG
                lan= "en";Country="US";file_append="_en";
                break;
        }
        Log.d("location set",lan+","+Country);
        setLocale(mContext,lan,Country);
    }


    /**
     * The country must not be null, because length() is called on it.
     */
    public static void setLocale(Context mContext,String language,String country){
        Locale locale;
        // An empty country builds a language-only Locale, e.g. ("en","") gives "en" rather than
        // "en_".
        if(country.length()>0) {
            locale = new Locale(language, country);
        }
        else
            locale = new Locale(language);
        // Changing the JVM default means later Locale.getDefault calls, including
        // getDefaultLocale, see the chosen locale.
        Locale.setDefault(locale);
    	// The fresh Configuration carries only the locale before it is pushed into the context's
    	// resources with the current display metrics.
    	Configuration config = new Configuration();
        config.locale = locale;
        mContext.getResources().updateConfiguration( config,mContext.getResources().getDisplayMetrics());
        LogToFile.appendLog(mContext,AppSetting.LOG_FILE_NAME,"USER_LOCALE","Language: "+locale.toString()+", Country: "+ locale.getCountry().toString());
        
    }

    // 0 = square, 1 = portrait, 2 = landscape
    @SuppressLint("NewApi")
	public static int getScreenOrientation(Activity hostActivity)
    {

        Display display = hostActivity.getWindowManager().getDefaultDisplay();
        int orientation=0;
        // Above API 12, getSize fills a Point; older releases read getWidth and getHeight instead.
        // Both branches use the same three-way comparison.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            Point size = new Point();
            display.getSize(size);
            // Equal sides give 0. For example, 1080x1920 gives portrait (1) and 1920x1080 gives
            // landscape (2).
            if(size.x==size.y)
            	orientation=0;
            else	
            if(size.x < size.y)
            	orientation=Configuration.ORIENTATION_PORTRAIT;
            else
            	orientation=Configuration.ORIENTATION_LANDSCAPE;
        }  
        else
        {
            if(display.getWidth() == display.getHeight())
            	orientation=0;
            else
            if(display.getWidth() < display.getHeight())
            	orientation=Configuration.ORIENTATION_PORTRAIT;
            else 
            	orientation=Configuration.ORIENTATION_LANDSCAPE;
        }
  
        return orientation;
    }

    /**
     * Measures the whole current text with the view's own Paint, so its font size and typeface
     * count. The float width is truncated toward zero when cast to int.
     */
    public static int getTextWidth(TextView t){
        Paint paint = t.getPaint();
        String text = t.getText().toString();
        return (int) paint.measureText(text);
    }

    /**
     * Static, so it lives for the whole process and every caller shares it. Keys are strings, and
     * putting an existing key replaces its device.
     */
    public static HashMap<String, ConnectedBTDevice> ConnectedDeviceList =new HashMap<String,ConnectedBTDevice>();

    //asset folder

    public static File getAssetDirectory(Context mContext,String folderName,boolean useExternal,boolean  isDelete)
    {
        // The first else belongs to the mounted check and the second to useExternal. External
        // storage (<external>/VelsaRo/<folderName>/) is used only when useExternal is true and media is
        // mounted. Otherwise the app-private directory from getDir is used.
        File folder=null;
        if(useExternal)
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File sdPath = Environment.getExternalStorageDirectory();
            folder = new File(sdPath, APP_STORAGE_FOLDER+"/"+folderName+"/");}
        else
            folder =new ContextWrapper(mContext).getDir(folderName, Context.MODE_PRIVATE);
        else
            folder =new ContextWrapper(mContext).getDir(folderName, Context.MODE_PRIVATE);


        // With isDelete, an existing folder and its contents are removed first, so the caller gets
        // an empty folder back.
        if (folder.exists() && isDelete) {
              DeleteRecursive(folder);
        }
        
        // mkdirs also creates missing parents, such as the VelsaRo folder under external storage.
        if (!folder.exists()) {  
            folder.mkdirs();
        }        
        return folder;
    }
    
    /**
     * Depth-first: children are deleted before their directory, because File.delete does not
     * remove a non-empty directory.
     */
    public static void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }  

}
