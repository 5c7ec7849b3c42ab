/*
 * Records which of the two storage permissions are still not granted, then asks the user for just
 * those. checkAllPermission must run before getAllPermission, because the request reads the list
 * that the check fills.
 */
package com.jalsaro.cordova.plugin.updateapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * android 10及以下版本的存储权限：检查缺少哪些权限，并向用户申请。
 */
public class PermissionManager {
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int REQUEST_CODE = 999;

    private final Activity mActivity;
    private final List<String> mLacking = new ArrayList<>();

    private PermissionManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * Each call builds a fresh instance, so the lacking list is never shared between callers; the
     * context must be an Activity or the cast throws ClassCastException.
     */
    public static PermissionManager getInstance(Context context) {
        return new PermissionManager((Activity) context);
    }

    // 找出缺少的权限
    public void checkAllPermission() {
        // Clearing first keeps a repeated check from adding the same permission twice.
        mLacking.clear();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                mLacking.add(permission);
            }
        }
    }

    // 申请缺少的权限，不缺少时什么都不申请
    public void getAllPermission() {
        if (!mLacking.isEmpty()) {
            ActivityCompat.requestPermissions(mActivity, mLacking.toArray(new String[0]), REQUEST_CODE);
        }
    }
}
