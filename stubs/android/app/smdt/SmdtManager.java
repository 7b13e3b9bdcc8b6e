// Stand-in for the board's system service (a device): it logs each timed power on/off request,
// so a run can see what the board was asked.
package android.app.smdt;

import android.content.Context;
import android.util.Log;

public class SmdtManager {
    public static SmdtManager create(Context context) {
        return new SmdtManager();
    }

    public void smdtSetTimingSwitchMachine(String type, String time, String days) {
        Log.i("SmdtManager", "smdtSetTimingSwitchMachine(" + type + ", " + time + ", " + days + ")");
    }
}
