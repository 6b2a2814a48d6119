// Stand-in for SkinsRestorer's API: the entry point to its stored skins.
package net.skinsrestorer.api;

import net.skinsrestorer.api.storage.PlayerStorage;

public final class SkinsRestorer {
    private final PlayerStorage playerStorage = new PlayerStorage();

    public PlayerStorage getPlayerStorage() {
        return playerStorage;
    }
}
