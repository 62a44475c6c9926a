/*
 * Shows one or more image URLs full-screen in a swipeable ViewPager2, with a "current / total"
 * indicator, a back button and an optional save button. The static start methods pack the URLs and
 * the starting index into the Intent; onCreate reads them back and calls finish when the list is
 * missing or empty. currentIndex is shared state: it is taken from the Intent, updated on each
 * page change, and read by the indicator and by saving. Saving fetches the current URL's bitmap
 * through Glide on a background thread, writes a JPEG into the public Pictures collection, and
 * reports the result by toast on the UI thread. Each page gets a touch listener that zooms and
 * pans the image through a matrix, and a double tap resets the zoom.
 */
package com.android.qwx.qxim.ui.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.utils.UiToast;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePreviewActivity extends AppCompatActivity {

    /**
     * Extra keys shared by start, which writes them, and initData, which reads them.
     */
    private static final String EXTRA_IMAGES = "images";
    private static final String EXTRA_CURRENT_INDEX = "current_index";

    private ViewPager2 viewPager;
    private TextView tvIndicator;
    private ImageButton btnSave;

    private List<String> imageUrls;
    /**
     * Read from the Intent without a range check; saveCurrentImage checks the bounds before it
     * uses this value.
     */
    private int currentIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        // Order matters: initData calls updateIndicator, which needs tvIndicator from initViews,
        // and setupViewPager needs imageUrls from initData.
        initViews();
        initData();
        setupViewPager();
    }

    private void initViews() {
        viewPager = findViewById(R.id.viewpager);
        tvIndicator = findViewById(R.id.tv_indicator);
        btnSave = findViewById(R.id.btn_save);

        // 返回按钮
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // The save button may be absent from the layout, in which case saving is simply not
        // offered.
        if (btnSave != null) {
            btnSave.setOnClickListener(v -> saveCurrentImage());
        }
    }

    private void initData() {
        Intent intent = getIntent();
        imageUrls = intent.getStringArrayListExtra(EXTRA_IMAGES);
        currentIndex = intent.getIntExtra(EXTRA_CURRENT_INDEX, 0);

        if (imageUrls == null || imageUrls.isEmpty()) {
            // finish only schedules the close, so the return is what skips the indicator update.
            finish();
            return;
        }
        updateIndicator();
    }

    private void saveCurrentImage() {
        try {
            // Catches a start index from the Intent that lies outside the list.
            if (imageUrls == null || imageUrls.isEmpty() || currentIndex < 0 || currentIndex >= imageUrls.size()) {
                UiToast.showShort(this, "无效图片");
                return;
            }
            String url = imageUrls.get(currentIndex);
            if (url == null || url.trim().isEmpty()) {
                UiToast.showShort(this, "图片地址无效");
                return;
            }
            // Glide's submit().get() blocks until the bitmap is ready, so the download and the
            // disk write run off the UI thread; each toast is posted back with runOnUiThread.
            new Thread(() -> {
                try {
                    Bitmap bitmap = Glide.with(this).asBitmap().load(url).submit().get();
                    if (bitmap == null) {
                        runOnUiThread(() -> UiToast.showShort(this, "保存失败"));
                        return;
                    }
                    // A null result means the write failed, and the toast below reports it.
                    String savedPath = saveBitmapToGallery(bitmap);
                    runOnUiThread(() -> {
                        if (savedPath != null) {
                            UiToast.showShort(this, "已保存到: " + savedPath);
                        } else {
                            UiToast.showShort(this, "保存失败");
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> UiToast.showShort(this, "保存失败"));
                }
            }).start();
        } catch (Exception e) {
            UiToast.showShort(this, "保存失败");
        }
    }

    /**
     * Returns a path to show the user, or null on any failure; every exception is turned into
     * null.
     */
    private String saveBitmapToGallery(Bitmap bitmap) {
        try {
            // The name comes from the current milliseconds, so two saves in the same millisecond
            // would get the same name.
            String displayName = "IMG_" + System.currentTimeMillis() + ".jpg";
            // On Android 10 (Q) and newer the image goes in through MediaStore under a relative
            // path; older versions write the file directly and then broadcast a scan so the
            // gallery lists it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/QixinIM");
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                        if (out != null) {
                            // JPEG at quality 90 out of 100.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.flush();
                            // Only a content URI is at hand on this path, so the returned path is
                            // the relative folder plus the file name, not an absolute path.
                            return Environment.DIRECTORY_PICTURES + "/QixinIM/" + displayName;
                        }
                    }
                }
                // Reached when insert or openOutputStream returned null.
                return null;
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "QixinIM");
                // If the folder cannot be made, opening the stream throws and the catch returns
                // null.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, displayName);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                }
                Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scan.setData(Uri.fromFile(file));
                sendBroadcast(scan);
                return file.getAbsolutePath();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private void setupViewPager() {
        ImagePreviewAdapter adapter = new ImagePreviewAdapter(imageUrls);
        viewPager.setAdapter(adapter);
        // false jumps straight to the start page without a swipe animation.
        viewPager.setCurrentItem(currentIndex, false);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Keeps currentIndex on the visible page so the indicator and the save button act
                // on it.
                currentIndex = position;
                updateIndicator();
            }
        });
    }

    private void updateIndicator() {
        if (imageUrls != null && !imageUrls.isEmpty()) {
            // currentIndex is zero-based, so index 0 of 5 images shows "1 / 5".
            tvIndicator.setText(String.format("%d / %d", currentIndex + 1, imageUrls.size()));
        }
    }

    /**
     * 启动图片预览Activity
     */
    public static void start(Context context, List<String> imageUrls, int currentIndex) {
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        // putStringArrayListExtra takes an ArrayList, so any List is copied into one.
        intent.putStringArrayListExtra(EXTRA_IMAGES, new ArrayList<>(imageUrls));
        intent.putExtra(EXTRA_CURRENT_INDEX, currentIndex);
        context.startActivity(intent);
    }

    /**
     * 启动图片预览Activity（单张图片）
     */
    public static void start(Context context, String imageUrl) {
        List<String> images = new ArrayList<>();
        images.add(imageUrl);
        start(context, images, 0);
    }

    /**
     * 图片预览适配器
     */
    private static class ImagePreviewAdapter extends RecyclerView.Adapter<ImagePreviewAdapter.ViewHolder> {

        /**
         * The same list the activity holds, not a copy.
         */
        private List<String> imageUrls;

        public ImagePreviewAdapter(List<String> imageUrls) {
            this.imageUrls = imageUrls;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_image_preview, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            String imageUrl = imageUrls.get(position);

            // Zoom gestures are rebound after each load so a recycled holder carries no zoom over
            // from the page it showed before.
            loadPreviewImage(holder.imageView.getContext(), imageUrl, holder.imageView);
            holder.bindZoomGestures();
        }

        /**
         * 预览图片加载逻辑
         */
        private void loadPreviewImage(Context context, String imageUrl, ImageView imageView) {
            // 使用Glide加载，配置为完整显示模式
            Glide.with(context)
                    .load(imageUrl)
                    .apply(new RequestOptions()
                            .fitCenter() // 完整显示，居中适应
                            .skipMemoryCache(false) // 启用内存缓存
                            .diskCacheStrategy(DiskCacheStrategy.ALL) // 启用所有磁盘缓存
                            .dontTransform() // 禁用任何变换，保持完整图片
                    )
                    .into(imageView);
        }

        @Override
        public int getItemCount() {
            return imageUrls.size();
        }

        /**
         * Each holder keeps one zoom listener for its lifetime and reuses it across rebinds.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            PinchZoomTouchListener zoomListener;

            public ViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.iv_image);
            }

            // 为图片绑定手势
            void bindZoomGestures() {
                // Without an iv_image view in the layout there is nothing to zoom, so gestures are
                // skipped.
                if (imageView == null) {
                    return;
                }
                // FIT_CENTER shows the whole image until a pinch hands drawing to the listener's
                // matrix. The fresh identity matrix clears an earlier transform.
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageMatrix(new Matrix());
                // Created once per holder; later binds reset it to scale 1 instead of making a new
                // one.
                if (zoomListener == null) {
                    zoomListener = new PinchZoomTouchListener(imageView);
                } else {
                    zoomListener.reset();
                }
                imageView.setOnTouchListener(zoomListener);
            }
        }
    }

    /**
     * Keeps a zoom factor in scale, relative to the fitted image and clamped to minScale..maxScale
     * (1 to 3), and applies zoom and pan through matrix. While zoomed it stops the ViewPager2 from
     * taking touches, so a drag pans the image instead of changing page; at 1x it lets the pager
     * take them again.
     */
    private static class PinchZoomTouchListener implements View.OnTouchListener {
        private final ImageView imageView;
        private final Matrix matrix = new Matrix();
        private final float[] values = new float[9];
        private final ScaleGestureDetector scaleDetector;
        private final GestureDetector gestureDetector;

        private float scale = 1f;
        private float minScale = 1f;
        private float maxScale = 3f;
        private float lastX;
        private float lastY;

        PinchZoomTouchListener(ImageView imageView) {
            this.imageView = imageView;
            this.scaleDetector = new ScaleGestureDetector(
                    imageView.getContext(),
                    new ScaleGestureDetector.OnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            float scaleFactor = detector.getScaleFactor();
                            // Clamping worked through: with scale 2.5 and factor 1.4, nextScale
                            // 3.5 is over 3, so the factor becomes 3 / 2.5 = 1.2 and scale ends at
                            // 3, keeping matrix and scale in step.
                            float nextScale = scale * scaleFactor;
                            if (nextScale < minScale) {
                                scaleFactor = minScale / scale;
                                nextScale = minScale;
                            } else if (nextScale > maxScale) {
                                scaleFactor = maxScale / scale;
                                nextScale = maxScale;
                            }
                            scale = nextScale;
                            // Scaling about the focus point keeps the spot between the fingers
                            // fixed on screen.
                            matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                            imageView.setImageMatrix(matrix);
                            disallowParentIntercept(true);
                            return true;
                        }

                        @Override
                        public boolean onScaleBegin(ScaleGestureDetector detector) {
                            // The first pinch starts from the fitted image that FIT_CENTER drew.
                            if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
                                matrix.set(imageView.getImageMatrix());
                                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                                imageView.setImageMatrix(matrix);
                            }
                            disallowParentIntercept(true);
                            return true;
                        }

                        @Override
                        public void onScaleEnd(ScaleGestureDetector detector) {
                            // The pager is only kept out while the image is still zoomed in; the
                            // 0.001 margin absorbs float rounding left after a zoom back to 1.
                            disallowParentIntercept(scale > minScale + 0.001f);
                        }
                    }
            );
            this.gestureDetector = new GestureDetector(
                    imageView.getContext(),
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            // A double tap returns the image to the fitted view.
                            reset();
                            return true;
                        }
                    }
            );
        }

        void reset() {
            // Going back to FIT_CENTER lets the ImageView recompute the fit, and clearing matrix
            // means the next pinch copies a fresh fitted matrix.
            scale = 1f;
            matrix.reset();
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageMatrix(matrix);
            disallowParentIntercept(false);
        }

        /**
         * requestDisallowInterceptTouchEvent passes up through the page's parents to the pager;
         * any exception is ignored so a touch never fails here.
         */
        private void disallowParentIntercept(boolean disallow) {
            try {
                ViewParent parent = imageView.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(disallow);
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (imageView == null) {
                return false;
            }
            // Both detectors see every event; while a pinch is running, the pan code below is
            // skipped so finger moves don't also translate the image.
            gestureDetector.onTouchEvent(event);
            scaleDetector.onTouchEvent(event);
            if (scaleDetector.isInProgress()) {
                return true;
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Panning only happens when zoomed in; at 1x the parent is not blocked, so the
                    // pager can take a horizontal swipe.
                    if (scale > minScale + 0.001f) {
                        float dx = event.getX() - lastX;
                        float dy = event.getY() - lastY;
                        matrix.postTranslate(dx, dy);
                        imageView.setImageMatrix(matrix);
                        disallowParentIntercept(true);
                    }
                    // The last point is updated on every move, even when not panning, so the first
                    // pan after a zoom does not jump.
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // When one of two fingers lifts, tracking moves to the other: if the lifted
                    // finger is index 0 the remaining one is index 1, otherwise index 0, so the
                    // next move does not jump.
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(remaining);
                    lastY = event.getY(remaining);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lets the pager take touches again once the gesture ends at 1x.
                    disallowParentIntercept(scale > minScale + 0.001f);
                    break;
                default:
                    break;
            }
            // Consuming every event keeps the rest of the gesture coming to this listener.
            return true;
        }
    }
}
