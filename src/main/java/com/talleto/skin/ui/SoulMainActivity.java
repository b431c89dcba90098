/*
 * Landing screen that fills the SoulPlanetsView with SkinSoulEarthAdapter, opens ZxingActivity
 * from the scan button, and schedules UpdateUserInofJobService through JobScheduler. While it
 * exists it listens on EventBus for NewPushAppEvent and shows a confirm dialog. Confirming opens a
 * DownLoadAppProgressDialog for the received UpgradeBean.
 */
package com.talleto.skin.ui;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talleto.skin.R;
import com.talleto.skin.biz.adapter.SkinSoulEarthAdapter;
import com.talleto.skin.biz.job.UpdateUserInofJobService;
import com.talleto.skin.entity.NewPushAppEvent;
import com.talleto.skin.entity.UpgradeBean;
import com.talleto.skin.utils.DialogManager;
import com.talleto.skin.utils.EventsUtils;
import com.talleto.skin.widget.DefaultIosWidthSubContentDialog;
import com.talleto.skin.widget.DownLoadAppProgressDialog;
import com.jaeger.library.StatusBarUtil;
import com.welmerio.mvpframework.view.AbstractMvpAppCompatActivity;
import com.welmerio.mvpframework.view.BaseMvpView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import me.haowen.soulplanet.view.SoulPlanetsView;

/**
 * 启动页：展示肤质星球，进入扫码登录，安排上传检测数据和检查新版本的任务，收到新版本时提示下载。
 */
public class SoulMainActivity extends AbstractMvpAppCompatActivity implements BaseMvpView {

    /**
     * Identifies this job to JobScheduler; scheduling again with the same id on a later launch
     * replaces the pending job instead of adding another.
     */
    public static final int UPDATE_USER_INFO_JOB_ID = 1;

    public SoulPlanetsView soulPlanetView;
    public Button scanLoginBtn;

    @Override
    public void setWindowParam() {
        StatusBarUtil.setTranslucent(this, 0);
    }

    @Override
    public int contentLayoutId() {
        return R.layout.activity_soul_main;
    }

    @Override
    public void initView() {
        soulPlanetView = findViewById(R.id.soul_planet_view);
        scanLoginBtn = findViewById(R.id.scan_login_btn);
    }

    @Override
    public void initData() {
        soulPlanetView.setAdapter(new SkinSoulEarthAdapter());
        // Registered here and unregistered in onDestroy, so upgrade prompts appear only while this
        // screen exists.
        EventsUtils.registerEvent(this);
        scheduleUpdateUserInfoJob();
    }

    @Override
    public void eventLinster() {
        scanLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SoulMainActivity.this, ZxingActivity.class));
            }
        });
    }

    @Override
    public void saveInstanceState(Bundle outState) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventsUtils.unRegisterEvent(this);
    }

    /**
     * 有网络时上传保存的检测数据并检查新版本
     */
    private void scheduleUpdateUserInfoJob() {
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The only constraint is any network connection, and no periodic option is set, so the job
        // runs once when a network is available.
        JobInfo jobInfo = new JobInfo.Builder(UPDATE_USER_INFO_JOB_ID, new ComponentName(this, UpdateUserInofJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        jobScheduler.schedule(jobInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveNewPushAppEvent(NewPushAppEvent event) {
        // Captured as final so the confirm callback can pass it to the download dialog later.
        final UpgradeBean upgradeBean = event.getUpgradeBean();
        // After the callback come two button label resources, a text built from new_app_version
        // with the new version name, and the upgrade description.
        DialogManager.showDefaultIosWidthSubContentDialog(this, R.style.default_ios, 0,
                new DefaultIosWidthSubContentDialog.ConfirmCallBack() {
                    @Override
                    public void confirm() {
                        // Each confirm builds a new dialog and hands it the captured upgrade data.
                        DownLoadAppProgressDialog downLoadAppProgressDialog = new DownLoadAppProgressDialog(SoulMainActivity.this, R.style.default_ios);
                        downLoadAppProgressDialog.setUpgradeBean(upgradeBean);
                        downLoadAppProgressDialog.show();
                    }

                    @Override
                    public void cancel() {

                    }
                }, R.string.cancel, R.string.confirm, getString(R.string.new_app_version, upgradeBean.getNewApkVersion()),
                0, upgradeBean.getUpgradeDescribe()).show();
    }
}
