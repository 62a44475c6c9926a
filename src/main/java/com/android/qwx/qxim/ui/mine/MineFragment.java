package com.android.qwx.qxim.ui.mine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.android.qwx.qxim.QXIMApplication;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.preferences.AppConfigPreferences;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.databinding.FragmentMineBinding;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.service.WebSocketService;
import com.android.qwx.qxim.ui.common.AgreementWebViewActivity;
import com.android.qwx.qxim.ui.contacts.UserDetailActivity;
import com.android.qwx.qxim.ui.group.info.GroupInfoActivity;
import com.android.qwx.qxim.ui.login.LoginActivity;
import com.android.qwx.qxim.utils.BroadcastReceiverHelper;
import com.android.qwx.qxim.utils.ImageLoader;
import com.android.qwx.qxim.utils.QrHelper;
import com.android.qwx.qxim.utils.UpdateManager;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MineFragment extends Fragment {

    /**
     * Uses QrHelper's own request code, so the permission result can be matched against the value
     * QrHelper works with.
     */
    private static final int REQUEST_CAMERA_SCAN = QrHelper.REQUEST_CAMERA_SCAN;
    private static final int REQUEST_PICK_QR_IMAGE = 3003;

    /**
     * Non-null only between onCreateView and onDestroyView; initViews dereferences it without a
     * check, so anything calling initViews later must first make sure the view still exists.
     */
    private FragmentMineBinding binding;
    /**
     * Non-null while registered; registerProfileReceiver skips when set, and onDestroyView clears
     * it so a recreated view can register again.
     */
    private BroadcastReceiver profileReceiver;

    public MineFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentMineBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        applyStatusBarPaddingToHeader();

        // initViews fills the header before listeners are wired; the receiver registered last
        // calls initViews again on every profile-update broadcast.
        initViews();
        setupListeners();
        registerProfileReceiver();
    }

    private void initViews() {
        if (getContext() == null) return;

        // 设置用户信息（用户优先显示昵称，其次用户名）
        String nickname = UserPreferences.getNickname(getContext());
        String username = UserPreferences.getUsername(getContext());

        // 在主页面只显示昵称或用户名
        String headText = TextUtils.isEmpty(nickname) ? (TextUtils.isEmpty(username) ? "我的" : username) : nickname;
        // ViewBinding fields for views absent from some layout variants can be null, hence the
        // check.
        if (binding.tvUsername != null) binding.tvUsername .setText(headText);

        //显示手机号
        String phone = UserPreferences.getPhone(getContext());
        // Looked up by id instead of through a binding field; a missing view gives null, which
        // fails the instanceof test, so the step is skipped. An empty phone clears any earlier
        // text.
        View tvPhone = binding.getRoot().findViewById(R.id.tvPhone);
        if (tvPhone instanceof TextView) {
            ((TextView) tvPhone).setText(TextUtils.isEmpty(phone) ? "" : phone);
        }

        // 设置头像
        String avatar = UserPreferences.getAvatar(getContext());
        if (binding.ivAvatar != null) {
            // An empty avatar sets the default drawable explicitly, so a refresh never leaves a
            // previous user's image showing.
            if (!TextUtils.isEmpty(avatar)) {
                ImageLoader.loadCircleImage(getContext(), avatar, binding.ivAvatar);

            } else {
                binding.ivAvatar.setImageResource(R.drawable.default_avatar);
            }
        }

        // 设置认证状态
        String token = UserPreferences.getToken(getContext());
        if (binding.tvAuthStatus != null) {
            // The label only reflects whether a token is stored locally; nothing here validates it
            // with the server.
            binding.tvAuthStatus.setText(!TextUtils.isEmpty(token) ? "已认证" : "未认证");
        }
    }

    private void applyStatusBarPaddingToHeader() {
        if (binding == null || binding.tvTitle == null) return;
        // The header is taken as the title's parent view, so this relies on the title sitting
        // directly inside the header container.
        View header = (View) binding.tvTitle.getParent();
        if (header == null) return;
        // Captured once, so each insets dispatch adds the status-bar height to the layout's own
        // padding instead of to padding already enlarged by an earlier dispatch.
        final int basePaddingTop = header.getPaddingTop();
        ViewCompat.setOnApplyWindowInsetsListener(header, (v, insets) -> {
            if (insets == null) return insets;
            Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            // Example: layout top padding 16px and a 24px status bar give 40px on every dispatch;
            // it never grows to 64px.
            v.setPadding(v.getPaddingLeft(), basePaddingTop + statusInsets.top, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });
        // Asks for a fresh dispatch so the listener runs even if insets were already delivered
        // before it was set.
        ViewCompat.requestApplyInsets(header);
    }

    private void scanQRCode() {
        if (getContext() == null) return;
        // 调用扫码功能
        QrHelper.showScanOptions(this);
    }

    private void setupListeners() {
        // 设置点击事件
        binding.layoutScan.setOnClickListener(v -> {
            if (getContext() == null) return;
            scanQRCode();
        });

        binding.layoutGeneral.setOnClickListener(v -> {
            if (getContext() == null) return;
            startActivity(new Intent(getContext(), SettingsActivity.class));
        });

        binding.layoutSecurity.setOnClickListener(v -> {
            if (getContext() == null) return;
            startActivity(new Intent(getContext(), SecureActivity.class));
        });

        binding.layoutHelp.setOnClickListener(v -> {
            if (getContext() == null) return;
            startActivity(new Intent(getContext(), DocActivity.class));
        });

        binding.layoutUpdate.setOnClickListener(v -> {
            // Every handler re-checks the context because a click can arrive after the fragment is
            // detached.
            if (getContext() == null) return;
            // 1. 获取当前版本号
            String currentVersion = getAppVersionName(getContext());
            // 2. 显示当前版本并提示正在检查更新
            com.android.qwx.qxim.utils.UiToast.showShort(getContext(), "当前版本:" + currentVersion + "，正在检查更新...");
            // 3. 调用更新检查
            UpdateManager.getInstance(getContext()).checkUpdate(getActivity(), true);
        });

        // 用户协议：使用 WebView 加载协议页面
        binding.layoutUserAgreement.setOnClickListener(v -> {
            if (getContext() == null) return;
            Intent intent = new Intent(getContext(), AgreementWebViewActivity.class);
            // These extra keys must match the names AgreementWebViewActivity reads; the path extra
            // carries a web address here, not an asset file.
            intent.putExtra("extra_title", getString(R.string.agreement_user_title));
            intent.putExtra("extra_asset_path", "https://agreements.example/user_agreement.html");
            startActivity(intent);
        });

        // 隐私政策：使用 WebView 加载协议页面
        binding.layoutPrivacyPolicy.setOnClickListener(v -> {
            if (getContext() == null) return;
            Intent intent = new Intent(getContext(), AgreementWebViewActivity.class);
            intent.putExtra("extra_title", getString(R.string.agreement_privacy_title));
            intent.putExtra("extra_asset_path", "https://agreements.example/privacy_policy.html");
            startActivity(intent);
        });

        binding.layoutAbout.setOnClickListener(v -> {
            if (getContext() == null) return;
            startActivity(new Intent(getContext(), AboutActivity.class));
        });

        binding.ivQr.setOnClickListener(v -> {
            if (getContext() == null) return;
            startActivity(new Intent(getContext(), QrcodeActivity.class));
        });

        binding.tvUsername.setOnClickListener(v -> {
            if (getContext() == null) return;
            startActivity(new Intent(getContext(),ProfileActivity.class));
        });

        if (binding.ivAvatar != null) {
            binding.ivAvatar.setOnClickListener(v -> {
                if (getContext() == null) return;
                startActivity(new Intent(getContext(),ProfileActivity.class));
            });
        }

        // Logout runs immediately on tap, with no confirmation step.
        binding.btnLogout.setOnClickListener(v -> doLogout());
    }

    private String getAppVersionName(android.content.Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Returns "" when versionName is null or the lookup throws, so the toast then shows
            // the version prefix with nothing after it.
            return pInfo.versionName != null ? pInfo.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 取消注册广播
        if (profileReceiver != null) {
            // Unregistered before the binding is cleared, so no broadcast can reach initViews
            // after binding becomes null.
            requireContext().unregisterReceiver(profileReceiver);
            profileReceiver = null;
        }
        binding = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 从子页面返回时刷新昵称/用户名
        if (binding != null) {
            // Re-reads preferences so edits made on child screens show up when the user returns.
            initViews();
        }
    }

    // 注册广播用于接收资料更新通知
    private void registerProfileReceiver() {
        if (getContext() == null) return;
        // Prevents a second registration of the same receiver if this runs again while one is
        // active.
        if (profileReceiver != null) return;
        profileReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Re-checks the action although the filter already limits it, guarding against any
                // other delivery path.
                if ("com.android.qwx.qximm.ACTION_PROFILE_UPDATED".equals(intent.getAction())) {
                    // 收到更新广播后刷新UI
                    initViews();
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.android.qwx.qximm.ACTION_PROFILE_UPDATED");
        // Not exported, so it only takes broadcasts from this app.
        BroadcastReceiverHelper.registerReceiver(requireContext(), profileReceiver, filter);
    }

    private void doLogout() {
        if (getContext() == null) return;

        // 清除 JPush 别名
        QXIMApplication.clearJPushAlias();

        // 停止 WebSocket 连接
        try {
            WebSocketService.stopService(requireActivity());
        } catch (Exception ignored) {
        }

        // 清除所有用户偏好
        UserPreferences.clearAll(getContext());

        // 跳转到登录页面
        Intent intent = new Intent(getContext(), LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every existing activity, so Back from the login screen
        // cannot return to signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        if (getActivity() != null) {
            // Also finishes the host activity explicitly; it is skipped when the fragment is
            // already detached.
            getActivity().finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CAMERA_SCAN) {
            // An empty grantResults array, as when the request is cancelled, is treated the same
            // as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，启动扫码
                QrHelper.startCameraScan(this);
            } else {
                if (getContext() != null) {
                    com.android.qwx.qxim.utils.UiToast.showShort(getContext(), "需要摄像头权限才能使用扫一扫");
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // All request codes are passed to QrHelper; this fragment adds no result handling of its
        // own.
        QrHelper.handleActivityResult(this, requestCode, resultCode, data);
    }

    private void handleScanResult(String result) {
        // Null or empty scan text is ignored without any message.
        if (result == null || result.isEmpty()) return;
        // 先匹配是否以当前应用 BaseApi 为前缀，若是则回调服务端校验二维码并根据 action 跳转
        try {
            String effective = AppConfigPreferences.getEffectiveBaseApi(requireContext());
            if (!android.text.TextUtils.isEmpty(effective) && result.contains(effective)) {
                // replace removes every occurrence of the base; example: result base + "/qr/abc"
                // gives suffix "/qr/abc", split yields ["", "qr", "abc"], id "abc", and fullUrl
                // equals the original text.
                String suffix = result.replace(effective, "");
                // 提取路径中的 id
                String id = "";
                String[] parts = suffix.split("/");
                if (parts.length > 0) {
                    // Java's split drops trailing empty strings, so "/qr/abc/" still yields id
                    // "abc"; an empty suffix yields parts [""] and id "".
                    id = parts[parts.length - 1];
                }
                // 构建完整动态URL
                String fullUrl = effective + suffix;
                // 调用服务端校验并按 action 跳转
                verifyQrOnServer(fullUrl, id);
                return; // 已处理，避免重复处理逻辑
            }
        } catch (Exception ignored) {}
        if (result.startsWith("qixin://")) {
            // 解析 qixin:// 协议
            Uri uri = Uri.parse(result);
            String host = uri.getHost(); // user 或 group
            String path = uri.getPath(); // /userId 或 /groupId

            Log.d("MineFragment", "scheme: qixin, host: " + host + ", path: " + path);

            if ("user".equals(host)) {
                // 用户名片
                String userId = path != null && path.length() > 1 ? path.substring(1) : null;
                if (userId != null && !userId.isEmpty()) {
                    Intent intent = new Intent(getContext(), UserDetailActivity.class);
                    intent.putExtra("user_id", userId);
                    startActivity(intent);
                } else {
                    com.android.qwx.qxim.utils.UiToast.showShort(getContext(), "无效的用户二维码");
                }
            } else if ("group".equals(host)) {
                // 群名片
                String groupId = path != null && path.length() > 1 ? path.substring(1) : null;
                if (groupId != null && !groupId.isEmpty()) {
                    // Group codes only show the id in a toast; no screen is opened for them.
                    com.android.qwx.qxim.utils.UiToast.showShort(getContext(), "群二维码：" + groupId);
                } else {
                    com.android.qwx.qxim.utils.UiToast.showShort(getContext(), "无效的群二维码");
                }
            } else {
                // 未知类型，按普通文本显示
                com.android.qwx.qxim.utils.UiToast.showShort(getContext(), "扫描结果: " + result);
            }
        } else if (result.startsWith("http://") || result.startsWith("https://")) {
            // 支持通过 https 用户名片链接跳转用户详情页
            if (result.contains("/user/") || result.contains("/user?id=")) {
                String userId = null;
                if (result.contains("/user/")) {
                    String[] parts = result.split("/user/");
                    if (parts.length > 1) {
                        // Takes text after the first "/user/" up to the next '?', '&' or '/'; for
                        // example ".../user/42?x=1" gives "42".
                        userId = parts[1].split("[?&/]")[0];
                    }
                } else if (result.contains("userid=") || result.contains("user_id=")) {
                    if (result.contains("userid=")) {
                        String[] p = result.split("userid=");
                        // Example: "...?userid=7&lang=en" splits to "7&lang=en", then cut at '&'
                        // to "7".
                        if (p.length > 1) userId = p[1].split("[?&]")[0];
                    } else if (result.contains("user_id=")) {
                        String[] p = result.split("user_id=");
                        if (p.length > 1) userId = p[1].split("[?&]")[0];
                    }
                }
                if (userId != null && !userId.isEmpty()) {
                    Intent intent = new Intent(getContext(), UserDetailActivity.class);
                    intent.putExtra("user_id", userId);
                    startActivity(intent);
                    return;
                }
            }
            // Any http(s) text without a usable user id ends here, including links with "/user/"
            // but an empty id.
            com.android.qwx.qxim.utils.UiToast.showShort(getContext(), "无法识别的二维码");
        } else {
            // 普通文本或其他格式
            com.android.qwx.qxim.utils.UiToast.showShort(getContext(), "扫描结果: " + result);
        }
    }

    private String decodeQrFromImageUri(Uri uri) {
        Context context = getContext();
        if (context == null || uri == null) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            // 从 Uri 读取 Bitmap
            bitmap = MediaStore.Images.Media.getBitmap(requireContext().getContentResolver(), uri);

            if (bitmap == null) {
                return null;
            }

            // 将 Bitmap 转换为 LuminanceSource
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // One ARGB int per pixel, for example 1000x1000 needs a 1,000,000-element array, which
            // RGBLuminanceSource converts to luminance.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);

            // 使用 ZXing 解码
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            MultiFormatReader reader = new MultiFormatReader();

            java.util.Hashtable<DecodeHintType, Object> hints = new java.util.Hashtable<>();
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            // TRY_HARDER makes ZXing search more thoroughly at the cost of speed, which suits a
            // single still image.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            reader.setHints(hints);

            // ZXing throws when no code is found, so the catch below, not a null result, is the
            // usual no-code path.
            Result rawResult = reader.decode(binaryBitmap);

            return rawResult != null ? rawResult.getText() : null;
        } catch (Exception e) {
            // 解码失败，返回 null
            return null;
        } finally {
            // 回收 Bitmap
            if (bitmap != null) {
                try {
                    // Recycled in finally, after the pixels have been copied, so the bitmap is
                    // freed on success and on failure alike.
                    bitmap.recycle();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * 调用服务端校验二维码，并根据 action 执行跳转。
     * @param fullUrl 完整动态URL（包含 BaseApi 前缀与 id）
     * @param realToken 二维码中的 real_token_string（此处使用id）
     */
    private void verifyQrOnServer(String fullUrl, String realToken) {
        try {
            com.android.qwx.qxim.network.ApiClient.init(requireContext().getApplicationContext());
            com.android.qwx.qxim.network.ApiService apiService = com.android.qwx.qxim.network.ApiClient.createService(com.android.qwx.qxim.network.ApiService.class);
            // Posts to the full scanned URL with the id as the token; a null id is sent as "".
            Call<ApiService.ApiResponse<JsonObject>> call = apiService.postDynamic(fullUrl, new ApiService.VerifyQrRequest(realToken == null ? "" : realToken));
            call.enqueue(new Callback<ApiService.ApiResponse<JsonObject>>() {
                @Override
                public void onResponse(Call<ApiService.ApiResponse<JsonObject>> call, Response<ApiService.ApiResponse<JsonObject>> response) {
                    // The response may arrive after the fragment is detached, so UI work is
                    // skipped unless it is still added.
                    if (!isAdded() || getContext() == null) return;
                    // Success requires an HTTP 2xx, a body, code 0 and non-null data; anything
                    // else shows the verification-failed toast.
                    if (response.isSuccessful() && response.body() != null && response.body().code == 0 && response.body().data != null) {
                        JsonObject data = response.body().data;
                        // A missing or JSON-null field becomes "", which then fails the non-empty
                        // checks below and leads to the invalid-or-expired toast.
                        String action = data.has("action") && !data.get("action").isJsonNull() ? data.get("action").getAsString() : "";
                        String id = data.has("id") && !data.get("id").isJsonNull() ? data.get("id").getAsString() : "";
                        // Only the two known actions with a non-empty id navigate: groupInfo opens
                        // group info and userInfo opens user details.
                        if ("groupInfo".equals(action) && id != null && !id.isEmpty()) {
                            Intent intent = new Intent(getContext(), GroupInfoActivity.class);
                            intent.putExtra("group_id", id);
                            startActivity(intent);
                        } else if ("userInfo".equals(action) && id != null && !id.isEmpty()) {
                            Intent intent = new Intent(getContext(), UserDetailActivity.class);
                            intent.putExtra("user_id", id);
                            startActivity(intent);
                        } else {
                            com.android.qwx.qxim.utils.UiToast.showShort(getContext(), "二维码无效或已过期");
                        }
                    } else {
                        com.android.qwx.qxim.utils.UiToast.showShort(getContext(), "二维码校验失败");
                    }
                }

                @Override
                public void onFailure(Call<ApiService.ApiResponse<JsonObject>> call, Throwable t) {
                    // Network or parse failures also end silently if the fragment is gone.
                    if (!isAdded() || getContext() == null) return;
                    com.android.qwx.qxim.utils.UiToast.showShort(getContext(), "网络错误，校验失败");
                }
            });
        } catch (Exception e) {
            // Catches failures while building or enqueuing the request; the toast only appears if
            // the fragment is still attached.
            if (isAdded() && getContext() != null) {
                com.android.qwx.qxim.utils.UiToast.showShort(getContext(), "初始化失败，无法校验二维码");
            }
        }
    }
}
