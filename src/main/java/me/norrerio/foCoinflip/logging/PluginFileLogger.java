/*
 * Writes this plugin's log lines to logs/latest.log under its data folder without blocking the
 * caller. start first renames any existing latest.log to a timestamped name and then opens or
 * leaves closed an appending writer, as the flag says. Each log call builds its timestamped line
 * on the calling thread and hands it to one daemon thread, which writes and flushes it. That
 * thread and the callers share the writer, enabled and closed fields under one lock. close stops
 * new lines, waits up to two seconds for queued writes, then closes the file; after that, enabling
 * and logging do nothing.
 */
package me.norrerio.foCoinflip.logging;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public final class PluginFileLogger {
    private static final DateTimeFormatter LINE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * The file-name pattern uses underscores and dashes where the line pattern has a space and
     * colons, so the result can serve as a file name such as yyyy-MM-dd_HH-mm-ss.log.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private final JavaPlugin plugin;
    private final ExecutorService executor;
    /**
     * Guards writer, enabled and closed, which are read and changed both by caller threads and by
     * the writer thread.
     */
    private final Object lock = new Object();
    private BufferedWriter writer;
    private boolean enabled;
    private boolean closed;

    public PluginFileLogger(JavaPlugin plugin) {
        this.plugin = plugin;
        // A single thread writes lines in the order they were submitted. It is a daemon, so a
        // pending write does not keep the JVM alive.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, plugin.getName() + " File Logger");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Rotation runs before the writer opens, so the new session starts a fresh latest.log instead
     * of appending to the old one.
     */
    public void start(boolean enabled) {
        rotateLatest();
        setEnabled(enabled);
    }

    public void setEnabled(boolean enabled) {
        synchronized (lock) {
            // Setting the current value again is a no-op, so a second enable does not reopen the
            // writer. After close, nothing can re-enable it.
            if (closed || this.enabled == enabled) {
                return;
            }

            this.enabled = enabled;
            if (enabled) {
                openWriter();
            } else {
                closeWriter();
            }
        }
    }

    public boolean isEnabled() {
        synchronized (lock) {
            // All three are checked because a failed open or write clears the writer and the flag,
            // and close sets closed.
            return enabled && writer != null && !closed;
        }
    }

    public void info(String message) {
        log("INFO", message, null);
    }

    public void warn(String message) {
        log("WARN", message, null);
    }

    public void error(String message, Throwable throwable) {
        log("ERROR", message, throwable);
    }

    public void debug(String message) {
        log("DEBUG", message, null);
    }

    /**
     * closed is set first so new log calls stop queuing. Then queued writes get up to two seconds.
     * If that runs out, shutdownNow drops the lines still waiting, and the writer is closed last.
     */
    public void close() {
        synchronized (lock) {
            if (closed) {
                return;
            }

            closed = true;
            enabled = false;
        }

        executor.shutdown();
        try {
            if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that awaitTermination cleared so the caller can still
            // see it.
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }

        synchronized (lock) {
            closeWriter();
        }
    }

    /**
     * The lock is held only for the check. The writer thread checks again, so a line queued just
     * before a disable or close is skipped once the writer is null.
     */
    private void log(String level, String message, Throwable throwable) {
        synchronized (lock) {
            if (!enabled || writer == null || closed) {
                return;
            }
        }

        // The time is taken on the calling thread, so it shows when the call was made rather than
        // when the line was written. A null message becomes an empty text after the prefix.
        String prefix = "[" + LocalDateTime.now().format(LINE_TIME) + "] [" + level + "] ";
        String line = prefix + (message == null ? "" : message);
        try {
            // Once the executor is shut down, execute throws and the line is silently dropped.
            executor.execute(() -> writeLine(line, throwable, prefix));
        } catch (RejectedExecutionException ignored) {
        }
    }

    private void writeLine(String line, Throwable throwable, String prefix) {
        synchronized (lock) {
            if (writer == null) {
                return;
            }

            try {
                writer.write(line);
                writer.newLine();

                // Only the throwable's own frames are written, each with the same prefix, for
                // example "[time] [ERROR] at ...". Causes are not followed.
                if (throwable != null) {
                    writer.write(prefix + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
                    writer.newLine();
                    for (StackTraceElement element : throwable.getStackTrace()) {
                        writer.write(prefix + "at " + element);
                        writer.newLine();
                    }
                }

                // A flush after every entry keeps the file current even if the process ends
                // without close.
                writer.flush();
            } catch (IOException exception) {
                plugin.getLogger().warning("Failed writing " + plugin.getName() + " file log: " + exception.getMessage());
                // After a write error the writer is closed and disabled. A later setEnabled(true)
                // reopens it, because enabled is now false.
                closeWriter();
                enabled = false;
            }
        }
    }

    private void rotateLatest() {
        File latest = latestFile();
        if (!latest.exists()) {
            return;
        }

        File logs = latest.getParentFile();
        if (logs != null && !logs.exists() && !logs.mkdirs()) {
            plugin.getLogger().warning("Failed creating " + plugin.getName() + " logs folder.");
            return;
        }

        try {
            // Files.move without a replace option fails if the target exists, which is why
            // uniqueDatedLogFile picks an unused name.
            Files.move(latest.toPath(), uniqueDatedLogFile().toPath());
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed rotating " + plugin.getName() + " latest.log: " + exception.getMessage());
        }
    }

    /**
     * Runs under the lock from setEnabled. CREATE with APPEND means re-enabling in the same
     * session continues the same latest.log.
     */
    private void openWriter() {
        File latest = latestFile();
        File logs = latest.getParentFile();
        if (logs != null && !logs.exists() && !logs.mkdirs()) {
            plugin.getLogger().warning("Failed creating " + plugin.getName() + " logs folder.");
            enabled = false;
            return;
        }

        try {
            writer = Files.newBufferedWriter(
                    latest.toPath(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND
            );
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed opening " + plugin.getName() + " file log: " + exception.getMessage());
            writer = null;
            enabled = false;
        }
    }

    private void closeWriter() {
        if (writer == null) {
            return;
        }

        try {
            writer.flush();
            writer.close();
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed closing " + plugin.getName() + " file log: " + exception.getMessage());
        } finally {
            // The writer is cleared even when close fails, so later calls treat the log as closed
            // and do not reuse a broken stream.
            writer = null;
        }
    }

    private File latestFile() {
        return new File(new File(plugin.getDataFolder(), "logs"), "latest.log");
    }

    /**
     * The suffix starts at 2: if base.log and base-2.log already exist, the result is base-3.log.
     */
    private File uniqueDatedLogFile() {
        File logs = new File(plugin.getDataFolder(), "logs");
        String baseName = LocalDateTime.now().format(FILE_TIME);
        File candidate = new File(logs, baseName + ".log");
        int suffix = 2;
        while (candidate.exists()) {
            candidate = new File(logs, baseName + "-" + suffix + ".log");
            suffix++;
        }

        return candidate;
    }
}
