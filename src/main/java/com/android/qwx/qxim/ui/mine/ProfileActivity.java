/*
 * Lets the signed-in user edit their profile (nickname, email, sex, motto and avatar) and log out,
 * starting from the values cached in UserPreferences. A new avatar is picked from the camera or
 * the gallery, shrunk and encoded as PNG on a background thread, and uploaded. The returned URL is
 * held in pendingAvatarUrl and only reaches the profile when saveInfo sends it with the other
 * fields. The fields avatarUploading and saveLocked are shared by the upload path and the save
 * path, so neither a second save nor a save during an upload can start. Logout asks for
 * confirmation, calls the server if a client id exists, and then always clears local state and
 * opens the login screen.
 */
package com.android.qwx.qxim.ui.mine;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.qwx.qxim.QXIMApplication;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.service.WebSocketService;
import com.android.qwx.qxim.ui.login.LoginActivity;
import com.android.qwx.qxim.utils.ImageLoader;
import com.android.qwx.qxim.utils.UiToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Profile page: view and edit avatar, nickname, email, sex and motto; log out.
 */
public class ProfileActivity extends AppCompatActivity {

        /**
         * Request codes: the first two are matched in onActivityResult, PERMISSION_REQ in
         * onRequestPermissionsResult; they only need to differ from each other within this
         * activity.
         */
        private static final int REQ_CAMERA = 1001;
        private static final int REQ_GALLERY = 1002;
        private static final int PERMISSION_REQ = 2001;

        private ImageView ivAvatar;
        private TextView tvAccount;
        private EditText etNickname, etEmail;
        private RadioGroup rgSex;
        private RadioButton rbMale, rbFemale;
        private EditText etMotto;
        private Button btnSave;
        private TextView tvLogout;
        /**
         * Set by openCamera just before the capture intent starts, and read back in
         * onActivityResult, because the camera writes to this URI given as EXTRA_OUTPUT and the
         * result intent is not used for the camera case.
         */
        private Uri cameraImageUri;
        /**
         * Set in saveInfo before the request and cleared in both of its callbacks;
         * setAvatarUploading also reads it, so an upload that finishes during a save does not
         * re-enable the button early.
         */
        private boolean saveLocked = false; // guards against repeated saves
        /**
         * Written in the upload success callback before the hop to the UI thread, and read and
         * cleared in saveInfo on the UI thread; a blank or failed upload leaves any earlier value
         * in place.
         */
        private volatile String pendingAvatarUrl = null; // uploaded avatar URL, submitted together with the next save
        /**
         * Checked by saveInfo and by the save callbacks; it only changes through
         * setAvatarUploading.
         */
        private volatile boolean avatarUploading = false; // whether an avatar upload is in progress
        /**
         * Null whenever no upload dialog exists; dismissUploadDialog always resets it, so
         * showUploadDialog can build a fresh one next time.
         */
        private AlertDialog uploadDialog; // blocking dialog shown while uploading

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_profile);

            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                toolbar.setNavigationOnClickListener(v -> finish());
            }
            // The order matters: setupData and setupListeners dereference the view fields that
            // initViews assigns.
            initViews();
            setupData();
            setupListeners();
        }

        @Override
        public boolean onOptionsItemSelected(@NonNull MenuItem item) {
            // The toolbar's up arrow is reported as android.R.id.home and closes the screen the
            // same way as the navigation listener.
            if (item.getItemId() == android.R.id.home) {
                finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        private void initViews() {
            ivAvatar = findViewById(R.id.ivAvatar);
            tvAccount = findViewById(R.id.tvAccount);
            etNickname = findViewById(R.id.etNickname);
            etEmail = findViewById(R.id.etEmail);
            rgSex = findViewById(R.id.rgSex);
            rbMale = findViewById(R.id.rbMale);
            rbFemale = findViewById(R.id.rbFemale);
            etMotto = findViewById(R.id.etMotto);
            btnSave = findViewById(R.id.btnSave);
            tvLogout = findViewById(R.id.tvLogout);
        }

        /**
         * Fills the form only from the local cache; nothing is fetched from the server here, so
         * the form shows whatever the last login or save stored.
         */
        private void setupData() {
            String username = UserPreferences.getUsername(this);
            String nicknameCache = UserPreferences.getNickname(this);
            String emailCache = UserPreferences.getEmail(this);
            String avatarCache = UserPreferences.getAvatar(this);
            int sexCache = UserPreferences.getSex(this);
            String mottoCache = UserPreferences.getMotto(this);

            tvAccount.setText(username);
            etNickname.setText(nicknameCache);
            etEmail.setText(emailCache);
            etMotto.setText(mottoCache);
            // Only a cached 1 selects male; 2, 0 or any other value selects female.
            if (sexCache == 1) rbMale.setChecked(true); else rbFemale.setChecked(true);

            // A null or empty cached avatar falls back to the bundled default image.
            if (!TextUtils.isEmpty(avatarCache)) {
                ImageLoader.loadCircleImage(this, avatarCache, ivAvatar);
            } else {
                ivAvatar.setImageResource(R.drawable.default_avatar);
            }
        }

        private void setupListeners() {
            btnSave.setOnClickListener(v -> saveInfo());
            tvLogout.setOnClickListener(v -> doLogout());
            ivAvatar.setOnClickListener(this::onAvatarClick);
        }

        /**
         * Dialog index 0 opens the camera and any other index opens the gallery.
         */
        private void onAvatarClick(View v) {
            String[] items = {"\u62cd\u7167", "\u4ece\u76f8\u518c\u9009\u62e9"};
            new AlertDialog.Builder(this)
                    .setTitle("\u9009\u62e9\u5934\u50cf")
                    .setItems(items, (dialog, which) -> {
                        if (which == 0) {
                            openCamera();
                        } else {
                            openGallery();
                        }
                    })
                    .show();
        }

        /**
         * Returns true only when CAMERA is already granted; otherwise it shows an explanation and
         * returns false so openCamera stops. If the user accepts and grants,
         * onRequestPermissionsResult calls openCamera again, which then passes this check.
         */
        private boolean ensureCameraPermissionForAvatar() {
            int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (perm == PackageManager.PERMISSION_GRANTED) return true;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.permission_explain_title)
                    .setMessage(R.string.permission_explain_avatar)
                    .setPositiveButton(R.string.permission_explain_positive, (dialog, which) -> {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQ);
                    })
                    .setNegativeButton(R.string.permission_explain_negative, null)
                    .show();
            return false;
        }

        private void openCamera() {
            if (!ensureCameraPermissionForAvatar()) return;
            try {
                // The photo goes to the app's own external pictures folder under "camera", named
                // by the current time in milliseconds, so each capture gets a new file.
                File pics = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "camera");
                if (!pics.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    pics.mkdirs();
                }
                File photoFile = new File(pics, System.currentTimeMillis() + ".jpg");
                // FileProvider wraps the file in a content URI under the package name plus
                // ".fileprovider"; if that authority or path is not configured it throws, and the
                // catch below turns any such failure into a toast.
                cameraImageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                // The read and write grants let the camera app write the photo into this content
                // URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, REQ_CAMERA);
            } catch (Exception e) {
                UiToast.showShort(this, "\u65e0\u6cd5\u6253\u5f00\u76f8\u673a");
            }
        }

        private void openGallery() {
            // Picks an image from the media store through a chooser; the chosen URI comes back in
            // data.getData().
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "\u9009\u62e9\u56fe\u7247"), REQ_GALLERY);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == PERMISSION_REQ) {
                // An empty grant array, such as from an interrupted request, counts as a denial.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    openCamera();
                } else {
                    UiToast.showShort(this, "\u9700\u8981\u76f8\u673a\u6743\u9650\u624d\u80fd\u62cd\u7167\u8bbe\u7f6e\u5934\u50cf");
                }
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled capture or pick returns here and changes nothing; cameraImageUri simply
            // stays as it was.
            if (resultCode != RESULT_OK) return;
            if (requestCode == REQ_CAMERA) {
                if (cameraImageUri != null) {
                    // The local image is shown at once as a preview; a successful upload replaces
                    // it with the image loaded from the returned URL.
                    ivAvatar.setImageURI(cameraImageUri);
                    uploadAndSaveAvatar(cameraImageUri);
                }
            } else if (requestCode == REQ_GALLERY && data != null && data.getData() != null) {
                Uri uri = data.getData();
                ivAvatar.setImageURI(uri);
                uploadAndSaveAvatar(uri);
            }
        }

        /**
         * Decodes, scales, encodes and writes the image on a new thread, then enqueues the
         * multipart upload. Every path, whether success, empty URL, server error or exception,
         * ends by calling setAvatarUploading(false). On success the URL is only stored as pending,
         * and the profile itself changes when saveInfo sends it.
         */
        private void uploadAndSaveAvatar(Uri uri) {
            // Block user actions: disable avatar and save buttons, show a progress dialog
            setAvatarUploading(true);

            new Thread(() -> {
                try {
                    // Load the image as a bitmap
                    InputStream is = getContentResolver().openInputStream(uri);
                    if (is == null) {
                        throw new RuntimeException("\u65e0\u6cd5\u8bfb\u53d6\u56fe\u7247");
                    }
                    // Decodes the whole image at full size; if decoding yields null, the
                    // pre-scaling block below is skipped.
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();

                    // Pre-scale: long side at most 150px, keeping the aspect ratio
                    final int TARGET_MAX = 150;
                    // Example: a 4000x3000 photo has max 4000, so scale = 150/4000 = 0.0375, which
                    // gives 150x113 (112.5 rounds up). An image whose long side is already 150 or
                    // less is left as it is.
                    if (bitmap != null) {
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();
                        int max = Math.max(w, h);
                        if (max > TARGET_MAX) {
                            float scale = (float) TARGET_MAX / (float) max;
                            int nw = Math.round(w * scale);
                            int nh = Math.round(h * scale);
                            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, nw, nh, true);
                            // createScaledBitmap may return the same instance when the size does
                            // not change, so the old bitmap is recycled only when a new one was
                            // made.
                            if (scaled != bitmap) {
                                bitmap.recycle();
                                bitmap = scaled;
                            }
                        }
                    }

                    // Encode as PNG and shrink the dimensions until it fits under 200 KB
                    ByteArrayOutputStream pngBaos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument has no effect; the only way to make
                    // the bytes smaller is to shrink the dimensions, as the loop does.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, pngBaos);
                    byte[] bytes = pngBaos.toByteArray();

                    // The limit is 204800 bytes. The loop runs at most 3 times and stops once the
                    // long side is 50 px or less.
                    final int TARGET_BYTES = 1024 * 200;
                    int tries = 0;
                    while (bytes.length > TARGET_BYTES && bitmap != null && Math.max(bitmap.getWidth(), bitmap.getHeight()) > 50 && tries < 3) {
                        tries++;
                        // The same factor is applied to both sides, so the pixel area shrinks by
                        // the byte ratio. Example: 307200 bytes gives ratio sqrt(204800/307200) ≈
                        // 0.816, so a 150x113 bitmap becomes 122x92.
                        double ratio = Math.sqrt((double) TARGET_BYTES / (double) bytes.length);
                        if (ratio >= 1.0) break;
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();
                        // Each side is kept at 50 px or more; if clamping leaves both sides
                        // unchanged, the loop breaks, since another pass would make no progress.
                        int nw = Math.max(50, (int) Math.round(w * ratio));
                        int nh = Math.max(50, (int) Math.round(h * ratio));
                        if (nw == w && nh == h) break;
                        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, nw, nh, true);
                        if (scaled != bitmap) {
                            bitmap.recycle();
                            bitmap = scaled;
                        }
                        // Re-encode as PNG (quality is ignored, only the size reduces the output)
                        ByteArrayOutputStream baosTry = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baosTry);
                        bytes = baosTry.toByteArray();
                    }

                    // Write to a temporary file
                    File tempDir = new File(getCacheDir(), "avatar_upload");
                    if (!tempDir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        tempDir.mkdirs();
                    }
                    // The file name is a millisecond timestamp with no extension, and the same
                    // name is sent as the multipart file name.
                    String fileName = "file-" + System.currentTimeMillis();
                    File tempFile = new File(tempDir, fileName);
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    fos.write(bytes);
                    fos.flush();
                    fos.close();

                    String mime = "image/png";
                    // The body reads from the temp file, so the file must still exist when the
                    // request is sent; it is removed only in the callbacks.
                    RequestBody fileBody = RequestBody.create(MediaType.parse(mime), tempFile);
                    // The image is sent in the form field "file", next to a plain-text type field
                    // that names the PNG encoding used above.
                    MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", fileName, fileBody);

                    // Image type parameter
                    RequestBody typeBody = RequestBody.create(MediaType.parse("text/plain"), "png");

                    ApiClient.enqueue(ApiClient.createService(ApiService.class).uploadAvatar(typeBody, filePart), new ApiClient.ApiCallback<String>() {
                        @Override
                        public void onSuccess(String data, ApiService.ApiResponse<String> response) {
                            // The temp file is deleted in both callbacks, whatever the result.
                            if (tempFile.exists()) {
                                //noinspection ResultOfMethodCallIgnored
                                tempFile.delete();
                            }
                            // A null or blank URL counts as a failure, and pendingAvatarUrl keeps
                            // any earlier value.
                            if (data == null || data.trim().isEmpty()) {
                                runOnUiThread(() -> {
                                    UiToast.showShort(ProfileActivity.this, "\u4e0a\u4f20\u5931\u8d25: \u8fd4\u56de\u5934\u50cf\u5730\u5740\u4e3a\u7a7a");
                                    setAvatarUploading(false);
                                });
                                return;
                            }
                            // Upload succeeded: keep the URL until the user taps save
                            pendingAvatarUrl = data;
                            runOnUiThread(() -> {
                                UiToast.showShort(ProfileActivity.this, "\u5934\u50cf\u5df2\u4e0a\u4f20\uff0c\u70b9\u51fb\u4fdd\u5b58\u751f\u6548");
                                ImageLoader.loadCircleImage(ProfileActivity.this, data, ivAvatar);
                                setAvatarUploading(false);
                            });
                        }

                        @Override
                        public void onError(int code, String message) {
                            if (tempFile.exists()) {
                                //noinspection ResultOfMethodCallIgnored
                                tempFile.delete();
                            }
                            runOnUiThread(() -> {
                                // A null or blank server message falls back to a generic text; the
                                // error code is appended in parentheses.
                                String msg = (message == null || message.trim().isEmpty()) ? "\u4e0a\u4f20\u5931\u8d25" : message;
                                UiToast.showShort(ProfileActivity.this, msg + " (" + code + ")");
                                setAvatarUploading(false);
                            });
                        }
                    });

                } catch (Exception e) {
                    // Any exception from opening, decoding, scaling, writing or building the
                    // request ends up here, and the upload state is released.
                    runOnUiThread(() -> {
                        UiToast.showShort(this, "\u5904\u7406\u56fe\u7247\u5931\u8d25: " + e.getMessage());
                        setAvatarUploading(false);
                    });
                }
            }).start();
        }
        /**
         * Sets the avatar upload state, blocking user actions and reselection while uploading.
         */
        private void setAvatarUploading(boolean uploading) {
            // The flag changes at once on the caller's thread, while the view changes are posted
            // to the UI thread, which runs them directly when already on it.
            avatarUploading = uploading;
            // The save button is enabled only when no upload is running and no save is in flight.
            runOnUiThread(() -> {
                // Disable avatar clicks to prevent choosing again
                if (ivAvatar != null) ivAvatar.setEnabled(!uploading);
                // Block saving until the upload ends
                if (btnSave != null) btnSave.setEnabled(!uploading && !saveLocked);
                if (uploading) {
                    UiToast.showShort(this, "\u6b63\u5728\u4e0a\u4f20\u5934\u50cf...");
                    showUploadDialog();
                } else {
                    dismissUploadDialog();
                }
            });
        }

        /**
         * Shows the blocking upload progress dialog.
         */
        private void showUploadDialog() {
            // Skips the dialog when the activity is finishing or destroyed, because a dialog
            // cannot be attached to a window that is going away.
            if (isFinishing() || isDestroyed()) return;
            // Makes sure two overlapping calls never stack two dialogs.
            if (uploadDialog != null && uploadDialog.isShowing()) return;
            // Progress bar plus a text label
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            // Converts 20 dp to pixels; for example, density 2.0 gives 40 px padding, and the
            // label gets half of that (20 px) on its left.
            int pad = (int) (20 * getResources().getDisplayMetrics().density);
            layout.setPadding(pad, pad, pad, pad);

            ProgressBar pb = new ProgressBar(this);
            TextView tv = new TextView(this);
            tv.setText("\u4e0a\u4f20\u4e2d\uff0c\u8bf7\u7a0d\u5019\u2026");
            tv.setPadding(pad / 2, 0, 0, 0);
            tv.setTextSize(16);

            layout.addView(pb);
            layout.addView(tv);

            // The dialog cannot be cancelled, so Back cannot close it; only dismissUploadDialog
            // removes it.
            uploadDialog = new AlertDialog.Builder(this)
                    .setView(layout)
                    .setCancelable(false)
                    .create();
            uploadDialog.show();
        }

        /**
         * Dismisses the blocking upload progress dialog.
         */
        private void dismissUploadDialog() {
            // Exceptions from dismiss, such as when the window is already detached, are ignored,
            // and the field is cleared in every case.
            if (uploadDialog != null) {
                try {
                    if (uploadDialog.isShowing()) uploadDialog.dismiss();
                } catch (Exception ignore) {}
            }
            uploadDialog = null;
        }

        /**
         * Sends a request that sets only the avatar. On success it rewrites the cache with this
         * URL and keeps all the other cached fields, then broadcasts the profile change. The
         * avatar view is re-enabled on every outcome.
         */
        private void updateUserAvatar(String avatarUrl) {
            ApiService.UpdateUserInfoRequest request = new ApiService.UpdateUserInfoRequest();
            request.avatar = avatarUrl;

            ApiService service = ApiClient.createService(ApiService.class);
            Call<ApiService.ApiResponse<Void>> call = service.updateUserInfo(request);
            call.enqueue(new Callback<ApiService.ApiResponse<Void>>() {
                @Override
                public void onResponse(@NonNull Call<ApiService.ApiResponse<Void>> call, @NonNull Response<ApiService.ApiResponse<Void>> response) {
                    runOnUiThread(() -> {
                        // Success needs an HTTP 2xx status, a body, and an application code of 0;
                        // anything else goes to the else branch.
                        if (response.isSuccessful() && response.body() != null && response.body().code == 0) {
                            // Update the local cache
                            UserPreferences.saveUserInfoExtended(
                                    ProfileActivity.this,
                                    UserPreferences.getUserId(ProfileActivity.this),
                                    UserPreferences.getUsername(ProfileActivity.this),
                                    UserPreferences.getNickname(ProfileActivity.this),
                                    avatarUrl,
                                    UserPreferences.getPhone(ProfileActivity.this),
                                    UserPreferences.getEmail(ProfileActivity.this),
                                    UserPreferences.getSex(ProfileActivity.this),
                                    UserPreferences.getMotto(ProfileActivity.this)
                            );
                            UiToast.showShort(ProfileActivity.this, "\u5934\u50cf\u5df2\u66f4\u65b0");
                            // Notify listeners that the profile changed
                            sendBroadcast(new Intent("com.android.qwx.qximm.ACTION_PROFILE_UPDATED"));
                        } else {
                            // Shows the server's msg when one exists, and otherwise a fixed
                            // failure text.
                            String msg = (response.body() != null && response.body().msg != null) ? response.body().msg : "\u5934\u50cf\u66f4\u65b0\u5931\u8d25";
                            UiToast.showShort(ProfileActivity.this, msg);
                        }
                        ivAvatar.setEnabled(true);
                    });
                }
                @Override
                public void onFailure(@NonNull Call<ApiService.ApiResponse<Void>> call, @NonNull Throwable t) {
                    runOnUiThread(() -> {
                        UiToast.showShort(ProfileActivity.this, "\u5934\u50cf\u66f4\u65b0\u5931\u8d25: " + t.getMessage());
                        ivAvatar.setEnabled(true);
                    });
                }
            });
        }

        /**
         * Checks the form, locks the button, and sends all editable fields in one update, plus the
         * pending avatar URL if there is one. On success it writes the same values into the local
         * cache and broadcasts the change.
         */
        private void saveInfo() {
            // Guards against re-entry: taps made while a save request is in flight are ignored.
            if (saveLocked) return;
            // Block saving while the avatar is still uploading
            if (avatarUploading) {
                UiToast.showShort(this, "\u5934\u50cf\u4e0a\u4f20\u4e2d\uff0c\u8bf7\u4e0a\u4f20\u5b8c\u6210\u540e\u518d\u4fdd\u5b58");
                return;
            }
            String nickname = etNickname.getText().toString().trim();
            String email = etEmail.getText().toString().trim();
            // Sex is 1 for male and 2 for female, as the user screen reads it.
            int sex = rbMale.isChecked() ? 1 : 2;
            String motto = etMotto.getText().toString().trim();

            // The nickname is required after trimming; the email may be empty, but if given it
            // must match the platform's email address pattern.
            if (TextUtils.isEmpty(nickname)) {
                UiToast.showShort(this, "\u8bf7\u8f93\u5165\u6635\u79f0");
                return;
            }
            if (!TextUtils.isEmpty(email) && !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                UiToast.showShort(this, "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u90ae\u7bb1\u5730\u5740");
                return;
            }

            // The lock is set before the request, and each callback releases it.
            saveLocked = true;
            btnSave.setEnabled(false);
            btnSave.setText("\u4fdd\u5b58\u4e2d...");

            ApiService service = ApiClient.createService(ApiService.class);
            ApiService.UpdateUserInfoRequest request = new ApiService.UpdateUserInfoRequest();
            // The nickname is sent in the request's realname field.
            request.realname = nickname;
            request.email = email;
            request.sex = sex;
            request.motto = motto;

            // Submit the pending avatar URL as well, if any
            if (pendingAvatarUrl != null && !pendingAvatarUrl.trim().isEmpty()) {
                request.avatar = pendingAvatarUrl;
            }
            // Captures the URL actually sent. Example: upload A, save with A, then upload B before
            // the reply; on success pendingAvatarUrl is B, which does not equal A, so B stays
            // pending for the next save.
            final String sentAvatar = request.avatar;

            Call<ApiService.ApiResponse<Void>> call = service.updateUserInfo(request);
            call.enqueue(new Callback<ApiService.ApiResponse<Void>>() {
                @Override
                public void onResponse(@NonNull Call<ApiService.ApiResponse<Void>> call, @NonNull Response<ApiService.ApiResponse<Void>> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().code == 0) {
                        // Cache the submitted avatar together with the other fields
                        String finalAvatar = (sentAvatar != null) ? sentAvatar : UserPreferences.getAvatar(ProfileActivity.this);
                        UserPreferences.saveUserInfoExtended(
                                ProfileActivity.this,
                                UserPreferences.getUserId(ProfileActivity.this),
                                UserPreferences.getUsername(ProfileActivity.this),
                                nickname,
                                finalAvatar,
                                UserPreferences.getPhone(ProfileActivity.this),
                                email,
                                sex,
                                motto
                        );
                        // Clear the pending state, unless a newer avatar was uploaded meanwhile
                        if (sentAvatar != null && sentAvatar.equals(pendingAvatarUrl)) pendingAvatarUrl = null;
                        UiToast.showShort(ProfileActivity.this, "\u4fdd\u5b58\u6210\u529f");
                        // Notify listeners that the profile changed
                        sendBroadcast(new Intent("com.android.qwx.qximm.ACTION_PROFILE_UPDATED"));
                    } else {
                        // Uses the server's msg when there is one, and otherwise a fixed failure
                        // text.
                        String msg = (response.body() != null && response.body().msg != null) ? response.body().msg : "\u4fdd\u5b58\u5931\u8d25";
                        UiToast.showShort(ProfileActivity.this, msg);
                    }
                    // The lock and button are reset on both success and failure, so the user can
                    // try again.
                    saveLocked = false;
                    btnSave.setEnabled(!avatarUploading); // stays disabled while still uploading
                    btnSave.setText("\u4fdd\u5b58");
                }
                @Override
                public void onFailure(@NonNull Call<ApiService.ApiResponse<Void>> call, @NonNull Throwable t) {
                    UiToast.showShort(ProfileActivity.this, "\u7f51\u7edc\u9519\u8bef: " + t.getMessage());
                    // A network failure resets the button the same way, and the form keeps its
                    // values.
                    saveLocked = false;
                    btnSave.setEnabled(!avatarUploading); // stays disabled while still uploading
                    btnSave.setText("\u4fdd\u5b58");
                }
            });
        }

        /**
         * Logout happens only after the user confirms in the dialog; cancelling does nothing.
         */
        private void doLogout() {
            new AlertDialog.Builder(this)
                    .setTitle("\u9000\u51fa\u767b\u5f55")
                    .setMessage("\u786e\u5b9a\u8981\u9000\u51fa\u767b\u5f55\u5417\uff1f")
                    .setPositiveButton("\u786e\u5b9a", (dialog, which) -> {
                        performLogout();
                    })
                    .setNegativeButton("\u53d6\u6d88", null)
                    .show();
        }

        /**
         * Calls the server logout endpoint only when a client id is cached. Both the response and
         * the failure callback go on to clear local data, so a failed server call never blocks
         * logout.
         */
        private void performLogout() {
            // Call the server logout endpoint
            String clientId = UserPreferences.getClientId(this);
            if (!TextUtils.isEmpty(clientId)) {
                ApiService apiService = ApiClient.createService(ApiService.class);
                Call<ApiService.ApiResponse<Void>> call = apiService.logout();

                call.enqueue(new Callback<ApiService.ApiResponse<Void>>() {
                    @Override
                    public void onResponse(@NonNull Call<ApiService.ApiResponse<Void>> call, @NonNull Response<ApiService.ApiResponse<Void>> response) {
                        clearLocalDataAndExit();
                    }

                    @Override
                    public void onFailure(@NonNull Call<ApiService.ApiResponse<Void>> call, @NonNull Throwable t) {
                        clearLocalDataAndExit();
                    }
                });
            } else {
                clearLocalDataAndExit();
            }
        }

        /**
         * Clears the push alias, stops the IM service (ignoring any exception it throws), wipes
         * all cached user data, and then opens the login screen.
         */
        private void clearLocalDataAndExit() {
            // 0. Clear the JPush alias
            QXIMApplication.clearJPushAlias();
            
            // 1. Stop the IM service
            try {
                WebSocketService.stopService(this);
            } catch (Exception ignore) {}
            
            // 2. Clear the local login cache
            UserPreferences.clearAll(this);
            
            // 3. Go to the login page
            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK together with CLEAR_TASK removes the whole existing task, so Back from the
            // login screen cannot return to this or any earlier screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

        @Override
        protected void onDestroy() {
            // Closes an upload dialog that is still showing, so it does not outlive the destroyed
            // activity's window.
            super.onDestroy();
            // Close the upload dialog if it is still shown
            dismissUploadDialog();
        }
}
