/*
 * Screen that drives a camera device through PhotoPresenter. initData attaches the presenter and
 * opens the command channel off the main thread. Once the renderer's Surface is ready,
 * connectSurface sets up the H264Play decoder and requests video on a worker thread. Photos arrive
 * either as a content Uri or, after a freeze, as a FrameEvent, and both are shown in coverPhotoIv
 * until dismissCoverPhoto hides it. EventBus handlers run on the main thread; power and lamp
 * requests go on to the presenter through ThreadUtils. onDestroy stops the channel, video, codec
 * and renderer in the background.
 */
package com.talleto.skin.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.talleto.skin.R;
import com.talleto.skin.contract.IPhotoPageContract;
import com.talleto.skin.entity.FrameEvent;
import com.talleto.skin.entity.LightStateEvent;
import com.talleto.skin.entity.PowerOffEvent;
import com.talleto.skin.ui.presenter.PhotoPresenter;
import com.talleto.skin.utils.CameraConstances;
import com.talleto.skin.utils.DialogManager;
import com.talleto.skin.utils.EventsUtils;
import com.talleto.skin.widget.CornerLiveView;
import com.talleto.skin.widget.DefaultLoadingDialog;
import com.talleto.skin.widget.LiveViewRenderer;
import com.talleto.skin.widget.RoundPhotoView;
import com.quavavex.ipcplay.H264Play;
import com.jaeger.library.StatusBarUtil;
import com.welmerio.mvpframework.factory.CreatePresenter;
import com.welmerio.mvpframework.view.AbstractMvpAppCompatActivity;
import com.pelbero.kernel.utils.CheckNotNull;
import com.pelbero.kernel.utils.ThreadUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.IOException;
import java.io.InputStream;

/**
 * 拍照页：连接设备的指令通道和实时画面，显示拍到的照片，可以重拍和进入分析页。
 * 访问设备的调用都不在主线程执行。
 */
@CreatePresenter(PhotoPresenter.class)
public class PhotoActivity extends AbstractMvpAppCompatActivity<IPhotoPageContract.View, PhotoPresenter> implements IPhotoPageContract.View {

    /**
     * Matched in onActivityResult, where an OK result loads the presenter's photo file with
     * WHOLE_SNAP.
     */
    public static final int TAKE_PHOTO_REQUEST_CODE = 30;
    public static final int ANALYSE_REQUEST_CODE = 40;
    /**
     * A custom result code rather than RESULT_OK; only this value from AnalyseActivity hides the
     * cover photo.
     */
    public static final int ANALYSE_RESULT_CODE = 20000;
    /**
     * Frame rate handed to the decoder setup in connectSurface.
     */
    public static final int FRAME_RATE = 25;

    public CornerLiveView cornerLiveView;
    public RoundPhotoView coverPhotoIv;
    public TextView backTv;
    public Button snapAgainBtn;
    public Button analyseBtn;
    public LiveViewRenderer liveViewRenderer;
    /**
     * Created lazily by showSnapLoadingDialog and reused afterwards; it stays null until the first
     * show.
     */
    public DefaultLoadingDialog snapLoadingDialog;

    @Override
    public void setWindowParam() {
        // Alpha 0 makes the status bar fully transparent.
        StatusBarUtil.setTranslucent(this, 0);
        // Keeps the screen on while this window is visible, so the live view is not interrupted by
        // the screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public int contentLayoutId() {
        return R.layout.activity_photo_page;
    }

    @Override
    public void initView() {
        cornerLiveView = findViewById(R.id.live_view);
        coverPhotoIv = findViewById(R.id.cover_photo_iv);
        backTv = findViewById(R.id.photo_back_tv);
        snapAgainBtn = findViewById(R.id.snap_again_btn);
        analyseBtn = findViewById(R.id.analyse_btn);
        // 解码器输出到渲染器的纹理，纹理准备好后再连接实时画面
        liveViewRenderer = new LiveViewRenderer(cornerLiveView, new LiveViewRenderer.SurfaceReadyListener() {
            @Override
            public void onSurfaceReady(Surface surface) {
                connectSurface(getMvpPresenter().getH264Play(), 0);
            }
        });
        // Requests an OpenGL ES 2.0 context; GLSurfaceView requires this before setRenderer.
        cornerLiveView.setEGLContextClientVersion(2);
        cornerLiveView.setRenderer(liveViewRenderer);
        // The view redraws only when a render is requested, not continuously.
        cornerLiveView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        showSurfaceView();
    }

    @Override
    public void initData() {
        final PhotoPresenter presenter = getMvpPresenter();
        // The presenter is attached and EventBus is registered before the command channel is
        // opened below.
        presenter.attach(this);
        EventsUtils.registerEvent(this);
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                presenter.startCmdData(CameraConstances.strIp, CameraConstances.defaultPort,
                        CameraConstances.strUserName, CameraConstances.strPassword, presenter);
            }
        });
    }

    @Override
    public void eventLinster() {
        backTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        snapAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMvpPresenter().snapAgainPhoto();
            }
        });
        analyseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code lets onActivityResult recognise the return from the analyse
                // screen.
                startActivityForResult(new Intent(PhotoActivity.this, AnalyseActivity.class), ANALYSE_REQUEST_CODE);
            }
        });
    }

    @Override
    public void saveInstanceState(Bundle outState) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            final PhotoPresenter presenter = getMvpPresenter();
            presenter.queryUri(presenter.getTakePhotoFile(), CameraConstances.WHOLE_SNAP, true);
        } else if (requestCode == ANALYSE_REQUEST_CODE && resultCode == ANALYSE_RESULT_CODE) {
            // 从分析页回来，回到实时画面
            dismissCoverPhoto();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // GLSurfaceView has to be told about pause and resume so its render thread stops and
        // restarts with the activity.
        cornerLiveView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        cornerLiveView.onPause();
    }

    @Override
    public void onDestroy() {
        // Captured as final so the background teardown can use the presenter after this method
        // returns.
        final PhotoPresenter presenter = getMvpPresenter();
        // EventBus is unregistered and the presenter detached before device teardown starts, so no
        // further events reach this activity.
        EventsUtils.unRegisterEvent(this);
        presenter.detch();
        // Dismisses the loading dialog so it does not outlive the window.
        hideSnapLoadingDialog();
        // The teardown runs on a worker thread and may still be running after onDestroy returns.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                presenter.stopCmdData();
                // 实时画面只在解码器连接之后才会打开
                if (presenter.isPlayingVideo()) {
                    presenter.stopPlayVideo();
                    presenter.onReleaseMeidaCodec();
                }
                // The renderer is released last, after the channel and any video playback have
                // been stopped.
                liveViewRenderer.release();
            }
        });
        super.onDestroy();
    }

    @Override
    public boolean showSurfaceView() {
        cornerLiveView.setVisibility(View.VISIBLE);
        // getVisibility reports the view's own flag, not its parents', so this returns true right
        // after the call above.
        return cornerLiveView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void openWholePage() {
        getMvpPresenter().openCamera();
    }

    @Override
    public void dismissCoverPhoto() {
        coverPhotoIv.setVisibility(View.GONE);
    }

    @Override
    public void showPhtotUri(final Uri imageFilePath) {
        // runOnUiThread runs the task at once on the main thread or queues it from any other
        // thread, so callers may use this method from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 从内容提供者读出图片再显示
                try (InputStream in = getContentResolver().openInputStream(imageFilePath)) {
                    // decodeStream returns null for data it cannot decode, which leaves the view
                    // empty.
                    coverPhotoIv.setImageBitmap(BitmapFactory.decodeStream(in));
                } catch (IOException e) {
                    // A failed open clears the image, but the view is still made visible below.
                    coverPhotoIv.setImageDrawable(null);
                }
                coverPhotoIv.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void showSnapLoadingDialog() {
        // Built once with the wait-tip text; later calls reuse the same dialog.
        if (CheckNotNull.isNull(snapLoadingDialog)) {
            snapLoadingDialog = DialogManager.showDefaultLoadingDialog(this, R.style.default_ios,
                    R.string.burst_snap_wait_tip, false, 0, null);
        }
        snapLoadingDialog.show();
    }

    @Override
    public void hideSnapLoadingDialog() {
        if (!CheckNotNull.isNull(snapLoadingDialog)) {
            snapLoadingDialog.dismiss();
        }
    }

    /**
     * 解码器输出到渲染器纹理的Surface，然后打开实时画面
     */
    @Override
    public void connectSurface(H264Play player, int mediaType) {
        // The decoder is set up with the stream size and frame rate before the video stream is
        // requested.
        player.initPlayWidthSurface(liveViewRenderer.surface, CameraConstances.streamWidth,
                CameraConstances.streamHeight, FRAME_RATE);
        final PhotoPresenter presenter = getMvpPresenter();
        // The stream request runs on a worker thread, whichever thread called this method.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                presenter.startPlayVideo(CameraConstances.strIp, CameraConstances.defaultPort,
                        CameraConstances.defaultChannel, CameraConstances.strUserName,
                        CameraConstances.strPassword, CameraConstances.defaultStreamMode, presenter);
            }
        });
    }

    /**
     * 冻结屏幕上的画面，ignoreSnap为false时再按当前的灯光拍一张照片
     */
    @Override
    public void freezeFrameSnap(boolean ignoreSnap) {
        // The screen frame is frozen first, whether or not a snap follows.
        liveViewRenderer.requestFrame();
        if (!ignoreSnap) {
            final PhotoPresenter presenter = getMvpPresenter();
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    presenter.freezeSnap();
                }
            });
        }
    }

    public CornerLiveView getCornerLiveView() {
        return cornerLiveView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivePowerOffEvent(PowerOffEvent event) {
        final PhotoPresenter presenter = getMvpPresenter();
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                presenter.powerOff();
            }
        });
    }

    /**
     * 本页显示时开白灯，关灯事件时关灯，其它页面的开灯事件不动灯
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveLightStateEvent(LightStateEvent event) {
        // Another screen's "on" event leaves the lamp as it is.
        if (event.isState() && !getClass().getName().equals(event.getCurrentActivityName())) {
            return;
        }
        // Copied into a final local so the worker reads a plain boolean instead of the event
        // object.
        final boolean lightOn = event.isState();
        final PhotoPresenter presenter = getMvpPresenter();
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                if (lightOn) {
                    presenter.snap(CameraConstances.SWITCH_WHITE_LIGHT, "切换白灯", CameraConstances.strIp, true, false);
                } else {
                    presenter.snap(CameraConstances.CLOSE_LIGHT, "关灯", CameraConstances.strIp, true, false);
                }
            }
        });
    }

    /**
     * 冻结时读出的画面显示在实时画面上
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveFrameEvent(FrameEvent event) {
        // Frame data is read as packed ARGB ints, one per pixel, so 640x480 needs 307200 values; a
        // shorter array makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(event.getFrameData(), event.getWidth(), event.getHeight(), Bitmap.Config.ARGB_8888);
        coverPhotoIv.setImageBitmap(bitmap);
        // The frozen frame uses the same view as snapped photos, so dismissCoverPhoto hides it as
        // well.
        coverPhotoIv.setVisibility(View.VISIBLE);
    }
}
