/*
 * Exposes the device's music-stream volume to JavaScript, so it can set the level, read it, and
 * read its maximum.
 */
package com.galvedex.modules;

import android.content.Context;
import android.media.AudioManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AudioModule extends ReactContextBaseJavaModule {
    /**
     * 声音管理对象
     */
    private final AudioManager audioManager;

    private static final String REACT_CLASS = "AudioAndroid";

    private int mVolume = 0;
    private int mMaxVolume = 0;


    private ReactApplicationContext reactContext = null;



    public AudioModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        //获取声音管理对象
        audioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
        // Read once here, so getMaxVolume replies with this cached value while getVolume queries
        // the stream on every call.
        mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);  // 获取最大音乐音量
    }

    @ReactMethod
    public void setVolume(int volume) {
        // Flags of 0 change the level without showing the system volume panel or playing a sound.
        // The value is on the stream's own index scale, from 0 up to the maximum reported by
        // getMaxVolume.
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    @ReactMethod
    public void getMaxVolume(Callback callback) {
        callback.invoke(mMaxVolume);
    }

    @ReactMethod
    public void getVolume(Callback callback) {
        callback.invoke(this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
