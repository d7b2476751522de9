package com.brarevik.listener;

import com.brarevik.Brarevik;
import com.brarevik.data.PlayerData;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Захват чата с поддержкой ответов QChat.
 * <p>
 * Когда у зависимого игрока включена зависимость, мы захватываем его чат
 * и вставляем "помехи" — слова/фразы, отражающие состояние.
 * <p>
 * Ответы QChat начинаются с префикса $GOS:playerId:name.
 * Мы перехватываем AsyncChatEvent, анализируем, вставляем помехи.
 */
public class RpChatListener implements Listener {

    private final Brarevik plugin;
    /**
     * java.util.Random is thread-safe, so this one instance can be shared by concurrent async chat
     * threads.
     */
    private final Random random = new Random();

    // Паттерн для QChat ответов: $GOS:playerId:name
    private static final Pattern QCHAT_REPLY_PATTERN = Pattern.compile(
            "^([^\\s]?\\$GOS:\\d+:[a-zA-Z0-9_]+\\s+)(.*)$"
    );

    // "Помехи" для стейджей 1-2
    private static final String[] LIGHT_INSERTS = {
            "chat_insert_light_1",
            "chat_insert_light_2",
            "chat_insert_light_3"
    };

    // "Помехи" для стейджей 3-4 (более плотные)
    private static final String[] HEAVY_INSERTS = {
            "chat_insert_heavy_1",
            "chat_insert_heavy_2",
            "chat_insert_heavy_3",
            "chat_insert_heavy_4"
    };

    public RpChatListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    /**
     * Listeners at HIGH priority and later receive the rewritten message. There is no
     * ignoreCancelled, so cancelled messages are rewritten too.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        PlayerData data = plugin.getPlayerDataManager().getData(player.getUniqueId());
        int stage = data.getAddictionStage();

        // Без зависимости, после патча и в grace period — не вмешиваемся
        if (stage < 1 || data.isPatchActive() || plugin.getWithdrawalTask().isInGracePeriod(data)) {
            return;
        }

        // Получаем текст сообщения
        String plainText = PlainTextComponentSerializer.plainText()
                .serialize(event.message());

        // Проверяем на QChat $GOS паттерн и извлекаем содержимое
        String gosPrefix = "";
        String messageContent = plainText;

        // Without MULTILINE the anchors span the whole text and '.' stops at line breaks, so a
        // message containing a newline never matches. Group 1 keeps the optional leading character
        // and the trailing whitespace, and is put back unchanged.
        Matcher matcher = QCHAT_REPLY_PATTERN.matcher(plainText);
        if (matcher.find()) {
            gosPrefix = matcher.group(1);
            messageContent = matcher.group(2);
        }

        // Вероятность вставки помехи по стейджу
        double insertChance = 0.0;
        // Stages above 4 match no case and keep 0.0, so they get no inserts or splits, though the
        // heavy pool and the echo still apply.
        switch (stage) {
            case 1 -> insertChance = 0.04;
            case 2 -> insertChance = 0.09;
            case 3 -> insertChance = 0.18;
            case 4 -> insertChance = 0.3;
        }

        // Разбиваем на слова и вставляем помехи
        String[] words = messageContent.split(" ");
        Component messageBody = Component.empty();

        // Выбираем пул помех по стейджу
        String[] insertPool = (stage >= 3) ? HEAVY_INSERTS : LIGHT_INSERTS;

        for (int i = 0; i < words.length; i++) {
            String word = words[i];

            if (stage >= 3) {
                // Тяжёлая зависимость: разбиваем слова на части
                if (word.length() >= 6 && random.nextDouble() < insertChance * 0.4) {
                    // Разбиваем слово на 2 части с вставкой между ними
                    int splitPoint = word.length() / 2;
                    // The split chance is 40% of the stage chance: 0.072 at stage 3, 0.12 at stage
                    // 4. Example: "cigarette" (9 chars) splits at 4 into "ciga" and "rette".
                    String part1 = word.substring(0, splitPoint);
                    String part2 = word.substring(splitPoint);
                    String insertKey = insertPool[random.nextInt(insertPool.length)];
                    String insertRaw = plugin.getLanguageManager().getRaw(insertKey);

                    messageBody = messageBody
                            .append(Component.text(part1).color(NamedTextColor.WHITE))
                            .append(Component.text("-" + insertRaw + "-")
                                    .color(NamedTextColor.GRAY)
                                    .decoration(TextDecoration.ITALIC, true))
                            .append(Component.text(part2).color(NamedTextColor.WHITE));
                } else {
                    messageBody = messageBody.append(Component.text(word).color(NamedTextColor.WHITE));
                }
            } else {
                messageBody = messageBody.append(Component.text(word).color(NamedTextColor.WHITE));
            }

            // Вставляем фрагменты между словами
            if (i < words.length - 1) {
                // Inserts go only between words, so a one-word message gets none here.
                if (random.nextDouble() < insertChance) {
                    String insertKey = insertPool[random.nextInt(insertPool.length)];
                    String insertRaw = plugin.getLanguageManager().getRaw(insertKey);

                    messageBody = messageBody.append(
                            Component.text(" " + insertRaw + " ")
                                    .color(NamedTextColor.GRAY)
                                    .decoration(TextDecoration.ITALIC, true)
                    );
                } else {
                    messageBody = messageBody.append(Component.text(" "));
                }
            }
        }

        // Собираем финальное сообщение с GOS префиксом
        Component finalMessage = Component.empty();
        if (!gosPrefix.isEmpty()) {
            finalMessage = finalMessage.append(Component.text(gosPrefix));
        }
        finalMessage = finalMessage.append(messageBody);

        // The message is rebuilt from plain text, so the original formatting, hover and click data
        // are lost.
        event.message(finalMessage);

        // Шанс "эхо-ломки" при стейдже 4 - через некоторое время пишем что-то бессвязное
        if (stage >= 4 && random.nextDouble() < 0.25) { // 25% шанс
            // Берём только первое слово из сообщения
            String firstWord = words.length > 0 ? words[0].toLowerCase() : "";
            // Удаляем знаки препинания
            firstWord = firstWord.replaceAll("[^a-zA-Zа-яА-ЯёЁ]", "");

            // The echo uses the first word after any $GOS prefix, keeps only Latin and Cyrillic
            // letters, and needs at least 3 of them.
            if (firstWord.length() > 2) {
                String echoText = "*..." + firstWord + "...*";

                // Отправляем через 4 секунды
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    // 80 ticks is 4 seconds at 20 ticks per second. The task runs on the main
                    // thread, and the player may have left by then. The echo goes only to the
                    // sender.
                    if (player.isOnline()) {
                        Component echo = Component.text(echoText)
                                .color(NamedTextColor.DARK_GRAY)
                                .decoration(TextDecoration.ITALIC, true);
                        player.sendMessage(echo);
                    }
                }, 80L);
            }
        }
    }
}
