/* Stands in for the media engine: its permission check, true when CenterManager's context holds CAMERA and RECORD_AUDIO. */
package cn.rongcloud.rtc.core.voiceengine;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import cn.rongcloud.rtc.CenterManager;

public final class BuildInfo {

    public static boolean checkSelfPermission() {
        Context context = CenterManager.getInstance().getContext();
        return isGranted(context, Manifest.permission.CAMERA) && isGranted(context, Manifest.permission.RECORD_AUDIO);
    }

    private static boolean isGranted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
