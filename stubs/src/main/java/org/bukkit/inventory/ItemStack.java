// Stand-in for the Paper server API: an item with its type and meta.
package org.bukkit.inventory;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
        this.meta = type == Material.PLAYER_HEAD ? new ServerSkullMeta() : new ItemMeta();
    }

    public Material getType() {
        return type;
    }

    public ItemMeta getItemMeta() {
        return meta;
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta;
        return true;
    }

    /**
     * As on Paper, a head's meta is of the server's own class, which is not public: reflection
     * reaches its methods only through SkullMeta.
     */
    private static final class ServerSkullMeta extends SkullMeta {
        @Override
        public void setPlayerProfile(PlayerProfile playerProfile) {
            super.setPlayerProfile(playerProfile);
        }
    }
}
