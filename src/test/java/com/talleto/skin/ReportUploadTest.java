/*
 * Tests UpdateUserInofJobService, which sends the logged-in customer's stored reading from the
 * greenDAO UserInfoDB table to SkinServer. Each test stores a login in SPStoreManager and inserts
 * rows. It then starts the job through onStartJob and waits on the shadow until jobFinished is
 * called. Finally it checks the reports the server recorded, which rows remain and whether a
 * reschedule was asked for. Success deletes the row; a 400 reply, a failed save or an unreachable
 * server keeps it and asks for a reschedule; with no login or no matching row, no request is made.
 */
package com.talleto.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.pelbero.kernel.store.shared.SPStoreManager;
import com.talleto.skin.base.GreeDaoContext;
import com.talleto.skin.biz.api.ApiHttp;
import com.talleto.skin.biz.job.UpdateUserInofJobService;
import com.talleto.skin.entity.UserInfo;
import com.talleto.skin.entity.UserInfoDB;
import com.talleto.skin.greendao.UserInfoDBDao;
import com.talleto.skin.utils.CameraConstances;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.SkinServer;

@RunWith(SkinTestRunner.class)
public class ReportUploadTest {
    private SkinServer server;
    private UserInfoDBDao dao;

    @Before
    public void setUp() throws Exception {
        CameraConstances.isCheckUpgrade = true; // keeps the upgrade check out of these jobs
        server = new SkinServer(0, null, null, null).start();
        // ApiHttp reads the server address from this property.
        System.setProperty(ApiHttp.SERVER_PROPERTY, server.baseUrl());
        dao = GreeDaoContext.obtain().getDaoSession().getUserInfoDBDao();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ApiHttp.SERVER_PROPERTY);
        CameraConstances.isCheckUpgrade = false;
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper each round so callbacks posted from
     * the network thread can run.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static void login(String customerId) {
        // The user is built by parsing JSON with fastjson, as a server reply would be; only
        // customerId changes between calls.
        UserInfo user = JSON.parseObject("{\"responeCode\":0,\"requestId\":\"r1\",\"data\":{\"sex\":1,\"customerId\":\""
                + customerId + "\",\"name\":\"张伟\",\"mobile\":\"13800000001\",\"headerUrl\":\"\"}}", UserInfo.class);
        SPStoreManager.getInstance().saveObject(CameraConstances.loginUserInfo, user);
    }

    private UserInfoDB insertRow(String customerId, String dryness) {
        // A null key lets greenDAO assign one on insert. The next fields are the customer id,
        // moisture "35", dryness and the created time, which the report assertions match by
        // position; the remaining strings are not checked here.
        UserInfoDB row = new UserInfoDB(null, customerId, "35", dryness, "2024-05-01 10:00:00",
                "w", "u", "p", "r", "s", "b");
        dao.insert(row);
        return row;
    }

    private static ShadowJobService startJob() {
        UpdateUserInofJobService service = Robolectric.buildService(UpdateUserInofJobService.class).create().get();
        // onStartJob gets null parameters and must return true, meaning the work continues
        // asynchronously and ends with a later jobFinished call.
        assertTrue(service.onStartJob(null));
        return Shadows.shadowOf(service);
    }

    private UserInfoDB rowOf(String customerId) {
        // unique() returns null when no row matches, which is how deletion is detected.
        return dao.queryBuilder().where(UserInfoDBDao.Properties.CustomerId.eq(customerId)).unique();
    }

    @Test
    public void uploadsLoggedInCustomersReadingThenDeletesRowAndFinishes() throws Exception {
        login("100001");
        insertRow("100001", "50");
        insertRow("100002", "60");

        ShadowJobService job = startJob();
        await(job::getIsJobFinished);

        assertFalse(job.getIsRescheduleNeeded());
        // Only one report is sent: the 100002 row belongs to another customer, so it is neither
        // uploaded nor deleted.
        assertEquals(1, server.reports().size());
        Map<String, String> report = server.reports().get(0);
        assertEquals("100001", report.get("customerId"));
        assertEquals("35", report.get("moisture"));
        assertEquals("50", report.get("dryness"));
        assertEquals("2024-05-01 10:00:00", report.get("createTime"));
        assertNull(rowOf("100001"));
        assertNotNull(rowOf("100002"));
    }

    @Test
    public void refusedUploadKeepsRowAndNetworkFailureReschedules() throws Exception {
        login("100001");
        insertRow("100001", ""); // the server answers 400 for an empty field
        ShadowJobService refused = startJob();
        await(refused::getIsJobFinished);
        // A refusal asks for a reschedule and keeps the row, and nothing reaches the server's
        // report list.
        assertTrue(refused.getIsRescheduleNeeded());
        assertNotNull(rowOf("100001"));
        assertTrue(server.reports().isEmpty());

        login("999999"); // unknown to the server: 200, but the body reports the save failed
        insertRow("999999", "50");
        ShadowJobService notSaved = startJob();
        await(notSaved::getIsJobFinished);
        assertTrue(notSaved.getIsRescheduleNeeded());
        // The earlier 100001 row is still in the table, but only the logged-in 999999 row is tried
        // here.
        assertNotNull(rowOf("999999"));

        // With the server stopped the connection fails, so the job again asks for a reschedule and
        // removes no row.
        server.stop();
        ShadowJobService unreachable = startJob();
        await(unreachable::getIsJobFinished);
        assertTrue(unreachable.getIsRescheduleNeeded());
        assertNotNull(rowOf("100001"));
    }

    @Test
    public void withoutCustomerOrStoredReadingFinishesWithoutRequest() throws Exception {
        insertRow("100001", "50");
        // With no login, the job finishes without a reschedule even though a row exists.
        ShadowJobService noCustomer = startJob();
        await(noCustomer::getIsJobFinished);
        assertFalse(noCustomer.getIsRescheduleNeeded());

        login("100003");
        // With a login but no row for that customer, the job also finishes without a reschedule.
        ShadowJobService noRow = startJob();
        await(noRow::getIsJobFinished);
        assertFalse(noRow.getIsRescheduleNeeded());

        // Neither run sent a request, and the 100001 row survives because no matching customer was
        // logged in.
        assertTrue(server.reports().isEmpty());
        assertNotNull(rowOf("100001"));
    }
}
