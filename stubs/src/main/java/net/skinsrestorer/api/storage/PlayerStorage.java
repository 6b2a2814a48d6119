// Stand-in for SkinsRestorer's API: the skin texture stored for each player.
package net.skinsrestorer.api.storage;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.skinsrestorer.api.property.SkinProperty;

public final class PlayerStorage {
    private final Map<UUID, SkinProperty> skins = new ConcurrentHashMap<>();

    public Optional<SkinProperty> getSkinOfPlayer(UUID playerId) {
        return Optional.ofNullable(skins.get(playerId));
    }

    public void setSkinOfPlayer(UUID playerId, SkinProperty skin) {
        skins.put(playerId, skin);
    }
}
