/*
 * Checks and requests runtime permissions for the camera, the microphone and reading media,
 * choosing the permission set by Android version: on API 33 (TIRAMISU) and up the granular
 * READ_MEDIA_* permissions, below that READ_EXTERNAL_STORAGE. Each check method is a synchronous
 * query that returns true only when the needed permission is granted. Each request method first
 * shows an explanation dialog and calls ActivityCompat.requestPermissions only when the positive
 * button is tapped, so the system prompt and the activity's onRequestPermissionsResult call happen
 * only on that path. Callers pair a check with its request and match results against the public
 * request codes.
 */
package com.android.qwx.qxim.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.qwx.qxim.R;

/**
 * 权限申请帮助类
 */
public class PermissionHelper {
    /**
     * Held as a string literal rather than a Manifest constant, and only checked or requested when
     * SDK_INT is at least UPSIDE_DOWN_CAKE (API 34), the level where the user can grant access to
     * selected photos only.
     */
    private static final String PERMISSION_READ_MEDIA_VISUAL_USER_SELECTED = "android.permission.READ_MEDIA_VISUAL_USER_SELECTED";

    // 权限请求码
    public static final int REQUEST_CAMERA_PERMISSION = 1001;
    /**
     * Shared by the storage, image, video and file requests, so a result handler cannot tell those
     * four apart by code and has to read the permissions array it receives.
     */
    public static final int REQUEST_STORAGE_PERMISSION = 1002;
    public static final int REQUEST_RECORD_PERMISSION = 1003;

    /**
     * 检查相机权限
     */
    public static boolean checkCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) 
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 申请相机权限
     */
    public static void requestCameraPermission(Activity activity) {
        // The negative button has a null listener and only dismisses the dialog, so a refusal here
        // produces no permission callback at all; the activity hears back only after the positive
        // button leads to the system prompt.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.permission_explain_title)
                .setMessage(R.string.permission_explain_chat_media)
                .setPositiveButton(R.string.permission_explain_positive, 
                        (dialog, which) -> ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_CAMERA_PERMISSION))
                .setNegativeButton(R.string.permission_explain_negative, null)
                .show();
    }

    /**
     * 检查存储权限
     */
    public static boolean checkStoragePermission(Context context) {
        // On API 33+ this means image access only, through checkImagePermission, so a granted
        // READ_MEDIA_VIDEO or READ_MEDIA_AUDIO on its own still yields false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+，检查图片权限
            return checkImagePermission(context);
        } else {
            // 低版本，检查读取权限
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * 检查图片权限
     */
    public static boolean checkImagePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean imagesGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES)
                    == PackageManager.PERMISSION_GRANTED;
            // Full image access is accepted first. Example on API 34 after the user allows only
            // selected photos: READ_MEDIA_IMAGES is denied and READ_MEDIA_VISUAL_USER_SELECTED is
            // granted, so the method returns true; the same grant state on API 33 reaches the
            // final return false.
            if (imagesGranted) {
                return true;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return ContextCompat.checkSelfPermission(context, PERMISSION_READ_MEDIA_VISUAL_USER_SELECTED)
                        == PackageManager.PERMISSION_GRANTED;
            }
            // API 33 has no selected-photos permission to fall back on, so a denied
            // READ_MEDIA_IMAGES is final there.
            return false;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }
    
    /**
     * 检查视频权限
     */
    public static boolean checkVideoPermission(Context context) {
        // Only the video permission counts on API 33+. Below that, the single
        // READ_EXTERNAL_STORAGE grant covers images, video and audio alike, so the image, video
        // and audio checks all give the same answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }
    
    /**
     * 检查音频权限
     */
    public static boolean checkAudioPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * 申请存储权限
     */
    public static void requestStoragePermission(Activity activity) {
        // Requests exactly what requestImagePermission requests, with the same dialog text and
        // request code, so either checkStoragePermission or checkImagePermission reports the
        // outcome.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+，只需要图片权限
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setTitle(R.string.permission_explain_title)
                    .setMessage(R.string.permission_explain_chat_media)
                    .setPositiveButton(R.string.permission_explain_positive,
                            (dialog, which) -> {
                                // The version is read again inside the listener. On API 34+ both
                                // image permissions are asked for in one request, and a grant of
                                // either one satisfies checkImagePermission.
                                String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                                        ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, PERMISSION_READ_MEDIA_VISUAL_USER_SELECTED}
                                        : new String[]{Manifest.permission.READ_MEDIA_IMAGES};
                                ActivityCompat.requestPermissions(activity, perms, REQUEST_STORAGE_PERMISSION);
                            })
                    .setNegativeButton(R.string.permission_explain_negative, null)
                    .show();
        } else {
            // 低版本，需要读取权限
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setTitle(R.string.permission_explain_title)
                    .setMessage(R.string.permission_explain_chat_media)
                    .setPositiveButton(R.string.permission_explain_positive,
                            (dialog, which) -> ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    REQUEST_STORAGE_PERMISSION))
                    .setNegativeButton(R.string.permission_explain_negative, null)
                    .show();
        }
    }
    
    /**
     * 申请图片权限
     */
    public static void requestImagePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+，申请图片权限（含已选照片模式）
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setTitle(R.string.permission_explain_title)
                    .setMessage(R.string.permission_explain_chat_media)
                    .setPositiveButton(R.string.permission_explain_positive,
                            (dialog, which) -> {
                                String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                                        ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, PERMISSION_READ_MEDIA_VISUAL_USER_SELECTED}
                                        : new String[]{Manifest.permission.READ_MEDIA_IMAGES};
                                ActivityCompat.requestPermissions(activity, perms, REQUEST_STORAGE_PERMISSION);
                            })
                    .setNegativeButton(R.string.permission_explain_negative, null)
                    .show();
        } else {
            // 低版本，申请读取权限
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setTitle(R.string.permission_explain_title)
                    .setMessage(R.string.permission_explain_chat_media)
                    .setPositiveButton(R.string.permission_explain_positive,
                            (dialog, which) -> ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    REQUEST_STORAGE_PERMISSION))
                    .setNegativeButton(R.string.permission_explain_negative, null)
                    .show();
        }
    }
    
    /**
     * 申请视频权限
     */
    public static void requestVideoPermission(Activity activity) {
        // Video requests reuse REQUEST_STORAGE_PERMISSION rather than a code of their own, so
        // their results arrive under the same code as image and file requests.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+，申请视频权限
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setTitle(R.string.permission_explain_title)
                    .setMessage(R.string.permission_explain_chat_media)
                    .setPositiveButton(R.string.permission_explain_positive,
                            (dialog, which) -> ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.READ_MEDIA_VIDEO},
                                    REQUEST_STORAGE_PERMISSION))
                    .setNegativeButton(R.string.permission_explain_negative, null)
                    .show();
        } else {
            // 低版本，申请读取权限
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setTitle(R.string.permission_explain_title)
                    .setMessage(R.string.permission_explain_chat_media)
                    .setPositiveButton(R.string.permission_explain_positive,
                            (dialog, which) -> ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    REQUEST_STORAGE_PERMISSION))
                    .setNegativeButton(R.string.permission_explain_negative, null)
                    .show();
        }
    }
    
    /**
     * 申请文件权限（支持多种文件类型）
     */
    public static void requestFilePermission(Activity activity) {
        // On API 33+ asks for images, video and audio in one system request. The user may grant
        // some and deny others, so the result array has to be read per permission, and the image,
        // video and audio checks can each answer differently afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+，申请媒体权限
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setTitle(R.string.permission_explain_title)
                    .setMessage(R.string.permission_explain_chat_media)
                    .setPositiveButton(R.string.permission_explain_positive,
                            (dialog, which) -> ActivityCompat.requestPermissions(activity,
                                    new String[]{
                                            Manifest.permission.READ_MEDIA_IMAGES,
                                            Manifest.permission.READ_MEDIA_VIDEO,
                                            Manifest.permission.READ_MEDIA_AUDIO
                                    },
                                    REQUEST_STORAGE_PERMISSION))
                    .setNegativeButton(R.string.permission_explain_negative, null)
                    .show();
        } else {
            // 低版本，申请读取权限
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setTitle(R.string.permission_explain_title)
                    .setMessage(R.string.permission_explain_chat_media)
                    .setPositiveButton(R.string.permission_explain_positive,
                            (dialog, which) -> ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    REQUEST_STORAGE_PERMISSION))
                    .setNegativeButton(R.string.permission_explain_negative, null)
                    .show();
        }
    }

    /**
     * 检查录音权限
     */
    public static boolean checkRecordPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) 
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 申请录音权限
     */
    public static void requestRecordPermission(Activity activity) {
        // The only request here with its own explanation text for voice recording and its own
        // code, REQUEST_RECORD_PERMISSION.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.permission_explain_title)
                .setMessage(R.string.permission_explain_record_voice)
                .setPositiveButton(R.string.permission_explain_positive,
                        (dialog, which) -> ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                REQUEST_RECORD_PERMISSION))
                .setNegativeButton(R.string.permission_explain_negative, null)
                .show();
    }

    /**
     * 检查所有权限（相机、存储、录音）
     */
    public static boolean checkAllPermissions(Context context) {
        // Evaluates left to right and stops at the first false: a missing camera grant returns
        // false without querying storage or the microphone. Storage follows
        // checkStoragePermission, so on API 33+ only image access is required.
        return checkCameraPermission(context) && checkStoragePermission(context) && checkRecordPermission(context);
    }

    /**
     * 批量申请权限
     */
    public static void requestAllPermissions(Activity activity) {
        // Assigned exactly once on each branch, which keeps it effectively final so the button
        // lambda below can capture it; any later reassignment would stop the code compiling.
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ only READ_MEDIA_IMAGES is requested here, not the selected-photos
            // permission, so on API 34 this batch asks for less than requestImagePermission does.
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.RECORD_AUDIO
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO
            };
        }

        // Results for all three permissions come back under REQUEST_CAMERA_PERMISSION, the same
        // code requestCameraPermission uses, so a handler for that code must inspect each entry of
        // the permissions array rather than assume only CAMERA was asked for.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.permission_explain_title)
                .setMessage(R.string.permission_explain_chat_media)
                .setPositiveButton(R.string.permission_explain_positive,
                        (dialog, which) -> ActivityCompat.requestPermissions(activity,
                                permissions,
                                REQUEST_CAMERA_PERMISSION))
                .setNegativeButton(R.string.permission_explain_negative, null)
                .show();
    }
}
