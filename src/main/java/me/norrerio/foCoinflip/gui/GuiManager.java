package me.norrerio.foCoinflip.gui;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import me.norrerio.foCoinflip.CoinflipManager;
import me.norrerio.foCoinflip.config.PluginConfig;
import me.norrerio.foCoinflip.input.InputGuiService;
import me.norrerio.foCoinflip.input.InputRequest;
import me.norrerio.foCoinflip.logging.PluginLog;
import me.norrerio.foCoinflip.model.Coinflip;
import me.norrerio.foCoinflip.model.FlipResolution;
import me.norrerio.foCoinflip.prompt.PromptManager;
import me.norrerio.foCoinflip.stats.PlayerStats;
import me.norrerio.foCoinflip.stats.StatsRepository;
import me.norrerio.foCoinflip.util.MessageService;
import me.norrerio.foCoinflip.util.MoneyUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Builds the main menu, the flip animation and the admin editor, and turns clicks in them into
 * manager calls. Money has already moved when an animation starts; the animation only shows the
 * result.
 */
public class GuiManager {
	private static final int PAGE_SIZE = 45;
	private static final int EMPTY_SLOT = 22;
	private static final int PREVIOUS_SLOT = 45;
	private static final int STATS_SLOT = 47;
	private static final int CREATE_SLOT = 49;
	private static final int CLOSE_SLOT = 51;
	private static final int NEXT_SLOT = 53;
	private static final int COIN_SLOT = 13;

	/**
	 * Number rows of the admin editor. The minimum is read from the config because the maximum
	 * bet may not go below the current minimum bet; an infinite maximum means no upper bound.
	 */
	private static final List<NumberSetting> NUMBER_SETTINGS = List.of(
			new NumberSetting(9, "settings.tax-percent", "Tax percent", Kind.PERCENT,
					PluginConfig::getTaxPercent, ignored -> 0.0, 100.0),
			new NumberSetting(10, "settings.min-bet", "Minimum bet", Kind.MONEY,
					PluginConfig::getMinBet, ignored -> 0.0, Double.POSITIVE_INFINITY),
			new NumberSetting(11, "settings.max-bet", "Maximum bet", Kind.MONEY,
					PluginConfig::getMaxBet, PluginConfig::getMinBet, Double.POSITIVE_INFINITY),
			new NumberSetting(12, "settings.animation.duration-ticks", "Animation duration (ticks)", Kind.TICKS,
					PluginConfig::getAnimationDurationTicks, ignored -> 20, Double.POSITIVE_INFINITY),
			new NumberSetting(13, "settings.animation.frame-interval-ticks", "Frame interval (ticks)", Kind.TICKS,
					PluginConfig::getAnimationFrameIntervalTicks, ignored -> 1, Double.POSITIVE_INFINITY)
	);

	private static final List<ToggleSetting> TOGGLE_SETTINGS = List.of(
			new ToggleSetting(14, "settings.lock-animation-gui", "Lock animation GUI", PluginConfig::isLockAnimationGui),
			new ToggleSetting(15, "settings.announce-coinflip-result", "Announce results",
					PluginConfig::isAnnounceCoinflipResult),
			new ToggleSetting(16, "settings.compact-money-format", "Compact money format", PluginConfig::isCompactMoneyFormat),
			new ToggleSetting(17, "native-dialogs.enabled", "Native dialogs", PluginConfig::isNativeDialogsEnabled)
	);

	private final JavaPlugin plugin;
	private final PluginConfig config;
	private final MessageService messageService;
	private final CoinflipManager coinflipManager;
	private final StatsRepository statsRepository;
	private final PromptManager promptManager;
	private final SkinsRestorerSkullService skullService;
	/**
	 * Replaced on every reload, so editor inputs always open through the newest service.
	 */
	private volatile InputGuiService inputGuiService;
	/**
	 * Rolling animations by session id, used only on the main thread. A session leaves this map as
	 * soon as it shows its result.
	 */
	private final Map<UUID, AnimationSession> sessions = new HashMap<>();

	public GuiManager(
			JavaPlugin plugin,
			PluginConfig config,
			MessageService messageService,
			CoinflipManager coinflipManager,
			StatsRepository statsRepository,
			PromptManager promptManager,
			InputGuiService inputGuiService
	) {
		this.plugin = plugin;
		this.config = config;
		this.messageService = messageService;
		this.coinflipManager = coinflipManager;
		this.statsRepository = statsRepository;
		this.promptManager = promptManager;
		this.inputGuiService = inputGuiService;
		this.skullService = new SkinsRestorerSkullService(plugin);
	}

	public void setInputGuiService(InputGuiService inputGuiService) {
		this.inputGuiService = inputGuiService;
	}

	/**
	 * The page is clamped to the pages that exist, so a stale page number (a flip was taken
	 * meanwhile) shows the last page instead of an empty one.
	 */
	public void openMainMenu(Player player, int page) {
		List<Coinflip> flips = coinflipManager.getActiveCoinflips();
		int lastPage = Math.max(0, (flips.size() - 1) / PAGE_SIZE);
		int shownPage = Math.min(Math.max(0, page), lastPage);
		MainGuiHolder holder = new MainGuiHolder(shownPage);
		Inventory inventory = Bukkit.createInventory(holder, 54, format(config.getMainGuiTitle()));
		FileConfiguration gui = config.mainGui();

		int first = shownPage * PAGE_SIZE;
		int end = Math.min(flips.size(), first + PAGE_SIZE);
		for (int index = first; index < end; index++) {
			Coinflip flip = flips.get(index);
			int slot = index - first;
			inventory.setItem(slot, head(flip.getCreatorId(), flip.getCreatorName(), gui, "coinflip-item",
					Map.of("player", flip.getCreatorName(), "amount", money(flip.getStake()))));
			// The holder remembers the flip id, so a click still finds the flip shown even if the
			// list has changed since.
			holder.bindSlot(slot, flip.getId());
		}
		if (first == end) {
			inventory.setItem(EMPTY_SLOT, item(Material.PAPER, gui, "empty-item", Map.of()));
		}

		if (shownPage > 0) {
			inventory.setItem(PREVIOUS_SLOT, item(Material.ARROW, gui, "items.previous", Map.of()));
		}
		PlayerStats stats = statsRepository.getStats(player.getUniqueId());
		inventory.setItem(STATS_SLOT, item(Material.BOOK, gui, "items.stats", Map.of("won", money(stats.totalWon()),
				"lost", money(stats.totalLost()), "sum", money(stats.totalSum()))));
		inventory.setItem(CREATE_SLOT, item(Material.EMERALD, gui, "items.create",
				Map.of("min", money(config.getMinBet()), "max", money(config.getMaxBet()))));
		inventory.setItem(CLOSE_SLOT, item(Material.BARRIER, gui, "items.close", Map.of()));
		if (end < flips.size()) {
			inventory.setItem(NEXT_SLOT, item(Material.ARROW, gui, "items.next", Map.of()));
		}

		player.openInventory(inventory);
		PluginLog.debug(plugin, "Main menu opened. player=" + player.getName() + ", page=" + shownPage
				+ ", flips=" + flips.size());
	}

	/**
	 * Flip slots are checked first, because only the holder knows which slots show a flip. The
	 * arrows are not tested for visibility: next past the last page just reopens the last page.
	 */
	public void handleMainClick(Player player, MainGuiHolder holder, int slot) {
		UUID flipId = holder.getCoinflip(slot);
		if (flipId != null) {
			joinFlip(player, holder, flipId);
			return;
		}
		switch (slot) {
			case PREVIOUS_SLOT -> {
				if (holder.getPage() > 0) {
					openMainMenu(player, holder.getPage() - 1);
				}
			}
			case NEXT_SLOT -> openMainMenu(player, holder.getPage() + 1);
			case CLOSE_SLOT -> player.closeInventory();
			case CREATE_SLOT -> promptCreate(player);
			default -> {
			}
		}
	}

	public void openAdminEditor(Player player) {
		Inventory inventory = Bukkit.createInventory(new AdminEditorHolder(), 27, format(config.getAdminGuiTitle()));
		for (NumberSetting setting : NUMBER_SETTINGS) {
			inventory.setItem(setting.slot(), editorItem(setting.kind() == Kind.TICKS ? Material.CLOCK : Material.GOLD_INGOT,
					setting.label(), "{white}" + display(setting.kind(), setting.current().applyAsDouble(config)),
					"Click to change it."));
		}
		for (ToggleSetting setting : TOGGLE_SETTINGS) {
			boolean enabled = setting.current().test(config);
			inventory.setItem(setting.slot(), editorItem(enabled ? Material.LIME_DYE : Material.GRAY_DYE,
					setting.label(), enabled ? "{good}Enabled" : "{bad}Disabled",
					enabled ? "Click to turn it off." : "Click to turn it on."));
		}
		player.openInventory(inventory);
	}

	/**
	 * Toggles save at once; number settings go through the input service and save from its
	 * callback. Either way the editor is reopened so the new value is visible.
	 */
	public void handleAdminClick(Player player, int slot) {
		for (ToggleSetting setting : TOGGLE_SETTINGS) {
			if (setting.slot() == slot) {
				boolean value = !setting.current().test(config);
				config.setValue(setting.path(), value);
				PluginLog.info(plugin, "Admin setting changed. player=" + player.getName() + ", setting="
						+ setting.path() + ", value=" + value);
				openAdminEditor(player);
				return;
			}
		}
		for (NumberSetting setting : NUMBER_SETTINGS) {
			if (setting.slot() == slot) {
				openNumberInput(player, setting);
				return;
			}
		}
	}

	/**
	 * With the lock on, a viewer who closes a rolling animation gets it back on the next tick;
	 * reopening inside the close event itself is not allowed. Without the lock the player simply
	 * stops watching, and still gets the result message at the end. A finished session is no
	 * longer in the map, so closing its result screen is left alone.
	 */
	public void handleAnimationClose(Player player, AnimationHolder holder) {
		AnimationSession session = sessions.get(holder.getSessionId());
		if (session == null) {
			return;
		}
		UUID playerId = player.getUniqueId();
		if (config.isLockAnimationGui() && session.viewers.contains(playerId)) {
			Bukkit.getScheduler().runTask(plugin, () -> {
				// The flip may have finished or the player left during that tick.
				if (sessions.containsKey(session.id) && player.isOnline() && session.viewers.contains(playerId)) {
					player.openInventory(session.inventory);
				}
			});
			return;
		}
		session.viewers.remove(playerId);
		PluginLog.debug(plugin, "Animation closed. player=" + player.getName() + ", session=" + session.id);
	}

	public void handlePlayerQuit(UUID playerId) {
		promptManager.clear(playerId);
		stopWatching(playerId);
	}

	/**
	 * Every refusal tells the player why. A flip that is gone also reopens the page, so it
	 * disappears from the menu.
	 */
	private void joinFlip(Player player, MainGuiHolder holder, UUID flipId) {
		CoinflipManager.JoinResponse response = coinflipManager.joinFlip(player, flipId);
		switch (response.status()) {
			case SUCCESS -> startAnimation(response.resolution());
			case NOT_FOUND -> {
				messageService.send(player, "flip-not-found");
				openMainMenu(player, holder.getPage());
			}
			case OWN_FLIP -> messageService.send(player, "own-flip");
			case ALREADY_IN_PROGRESS -> messageService.send(player, "flip-in-progress");
			case INSUFFICIENT_FUNDS -> messageService.send(player, "not-enough-money");
			case ECONOMY_ERROR -> messageService.send(player, "economy-error");
		}
	}

	/**
	 * Same checks as the create command. A refused amount throws, so the prompt says why and asks
	 * again; refusals from the manager (funds, an open flip) end the prompt with their message.
	 */
	private void promptCreate(Player player) {
		String promptFormat = messageService.formatMessage("create-prompt-format",
				Map.of("min", money(config.getMinBet()), "max", money(config.getMaxBet())));
		promptManager.begin(player, promptFormat, input -> {
			// The bounds are read again here, since the config may have changed while the player
			// was typing.
			double amount = parse(Kind.MONEY, input);
			if (amount < config.getMinBet()) {
				throw new IllegalArgumentException("The minimum bet is " + money(config.getMinBet()) + ".");
			}
			if (amount > config.getMaxBet()) {
				throw new IllegalArgumentException("The maximum bet is " + money(config.getMaxBet()) + ".");
			}
			CoinflipManager.CreateResponse response = coinflipManager.createFlip(player, amount);
			switch (response.result()) {
				case SUCCESS -> {
					messageService.send(player, "flip-created", Map.of("amount", money(amount)));
					openMainMenu(player, 0);
				}
				case ALREADY_HAS_FLIP -> messageService.send(player, "already-has-flip");
				case INSUFFICIENT_FUNDS -> messageService.send(player, "not-enough-money");
				case ECONOMY_ERROR -> messageService.send(player, "economy-error");
			}
		});
	}

	/**
	 * Both players watch one shared inventory, so a frame set once is seen by everyone. The
	 * duration and interval are read once, so a reload does not change an animation midway.
	 */
	private void startAnimation(FlipResolution resolution) {
		Coinflip flip = resolution.flip();
		UUID sessionId = UUID.randomUUID();
		Inventory inventory = Bukkit.createInventory(new AnimationHolder(sessionId), 27,
				format(config.getAnimationGuiTitle()));
		FileConfiguration gui = config.animationGui();
		String amount = money(flip.getStake());
		// The two rolling heads never change, so they are built once and alternated.
		List<ItemStack> frames = List.of(
				head(flip.getCreatorId(), flip.getCreatorName(), gui, "rolling-item",
						Map.of("player", flip.getCreatorName(), "amount", amount)),
				head(resolution.joinerId(), resolution.joinerName(), gui, "rolling-item",
						Map.of("player", resolution.joinerName(), "amount", amount)));
		AnimationSession session = new AnimationSession(sessionId, resolution, inventory, frames);
		sessions.put(sessionId, session);

		for (UUID playerId : List.of(flip.getCreatorId(), resolution.joinerId())) {
			Player viewer = onlinePlayer(playerId);
			if (viewer == null) {
				continue;
			}
			// A player still locked in another rolling flip leaves it first; otherwise the two
			// locks would keep reopening each other's inventory.
			stopWatching(playerId);
			session.viewers.add(playerId);
			viewer.openInventory(inventory);
		}

		int interval = config.getAnimationFrameIntervalTicks();
		int duration = config.getAnimationDurationTicks();
		session.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> advance(session, interval, duration), 0L, interval);
		PluginLog.debug(plugin, "Animation started. id=" + flip.getId() + ", session=" + sessionId
				+ ", viewers=" + session.viewers.size());
	}

	private void advance(AnimationSession session, int interval, int duration) {
		// Long arithmetic, so a very long configured duration cannot overflow the elapsed ticks.
		if ((long) session.frame * interval < duration) {
			session.inventory.setItem(COIN_SLOT, session.frames.get(session.frame % 2));
			session.frame++;
			return;
		}
		finish(session);
	}

	/**
	 * The session is removed first, so a viewer who closes the result screen is no longer held in
	 * it.
	 */
	private void finish(AnimationSession session) {
		session.task.cancel();
		sessions.remove(session.id);

		FlipResolution resolution = session.resolution;
		session.inventory.setItem(COIN_SLOT, head(resolution.winnerId(), resolution.winnerName(), config.animationGui(),
				"result-item", Map.of("winner", resolution.winnerName(), "loser", resolution.loserName(),
						"pot", money(resolution.pot()), "tax", money(resolution.tax()), "payout", money(resolution.payout()))));

		Map<String, String> tokens = Map.of("winner", resolution.winnerName(), "loser", resolution.loserName(),
				"payout", money(resolution.payout()), "amount", money(resolution.flip().getStake()));
		sendIfOnline(resolution.winnerId(), "flip-won", tokens);
		sendIfOnline(resolution.loserId(), "flip-lost", tokens);
		if (config.isAnnounceCoinflipResult()) {
			for (Player online : Bukkit.getOnlinePlayers()) {
				messageService.send(online, "flip-announce", tokens);
			}
		}
		PluginLog.info(plugin, "Animation finished. id=" + resolution.flip().getId() + ", winner="
				+ resolution.winnerName() + ", loser=" + resolution.loserName() + ", payout=" + resolution.payout());
	}

	/**
	 * Bounds are shown as display text; the dialog and the chat prompt only show them. The real
	 * check happens in the submit callback.
	 */
	private void openNumberInput(Player player, NumberSetting setting) {
		Kind kind = setting.kind();
		String minimum = display(kind, setting.minimum().applyAsDouble(config));
		boolean unbounded = Double.isInfinite(setting.maximum());
		String maximum = unbounded ? "no limit" : display(kind, setting.maximum());
		String chatFormat = kind.noun + (unbounded ? " of at least " + minimum : " from " + minimum + " to " + maximum);
		inputGuiService.openInput(player, new InputRequest(
				kind == Kind.MONEY ? "editor-money-input" : "editor-number-input",
				setting.label(), display(kind, setting.current().applyAsDouble(config)), minimum, maximum, chatFormat,
				input -> saveNumber(player, setting, input), () -> openAdminEditor(player)));
	}

	/**
	 * Keeps to the bounds PluginConfig's getters enforce, so the saved value is the value used.
	 * The minimum is read now, because the minimum bet may have changed since the input opened.
	 */
	private void saveNumber(Player player, NumberSetting setting, String input) {
		Kind kind = setting.kind();
		double value = parse(kind, input);
		double minimum = setting.minimum().applyAsDouble(config);
		if (value < minimum) {
			throw new IllegalArgumentException("The value must be at least " + display(kind, minimum) + ".");
		}
		if (value > setting.maximum()) {
			throw new IllegalArgumentException("The value must be at most " + display(kind, setting.maximum()) + ".");
		}
		Object saved = kind == Kind.TICKS ? (Object) Integer.valueOf((int) value) : Double.valueOf(value);
		config.setValue(setting.path(), saved);
		PluginLog.info(plugin, "Admin setting changed. player=" + player.getName() + ", setting=" + setting.path()
				+ ", value=" + saved);
		openAdminEditor(player);
	}

	/**
	 * Java's own NumberFormatException text is not meant for players, so it is replaced with a
	 * short reason. NaN and infinity parse fine but would pass every bound check, so they are
	 * refused here too.
	 */
	private double parse(Kind kind, String input) {
		double value;
		try {
			value = switch (kind) {
				case MONEY -> MoneyUtil.parseAmount(input);
				case TICKS -> Integer.parseInt(input);
				case PERCENT -> Double.parseDouble(input);
			};
		} catch (NumberFormatException exception) {
			throw new IllegalArgumentException(kind.invalidReason);
		}
		if (!Double.isFinite(value)) {
			throw new IllegalArgumentException(kind.invalidReason);
		}
		return value;
	}

	/**
	 * Plain numbers lose a trailing ".0", so a tax of 5 reads "5" rather than "5.0".
	 */
	private String display(Kind kind, double value) {
		if (kind == Kind.MONEY) {
			return money(value);
		}
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	/**
	 * The compact setting is read on every call, so an editor change shows at once.
	 */
	private String money(double amount) {
		return MoneyUtil.format(amount, config.isCompactMoneyFormat());
	}

	private String format(String template) {
		return messageService.format(template, Map.of());
	}

	private void stopWatching(UUID playerId) {
		for (AnimationSession session : sessions.values()) {
			session.viewers.remove(playerId);
		}
	}

	private void sendIfOnline(UUID playerId, String key, Map<String, String> tokens) {
		Player player = onlinePlayer(playerId);
		if (player != null) {
			messageService.send(player, key, tokens);
		}
	}

	private Player onlinePlayer(UUID playerId) {
		Player player = Bukkit.getPlayer(playerId);
		return player != null && player.isOnline() ? player : null;
	}

	private ItemStack item(Material material, FileConfiguration file, String path, Map<String, String> tokens) {
		ItemStack item = new ItemStack(material);
		return describe(item, item.getItemMeta(), file, path, tokens);
	}

	private ItemStack editorItem(Material material, String label, String current, String action) {
		ItemStack item = new ItemStack(material);
		return describe(item, item.getItemMeta(), format("{theme}" + label),
				messageService.formatList(List.of("{muted}Current: " + current, "{muted}" + action), Map.of()));
	}

	/**
	 * The SkinsRestorer texture is tried first, because a skin set through it (or an offline-mode
	 * account) is not what the plain owner lookup shows; the plain owner is the fallback.
	 */
	private ItemStack head(UUID ownerId, String ownerName, FileConfiguration file, String path,
			Map<String, String> tokens) {
		ItemStack head = new ItemStack(Material.PLAYER_HEAD);
		SkullMeta meta = (SkullMeta) head.getItemMeta();
		if (!skullService.applySkin(meta, ownerId, ownerName)) {
			meta.setOwningPlayer(Bukkit.getOfflinePlayer(ownerId));
		}
		return describe(head, meta, file, path, tokens);
	}

	private ItemStack describe(ItemStack item, ItemMeta meta, FileConfiguration file, String path,
			Map<String, String> tokens) {
		return describe(item, meta, messageService.format(file.getString(path + ".name", ""), tokens),
				messageService.formatList(file.getStringList(path + ".lore"), tokens));
	}

	private ItemStack describe(ItemStack item, ItemMeta meta, String name, List<String> lore) {
		meta.setDisplayName(name);
		meta.setLore(lore);
		item.setItemMeta(meta);
		return item;
	}

	/**
	 * How a number setting is typed, shown and stored: percent and ticks as plain numbers, money
	 * through MoneyUtil.
	 */
	private enum Kind {
		PERCENT("a number", "Not a number."),
		MONEY("an amount", "Not a valid amount."),
		TICKS("a whole number", "Not a whole number.");

		private final String noun;
		private final String invalidReason;

		Kind(String noun, String invalidReason) {
			this.noun = noun;
			this.invalidReason = invalidReason;
		}
	}

	private record NumberSetting(int slot, String path, String label, Kind kind, ToDoubleFunction<PluginConfig> current,
			ToDoubleFunction<PluginConfig> minimum, double maximum) {
	}

	private record ToggleSetting(int slot, String path, String label, Predicate<PluginConfig> current) {
	}

	/**
	 * Touched only on the main thread, from the timer, close events and quits, so plain fields and
	 * sets are enough.
	 */
	private static final class AnimationSession {
		private final UUID id;
		private final FlipResolution resolution;
		private final Inventory inventory;
		private final List<ItemStack> frames;
		private final Set<UUID> viewers = new HashSet<>();
		private BukkitTask task;
		private int frame;

		private AnimationSession(UUID id, FlipResolution resolution, Inventory inventory, List<ItemStack> frames) {
			this.id = id;
			this.resolution = resolution;
			this.inventory = inventory;
			this.frames = frames;
		}
	}
}
