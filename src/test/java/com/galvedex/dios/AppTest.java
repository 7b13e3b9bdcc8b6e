/*
 * Robolectric checks of the app's start: the Application instance, the activity's React root view
 * and keep-screen-on flag, the back key, and the packages handed to React Native. Host.prepare
 * runs once per class, before any activity exists.
 */
package com.galvedex.dios;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.react.ReactRootView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.TreeSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @BeforeClass
    public static void prepare() {
        Host.prepare();
    }

    @Test
    public void startsTheReactRootViewWithTheScreenKeptOn() {
        assertSame(RuntimeEnvironment.getApplication(), MainApplication.getApplication());
        // setupActivity drives create, start and resume, so the root view and the window flags are
        // already set when they are read.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ReactRootView);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void backMovesTheTaskBackInsteadOfFinishing() {
        // Not created: each created MainActivity fails React Native's context thread again (Host).
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // Keys other than back fall through and return false, and the task stays in front.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void registersTheFourNativeModules() throws Exception {
        // Ten counts every package MainApplication lists, while the names come from
        // CustomReactPackage alone, since Host.modules skips the others.
        assertEquals(10, Host.packages().size());
        // TreeSets make the comparison ignore order. A null emitter is fine here because nothing
        // emits an event.
        assertEquals(new TreeSet<>(Arrays.asList("AudioAndroid", "ExtModule", "InstallModule", "SerialModule")),
                new TreeSet<>(Host.modules(null).keySet()));
    }
}
