/*
 * Opens each edition's settings screen alongside a Robolectric service whose onCreate registered
 * the preference listener. It checks that the settings have titles and come in order, then changes
 * some through their preferences to see the service's static fields follow. Those statics outlive
 * a test, so tearDown restores the ones that the tests change.
 */
package com.galvevo.SRdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screens of both editions, and their way to the running wallpaper's settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SRWallpaperService service;

    @Before
    public void setUp() {
        service = Robolectric.setupService(SRWallpaperService.class);
    }

    @After
    public void tearDown() {
        // Unregisters this test's service so that preference writes in later tests do not reach
        // it.
        service.onDestroy();
        SRWallpaperService.FullEdition = true;
        SRWallpaperService.FireballEnableSettings = true;
        SRWallpaperService.FireballCountSettings = 1;
    }

    /** Opens the edition's screen and returns the keys of its settings, each with a title. */
    private SRWallpaperSettings open(boolean fullEdition, List<String> keys) {
        // This must be set before the activity is built, since its onCreate picks the layout from
        // it.
        SRWallpaperService.FullEdition = fullEdition;
        SRWallpaperSettings settings = Robolectric.buildActivity(SRWallpaperSettings.class).setup().get();
        PreferenceGroup screen = settings.getPreferenceScreen();
        for (int c = 0; c < screen.getPreferenceCount(); c++) {
            // The screen is expected to hold only categories; a setting placed directly on it
            // would fail this cast.
            PreferenceGroup category = (PreferenceGroup) screen.getPreference(c);
            assertFalse(TextUtils.isEmpty(category.getTitle()));
            for (int i = 0; i < category.getPreferenceCount(); i++) {
                Preference preference = category.getPreference(i);
                assertFalse(TextUtils.isEmpty(preference.getTitle()));
                keys.add(preference.getKey());
            }
        }
        return settings;
    }

    @Test
    public void fullScreenChoosesTheFireballCount() {
        List<String> keys = new ArrayList<>();
        SRWallpaperSettings settings = open(true, keys);
        // Ten keys in this order: the full screen carries every setting that the service reads.
        assertEquals(Arrays.asList("FireballEnableSettings", "FireballColorSettings", "FireballCountSettings", "FireballFlameSettings",
                "FireballSizeSettings", "FireballSpeedSettings", "FireballMoveSettings", "StarsColorSettings", "StarsSpeedSettings",
                "StarsFollowLRSettings"), keys);

        ListPreference count = (ListPreference) settings.findPreference("FireballCountSettings");
        // The third entry; the listener parses its stored string, and the test expects the count
        // 3.
        count.setValueIndex(2);
        assertEquals(3, SRWallpaperService.FireballCountSettings);
        ListPreference stars = (ListPreference) settings.findPreference("StarsColorSettings");
        stars.setValueIndex(1);
        // Entry 1's string is copied unparsed, since StarsColorSettings is a String field.
        assertEquals("coldSpace", SRWallpaperService.StarsColorSettings);
    }

    @Test
    public void freeScreenHasOnlyWhatTheFreeRendererReads() {
        List<String> keys = new ArrayList<>();
        SRWallpaperSettings settings = open(false, keys);
        // Five keys: no fireball count, size or speed, and no star colour or speed.
        assertEquals(Arrays.asList("FireballEnableSettings", "FireballColorSettings", "FireballFlameSettings", "FireballMoveSettings",
                "StarsFollowLRSettings"), keys);

        CheckBoxPreference enable = (CheckBoxPreference) settings.findPreference("FireballEnableSettings");
        assertTrue(enable.isChecked());
        enable.setChecked(false);
        // setChecked writes the value to the preferences, and the listener copies it to the static
        // field straight away.
        assertFalse(SRWallpaperService.FireballEnableSettings);
    }
}
