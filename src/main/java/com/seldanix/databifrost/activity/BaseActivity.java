/*
 * Base screen that the app's activities extend for shared helpers. It caps a layout's width on
 * large screens, compares dotted version strings, gates work behind a privacy agreement dialog
 * with clickable links to local policy pages, and requests broad file access. Both permission
 * paths share the callback field: requestAllFilesAccessPermission stores it and launches either
 * the settings screen or the runtime permission prompt, and the launcher registered in onCreate
 * reports the outcome and clears the field. Subclasses must call super.onCreate before requesting
 * access, because the launchers are created there.
 */
package com.seldanix.databifrost.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.seldanix.databifrost.PreferenceHelper;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.common.Utils;

import java.io.File;
import java.nio.file.Paths;

public class BaseActivity extends AppCompatActivity {

    private static final String PRIVACY_DIR = "privacy";
    /**
     * Holds the callback of the pending request. A second request made before the first result
     * arrives replaces it. It is reset to null after one delivery, so each result reaches a
     * callback at most once.
     */
    OnAllFilesPermissionCallback callback = null;
    private ActivityResultLauncher<Intent> manageAllFilesLauncher;
    private ActivityResultLauncher<String[]> storagePermsLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity result launchers must be registered before the activity is started, so both are
        // created in onCreate rather than on demand.
        manageAllFilesLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (result) -> {
                    if (callback != null) {
                        // The verdict comes from re-checking access through Utils, not from the
                        // activity result.
                        if (Utils.checkAllFilesAccessPermission()) {
                            callback.onPermissionGranted();
                        } else {
                            callback.onPermissionDenied();
                        }
                        callback = null;
                    }
                }
        );
        storagePermsLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                (result) -> {
                    if (callback != null) {
                        // As above, Utils.checkAllFilesAccessPermission decides the outcome, and
                        // the per-permission result map is not read.
                        if (Utils.checkAllFilesAccessPermission()) {
                            callback.onPermissionGranted();
                        } else {
                            callback.onPermissionDenied();
                        }
                        callback = null;
                    }
                }
        );
    }

    public void setMaxWidthAsScreenWidth(int id) {
        // 将布局最大宽度限制为屏幕较短的一边
        ConstraintLayout constraintLayout = findViewById(id);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Using the shorter side gives the same cap in both orientations; for example, a 2560x1600
        // display gives 1600 px. The id must name a ConstraintLayout in the current content view,
        // or findViewById returns null and setMaxWidth fails.
        int screenWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

        constraintLayout.setMaxWidth(screenWidth);
    }

    /**
     * 判断版本号是否过低，无法解析的段按 0 处理
     * @param versionA 当前版本号
     * @param versionB 较老的版本号
     * @return true版本号较小, false版本号较大或相等
     */
    public boolean isVersionLess(String versionA, String versionB) {
        // split takes a regular expression, so the dot is escaped. A string with no dots yields a
        // single part.
        String[] partsA = versionA.split("\\.");
        String[] partsB = versionB.split("\\.");

        // The shorter version is padded with zeros. Comparing 1.2 with 1.2.0 reaches index 2 as 0
        // against 0, ends equal, and returns false.
        int maxLength = Math.max(partsA.length, partsB.length);

        for (int i = 0; i < maxLength; i++) {
            int numA = 0;
            if (i < partsA.length) {
                try {
                    numA = Integer.parseInt(partsA[i]);
                } catch (NumberFormatException e) {
                    numA = 0;
                }
            }
            int numB = 0;
            if (i < partsB.length) {
                try {
                    numB = Integer.parseInt(partsB[i]);
                } catch (NumberFormatException e) {
                    numB = 0;
                }
            }

            // The first differing segment decides, and it is compared as a number, not as text.
            // For example, 1.2.10 against 1.2.9 compares 10 with 9 and returns false, while a
            // plain string comparison would rank 1.2.10 lower.
            if (numA < numB) {
                return true;
            } else if (numA > numB) {
                return false;
            }
        }
        return false;
    }

    public interface OnPrivacyDialogCallback {
        void onAgreed();
    }

    protected void requestPrivacyAgreement(OnPrivacyDialogCallback callback) {
        String flag = PreferenceHelper.getInstance().getPrivacyFlag();
        // 已在 1.2.9 及以上版本同意过隐私协议则无需再次确认
        if(!flag.isEmpty() && !isVersionLess(flag, "1.2.9")){
            callback.onAgreed();
            return;
        }

        View privacyDialog = getLayoutInflater().inflate(R.layout.dialog_privacy, null);

        // Not cancelable, so back or an outside tap cannot dismiss it, and the two buttons are the
        // only way out.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(privacyDialog)
                .setCancelable(false)
                .create();

        TextView instruction = privacyDialog.findViewById(R.id.instruction);

        String terms_of_use = getString(R.string.terms_of_use);
        String privacy_policy = getString(R.string.privacy_policy);
        SpannableString spannableString = getSpannableString(getString(R.string.privacy_dialog_instruction, terms_of_use, privacy_policy), terms_of_use, privacy_policy);
        instruction.setText(spannableString);
        // LinkMovementMethod is needed for the ClickableSpans to receive taps. A highlight color
        // of 0 keeps the tapped text from being tinted.
        instruction.setMovementMethod(LinkMovementMethod.getInstance());
        instruction.setHighlightColor(0);

        Button agreeButton = privacyDialog.findViewById(R.id.agree);
        Button disagreeButton = privacyDialog.findViewById(R.id.decline);

        // 设置按钮点击事件
        agreeButton.setOnClickListener(v -> {
            dialog.dismiss();
            // 用户点击同意按钮时，以当前版本号记录已同意隐私协议
            try {
                PackageManager manager = getPackageManager();
                String packageName = getPackageName();
                PackageInfo info = manager.getPackageInfo(packageName, 0);
                String versionName = info.versionName;
                // A null versionName or a failed lookup stores 1.0.0. That is below 1.2.9, so the
                // dialog appears again at the next check.
                PreferenceHelper.getInstance().setPrivacyFlag(versionName == null ? "1.0.0" : versionName);
            } catch (PackageManager.NameNotFoundException ignored) {
                PreferenceHelper.getInstance().setPrivacyFlag("1.0.0");
            }
            // The callback runs only after the user agrees. Declining never calls it.
            callback.onAgreed();
        });

        disagreeButton.setOnClickListener(v -> {
            dialog.dismiss();
            finishAffinity(); // 关闭所有Activity关联的任务会话等
            finishAndRemoveTask(); // 从最近任务列表中彻底移除
            // 延迟一小段时间（如200ms），确保 finish()/finishAffinity() 完全生效
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                android.os.Process.killProcess(android.os.Process.myPid());
            }, 200);
        });

        dialog.show();
    }

    private SpannableString getSpannableString(String instruction, String terms_of_use, String privacy_policy) {
        // 创建 SpannableString 对象
        SpannableString spannableString = new SpannableString(instruction);

        // “使用条款”
        int startIndex = instruction.indexOf(terms_of_use);
        // Only the first occurrence of each label gets a span. Both labels must appear in the
        // formatted instruction, because a missing one makes indexOf return -1 and setSpan throw.
        int endIndex = startIndex + terms_of_use.length();

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                openTermsOfUse();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(BaseActivity.this, R.color.blue_500));
                ds.setUnderlineText(false); // 取消下划线
            }
        }, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // “隐私政策”
        startIndex = instruction.indexOf(privacy_policy);
        endIndex = startIndex + privacy_policy.length();

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                openPrivacyPolicy();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(BaseActivity.this, R.color.blue_500));
                ds.setUnderlineText(false); // 取消下划线
            }
        }, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    protected void openPrivacyPolicy() {
        // The policy pages live under files/privacy. When this HTML file is absent, the whole
        // privacy asset folder is copied there before the viewer opens.
        String dir = Paths.get(getFilesDir().getAbsolutePath(), PRIVACY_DIR).toString();
        File file = new File(Paths.get(dir, "Privacy.html").toString());
        String html = file.getAbsolutePath();
        if (!file.exists()) {
            Utils.copyFilesFromAssets(PRIVACY_DIR, dir);
        }

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", getString(R.string.privacy_policy));
        intent.putExtra("url", "https://www.vendor.example/privacy/");
        // WebViewActivity receives both a remote url and this local file path, and it decides
        // which one to load.
        intent.putExtra("local", html);
        startActivity(intent);

    }

    protected void openTermsOfUse() {
        String dir = Paths.get(getFilesDir().getAbsolutePath(), PRIVACY_DIR).toString();
        File file = new File(Paths.get(dir, "Agreement.html").toString());
        String html = file.getAbsolutePath();
        if (!file.exists()) {
            Utils.copyFilesFromAssets(PRIVACY_DIR, dir);
        }

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", getString(R.string.terms_of_use));
        intent.putExtra("url", "https://www.vendor.example/agreement/");
        intent.putExtra("local", html);
        startActivity(intent);
    }

    public interface OnAllFilesPermissionCallback {
        void onPermissionGranted();

        void onPermissionDenied();
    }


    public void requestAllFilesAccessPermission(OnAllFilesPermissionCallback callback) {
        this.callback = callback; // 暂存起来，在权限结果回调里使用
        // From API 30 on, broad storage access goes through this package's All files access
        // settings page. Older versions request the READ and WRITE runtime permissions instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 跳转到特殊权限页面
            Intent intent = new Intent();
            Uri uri = Uri.parse("package:" + getPackageName());
            intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(uri);
            manageAllFilesLauncher.launch(intent);
        } else {
            // 兼容旧版本
            storagePermsLauncher.launch(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            });
        }
    }
}
