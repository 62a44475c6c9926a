/*
 * Checks and requests the runtime permissions for voice calls (microphone) and video calls (camera
 * plus microphone). Each request first shows an explanation dialog and launches the system
 * permission request only when the user presses the positive button, tagged with
 * REQUEST_VIDEO_CALL_PERMISSIONS or REQUEST_AUDIO_CALL_PERMISSIONS. The owning Activity receives
 * the grant result and can pass it to checkPermissionResult and getDeniedPermissionNames, which
 * accept only those two request codes. The remaining methods report status text or rationale state
 * without requesting anything.
 */
package com.android.qwx.qxim.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.qwx.qxim.R;

public class CallPermissionHelper {
    
    private static final String TAG = "CallPermissionHelper";
    
    /**
     * Request codes let the Activity's permission-result callback tell these requests apart; the
     * request methods here pass only the video and audio codes to the system.
     */
    public static final int REQUEST_CALL_PERMISSIONS = 1001;
    public static final int REQUEST_VIDEO_CALL_PERMISSIONS = 1002;
    public static final int REQUEST_AUDIO_CALL_PERMISSIONS = 1003;
    
    /**
     * Passed as-is to the system request, whose results come back indexed in this same order.
     */
    private static final String[] VIDEO_CALL_PERMISSIONS = {
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO
    };
    
    private static final String[] AUDIO_CALL_PERMISSIONS = {
        Manifest.permission.RECORD_AUDIO
    };
    
    /**
     * 检查视频通话所需权限
     */
    public static boolean checkVideoCallPermissions(Context context) {
        // Checks each permission by name instead of looping over VIDEO_CALL_PERMISSIONS, so this
        // check and that array must be changed together.
        boolean cameraGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) 
            == PackageManager.PERMISSION_GRANTED;
        boolean audioGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) 
            == PackageManager.PERMISSION_GRANTED;
        
        return cameraGranted && audioGranted;
    }
    
    /**
     * 检查语音通话所需权限
     */
    public static boolean checkAudioCallPermissions(Context context) {
        boolean audioGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) 
            == PackageManager.PERMISSION_GRANTED;
        
        return audioGranted;
    }
    
    /**
     * 检查通话权限（根据通话类型）
     */
    public static boolean checkCallPermissions(Context context, boolean isVideoCall) {
        if (isVideoCall) {
            return checkVideoCallPermissions(context);
        } else {
            return checkAudioCallPermissions(context);
        }
    }
    
    /**
     * 请求视频通话权限
     */
    public static void requestVideoCallPermissions(Activity activity) {
        // The negative button just dismisses the dialog with no callback, so the caller is not
        // told the request was declined and no permission result reaches the Activity.
        new AlertDialog.Builder(activity)
            .setTitle(R.string.permission_explain_title)
            .setMessage(R.string.permission_explain_call_video)
            .setPositiveButton(R.string.permission_explain_positive, (d, w) ->
                ActivityCompat.requestPermissions(activity, VIDEO_CALL_PERMISSIONS, REQUEST_VIDEO_CALL_PERMISSIONS)
            )
            .setNegativeButton(R.string.permission_explain_negative, null)
            .show();
    }
    
    /**
     * 请求语音通话权限
     */
    public static void requestAudioCallPermissions(Activity activity) {
        // Same dialog flow as the video request, asking only for the microphone.
        new AlertDialog.Builder(activity)
            .setTitle(R.string.permission_explain_title)
            .setMessage(R.string.permission_explain_call_audio)
            .setPositiveButton(R.string.permission_explain_positive, (d, w) ->
                ActivityCompat.requestPermissions(activity, AUDIO_CALL_PERMISSIONS, REQUEST_AUDIO_CALL_PERMISSIONS)
            )
            .setNegativeButton(R.string.permission_explain_negative, null)
            .show();
    }
    
    /**
     * 请求通话权限（根据通话类型）
     */
    public static void requestCallPermissions(Activity activity, boolean isVideoCall) {
        if (isVideoCall) {
            requestVideoCallPermissions(activity);
        } else {
            requestAudioCallPermissions(activity);
        }
    }
    
    /**
     * 检查权限结果
     */
    public static boolean checkPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code yields false. An empty grantResults array yields false.
        if ((requestCode == REQUEST_VIDEO_CALL_PERMISSIONS || requestCode == REQUEST_AUDIO_CALL_PERMISSIONS)
                && grantResults.length > 0) {
            // Example: results [GRANTED, DENIED] return false at the second entry; all GRANTED
            // returns true. The permissions array is not consulted.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * 获取被拒绝的权限名称
     */
    public static String getDeniedPermissionNames(int requestCode, String[] permissions, int[] grantResults) {
        StringBuilder deniedPermissions = new StringBuilder();
        // Any other request code returns an empty string.
        if (requestCode == REQUEST_VIDEO_CALL_PERMISSIONS || requestCode == REQUEST_AUDIO_CALL_PERMISSIONS) {
            // Indexes grantResults by the permissions index, so grantResults must be at least as
            // long as permissions or the loop throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // Example: camera and microphone both denied give the two labels joined by the
                    // separator, camera first because of the request order.
                    if (deniedPermissions.length() > 0) {
                        deniedPermissions.append("、");
                    }
                    switch (permissions[i]) {
                        case Manifest.permission.CAMERA:
                            deniedPermissions.append("摄像头");
                            break;
                        case Manifest.permission.RECORD_AUDIO:
                            deniedPermissions.append("麦克风");
                            break;
                        default:
                            // Any other permission falls back to its raw permission name.
                            deniedPermissions.append(permissions[i]);
                            break;
                    }
                }
            }
        }
        return deniedPermissions.toString();
    }
    
    /**
     * 检查是否应该显示权限说明
     */
    public static boolean shouldShowRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
    
    /**
     * 检查权限是否被永久拒绝
     */
    public static boolean isPermissionPermanentlyDenied(Activity activity, String permission) {
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) &&
               ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * 获取权限状态描述
     */
    public static String getPermissionStatus(Context context, boolean isVideoCall) {
        // Example: camera granted and microphone denied fails the first three checks and reaches
        // the last branch, the microphone-only message.
        if (isVideoCall) {
            boolean camera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
            boolean audio = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
            
            if (camera && audio) {
                return "所有权限已授权";
            } else if (!camera && !audio) {
                return "摄像头和麦克风权限未授权";
            } else if (!camera) {
                return "摄像头权限未授权";
            } else {
                return "麦克风权限未授权";
            }
        } else {
            boolean audio = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
            
            return audio ? "麦克风权限已授权" : "麦克风权限未授权";
        }
    }
    
    /**
     * 获取权限说明文本
     */
    public static String getPermissionRationaleText(boolean isVideoCall) {
        // Returns fixed text here, while the request dialogs take their text from string
        // resources.
        if (isVideoCall) {
            return "视频通话需要摄像头和麦克风权限，请在设置中开启相关权限";
        } else {
            return "语音通话需要麦克风权限，请在设置中开启相关权限";
        }
    }
    
    /**
     * 检查Android版本是否支持
     */
    public static boolean isAndroidVersionSupported() {
        return true;
    }
}
