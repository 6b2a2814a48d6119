/*
 * Asks the Modrinth API for this project's published versions and compares the highest one with
 * the running plugin's version. checkAsync runs the blocking HTTP call off the caller's thread
 * through supplyAsync; each outcome, including errors, becomes an UpdateStatus that is stored in a
 * volatile field and returned, so lastStatus can be read from any thread. checkOnStartup only logs
 * the result. Version strings are pulled from the JSON body with a regex and ranked by their
 * numeric parts, with a marker that puts pre-releases below their release.
 */
package me.norrerio.foCoinflip.update;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.norrerio.foCoinflip.logging.PluginLog;

import org.bukkit.plugin.java.JavaPlugin;

public class UpdateChecker {
    private static final String PROJECT_ID = "focoinflip";
    private static final String VERSION_PATH = "/v2/project/" + PROJECT_ID + "/version";
    /**
     * Captures the string value of every version_number key anywhere in the response body.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern NUMERIC_PART_PATTERN = Pattern.compile("\\d+");
    private final JavaPlugin plugin;
    private final HttpClient httpClient;
    private final URI versionUri;
    /**
     * Volatile because the background check writes it while other threads read it; it stays
     * UNKNOWN until the first check finishes.
     */
    private volatile UpdateStatus lastStatus = UpdateStatus.unknown();

    public UpdateChecker(JavaPlugin plugin) {
        this.plugin = plugin;
        // Only the connection attempt is bounded here; checkNow adds a 10-second timeout for the
        // whole request.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .build();
        // The system property focoinflip.modrinth-url points the checker at another Modrinth base URL.
        this.versionUri = URI.create(System.getProperty("focoinflip.modrinth-url", "https://api.modrinth.com") + VERSION_PATH);
    }

    public void checkOnStartup() {
        PluginLog.debug(plugin, "Startup update check scheduled.");
        // Runs on whichever thread completes the future; UNKNOWN is never produced by a check, so
        // it has no branch.
        checkAsync().thenAccept(status -> {
            if (status.state() == UpdateState.UPDATE_AVAILABLE) {
                plugin.getLogger().warning("FoCoinflip update available: " + status.latestVersion()
                        + " (current " + status.currentVersion() + ")");
                PluginLog.warn(plugin, "Update available. current=" + status.currentVersion()
                        + ", latest=" + status.latestVersion());
            } else if (status.state() == UpdateState.UP_TO_DATE) {
                plugin.getLogger().info("FoCoinflip is up to date on Modrinth.");
                PluginLog.info(plugin, "Update check complete: up to date. version=" + status.currentVersion());
            } else if (status.state() == UpdateState.FAILED) {
                PluginLog.warn(plugin, "Update check failed: " + status.detail());
            }
        });
    }

    public CompletableFuture<UpdateStatus> checkAsync() {
        PluginLog.debug(plugin, "Modrinth update check started.");
        return CompletableFuture.supplyAsync(this::checkNow)
                .exceptionally(exception -> {
                    PluginLog.error(plugin, "Modrinth update check failed", exception);
                    return updateLast(UpdateStatus.failed(plugin.getDescription().getVersion(), "Modrinth check failed"));
                });
    }

    public UpdateStatus lastStatus() {
        return lastStatus;
    }

    private UpdateStatus checkNow() {
        String currentVersion = plugin.getDescription().getVersion();
        HttpRequest request = HttpRequest.newBuilder(versionUri)
                .timeout(Duration.ofSeconds(10))
                .header("User-Agent", "FoCoinflip/" + currentVersion + " (Modrinth update checker)")
                .GET()
                .build();

        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status outside 200 to 299 counts as a failed check, and the body is not read.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                PluginLog.warn(plugin, "Modrinth update check returned HTTP " + response.statusCode());
                return updateLast(UpdateStatus.failed(currentVersion, "Modrinth HTTP " + response.statusCode()));
            }

            String latestVersion = latestVersion(response.body());
            // Null when the body has no version_number at all, for example an empty JSON array.
            if (latestVersion == null) {
                PluginLog.warn(plugin, "Modrinth update check found no versions.");
                return updateLast(UpdateStatus.failed(currentVersion, "No Modrinth versions found"));
            }

            // Only a strictly higher remote version counts as an update; an equal or lower one,
            // such as a local build ahead of the published one, is reported as up to date.
            if (compareVersions(latestVersion, currentVersion) > 0) {
                return updateLast(UpdateStatus.updateAvailable(currentVersion, latestVersion));
            }
            return updateLast(UpdateStatus.upToDate(currentVersion, latestVersion));
        } catch (IOException exception) {
            PluginLog.error(plugin, "Modrinth update check failed: unavailable", exception);
            return updateLast(UpdateStatus.failed(currentVersion, "Modrinth unavailable"));
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that send cleared when it threw, so code further up the
            // thread can still see it.
            Thread.currentThread().interrupt();
            PluginLog.error(plugin, "Modrinth update check interrupted", exception);
            return updateLast(UpdateStatus.failed(currentVersion, "Modrinth check interrupted"));
        }
    }

    private UpdateStatus updateLast(UpdateStatus status) {
        this.lastStatus = status;
        return status;
    }

    /**
     * Keeps the highest match by compareVersions, so the result does not depend on the order in
     * which versions appear in the response.
     */
    private String latestVersion(String body) {
        Matcher matcher = VERSION_PATTERN.matcher(body);
        String latest = null;
        while (matcher.find()) {
            String version = matcher.group(1);
            if (latest == null || compareVersions(version, latest) > 0) {
                latest = version;
            }
        }
        return latest;
    }

    // Compares numeric parts in order, falling back to a case-insensitive text comparison.
    private int compareVersions(String left, String right) {
        List<Integer> leftParts = numericParts(left);
        List<Integer> rightParts = numericParts(right);
        // The shorter list is padded with zeros, so 1.2 and 1.2.0 compare as equal here.
        int size = Math.max(leftParts.size(), rightParts.size());
        for (int i = 0; i < size; i++) {
            int leftPart = i < leftParts.size() ? leftParts.get(i) : 0;
            int rightPart = i < rightParts.size() ? rightParts.get(i) : 0;
            if (leftPart != rightPart) {
                return Integer.compare(leftPart, rightPart);
            }
        }
        // Reached only when every numeric part is equal; for 1.2 against 1.2.0 the shorter text
        // sorts first, so 1.2.0 ranks higher.
        return left.compareToIgnoreCase(right);
    }

    /**
     * A hyphen after a digit starts a pre-release, marked by -1 so that it ranks below its release.
     * Example: 1.2.3-rc4 gives [1, 2, 3, -1, 4], below 1.2.3.
     */
    private List<Integer> numericParts(String version) {
        Matcher matcher = NUMERIC_PART_PATTERN.matcher(version);
        List<Integer> parts = new ArrayList<>();
        // Length of the text before the first hyphen that follows a digit, or the full length when
        // there is none; for 1.2.3-rc4 it is 5.
        int suffix = version.split("(?<=\\d)-", 2)[0].length();
        while (matcher.find()) {
            if (matcher.start() > suffix) {
                // Adds the marker once, then moves suffix to the end so later digit runs and the
                // check after the loop add no second one.
                parts.add(-1);
                suffix = version.length();
            }
            try {
                parts.add(Integer.parseInt(matcher.group()));
            } catch (NumberFormatException exception) {
                // A digit run too long to fit in an int counts as 0.
                parts.add(0);
            }
        }
        // Covers a pre-release with no digits after the hyphen: 1.2.3-rc gives [1, 2, 3, -1].
        if (suffix < version.length()) {
            parts.add(-1);
        }
        return parts;
    }

    /**
     * UNKNOWN is only the initial value; every finished check yields one of the other three.
     */
    public enum UpdateState {
        UNKNOWN,
        UP_TO_DATE,
        UPDATE_AVAILABLE,
        FAILED
    }

    /**
     * latestVersion is empty for UNKNOWN and FAILED, and detail carries the reason for a failure.
     */
    public record UpdateStatus(UpdateState state, String currentVersion, String latestVersion, String detail) {
        public static UpdateStatus unknown() {
            return new UpdateStatus(UpdateState.UNKNOWN, "", "", "Not checked");
        }

        public static UpdateStatus upToDate(String currentVersion, String latestVersion) {
            return new UpdateStatus(UpdateState.UP_TO_DATE, currentVersion, latestVersion, "Up to date");
        }

        public static UpdateStatus updateAvailable(String currentVersion, String latestVersion) {
            return new UpdateStatus(UpdateState.UPDATE_AVAILABLE, currentVersion, latestVersion, "Update available: " + latestVersion);
        }

        public static UpdateStatus failed(String currentVersion, String detail) {
            return new UpdateStatus(UpdateState.FAILED, currentVersion, "", detail);
        }

        /**
         * For UP_TO_DATE and UPDATE_AVAILABLE the result equals detail; FAILED shows the stored
         * reason.
         */
        public String display() {
            return switch (state) {
                case UNKNOWN -> "Not checked";
                case UP_TO_DATE -> "Up to date";
                case UPDATE_AVAILABLE -> "Update available: " + latestVersion;
                case FAILED -> detail;
            };
        }
    }
}
