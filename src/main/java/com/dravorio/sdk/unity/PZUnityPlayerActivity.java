package com.dravorio.sdk.unity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.notification.PZNotificationWrapper;
import com.unity3d.player.UnityPlayerActivity;

public class PZUnityPlayerActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PZNotificationWrapper.getInstance();// registered before onCreate so a notification's launch data is kept
        PZPlatform.getInstance().onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PZPlatform.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PZPlatform.getInstance().onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PZPlatform.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PZPlatform.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PZPlatform.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PZPlatform.getInstance().onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        PZPlatform.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PZPlatform.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PZPlatform.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PZPlatform.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PZPlatform.getInstance().onBackPressed();
    }
}
