/*
 * Hosts three fragments under a bottom navigation bar and switches between them by hiding and
 * showing them rather than replacing them. Once the privacy agreement callback runs, it binds
 * SCMService. On connection it registers itself as the service callback, initializes the service,
 * and may offer the all-files permission prompt once. Node events from the service are forwarded
 * to HomeFragment. teardownService undoes the binding and the callback registration.
 */
package com.seldanix.databifrost.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.seldanix.databifrost.PreferenceHelper;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.common.Utils;
import com.seldanix.databifrost.model.Node;
import com.seldanix.databifrost.service.ForegroundService;
import com.seldanix.databifrost.service.SCMService;

import java.util.Objects;

public class MainActivity extends BaseActivity implements SCMService.CallBack {
    private final String CURRENT_FRAGMENT_TAG = "CurrentFragmentTag";
    private final String TAG = MainActivity.class.getSimpleName();
    private HomeFragment homeFragment;
    private SCMService scmService = null;
    /**
     * Tag of the fragment that is visible now. It starts as home because the first transaction
     * leaves only home shown. It is saved in onSaveInstanceState and restored in onCreate.
     */
    private String currentFragmentTag = HomeFragment.TAG;

    private final ServiceConnection scmConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast assumes the binder is a ForegroundService.LocalBinder whose service is an
            // SCMService.
            final ForegroundService.LocalBinder binder = (ForegroundService.LocalBinder) iBinder;
            scmService = (SCMService) binder.getService();
            // The callback is registered before initialize, so any node events that initialize
            // raises already reach this activity.
            scmService.addCallBack(MainActivity.this);
            scmService.initialize();

            // The preference flag is set before the dialog is shown, so the prompt is offered at
            // most once across launches, even if the user dismisses it. Below Android R the flag
            // is still set, but no dialog appears.
            if (!PreferenceHelper.getInstance().getPermissionFlag() && !Utils.checkAllFilesAccessPermission()) {
                PreferenceHelper.getInstance().setPermissionFlag(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Utils.showPermissionRequestDialog(MainActivity.this,
                            getString(R.string.permission_request_title),
                            getString(R.string.all_file_permission_request_message_main),
                            (dialog, which) -> Utils.requestAllFilesAccessPermission(MainActivity.this),
                            null);
                }
            }
            Log.d(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            teardownService();
            Log.d(TAG, "onServiceDisconnected");
        }
    };
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CURRENT_FRAGMENT_TAG, currentFragmentTag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.isPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        setContentView(R.layout.activity_main);
        if (Utils.isTablet()) {
            setMaxWidthAsScreenWidth(R.id.main_activity_layout);
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Fragments are created only on first launch. After recreation the FragmentManager
        // restores them, so adding new instances would stack duplicates in the container.
        if (null == savedInstanceState) {
            homeFragment = new HomeFragment();
            FileFragment fileFragment = new FileFragment();
            SettingsFragment settingsFragment = new SettingsFragment();
            // All three share one container. File and settings start hidden, so switching tabs
            // only toggles visibility and each fragment keeps its state.
            fragmentManager.beginTransaction()
                    .add(R.id.main_container_view, homeFragment, HomeFragment.TAG)
                    .add(R.id.main_container_view, fileFragment, FileFragment.TAG)
                    .hide(fileFragment)
                    .add(R.id.main_container_view, settingsFragment, SettingsFragment.TAG)
                    .hide(settingsFragment)
                    .commit();
        } else {
            // Uses the restored instance, so node callbacks reach the fragment that is actually
            // attached.
            homeFragment = (HomeFragment) fragmentManager.findFragmentByTag(HomeFragment.TAG);
        }

        BottomNavigationView bottomNavigationView = findViewById(R.id.main_nav_view);
        bottomNavigationView.setOnItemSelectedListener(item -> {
            String tag;
            if (item.getItemId() == R.id.navigation_setting) {
                tag = SettingsFragment.TAG;
            } else if (item.getItemId() == R.id.navigation_file) {
                tag = FileFragment.TAG;
            } else {
                tag = HomeFragment.TAG;
            }
            transactionFragment(tag);
            return true;
        });

        // After recreation currentFragmentTag starts again as the home tag, so this call brings
        // the field back in line with the saved tab. If the saved tab is home, it returns at once.
        if (null != savedInstanceState) {
            final String tag = savedInstanceState.getString(CURRENT_FRAGMENT_TAG);
            if (!Utils.isNullOrEmpty(tag)) {
                transactionFragment(tag);
            }
        }

        // The service is bound only after the privacy agreement callback runs. BIND_AUTO_CREATE
        // creates the service if it is not already running.
        requestPrivacyAgreement(() -> bindService(new Intent(this, SCMService.class), scmConnection, Context.BIND_AUTO_CREATE));
        Log.d(TAG, "onCreate");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        teardownService();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Closes any open menu sheet when the activity pauses. The cast assumes that whatever
        // fragment holds this tag is a MenuDialogFragment.
        MenuDialogFragment menuDialogFragment = (MenuDialogFragment) fragmentManager.findFragmentByTag(MenuDialogFragment.TAG);
        if (null != menuDialogFragment) {
            menuDialogFragment.dismiss();
        }
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onNodeFound(Node node) {
        homeFragment.onNodeFound(node);
    }

    @Override
    public void onNodeLost(Node node) {
        homeFragment.onNodeLost(node);
    }

    @Override
    public void onNodeUpdate(String id) {
        homeFragment.onNodeUpdate(id);
    }

    /**
     * The null guard lets both onServiceDisconnected and onDestroy call this method: the first
     * call unbinds and clears scmService, and any later call returns early.
     */
    private void teardownService() {
        if (null == scmService) {
            return;
        }

        unbindService(scmConnection);
        scmService.removeCallBack(this);
        scmService = null;
    }

    private void transactionFragment(final @NonNull String tag) {
        // Reselecting the visible tab does nothing.
        if (Objects.equals(tag, currentFragmentTag)) {
            return;
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment curFragment = fragmentManager.findFragmentByTag(currentFragmentTag);
        final Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // Hides the current fragment and shows the target in one transaction, then records the new
        // tag.
        fragmentManager.beginTransaction()
                .hide(curFragment)
                .show(fragment)
                .commit();
        currentFragmentTag = tag;
    }
}
