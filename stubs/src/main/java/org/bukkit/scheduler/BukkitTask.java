// Stand-in for the Paper server API: a scheduled task that can be cancelled.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
