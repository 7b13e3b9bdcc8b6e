package com.galvedex.dios;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;

/**
 * 主程序Activity
 */
public class MainActivity extends ReactActivity {


    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     * 实例化react布局名称
     */
    @Override
    protected String getMainComponentName() {
        // Must match the component name registered from JavaScript, or the root view has nothing
        // to render.
        return "skplayer";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        //按下BACK时转入后台，不退出
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Returning true consumes BACK, so the activity is sent to the background instead of
            // being finished.
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
