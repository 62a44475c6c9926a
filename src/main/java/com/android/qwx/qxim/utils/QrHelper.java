/*
 * Drives QR scanning for a Fragment from entry choice to navigation. The camera path checks the
 * CAMERA permission and launches the ZXing scanner, and the gallery path opens an image picker;
 * both results come back through the fragment's onActivityResult, which has to forward them to
 * handleActivityResult. That method turns either result into text, decoding gallery images locally
 * with ZXing, and hands it to handleScanResult. Routing sends URLs under the configured API base
 * to an asynchronous server check that may open a group or user screen, opens the user screen for
 * custom-scheme and user-id links, and shows other non-HTTP text with a copy option.
 */
package com.android.qwx.qxim.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.preferences.AppConfigPreferences;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.ui.contacts.UserDetailActivity;
import com.android.qwx.qxim.ui.group.info.GroupInfoActivity;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Hashtable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 二维码工具类：封装扫码、相册识别与入口选择弹窗。
 */
public final class QrHelper {

    private QrHelper() {
    }

    /**
     * Used as the permission request code when the camera is not yet granted, not as the scan's
     * activity-result code; the scan result carries ZXing's own request code.
     */
    public static final int REQUEST_CAMERA_SCAN = 3001; // 相机扫码请求码
    /**
     * Matched in handleActivityResult to recognise results from the gallery picker.
     */
    public static final int REQUEST_PICK_QR_IMAGE = 3003; // 从相册选择图片解析二维码

    /**
     * 显示扫码入口选择弹窗：相机扫码 / 从相册选择
     */
    public static void showScanOptions(Fragment fragment) {
        // A detached fragment has no context, so in that case the call silently does nothing.
        if (fragment == null || fragment.getContext() == null) return;
        final CharSequence[] items = new CharSequence[]{"相机扫码", "从相册选择"};
        new AlertDialog.Builder(fragment.getContext())
                .setTitle("扫一扫")
                .setItems(items, (dialog, which) -> {
                    // which is the index into items: 0 means camera, any other value means
                    // gallery.
                    if (which == 0) {
                        // Without the grant, no scan starts here: the explanation dialog's
                        // positive button asks through the fragment under REQUEST_CAMERA_SCAN, so
                        // the fragment's permission callback has to start the scan itself, for
                        // example through startCameraScan.
                        if (ContextCompat.checkSelfPermission(fragment.getContext(), android.Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            new AlertDialog.Builder(fragment.getContext())
                                    .setTitle(R.string.permission_explain_title)
                                    .setMessage(R.string.permission_explain_scan_qr)
                                    .setPositiveButton(R.string.permission_explain_positive,
                                            (d, w) -> fragment.requestPermissions(
                                                    new String[]{android.Manifest.permission.CAMERA},
                                                    REQUEST_CAMERA_SCAN))
                                    .setNegativeButton(R.string.permission_explain_negative, null)
                                    .show();
                        } else {
                            startCameraScan(fragment);
                        }
                    } else {
                        pickQrImage(fragment);
                    }
                })
                .show();
    }

    /**
     * 处理 ZXing 扫码与相册选图结果。
     *
     * @return 是否已处理该请求（true 表示无需再处理）
     */
    public static boolean handleActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        if (fragment == null || fragment.getContext() == null) return false;
        // ZXing returns null for request codes other than its own scanner code, so a gallery
        // result falls through to the next check. A non-null result is always reported as handled,
        // including a cancelled scan, whose contents are null.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                handleScanResult(fragment, result.getContents());
            } else {
                UiToast.showShort(fragment.getContext(), "取消扫描");
            }
            return true;
        }

        // A cancelled pick or missing data returns false so the caller can handle it. Once
        // accepted, the request counts as handled even when the URI is null or decoding fails.
        if (requestCode == REQUEST_PICK_QR_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                // Decoding runs synchronously on the calling thread and returns null on any
                // failure, which leads to the not-recognised toast.
                String qr = decodeQrFromImageUri(fragment, uri);
                if (qr != null && !qr.isEmpty()) {
                    Log.d("QrHelper", "相册二维码解析结果: " + qr);
                    handleScanResult(fragment, qr);
                } else {
                    UiToast.showShort(fragment.getContext(), "未识别到有效二维码");
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 处理扫码结果（qixin:// / http/https / 用户 / 群 / 通用文本）。
     */
    public static void handleScanResult(Fragment fragment, String qrContent) {
        if (fragment == null || fragment.getContext() == null) return;
        if (qrContent == null || qrContent.isEmpty()) return;

        // Routing takes the first match: URLs containing the API base that pass the origin check
        // go to server verification, then custom-scheme user and group links, then non-HTTP text,
        // then HTTP URLs carrying a user id.
        try {
            String baseApi = AppConfigPreferences.getEffectiveBaseApi(fragment.requireContext());
            if (!TextUtils.isEmpty(baseApi) && qrContent.contains(baseApi)) {
                // replace removes every occurrence of baseApi. Example: for content made of
                // baseApi followed by "/qr/abc", afterBase is "/qr/abc" and splitting on "/" gives
                // "", "qr", "abc", so the token is "abc". A trailing slash changes nothing because
                // split drops trailing empty strings. Content equal to baseApi leaves afterBase
                // empty, which splits into a single "" and gives an empty token.
                String afterBase = qrContent.replace(baseApi, "");
                String qrToken = "";
                String[] parts = afterBase.split("/");
                if (parts.length > 0) {
                    qrToken = parts[parts.length - 1];
                }
                // The URL is rebuilt from the configured base plus the remaining path. Any
                // exception in this block is swallowed, and routing continues with the checks
                // below.
                String fullUrl = baseApi + afterBase;
                if (isSameOrigin(fullUrl, baseApi)) {
                    verifyQrOnServer(fragment, fullUrl, qrToken);
                    return;
                }
            }
        } catch (Exception ignored) {
        }

        // For the custom scheme, the host picks the target and the path minus its leading slash is
        // the id. Example: host "user" with path "/42" gives userId "42", while a path of just "/"
        // gives null and the invalid-code toast. Links of this scheme with any other host fall
        // through and are shown as plain text below, because they do not start with http.
        if (qrContent.startsWith("qixin://")) {
            Uri uri = Uri.parse(qrContent);
            String host = uri.getHost();
            String path = uri.getPath();
            Log.d("QrHelper", "scheme=qixin, host=" + host + ", path=" + path);

            if ("user".equals(host)) {
                String userId = (path != null && path.length() > 1) ? path.substring(1) : null;
                if (!TextUtils.isEmpty(userId)) {
                    Intent intent = new Intent(fragment.getContext(), UserDetailActivity.class);
                    intent.putExtra("user_id", userId);
                    fragment.startActivity(intent);
                } else {
                    UiToast.showShort(fragment.getContext(), "无效的用户二维码");
                }
                return;
            }

            // Group links only show the id in a toast; no screen is opened for them here.
            if ("group".equals(host)) {
                String groupId = (path != null && path.length() > 1) ? path.substring(1) : null;
                if (!TextUtils.isEmpty(groupId)) {
                    UiToast.showShort(fragment.getContext(), "群二维码：" + groupId);
                } else {
                    UiToast.showShort(fragment.getContext(), "无效的群二维码");
                }
                return;
            }
        }

        if (!qrContent.startsWith("http://") && !qrContent.startsWith("https://")) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(fragment.getContext());
            builder.setTitle("已识别内容");
            builder.setMessage(qrContent);
            builder.setPositiveButton("复制内容", (dialog, which) -> {
                ClipboardManager clipboard = (ClipboardManager)
                        fragment.getContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("扫码内容", qrContent);
                clipboard.setPrimaryClip(clip);
                UiToast.showShort(fragment.getContext(), "复制成功");
            });
            builder.setNegativeButton("取消", null);
            builder.show();
            return;
        }

        // Only the first matching pattern is used, in the order written. Example:
        // ".../user/42?from=qr" splits on "/user/" into "42?from=qr", then on any of ?, & or /
        // into "42", and "...?userid=7&x=1" yields "7". An empty id, as with "/user/?x", skips
        // navigation and continues to the checks below.
        if (qrContent.contains("/user/") || qrContent.contains("userid=") || qrContent.contains("user_id=")) {
            String userId = null;
            if (qrContent.contains("/user/")) {
                String[] parts = qrContent.split("/user/");
                if (parts.length > 1) {
                    userId = parts[1].split("[?&/]")[0];
                }
            } else if (qrContent.contains("userid=")) {
                String[] parts = qrContent.split("userid=");
                if (parts.length > 1) {
                    userId = parts[1].split("[?&]")[0];
                }
            } else if (qrContent.contains("user_id=")) {
                String[] parts = qrContent.split("user_id=");
                if (parts.length > 1) {
                    userId = parts[1].split("[?&]")[0];
                }
            }

            if (!TextUtils.isEmpty(userId)) {
                Intent intent = new Intent(fragment.getContext(), UserDetailActivity.class);
                intent.putExtra("user_id", userId);
                fragment.startActivity(intent);
                return;
            }
        }

        try {
            String baseApi = AppConfigPreferences.getEffectiveBaseApi(fragment.requireContext());
            if (!TextUtils.isEmpty(baseApi) && qrContent.contains(baseApi)) {
                String afterBase = qrContent.replace(baseApi, "");
                String qrToken = "";
                String[] parts = afterBase.split("/");
                if (parts.length > 0) {
                    qrToken = parts[parts.length - 1];
                }
                String fullUrl = baseApi + afterBase;
                if (isSameOrigin(fullUrl, baseApi)) {
                    verifyQrOnServer(fragment, fullUrl, qrToken);
                    return;
                }
            }
        } catch (Exception ignored) {
        }

        // Reached by HTTP(S) content that matched no user pattern and was not sent for server
        // verification.
        UiToast.showShort(fragment.getContext(), "无法识别的二维码");
    }

    /**
     * Compares scheme and host without regard to case, and port exactly. Uri.getPort returns -1
     * when no port is written, so a URL with an explicit ":443" does not match a base written
     * without a port. A URL with no host or scheme never matches.
     */
    private static boolean isSameOrigin(String url, String baseApi) {
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(baseApi);
        String targetHost = target.getHost();
        String targetScheme = target.getScheme();
        return targetHost != null && targetHost.equalsIgnoreCase(base.getHost())
                && targetScheme != null && targetScheme.equalsIgnoreCase(base.getScheme())
                && target.getPort() == base.getPort();
    }

    /**
     * 启动相机扫码（ZXing）
     */
    public static void startCameraScan(Fragment fragment) {
        if (fragment == null || fragment.getContext() == null) return;
        try {
            // forSupportFragment sends the scan result to the fragment's onActivityResult, where
            // handleActivityResult recognises it by ZXing's own request code.
            IntentIntegrator integrator = IntentIntegrator.forSupportFragment(fragment);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
            integrator.setPrompt("请将二维码放入框内扫描");
            integrator.setCameraId(0);
            integrator.setBeepEnabled(true);
            integrator.setBarcodeImageEnabled(true);
            integrator.setOrientationLocked(false);
            integrator.addExtra("SCAN_ORIENTATION", "portrait");
            integrator.initiateScan();
        } catch (Exception e) {
            // Any failure to launch the scanner ends in a toast instead of propagating to the
            // caller.
            UiToast.showShort(fragment.getContext(), "扫码功能不可用");
        }
    }

    public static void pickQrImage(Fragment fragment) {
        if (fragment == null || fragment.getContext() == null) return;
        try {
            // CATEGORY_OPENABLE asks only for URIs whose content can be opened as a stream, which
            // decodeQrFromImageUri needs. The chooser result arrives under REQUEST_PICK_QR_IMAGE.
            Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickIntent.setType("image/*");
            pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
            fragment.startActivityForResult(Intent.createChooser(pickIntent, "选择二维码图片"), REQUEST_PICK_QR_IMAGE);
        } catch (Exception e) {
            // Also covers the case where no app on the device can handle the pick intent.
            UiToast.showShort(fragment.getContext(), "无法打开相册");
        }
    }

    private static String decodeQrFromImageUri(Fragment fragment, Uri uri) {
        if (fragment == null || fragment.getContext() == null || uri == null) return null;
        Bitmap bitmap = null;
        try {
            // Loads the image at full size, so memory grows with pixel count. For example, a
            // 4000×3000 photo needs a 12,000,000-int pixel array (about 48 MB) on top of the
            // bitmap; an OutOfMemoryError is caught below and turned into null.
            bitmap = MediaStore.Images.Media.getBitmap(fragment.requireContext().getContentResolver(), uri);
            if (bitmap == null) return null;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            // HybridBinarizer converts the luminance data to black and white using local
            // thresholds, which copes better with uneven lighting in photos.
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            MultiFormatReader reader = new MultiFormatReader();
            // TRY_HARDER makes the reader spend more time searching the image. No POSSIBLE_FORMATS
            // hint is set, so any barcode format the reader supports can be returned.
            Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            reader.setHints(hints);
            // decode throws when no code is found, so that case also ends in the catch block and
            // returns null.
            Result result = reader.decode(binaryBitmap);
            return result != null ? result.getText() : null;
        } catch (Exception | OutOfMemoryError ignored) {
            return null;
        } finally {
            // The pixels were already copied into the int array, so the bitmap is no longer
            // needed; recycling frees its memory without waiting for garbage collection, and it
            // runs on both success and failure.
            if (bitmap != null) {
                try {
                    bitmap.recycle();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static void verifyQrOnServer(Fragment fragment, String fullUrl, String qrToken) {
        try {
            // ApiClient is initialised with the application context before the service is created,
            // and a null token is sent as an empty string.
            ApiClient.init(fragment.requireContext().getApplicationContext());
            ApiService.VerifyQrRequest req = new ApiService.VerifyQrRequest(qrToken == null ? "" : qrToken);
            // The token is posted to fullUrl, and the reply is read as a JSON object holding an
            // action and an id.
            ApiClient.createService(ApiService.class).postDynamic(fullUrl, req).enqueue(new Callback<ApiService.ApiResponse<JsonObject>>() {
                @Override
                public void onResponse(Call<ApiService.ApiResponse<JsonObject>> call, Response<ApiService.ApiResponse<JsonObject>> response) {
                    // The response arrives asynchronously and may come after the fragment is
                    // detached, so both callbacks check isAdded and the context before touching
                    // any UI.
                    if (!fragment.isAdded() || fragment.getContext() == null) return;
                    // Success requires an HTTP 2xx status, a body, a code of 0 and non-null data;
                    // any other reply shows the verification-failed toast.
                    if (response.isSuccessful() && response.body() != null && response.body().code == 0 && response.body().data != null) {
                        JsonObject data = response.body().data;
                        // Missing or JSON-null fields become "", so an unknown action or an empty
                        // id ends in the invalid-or-expired toast.
                        String action = (data.has("action") && !data.get("action").isJsonNull()) ? data.get("action").getAsString() : "";
                        String targetId = (data.has("id") && !data.get("id").isJsonNull()) ? data.get("id").getAsString() : "";

                        // Action groupInfo opens the group screen with the extra group_id, and
                        // userInfo opens the user screen with user_id; either one requires a
                        // non-empty id.
                        if ("groupInfo".equals(action) && targetId != null && !targetId.isEmpty()) {
                            Intent intent = new Intent(fragment.getContext(), GroupInfoActivity.class);
                            intent.putExtra("group_id", targetId);
                            fragment.startActivity(intent);
                            return;
                        }

                        if ("userInfo".equals(action) && targetId != null && !targetId.isEmpty()) {
                            Intent intent = new Intent(fragment.getContext(), UserDetailActivity.class);
                            intent.putExtra("user_id", targetId);
                            fragment.startActivity(intent);
                            return;
                        }

                        UiToast.showShort(fragment.getContext(), "二维码无效或已过期");
                    } else {
                        UiToast.showShort(fragment.getContext(), "二维码校验失败");
                    }
                }

                @Override
                public void onFailure(Call<ApiService.ApiResponse<JsonObject>> call, Throwable t) {
                    if (!fragment.isAdded() || fragment.getContext() == null) return;
                    UiToast.showShort(fragment.getContext(), "网络错误，校验失败");
                }
            });
        } catch (Exception e) {
            // Reached when initialisation or building the call throws synchronously; the toast is
            // shown only if the fragment is still attached.
            if (fragment.isAdded() && fragment.getContext() != null) {
                UiToast.showShort(fragment.getContext(), "初始化失败，无法校验二维码");
            }
        }
    }
}
