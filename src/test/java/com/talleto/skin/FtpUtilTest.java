package com.talleto.skin;

import static org.junit.Assert.*;

import com.talleto.skin.utils.FtpUtil;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@RunWith(SkinTestRunner.class)
public class FtpUtilTest {
    private static final String HOST = "127.0.0.1";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FtpServer server;
    private File home;
    private int port;
    private final byte[] data = new byte[10000];
    private final List<Long> progress = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        new Random(7).nextBytes(data);
        home = tmp.newFolder("home");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("skin");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
        port = factory.getListener("default").getPort();
    }

    @After
    public void stopServer() {
        FtpUtil.setIsBreakPoint(false);
        server.stop();
    }

    private boolean upload(String password, String name) {
        return FtpUtil.uploadFile(HOST, "skin", password, port, "/", name,
                new ByteArrayInputStream(data), data.length, (done, total) -> progress.add(done));
    }

    private byte[] serverFile(String name, int size) throws Exception {
        File f = new File(home, name);
        long deadline = System.currentTimeMillis() + 10000;
        while (f.length() < size && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void uploadWithProgressThenExistsCheckAndDownload() throws Exception {
        assertTrue(upload("secret", "a.bin"));
        assertArrayEquals(data, serverFile("a.bin", data.length));
        assertEquals(Long.valueOf(2048), progress.get(0));
        assertEquals(Long.valueOf(data.length), progress.get(progress.size() - 1));
        assertEquals(5, progress.size());

        progress.clear();
        assertTrue(upload("secret", "a.bin")); // already complete: nothing sent
        assertTrue(progress.isEmpty());

        assertTrue(FtpUtil.isExistsFile(HOST, "skin", "secret", port, "/", "a.bin", data.length));
        assertFalse(FtpUtil.isExistsFile(HOST, "skin", "secret", port, "/", "a.bin", data.length - 1));
        assertFalse(FtpUtil.isExistsFile(HOST, "skin", "secret", port, "/", "b.bin", data.length));
        assertFalse(FtpUtil.isExistsFile(HOST, "skin", "wrong", port, "/", "a.bin", data.length));

        File local = tmp.newFolder("local");
        FtpUtil.downloadFtpFile(HOST, "skin", "secret", port, "/", "a.bin", local.getPath());
        assertArrayEquals(data, Files.readAllBytes(new File(local, "a.bin").toPath()));
    }

    @Test
    public void uploadResumesFromThePartOnTheServer() throws Exception {
        Files.write(new File(home, "part.bin").toPath(), Arrays.copyOf(data, 3000));
        assertTrue(upload("secret", "part.bin"));
        assertArrayEquals(data, serverFile("part.bin", data.length));
        assertEquals(Long.valueOf(3000 + 2048), progress.get(0));
        assertEquals(Long.valueOf(data.length), progress.get(progress.size() - 1));
        assertEquals(4, progress.size());
    }

    @Test
    public void breakFlagAndWrongPasswordFailTheUpload() {
        assertFalse(upload("wrong", "c.bin"));
        assertTrue(progress.isEmpty());
        FtpUtil.setIsBreakPoint(true);
        assertFalse(upload("secret", "c.bin"));
        assertEquals(Collections.singletonList(2048L), progress);
    }
}
