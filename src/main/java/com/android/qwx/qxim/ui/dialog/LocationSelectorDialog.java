/*
 * Shows the device's current location and keyword search results, lets the user pick one, and
 * returns it through a LocationHelper.LocationCallback. onCreate inflates the layout, builds the
 * adapter in initViews, wires the listeners, then starts loadCurrentLocation, which writes
 * progress, address or error text into the current-location row. Tapping the current location or a
 * search result sets selectedLocation, and the latest tap wins; confirm returns that value. Cancel
 * and close report through onLocationError with a cancel message. Every exit ends in dismiss,
 * which destroys the LocationHelper.
 */
package com.android.qwx.qxim.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.ui.dialog.adapter.LocationSearchAdapter;
import com.android.qwx.qxim.utils.LocationHelper;
import com.android.qwx.qxim.utils.LocationHelper.LocationCallback;
import com.android.qwx.qxim.utils.LocationHelper.LocationInfo;
import com.android.qwx.qxim.utils.UiToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 位置选择对话框。
 *
 * <p>提供完整的UI来展示当前位置和搜索到的地点，
 * 用户可以选择发送当前位置或选择搜索到的地点。
 */
public class LocationSelectorDialog extends Dialog {
    private Context context;
    private LocationHelper locationManager;
    private LocationCallback callback;
    
    private EditText etSearch;
    private ImageButton btnSearch;
    private LinearLayout llCurrentLocation;
    private TextView tvCurrentAddress;
    private RecyclerView rvSearchResults;
    private Button btnCancel;
    private Button btnConfirm;
    
    private LocationSearchAdapter adapter;
    /**
     * Cleared and refilled in place, never reassigned, because the adapter was given this list;
     * after any search callback it holds zero or one entry.
     */
    private List<LocationHelper.LocationInfo> searchResults;
    /**
     * Null until loadCurrentLocation succeeds; tapping the current-location row selects it only
     * once it is set.
     */
    private LocationHelper.LocationInfo currentLocation;
    /**
     * The value that confirm returns; clearing search results does not reset it, so a location
     * picked earlier stays selected after the list empties.
     */
    private LocationHelper.LocationInfo selectedLocation;

    /**
     * 创建一个位置选择对话框实例
     *
     * @param context 上下文
     * @param callback 位置选择回调
     */
    public LocationSelectorDialog(Context context, LocationCallback callback) {
        super(context, R.style.Dialog_Fullscreen);
        this.context = context;
        this.callback = callback;
        this.locationManager = LocationHelper.getInstance(context);
        this.searchResults = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_location_selector);
        
        initViews();
        setupListeners();
        loadCurrentLocation();
    }
    
    /**
     * 初始化视图组件
     */
    private void initViews() {
        etSearch = findViewById(R.id.et_search);
        btnSearch = findViewById(R.id.btn_search);
        llCurrentLocation = findViewById(R.id.ll_current_location);
        tvCurrentAddress = findViewById(R.id.tv_current_address);
        rvSearchResults = findViewById(R.id.rv_search_results);
        btnCancel = findViewById(R.id.btn_cancel);
        btnConfirm = findViewById(R.id.btn_confirm);
        
        // 设置RecyclerView
        rvSearchResults.setLayoutManager(new LinearLayoutManager(context));
        // Row taps go through onLocationSelected and replace any earlier choice, including the
        // current location.
        adapter = new LocationSearchAdapter(searchResults, this::onLocationSelected);
        rvSearchResults.setAdapter(adapter);
    }
    
    /**
     * 设置事件监听器
     */
    private void setupListeners() {
        // 搜索功能
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each non-empty trimmed edit starts a new search; clearing the field empties the
                // list at once without calling LocationHelper.
                String keyword = s.toString().trim();
                if (keyword.length() > 0) {
                    searchLocation(keyword);
                } else {
                    searchResults.clear();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        // 搜索按钮点击
        btnSearch.setOnClickListener(v -> {
            // Unlike the text watcher, this ignores blank input instead of clearing the results.
            String keyword = etSearch.getText().toString().trim();
            if (keyword.length() > 0) {
                searchLocation(keyword);
            }
        });
        
        // 当前位置点击
        llCurrentLocation.setOnClickListener(v -> {
            // Before the location has loaded, a tap retries the lookup instead of selecting, so
            // the user must tap again after the address appears.
            if (currentLocation != null) {
                selectedLocation = currentLocation;
                updateConfirmButton();
            } else {
                loadCurrentLocation();
            }
        });
        
        // 取消按钮点击
        btnCancel.setOnClickListener(v -> {
            if (callback != null) {
                // Cancelling reuses the error callback, so the caller sees a cancel the same way
                // as a lookup failure, apart from the message text.
                callback.onLocationError("用户取消选择");
            }
            dismiss();
        });
        
        // 确认按钮点击
        btnConfirm.setOnClickListener(v -> {
            if (selectedLocation != null) {
                if (callback != null) {
                    callback.onLocationSuccess(selectedLocation);
                }
                dismiss();
            } else {
                UiToast.showShort(context, "请选择一个位置");
            }
        });
        
        // 关闭按钮点击
        findViewById(R.id.btn_close).setOnClickListener(v -> {
            if (callback != null) {
                callback.onLocationError("用户取消选择");
            }
            dismiss();
        });
    }
    
    /**
     * 加载当前位置
     */
    private void loadCurrentLocation() {
        // The label is reset to a progress message on every call, including retries started from a
        // row tap.
        tvCurrentAddress.setText("正在获取位置...");
        
        locationManager.getCurrentLocation(new LocationCallback() {
            @Override
            public void onLocationSuccess(LocationInfo locationInfo) {
                currentLocation = locationInfo;
                // Falls back to a generic label when the address is null; currentLocation is
                // stored either way.
                tvCurrentAddress.setText(locationInfo.address != null ? 
                    locationInfo.address : "当前位置");
            }

            @Override
            public void onLocationError(String error) {
                // Failure leaves currentLocation unchanged, null on the first attempt, so the next
                // tap on the row retries.
                tvCurrentAddress.setText("获取位置失败: " + error);
            }
        });
    }
    
    /**
     * 搜索位置
     *
     * @param keyword 搜索关键词
     */
    private void searchLocation(String keyword) {
        // Both outcomes clear the list first, so results from a previous keyword never build up;
        // an error also shows a toast.
        locationManager.searchLocation(keyword, new LocationCallback() {
            @Override
            public void onLocationSuccess(LocationInfo locationInfo) {
                // 将搜索结果作为单个位置显示
                searchResults.clear();
                searchResults.add(locationInfo);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onLocationError(String error) {
                searchResults.clear();
                adapter.notifyDataSetChanged();
                UiToast.showShort(context, "搜索失败: " + error);
            }
        });
    }
    
    /**
     * 处理位置选择
     *
     * @param location 选中的位置
     */
    private void onLocationSelected(LocationInfo location) {
        selectedLocation = location;
        updateConfirmButton();
    }
    
    /**
     * 更新确认按钮状态
     */
    private void updateConfirmButton() {
        // Enabled with alpha 1.0 when a location is chosen, otherwise disabled and dimmed to 0.5.
        btnConfirm.setEnabled(selectedLocation != null);
        btnConfirm.setAlpha(selectedLocation != null ? 1.0f : 0.5f);
    }
    
    @Override
    public void dismiss() {
        // Destroys the LocationHelper before closing; cancel, close and confirm all reach this
        // point.
        locationManager.destroy();
        super.dismiss();
    }
}
