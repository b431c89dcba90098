/*
 * Runs the launcher activity through its full Robolectric lifecycle and checks three effects. Its
 * planet view holds 55 children, the scan-login button starts ZxingActivity, and a job under the
 * activity's update-user-info id is pending in JobScheduler.
 */
package com.talleto.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.talleto.skin.ui.SoulMainActivity;
import com.talleto.skin.ui.ZxingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(SkinTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsCloudOpensScanAndSchedulesJob() {
        ActivityController<SoulMainActivity> controller = Robolectric.buildActivity(SoulMainActivity.class).setup();
        SoulMainActivity activity = controller.get();
        assertEquals(55, activity.soulPlanetView.getChildCount());
        activity.scanLoginBtn.performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ZxingActivity.class.getName(), next.getComponent().getClassName());
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // setup alone is enough to have this job scheduled, since nothing else runs before the
        // check.
        assertNotNull(scheduler.getPendingJob(SoulMainActivity.UPDATE_USER_INFO_JOB_ID));
        // Destroying the activity ends the lifecycle the controller started.
        controller.destroy();
    }
}
