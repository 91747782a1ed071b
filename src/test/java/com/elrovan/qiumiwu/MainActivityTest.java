/*
 * Builds MainActivity through Robolectric once with a "url" extra and once without, and checks the
 * route it hands Flutter.
 */
package com.elrovan.qiumiwu;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 9: the app opened on a route hands it to Flutter; opened plainly, Flutter's own start.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void urlExtraIsTheInitialRoute() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", "/news/7");
        assertEquals("/news/7", Robolectric.buildActivity(MainActivity.class, intent).create().get().getInitialRoute());
        // Without the extra the answer is FlutterActivity's default route, "/".
        assertEquals("/", Robolectric.buildActivity(MainActivity.class).create().get().getInitialRoute());
    }
}
