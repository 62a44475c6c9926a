/*
 * Builds an about screen with the app name, installed version, links to policy, agreement, report
 * and event-log screens, and a diagnostic block of push-notification state. onCreate binds every
 * view first, then fills the version, then calls loadPushInfo. loadPushInfo writes the JPush
 * registration line and the alias line, then hands off to checkAllVendorPushStatus. That method
 * reads the device manufacturer once and passes it, with one PackageManager, to seven vendor
 * checks. Each check writes exactly one status TextView and catches its own exceptions, so one
 * failing check does not stop the others. None of this text is refreshed after onCreate.
 */
package com.android.qwx.qxim.ui.mine;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.jpush.android.api.JPushInterface;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.preferences.AppConfigPreferences;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.ui.common.AgreementWebViewActivity;

public class AboutActivity extends AppCompatActivity {
    private ImageView ivLogo;
    private TextView tvAppName;
    private TextView tvVersion;
    private TextView tvPrivacyPolicy;
    private TextView tvUserAgreement;
    private TextView tvReport;
    private TextView tvWsEventLog;
    private TextView tvPushAlias;

    /**
     * One status line per vendor check, each written only by its matching check method. Unlike
     * tvWsEventLog, none of these is null-checked before setText, so each id must exist in
     * activity_about.
     */
    private TextView tvJPushStatus;
    private TextView tvHuaweiPushStatus;
    private TextView tvHonorPushStatus;
    private TextView tvOppoPushStatus;
    private TextView tvVivoPushStatus;
    private TextView tvXiaomiPushStatus;
    private TextView tvSamsungPushStatus;
    private TextView tvMeizuPushStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // 设置 ActionBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar is optional. When present, its navigation icon closes the screen, matching
        // what onOptionsItemSelected does for the home item.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(v -> finish());
        }

        // Every view is bound before anything writes to it. loadPushInfo, called below, writes to
        // the push TextViews, so these lookups must stay ahead of that call.
        ivLogo = findViewById(R.id.ivLogo);
        tvAppName = findViewById(R.id.tvAppName);
        tvVersion = findViewById(R.id.tvVersion);
        tvPrivacyPolicy = findViewById(R.id.tvPrivacyPolicy);
        tvUserAgreement = findViewById(R.id.tvUserAgreement);
        tvReport = findViewById(R.id.tvReport);
        tvWsEventLog = findViewById(R.id.tvWsEventLog);

        // 初始化推送相关TextView
        tvPushAlias = findViewById(R.id.tvPushAlias);
        tvJPushStatus = findViewById(R.id.tvJPushStatus);
        tvHuaweiPushStatus = findViewById(R.id.tvHuaweiPushStatus);
        tvHonorPushStatus = findViewById(R.id.tvHonorPushStatus);
        tvOppoPushStatus = findViewById(R.id.tvOppoPushStatus);
        tvVivoPushStatus = findViewById(R.id.tvVivoPushStatus);
        tvXiaomiPushStatus = findViewById(R.id.tvXiaomiPushStatus);
        tvSamsungPushStatus = findViewById(R.id.tvSamsungPushStatus);
        tvMeizuPushStatus = findViewById(R.id.tvMeizuPushStatus);

        // 设置应用信息
        tvAppName.setText(getString(R.string.app_name));

        // 获取版本信息
        try {
            // Flag 0 requests no extra package data. Any failure is swallowed, and tvVersion keeps
            // whatever text the layout gave it.
            String versionName = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            tvVersion.setText("Version " + versionName);
        } catch (Exception e) {
            // 忽略
        }

        // 加载推送信息
        loadPushInfo();

        // 设置点击事件
        tvPrivacyPolicy.setOnClickListener(v -> {
            // Both agreement links open the same web-view screen with a title and an address. The
            // keys extra_title and extra_asset_path are plain strings, so they must match the
            // names AgreementWebViewActivity reads back.
            Intent intent = new Intent(this, AgreementWebViewActivity.class);
            intent.putExtra("extra_title", getString(R.string.agreement_privacy_title));
            intent.putExtra("extra_asset_path", "https://app.example/privacy_policy.html");
            startActivity(intent);
        });

        tvUserAgreement.setOnClickListener(v -> {
            Intent intent = new Intent(this, AgreementWebViewActivity.class);
            intent.putExtra("extra_title", getString(R.string.agreement_user_title));
            intent.putExtra("extra_asset_path", "https://app.example/user_agreement.html");
            startActivity(intent);
        });

        tvReport.setOnClickListener(v -> {
            Intent intent = new Intent(this, ReportActivity.class);
            startActivity(intent);
        });

        // Only this view is null-checked, so a layout without tvWsEventLog still opens; the other
        // click targets must be present.
        if (tvWsEventLog != null) {
            tvWsEventLog.setOnClickListener(v -> {
                Intent intent = new Intent(this, WsEventLogActivity.class);
                startActivity(intent);
            });
        }
    }

    /**
     * Fills the JPush line and the alias line, then runs the vendor checks. It assumes all push
     * TextViews were bound in onCreate.
     */
    private void loadPushInfo() {
        // 获取极光推送注册ID
        String registrationId = "";
        // registrationId starts as an empty string, so if the JPush call throws, the code falls
        // through to the not-registered text instead of crashing.
        try {
            registrationId = JPushInterface.getRegistrationID(this);
        } catch (Exception e) {
            Log.e("AboutActivity", "获取极光推送注册ID失败", e);
        }

        // The ID counts as registered only when it is non-null, non-empty and not the literal "0".
        // Display is cut to the first 20 characters: a 25-character ID shows characters 0 to 19, a
        // 12-character ID shows all 12, and "..." is appended in both cases.
        String jpushStatus = (registrationId != null && !registrationId.isEmpty() && !"0".equals(registrationId))
                ? "已注册 (ID: " + registrationId.substring(0, Math.min(registrationId.length(), 20)) + "...)"
                : "未注册";
        tvJPushStatus.setText("极光推送（默认）：" + jpushStatus);

        // 获取推送别名
        String companyId = AppConfigPreferences.getCompanyId(this);
        String uid = UserPreferences.getUserId(this);
        // The alias is companyId followed directly by uid, with no separator; for example, company
        // "7" and user "42" give "742". If either value is null or empty, alias stays empty and
        // the not-set message is shown.
        String alias = "";
        if (companyId != null && !companyId.isEmpty() && uid != null && !uid.isEmpty()) {
            alias = companyId + uid;
        }
        if (alias.isEmpty()) {
            tvPushAlias.setText("推送别名：未设置（需要登录并配置企业ID和用户ID）");
        } else {
            tvPushAlias.setText("推送别名：" + alias);
        }

        // 显示各厂商推送状态（检测设备是否支持，实际消息通道最终以极光控制台为准）
        checkAllVendorPushStatus();
    }

    /**
     * 检查所有厂商推送状态
     */
    private void checkAllVendorPushStatus() {
        // The manufacturer is lowercased once so every check can match with plain contains().
        // Because contains() is used, a check also matches when the name merely includes the
        // token. The checks are independent, and their order only decides which line is written
        // first.
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
        PackageManager pm = getPackageManager();

        checkHuaweiPushStatus(manufacturer, pm);
        checkHonorPushStatus(manufacturer, pm);
        checkOppoPushStatus(manufacturer, pm);
        checkVivoPushStatus(manufacturer, pm);
        checkXiaomiPushStatus(manufacturer, pm);
        checkSamsungPushStatus(manufacturer, pm);
        checkMeizuPushStatus(manufacturer, pm);
    }

    /**
     * Every vendor check follows this shape. The manufacturer test decides first, and the package
     * result only matters on a matching device, though the package lookup runs regardless. On a
     * non-matching phone, the text is the not-this-device label even when the package is
     * installed.
     */
    private void checkHuaweiPushStatus(String manufacturer, PackageManager pm) {
        try {
            boolean isHuawei = manufacturer.contains("huawei");
            boolean hmsInstalled = checkPackageInstalled(pm, "com.huawei.hms");
            String status = !isHuawei ? "非华为设备" :
                           (!hmsInstalled ? "未安装HMS Core" : "已就绪");
            tvHuaweiPushStatus.setText("华为推送：" + status);
        } catch (Exception e) {
            Log.e("AboutActivity", "检查华为推送状态失败", e);
            tvHuaweiPushStatus.setText("华为推送：检查失败");
        }
    }

    private void checkHonorPushStatus(String manufacturer, PackageManager pm) {
        try {
            boolean isHonor = manufacturer.contains("honor");
            // Either of the two packages counts as installed, so the second lookup runs only when
            // the first is absent.
            boolean honorHmsInstalled = checkPackageInstalled(pm, "com.hihonor.hms") ||
                                       checkPackageInstalled(pm, "com.hihonor.push");
            String status = !isHonor ? "非荣耀设备" :
                           (!honorHmsInstalled ? "未安装HMS Core" : "已就绪");
            tvHonorPushStatus.setText("荣耀推送：" + status);
        } catch (Exception e) {
            Log.e("AboutActivity", "检查荣耀推送状态失败", e);
            tvHonorPushStatus.setText("荣耀推送：检查失败");
        }
    }

    private void checkOppoPushStatus(String manufacturer, PackageManager pm) {
        try {
            // Three manufacturer tokens share this one check and this one status line.
            boolean isOppo = manufacturer.contains("oppo") || manufacturer.contains("oneplus") || manufacturer.contains("realme");
            boolean oppoPushInstalled = checkPackageInstalled(pm, "com.coloros.push") ||
                                       checkPackageInstalled(pm, "com.heytap.push");
            String status = !isOppo ? "非OPPO设备" :
                           (!oppoPushInstalled ? "未安装推送服务" : "已就绪");
            tvOppoPushStatus.setText("OPPO推送：" + status);
        } catch (Exception e) {
            Log.e("AboutActivity", "检查OPPO推送状态失败", e);
            tvOppoPushStatus.setText("OPPO推送：检查失败");
        }
    }

    /**
     * 检查VIVO推送状态 - 仅检查系统推送服务是否存在
     * 注意：这不能保证极光支持vivo厂商通道，实际通道以极光控制台配置为准
     */
    private void checkVivoPushStatus(String manufacturer, PackageManager pm) {
        try {
            boolean isVivo = manufacturer.contains("vivo");
            // 检测vivo系统推送服务是否存在
            boolean vivoPushInstalled = checkPackageInstalled(pm, "com.vivo.pushservice") ||
                                       checkPackageInstalled(pm, "com.vivo.notification");
            // Unlike the other checks, this one has no plain ready state. Both outcomes only
            // report whether a system push package was found.
            String status = !isVivo ? "非VIVO设备" :
                           (!vivoPushInstalled ? "未检测到vivo系统推送服务（可能无法走厂商通道）" :
                            "已检测到vivo系统推送服务（通道是否生效以极光控制台为准）");
            tvVivoPushStatus.setText("VIVO推送：" + status);
        } catch (Exception e) {
            Log.e("AboutActivity", "检查VIVO推送状态失败", e);
            tvVivoPushStatus.setText("VIVO推送：检查失败");
        }
    }

    private void checkXiaomiPushStatus(String manufacturer, PackageManager pm) {
        try {
            // Two manufacturer tokens map to this check.
            boolean isXiaomi = manufacturer.contains("xiaomi") || manufacturer.contains("redmi");
            boolean xiaomiPushInstalled = checkPackageInstalled(pm, "com.xiaomi.mipush");
            String status = !isXiaomi ? "非小米设备" :
                           (!xiaomiPushInstalled ? "未安装推送服务" : "已就绪");
            tvXiaomiPushStatus.setText("小米推送：" + status);
        } catch (Exception e) {
            Log.e("AboutActivity", "检查小米推送状态失败", e);
            tvXiaomiPushStatus.setText("小米推送：检查失败");
        }
    }

    private void checkSamsungPushStatus(String manufacturer, PackageManager pm) {
        try {
            boolean isSamsung = manufacturer.contains("samsung");
            // As in the other two-package checks, finding either package is enough for the ready
            // text.
            boolean samsungPushInstalled = checkPackageInstalled(pm, "com.sec.android.provider.badge") ||
                                         checkPackageInstalled(pm, "com.samsung.android.sdk.push");
            String status = !isSamsung ? "非三星设备" :
                           (!samsungPushInstalled ? "未安装推送服务" : "已就绪");
            tvSamsungPushStatus.setText("三星推送：" + status);
        } catch (Exception e) {
            Log.e("AboutActivity", "检查三星推送状态失败", e);
            tvSamsungPushStatus.setText("三星推送：检查失败");
        }
    }

    private void checkMeizuPushStatus(String manufacturer, PackageManager pm) {
        try {
            boolean isMeizu = manufacturer.contains("meizu");
            boolean meizuPushInstalled = checkPackageInstalled(pm, "com.meizu.cloud.push");
            String status = !isMeizu ? "非魅族设备" :
                           (!meizuPushInstalled ? "未安装推送服务" : "已就绪");
            tvMeizuPushStatus.setText("魅族推送：" + status);
        } catch (Exception e) {
            Log.e("AboutActivity", "检查魅族推送状态失败", e);
            tvMeizuPushStatus.setText("魅族推送：检查失败");
        }
    }

    /**
     * A package counts as installed when getPackageInfo returns without NameNotFoundException; the
     * activity list requested by GET_ACTIVITIES is ignored. Other exceptions propagate to the
     * caller's catch, which shows the check-failed text. On Android 11 and later, a package hidden
     * by package-visibility rules also throws NameNotFoundException, so it reads as not installed.
     */
    private boolean checkPackageInstalled(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home item closes the screen just like the toolbar navigation click.
        // Every other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
