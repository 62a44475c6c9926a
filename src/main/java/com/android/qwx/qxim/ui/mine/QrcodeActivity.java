package com.android.qwx.qxim.ui.mine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.utils.ImageLoader;
import com.android.qwx.qxim.utils.UiToast;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 我的二维码页面
 */
public class QrcodeActivity extends AppCompatActivity {
    private ImageView ivAvatar;
    private ImageView ivQrCode;
    private TextView tvDisplayName;
    private TextView tvAccount; // 账号
    private TextView tvHint; // 提示文本
    private TextView tvError; // 错误显示
    private Button btnSave;
    private ProgressBar progressBar;
    /**
     * Stays null until generateQrCode succeeds; saveQrCodeToGallery checks it to refuse saving
     * before then, and createCombinedBitmap scales it into the card.
     */
    private Bitmap qrCodeBitmap;
    /**
     * Content encoded in the QR code, set by whichever source in loadUserInfo, fetchUserQrUrl or
     * generateQrUrlFallback supplies it first.
     */
    private String qrUrl;
    /**
     * Rebuilt on every save, so it always reflects the current name, account and QR bitmap.
     */
    private Bitmap combinedBitmap;

    /**
     * Set in loadUserInfo with placeholder defaults when empty, so createCombinedBitmap can draw
     * them without a null check.
     */
    private String displayName;
    private String account;
    private String avatar;

    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        // Views must be bound before loadUserInfo, which writes into them straight away.
        initViews();
        setupToolbar();
        loadUserInfo();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        ivAvatar = findViewById(R.id.iv_avatar);
        ivQrCode = findViewById(R.id.iv_qr_code);
        tvDisplayName = findViewById(R.id.tv_display_name);
        tvAccount = findViewById(R.id.tv_account);
        tvHint = findViewById(R.id.tv_hint);
        tvError = findViewById(R.id.tv_error);
        btnSave = findViewById(R.id.btn_save);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        btnSave.setOnClickListener(v -> saveQrCodeToGallery());
    }

    /**
     * 设置标题栏
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(v -> finish());
            toolbar.setTitle("我的二维码");
        }
    }

    /**
     * 加载用户信息
     */
    private void loadUserInfo() {
        // 从本地获取用户信息
        displayName = UserPreferences.getNickname(this);
        account = UserPreferences.getUsername(this);
        avatar = UserPreferences.getAvatar(this);
        // Read here but only stored in the qrUrl field if it is non-empty; an empty value triggers
        // the server fetch instead.
        String qr = UserPreferences.getQrUrl(this);

        if (TextUtils.isEmpty(displayName)) {
            displayName = "用户";
        }
        if (TextUtils.isEmpty(account)) {
            account = "未知账号";
        }

        tvDisplayName.setText(displayName);
        tvAccount.setText(account);

        // 加载头像
        if (!TextUtils.isEmpty(avatar)) {
            ImageLoader.loadCircleImage(this, avatar, ivAvatar);
        } else {
            ivAvatar.setImageResource(R.drawable.default_avatar);
        }

        // 如果本地有二维码URL则直接生成，否则尝试从服务器拉取（回退到 user_id 方案）
        if (!TextUtils.isEmpty(qr)) {
            this.qrUrl = qr;
            // Posting defers generation until after layout, so ivQrCode.getWidth() and getHeight()
            // are usually real sizes rather than 0.
            ivQrCode.post(this::generateQrCode);
        } else {
            // 从服务端拉取
            fetchUserQrUrl();
        }
    }

    /**
     * 作为回退方案：从本地 user_id 生成二维码内容（不保存到 prefs）
     */
    private void generateQrUrlFallback() {
        String uid = UserPreferences.getUserId(this);
        if (!TextUtils.isEmpty(uid)) {
            // Not written back to preferences, so the next visit tries the stored value and the
            // server again before falling back.
            qrUrl = "qixin://user/" + uid;
            ivQrCode.post(this::generateQrCode);
        } else {
            showError("无法生成二维码，请重新登录");
        }
    }

    /**
     * 从服务端拉取用户二维码信息（支持 GetUserInfo 接口）
     */
    private void fetchUserQrUrl() {
        // 优先尝试拉取最新用户信息（含二维码URL）
        try {
            // Created lazily on first use and reused afterwards; ApiClient.init is called first
            // because createService is only reached through this path.
            if (apiService == null) {
                ApiClient.init(getApplicationContext());
                apiService = ApiClient.createService(ApiService.class);
            }

            ApiService.GetUserInfoRequest req = new ApiService.GetUserInfoRequest();
            req.user_id = "";

            apiService.getUserInfo(req).enqueue(new Callback<ApiService.ApiResponse<ApiService.UserDetailItem>>() {
                @Override
                public void onResponse(Call<ApiService.ApiResponse<ApiService.UserDetailItem>> call,
                        Response<ApiService.ApiResponse<ApiService.UserDetailItem>> response) {
                    // Success needs all of these: an HTTP 2xx, a parsed body, code 0 and a
                    // non-empty qrUrl. Any miss falls through to generateQrUrlFallback.
                    if (response.isSuccessful() && response.body() != null && response.body().code == 0) {
                        ApiService.UserDetailItem data = response.body().data;
                        if (data != null && !TextUtils.isEmpty(data.qrUrl)) {
                            qrUrl = data.qrUrl;
                            try {
                                // Storing the URL lets loadUserInfo skip the network next time; a
                                // failure here is ignored because the QR code can still be drawn
                                // from the field.
                                UserPreferences.setQrUrl(QrcodeActivity.this, qrUrl);
                            } catch (Exception ignored) {}
                            ivQrCode.post(QrcodeActivity.this::generateQrCode);
                            return;
                        }
                    }
                    // 进入回退逻辑
                    generateQrUrlFallback();
                }

                @Override
                public void onFailure(Call<ApiService.ApiResponse<ApiService.UserDetailItem>> call, Throwable t) {
                    generateQrUrlFallback();
                }
            });
        } catch (Exception e) {
            // Catches setup or enqueue errors thrown synchronously, so the page still reaches
            // either a QR code or an error message.
            generateQrUrlFallback();
        }
    }

    /**
     * 生成二维码
     */
    private void generateQrCode() {
        if (TextUtils.isEmpty(qrUrl)) {
            showError("二维码URL为空");
            return;
        }

        try {
            // 优先取 View 的实际尺寸；若为 0 则退回到 dp 值
            int width = ivQrCode != null ? ivQrCode.getWidth() : 0;
            int height = ivQrCode != null ? ivQrCode.getHeight() : 0;
            // Uses the smaller side so the square code fits the view. For example, a 900×1000 view
            // gives size 900.
            int size = Math.min(width, height);
            if (size <= 0) {
                // The fallback when the view has not been measured. At a density of 2.75,
                // dpToPx(360) returns round(990.0) = 990 pixels.
                size = dpToPx(360); // 备用尺寸
            }

            qrCodeBitmap = generateQRCodeBitmap(qrUrl, size, size);
            if (qrCodeBitmap != null) {
                ivQrCode.setImageBitmap(qrCodeBitmap);
                progressBar.setVisibility(View.GONE);
                // The save button is shown only after a bitmap exists, which matches the null
                // check in saveQrCodeToGallery.
                btnSave.setVisibility(View.VISIBLE);
            } else {
                showError("二维码生成失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError("二维码生成失败: " + e.getMessage());
        }
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds rather than truncates. For example, 360 dp at a density of 1.5 gives exactly 540,
        // and at 2.625 gives 945.
        return Math.round(dp * density);
    }

    /**
     * 生成二维码位图
     */
    private Bitmap generateQRCodeBitmap(String content, int width, int height) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // Level H lets a scanner recover the code with about 30% of it damaged, at the cost of
            // denser modules.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // Quiet zone of 4 modules around the code; ZXing scales modules and margin together to
            // fill the requested width and height.
            hints.put(EncodeHintType.MARGIN, 4);

            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            // Reads the size back from the matrix because ZXing can return a matrix larger than
            // requested when the content needs more modules than the requested size can hold.
            int w = bitMatrix.getWidth();
            int h = bitMatrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                // Row-major layout: pixel (x, y) sits at y*w+x. For example, with w = 990, (3, 2)
                // lands at index 1983.
                int offset = y * w;
                for (int x = 0; x < w; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // A stride of w matches the row-major pixel array, so the whole matrix is copied in
            // one call.
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            // Returning null sends generateQrCode to its "generation failed" message instead of
            // throwing.
            return null;
        }
    }

    /**
     * 保存二维码到相册
     */
    private void saveQrCodeToGallery() {
        if (qrCodeBitmap == null) {
            UiToast.showShort(this, "二维码未生成");
            return;
        }

        try {
            // 创建包含用户信息的完整二维码图片
            combinedBitmap = createCombinedBitmap();

            // 保存到相册
            String fileName = "qrcode_" + System.currentTimeMillis() + ".jpg";
            // App-specific external directory; it can be null when external storage is
            // unavailable, which the toast later allows for.
            File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File file = new File(path, fileName);

            FileOutputStream out = new FileOutputStream(file);
            combinedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            // A null return from insertImage is turned into an IOException so that it shares the
            // save-failed toast with file errors.
            if (MediaStore.Images.Media.insertImage(getContentResolver(), combinedBitmap, fileName, null) == null) {
                throw new IOException("无法写入相册");
            }

            // 通知系统扫描新文件
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider", or getUriForFile throws IllegalArgumentException.
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);

            try {
                UiToast.showLong(this, "已保存到相册：\n" + (path != null ? path.getAbsolutePath() : "存储目录") + "/" + fileName);
            } catch (Exception e) {
                UiToast.showShort(this, "已保存到相册");
            }
        } catch (IOException e) {
            e.printStackTrace();
            UiToast.showShort(this, "保存失败: " + e.getMessage());
        }
    }

    /**
     * 创建包含用户信息的完整二维码图片
     */
    private Bitmap createCombinedBitmap() {
        // 合成图片大小
        int width = 500;
        // Fixed canvas in pixels. Avatar occupies x 70–170, y 60–160; the name and account start
        // at x = 190; the QR fills 70–430 by 200–560; the hint baseline sits at y = 620.
        int height = 700;

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        // 绘制白色背景
        canvas.drawColor(Color.WHITE);

        // 设置画笔
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // 绘制头像
        int avatarSize = 100;
        int avatarX = 70;
        int avatarY = 60;

        if (ivAvatar.getDrawable() != null) {
            Drawable avatarDrawable = ivAvatar.getDrawable();
            // The drawable is shared with the on-screen ImageView, so its bounds are saved and
            // restored after drawing to avoid disturbing how the view shows it.
            Rect oldBounds = avatarDrawable.copyBounds();
            avatarDrawable.setBounds(avatarX, avatarY, avatarX + avatarSize, avatarY + avatarSize);
            avatarDrawable.draw(canvas);
            avatarDrawable.setBounds(oldBounds);
        }

        // 绘制用户名
        paint.setTextSize(28);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        int textX = 190;
        int textY = 96;
        // The baseline at y = 96 with a 28 px font places the name roughly level with the upper
        // half of the 100 px avatar.
        canvas.drawText(displayName, textX, textY, paint);

        // 绘制账号
        paint.setTextSize(20);
        paint.setColor(Color.parseColor("#999999"));
        paint.setTypeface(Typeface.DEFAULT);
        textY = 135;
        canvas.drawText(account, textX, textY, paint);

        // 绘制二维码
        int qrSize = 360;
        int qrX = 70;
        int qrY = 200;
        if (qrCodeBitmap != null) {
            Rect qrRect = new Rect(qrX, qrY, qrX + qrSize, qrY + qrSize);
            // A null source rect draws the whole QR bitmap scaled into 360×360, whatever size
            // generateQrCode produced.
            canvas.drawBitmap(qrCodeBitmap, null, qrRect, null);
        }

        // 绘制提示文本
        paint.setTextSize(18);
        paint.setColor(Color.parseColor("#999999"));
        String hint = "扫一扫上面的二维码，加我好友";
        int hintX = 60;
        int hintY = 620;
        canvas.drawText(hint, hintX, hintY, paint);

        return result;
    }

    /**
     * 显示错误
     */
    private void showError(String message) {
        // Clears the loading spinner and hides saving so that a failed state offers no action on a
        // missing bitmap.
        progressBar.setVisibility(View.GONE);
        tvError.setText(message);
        tvError.setVisibility(View.VISIBLE);
        btnSave.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the action bar's home/up item the same way as the toolbar navigation click, by
        // closing the page.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
