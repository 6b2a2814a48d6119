/*
 * Turns configured message templates into coloured chat text and sends it to command senders. Each
 * template is looked up by key in PluginConfig. format then replaces the five colour tokens and
 * {prefix} with config values, then the caller's tokens, and finally passes the text to
 * ColorUtil.colorize. The config getters are called again on every format call, so no colour or
 * prefix value is cached here.
 */
package me.norrerio.foCoinflip.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.norrerio.foCoinflip.config.PluginConfig;

import org.bukkit.command.CommandSender;

public class MessageService {
    private final PluginConfig config;

    public MessageService(PluginConfig config) {
        this.config = config;
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Collections.emptyMap());
    }

    public void send(CommandSender sender, String key, Map<String, String> runtimeTokens) {
        sender.sendMessage(format(config.getMessage(key), runtimeTokens));
    }

    public String formatMessage(String key, Map<String, String> runtimeTokens) {
        return format(config.getMessage(key), runtimeTokens);
    }

    /**
     * Global tokens are matched with their braces as stored, while runtime keys get braces added
     * here, so a key "player" replaces {player}. Runtime values go in after the global pass, so a
     * {theme} inside a runtime value stays literal.
     */
    public String format(String template, Map<String, String> runtimeTokens) {
        // A missing template yields an empty string rather than null.
        if (template == null) {
            return "";
        }

        String text = template;
        Map<String, String> globalTokens = globalTokens();
        for (Map.Entry<String, String> token : globalTokens.entrySet()) {
            text = text.replace(token.getKey(), token.getValue());
        }

        if (runtimeTokens != null) {
            for (Map.Entry<String, String> token : runtimeTokens.entrySet()) {
                text = text.replace("{" + token.getKey() + "}", token.getValue());
            }
        }

        return ColorUtil.colorize(text);
    }

    /**
     * Each line is formatted on its own, and the list order is kept.
     */
    public List<String> formatList(List<String> lines, Map<String, String> runtimeTokens) {
        return lines.stream()
                .map(line -> format(line, runtimeTokens))
                .collect(Collectors.toList());
    }

    private Map<String, String> globalTokens() {
        // LinkedHashMap keeps insertion order, so replacements run in the order the tokens are put
        // below.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("{theme}", config.getColorTheme());
        map.put("{muted}", config.getColorMuted());
        map.put("{white}", config.getColorWhite());
        map.put("{good}", config.getColorGood());
        map.put("{bad}", config.getColorBad());
        // The prefix is inserted after the colour tokens, so its own colour tokens are resolved here
        String resolvedPrefix = config.getPrefix()
                .replace("{theme}", config.getColorTheme())
                .replace("{muted}", config.getColorMuted())
                .replace("{white}", config.getColorWhite())
                .replace("{good}", config.getColorGood())
                .replace("{bad}", config.getColorBad());
        map.put("{prefix}", resolvedPrefix);
        return map;
    }
}
