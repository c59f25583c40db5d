/*
 * Holds fixed dp and sp sizes for list rows, separators and child rows, with separate portrait and
 * landscape values and icon scale ratios. Two helpers convert dp or sp to pixels using the
 * context's display metrics.
 */
package com.velsaro.btmp.AppSetting;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class ListAttr {
    public static final int rowHeightInDP_port=50;
    public static final int sepHeightInDP_port=22;
    public static final int rowChildHeightInDP_port=22;

    public static final int rowHeightInDP_land=40;
    public static final int sepHeightInDP_land=18;
    public static final int rowChildHeightInDP_land=18;

    public static final int rowTextInSp_port=16;
    public static final int sepTextInSp_port=12;
    public static final int rowChildTextInSp_port=10;

    public static final int rowTextInSp_land=11;
    public static final int sepTextInSp_land=8;
    public static final int rowChildTextInSp_land=6;


    public static float rowIconRatio_land=0.6f;
    public static float rowChildIconRatio_land=0.7f;

    public static float rowIconRatio_port=1.0f;
    public static float rowChildIconRatio_port=0.7f;

    /**
     * Scales by display density; e.g. rowHeightInDP_port 50 at density 2.0 gives 100.0 px.
     */
    public static float dpToPx(Context mCtx,int dp) {
        Resources r = mCtx.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
    /**
     * Uses scaledDensity, which also applies the user's font-size setting. For example, 16 sp at
     * density 2.0 with font scale 1.15 gives 36.8 px.
     */
    public static float spToPx(Context mCtx,int sp ) {
    	Resources r = mCtx.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
    }

}
