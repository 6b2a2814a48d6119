/*
 * Puts a player's SkinsRestorer skin on a SkullMeta through reflection alone. applySkin gets a
 * texture per owner through a lazily built SkinsRestorerBridge and caches the result, empty ones
 * included, per UUID. It then hands the texture to a lazily built PaperProfileBridge, which
 * creates a Paper profile with a textures property and sets it on the meta. A failure to build
 * either bridge sets unavailable, after which applySkin returns false on every call.
 */
package me.norrerio.foCoinflip.gui;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

final class SkinsRestorerSkullService {
	private static final String SKINS_RESTORER_PLUGIN = "SkinsRestorer";
	private static final String TEXTURES_PROPERTY = "textures";

	private final JavaPlugin plugin;
	/**
	 * Empty Optionals are cached as well, so an owner with no stored skin is not queried again;
	 * nothing in this class removes entries.
	 */
	private final Map<UUID, Optional<SkinTexture>> textureCache = new ConcurrentHashMap<>();

	/**
	 * Once set it stays true for the life of the service and is checked first in applySkin.
	 */
	private volatile boolean unavailable;
	/**
	 * Both bridges are built on first use; concurrent first calls may each build one, and the last
	 * assignment is kept.
	 */
	private volatile PaperProfileBridge paperProfileBridge;
	private volatile SkinsRestorerBridge skinsRestorerBridge;

	SkinsRestorerSkullService(JavaPlugin plugin) {
		this.plugin = plugin;
	}

	boolean applySkin(SkullMeta meta, UUID ownerId, String ownerName) {
		// The enabled check runs on every call, so a disabled SkinsRestorer plugin returns false
		// before any reflection or caching.
		if (unavailable || !Bukkit.getPluginManager().isPluginEnabled(SKINS_RESTORER_PLUGIN)) {
			return false;
		}

		// ConcurrentHashMap applies fetchTexture at most once per absent owner. If the bridge
		// cannot be built, that owner's empty result is cached too.
		Optional<SkinTexture> texture = textureCache.computeIfAbsent(ownerId, ignored -> fetchTexture(ownerId));
		if (texture.isEmpty()) {
			return false;
		}

		// The Paper bridge is built only once a texture exists, so Paper lookups are never
		// attempted for owners without a skin.
		PaperProfileBridge bridge = paperProfileBridge();
		return bridge != null && bridge.apply(meta, ownerId, ownerName, texture.get());
	}

	private Optional<SkinTexture> fetchTexture(UUID ownerId) {
		SkinsRestorerBridge bridge = skinsRestorerBridge();
		if (bridge == null) {
			return Optional.empty();
		}
		return bridge.getStoredTexture(ownerId);
	}

	private SkinsRestorerBridge skinsRestorerBridge() {
		// The volatile field is read once into a local so the null check and the return see the
		// same value.
		SkinsRestorerBridge bridge = skinsRestorerBridge;
		if (bridge != null) {
			return bridge;
		}

		try {
			bridge = SkinsRestorerBridge.create();
			skinsRestorerBridge = bridge;
			return bridge;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
			// Any failure here disables the whole service, Paper texture support included, and is
			// logged only at fine level.
			unavailable = true;
			plugin.getLogger().fine("SkinsRestorer skull support unavailable: " + exception.getClass().getSimpleName());
			return null;
		}
	}

	private PaperProfileBridge paperProfileBridge() {
		PaperProfileBridge bridge = paperProfileBridge;
		if (bridge != null) {
			return bridge;
		}

		try {
			bridge = PaperProfileBridge.create();
			paperProfileBridge = bridge;
			return bridge;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
			unavailable = true;
			plugin.getLogger().fine("Paper skull texture support unavailable: " + exception.getClass().getSimpleName());
			return null;
		}
	}

	/**
	 * The signature may be null or blank; createProperty then falls back to the unsigned property
	 * constructor.
	 */
	private record SkinTexture(String value, String signature) {
	}

	private static final class SkinsRestorerBridge {
		private final Object playerStorage;
		private final Method getSkinOfPlayer;
		private final Method getValue;
		private final Method getSignature;

		private SkinsRestorerBridge(Object playerStorage, Method getSkinOfPlayer, Method getValue, Method getSignature) {
			this.playerStorage = playerStorage;
			this.getSkinOfPlayer = getSkinOfPlayer;
			this.getValue = getValue;
			this.getSignature = getSignature;
		}

		static SkinsRestorerBridge create() throws ReflectiveOperationException {
			// The chain runs provider, then API, then player storage, then getSkinOfPlayer(UUID).
			// The method handles found here are reused for every later lookup.
			Class<?> providerClass = Class.forName("net.skinsrestorer.api.SkinsRestorerProvider");
			Object api = providerClass.getMethod("get").invoke(null);
			Object playerStorage = api.getClass().getMethod("getPlayerStorage").invoke(api);
			Method getSkinOfPlayer = playerStorage.getClass().getMethod("getSkinOfPlayer", UUID.class);
			Class<?> skinPropertyClass = Class.forName("net.skinsrestorer.api.property.SkinProperty");
			return new SkinsRestorerBridge(
					playerStorage,
					getSkinOfPlayer,
					skinPropertyClass.getMethod("getValue"),
					skinPropertyClass.getMethod("getSignature")
			);
		}

		Optional<SkinTexture> getStoredTexture(UUID ownerId) {
			try {
				Object result = getSkinOfPlayer.invoke(playerStorage, ownerId);
				// A result that is not an Optional is treated the same as no stored skin.
				if (!(result instanceof Optional<?> optional) || optional.isEmpty()) {
					return Optional.empty();
				}
				Object skinProperty = optional.get();
				String value = (String) getValue.invoke(skinProperty);
				String signature = (String) getSignature.invoke(skinProperty);
				// A blank texture value counts as no skin, while a null or blank signature is
				// still accepted.
				if (value == null || value.isBlank()) {
					return Optional.empty();
				}
				return Optional.of(new SkinTexture(value, signature));
			} catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
				return Optional.empty();
			}
		}
	}

	private static final class PaperProfileBridge {
		private final Method createProfile;
		private final Class<?> profileClass;
		private final Constructor<?> signedPropertyConstructor;
		private final Constructor<?> unsignedPropertyConstructor;

		private PaperProfileBridge(
				Method createProfile,
				Class<?> profileClass,
				Constructor<?> signedPropertyConstructor,
				Constructor<?> unsignedPropertyConstructor
		) {
			this.createProfile = createProfile;
			this.profileClass = profileClass;
			this.signedPropertyConstructor = signedPropertyConstructor;
			this.unsignedPropertyConstructor = unsignedPropertyConstructor;
		}

		static PaperProfileBridge create() throws ReflectiveOperationException {
			Class<?> profileClass = Class.forName("com.destroystokyo.paper.profile.PlayerProfile");
			Class<?> propertyClass = Class.forName("com.destroystokyo.paper.profile.ProfileProperty");
			return new PaperProfileBridge(
					Bukkit.class.getMethod("createProfile", UUID.class, String.class),
					profileClass,
					propertyClass.getConstructor(String.class, String.class, String.class),
					propertyClass.getConstructor(String.class, String.class)
			);
		}

		boolean apply(SkullMeta meta, UUID ownerId, String ownerName, SkinTexture texture) {
			try {
				Object profile = createProfile.invoke(null, ownerId, ownerName);
				Object property = createProperty(texture);
				// setProperty is looked up on each call against the runtime class of the property
				// just built.
				profileClass.getMethod("setProperty", property.getClass()).invoke(profile, property);
				SkullMeta.class.getMethod("setPlayerProfile", profileClass).invoke(meta, profile);
				return true;
			} catch (IllegalAccessException | InstantiationException | InvocationTargetException
					 | NoSuchMethodException | RuntimeException exception) {
				return false;
			}
		}

		private Object createProperty(SkinTexture texture) throws InstantiationException,
				IllegalAccessException, InvocationTargetException {
			// For example, with signature "" the two-argument constructor runs with ("textures",
			// value); with a non-blank signature the three-argument one adds it.
			if (texture.signature() == null || texture.signature().isBlank()) {
				return unsignedPropertyConstructor.newInstance(TEXTURES_PROPERTY, texture.value());
			}
			return signedPropertyConstructor.newInstance(TEXTURES_PROPERTY, texture.value(), texture.signature());
		}
	}
}
