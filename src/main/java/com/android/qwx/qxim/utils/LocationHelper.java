/*
 * Turns the device's current position, or a search keyword, into a LocationInfo by calling the
 * AMap web service, and reports back through LocationCallback. One process-wide instance made by
 * getInstance holds the application context, the system LocationManager, one OkHttpClient and one
 * Gson. getCurrentLocation checks permission and providers, then registers a one-shot listener
 * guarded by a 15-second timeout. On the first fix it hands the coordinates to reverseGeocode,
 * which calls the regeo endpoint and maps the reply through parseLocationInfo. searchLocation
 * queries the place-text endpoint and maps only the first POI through parsePoiInfo, and destroy
 * unregisters whichever listener is still stored in locationListener.
 */
package com.android.qwx.qxim.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.qwx.qxim.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LocationHelper {

    private static final String TAG = "LocationManager";
    /**
     * Request code given to ActivityCompat.requestPermissions; the Activity receives it back as
     * 1001 in its permission-result callback.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1001;
    
    // 高德地图API Key
    private static final String AMAP_KEY = "";
    /**
     * Base URLs only: reverseGeocode and searchLocation append the query string, and amapUrl may
     * swap the host first.
     */
    private static final String AMAP_GEOCODE_URL = "https://restapi.amap.com/v3/geocode/regeo";
    private static final String AMAP_SEARCH_URL = "https://restapi.amap.com/v3/place/text";

    // 系统属性 qxim.amap.host 可把高德接口的主机改指别处（如本机的替代服务器），默认不变
    private static String amapUrl(String url) {
        // Only the literal scheme-and-host prefix is replaced, so the path stays intact; when the
        // property is unset the constant comes back unchanged.
        String host = System.getProperty("qxim.amap.host");
        return host == null ? url : url.replace("https://restapi.amap.com", host);
    }
    
    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls still build
     * just one instance.
     */
    private static LocationHelper instance;
    
    private Context context;
    private LocationManager locationManager;
    /**
     * Listener of the most recent getCurrentLocation call; each call overwrites it, and it is
     * cleared once that listener gets its fix, so destroy removes at most this one.
     */
    private LocationListener locationListener;
    private OkHttpClient httpClient;
    private Gson gson;
    
    /**
     * The network paths post both methods to the main looper, while early permission and provider
     * errors are reported on the caller's thread.
     */
    public interface LocationCallback {
        void onLocationSuccess(LocationInfo locationInfo);
        void onLocationError(String error);
    }
    
    /**
     * Mutable holder: string fields left unset stay null, and latitude/longitude default to 0.
     */
    public static class LocationInfo {
        public String name;         // 地点名称
        public String address;      // 详细地址
        public double latitude;     // 纬度
        public double longitude;    // 经度
        public String province;     // 省份
        public String city;         // 城市
        public String district;     // 区县
        public String street;       // 街道
        public String streetNumber; // 门牌号
        
        public LocationInfo() {}
        
        public LocationInfo(String name, String address, double latitude, double longitude) {
            this.name = name;
            this.address = address;
            this.latitude = latitude;
            this.longitude = longitude;
        }
        
        /**
         * The five address-part fields are written as "" when null, whereas name and address are
         * added as they are.
         */
        public String toJsonString() {
            JsonObject json = new JsonObject();
            json.addProperty("name", name);
            json.addProperty("address", address);
            json.addProperty("latitude", latitude);
            json.addProperty("longitude", longitude);
            json.addProperty("province", province != null ? province : "");
            json.addProperty("city", city != null ? city : "");
            json.addProperty("district", district != null ? district : "");
            json.addProperty("street", street != null ? street : "");
            json.addProperty("streetNumber", streetNumber != null ? streetNumber : "");
            return json.toString();
        }
    }
    
    /**
     * Keeps the application context so the long-lived singleton does not hold an Activity; each
     * HTTP call gets 10 s to connect and 10 s per read.
     */
    private LocationHelper(Context context) {
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        this.gson = new Gson();
    }
    
    /**
     * The context only matters on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static synchronized LocationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationHelper(context);
        }
        return instance;
    }
    
    /**
     * 检查位置权限
     */
    public boolean checkLocationPermission() {
        // True only when both fine and coarse location are granted; either one alone gives false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) 
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) 
                == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * 请求位置权限
     */
    public void requestLocationPermission(Activity activity) {
        // An explanation dialog comes first, and the system permission prompt appears only after
        // the positive button. The negative button just dismisses, and the grant result is not
        // reported to this class.
        new AlertDialog.Builder(activity)
            .setTitle(R.string.permission_explain_title)
            .setMessage(R.string.permission_explain_location)
            .setPositiveButton(R.string.permission_explain_positive, (dialog, which) -> {
                ActivityCompat.requestPermissions(
                    activity,
                    new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    REQUEST_LOCATION_PERMISSION
                );
            })
            .setNegativeButton(R.string.permission_explain_negative, null)
            .show();
    }
    
    /**
     * 获取当前位置
     */
    public void getCurrentLocation(LocationCallback callback) {
        // These two early errors are delivered synchronously, before any listener is registered.
        if (!checkLocationPermission()) {
            callback.onLocationError("位置权限未授权");
            return;
        }
        
        // Proceeds when at least one of GPS or network is enabled; only both off is an error.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && 
            !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            callback.onLocationError("位置服务未开启");
            return;
        }
        
        // 创建位置监听器
        final boolean[] done = {false};
        // The one-element array lets this anonymous listener and the timeout lambda share a
        // mutable flag. The listener sets it on its first non-null fix so the timeout stays
        // silent.
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    // Unregistering on the first fix makes the listener one-shot, so only one
                    // reverse geocode is started per call.
                    locationManager.removeUpdates(this);
                    // 已定位，超时回调不再报错
                    done[0] = true;
                    // Clears the shared field only if it still refers to this listener, since a
                    // later call may already have replaced it.
                    if (locationListener == this) {
                        locationListener = null;
                    }
                    
                    // 通过高德地图API将经纬度转换为地址信息
                    reverseGeocode(location.getLatitude(), location.getLongitude(), callback);
                }
            }
            
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            
            @Override
            public void onProviderEnabled(String provider) {}
            
            @Override
            public void onProviderDisabled(String provider) {}
        };
        // Stored in the field so destroy can unregister it if no fix ever arrives.
        locationListener = listener;
        
        try {
            // 优先使用GPS，如果不可用则使用网络定位
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // GPS is chosen whenever it is enabled and network is the fallback, with updates
                // at most every 1000 ms or every 1 m of movement.
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1000,  // 时间间隔 1秒
                    1,     // 距离间隔 1米
                    locationListener
                );
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    1000,
                    1,
                    locationListener
                );
            }
            
            // 设置超时
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Runs on the main looper 15000 ms after registration. If no fix has arrived it
                // unregisters the local listener and reports the timeout; otherwise it does
                // nothing.
                if (!done[0]) {
                    locationManager.removeUpdates(listener);
                    callback.onLocationError("获取位置超时");
                }
            }, 15000); // 15秒超时
            
        } catch (SecurityException e) {
            // Raised if permission is revoked between checkLocationPermission and the registration
            // above.
            callback.onLocationError("获取位置失败: " + e.getMessage());
        }
    }
    
    /**
     * 逆地址解析 - 将经纬度转换为地址信息
     */
    private void reverseGeocode(double latitude, double longitude, LocationCallback callback) {
        // AMap takes "longitude,latitude", so a fix at latitude 39.9, longitude 116.4 is sent as
        // location=116.4,39.9. extensions=all asks for address components and nearby POIs within
        // 1000 m.
        String url = amapUrl(AMAP_GEOCODE_URL) + "?key=" + AMAP_KEY + 
                    "&location=" + longitude + "," + latitude + 
                    "&poitype=&radius=1000&extensions=all&batch=false&roadlevel=0";
        
        Request request = new Request.Builder()
                .url(url)
                .build();
        
        // enqueue runs the request off the caller's thread; every outcome below is re-posted to
        // the main looper before the callback is invoked.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                new Handler(Looper.getMainLooper()).post(() -> 
                    callback.onLocationError("获取地址信息失败: " + e.getMessage()));
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status or a missing body goes to the else branch and yields "网络请求失败".
                if (response.isSuccessful() && response.body() != null) {
                    // string() reads the whole body and closes it, so this branch needs no
                    // explicit close.
                    String responseBody = response.body().string();
                    
                    try {
                        JsonObject jsonObject = gson.fromJson(responseBody, JsonObject.class);
                        
                        // Only status "1" counts as success; any other value reports the service's
                        // "info" text, or a default message when "info" is absent.
                        if (jsonObject.has("status") && jsonObject.get("status").getAsString().equals("1")) {
                            if (jsonObject.has("regeocode")) {
                                JsonObject regeocode = jsonObject.getAsJsonObject("regeocode");
                                LocationInfo locationInfo = parseLocationInfo(regeocode, latitude, longitude);
                                
                                new Handler(Looper.getMainLooper()).post(() -> 
                                    callback.onLocationSuccess(locationInfo));
                            } else {
                                new Handler(Looper.getMainLooper()).post(() -> 
                                    callback.onLocationError("地址解析失败"));
                            }
                        } else {
                            String errorInfo = "地址解析失败";
                            if (jsonObject.has("info")) {
                                errorInfo = jsonObject.get("info").getAsString();
                            }
                            final String finalErrorInfo = errorInfo;
                            new Handler(Looper.getMainLooper()).post(() -> 
                                callback.onLocationError(finalErrorInfo));
                        }
                    } catch (Exception e) {
                        // Catches malformed JSON, an empty body that Gson turns into null, and
                        // fields of an unexpected type, reporting each with the exception message.
                        new Handler(Looper.getMainLooper()).post(() -> 
                            callback.onLocationError("解析地址信息失败: " + e.getMessage()));
                    }
                } else {
                    // Closing the unread response releases its connection back to the client.
                    response.close();
                    new Handler(Looper.getMainLooper()).post(() -> 
                        callback.onLocationError("网络请求失败"));
                }
            }
        });
    }
    
    /**
     * 解析地址信息
     */
    private LocationInfo parseLocationInfo(JsonObject regeocode, double latitude, double longitude) {
        // Latitude and longitude come from the device fix passed in, not from the service reply.
        LocationInfo locationInfo = new LocationInfo();
        locationInfo.latitude = latitude;
        locationInfo.longitude = longitude;
        
        // 解析格式化地址
        if (regeocode.has("formatted_address") && regeocode.get("formatted_address").isJsonPrimitive()) {
            locationInfo.address = regeocode.get("formatted_address").getAsString();
        }
        
        // 解析地址组件
        if (regeocode.has("addressComponent")) {
            JsonObject addressComponent = regeocode.getAsJsonObject("addressComponent");
            
            if (addressComponent.has("province") && addressComponent.get("province").isJsonPrimitive()) {
                locationInfo.province = addressComponent.get("province").getAsString();
            }
            if (addressComponent.has("city") && addressComponent.get("city").isJsonPrimitive()) {
                locationInfo.city = addressComponent.get("city").getAsString();
            }
            if (addressComponent.has("district") && addressComponent.get("district").isJsonPrimitive()) {
                locationInfo.district = addressComponent.get("district").getAsString();
            }
            // street and number are read from the nested streetNumber object; if that is absent or
            // not an object, both stay null.
            if (addressComponent.has("streetNumber") && addressComponent.get("streetNumber").isJsonObject()) {
                JsonObject streetNumber = addressComponent.getAsJsonObject("streetNumber");
                if (streetNumber.has("street") && streetNumber.get("street").isJsonPrimitive()) {
                    locationInfo.street = streetNumber.get("street").getAsString();
                }
                if (streetNumber.has("number") && streetNumber.get("number").isJsonPrimitive()) {
                    locationInfo.streetNumber = streetNumber.get("number").getAsString();
                }
            }
        }
        
        // 解析POI信息，取第一个POI作为地点名称
        if (regeocode.has("pois") && regeocode.getAsJsonArray("pois").size() > 0) {
            JsonObject poi = regeocode.getAsJsonArray("pois").get(0).getAsJsonObject();
            if (poi.has("name")) {
                locationInfo.name = poi.get("name").getAsString();
            }
        }
        
        // 如果没有POI名称，使用地址作为名称
        if (locationInfo.name == null || locationInfo.name.isEmpty()) {
            // Fallback order: POI name, then the formatted address, then "当前位置". For example, with
            // no POIs and address "A", the name becomes "A".
            locationInfo.name = locationInfo.address != null ? locationInfo.address : "当前位置";
        }
        
        return locationInfo;
    }
    
    /**
     * 搜索地点
     */
    public void searchLocation(String keyword, LocationCallback callback) {
        // The keyword is URI-encoded and the city is left empty; offset=20 with page=1 asks for up
        // to 20 results, of which only the first is used.
        String url = amapUrl(AMAP_SEARCH_URL) + "?key=" + AMAP_KEY + 
                    "&keywords=" + Uri.encode(keyword) + 
                    "&city=&children=1&offset=20&page=1&extensions=all";
        
        Request request = new Request.Builder()
                .url(url)
                .build();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                new Handler(Looper.getMainLooper()).post(() -> 
                    callback.onLocationError("搜索地点失败: " + e.getMessage()));
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    
                    try {
                        JsonObject jsonObject = gson.fromJson(responseBody, JsonObject.class);
                        
                        if (jsonObject.has("status") && jsonObject.get("status").getAsString().equals("1")) {
                            // An empty or absent pois array gives "未找到相关地点" rather than a parse
                            // error.
                            if (jsonObject.has("pois") && jsonObject.getAsJsonArray("pois").size() > 0) {
                                JsonObject firstPoi = jsonObject.getAsJsonArray("pois").get(0).getAsJsonObject();
                                // Any exception thrown inside parsePoiInfo is caught by the catch
                                // below and reported as "解析搜索结果失败".
                                LocationInfo locationInfo = parsePoiInfo(firstPoi);
                                
                                new Handler(Looper.getMainLooper()).post(() -> 
                                    callback.onLocationSuccess(locationInfo));
                            } else {
                                new Handler(Looper.getMainLooper()).post(() -> 
                                    callback.onLocationError("未找到相关地点"));
                            }
                        } else {
                            String errorInfo = "搜索地点失败";
                            if (jsonObject.has("info")) {
                                errorInfo = jsonObject.get("info").getAsString();
                            }
                            final String finalErrorInfo = errorInfo;
                            new Handler(Looper.getMainLooper()).post(() -> 
                                callback.onLocationError(finalErrorInfo));
                        }
                    } catch (Exception e) {
                        new Handler(Looper.getMainLooper()).post(() -> 
                            callback.onLocationError("解析搜索结果失败: " + e.getMessage()));
                    }
                } else {
                    response.close();
                    new Handler(Looper.getMainLooper()).post(() -> 
                        callback.onLocationError("网络请求失败"));
                }
            }
        });
    }
    
    /**
     * 解析POI信息
     */
    private LocationInfo parsePoiInfo(JsonObject poi) {
        // Builds the result from the POI alone; unlike parseLocationInfo it fills no province,
        // city, district or street fields.
        LocationInfo locationInfo = new LocationInfo();
        
        if (poi.has("name")) {
            locationInfo.name = poi.get("name").getAsString();
        }
        
        if (poi.has("address") && poi.get("address").isJsonPrimitive()) {
            locationInfo.address = poi.get("address").getAsString();
        }
        
        if (poi.has("location")) {
            // "location" is "lng,lat", so "116.4,39.9" gives longitude 116.4 and latitude 39.9.
            // Any other number of parts leaves both at 0, and non-numeric parts throw
            // NumberFormatException to the caller.
            String location = poi.get("location").getAsString();
            String[] coords = location.split(",");
            if (coords.length == 2) {
                locationInfo.longitude = Double.parseDouble(coords[0]);
                locationInfo.latitude = Double.parseDouble(coords[1]);
            }
        }
        
        return locationInfo;
    }
    
    /**
     * 销毁资源
     */
    public void destroy() {
        // Removes only the listener still held in the field; a SecurityException during removal is
        // swallowed, so destroy never throws it.
        if (locationListener != null && locationManager != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException e) {
                // 忽略异常
            }
        }
    }
}
