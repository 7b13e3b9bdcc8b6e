/*
 * Gives JavaScript three device-level actions: staging an APK plus a marker file through a root
 * shell, restarting this app through a root shell, and reading a file into a string. The shell
 * methods write commands to su's standard input, close it and return without waiting, so no result
 * reaches JavaScript.
 */
package com.galvedex.modules;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InstallModule extends ReactContextBaseJavaModule {

    public InstallModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }


    /**
     * 安装APK
     * @param apkPath
     * @throws IOException
     * @throws InterruptedException
     */
    @ReactMethod
    public void install(String apkPath) throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec("su");
        DataOutputStream out = new DataOutputStream(process.getOutputStream());
        // 路径用单引号包裹，防止注入shell命令
        String quotedPath = "'" + String.valueOf(apkPath).replace("'", "'\\''") + "'";
        out.writeBytes("cp " + quotedPath + " /sdcard/player.apk &&\n");
        // The line above ends in &&, so the marker file is written only when the copy succeeds.
        out.writeBytes("touch /sdcard/dios_upgrade.pid\n");
        out.flush();
        // Closing the stream gives the shell end of input, letting it exit once the queued
        // commands have run.
        out.close();
    }

    /**
     * 重启应用
     * @throws IOException
     */
    @ReactMethod
    public void relaunch() throws IOException {
        Process process = Runtime.getRuntime().exec("su");
        DataOutputStream out = new DataOutputStream(process.getOutputStream());
        out.writeBytes("am force-stop com.galvedex.dios\n");
        out.writeBytes("am start com.galvedex.dios/.MainActivity\n");
        out.flush();
        out.close();
    }



    /**
     * 读取文件
     * @param loc 文件路径，绝对路径
     * @param callback 回调，回调参数为读取到的文件内容
     * @throws IOException
     */
    @ReactMethod
    public void readFile(String loc, Callback callback) throws IOException {
        File file = new File(loc);
        InputStream in = new FileInputStream(file);
        // The buffer is sized from available() and filled by a single read, and the bytes are
        // decoded with the platform's default charset.
        byte[] buf = new byte[in.available()];
        int len = in.read(buf);
        in.close();
        String json = new String(buf, 0, len);
        callback.invoke(json);
    }

    @Override
    public String getName() {
        return "InstallModule";
    }
}
