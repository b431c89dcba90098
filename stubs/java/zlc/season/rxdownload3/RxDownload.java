/*
 * Stand-in for RxDownload3 (zlc.season:rxdownload3), which no registry here serves.
 */
package zlc.season.rxdownload3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Maybe;
import io.reactivex.functions.Cancellable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import zlc.season.rxdownload3.core.DownloadConfig;
import zlc.season.rxdownload3.core.Downloading;
import zlc.season.rxdownload3.core.Failed;
import zlc.season.rxdownload3.core.Mission;
import zlc.season.rxdownload3.core.Normal;
import zlc.season.rxdownload3.core.Status;
import zlc.season.rxdownload3.core.Succeed;
import zlc.season.rxdownload3.core.Suspend;
import zlc.season.rxdownload3.db.DbActor;

/**
 * Runs missions over HTTP. A mission downloads into "saveName.part" next to the target and is
 * renamed to the target when complete; with the database on, a stopped mission resumes from the
 * part file with a Range request.
 */
public final class RxDownload {
    public static final RxDownload INSTANCE = new RxDownload();

    private static final long UNKNOWN_LENGTH_STEP = 256 * 1024;

    private final ConcurrentHashMap<String, Task> running = new ConcurrentHashMap<>();

    private RxDownload() {
    }

    /**
     * Each subscription runs the mission on the io scheduler and emits Normal, then Downloading a
     * few times, then Succeed, Failed or (after stop) Suspend, and completes. Without autoStart it
     * only records the mission and emits Normal.
     */
    public Flowable<Status> create(final Mission mission, final boolean autoStart) {
        return Flowable.create(new FlowableOnSubscribe<Status>() {
            @Override
            public void subscribe(FlowableEmitter<Status> emitter) {
                new Task(mission, emitter).run(autoStart);
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io());
    }

    /**
     * Cancels the running download of the mission; its stream then emits Suspend and completes.
     */
    public Maybe<Object> stop(final Mission mission) {
        return Maybe.fromCallable(new Callable<Object>() {
            @Override
            public Object call() {
                Task task = running.get(mission.getUrl());
                if (task != null) {
                    task.stop(false);
                }
                return mission;
            }
        });
    }

    /**
     * Cancels the mission without a further status, removes its record and, when asked, its files.
     */
    public Maybe<Object> delete(final Mission mission, final boolean deleteFile) {
        return Maybe.fromCallable(new Callable<Object>() {
            @Override
            public Object call() {
                Task task = running.get(mission.getUrl());
                if (task != null) {
                    task.stop(true);
                }
                DbActor db = DownloadConfig.INSTANCE.getDbActor();
                if (db != null) {
                    db.delete(mission);
                }
                if (deleteFile) {
                    File target = targetFile(mission);
                    target.delete();
                    partFile(target).delete();
                }
                return mission;
            }
        });
    }

    private static File targetFile(Mission mission) {
        String path = mission.getSavePath();
        if (path == null || path.isEmpty()) {
            path = DownloadConfig.INSTANCE.getDefaultPath();
        }
        if (path == null || path.isEmpty()) {
            throw new IllegalStateException("No save path for " + mission.getUrl());
        }
        String name = mission.getSaveName();
        if (name == null || name.isEmpty()) {
            String url = mission.getUrl();
            int end = url.indexOf('?') >= 0 ? url.indexOf('?') : url.length();
            name = url.substring(url.lastIndexOf('/', end - 1) + 1, end);
        }
        return new File(path, name);
    }

    private static File partFile(File target) {
        return new File(target.getPath() + ".part");
    }

    private final class Task {
        private final Mission mission;
        private final FlowableEmitter<Status> emitter;
        private final DbActor db = DownloadConfig.INSTANCE.getDbActor();
        private volatile boolean stopped;
        private volatile boolean deleted;
        private volatile Call call;
        private long downloaded;
        private long total = -1;

        Task(Mission mission, FlowableEmitter<Status> emitter) {
            this.mission = mission;
            this.emitter = emitter;
        }

        void stop(boolean delete) {
            deleted |= delete;
            stopped = true;
            Call current = call;
            if (current != null) {
                current.cancel();
            }
        }

        void run(boolean autoStart) {
            String url = mission.getUrl();
            if (running.putIfAbsent(url, this) != null) {
                emitter.onNext(new Failed(0, -1, new IllegalStateException("Already running: " + url)));
                emitter.onComplete();
                return;
            }
            emitter.setCancellable(new Cancellable() {
                @Override
                public void cancel() {
                    stop(false);
                }
            });
            try {
                File target = targetFile(mission);
                File part = partFile(target);
                Status stored = null;
                if (db != null) {
                    stored = db.read(mission);
                    if (stored == null) {
                        db.create(mission);
                    }
                }
                if (stored != null && part.length() > 0 && part.length() < stored.getTotalSize()) {
                    downloaded = part.length();
                    total = stored.getTotalSize();
                } else {
                    part.delete();
                }
                emit(new Normal(downloaded, total));
                if (autoStart) {
                    download(target, part);
                    emit(new Succeed(downloaded, total));
                }
            } catch (Exception e) {
                if (!deleted) {
                    Status end = stopped ? new Suspend(downloaded, total) : new Failed(downloaded, total, e);
                    try {
                        record(end);
                    } catch (RuntimeException ignored) {
                        // The stream still reports the end state.
                    }
                    emitter.onNext(end);
                }
            } finally {
                running.remove(url, this);
                emitter.onComplete();
            }
        }

        private void download(File target, File part) throws IOException {
            Request.Builder request = new Request.Builder().url(mission.getUrl());
            if (downloaded > 0) {
                request.header("Range", "bytes=" + downloaded + "-");
            }
            call = DownloadConfig.INSTANCE.getOkHttpClient().newCall(request.build());
            if (stopped) {
                throw new InterruptedIOException("Mission stopped");
            }
            Response response = call.execute();
            try {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("HTTP " + response.code() + " for " + mission.getUrl());
                }
                boolean append = downloaded > 0 && response.code() == 206;
                if (!append) {
                    downloaded = 0;
                }
                long length = body.contentLength();
                total = length < 0 ? -1 : downloaded + length;
                File dir = target.getParentFile();
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                emit(new Downloading(downloaded, total));
                InputStream in = body.byteStream();
                OutputStream out = new FileOutputStream(part, append);
                try {
                    byte[] buffer = new byte[8192];
                    long step = step();
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (stopped) {
                            throw new InterruptedIOException("Mission stopped");
                        }
                        out.write(buffer, 0, n);
                        downloaded += n;
                        if (step() != step) {
                            step = step();
                            emit(new Downloading(downloaded, total));
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                response.close();
            }
            if (total < 0) {
                total = downloaded;
            } else if (downloaded != total) {
                throw new IOException("Got " + downloaded + " of " + total + " bytes");
            }
            if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                throw new IOException("Cannot move " + part + " to " + target);
            }
        }

        /**
         * Whole percent done, or 256 KiB blocks when the length is unknown.
         */
        private long step() {
            return total > 0 ? downloaded * 100 / total : downloaded / UNKNOWN_LENGTH_STEP;
        }

        private void record(Status status) {
            if (db != null) {
                db.update(mission, status);
            }
        }

        /**
         * Records and emits the status, unless the mission was deleted meanwhile.
         */
        private void emit(Status status) {
            if (!deleted) {
                record(status);
                emitter.onNext(status);
            }
        }
    }
}
