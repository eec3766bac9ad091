package com.garratec.abctest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class StartTest {
    @Test
    public void startLoadsSettingsSoundsDatabaseAndHint() {
        ActivityController<Loading> c = Robolectric.buildActivity(Loading.class).setup();
        Loading a = c.get();
        assertTrue(new File(a.getFilesDir(), "database/ABClite").exists());
        assertEquals(15, GlobalApp.soundpoolmap.size());
        assertNotNull(GlobalApp.mediaPlayer);
        assertTrue(GlobalApp.DialogOne.isShowing());
    }
}
