/*
 * Application entry point that opens the skin database, configures the download library and
 * watches activity lifecycles to drive a power-off countdown for two screens. Resuming any
 * activity cancels the countdown. Resuming the photo or analysis screen also records its class
 * name and sends a light-on event. When one of those screens stops while it is still the last one
 * recorded as resumed, a 300-second timer starts. That timer sends a light-off event once, about
 * ten seconds in, and a power-off event when it runs out. The cached names and the timer field are
 * shared between the lifecycle callbacks and the timer's tick.
 */
package com.talleto.skin.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talleto.skin.biz.download.CustomSqliteActor;
import com.talleto.skin.entity.LightStateEvent;
import com.talleto.skin.entity.PowerOffEvent;
import com.talleto.skin.ui.AnalyseActivity;
import com.talleto.skin.ui.PhotoActivity;
import com.talleto.skin.utils.EventsUtils;
import com.pelbero.kernel.base.BaseApplication;
import com.pelbero.kernel.goballog.GobalLogger;
import com.pelbero.kernel.utils.CheckNotNull;
import com.pelbero.kernel.utils.DirectoryPath;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import zlc.season.rxdownload3.core.DownloadConfig;
import zlc.season.rxdownload3.http.OkHttpClientFactory;

public class SkinApplication extends BaseApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * 当前顶端页面停止时，在这里缓存一下
     */
    public String cacheStopCurrentActivity;
    /**
     * 当前显示的页面在这里缓存一下
     */
    public String cacheResumeCurrentActivity;
    /**
     * Makes each countdown send the light-off event at most once; it is cleared whenever a new
     * countdown starts.
     */
    public volatile boolean isSend;
    /**
     * 下电倒计时
     */
    public int countDownTime = 300;
    /**
     * Only one timer is held: starting a new one cancels the one stored here, and stopping sets
     * this field back to null.
     */
    public CountDownTimer countDownTimer;

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Any resumed activity, not only the two tracked screens, cancels a pending power-off
        // countdown.
        stopPowerOffCountDownTimer();
        if (activity instanceof PhotoActivity || activity instanceof AnalyseActivity) {
            // Stores the full class name, which onActivityStopped compares with equals and the
            // timer tick checks with contains.
            cacheResumeCurrentActivity = activity.getClass().getName();
            EventsUtils.sendNormalEvent(new LightStateEvent(true, cacheResumeCurrentActivity));
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    /**
     * Only these two screens start the countdown, and only when the other one has not already
     * resumed in its place. Other activities stopping leave the timer as it is.
     */
    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        if (activity instanceof PhotoActivity || activity instanceof AnalyseActivity) {
            cacheStopCurrentActivity = activity.getClass().getName();
            // Example: leaving the photo screen for another app makes both names equal, so the
            // timer starts. Moving from the photo screen to the analysis screen resumes the
            // analysis screen before the photo screen stops, so the names differ and no timer
            // starts.
            if (cacheStopCurrentActivity.equals(cacheResumeCurrentActivity)) {
                startPowerOffCountDownTimer();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }


    @Override
    public void onCreate() {
        super.onCreate();
        // On first use obtain() builds the holder, whose constructor already opens the database.
        // The following init() closes that handle and opens another, so the session in use
        // afterward comes from this second call.
        GreeDaoContext.obtain().init();
        registerActivityLifecycleCallbacks(this);

        DownloadConfig.Builder builder = DownloadConfig.Builder.Companion.create(this)
                .enableDb(true)//是否开启DB，如果关闭，则不能实现断点续传
                .setDebug(true)//测试模式
                .setMaxMission(1)//最大同时下载数量
                .setMaxRange(1)//每个下载任务开启的连接数量
                .setDefaultPath(DirectoryPath.getDefaultAlbumPath())
                .setDbActor(new CustomSqliteActor(this))//自定义DbActor
                .enableNotification(false)//是否开启通知
                .setOkHttpClientFacotry(createOkHttpClientFactory())//设置OkHttpClient.Factory
                .useHeadMethod(false);//用head方法获取真实文件名，需要后台服务器支持head方式请求，否则文件名可能有问题
        // Installs the builder into the library's global config; the custom DbActor gets this
        // application as its context.
        DownloadConfig.INSTANCE.init(builder);
    }

    private OkHttpClientFactory createOkHttpClientFactory() {
        return new OkHttpClientFactory() {
            @NotNull
            @Override
            public OkHttpClient build() {
                return new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS)
                        .writeTimeout(15, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true) //设置出现错误进行重新连接。
                        .addNetworkInterceptor(new Interceptor() {
                            @NonNull
                            @Override
                            public Response intercept(@NonNull Chain chain) throws IOException {
                                Request request = chain.request();
                                // Adds "Connection: close" to every outgoing request, asking the
                                // server to close the connection after the response instead of
                                // keeping it open for reuse. As a network interceptor it runs for
                                // each attempt on the wire, including retries.
                                request = request.newBuilder()
                                        .addHeader("Connection", "close")
                                        .build();
                                return chain.proceed(request);
                            }
                        })
                        .build();
            }
        };
    }

    private synchronized void startPowerOffCountDownTimer() {
        stopPowerOffCountDownTimer();
        isSend = false;
        // countDownTime is in seconds: 300 * 1000 gives a 300000 ms timer that ticks every 1000
        // ms.
        countDownTimer = new CountDownTimer(countDownTime * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // If the photo screen is recorded as resumed and differs from the last stopped
                // screen, the countdown is dropped and the light is turned back on instead.
                if (!TextUtils.isEmpty(cacheResumeCurrentActivity) && cacheResumeCurrentActivity.contains("PhotoActivity") && !cacheResumeCurrentActivity.equals(cacheStopCurrentActivity)) {
                    stopPowerOffCountDownTimer();
                    EventsUtils.sendNormalEvent(new LightStateEvent(true, cacheResumeCurrentActivity));
                    return;
                }
                // With 300000 ms in total, the remaining time first drops to 290954 or below on
                // the tick about ten seconds after start. That tick sends the light-off event.
                if (millisUntilFinished <= 290954 && !isSend) {
                    isSend = true;
                    EventsUtils.sendNormalEvent(new LightStateEvent(false, null));
                }

            }

            @Override
            public void onFinish() {
                // Reached only if no resume and no tick check cancelled the timer first.
                GobalLogger.M_GOBAL_LOGGER.logMessage("onFinish");
                EventsUtils.sendNormalEvent(new PowerOffEvent());
            }
        };
        countDownTimer.start();
    }

    private void stopPowerOffCountDownTimer() {
        // Cancelling and nulling the field makes a repeated call do nothing, so
        // startPowerOffCountDownTimer can call this first without checking.
        if (!CheckNotNull.isNull(countDownTimer)) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
