/*
 * Shows a group's QR code. It takes group_id and group_name from the launching Intent, then asks
 * the server for the group's details through ApiService.getGroupInfo. It shows the returned name
 * and avatar and encodes the returned qrUrl into a black-and-white bitmap sized to the ImageView.
 * Every failure path (no id, a rejected or failed request, null data, an empty URL, an encode
 * error) ends in showError, which hides the progress bar and the save button. Saving draws a
 * 500x700 card from the avatar drawable, the name, the QR bitmap and a hint line, and writes it as
 * a JPEG into MediaStore. It works only after qrCodeBitmap has been produced.
 */
package com.android.qwx.qxim.ui.group;

import android.content.ContentValues;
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
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.qwx.qxim.R;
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

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 群二维码页面
 */
public class GroupQrCodeActivity extends AppCompatActivity {

    private static final String TAG = "GroupQrCodeActivity";

    private Toolbar toolbar;
    private ImageView ivGroupAvatar, ivQrCode;
    private TextView tvGroupName, tvHint, tvError;
    private Button btnSave;
    private ProgressBar progressBar;

    private String groupId;
    /**
     * Starts as the Intent extra and is overwritten with the server's name in updateGroupInfo. The
     * saved card uses whichever value is current.
     */
    private String groupName;
    private String groupAvatar;
    /**
     * Stays null until generateQrCodeNow succeeds. saveQrCodeToGallery uses it as its readiness
     * check.
     */
    private Bitmap qrCodeBitmap;
    private String qrExpire;
    private Bitmap combinedBitmap;
    /**
     * The text encoded into the QR code, taken from the server response rather than the Intent.
     */
    private String qrUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_qrcode);
        Intent intent = getIntent();
        groupId = intent.getStringExtra("group_id");
        groupName = intent.getStringExtra("group_name");
        initViews();
        setupToolbar();
        // Runs after initViews because the request's callbacks write to the views it looks up.
        loadGroupInfo();
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        ivGroupAvatar = findViewById(R.id.iv_group_avatar);
        ivQrCode = findViewById(R.id.iv_qr_code);
        tvGroupName = findViewById(R.id.tv_group_name);
        tvHint = findViewById(R.id.tv_hint);
        tvError = findViewById(R.id.tv_error);
        btnSave = findViewById(R.id.btn_save);
        progressBar = findViewById(R.id.progress_bar);
        btnSave.setOnClickListener(v -> saveQrCodeToGallery());
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("群二维码");
        }
    }

    private void loadGroupInfo() {
        // A null or empty id shows an error without sending any request.
        if (TextUtils.isEmpty(groupId)) {
            showError("群组ID为空");
            return;
        }
        ApiService apiService = ApiClient.createService(ApiService.class);
        ApiService.GetGroupInfoRequest request = new ApiService.GetGroupInfoRequest();
        request.group_id = groupId;
        Call<ApiService.ApiResponse<ApiService.GroupInfo>> call = apiService.getGroupInfo(request);
        // The request runs asynchronously, so onCreate returns before any result arrives.
        call.enqueue(new Callback<ApiService.ApiResponse<ApiService.GroupInfo>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<ApiService.GroupInfo>> call,
                                   Response<ApiService.ApiResponse<ApiService.GroupInfo>> response) {
                Log.d(TAG, "加载群信息响应: HTTP=" + response.code() + 
                          ", body=" + (response.body() != null ? response.body().code : "null") +
                          ", msg=" + (response.body() != null ? response.body().msg : "null"));
                
                // Success needs three things at once: an HTTP 2xx status, a body, and a business
                // code of 0. For example, an HTTP 200 whose body has code 1 falls to the else
                // branch and shows the server's msg.
                if (response.isSuccessful() && response.body() != null && response.body().code == 0) {
                    ApiService.GroupInfo groupInfo = response.body().data;
                    updateGroupInfo(groupInfo);
                } else {
                    // Uses the server's message when there is one, otherwise a generic text. A
                    // non-2xx response usually has no parsed body, so it gets the generic text.
                    String errorMsg = (response.body() != null && response.body().msg != null) 
                            ? response.body().msg : "加载群信息失败";
                    showError(errorMsg);
                }
            }
            @Override
            public void onFailure(Call<ApiService.ApiResponse<ApiService.GroupInfo>> call, Throwable t) {
                Log.e(TAG, "加载群信息网络失败", t);
                showError("网络错误: " + (t.getMessage() != null ? t.getMessage() : "连接失败"));
            }
        });
    }

    private void updateGroupInfo(ApiService.GroupInfo groupInfo) {
        if (groupInfo != null) {
            groupName = groupInfo.name;
            groupAvatar = groupInfo.avatar;
            qrUrl = groupInfo.qrUrl;
            
            // 设置群名
            tvGroupName.setText("群 " + groupName);
            
            // 加载头像
            if (!TextUtils.isEmpty(groupAvatar)) {
                ImageLoader.loadCircleImage(this, groupAvatar, ivGroupAvatar);
            } else {
                ivGroupAvatar.setImageResource(R.drawable.ic_group_default);
            }
            
            // 根据API返回的qr_url生成二维码
            if (!TextUtils.isEmpty(qrUrl)) {
                generateQrCode();
            } else {
                showError("群二维码URL为空");
            }
        } else {
            showError("群信息为空");
        }
    }

    /**
     * 使用qr_url生成二维码
     */
    private void generateQrCode() {
        if (TextUtils.isEmpty(qrUrl)) {
            showError("二维码URL为空");
            return;
        }
        // 确保 ImageView 已完成布局后再生成二维码，避免宽高为 0
        try {
            if (ivQrCode != null) {
                // If posting throws, the catch below encodes at once. In that case the view may
                // still measure 0, and the 360dp fallback takes over.
                ivQrCode.post(this::generateQrCodeNow);
            } else {
                generateQrCodeNow();
            }
        } catch (Exception e) {
            generateQrCodeNow();
        }
    }

    private void generateQrCodeNow() {
        try {
            int width = ivQrCode != null ? ivQrCode.getWidth() : 0;
            int height = ivQrCode != null ? ivQrCode.getHeight() : 0;
            // Takes the smaller side so the code stays square inside the view. For example,
            // 900x1000 px gives 900, while a view not yet laid out gives 0 and triggers the
            // fallback.
            int size = Math.min(width, height);
            if (size <= 0) {
                size = dpToPx(360);
            }
            // The resulting bitmap's pixel size comes from ZXing's BitMatrix, which is built for
            // the requested width and height.
            qrCodeBitmap = generateQRCodeBitmap(qrUrl, size, size);
            if (qrCodeBitmap != null) {
                ivQrCode.setImageBitmap(qrCodeBitmap);
                progressBar.setVisibility(View.GONE);
                btnSave.setVisibility(View.VISIBLE);
                // Only a successful encode shows the save button, so the button can't be pressed
                // before qrCodeBitmap exists.
                tvHint.setText("该二维码7天内有效(10-19前到期)");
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
        // Converts dp to pixels using the screen density, rounded. For example, 360 dp at density
        // 2.75 gives 990 px.
        return Math.round(dp * density);
    }

    private Bitmap generateQRCodeBitmap(String content, int width, int height) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // Level H lets the code be read with about 30% of it damaged. UTF-8 keeps non-ASCII
            // URLs intact, and MARGIN adds a quiet zone 4 modules wide.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 4);

            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            int bitmapWidth = bitMatrix.getWidth();
            int bitmapHeight = bitMatrix.getHeight();
            // One ARGB int per pixel, in row order. Row y starts at index y * bitmapWidth.
            int[] pixels = new int[bitmapWidth * bitmapHeight];

            // 生成黑白二维码
            for (int y = 0; y < bitmapHeight; y++) {
                int offset = y * bitmapWidth;
                for (int x = 0; x < bitmapWidth; x++) {
                    // A set module becomes black and an unset one white, with no transparent
                    // pixels.
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
            return bitmap;

        } catch (WriterException e) {
            e.printStackTrace();
            // Only WriterException is turned into null, which the caller reports as a failed
            // generation. Other runtime errors reach the catch in generateQrCodeNow.
            return null;
        }
    }

    private void saveQrCodeToGallery() {
        if (qrCodeBitmap == null) {
            UiToast.showShort(this, "二维码未生成");
            return;
        }

        try {
            // 创建组合图片（包含头像、二维码和文字）
            combinedBitmap = createCombinedBitmap();

            // 保存到系统相册
            String filename = "group_qrcode_" + System.currentTimeMillis() + ".jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // The insert creates the gallery entry first. A null URI means no entry was made, and
            // it is reported through the catch below.
            Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (imageUri == null) {
                throw new IOException("无法创建图片");
            }
            OutputStream out = getContentResolver().openOutputStream(imageUri);
            if (out == null) {
                throw new IOException("无法写入图片");
            }
            // JPEG at quality 90. The card has no alpha because its background was painted white
            // first.
            combinedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();

            UiToast.showShort(this, "已保存到相册");

        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            UiToast.showShort(this, "保存失败: " + e.getMessage());
        }
    }

    private Bitmap createCombinedBitmap() {
        // 创建组合图片
        int width = 500;
        // The layout is fixed in pixels on this 500x700 canvas: avatar at y 40–140, name baseline
        // at 180, QR code at y 220–580, and hint baseline at 640.
        int height = 700;
        Bitmap combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combined);

        // 白色背景
        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // 绘制头像
        if (ivGroupAvatar.getDrawable() != null) {
            Drawable avatarDrawable = ivGroupAvatar.getDrawable();
            // The drawable belongs to the on-screen ImageView. Its bounds are saved and restored
            // so that drawing it here doesn't shift or resize the visible avatar.
            Rect oldBounds = new Rect(avatarDrawable.getBounds());
            // 头像放在顶部中央
            avatarDrawable.setBounds(width / 2 - 50, 40, width / 2 + 50, 140);
            avatarDrawable.draw(canvas);
            avatarDrawable.setBounds(oldBounds);
        }

        // 绘制群名（居中）
        paint.setTextSize(24);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("群 " + groupName, width / 2f, 180, paint);

        // 绘制二维码（居中）
        if (qrCodeBitmap != null) {
            int qrSize = 360;
            // Centres a 360-pixel square: (500 - 360) / 2 = 70 gives x from 70 to 430.
            Rect qrRect = new Rect(
                    (width - qrSize) / 2, 220,
                    (width + qrSize) / 2, 220 + qrSize
            );
            // With a null source rectangle the whole QR bitmap is scaled into qrRect, whatever its
            // own pixel size.
            canvas.drawBitmap(qrCodeBitmap, null, qrRect, null);
        }

        // 绘制有效期提示
        paint.setTextSize(18);
        paint.setColor(Color.parseColor("#999999"));
        paint.setTypeface(Typeface.DEFAULT);
        canvas.drawText("该二维码7天内有效(10-19前到期)", width / 2f, 640, paint);

        return combined;
    }

    /**
     * Each failure path calls this, so a failure always leaves the save button hidden and the
     * spinner stopped.
     */
    private void showError(String message) {
        progressBar.setVisibility(View.GONE);
        tvError.setText(message);
        tvError.setVisibility(View.VISIBLE);
        btnSave.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in setupToolbar closes the page.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
