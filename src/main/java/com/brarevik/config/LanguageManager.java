/*
 * Loads translated strings from JSON files in the plugin's lang folder and renders them as
 * Adventure components through a MiniMessage parser that also knows the c_* color tags. load()
 * copies the bundled files out, reads the configured language into messages and, when that is not
 * en_us, reads en_us into fallback. Each file read also passes through a patch step that swaps
 * values still equal to an older bundled default. Lookups try messages first and then fallback,
 * and the getters turn an absent or wrong-shaped entry into a visible red "Missing" line instead
 * of throwing. Until load() runs, every getter returns those placeholders, and calling load()
 * again rebuilds both maps from disk.
 */
package com.brarevik.config;

import com.brarevik.Brarevik;
import com.brarevik.BrarevikColors;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.StyleBuilderApplicable;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;

public class LanguageManager {

    private final Brarevik plugin;
    /**
     * Keys from the selected language file. Values are JSON primitives for single messages or
     * arrays for lore, so the getters check the shape before reading.
     */
    private final Map<String, JsonElement> messages = new HashMap<>();
    /** English baseline kept in memory, used as the fallback for any key the selected
     *  language file doesn't define. */
    private final Map<String, JsonElement> fallback = new HashMap<>();
    private final MiniMessage miniMessage;

    public LanguageManager(Brarevik plugin) {
        this.plugin = plugin;
        // Standard MiniMessage tags plus c_* styling tags backed by BrarevikColors, so language
        // strings can write e.g. <c_gold>text.
        this.miniMessage = MiniMessage.builder()
                .tags(TagResolver.builder()
                        .resolver(StandardTags.defaults())
                        .tag("c_dark",    Tag.styling(new StyleBuilderApplicable[]{BrarevikColors.DARK}))
                        .tag("c_gold",    Tag.styling(new StyleBuilderApplicable[]{BrarevikColors.GOLD}))
                        .tag("c_smoke",   Tag.styling(new StyleBuilderApplicable[]{BrarevikColors.SMOKE}))
                        .tag("c_ember",   Tag.styling(new StyleBuilderApplicable[]{BrarevikColors.EMBER}))
                        .tag("c_ash",     Tag.styling(new StyleBuilderApplicable[]{BrarevikColors.ASH}))
                        .tag("c_success", Tag.styling(new StyleBuilderApplicable[]{BrarevikColors.SUCCESS}))
                        .tag("c_warning", Tag.styling(new StyleBuilderApplicable[]{BrarevikColors.WARNING}))
                        .tag("c_error",   Tag.styling(new StyleBuilderApplicable[]{BrarevikColors.ERROR}))
                        .tag("c_info",    Tag.styling(new StyleBuilderApplicable[]{BrarevikColors.INFO}))
                        .build())
                .build();
    }

    public void load() {
        // Both maps are cleared first so that a reload drops keys removed from the files, rather
        // than keeping stale entries.
        messages.clear();
        fallback.clear();
        File langFolder = new File(plugin.getDataFolder(), "lang");
        if (!langFolder.exists()) langFolder.mkdirs();

        // Copy the bundled language files into the data folder if they are not there yet.
        saveDefaultLangFile("en_us.json");
        saveDefaultLangFile("ru_ru.json");

        String langCode = plugin.getConfigManager().getLanguage();
        File langFile = new File(langFolder, langCode + ".json");

        // If the configured language has no file, en_us is read into messages. The equality check
        // below then leaves fallback empty, so no missing count is reported.
        if (!langFile.exists()) {
            plugin.getLogger().warning("Language file " + langCode + ".json not found! Falling back to en_us.json");
            langFile = new File(langFolder, "en_us.json");
        }

        File fallbackFile = new File(langFolder, "en_us.json");
        // File.equals compares the two paths, so en_us is not read twice. When the selected
        // language is en_us, fallback stays empty and every lookup is served from messages.
        if (!fallbackFile.equals(langFile)) {
            readInto(fallbackFile, fallback);
        }

        // Parsing finishes before any entry is copied, so a malformed file leaves messages empty.
        // Lookups then rely on fallback alone, and if that is empty too, every key shows as
        // Missing.
        if (readInto(langFile, messages)) {
            plugin.getLogger().info("Loaded language: " + langFile.getName() + " (" + messages.size() + " keys)");
            // Keys the selected file doesn't know about fall back to English at
            // lookup time; only the count of untranslated keys is logged.
            int missing = 0;
            // Counts only keys English has that the selected file lacks. For example, 120 fallback
            // keys against a file holding 115 of them logs 5; extra keys in the selected file are
            // ignored.
            for (String key : fallback.keySet()) {
                if (!messages.containsKey(key)) missing++;
            }
            if (missing > 0) {
                plugin.getLogger().warning(missing + " key(s) missing from " + langFile.getName()
                        + ", falling back to en_us for those.");
            }
        }
    }

    /**
     * Returns true only after a full parse. getAsJsonObject throws IllegalStateException when the
     * top level is not an object, and that case is logged and treated as a failed load. Entries
     * are put into target, so a duplicate key overwrites any earlier value.
     */
    private boolean readInto(File file, Map<String, JsonElement> target) {
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                target.put(entry.getKey(), entry.getValue());
            }
            // The patch step runs with the file's own name, so it only affects files that have
            // bundled counterparts under that name.
            updateUnmodifiedPatchMessages(file.getName(), target);
            return true;
        } catch (IOException | IllegalStateException | JsonParseException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load language file: " + file.getName() + ". Check for JSON syntax errors!", e);
            return false;
        }
    }

    /**
     * Values that still equal an old bundled default (lang/legacy_patch) are replaced
     * by the current bundled default. Values the server owner has edited are left alone.
     */
    private void updateUnmodifiedPatchMessages(String fileName, Map<String, JsonElement> target) {
        try (InputStream oldStream = plugin.getResource("lang/legacy_patch/" + fileName);
             InputStream currentStream = plugin.getResource("lang/" + fileName)) {
            // Plugin.getResource returns null for a resource missing from the jar. Without both
            // the old and the current default there is nothing to compare against, so the values
            // are left as read.
            if (oldStream == null || currentStream == null) {
                return;
            }

            JsonObject oldDefaults = JsonParser.parseReader(new InputStreamReader(oldStream, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject currentDefaults = JsonParser.parseReader(new InputStreamReader(currentStream, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : oldDefaults.entrySet()) {
                String key = entry.getKey();
                // JsonElement.equals compares by value, and a key absent from target gives null,
                // which never matches. For example, a stored value identical to the old default is
                // replaced by the current default, while an edited value or a key dropped from the
                // current defaults stays as it is.
                if (entry.getValue().equals(target.get(key)) && currentDefaults.has(key)) {
                    target.put(key, currentDefaults.get(key));
                }
            }
        } catch (IOException | IllegalStateException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to update default patch messages for " + fileName, e);
        }
    }

    private JsonElement lookup(String key) {
        // Returns null only when neither the selected file nor the English fallback defines the
        // key.
        JsonElement el = messages.get(key);
        return el != null ? el : fallback.get(key);
    }

    private void saveDefaultLangFile(String fileName) {
        File file = new File(plugin.getDataFolder(), "lang/" + fileName);
        // Files that already exist are never replaced, so a server owner's edits survive restarts;
        // only the patch step in readInto changes their values in memory.
        if (!file.exists()) {
            plugin.saveResource("lang/" + fileName, false);
        }
    }

    public Component get(String key, TagResolver... placeholders) {
        JsonElement el = lookup(key);
        // Arrays and objects count as missing here, so a lore key passed to get() renders the red
        // marker rather than throwing.
        String text = (el != null && el.isJsonPrimitive()) ? el.getAsString() : "<red>Missing: " + key;
        return miniMessage.deserialize(text, placeholders);
    }

    public Component getWithPrefix(String key, TagResolver... placeholders) {
        JsonElement prefixEl = lookup("prefix");
        JsonElement msgEl    = lookup(key);
        // The prefix is joined to the message text before parsing, so a tag left open in the
        // prefix also styles the message. A missing prefix simply becomes an empty string.
        String prefix = (prefixEl != null && prefixEl.isJsonPrimitive()) ? prefixEl.getAsString() : "";
        String text   = (msgEl != null && msgEl.isJsonPrimitive()) ? msgEl.getAsString() : "<red>Missing: " + key;
        return miniMessage.deserialize(prefix + text, placeholders);
    }

    public List<Component> getLore(String key, TagResolver... placeholders) {
        List<Component> lore = new ArrayList<>();
        JsonElement el = lookup(key);
        // An array gives one component per element, and a plain string gives a single-line list.
        // Any other shape produces one red marker line, which is parsed without the placeholders.
        if (el != null && el.isJsonArray()) {
            JsonArray arr = el.getAsJsonArray();
            for (JsonElement line : arr) {
                lore.add(miniMessage.deserialize(line.getAsString(), placeholders));
            }
        } else if (el != null && el.isJsonPrimitive()) {
            lore.add(miniMessage.deserialize(el.getAsString(), placeholders));
        } else {
            lore.add(miniMessage.deserialize("<red>Missing lore: " + key));
        }
        return lore;
    }

    /** Raw translation string only, no MiniMessage parsing applied; the key itself if missing. */
    public String getRaw(String key) {
        JsonElement el = lookup(key);
        return (el != null && el.isJsonPrimitive()) ? el.getAsString() : key;
    }
}
