/*
 * Shows the full or the free preference layout, chosen by reading FullEdition once when the screen
 * is created; the values it writes go to the default SharedPreferences.
 */
package com.galvevo.SRdemo;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.galvevo.adscross.R;

/**
 * The wallpaper's settings screen, of the edition that SRWallpaperService.FullEdition names. What
 * it writes reaches the running wallpaper through SRWallpaperService's listener.
 */
public class SRWallpaperSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(SRWallpaperService.FullEdition ? R.xml.wpsettingsfull : R.xml.wpsettingsfree);
    }
}
