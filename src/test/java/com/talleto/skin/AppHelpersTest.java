/*
 * Robolectric tests of app helpers. They cover numeric ordering in SystemUtils.compareVersion and
 * the insert, lookup, update and replace of UserInfoDB rows through the greenDAO session. They
 * also cover MySQLiteOpenHelper upgrading a version 1 database, and the OkHttp client sending
 * requests to the server named in the skin.server system property.
 */
package com.talleto.skin;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;
import com.talleto.skin.base.GreeDaoContext;
import com.talleto.skin.entity.UserInfoDB;
import com.talleto.skin.greendao.DaoMaster;
import com.talleto.skin.greendao.MySQLiteOpenHelper;
import com.talleto.skin.greendao.UserInfoDBDao;
import com.talleto.skin.utils.SystemUtils;
import com.talleto.skin.biz.api.ApiHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@RunWith(SkinTestRunner.class)
public class AppHelpersTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void compareVersionOrdersNumerically() {
        // Parts compare as numbers: 10 beats 9 at the second position, whatever the text order of
        // 1.10 and 1.9.
        assertEquals(1, SystemUtils.compareVersion("1.10", "1.9"));
        assertEquals(-1, SystemUtils.compareVersion("1.9", "1.10"));
        assertEquals(0, SystemUtils.compareVersion("2.0.1", "2.0.1"));
        // A missing part counts as 0. So 1.0 against 1.0.1 compares 0 with 1 at the third
        // position, while 1.0 against 1.0.0 compares 0 with 0 and is equal.
        assertEquals(-1, SystemUtils.compareVersion("1.0", "1.0.1"));
        assertEquals(1, SystemUtils.compareVersion("1.0.1", "1.0"));
        assertEquals(0, SystemUtils.compareVersion("1.0", "1.0.0"));
        // null and empty versions split into no parts, so 0.1 wins at its second part and 0.0.1 at
        // its third.
        assertEquals(-1, SystemUtils.compareVersion(null, "0.1"));
        assertEquals(-1, SystemUtils.compareVersion("", "1.0"));
        assertEquals(1, SystemUtils.compareVersion("0.0.1", null));
    }

    @Test
    public void userRowInsertedFoundAndUpdated() {
        UserInfoDBDao dao = GreeDaoContext.obtain().getDaoSession().getUserInfoDBDao();
        UserInfoDB row = new UserInfoDB();
        row.setCustomerId("C42");
        row.setMoisture("30");
        dao.insert(row);
        // detachAll empties the DAO's identity scope, so the next query builds a fresh entity from
        // the table instead of returning the cached one.
        dao.detachAll();
        UserInfoDB found = dao.queryBuilder().where(UserInfoDBDao.Properties.CustomerId.eq("C42")).unique();
        assertEquals("30", found.getMoisture());
        found.setMoisture("45");
        found.setUvPhotoPath("/uv.jpg");
        dao.update(found);
        dao.detachAll();
        UserInfoDB again = dao.load(found.getId());
        assertEquals("45", again.getMoisture());
        assertEquals("/uv.jpg", again.getUvPhotoPath());
        // unique returns null when no row matches.
        assertNull(dao.queryBuilder().where(UserInfoDBDao.Properties.CustomerId.eq("C43")).unique());

        UserInfoDB replacing = new UserInfoDB();
        replacing.setCustomerId("C42"); // one row per customer: it takes the old row's place
        replacing.setMoisture("50");
        dao.insertOrReplace(replacing);
        // After insertOrReplace, count must still find exactly one row for C42.
        assertEquals(1, dao.queryBuilder().where(UserInfoDBDao.Properties.CustomerId.eq("C42")).count());
    }

    @Test
    public void upgradeKeepsRowsOfOlderTable() {
        SQLiteDatabase old = app.openOrCreateDatabase("old_skin_db", Context.MODE_PRIVATE, null);
        // A version 1 table with only four columns; columns added later, such as BROWN_SUNBURN,
        // are absent.
        old.execSQL("CREATE TABLE \"USER_INFO_DB\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "\"CUSTOMER_ID\" TEXT,\"MOISTURE\" TEXT,\"DRYNESS\" TEXT)");
        old.execSQL("INSERT INTO USER_INFO_DB (CUSTOMER_ID, MOISTURE, DRYNESS) VALUES ('A', '31', 'd1'), ('B', '52', NULL)");
        // Marking the file as version 1 makes the helper run its upgrade when the database is
        // opened below.
        old.setVersion(1);
        old.close();

        // Opening the database for writing runs the upgrade to SCHEMA_VERSION. The checks below
        // show both rows kept with their values, and the new column present, null and writable.
        SQLiteDatabase db = new MySQLiteOpenHelper(app, "old_skin_db", null).getWritableDatabase();
        assertEquals(DaoMaster.SCHEMA_VERSION, db.getVersion());
        UserInfoDBDao dao = new DaoMaster(db).newSession().getUserInfoDBDao();
        // Sorted by customer id, so row A comes first and row B second.
        List<UserInfoDB> rows = dao.queryBuilder().orderAsc(UserInfoDBDao.Properties.CustomerId).list();
        assertEquals(2, rows.size());
        assertEquals("31", rows.get(0).getMoisture());
        assertEquals("d1", rows.get(0).getDryness());
        assertEquals("B", rows.get(1).getCustomerId());
        assertNull(rows.get(1).getBrownSunburn());
        rows.get(1).setBrownSunburn("/b.jpg");
        dao.update(rows.get(1));
        dao.detachAll();
        assertEquals("/b.jpg", dao.load(rows.get(1).getId()).getBrownSunburn());
        db.close();
    }

    @Test
    public void serverSettingRewritesHostKeepingPathQueryAndBody() throws Exception {
        String[] seen = new String[4];
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler records the method, path, query and body of what arrives, for the single
        // check after the server stops.
        server.createContext("/", ex -> {
            seen[0] = ex.getRequestMethod();
            seen[1] = ex.getRequestURI().getPath();
            seen[2] = ex.getRequestURI().getQuery();
            seen[3] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = "ok".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        server.start();
        // The client is expected to send every request to this host and port, whatever host the
        // request names.
        System.setProperty("skin.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // The request names a different host, yet the local server must receive it with the
            // path, query and POST body unchanged.
            Request request = new Request.Builder().url("https://api.example/any/path?x=1")
                    .post(RequestBody.create("code=SKIN0001", MediaType.get("text/plain"))).build();
            try (Response response = ApiHttp.obtain().getOkHttpClient().newCall(request).execute()) {
                assertEquals(200, response.code());
                assertEquals("ok", response.body().string());
            }
        } finally {
            // Done in finally so that a failed check neither leaves the property set for other
            // tests nor keeps the port held.
            System.clearProperty("skin.server");
            server.stop(0);
        }
        assertArrayEquals(new String[]{"POST", "/any/path", "x=1", "code=SKIN0001"}, seen);
    }
}
