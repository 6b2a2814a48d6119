// Stand-in for Paper's profile API: a player's id, name and properties such as the skin texture.
package com.destroystokyo.paper.profile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerProfile {
    private final UUID id;
    private final String name;
    private final Map<String, ProfileProperty> properties = new ConcurrentHashMap<>();

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setProperty(ProfileProperty property) {
        properties.put(property.getName(), property);
    }

    /**
     * The value of the "textures" property, or null when none is set.
     */
    public String getTexture() {
        ProfileProperty textures = properties.get("textures");
        return textures == null ? null : textures.getValue();
    }
}
