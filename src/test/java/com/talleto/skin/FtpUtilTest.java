/*
 * Runs FtpUtil against an in-process Apache FtpServer bound to loopback on a free port, with one
 * user whose home is a JUnit temporary folder. Each test starts a fresh server and uploads a fixed
 * 10000-byte random payload through the upload helpers. Every progress callback is recorded in a
 * shared list, and the bytes that land in the home folder are checked. One test restarts the
 * server on a file system wrapped by a dynamic proxy, so that storing fails at the last byte.
 * Teardown clears FtpUtil's static break flag and stops the server.
 */
package com.talleto.skin;

import static org.junit.Assert.*;

import com.talleto.skin.utils.FtpUtil;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpFile;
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
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@RunWith(SkinTestRunner.class)
public class FtpUtilTest {
    /**
     * The loopback address serves both as the listener's bind address and as the host every
     * FtpUtil call connects to.
     */
    private static final String HOST = "127.0.0.1";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FtpServer server;
    private File home;
    private int port;
    /**
     * This is the payload for every upload. Its 10000 bytes are not a multiple of 2048, so the
     * last progress step is shorter than the others.
     */
    private final byte[] data = new byte[10000];
    /**
     * Holds the done count of each progress callback in arrival order. Tests read its first entry,
     * last entry and size, and clear it between uploads.
     */
    private final List<Long> progress = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // A fixed seed gives the same bytes on every run, so a failure can be reproduced.
        new Random(7).nextBytes(data);
        home = tmp.newFolder("home");
        // The default server serves the real disk under home, so uploaded files can be read
        // straight from the folder.
        startServer(new NativeFileSystemFactory());
    }

    private void startServer(FileSystemFactory fileSystem) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        factory.setFileSystem(fileSystem);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        // Port 0 makes the listener take any free port. The real port is read back from the
        // server's listener once it has started.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("skin");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // Grants the user write access so that store commands on its home are allowed.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
        // The bound port is only known after start, so it is read from the listener registered
        // under "default".
        port = factory.getListener("default").getPort();
    }

    @After
    public void stopServer() {
        // The break flag is static in FtpUtil. Clearing it here keeps one test's setting from
        // failing uploads in later tests.
        FtpUtil.setIsBreakPoint(false);
        server.stop();
    }

    private boolean upload(String password, String name) {
        return upload(password, name, new ByteArrayInputStream(data));
    }

    private boolean upload(String password, String name, InputStream input) {
        // Every upload targets the root of the user's home with total length data.length. It
        // appends each reported done value to progress.
        return FtpUtil.uploadFile(HOST, "skin", password, port, "/", name,
                input, data.length, (done, total) -> progress.add(done));
    }

    /** Files of the native file system whose output fails at the last byte of data. */
    private <T> T failingAtLastByte(Class<T> type, Object target) {
        // Wraps target in a proxy of the given interface that forwards each call. It wraps any
        // returned FtpFile the same way, recursively, so the stream a file opens for writing is
        // wrapped too.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Rethrows the cause so callers see the wrapped object's own exception instead of
                // the reflection wrapper.
                throw e.getCause();
            }
            if (result instanceof FtpFile) {
                return failingAtLastByte(FtpFile.class, result);
            }
            if (result instanceof OutputStream) {
                return new FilterOutputStream((OutputStream) result) {
                    private int written;

                    @Override
                    public void write(int b) throws IOException {
                        // Counts bytes one at a time, since FilterOutputStream routes array writes
                        // through write(int). With 10000 bytes of data, bytes 1 to 9999 reach the
                        // disk and the 10000th throws.
                        if (++written == data.length) throw new IOException("disk full");
                        super.write(b);
                    }
                };
            }
            return result;
        }));
    }

    private byte[] serverFile(String name, int size) throws Exception {
        File f = new File(home, name);
        // The server may still be writing after the client returns, so this polls for up to 10 s.
        // After the deadline it reads whatever is there, and the assertion reports any mismatch.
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
        // The progress values fit steps of 2048 bytes: 2048, 4096, 6144 and 8192, then 10000 for
        // the short last step, which makes five callbacks.
        assertEquals(Long.valueOf(2048), progress.get(0));
        assertEquals(Long.valueOf(data.length), progress.get(progress.size() - 1));
        assertEquals(5, progress.size());

        progress.clear();
        // The server already holds all 10000 bytes, so the upload succeeds without a single
        // progress callback.
        assertTrue(upload("secret", "a.bin")); // already complete: nothing sent
        assertTrue(progress.isEmpty());

        assertTrue(FtpUtil.isExistsFile(HOST, "skin", "secret", port, "/", "a.bin", data.length));
        // The existence check also compares sizes, so asking for 9999 bytes against a 10000-byte
        // file gives false.
        assertFalse(FtpUtil.isExistsFile(HOST, "skin", "secret", port, "/", "a.bin", data.length - 1));
        assertFalse(FtpUtil.isExistsFile(HOST, "skin", "secret", port, "/", "b.bin", data.length));
        // A failed login is reported as false rather than thrown.
        assertFalse(FtpUtil.isExistsFile(HOST, "skin", "wrong", port, "/", "a.bin", data.length));

        File local = tmp.newFolder("local");
        assertTrue(FtpUtil.downloadFtpFile(HOST, "skin", "secret", port, "/", "a.bin", local.getPath()));
        assertArrayEquals(data, Files.readAllBytes(new File(local, "a.bin").toPath()));
        // a missing remote file is reported and leaves no empty local file
        assertFalse(FtpUtil.downloadFtpFile(HOST, "skin", "secret", port, "/", "b.bin", local.getPath()));
        assertFalse(new File(local, "b.bin").exists());
    }

    @Test
    public void uploadResumesFromThePartOnTheServer() throws Exception {
        // Seeds the server with the first 3000 bytes so the upload has a part to resume from.
        Files.write(new File(home, "part.bin").toPath(), Arrays.copyOf(data, 3000));
        assertTrue(upload("secret", "part.bin"));
        assertArrayEquals(data, serverFile("part.bin", data.length));
        // Resuming after 3000 bytes leaves 7000 to send. That gives 5048, 7096, 9144 and then
        // 10000, which is four callbacks.
        assertEquals(Long.valueOf(3000 + 2048), progress.get(0));
        assertEquals(Long.valueOf(data.length), progress.get(progress.size() - 1));
        assertEquals(4, progress.size());

        // a stream that skips at most 1000 bytes a call still resumes after the 3000 on the server
        Files.write(new File(home, "part2.bin").toPath(), Arrays.copyOf(data, 3000));
        // This stream's skip moves at most 1000 bytes per call. The stored file only matches if
        // the input is skipped repeatedly until all 3000 bytes are passed.
        assertTrue(upload("secret", "part2.bin", new ByteArrayInputStream(data) {
            @Override
            public synchronized long skip(long n) {
                return super.skip(Math.min(n, 1000));
            }
        }));
        assertArrayEquals(data, serverFile("part2.bin", data.length));
    }

    @Test
    public void uploadTheServerFailsToStoreIsReportedAsFailed() throws Exception {
        server.stop();
        FileSystemFactory nativeFs = new NativeFileSystemFactory();
        // The factory builds a proxied native view for each logged-in user, so every stored file
        // fails at its last byte.
        startServer(user -> failingAtLastByte(FileSystemView.class, nativeFs.createFileSystemView(user)));
        assertFalse(upload("secret", "d.bin"));
    }

    @Test
    public void breakFlagAndWrongPasswordFailTheUpload() {
        // The login fails before any transfer, so no progress is reported.
        assertFalse(upload("wrong", "c.bin"));
        assertTrue(progress.isEmpty());
        FtpUtil.setIsBreakPoint(true);
        assertFalse(upload("secret", "c.bin"));
        // With the break flag set, exactly one 2048-byte step is reported before the upload stops
        // and returns false.
        assertEquals(Collections.singletonList(2048L), progress);
    }
}
