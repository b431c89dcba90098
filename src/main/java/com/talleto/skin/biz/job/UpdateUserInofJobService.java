/*
 * Runs as a scheduled Android job that uploads one locally stored skin report and, while a shared
 * static flag is unset, checks a server for a newer app build. onStartJob stores the JobParameters
 * in a field, hands the upload to a ThreadUtils worker, fires the version request through OkHttp's
 * async enqueue, and then returns at once. Only the upload path ends the job, calling jobFinished
 * from whichever branch it reaches. The version check never calls jobFinished, so it neither holds
 * the job open nor asks for a retry. A report row is deleted only after the server confirms it.
 */
package com.talleto.skin.biz.job;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.talleto.skin.base.GreeDaoContext;
import com.talleto.skin.biz.api.ApiHttp;
import com.talleto.skin.entity.NewPushAppEvent;
import com.talleto.skin.entity.UpgradeBean;
import com.talleto.skin.entity.UserInfo;
import com.talleto.skin.entity.UserInfoDB;
import com.talleto.skin.greendao.UserInfoDBDao;
import com.talleto.skin.utils.CameraConstances;
import com.talleto.skin.utils.EventsUtils;
import com.talleto.skin.utils.SystemUtils;
import com.pelbero.kernel.goballog.GobalLogger;
import com.pelbero.kernel.store.shared.SPStoreManager;
import com.pelbero.kernel.utils.CheckNotNull;
import com.pelbero.kernel.utils.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@SuppressLint("Registered")
public class UpdateUserInofJobService extends JobService {
    
    /**
     * Kept so that callbacks on worker and OkHttp threads can pass it to jobFinished; it is
     * written in onStartJob before any of that work starts.
     */
    public JobParameters mJobParameters;

    /**
     * Returning true tells JobScheduler that the work goes on past this call, so the job stays
     * active until jobFinished runs.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        mJobParameters = jobParameters;
        updateUserInfo();
        // The flag is set before the request is sent, so later runs in the same process skip the
        // check whether or not this one succeeds, unless other code clears it.
        if (!CameraConstances.isCheckUpgrade) {
            CameraConstances.isCheckUpgrade = true;
            checkNewApkVersion();
        }
        return true;
    }

    /**
     * Returning false asks JobScheduler not to reschedule when the system stops the job early;
     * requests already enqueued are not cancelled here.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.e("gaga","onStopJob");
        return false;
    }

    /**
     * Fetches the upgrade descriptor with a Connection: close header and compares versions on
     * OkHttp's callback thread, not the caller's.
     */
    private void checkNewApkVersion() {
        OkHttpClient okHttpClient = ApiHttp.obtain().getOkHttpClient();
        okHttpClient.newCall(new Request.Builder()
                .url("https://files.example/app/apkUpgradeFile")
                .addHeader("Connection", "close")
                .build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        GobalLogger.M_GOBAL_LOGGER.logMessage("checkNewApkVersion onFailure = " + e.toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // Copies the body stream into memory 1024 bytes at a time until read
                        // returns -1, then decodes the whole array with the platform default
                        // charset before fastjson maps it to UpgradeBean.
                        try {
                            InputStream is = response.body().byteStream();
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            int read = 0;
                            byte[] buf = new byte[1024];
                            while ((read = is.read(buf)) != -1) {
                                baos.write(buf, 0, read);
                            }
                            is.close();
                            byte[] result = baos.toByteArray();
                            String newStr = new String(result);
                            UpgradeBean upgradeBean = JSON.parseObject(newStr, UpgradeBean.class);
                            PackageManager pm = getPackageManager();
                            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                            // A negative compareVersion result for the installed versionName
                            // against the server's newApkVersion posts a sticky NewPushAppEvent
                            // with the whole bean; any other result does nothing. A missing body,
                            // bad JSON or an unknown package falls into the catch and is only
                            // logged.
                            if (SystemUtils.compareVersion(pi.versionName, upgradeBean.getNewApkVersion()) < 0) {
                                EventsUtils.sendStickyEvent(new NewPushAppEvent(upgradeBean));
                            }
                        } catch (Exception e) {
                            GobalLogger.M_GOBAL_LOGGER.logMessage("checkNewApkVersion onResponse error = " + e.toString());
                        } finally {
                            // Closing in finally releases the connection on both the success path
                            // and the error path.
                            response.close();
                        }
                    }
                });
    }

    /**
     * Uploads the logged-in customer's stored report as a form; the preference and database reads
     * run on a ThreadUtils worker rather than on the thread that called onStartJob.
     */
    private void updateUserInfo() {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The saved UserInfo is read from SPStoreManager under the
                    // CameraConstances.loginUserInfo key; if none exists, the outer else ends the
                    // job without a retry.
                    UserInfo userInfo = SPStoreManager.getInstance().getObject(CameraConstances.loginUserInfo, UserInfo.class);
                    if (!CheckNotNull.isNull(userInfo)) {
                        String customerId = userInfo.getData().getCustomerId();
                        UserInfoDBDao userInfoDBDao = GreeDaoContext.obtain().getDaoSession().getUserInfoDBDao();
                        // greenDAO's unique() returns null when no row matches, which leads to the
                        // finish-without-retry branch. It throws when more than one row matches,
                        // which lands in the outer catch.
                        UserInfoDB user = userInfoDBDao.queryBuilder().where(UserInfoDBDao.Properties.CustomerId.eq(customerId)).build().unique();
                        if (!CheckNotNull.isNull(user)) {
                            OkHttpClient okHttpClient = ApiHttp.obtain()
                                    .getOkHttpClient();
                            // All four form fields come straight from the matched row as strings,
                            // with customerId repeated from the login object.
                            FormBody formBody = new FormBody.Builder()
                                    .add("customerId", customerId)
                                    .add("dryness", user.getDryness())
                                    .add("moisture", user.getMoisture())
                                    .add("createTime", user.getCreateTime())
                                    .build();


                            // enqueue returns at once, so this worker task ends here. The outcome
                            // arrives in the callback below, the only place where the job is
                            // finished once a row was found.
                            okHttpClient.newCall(new Request.Builder()
                                    .url("https://api.example/public/app/saveSkinReport.do")
                                    .post(formBody)
                                    .addHeader("Content-Type", "application/json")
                                    .build())
                                    .enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            GobalLogger.M_GOBAL_LOGGER.logMessage("updateUserInfo error =" + e.toString());
                                            // A network failure keeps the row and asks
                                            // JobScheduler to run the job again under its backoff
                                            // policy.
                                            jobFinished(mJobParameters, true);
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) {
                                            // saved records that jobFinished(false) has already
                                            // run, so the retry call after the try block is
                                            // skipped.
                                            boolean saved = false;
                                            try {
                                                // The status code is taken from Response.toString(),
                                                // looking for a "code=" pair in the comma-separated
                                                // text: a segment " code=200" splits on "=" into
                                                // index 1 "200". The body must then report the save
                                                // with responeCode 0, as the customer server does.
                                                String responseStr = response.toString();
                                                GobalLogger.M_GOBAL_LOGGER.logMessage("updateUserInfo responseStr =" + responseStr);
                                                if (responseStr.contains("code")) {
                                                    String[] split = responseStr.split(",");
                                                    for (String str : split) {
                                                        if (str.contains("code")) {
                                                            // The body is read only when a status segment says
                                                            // 200; string() consumes it, so it can be read just
                                                            // once.
                                                            if ("200".equals(str.split("=")[1])
                                                                    && JSON.parseObject(response.body().string()).getIntValue("responeCode") == 0) {
                                                                // Deleting the local row only after a saved report means a
                                                                // failed upload leaves the data for the next run.
                                                                userInfoDBDao.delete(user);
                                                                saved = true;
                                                                // Ends this run with no reschedule, because the
                                                                // server accepted the report and the local copy is
                                                                // gone.
                                                                jobFinished(mJobParameters, false);
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (Exception exception) {
                                                Log.e("gaga", "onResponse error =" + exception.toString());
                                            } finally {
                                                // Releases the connection even when parsing throws;
                                                // the retry decision below runs after this.
                                                response.close();
                                            }
                                            // Any other code, a refused save or a parse error asks
                                            // the scheduler to run the job again.
                                            if (!saved) {
                                                jobFinished(mJobParameters, true);
                                            }
                                        }
                                    });
                        } else {
                            // A logged-in user with no stored report row has nothing to send, so
                            // the job ends without a retry.
                            jobFinished(mJobParameters, false);
                        }
                    } else {
                        jobFinished(mJobParameters, false);
                    }
                } catch (Exception e) {
                    // Exceptions thrown before the request is enqueued, such as a duplicate row
                    // from unique(), are caught and logged here.
                    Log.e("gaga", "updateUserInfo error =" + e.toString());
                }
            }
        });
    }
}
