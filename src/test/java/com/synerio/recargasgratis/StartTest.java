package com.synerio.recargasgratis;

import android.content.Intent;

import com.synerio.library.activities.InitializerActivity;
import com.synerio.recargasgratis.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends ServerTest {
    @Test
    public void startReachesMainScreen() {
        InitializerActivity initializer = Robolectric.buildActivity(InitializerActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(initializer).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
