/*
 * Holds one player's smoking and addiction state in memory. This covers counters, per-type maps
 * keyed by type name, lung recovery progress, a timed patch, and two scores (physical and
 * psychological), each mapped to a stage from 0 to 4 through configurable thresholds. Callers
 * change a score, then call the checkAndTrigger...StageUp/Down methods, which derive a stage from
 * the score, move the stored stage, sync addictionStage and message the player. Many mutators set
 * a volatile dirty flag that a flush task reads and clears. Non-vanilla type entries and the
 * extended fields are packed into a JSON string and read back by the serialize/deserialize pair.
 */
package com.brarevik.data;

import com.brarevik.Brarevik;
import com.brarevik.config.ConfigManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class PlayerData {

    /**
     * Set once in the constructor and never changed.
     */
    private final UUID uuid;

    // Vanilla CigaretteType names — сериализация аддонов исключает их ключи из JSON-блоба.
    private static final Set<String> VANILLA_TYPES = Set.of(
            "MINT", "COFFEE", "CARAMEL", "VANILLA", "CHERRY", "SPICE", "HERBAL", "SHADOW");

    /**
     * getAddictionStage computes this maximum itself from the two stage fields rather than
     * returning this field.
     */
    private int addictionStage = 0;   // max(physicalStage, psychologicalStage)
    private int totalSmoked = 0;
    private long lastSmokeTime = 0L;
    /** Секунды онлайна без курения */
    private long onlineSoberSeconds = 0L;

    /**
     * Keyed by type name rather than by enum value, so entries for types outside CigaretteType can
     * be held and round-tripped through the JSON blob. addTolerance keeps values in 0..1, but the
     * raw setter and deserialization store any value.
     */
    private final Map<String, Double> tolerances = new ConcurrentHashMap<>();
    /**
     * Values written by generatePredisposition in the manager range from -2 to 2; an absent key
     * reads as 0.
     */
    private final Map<String, Integer> predispositions = new ConcurrentHashMap<>();
    private final Map<String, Integer> smokedCounts = new ConcurrentHashMap<>();
    /**
     * Keyed by context strings; keys starting with "place:" are limited by recordHabitSample once
     * the map holds 80 entries.
     */
    private final Map<String, Integer> habitCounts = new ConcurrentHashMap<>();
    /**
     * Counts calls to recordHabitSample, one per call no matter how many contexts were passed.
     */
    private int habitSamples;
    private int rainSmokes = 0;
    private int groupSmokes = 0;
    private boolean preWarningSent = false;
    /**
     * Setters clamp both scores to 0..stageThreshold(4), while deserialization assigns the stored
     * value directly.
     */
    private double physicalScore = 0.0;
    private double psychologicalScore = 0.0;
    private int physicalStage = 0;
    private int psychologicalStage = 0;
    private long physicalSoberSeconds = 0L;
    private long psychologicalSoberSeconds = 0L;
    private int lungRecoveredHearts = 0;
    private long lungRecoverySeconds = 0L;
    /**
     * Checked and set by generatePredisposition so the random roll happens only once per profile
     * until resetAllProgress clears it.
     */
    private boolean predispositionGenerated = false;
    private double mastery = 0.0;
    private long lastSessionStart = 0L;
    private int smokedThisSession = 0;
    private int consecutiveDays = 0;
    private long lastDaySmoked = 0L;
    private long lastTypeChangeTime = 0L;
    private String lastSmokedType = "";
    private int sameTypeStreak = 0;
    /**
     * Wall-clock milliseconds of the last patch; 0 or below means no patch has been applied.
     */
    private long patchAppliedTime = 0L;
    /**
     * 600,000 ms is ten minutes.
     */
    private static final long PATCH_DURATION_MS = 600_000L;
    private boolean wasAddicted = false;
    private long achievements = 0L;

    // Read and cleared by the flush task
    private transient volatile boolean dirty = false;

    public PlayerData(UUID uuid) { this.uuid = uuid; }

    /**
     * Upper bound for every stage clamp, and the stage whose threshold serves as the maximum
     * score.
     */
    private static final int MAX_HARD_STAGE = 4;

    /**
     * Returns every field except uuid and the dirty flag to its initial value, then marks the
     * profile dirty so the next flush writes the wiped state. Clearing predispositionGenerated
     * lets a later generatePredisposition roll new values.
     */
    public void resetAllProgress() {
        psychologicalStage = 0;
        physicalStage = 0;
        totalSmoked = 0;
        addictionStage = 0;
        psychologicalSoberSeconds = 0L;
        physicalSoberSeconds = 0L;
        onlineSoberSeconds = 0L;
        lastSmokeTime = 0L;
        tolerances.clear();
        predispositions.clear();
        smokedCounts.clear();
        habitSamples = 0;
        groupSmokes = 0;
        rainSmokes = 0;
        habitCounts.clear();
        preWarningSent = false;
        psychologicalScore = 0.0;
        physicalScore = 0.0;
        lungRecoveredHearts = 0;
        lungRecoverySeconds = 0L;
        predispositionGenerated = false;
        mastery = 0.0;
        lastSessionStart = 0L;
        consecutiveDays = 0;
        smokedThisSession = 0;
        lastDaySmoked = 0L;
        lastTypeChangeTime = 0L;
        lastSmokedType = "";
        sameTypeStreak = 0;
        patchAppliedTime = 0L;
        wasAddicted = false;
        achievements = 0L;
        markDirty();
    }

    public UUID getUuid() { return uuid; }
    public boolean isDirty() { return dirty; }
    public void markDirty() { this.dirty = true; }
    public void clearDirty() { this.dirty = false; }

    public int getAddictionStage() { return Math.max(physicalStage, psychologicalStage); }
    /**
     * Clamps the stage to 0..4 and forces both dimensions to it; for example, setAddictionStage(7)
     * gives 4. For stage 0 the scores are zeroed so no later stage-up check re-raises it.
     * Otherwise scores below the stage threshold are raised to it, and higher scores are kept.
     * With default thresholds, a score of 50 followed by setAddictionStage(2) keeps 50, whose
     * target stage is 3, so the next stage-up check moves the stage again.
     */
    public void setAddictionStage(int stage) {
        int clamped = Math.max(0, Math.min(MAX_HARD_STAGE, stage));
        this.addictionStage = clamped;
        this.physicalStage = clamped;
        this.psychologicalStage = clamped;
        // Баллы подтягиваются хотя бы до порога выставленной стадии
        if (clamped == 0) {
            physicalScore = 0.0;
            psychologicalScore = 0.0;
        } else {
            double threshold = stageThreshold(clamped);
            if (physicalScore < threshold) physicalScore = threshold;
            if (psychologicalScore < threshold) psychologicalScore = threshold;
        }
        markDirty();
    }

    public int getTotalSmoked() { return totalSmoked; }
    public void setTotalSmoked(int totalSmoked) { this.totalSmoked = totalSmoked; }
    public void incrementTotalSmoked() { this.totalSmoked++; }

    public long getLastSmokeTime() { return lastSmokeTime; }
    public void setLastSmokeTime(long lastSmokeTime) { this.lastSmokeTime = lastSmokeTime; }

    public int getLungRecoveredHearts() { return lungRecoveredHearts; }

    /**
     * Recovered hearts are kept in 0..3.
     */
    public void setLungRecoveredHearts(int v) {
        this.lungRecoveredHearts = Math.max(0, Math.min(3, v));
        markDirty();
    }

    public long getLungRecoverySeconds() { return lungRecoverySeconds; }

    public void setLungRecoverySeconds(long v) {
        this.lungRecoverySeconds = Math.max(0L, v);
        markDirty();
    }

    /**
     * Accepts negative amounts; the total is floored at 0 rather than going negative.
     */
    public void addLungRecoverySeconds(long sec) {
        this.lungRecoverySeconds = Math.max(0L, this.lungRecoverySeconds + sec);
        markDirty();
    }

    public void resetLungRecoveryProgress() {
        this.lungRecoverySeconds = 0L;
        markDirty();
    }

    /**
     * Wipes the progress toward the next heart and also takes away one already recovered heart,
     * never going below zero.
     */
    public void damageLungRecovery() {
        this.lungRecoverySeconds = 0L;
        if (this.lungRecoveredHearts > 0) this.lungRecoveredHearts--;
        markDirty();
    }


    public long getOnlineSoberSeconds() { return onlineSoberSeconds; }
    public void setOnlineSoberSeconds(long v) { this.onlineSoberSeconds = v; }
    /**
     * Unclamped and does not mark the profile dirty.
     */
    public void addOnlineSoberSeconds(long sec) { this.onlineSoberSeconds += sec; }
    public void resetOnlineSoberSeconds() { this.onlineSoberSeconds = 0L; }

    /**
     * A type with no entry reads as 0.0.
     */
    public double getTolerance(CigaretteType type) { return tolerances.getOrDefault(type.name(), 0.0); }
    /**
     * The sum is clamped to 0..1; for example, 0.9 + 0.3 stores 1.0 and 0.2 - 0.5 stores 0.0.
     */
    public void addTolerance(CigaretteType type, double amount) {
        double cur = getTolerance(type);
        tolerances.put(type.name(), clamp(cur + amount));
    }

    /** Установка толерантности по имени типа, без клипования. */
    public void setToleranceRaw(String cigType, double amount) {
        tolerances.put(cigType, amount);
    }

    public int getPredisposition(CigaretteType type) { return predispositions.getOrDefault(type.name(), 0); }
    public void setPredisposition(CigaretteType type, int val) { predispositions.put(type.name(), val); }

    public void setPredispositionRaw(String cigType, int val) { predispositions.put(cigType, val); }

    public boolean isPredispositionGenerated() { return predispositionGenerated; }
    public void setPredispositionGenerated(boolean v) { this.predispositionGenerated = v; }

    public int getRainSmokes() { return rainSmokes; }

    public void setRainSmokes(int v) { this.rainSmokes = v; }

    public int getGroupSmokes() { return groupSmokes; }

    public void setGroupSmokes(int v) { this.groupSmokes = v; }

    public boolean isPreWarningSent() { return preWarningSent; }
    public void setPreWarningSent(boolean v) { this.preWarningSent = v; }

    public double getPhysicalScore() { return physicalScore; }
    /**
     * The ceiling is read from config on every call through clampScore.
     */
    public void setPhysicalScore(double v) { this.physicalScore = clampScore(v); }
    public double getPsychologicalScore() { return psychologicalScore; }
    public void setPsychologicalScore(double v) { this.psychologicalScore = clampScore(v); }
    public int getPhysicalStage() { return physicalStage; }
    /**
     * Clamps to 0..4 but, unlike setAddictionStage, leaves the scores, the addictionStage field
     * and the dirty flag untouched.
     */
    public void setPhysicalStage(int v) { this.physicalStage = Math.max(0, Math.min(MAX_HARD_STAGE, v)); }
    public int getPsychologicalStage() { return psychologicalStage; }
    public void setPsychologicalStage(int v) { this.psychologicalStage = Math.max(0, Math.min(MAX_HARD_STAGE, v)); }
    public long getPhysicalSoberSeconds() { return physicalSoberSeconds; }
    public void setPhysicalSoberSeconds(long v) { this.physicalSoberSeconds = v; }
    public long getPsychologicalSoberSeconds() { return psychologicalSoberSeconds; }
    public void setPsychologicalSoberSeconds(long v) { this.psychologicalSoberSeconds = v; }

    /** Порог баллов для стадии — из конфига; без плагина или конфига —
     *  значения по умолчанию. */
    public static double stageThreshold(int stage) {
        // When there is no plugin instance or config manager, fixed defaults of 5, 15, 35 and 70
        // are used. Any stage outside 1..4 maps to threshold 0.
        Brarevik plugin = Brarevik.getInstance();
        if (plugin == null || plugin.getConfigManager() == null) {
            return switch (stage) {
                case 1 -> 5.0;
                case 2 -> 15.0;
                case 3 -> 35.0;
                case 4 -> 70.0;
                default -> 0.0;
            };
        }
        ConfigManager cfg = plugin.getConfigManager();
        return switch (stage) {
            case 1 -> cfg.getStage1Threshold();
            case 2 -> cfg.getStage2Threshold();
            case 3 -> cfg.getStage3Threshold();
            case 4 -> cfg.getStage4Threshold();
            default -> 0.0;
        };
    }

    /** Стадия, соответствующая баллам по порогам стадий. */
    private static int stageForScore(double score) {
        // Tested from the highest stage down, so the first threshold reached wins. With defaults,
        // a score of 20 passes 15 but not 35 and gives 2, and 4.9 gives 0. Thresholds are reread
        // on each call, so a config change shifts stages without any score change.
        if (score >= stageThreshold(4)) return 4;
        if (score >= stageThreshold(3)) return 3;
        if (score >= stageThreshold(2)) return 2;
        if (score >= stageThreshold(1)) return 1;
        return 0;
    }

    /** Ограничивает баллы диапазоном от 0 до порога стадии 4. */
    private static double clampScore(double v) {
        // With defaults, 100 becomes 70 and -3 becomes 0.
        return Math.max(0.0, Math.min(v, stageThreshold(MAX_HARD_STAGE)));
    }

    /** Стадия физ. зависимости по баллам физ. зависимости. */
    public int getTargetPhysicalStage() { return stageForScore(physicalScore); }
    /**
     * Mirrors getTargetPhysicalStage for the psychological score.
     */
    public int getTargetPsychologicalStage() { return stageForScore(psychologicalScore); }

    /**
     * Only ever raises the stage, and may skip stages: stored stage 0 with a score of 40 jumps
     * straight to 3 under defaults. The message key is built from the target stage. Returns true
     * only when the stage changed. Requires a non-null player and a non-null plugin instance,
     * since both are dereferenced without checks.
     */
    public boolean checkAndTriggerPhysicalStageUp(Player player) {
        int target = getTargetPhysicalStage();
        if (target > physicalStage) {
            physicalStage = target;
            // Отметка о зависимости при понижении стадии не сбрасывается
            if (target >= 2) wasAddicted = true;
            // Copies the new overall stage into addictionStage and marks the profile dirty so the
            // flush task persists it.
            updateAddictionStageColumn();
            player.sendMessage(Brarevik.getInstance().getLanguageManager().get("withdrawal_stage_up_physical_" + target));
            player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 1.0f, 0.8f);
            return true;
        }
        return false;
    }

    /**
     * Same flow as the physical stage-up, driven by the psychological score and using its own
     * message keys.
     */
    public boolean checkAndTriggerPsychologicalStageUp(Player player) {
        int target = getTargetPsychologicalStage();
        if (target > psychologicalStage) {
            psychologicalStage = target;
            if (target >= 2) wasAddicted = true;
            updateAddictionStageColumn();
            player.sendMessage(Brarevik.getInstance().getLanguageManager().get("withdrawal_stage_up_psychological_" + target));
            player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 1.0f, 0.8f);
            return true;
        }
        return false;
    }

    /** Понижает стадию до соответствующей текущим баллам и уведомляет игрока.
     *  Если общая стадия стала нулевой — сообщение о полном освобождении,
     *  иначе — об облегчении. */
    public void checkAndTriggerPhysicalStageDown(Player player) {
        // Only lowers the stage, possibly by several steps, for example from 3 to 1. With a null
        // player the stage still drops but no message is sent.
        int target = getTargetPhysicalStage();
        if (target < physicalStage) {
            physicalStage = target;
            updateAddictionStageColumn();
            if (player != null) notifyStageDown(player, target);
        }
    }

    /**
     * Psychological counterpart of checkAndTriggerPhysicalStageDown, with the same null-player
     * handling.
     */
    public void checkAndTriggerPsychologicalStageDown(Player player) {
        int target = getTargetPsychologicalStage();
        if (target < psychologicalStage) {
            psychologicalStage = target;
            updateAddictionStageColumn();
            if (player != null) notifyStageDown(player, target);
        }
    }

    /**
     * Checks the overall stage after the change, so if physical drops to 0 while psychological is
     * still 2, the player gets the eased message rather than the free one. With no plugin instance
     * nothing is sent, but the stage has already been lowered.
     */
    private void notifyStageDown(Player player, int target) {
        com.brarevik.Brarevik plugin = com.brarevik.Brarevik.getInstance();
        if (plugin == null) return;
        if (getAddictionStage() == 0) {
            player.sendMessage(plugin.getLanguageManager().get("withdrawal_free"));
            player.playSound(player.getLocation(), org.bukkit.Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.2f);
        } else {
            player.sendMessage(plugin.getLanguageManager().get("withdrawal_eased"));
        }
    }

    /** Сколько баллов зависимости спадает за час в покое: спад от максимума
     *  до нуля занимает getQuitTimeHours() × 4 часов. */
    public static double scoreDecayPerHour() {
        // Example: a threshold of 70 and quitHours of 6 gives 70 / 24 ≈ 2.92 points per hour, so a
        // full score decays in 24 hours. Without config, 4 hours gives 70 / 16 = 4.375. The
        // Math.max keeps the divisor at least 4, so a zero or negative config cannot produce an
        // infinite or negative rate.
        com.brarevik.Brarevik plugin = com.brarevik.Brarevik.getInstance();
        int quitHours = 4;
        if (plugin != null && plugin.getConfigManager() != null) {
            quitHours = Math.max(1, plugin.getConfigManager().getQuitTimeHours());
        }
        return stageThreshold(MAX_HARD_STAGE) / (quitHours * 4.0);
    }

    /**
     * Same ceiling clampScore applies to the two scores.
     */
    public static double maxScore() { return stageThreshold(MAX_HARD_STAGE); }

    /** Синхронизирует поле addictionStage со стадиями */
    private void updateAddictionStageColumn() {
        this.addictionStage = getAddictionStage();
        markDirty();
    }

    public double getMastery() { return mastery; }
    /**
     * Mastery is only capped at 1.0 and has no lower bound.
     */
    public void setMastery(double v) { this.mastery = Math.min(1.0, v); }

    /**
     * Adds and caps at 1.0; does not mark the profile dirty.
     */
    public void addMastery(double amount) {
        this.mastery = Math.min(1.0, mastery + amount);
    }

    public int getSmoked(CigaretteType type) { return smokedCounts.getOrDefault(type.name(), 0); }
    /**
     * An absent entry starts from 0, so the first call stores 1.
     */
    public void incrementSmoked(CigaretteType type) { smokedCounts.put(type.name(), getSmoked(type) + 1); }
    /** Установка счётчика по имени типа. */
    public void setSmokedRaw(String cigType, int count) { smokedCounts.put(cigType, count); }

    public long getLastSessionStart() { return lastSessionStart; }
    public void setLastSessionStart(long v) { this.lastSessionStart = v; }

    public int getSmokedThisSession() { return smokedThisSession; }
    public void setSmokedThisSession(int v) { this.smokedThisSession = v; }

    public int getConsecutiveDays() { return consecutiveDays; }
    public void setConsecutiveDays(int v) { this.consecutiveDays = v; }

    public long getLastDaySmoked() { return lastDaySmoked; }
    public void setLastDaySmoked(long v) { this.lastDaySmoked = v; }

    public String getLastSmokedType() { return lastSmokedType; }
    public void setLastSmokedType(String v) { this.lastSmokedType = v; }

    public int getSameTypeStreak() { return sameTypeStreak; }
    public void setSameTypeStreak(int v) { this.sameTypeStreak = v; }

    public long getPatchAppliedTime() { return patchAppliedTime; }
    public void setPatchAppliedTime(long v) { this.patchAppliedTime = v; }

    /** Патч активен десять минут со времени приклеивания, независимо от онлайна */
    public boolean isPatchActive() {
        // Elapsed wall time is compared against ten minutes, so time offline still counts. Applied
        // at T, the patch is active at T+599,999 ms and inactive at T+600,000 ms.
        if (patchAppliedTime <= 0) return false;
        return System.currentTimeMillis() - patchAppliedTime < PATCH_DURATION_MS;
    }

    public long getPatchRemainingMs() {
        if (!isPatchActive()) return 0;
        // After four minutes, for example, this returns 600,000 - 240,000 = 360,000 ms.
        return PATCH_DURATION_MS - (System.currentTimeMillis() - patchAppliedTime);
    }

    public boolean wasAddicted() { return wasAddicted; }
    public void setWasAddicted(boolean v) { this.wasAddicted = v; }

    public long getAchievements() { return achievements; }
    public void setAchievements(long v) { this.achievements = v; }

    public int getHabitSamples() { return habitSamples; }

    public int getHabitCount(String key) { return habitCounts.getOrDefault(key, 0); }

    /** Учитывает выкуренную сигарету в счётчиках контекстов привычек. */
    public void recordHabitSample(java.util.Set<String> contexts) {
        habitSamples++;
        for (String ctx : contexts) {
            // Новые места не добавляются, когда счётчиков уже 80
            if (ctx.startsWith("place:") && habitCounts.size() >= 80
                    && !habitCounts.containsKey(ctx)) continue;
            habitCounts.merge(ctx, 1, Integer::sum);
        }
        markDirty();
    }

    /**
     * Builds one JSON object. Each non-vanilla type name found in any of the three maps gets a
     * sub-object holding only the fields present for it. The habits map and scalar fields follow
     * under fixed keys. Example: {"X":{"tol":0.4,"smk":3},"habits":{...},"habit_samples":5,...}.
     */
    public String serializeAddonData() {
        JsonObject root = new JsonObject();
        Set<String> allKeys = new HashSet<>();
        allKeys.addAll(tolerances.keySet());
        allKeys.addAll(predispositions.keySet());
        allKeys.addAll(smokedCounts.keySet());

        for (String key : allKeys) {
            if (VANILLA_TYPES.contains(key)) continue; // Ванильные типы в JSON не пишутся

            JsonObject entry = new JsonObject();
            Double tol = tolerances.get(key);
            if (tol != null) entry.addProperty("tol", tol);
            Integer pred = predispositions.get(key);
            if (pred != null) entry.addProperty("pred", pred);
            Integer smk = smokedCounts.get(key);
            if (smk != null) entry.addProperty("smk", smk);
            root.add(key, entry);
        }
        JsonObject habits = new JsonObject();
        // Each habit count becomes a numeric property named after its context string.
        habitCounts.forEach(habits::addProperty);
        root.add("habits", habits);
        root.addProperty("habit_samples", habitSamples);
        root.addProperty("rain_smk", rainSmokes);
        root.addProperty("grp_smk", groupSmokes);
        root.addProperty("phy_sc", physicalScore);
        root.addProperty("psy_sc", psychologicalScore);
        root.addProperty("phy_stg", physicalStage);
        root.addProperty("psy_stg", psychologicalStage);
        root.addProperty("phy_sob", physicalSoberSeconds);
        root.addProperty("psy_sob", psychologicalSoberSeconds);
        root.addProperty("lung_h", lungRecoveredHearts);
        root.addProperty("lung_sec", lungRecoverySeconds);
        return root.toString();
    }

    /**
     * Null, empty or "{}" input returns early and leaves current state untouched. Otherwise values
     * are merged into the existing maps without clearing them. Habit counts, habit_samples and
     * lung_sec are floored at 0 and lung_h is clamped to 0..3, while scores and stages are
     * assigned as stored. Any parse or type error ends reading silently, and fields already
     * assigned before the error keep their new values.
     */
    public void deserializeAddonData(String json) {
        if (json == null || json.isEmpty() || json.equals("{}")) return;
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // Счётчики привычек
            if (root.has("habits") && root.get("habits").isJsonObject()) {
                for (Map.Entry<String, JsonElement> habitEntry : root.getAsJsonObject("habits").entrySet()) {
                    habitCounts.put(habitEntry.getKey(), Math.max(0, habitEntry.getValue().getAsInt()));
                }
            }
            if (root.has("habit_samples")) habitSamples = Math.max(0, root.get("habit_samples").getAsInt());
            if (root.has("rain_smk")) rainSmokes = root.get("rain_smk").getAsInt();
            if (root.has("grp_smk")) groupSmokes = root.get("grp_smk").getAsInt();
            if (root.has("phy_sc")) physicalScore = root.get("phy_sc").getAsDouble();
            if (root.has("psy_sc")) psychologicalScore = root.get("psy_sc").getAsDouble();
            if (root.has("phy_stg")) physicalStage = root.get("phy_stg").getAsInt();
            if (root.has("psy_stg")) psychologicalStage = root.get("psy_stg").getAsInt();
            if (root.has("phy_sob")) physicalSoberSeconds = root.get("phy_sob").getAsLong();
            if (root.has("psy_sob")) psychologicalSoberSeconds = root.get("psy_sob").getAsLong();
            if (root.has("lung_h")) lungRecoveredHearts = Math.max(0, Math.min(3, root.get("lung_h").getAsInt()));
            if (root.has("lung_sec")) lungRecoverySeconds = Math.max(0L, root.get("lung_sec").getAsLong());

            // Every remaining key whose value is a JSON object is treated as a type name,
            // including vanilla names if they appear. Reserved scalar keys and non-object values
            // are skipped.
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                String key = entry.getKey();
                if (key.equals("habits") || key.equals("habit_samples") || key.equals("rain_smk") || key.equals("grp_smk")
                        || key.equals("phy_sc") || key.equals("psy_sc") || key.equals("phy_stg") || key.equals("psy_stg")
                        || key.equals("phy_sob") || key.equals("psy_sob") || key.equals("lung_h") || key.equals("lung_sec")
                        || !entry.getValue().isJsonObject()) continue;
                JsonObject data = entry.getValue().getAsJsonObject();
                if (data.has("tol")) tolerances.put(key, data.get("tol").getAsDouble());
                if (data.has("pred")) predispositions.put(key, data.get("pred").getAsInt());
                if (data.has("smk")) smokedCounts.put(key, data.get("smk").getAsInt());
            }
        } catch (Exception ignored) {}
    }

    /**
     * Keeps tolerance in 0..1 for addTolerance.
     */
    private double clamp(double v) { return Math.max(0.0, Math.min(1.0, v)); }
}
