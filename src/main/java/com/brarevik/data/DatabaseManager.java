package com.brarevik.data;

import com.brarevik.Brarevik;
import com.brarevik.station.AutoDryingRack;
import com.brarevik.station.CuttingMachine;
import com.brarevik.station.DryingStation;
import com.brarevik.station.HookahStation;
import com.brarevik.station.PackingPress;
import com.brarevik.station.PackingStation;
import com.brarevik.station.RollingPress;
import com.brarevik.station.RollingStation;
import com.brarevik.tobacco.TobaccoBlock;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/**
 * SQLite database manager for player data and placed stations.
 * 
 * Write operations (save/remove) are dispatched to a single-threaded I/O executor, so they run off the calling
 * thread and are applied in the order they were issued. {@link #close()} shuts the executor down and drains any
 * remaining writes before closing the JDBC connection.
 */
public class DatabaseManager {

    /**
     * Used for the data folder, the logger and, when rows are loaded, the lookup of worlds by
     * name.
     */
    private final Brarevik plugin;
    /**
     * The one JDBC connection shared by every thread; it is also the lock object, so each
     * statement use goes through synchronized (connection). Null until initialize() opens it.
     */
    private Connection connection;

    /** async I/O executor. null until {@link #initialize()}. */
    private ExecutorService ioExecutor;

    /**
     * Opens nothing; initialize() must be called before any save, load or remove.
     */
    public DatabaseManager(Brarevik plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs the task on the single-threaded I/O executor. Falls back to running it synchronously if the executor
     * is missing, shut down or rejects the task.
     */
    private void async(Runnable task) {
        // Read once into a local, so the null check, the shutdown check and the execute call all
        // see the same executor even if close() clears the field meanwhile.
        ExecutorService executor = this.ioExecutor;
        if (executor == null || executor.isShutdown()) {
            // With no running executor the write happens on the calling thread. A save issued
            // before initialize() or during close() therefore still reaches the database, as long
            // as the connection is open.
            task.run();
            return;
        }
        try {
            // Tasks run one at a time in submission order, so a save followed by a remove of the
            // same location is applied in that order.
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            // isShutdown() can turn true between the check and execute(); the rejection lands here
            // and the task runs inline instead of being dropped.
            task.run();
        }
    }

    /**
     * Initialize the database connection and create the required tables if they don't already exist.
     * Additive schema migrations are applied afterwards so older table snapshots receive new columns.
     */
    public void initialize() {
        try {
            // mkdirs() runs before the connection is opened, so the folder exists when SQLite
            // creates the file there.
            File dbFile = new File(plugin.getDataFolder(), "brarevik.db");
            plugin.getDataFolder().mkdirs();
            // The URL is the jdbc:sqlite: prefix plus the absolute path; for example, a data
            // folder /srv/data gives jdbc:sqlite:/srv/data/brarevik.db.
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            try (Statement pragma = connection.createStatement()) {
                // WAL journaling lets reads go on while a write is in progress, and
                // synchronous=NORMAL syncs less often than FULL. busy_timeout makes a locked
                // database wait up to 5000 ms before reporting an error, instead of failing at
                // once.
                pragma.execute("PRAGMA journal_mode=WAL;");
                pragma.execute("PRAGMA synchronous=NORMAL;");
                pragma.execute("PRAGMA busy_timeout=5000;");
            }
            // Tables are created before migrations run. The create statements lack some columns
            // that only the migration list adds, so a fresh file needs both steps.
            createTables();
            migrateTables();
            // The executor is created only after the schema steps. If any earlier step throws, the
            // executor stays null and async() falls back to running writes on the caller.
            ioExecutor = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "Brarevik-DB-IO");
                // A daemon thread does not keep the JVM alive on its own; close() is what drains
                // pending writes.
                thread.setDaemon(true);
                return thread;
            });
            plugin.getLogger().info("Database connected.");
        } catch (SQLException e) {
            // The failure is logged, not thrown, so the plugin keeps running, with connection
            // possibly still null.
            plugin.getLogger().log(Level.SEVERE, "Failed to connect to database!", e);
        }
    }

    /**
     * Every statement is CREATE ... IF NOT EXISTS, so existing tables and their rows are left
     * untouched and the method can run at each start. player_data as created here has no
     * patch_applied_time, was_addicted, achievements or addon_data columns, and tobacco_plants has
     * no interaction_id; migrateTables adds those.
     */
    private void createTables() throws SQLException {
        // Every station table uses (world, x, y, z) as its primary key, so a block holds at most
        // one row per table and INSERT OR REPLACE overwrites that row in place. Most text columns
        // default to '', which most loaders treat the same as NULL.
        try (Statement stmt = connection.createStatement()) {
            // player data
            stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS player_data (
                            uuid TEXT PRIMARY KEY,
                            addiction_stage INTEGER DEFAULT 0,
                            total_smoked INTEGER DEFAULT 0,
                            last_smoke_time BIGINT DEFAULT 0,
                            online_sober_seconds BIGINT DEFAULT 0,
                            tolerance_mint REAL DEFAULT 0.0,
                            tolerance_coffee REAL DEFAULT 0.0,
                            tolerance_caramel REAL DEFAULT 0.0,
                            tolerance_vanilla REAL DEFAULT 0.0,
                            tolerance_cherry REAL DEFAULT 0.0,
                            tolerance_spice REAL DEFAULT 0.0,
                            tolerance_herbal REAL DEFAULT 0.0,
                            tolerance_shadow REAL DEFAULT 0.0,
                            predisposition_mint INTEGER DEFAULT 0,
                            predisposition_coffee INTEGER DEFAULT 0,
                            predisposition_caramel INTEGER DEFAULT 0,
                            predisposition_vanilla INTEGER DEFAULT 0,
                            predisposition_cherry INTEGER DEFAULT 0,
                            predisposition_spice INTEGER DEFAULT 0,
                            predisposition_herbal INTEGER DEFAULT 0,
                            predisposition_shadow INTEGER DEFAULT 0,
                            predisposition_generated INTEGER DEFAULT 0,
                            mastery REAL DEFAULT 0.0,
                            smoked_mint INTEGER DEFAULT 0,
                            smoked_coffee INTEGER DEFAULT 0,
                            smoked_caramel INTEGER DEFAULT 0,
                            smoked_vanilla INTEGER DEFAULT 0,
                            smoked_cherry INTEGER DEFAULT 0,
                            smoked_spice INTEGER DEFAULT 0,
                            smoked_herbal INTEGER DEFAULT 0,
                            smoked_shadow INTEGER DEFAULT 0,
                            last_session_start BIGINT DEFAULT 0,
                            smoked_this_session INTEGER DEFAULT 0,
                            consecutive_days INTEGER DEFAULT 0,
                            last_day_smoked BIGINT DEFAULT 0,
                            last_smoked_type TEXT DEFAULT '',
                            same_type_streak INTEGER DEFAULT 0
                        )
                    """);
            // The descending index on total_smoked serves the ORDER BY total_smoked DESC in
            // getTopSmokers. The same statement is repeated in the migration list.
            stmt.executeUpdate("""
                CREATE INDEX IF NOT EXISTS idx_player_total_smoked
                ON player_data(total_smoked DESC)
            """);

            // tobacco plants
            stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS tobacco_plants (
                            world TEXT NOT NULL,
                            x INTEGER NOT NULL,
                            y INTEGER NOT NULL,
                            z INTEGER NOT NULL,
                            tobacco_type TEXT DEFAULT 'VIRGINIA',
                            stage INTEGER DEFAULT 0,
                            last_growth_time BIGINT DEFAULT 0,
                            fertilizer_bonus INTEGER DEFAULT 0,
                            PRIMARY KEY (world, x, y, z)
                        )
                    """);

            // auto drying racks
            stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS auto_drying_racks (
                            world TEXT NOT NULL,
                            x INTEGER NOT NULL,
                            y INTEGER NOT NULL,
                            z INTEGER NOT NULL,
                            fuel_ticks INTEGER DEFAULT 0,
                            items TEXT DEFAULT '',
                            leaf_entries TEXT DEFAULT '',
                            PRIMARY KEY (world, x, y, z)
                        )
                    """);

            // cutting machines
            stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS cutting_machines (
                            world TEXT NOT NULL,
                            x INTEGER NOT NULL,
                            y INTEGER NOT NULL,
                            z INTEGER NOT NULL,
                            fuel_ticks INTEGER DEFAULT 0,
                            progress INTEGER DEFAULT 0,
                            leaf_item TEXT DEFAULT '',
                            fuel_item TEXT DEFAULT '',
                            tobacco_type TEXT DEFAULT '',
                            is_elite INTEGER DEFAULT 0,
                            drying_level TEXT DEFAULT '',
                            PRIMARY KEY (world, x, y, z)
                        )
                    """);

            // rolling presses
            stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS rolling_presses (
                            world TEXT NOT NULL,
                            x INTEGER NOT NULL,
                            y INTEGER NOT NULL,
                            z INTEGER NOT NULL,
                            fuel_ticks INTEGER DEFAULT 0,
                            progress INTEGER DEFAULT 0,
                            tobacco_type TEXT DEFAULT '',
                            tobacco_amount INTEGER DEFAULT 0,
                            paper_amount INTEGER DEFAULT 0,
                            tobacco_item TEXT DEFAULT '',
                            paper_item TEXT DEFAULT '',
                            fuel_item TEXT DEFAULT '',
                            operator_mastery REAL DEFAULT 0.0,
                            operator_flavor_predisposition INTEGER DEFAULT 0,
                            PRIMARY KEY (world, x, y, z)
                        )
                    """);

            // packing presses
            stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS packing_presses (
                            world TEXT NOT NULL,
                            x INTEGER NOT NULL,
                            y INTEGER NOT NULL,
                            z INTEGER NOT NULL,
                            progress INTEGER DEFAULT 0,
                            cigarette_type TEXT DEFAULT '',
                            cigarette_count INTEGER DEFAULT 0,
                            cardboard_count INTEGER DEFAULT 0,
                            cigarette_item TEXT DEFAULT '',
                            cardboard_item TEXT DEFAULT '',
                            dye_color TEXT DEFAULT '',
                            dye_item TEXT DEFAULT '',
                            PRIMARY KEY (world, x, y, z)
                        )
                    """);

            // packing stations
            stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS packing_stations_manual (
                            world TEXT NOT NULL,
                            x INTEGER NOT NULL,
                            y INTEGER NOT NULL,
                            z INTEGER NOT NULL,
                            items_base64 TEXT DEFAULT '',
                            dye_color TEXT DEFAULT '',
                            cranks INTEGER DEFAULT 0,
                            has_items INTEGER DEFAULT 0,
                            PRIMARY KEY (world, x, y, z)
                        )
                    """);

            // drying stations
            stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS drying_stations (
                            world TEXT NOT NULL,
                            x INTEGER NOT NULL,
                            y INTEGER NOT NULL,
                            z INTEGER NOT NULL,
                            leaves_data TEXT DEFAULT '',
                            display_entities TEXT DEFAULT '',
                            block_display TEXT,
                            PRIMARY KEY (world, x, y, z)
                        )
                    """);

            // rolling stations
            stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS rolling_stations (
                            world TEXT NOT NULL,
                            x INTEGER NOT NULL,
                            y INTEGER NOT NULL,
                            z INTEGER NOT NULL,
                            has_leaf INTEGER DEFAULT 0,
                            leaf_type TEXT,
                            elite_leaf INTEGER DEFAULT 0,
                            drying_level TEXT,
                            cut_quality INTEGER DEFAULT 0,
                            has_flavor INTEGER DEFAULT 0,
                            flavor_type TEXT,
                            start_time BIGINT DEFAULT 0,
                            display_entity TEXT,
                            block_display TEXT,
                            is_cigar_mode INTEGER DEFAULT 0,
                            cigar_leaves_count INTEGER DEFAULT 0,
                            blend_data TEXT DEFAULT '',
                            PRIMARY KEY (world, x, y, z)
                        )
                    """);

            // hookah stations
            stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS hookah_stations (
                            world TEXT NOT NULL,
                            x INTEGER NOT NULL,
                            y INTEGER NOT NULL,
                            z INTEGER NOT NULL,
                            hookah_data TEXT DEFAULT '',
                            display_entity TEXT,
                            PRIMARY KEY (world, x, y, z)
                        )
                    """);

            // cutting tables
            stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS cutting_tables (
                            world TEXT NOT NULL,
                            x INTEGER NOT NULL,
                            y INTEGER NOT NULL,
                            z INTEGER NOT NULL,
                            PRIMARY KEY (world, x, y, z)
                        )
                    """);

            // blending tables
            stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS blending_tables (
                            world TEXT NOT NULL,
                            x INTEGER NOT NULL,
                            y INTEGER NOT NULL,
                            z INTEGER NOT NULL,
                            PRIMARY KEY (world, x, y, z)
                        )
                    """);

            // infusers
            stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS infusers (
                            world TEXT NOT NULL,
                            x INTEGER NOT NULL,
                            y INTEGER NOT NULL,
                            z INTEGER NOT NULL,
                            PRIMARY KEY (world, x, y, z)
                        )
                    """);
        }
    }

    /**
     * Best-effort additive migrations for databases created with an older schema. SQLite reports a duplicate
     * column with an exception; ignoring that exception makes startup migrations idempotent.
     */
    private void migrateTables() {
        // Each entry is tried on its own. Columns already in the create statements, such as the
        // cherry-to-shadow tolerance, predisposition and smoked columns, simply fail and are
        // skipped. The last four player_data columns and interaction_id exist only through this
        // list.
        String[] migrations = {
            "ALTER TABLE player_data ADD COLUMN tolerance_cherry REAL DEFAULT 0.0",
            "ALTER TABLE player_data ADD COLUMN tolerance_spice REAL DEFAULT 0.0",
            "ALTER TABLE player_data ADD COLUMN tolerance_herbal REAL DEFAULT 0.0",
            "ALTER TABLE player_data ADD COLUMN tolerance_shadow REAL DEFAULT 0.0",
            "ALTER TABLE player_data ADD COLUMN predisposition_cherry INTEGER DEFAULT 0",
            "ALTER TABLE player_data ADD COLUMN predisposition_spice INTEGER DEFAULT 0",
            "ALTER TABLE player_data ADD COLUMN predisposition_herbal INTEGER DEFAULT 0",
            "ALTER TABLE player_data ADD COLUMN predisposition_shadow INTEGER DEFAULT 0",
            "ALTER TABLE player_data ADD COLUMN smoked_cherry INTEGER DEFAULT 0",
            "ALTER TABLE player_data ADD COLUMN smoked_spice INTEGER DEFAULT 0",
            "ALTER TABLE player_data ADD COLUMN smoked_herbal INTEGER DEFAULT 0",
            "ALTER TABLE player_data ADD COLUMN smoked_shadow INTEGER DEFAULT 0",
            "ALTER TABLE player_data ADD COLUMN last_session_start BIGINT DEFAULT 0",
            "ALTER TABLE player_data ADD COLUMN online_sober_seconds BIGINT DEFAULT 0",
            "ALTER TABLE player_data ADD COLUMN smoked_this_session INTEGER DEFAULT 0",
            "ALTER TABLE player_data ADD COLUMN consecutive_days INTEGER DEFAULT 0",
            "ALTER TABLE player_data ADD COLUMN last_day_smoked BIGINT DEFAULT 0",
            "ALTER TABLE player_data ADD COLUMN last_smoked_type TEXT DEFAULT ''",
            "ALTER TABLE player_data ADD COLUMN same_type_streak INTEGER DEFAULT 0",
            "ALTER TABLE player_data ADD COLUMN patch_applied_time BIGINT DEFAULT 0",
            "ALTER TABLE player_data ADD COLUMN was_addicted INTEGER DEFAULT 0",
            "ALTER TABLE player_data ADD COLUMN achievements BIGINT DEFAULT 0",
            "ALTER TABLE player_data ADD COLUMN addon_data TEXT DEFAULT '{}'",
            "ALTER TABLE tobacco_plants ADD COLUMN tobacco_type TEXT DEFAULT 'VIRGINIA'",
            "ALTER TABLE tobacco_plants ADD COLUMN fertilizer_bonus INTEGER DEFAULT 0",
            "ALTER TABLE packing_presses ADD COLUMN dye_color TEXT DEFAULT ''",
            "ALTER TABLE tobacco_plants ADD COLUMN interaction_id TEXT DEFAULT ''",
            "ALTER TABLE packing_presses ADD COLUMN dye_item TEXT DEFAULT ''",
            "ALTER TABLE rolling_stations ADD COLUMN is_cigar_mode INTEGER DEFAULT 0",
            "ALTER TABLE rolling_stations ADD COLUMN cigar_leaves_count INTEGER DEFAULT 0",
            "ALTER TABLE rolling_stations ADD COLUMN blend_data TEXT DEFAULT ''",
            "ALTER TABLE rolling_presses ADD COLUMN operator_mastery REAL DEFAULT 0.0",
            "ALTER TABLE rolling_presses ADD COLUMN operator_flavor_predisposition INTEGER DEFAULT 0",
            "CREATE INDEX IF NOT EXISTS idx_player_total_smoked ON player_data(total_smoked DESC)"
        };

        // Each statement gets a fresh Statement, so one failure does not affect the next. On a
        // fresh file the first ALTER fails because tolerance_cherry already exists, yet addon_data
        // is still added later in the loop.
        for (String sql : migrations) {
            try (Statement stmt = connection.createStatement()) {
                // Any SQLException is swallowed. If a column is still absent, the *Safe getters
                // used by the loaders supply defaults for it.
                stmt.executeUpdate(sql);
            } catch (SQLException ignored) {
                // column/index probably already exists
            }
        }
    }

    // player data

    /**
     * Queues the player data for saving on the I/O executor.
     */
    public void savePlayerData(PlayerData data) {
        // The lambda holds the PlayerData object itself, so its getters are read when the I/O
        // thread runs the task, not at the moment of this call.
        async(() -> savePlayerDataSync(data));
    }

    /**
     * Writes the whole row in one INSERT OR REPLACE keyed by uuid. A first save inserts, and later
     * saves overwrite every column; nothing is merged with the stored row.
     */
    public void savePlayerDataSync(PlayerData data) {
        // The column list and the setter sequence below must stay in the same order. A new column
        // needs a name here, one more ?, and a setter at the matching position.
        String sql = """
                    INSERT OR REPLACE INTO player_data (
                        uuid, addiction_stage, total_smoked, last_smoke_time,
                        online_sober_seconds,
                        tolerance_mint, tolerance_coffee,
                        tolerance_caramel, tolerance_vanilla,
                        tolerance_cherry, tolerance_spice,
                        tolerance_herbal, tolerance_shadow,
                        predisposition_mint, predisposition_coffee,
                        predisposition_caramel, predisposition_vanilla,
                        predisposition_cherry, predisposition_spice,
                        predisposition_herbal, predisposition_shadow,
                        predisposition_generated,
                        mastery,
                        smoked_mint, smoked_coffee,
                        smoked_caramel, smoked_vanilla,
                        smoked_cherry, smoked_spice,
                        smoked_herbal, smoked_shadow,
                        last_session_start, smoked_this_session,
                        consecutive_days, last_day_smoked,
                        last_smoked_type, same_type_streak,
                        patch_applied_time, was_addicted, achievements, addon_data
                    ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """;

        // Held across prepare and execute, so this thread and the I/O thread never interleave
        // statements on the shared connection.
        synchronized (connection) {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                // i is the 1-based parameter index. After the last of the 41 setters it reaches
                // 42, one past the 41 columns.
                int i = 1;
                ps.setString(i++, data.getUuid().toString());
                ps.setInt(i++, data.getAddictionStage());
                ps.setInt(i++, data.getTotalSmoked());
                ps.setLong(i++, data.getLastSmokeTime());
                ps.setLong(i++, data.getOnlineSoberSeconds());
                // Tolerances are written in a fixed type order (mint, coffee, caramel, vanilla,
                // cherry, spice, herbal, shadow) matching the column list. Predispositions and
                // smoked counts repeat that order.
                ps.setDouble(i++, data.getTolerance(CigaretteType.MINT));
                ps.setDouble(i++, data.getTolerance(CigaretteType.COFFEE));
                ps.setDouble(i++, data.getTolerance(CigaretteType.CARAMEL));
                ps.setDouble(i++, data.getTolerance(CigaretteType.VANILLA));
                ps.setDouble(i++, data.getTolerance(CigaretteType.CHERRY));
                ps.setDouble(i++, data.getTolerance(CigaretteType.SPICE));
                ps.setDouble(i++, data.getTolerance(CigaretteType.HERBAL));
                ps.setDouble(i++, data.getTolerance(CigaretteType.SHADOW));
                ps.setInt(i++, data.getPredisposition(CigaretteType.MINT));
                ps.setInt(i++, data.getPredisposition(CigaretteType.COFFEE));
                ps.setInt(i++, data.getPredisposition(CigaretteType.CARAMEL));
                ps.setInt(i++, data.getPredisposition(CigaretteType.VANILLA));
                ps.setInt(i++, data.getPredisposition(CigaretteType.CHERRY));
                ps.setInt(i++, data.getPredisposition(CigaretteType.SPICE));
                ps.setInt(i++, data.getPredisposition(CigaretteType.HERBAL));
                ps.setInt(i++, data.getPredisposition(CigaretteType.SHADOW));
                // Booleans are stored as 1 or 0 in INTEGER columns; the loader treats only 1 as
                // true.
                ps.setInt(i++, data.isPredispositionGenerated() ? 1 : 0);
                ps.setDouble(i++, data.getMastery());
                ps.setInt(i++, data.getSmoked(CigaretteType.MINT));
                ps.setInt(i++, data.getSmoked(CigaretteType.COFFEE));
                ps.setInt(i++, data.getSmoked(CigaretteType.CARAMEL));
                ps.setInt(i++, data.getSmoked(CigaretteType.VANILLA));
                ps.setInt(i++, data.getSmoked(CigaretteType.CHERRY));
                ps.setInt(i++, data.getSmoked(CigaretteType.SPICE));
                ps.setInt(i++, data.getSmoked(CigaretteType.HERBAL));
                ps.setInt(i++, data.getSmoked(CigaretteType.SHADOW));
                ps.setLong(i++, data.getLastSessionStart());
                ps.setInt(i++, data.getSmokedThisSession());
                ps.setInt(i++, data.getConsecutiveDays());
                ps.setLong(i++, data.getLastDaySmoked());
                ps.setString(i++, data.getLastSmokedType());
                ps.setInt(i++, data.getSameTypeStreak());
                ps.setLong(i++, data.getPatchAppliedTime());
                ps.setInt(i++, data.wasAddicted() ? 1 : 0);
                ps.setLong(i++, data.getAchievements());
                // Add-on data is stored as the string serializeAddonData() returns; loadPlayerData
                // passes it back to deserializeAddonData().
                ps.setString(i++, data.serializeAddonData());

                ps.executeUpdate();
            } catch (SQLException e) {
                // Only the uuid is logged, without the exception, and nothing is rethrown, so the
                // caller cannot tell that the save failed.
                plugin.getLogger().severe("Failed to save data sync for " + data.getUuid());
            }
        }
    }

    /**
     * Reads under the connection lock, so it never overlaps a queued save on the I/O thread. The
     * ResultSet is closed together with its PreparedStatement when the try block ends.
     */
    public PlayerData loadPlayerData(UUID uuid) {
        String sql = "SELECT * FROM player_data WHERE uuid = ?";
        synchronized (connection) {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                ResultSet rs = ps.executeQuery();
                // uuid is the primary key, so at most one row matches and a single next() is
                // enough.
                if (rs.next()) {
                    PlayerData data = new PlayerData(uuid);
                    data.setAddictionStage(rs.getInt("addiction_stage"));
                    data.setTotalSmoked(rs.getInt("total_smoked"));
                    data.setLastSmokeTime(rs.getLong("last_smoke_time"));
                    data.setOnlineSoberSeconds(rs.getLong("online_sober_seconds"));

                    // tolerances
                    data.setToleranceRaw(CigaretteType.MINT.name(), rs.getDouble("tolerance_mint"));
                    data.setToleranceRaw(CigaretteType.COFFEE.name(), rs.getDouble("tolerance_coffee"));
                    data.setToleranceRaw(CigaretteType.CARAMEL.name(), rs.getDouble("tolerance_caramel"));
                    data.setToleranceRaw(CigaretteType.VANILLA.name(), rs.getDouble("tolerance_vanilla"));
                    // From cherry on, columns are read through getDoubleSafe, which returns the
                    // default 0.0 when the column cannot be read instead of failing the whole
                    // load.
                    data.setToleranceRaw(CigaretteType.CHERRY.name(), getDoubleSafe(rs, "tolerance_cherry", 0.0));
                    data.setToleranceRaw(CigaretteType.SPICE.name(), getDoubleSafe(rs, "tolerance_spice", 0.0));
                    data.setToleranceRaw(CigaretteType.HERBAL.name(), getDoubleSafe(rs, "tolerance_herbal", 0.0));
                    data.setToleranceRaw(CigaretteType.SHADOW.name(), getDoubleSafe(rs, "tolerance_shadow", 0.0));

                    // predispositions
                    data.setPredispositionRaw(CigaretteType.MINT.name(), rs.getInt("predisposition_mint"));
                    data.setPredispositionRaw(CigaretteType.COFFEE.name(), rs.getInt("predisposition_coffee"));
                    data.setPredispositionRaw(CigaretteType.CARAMEL.name(), rs.getInt("predisposition_caramel"));
                    data.setPredispositionRaw(CigaretteType.VANILLA.name(), rs.getInt("predisposition_vanilla"));
                    data.setPredispositionRaw(CigaretteType.CHERRY.name(), getIntSafe(rs, "predisposition_cherry", 0));
                    data.setPredispositionRaw(CigaretteType.SPICE.name(), getIntSafe(rs, "predisposition_spice", 0));
                    data.setPredispositionRaw(CigaretteType.HERBAL.name(), getIntSafe(rs, "predisposition_herbal", 0));
                    data.setPredispositionRaw(CigaretteType.SHADOW.name(), getIntSafe(rs, "predisposition_shadow", 0));
                    // Only a stored 1 counts as generated; 0 or any other number reads as false.
                    data.setPredispositionGenerated(rs.getInt("predisposition_generated") == 1);

                    data.setMastery(rs.getDouble("mastery"));

                    // smoked counts
                    data.setSmokedRaw(CigaretteType.MINT.name(), rs.getInt("smoked_mint"));
                    data.setSmokedRaw(CigaretteType.COFFEE.name(), rs.getInt("smoked_coffee"));
                    data.setSmokedRaw(CigaretteType.CARAMEL.name(), rs.getInt("smoked_caramel"));
                    data.setSmokedRaw(CigaretteType.VANILLA.name(), rs.getInt("smoked_vanilla"));
                    data.setSmokedRaw(CigaretteType.CHERRY.name(), getIntSafe(rs, "smoked_cherry", 0));
                    data.setSmokedRaw(CigaretteType.SPICE.name(), getIntSafe(rs, "smoked_spice", 0));
                    data.setSmokedRaw(CigaretteType.HERBAL.name(), getIntSafe(rs, "smoked_herbal", 0));
                    data.setSmokedRaw(CigaretteType.SHADOW.name(), getIntSafe(rs, "smoked_shadow", 0));

                    // Session, streak and patch fields all use the *Safe helpers. getStringSafe
                    // also maps SQL NULL to its default, so last_smoked_type is never set to null
                    // here.
                    data.setLastSessionStart(getLongSafe(rs, "last_session_start", 0L));
                    data.setSmokedThisSession(getIntSafe(rs, "smoked_this_session", 0));
                    data.setConsecutiveDays(getIntSafe(rs, "consecutive_days", 0));
                    data.setLastDaySmoked(getLongSafe(rs, "last_day_smoked", 0L));
                    data.setLastSmokedType(getStringSafe(rs, "last_smoked_type", ""));
                    data.setSameTypeStreak(getIntSafe(rs, "same_type_streak", 0));
                    data.setPatchAppliedTime(getLongSafe(rs, "patch_applied_time", 0L));
                    data.setWasAddicted(getIntSafe(rs, "was_addicted", 0) == 1);
                    data.setAchievements(getLongSafe(rs, "achievements", 0L));
                    // '{}' is passed when addon_data is absent or NULL, matching the default that
                    // the migration gives the column.
                    data.deserializeAddonData(getStringSafe(rs, "addon_data", "{}"));

                    return data;
                }
            } catch (SQLException e) {
                // Thrown, not answered with defaults, so a failed load is never saved over the
                // stored row as a new player's data.
                throw new IllegalStateException("Failed to load data for " + uuid, e);
            }
        }
        // This is reached only when no row exists.
        return new PlayerData(uuid);
    }

    // tobacco plants

    public void saveTobaccoPlant(TobaccoBlock plant) {
        // As with savePlayerData, the task reads the plant's state when it runs on the I/O thread.
        async(() -> saveTobaccoPlantSync(plant));
    }

    /**
     * One row per block position, so a later plant on the same block overwrites the previous row.
     */
    public void saveTobaccoPlantSync(TobaccoBlock plant) {
        String sql = """
                    INSERT OR REPLACE INTO tobacco_plants
                    (world, x, y, z, tobacco_type, stage, last_growth_time, fertilizer_bonus, interaction_id)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
        synchronized (connection) {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                Location loc = plant.getLocation();
                ps.setString(1, loc.getWorld().getName());
                ps.setInt(2, loc.getBlockX());
                ps.setInt(3, loc.getBlockY());
                ps.setInt(4, loc.getBlockZ());
                ps.setString(5, plant.getTobaccoType().name());
                ps.setInt(6, plant.getStage());
                ps.setLong(7, 0);
                ps.setInt(8, plant.getFertilizerBonus());
                // A missing interaction id is stored as '' rather than NULL; the loader treats ''
                // as no id.
                ps.setString(9, plant.getInteractionId() != null ? plant.getInteractionId().toString() : "");
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save tobacco plant", e);
            }
        }
    }

    /**
     * The world name and block coordinates are read before queuing, so later changes to the
     * Location object cannot change which row is deleted. The other remove methods read them on
     * the I/O thread instead.
     */
    public void removeTobaccoPlant(Location loc) {
        // capture the coordinates on the calling thread before queuing the delete
        String worldName = loc.getWorld().getName();
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();
        async(() -> {
            synchronized (connection) {
                String sql = "DELETE FROM tobacco_plants WHERE world = ? AND x = ? AND y = ? AND z = ?";
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    ps.setString(1, worldName);
                    ps.setInt(2, x);
                    ps.setInt(3, y);
                    ps.setInt(4, z);
                    ps.executeUpdate();
                } catch (SQLException e) {
                    plugin.getLogger().log(Level.SEVERE, "Failed to remove tobacco plant", e);
                }
            }
        });
    }

    /**
     * Builds one TobaccoBlock per readable row. Skipped rows stay in the table, so they are read
     * again on a later load once their world or type is available.
     */
    public List<TobaccoBlock> loadAllTobaccoPlants() {
        List<TobaccoBlock> plants = new ArrayList<>();
        String sql = "SELECT * FROM tobacco_plants";
        synchronized (connection) {
            try (Statement stmt = connection.createStatement();
                    ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    // getWorld returns null for a world that is not loaded; such rows are skipped,
                    // not deleted.
                    World world = plugin.getServer().getWorld(rs.getString("world"));
                    if (world == null)
                        continue;

                    // The stored values are whole block numbers, so the Location sits at the
                    // block's corner, for example (10, 64, -3).
                    Location loc = new Location(world, rs.getInt("x"), rs.getInt("y"), rs.getInt("z"));
                    TobaccoType tobaccoType;
                    try {
                        // valueOf throws IllegalArgumentException for an unknown name and
                        // NullPointerException for NULL; catching Exception covers both.
                        tobaccoType = TobaccoType.valueOf(rs.getString("tobacco_type"));
                    } catch (Exception e) {
                        // skip unknown types without deleting the saved row
                        plugin.getLogger().warning("Skipping tobacco plant with unavailable type '"
                                + rs.getString("tobacco_type") + "' at " + loc + "; saved data retained.");
                        continue;
                    }
                    // The growth stage comes from the row; the fertilizer bonus and interaction id
                    // are applied after construction.
                    TobaccoBlock plant = new TobaccoBlock(loc, tobaccoType, rs.getInt("stage"));
                    plant.setFertilizerBonus(rs.getInt("fertilizer_bonus"));
                    String interIdStr = getStringSafe(rs, "interaction_id", "");
                    if (!interIdStr.isEmpty()) {
                        try {
                            // A malformed id is ignored, leaving the plant without an interaction
                            // id rather than dropping the plant.
                            plant.setInteractionId(UUID.fromString(interIdStr));
                        } catch (Exception ignored) {
                        }
                    }
                    plants.add(plant);
                }
            } catch (SQLException e) {
                // A SQL error ends the loop; plants read before it are still returned.
                plugin.getLogger().log(Level.SEVERE, "Failed to load tobacco plants", e);
            }
        }
        return plants;
    }

    // drying stations

    public void saveDryingStation(DryingStation station) {
        // snapshot on the calling thread before queuing
        Location loc = station.getLocation();
        // The leaf and display-id lists are copied and serialized on the calling thread, so the
        // I/O thread only receives strings that can no longer change.
        String leavesData = serializeLeafEntries(new ArrayList<>(station.getLeafEntries()));
        // A null id list is saved as '', and serializeUUIDList also returns '' for an empty list.
        String displayEntities = serializeUUIDList(
                station.getDisplayEntityIds() != null ? new ArrayList<>(station.getDisplayEntityIds()) : List.of());
        String blockDisplay = station.getBlockDisplayId() != null ? station.getBlockDisplayId().toString() : null;
        // Only the Location is passed as an object; its world and coordinates are read when the
        // write runs.
        async(() -> saveDryingStationRaw(loc, leavesData, displayEntities, blockDisplay));
    }

    /**
     * Takes the same snapshot as saveDryingStation but writes it on the calling thread before
     * returning.
     */
    public void saveDryingStationSync(DryingStation station) {
        Location loc = station.getLocation();
        String leavesData = serializeLeafEntries(new ArrayList<>(station.getLeafEntries()));
        String displayEntities = serializeUUIDList(
                station.getDisplayEntityIds() != null ? new ArrayList<>(station.getDisplayEntityIds()) : List.of());
        String blockDisplay = station.getBlockDisplayId() != null ? station.getBlockDisplayId().toString() : null;
        saveDryingStationRaw(loc, leavesData, displayEntities, blockDisplay);
    }

    /**
     * Shared writer for both save variants. It takes prepared strings, so it never touches the
     * station itself.
     */
    private void saveDryingStationRaw(Location loc, String leavesData, String displayEntities, String blockDisplay) {
        String sql = """
                    INSERT OR REPLACE INTO drying_stations
                    (world, x, y, z, leaves_data, display_entities, block_display)
                    VALUES (?, ?, ?, ?, ?, ?, ?)
                """;
        synchronized (connection) {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, loc.getWorld().getName());
                ps.setInt(2, loc.getBlockX());
                ps.setInt(3, loc.getBlockY());
                ps.setInt(4, loc.getBlockZ());
                ps.setString(5, leavesData);
                ps.setString(6, displayEntities);
                // A null block display id becomes SQL NULL; the loader skips both NULL and ''.
                ps.setString(7, blockDisplay);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save drying station", e);
            }
        }
    }

    /**
     * The Location is captured by reference, and deleteByLocation reads its world and coordinates
     * on the I/O thread. The lock is taken here because deleteByLocation does not take it itself.
     */
    public void removeDryingStation(Location loc) {
        async(() -> {
            synchronized (connection) {
                deleteByLocation("drying_stations", loc);
            }
        });
    }

    /**
     * Same skipping rule as loadAllTobaccoPlants: rows for unloaded worlds are passed over and
     * kept.
     */
    public List<DryingStation> loadAllDryingStations() {
        List<DryingStation> list = new ArrayList<>();
        String sql = "SELECT * FROM drying_stations";
        synchronized (connection) {
            try (Statement stmt = connection.createStatement();
                    ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    World world = plugin.getServer().getWorld(rs.getString("world"));
                    if (world == null)
                        continue;

                    Location loc = new Location(world, rs.getInt("x"), rs.getInt("y"), rs.getInt("z"));
                    DryingStation station = new DryingStation(loc);

                    // Appends the decoded entries to the new station's list; '' or NULL adds none.
                    deserializeLeafEntries(rs.getString("leaves_data"), station);

                    String displayStr = rs.getString("display_entities");
                    if (displayStr != null && !displayStr.isEmpty()) {
                        station.setDisplayEntityIds(deserializeUUIDList(displayStr));
                    }

                    String blockDisplay = rs.getString("block_display");
                    if (blockDisplay != null && !blockDisplay.isEmpty()) {
                        station.setBlockDisplayId(UUID.fromString(blockDisplay));
                    }

                    list.add(station);
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load drying stations", e);
            }
        }
        return list;
    }

    // rolling stations

    public void saveRollingStation(RollingStation station) {
        // Reads the station's fields when the I/O thread runs the task.
        async(() -> saveRollingStationSync(station));
    }

    /**
     * Enum fields are stored by name, and nullable ones become SQL NULL; the blend is stored as ''
     * when absent.
     */
    public void saveRollingStationSync(RollingStation station) {
        String sql = """
                    INSERT OR REPLACE INTO rolling_stations
                    (world, x, y, z, has_leaf, leaf_type, elite_leaf,
                     drying_level, cut_quality, has_flavor, flavor_type,
                     start_time, display_entity, block_display,
                     is_cigar_mode, cigar_leaves_count, blend_data)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
        synchronized (connection) {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                Location loc = station.getLocation();
                ps.setString(1, loc.getWorld().getName());
                ps.setInt(2, loc.getBlockX());
                ps.setInt(3, loc.getBlockY());
                ps.setInt(4, loc.getBlockZ());
                ps.setInt(5, station.hasLeaf() ? 1 : 0);
                ps.setString(6, station.getLeafType() != null ? station.getLeafType().name() : null);
                ps.setInt(7, station.isEliteLeaf() ? 1 : 0);
                ps.setString(8, station.getDryingLevel() != null ? station.getDryingLevel().name() : null);
                ps.setInt(9, station.getCutQuality());
                ps.setInt(10, station.hasFlavor() ? 1 : 0);
                ps.setString(11, station.getFlavorType() != null ? station.getFlavorType().name() : null);
                ps.setLong(12, station.getStartTime());
                ps.setString(13, station.getDisplayEntityId() != null ? station.getDisplayEntityId().toString() : null);
                ps.setString(14, station.getBlockDisplayId() != null ? station.getBlockDisplayId().toString() : null);
                ps.setInt(15, station.isCigarMode() ? 1 : 0);
                ps.setInt(16, station.getCigarLeavesCount());
                // The blend goes through BlendData.serialize. '' stands for no blend and is handed
                // back to BlendData.deserialize on load.
                ps.setString(17, station.getBlend() != null ? station.getBlend().serialize() : "");
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save rolling station", e);
            }
        }
    }

    public void removeRollingStation(Location loc) {
        async(() -> {
            synchronized (connection) {
                deleteByLocation("rolling_stations", loc);
            }
        });
    }

    public List<RollingStation> loadAllRollingStations() {
        List<RollingStation> list = new ArrayList<>();
        String sql = "SELECT * FROM rolling_stations";
        synchronized (connection) {
            try (Statement stmt = connection.createStatement();
                    ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    World world = plugin.getServer().getWorld(rs.getString("world"));
                    if (world == null)
                        continue;

                    Location loc = new Location(world, rs.getInt("x"), rs.getInt("y"), rs.getInt("z"));
                    RollingStation station = new RollingStation(loc);

                    // Leaf data is restored only when has_leaf is 1 and a leaf type is stored. A
                    // row with has_leaf 1 but a NULL leaf_type restores neither a leaf nor a cut
                    // quality.
                    if (rs.getInt("has_leaf") == 1) {
                        String leafTypeStr = rs.getString("leaf_type");
                        String dryingStr = rs.getString("drying_level");
                        BlendData blend = BlendData.deserialize(getStringSafe(rs, "blend_data", ""));

                        if (leafTypeStr != null) {
                            // A NULL drying_level falls back to DryingLevel.RAW. Cut quality is
                            // set only after the leaf is loaded.
                            station.loadBlendedLeaf(
                                    TobaccoType.valueOf(leafTypeStr),
                                    rs.getInt("elite_leaf") == 1,
                                    dryingStr != null ? DryingLevel.valueOf(dryingStr) : DryingLevel.RAW,
                                    blend);
                            station.setCutQuality(rs.getInt("cut_quality"));
                        }
                    }

                    // The start time is restored only together with a flavor; without a flavor the
                    // row's start_time is not applied.
                    if (rs.getInt("has_flavor") == 1) {
                        String flavorStr = rs.getString("flavor_type");
                        if (flavorStr != null) {
                            station.addFlavor(CigaretteType.valueOf(flavorStr));
                            station.setStartTime(rs.getLong("start_time"));
                        }
                    }

                    String displayStr = rs.getString("display_entity");
                    if (displayStr != null && !displayStr.isEmpty()) {
                        station.setDisplayEntityId(UUID.fromString(displayStr));
                    }

                    String blockDisplay = rs.getString("block_display");
                    if (blockDisplay != null && !blockDisplay.isEmpty()) {
                        station.setBlockDisplayId(UUID.fromString(blockDisplay));
                    }

                    // Called for every row, after the leaf and flavor are restored, with the
                    // stored cigar leaf count.
                    station.restoreCigarMode(rs.getInt("cigar_leaves_count"));

                    list.add(station);
                }
            } catch (SQLException e) {
                // A SQL error ends the loop; stations read before it are still returned.
                plugin.getLogger().log(Level.SEVERE, "Failed to load rolling stations", e);
            }

        }
        return list;
    }


    // cutting/blending tables and infusers

    public void saveCuttingTable(Location loc) {
        // The simple tables store only a position, so saving the same block twice leaves one row.
        async(() -> {
            synchronized (connection) {
                saveSimpleLocation("cutting_tables", loc);
            }
        });
    }

    public void removeCuttingTable(Location loc) {
        async(() -> {
            synchronized (connection) {
                deleteByLocation("cutting_tables", loc);
            }
        });
    }

    /**
     * Synchronous read under the connection lock, which loadSimpleLocations does not take itself.
     */
    public List<Location> loadAllCuttingTables() {
        synchronized (connection) {
            return loadSimpleLocations("cutting_tables");
        }
    }

    public void saveInfuser(Location loc) {
        async(() -> {
            synchronized (connection) {
                saveSimpleLocation("infusers", loc);
            }
        });
    }

    public void removeInfuser(Location loc) {
        async(() -> {
            synchronized (connection) {
                deleteByLocation("infusers", loc);
            }
        });
    }

    /**
     * Same pattern as loadAllCuttingTables, for the infusers table.
     */
    public List<Location> loadAllInfusers() {
        synchronized (connection) {
            return loadSimpleLocations("infusers");
        }
    }

    public void saveBlendingTable(Location loc) {
        async(() -> {
            synchronized (connection) {
                saveSimpleLocation("blending_tables", loc);
            }
        });
    }

    public void removeBlendingTable(Location loc) {
        async(() -> {
            synchronized (connection) {
                deleteByLocation("blending_tables", loc);
            }
        });
    }

    public List<Location> loadAllBlendingTables() {
        synchronized (connection) {
            return loadSimpleLocations("blending_tables");
        }
    }

    /**
     * Callers must already hold the connection lock, because this helper does not synchronize.
     * table is always a literal name passed by a method of this class.
     */
    private void saveSimpleLocation(String table, Location loc) {
        String sql = "INSERT OR REPLACE INTO " + table + " (world, x, y, z) VALUES (?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, loc.getWorld().getName());
            ps.setInt(2, loc.getBlockX());
            ps.setInt(3, loc.getBlockY());
            ps.setInt(4, loc.getBlockZ());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save location in " + table, e);
        }
    }

    /**
     * Deletes the row at the block's position, if any. Deleting a position that has no row changes
     * nothing and raises no error. The same locking rule as saveSimpleLocation applies.
     */
    private void deleteByLocation(String table, Location loc) {
        String sql = "DELETE FROM " + table + " WHERE world = ? AND x = ? AND y = ? AND z = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, loc.getWorld().getName());
            ps.setInt(2, loc.getBlockX());
            ps.setInt(3, loc.getBlockY());
            ps.setInt(4, loc.getBlockZ());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to delete location from " + table, e);
        }
    }

    /**
     * Returns only positions whose world is loaded; rows for other worlds stay in the table. The
     * caller holds the lock.
     */
    private List<Location> loadSimpleLocations(String table) {
        List<Location> list = new ArrayList<>();
        String sql = "SELECT * FROM " + table;
        try (Statement stmt = connection.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                World world = plugin.getServer().getWorld(rs.getString("world"));
                if (world == null)
                    continue;
                list.add(new Location(world, rs.getInt("x"), rs.getInt("y"), rs.getInt("z")));
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load locations from " + table, e);
        }
        return list;
    }

    // helpers

    private String serializeLeafEntries(List<DryingStation.LeafEntry> entries) {
        if (entries == null || entries.isEmpty())
            return "";
        StringBuilder sb = new StringBuilder();
        for (DryingStation.LeafEntry entry : entries) {
            // The separator goes before every entry except the first, so there is no trailing ';'.
            if (!sb.isEmpty())
                sb.append(";");
            sb.append(entry.getTobaccoType().name()).append(",")
                    .append(entry.isElite()).append(",")
                    .append(entry.getStartTime());
        }
        return sb.toString();
    }

    /**
     * Reverses serializeLeafEntries, appending each decoded entry to the station's own list
     * without clearing it first.
     */
    private void deserializeLeafEntries(String data, DryingStation station) {
        if (data == null || data.isEmpty())
            return;
        String[] parts = data.split(";");
        for (String part : parts) {
            String[] fields = part.split(",");
            // A part with other than three fields is skipped, and so is one whose type or start
            // time fails to parse; the other parts are still added.
            if (fields.length == 3) {
                try {
                    TobaccoType type = TobaccoType.valueOf(fields[0]);
                    // parseBoolean never throws: any text other than true, ignoring case, reads as
                    // false.
                    boolean elite = Boolean.parseBoolean(fields[1]);
                    long startTime = Long.parseLong(fields[2]);
                    station.getLeafEntries().add(new DryingStation.LeafEntry(type, elite, startTime));
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Joins the UUID strings with commas, with no trailing comma; a null or empty list gives ''.
     */
    private String serializeUUIDList(List<UUID> list) {
        if (list == null || list.isEmpty())
            return "";
        StringBuilder sb = new StringBuilder();
        for (UUID id : list) {
            if (!sb.isEmpty())
                sb.append(",");
            sb.append(id.toString());
        }
        return sb.toString();
    }

    /**
     * Always returns a new list, which is empty for '' or NULL. Each part is trimmed, and parts
     * that do not parse are dropped rather than failing the whole list.
     */
    private List<UUID> deserializeUUIDList(String data) {
        List<UUID> list = new ArrayList<>();
        if (data == null || data.isEmpty())
            return list;
        for (String part : data.split(",")) {
            try {
                list.add(UUID.fromString(part.trim()));
            } catch (Exception ignored) {
            }
        }
        return list;
    }

    /**
     * Returns the default only when reading the column throws, for example because it is missing.
     * A SQL NULL still yields 0.0 from getDouble.
     */
    private double getDoubleSafe(ResultSet rs, String col, double def) {
        try {
            return rs.getDouble(col);
        } catch (SQLException e) {
            return def;
        }
    }

    /**
     * The int counterpart of getDoubleSafe: NULL reads as 0, not as def.
     */
    private int getIntSafe(ResultSet rs, String col, int def) {
        try {
            return rs.getInt(col);
        } catch (SQLException e) {
            return def;
        }
    }

    /**
     * The long counterpart: NULL reads as 0L, and only a read error gives def.
     */
    private long getLongSafe(ResultSet rs, String col, long def) {
        try {
            return rs.getLong(col);
        } catch (SQLException e) {
            return def;
        }
    }

    /**
     * Unlike the numeric helpers, this also returns def for SQL NULL, since getString returns null
     * there.
     */
    private String getStringSafe(ResultSet rs, String col, String def) {
        try {
            String v = rs.getString(col);
            return v != null ? v : def;
        } catch (SQLException e) {
            return def;
        }
    }

    // auto drying racks

    /**
     * Saves the {@link AutoDryingRack} asynchronously from a snapshot of its fuel, cloned items and leaf entries
     * taken on the calling thread.
     */
    public void saveAutoDryingRack(AutoDryingRack rack) {
        Location loc = rack.getLocation();
        // Fuel seconds are written into the fuel_ticks column, and the loader passes that value
        // back to setFuelSeconds, so the unit stays the same both ways.
        int fuelSec = rack.getFuelSeconds();
        // Each stored stack is cloned, so later changes on the calling thread cannot alter what
        // the I/O thread serializes. Null slots stay null so slot positions are kept.
        ItemStack[] itemsCopy = rack.getStoredItems().stream()
                .map(is -> is != null ? is.clone() : null)
                .toArray(ItemStack[]::new);
        List<AutoDryingRack.AutoDryEntry> entriesCopy = new ArrayList<>(rack.getLeafEntries());
        async(() -> saveAutoDryingRackRaw(loc, fuelSec, itemsCopy, entriesCopy));
    }

    /**
     * Takes the same snapshot and writes it on the calling thread.
     */
    public void saveAutoDryingRackSync(AutoDryingRack rack) {
        Location loc = rack.getLocation();
        int fuelSec = rack.getFuelSeconds();
        ItemStack[] itemsCopy = rack.getStoredItems().stream()
                .map(is -> is != null ? is.clone() : null)
                .toArray(ItemStack[]::new);
        List<AutoDryingRack.AutoDryEntry> entriesCopy = new ArrayList<>(rack.getLeafEntries());
        saveAutoDryingRackRaw(loc, fuelSec, itemsCopy, entriesCopy);
    }

    /**
     * Items go through ItemSerializer.serializeArray and leaf entries through the hand-built JSON
     * below.
     */
    private void saveAutoDryingRackRaw(Location loc, int fuelSec, ItemStack[] itemsCopy,
            List<AutoDryingRack.AutoDryEntry> entriesCopy) {
        String sql = """
                    INSERT OR REPLACE INTO auto_drying_racks
                    (world, x, y, z, fuel_ticks, items, leaf_entries)
                    VALUES (?, ?, ?, ?, ?, ?, ?)
                """;
        synchronized (connection) {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, loc.getWorld().getName());
                ps.setInt(2, loc.getBlockX());
                ps.setInt(3, loc.getBlockY());
                ps.setInt(4, loc.getBlockZ());
                ps.setInt(5, fuelSec);
                ps.setString(6, ItemSerializer.serializeArray(itemsCopy));

                // serialize leaf entries as a JSON array
                StringBuilder entriesJson = new StringBuilder("[");
                // Two entries yield
                // [{"type":"VIRGINIA","elite":true,"time":1200},{"type":"VIRGINIA","elite":false,"time":3400}],
                // and no entries give []. The loader's string splitting depends on exactly this
                // shape.
                for (int i = 0; i < entriesCopy.size(); i++) {
                    AutoDryingRack.AutoDryEntry entry = entriesCopy.get(i);
                    if (i > 0)
                        entriesJson.append(",");
                    entriesJson.append("{\"type\":\"").append(entry.getTobaccoType().name())
                            .append("\",\"elite\":").append(entry.isElite())
                            .append(",\"time\":").append(entry.getStartTime())
                            .append("}");
                }
                entriesJson.append("]");
                ps.setString(7, entriesJson.toString());

                ps.executeUpdate();
            } catch (Exception e) {
                // Exception is caught, not just SQLException, so a failure inside item
                // serialization is also only logged.
                plugin.getLogger().log(Level.SEVERE, "Failed to save auto drying rack", e);
            }
        }
    }

    /**
     * Rebuilds each rack from its fuel, up to five item slots and the leaf JSON.
     */
    public List<AutoDryingRack> loadAllAutoDryingRacks() {
        List<AutoDryingRack> list = new ArrayList<>();
        String sql = "SELECT * FROM auto_drying_racks";
        synchronized (connection) {
            try (Statement stmt = connection.createStatement();
                    ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    World world = plugin.getServer().getWorld(rs.getString("world"));
                    if (world == null)
                        continue;
                    Location loc = new Location(world, rs.getInt("x"), rs.getInt("y"), rs.getInt("z"));

                    AutoDryingRack rack = new AutoDryingRack(loc);
                    rack.setFuelSeconds(rs.getInt("fuel_ticks"));

                    // restore stored items (at most 5 slots)
                    String itemsData = rs.getString("items");
                    if (itemsData != null && !itemsData.isEmpty()) {
                        ItemStack[] items = ItemSerializer.deserializeArray(itemsData);
                        // Slots past the fifth are ignored, and a null slot leaves the rack's slot
                        // as it was. set(i, …) replaces an existing element, so the rack's list
                        // must already have an element at each restored index.
                        for (int i = 0; i < Math.min(items.length, 5); i++) {
                            if (items[i] != null) {
                                rack.getStoredItems().set(i, items[i]);
                            }
                        }
                    }

                    // manual JSON parsing of the leaf entries
                    String entriesJson = rs.getString("leaf_entries");
                    // '' and '[]' are both skipped, so a rack with no entries adds nothing.
                    if (entriesJson != null && !entriesJson.isEmpty() && !entriesJson.equals("[]")) {
                        // Stripping the outer brackets turns [{…},{…}] into {…},{…}, which
                        // splitting on },{ cuts into one piece per object.
                        String cleaned = entriesJson.trim();
                        if (cleaned.startsWith("["))
                            cleaned = cleaned.substring(1);
                        if (cleaned.endsWith("]"))
                            cleaned = cleaned.substring(0, cleaned.length() - 1);
                        String[] objects = cleaned.split("\\},\\{");
                        for (String obj : objects) {
                            // Removing braces and quotes leaves, for example,
                            // type:VIRGINIA,elite:true,time:1200. That splits on ',' into fields,
                            // and each field splits on its first ':' into key and value.
                            String data = obj.replaceAll("[\\{\\}\"]", "");
                            String[] fields = data.split(",");
                            String type = null;
                            boolean elite = false;
                            long time = 0;
                            // Unknown keys are ignored, and missing ones keep their defaults of
                            // false and 0; an object without a type adds no entry.
                            for (String field : fields) {
                                String[] kv = field.split(":", 2);
                                if (kv.length == 2) {
                                    String key = kv[0].trim();
                                    String val = kv[1].trim();
                                    if (key.equalsIgnoreCase("type"))
                                        type = val;
                                    else if (key.equalsIgnoreCase("elite"))
                                        elite = Boolean.parseBoolean(val);
                                    else if (key.equalsIgnoreCase("time"))
                                        time = Long.parseLong(val);
                                }
                            }
                            // The type is upper-cased before valueOf. An unknown type or a bad
                            // time number throws out of the loop into the outer catch, which stops
                            // the load; racks already added are still returned.
                            if (type != null) {
                                rack.getLeafEntries().add(new AutoDryingRack.AutoDryEntry(
                                        TobaccoType.valueOf(type.toUpperCase()), elite, time));
                            }
                        }
                    }

                    list.add(rack);
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load auto drying racks", e);
            }
        }
        return list;
    }

    public void removeAutoDryingRack(Location loc) {
        async(() -> {
            synchronized (connection) {
                deleteByLocation("auto_drying_racks", loc);
            }
        });
    }

    // cutting machines

    public void saveCuttingMachine(CuttingMachine cutter) {
        // Reads the machine's state when the I/O thread runs the task.
        async(() -> saveCuttingMachineSync(cutter));
    }

    /**
     * The leaf and fuel stacks are stored as ItemSerializer text, and a null type or drying level
     * is stored as ''.
     */
    public void saveCuttingMachineSync(CuttingMachine cutter) {
        String sql = """
                    INSERT OR REPLACE INTO cutting_machines
                    (world, x, y, z, fuel_ticks, progress, leaf_item, fuel_item, tobacco_type, is_elite, drying_level)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
        synchronized (connection) {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                Location loc = cutter.getLocation();
                ps.setString(1, loc.getWorld().getName());
                ps.setInt(2, loc.getBlockX());
                ps.setInt(3, loc.getBlockY());
                ps.setInt(4, loc.getBlockZ());
                // Fuel seconds go into the fuel_ticks column, matching how the loader reads them
                // back.
                ps.setInt(5, cutter.getFuelSeconds());
                ps.setInt(6, cutter.getProgress());
                ps.setString(7, ItemSerializer.serialize(cutter.getLeafItem()));
                ps.setString(8, ItemSerializer.serialize(cutter.getFuelItem()));
                ps.setString(9, cutter.getTobaccoType() != null ? cutter.getTobaccoType().name() : "");
                ps.setInt(10, cutter.isElite() ? 1 : 0);
                ps.setString(11, cutter.getDryingLevel() != null ? cutter.getDryingLevel().name() : "");
                ps.executeUpdate();
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save cutting machine", e);
            }
        }
    }

    /**
     * Same world-skipping rule as the other loaders; any exception ends the loop and keeps the
     * machines read so far.
     */
    public List<CuttingMachine> loadAllCuttingMachines() {
        List<CuttingMachine> list = new ArrayList<>();
        String sql = "SELECT * FROM cutting_machines";
        synchronized (connection) {
            try (Statement stmt = connection.createStatement();
                    ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    World world = plugin.getServer().getWorld(rs.getString("world"));
                    if (world == null)
                        continue;
                    Location loc = new Location(world, rs.getInt("x"), rs.getInt("y"), rs.getInt("z"));

                    CuttingMachine cutter = new CuttingMachine(loc);
                    cutter.setFuelSeconds(rs.getInt("fuel_ticks"));
                    // progress, tobaccoType, elite, dryingLevel and hasItem are assigned as fields
                    // directly rather than through setters.
                    cutter.progress = rs.getInt("progress");

                    // What '' turns into is decided by ItemSerializer.deserialize; hasItem below
                    // depends on whether the result is null.
                    cutter.setLeafItem(ItemSerializer.deserialize(rs.getString("leaf_item")));
                    cutter.setFuelItem(ItemSerializer.deserialize(rs.getString("fuel_item")));

                    String typeStr = rs.getString("tobacco_type");
                    // '' or NULL leaves tobaccoType unset; an unknown name throws into the outer
                    // catch and stops the load.
                    if (typeStr != null && !typeStr.isEmpty())
                        cutter.tobaccoType = TobaccoType.valueOf(typeStr);
                    cutter.elite = rs.getInt("is_elite") == 1;
                    String levelStr = rs.getString("drying_level");
                    if (levelStr != null && !levelStr.isEmpty())
                        cutter.dryingLevel = DryingLevel.valueOf(levelStr);

                    // hasItem is derived from whether a leaf stack was restored; it has no column
                    // of its own.
                    if (cutter.getLeafItem() != null) {
                        cutter.hasItem = true;
                    }

                    list.add(cutter);
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load cutting machines", e);
            }
        }
        return list;
    }

    public void removeCuttingMachine(Location loc) {
        async(() -> {
            synchronized (connection) {
                deleteByLocation("cutting_machines", loc);
            }
        });
    }

    // rolling presses

    public void saveRollingPress(RollingPress press) {
        // Reads the press's state when the I/O thread runs the task.
        async(() -> saveRollingPressSync(press));
    }

    /**
     * Stores counts, operator mastery and flavor predisposition alongside three serialized stacks;
     * a null tobacco type is stored as ''.
     */
    public void saveRollingPressSync(RollingPress press) {
        String sql = """
                    INSERT OR REPLACE INTO rolling_presses
                    (world, x, y, z, fuel_ticks, progress, tobacco_type, tobacco_amount,
                     paper_amount, tobacco_item, paper_item, fuel_item,
                     operator_mastery, operator_flavor_predisposition)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
        synchronized (connection) {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                Location loc = press.getLocation();
                ps.setString(1, loc.getWorld().getName());
                ps.setInt(2, loc.getBlockX());
                ps.setInt(3, loc.getBlockY());
                ps.setInt(4, loc.getBlockZ());
                ps.setInt(5, press.getFuelSeconds());
                ps.setInt(6, press.getProgress());
                ps.setString(7, press.getTobaccoType() != null ? press.getTobaccoType().name() : "");
                ps.setInt(8, press.getTobaccoAmount());
                ps.setInt(9, press.getPaperAmount());
                ps.setString(10, ItemSerializer.serialize(press.getTobaccoItem()));
                ps.setString(11, ItemSerializer.serialize(press.getPaperItem()));
                ps.setString(12, ItemSerializer.serialize(press.getFuelItem()));
                ps.setDouble(13, press.getOperatorMastery());
                ps.setInt(14, press.getOperatorFlavorPredisposition());
                ps.executeUpdate();
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save rolling press", e);
            }
        }
    }

    /**
     * Rebuilds presses by the same world-skipping rule; any exception ends the loop and keeps the
     * presses read so far.
     */
    public List<RollingPress> loadAllRollingPresses() {
        List<RollingPress> list = new ArrayList<>();
        String sql = "SELECT * FROM rolling_presses";
        synchronized (connection) {
            try (Statement stmt = connection.createStatement();
                    ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    World world = plugin.getServer().getWorld(rs.getString("world"));
                    if (world == null)
                        continue;
                    Location loc = new Location(world, rs.getInt("x"), rs.getInt("y"), rs.getInt("z"));

                    RollingPress press = new RollingPress(loc);
                    press.setFuelSeconds(rs.getInt("fuel_ticks"));
                    press.progress = rs.getInt("progress");

                    String typeStr = rs.getString("tobacco_type");
                    // The stored name is parsed as a CigaretteType; '' or NULL leaves tobaccoType
                    // unset.
                    if (typeStr != null && !typeStr.isEmpty())
                        press.tobaccoType = CigaretteType.valueOf(typeStr);
                    press.tobaccoAmount = rs.getInt("tobacco_amount");
                    press.paperAmount = rs.getInt("paper_amount");

                    press.setTobaccoItem(ItemSerializer.deserialize(rs.getString("tobacco_item")));
                    press.setPaperItem(ItemSerializer.deserialize(rs.getString("paper_item")));
                    press.setFuelItem(ItemSerializer.deserialize(rs.getString("fuel_item")));

                    // Both operator columns are read with plain getters, relying on migrateTables
                    // having added them to older files.
                    press.setOperatorMastery(rs.getDouble("operator_mastery"));
                    press.setOperatorFlavorPredisposition(rs.getInt("operator_flavor_predisposition"));

                    // hasItems is true only when both the tobacco and the paper stack were
                    // restored; one alone leaves it false.
                    if (press.getTobaccoItem() != null && press.getPaperItem() != null) {
                        press.hasItems = true;
                    }

                    list.add(press);
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load rolling presses", e);
            }
        }
        return list;
    }

    public void removeRollingPress(Location loc) {
        async(() -> {
            synchronized (connection) {
                deleteByLocation("rolling_presses", loc);
            }
        });
    }

    // packing presses

    public void savePackingPress(PackingPress press) {
        // Reads the press's state when the I/O thread runs the task.
        async(() -> savePackingPressSync(press));
    }

    /**
     * Dye color is stored by enum name, or '' when there is none; the dye stack is serialized like
     * the other items.
     */
    public void savePackingPressSync(PackingPress press) {
        String sql = """
                    INSERT OR REPLACE INTO packing_presses
                    (world, x, y, z, progress, cigarette_type, cigarette_count, cardboard_count, cigarette_item, cardboard_item, dye_color, dye_item)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
        synchronized (connection) {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                Location loc = press.getLocation();
                ps.setString(1, loc.getWorld().getName());
                ps.setInt(2, loc.getBlockX());
                ps.setInt(3, loc.getBlockY());
                ps.setInt(4, loc.getBlockZ());
                ps.setInt(5, press.getProgress());
                ps.setString(6, press.getCigaretteType() != null ? press.getCigaretteType().name() : "");
                ps.setInt(7, press.getCigaretteCount());
                ps.setInt(8, press.getCardboardCount());
                ps.setString(9, ItemSerializer.serialize(press.getCigaretteItem()));
                ps.setString(10, ItemSerializer.serialize(press.getCardboardItem()));
                ps.setString(11, press.getDyeColor() != null ? press.getDyeColor().name() : "");
                ps.setString(12, ItemSerializer.serialize(press.getDyeItem()));
                ps.executeUpdate();
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save packing press", e);
            }
        }
    }

    /**
     * Any exception ends the loop; presses already rebuilt are still returned.
     */
    public List<PackingPress> loadAllPackingPresses() {
        List<PackingPress> list = new ArrayList<>();
        String sql = "SELECT * FROM packing_presses";
        synchronized (connection) {
            try (Statement stmt = connection.createStatement();
                    ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    World world = plugin.getServer().getWorld(rs.getString("world"));
                    if (world == null)
                        continue;
                    Location loc = new Location(world, rs.getInt("x"), rs.getInt("y"), rs.getInt("z"));

                    PackingPress press = new PackingPress(loc);
                    // Progress and both counts are set as fields directly.
                    press.progress = rs.getInt("progress");

                    String typeStr = rs.getString("cigarette_type");
                    if (typeStr != null && !typeStr.isEmpty())
                        press.cigaretteType = CigaretteType.valueOf(typeStr);
                    press.cigaretteCount = rs.getInt("cigarette_count");
                    press.cardboardCount = rs.getInt("cardboard_count");

                    press.setCigaretteItem(
                            ItemSerializer.deserialize(rs.getString("cigarette_item")));
                    press.setCardboardItem(
                            ItemSerializer.deserialize(rs.getString("cardboard_item")));


                    // Read through getStringSafe, so an absent column or NULL gives ''. An unknown
                    // color name is ignored, and no dye color is restored.
                    String dyeColorStr = getStringSafe(rs, "dye_color", "");
                    if (!dyeColorStr.isEmpty()) {
                        try {
                            press.setDyeColor(DyeColor.valueOf(dyeColorStr));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    // '' is passed to ItemSerializer.deserialize when no dye item is stored.
                    press.setDyeItem(ItemSerializer.deserialize(getStringSafe(rs, "dye_item", "")));

                    // hasItems is recomputed from isReady() after all parts are restored, so this
                    // step must come last.
                    press.hasItems = press.isReady();

                    list.add(press);
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load packing presses", e);
            }
        }
        return list;
    }

    public void removePackingPress(Location loc) {
        async(() -> {
            synchronized (connection) {
                deleteByLocation("packing_presses", loc);
            }
        });
    }

    // manual packing stations

    /**
     * Saves the manual {@link PackingStation} asynchronously: loaded cigarettes, dye color, remaining cranks and
     * the has-items flag.
     */
    public void savePackingStation(PackingStation station) {
        // snapshot on the calling thread, then queue the write on the I/O thread
        Location loc = station.getLocation();
        // Each loaded cigarette stack is cloned. The dye name, crank count and flag are plain
        // values, so the queued write cannot see later changes.
        ItemStack[] itemsCopy = station.getLoadedCigarettes().stream()
                .map(is -> is != null ? is.clone() : null)
                .toArray(ItemStack[]::new);
        String dye = station.getDyeColor() != null ? station.getDyeColor().name() : "";
        int cranks = station.getCranksRemaining();
        int hasItems = station.hasItems() ? 1 : 0;
        async(() -> savePackingStationRaw(loc, itemsCopy, dye, cranks, hasItems));
    }

    /**
     * Takes the same snapshot and writes it on the calling thread before returning.
     */
    public void savePackingStationSync(PackingStation station) {
        Location loc = station.getLocation();
        ItemStack[] itemsCopy = station.getLoadedCigarettes().stream()
                .map(is -> is != null ? is.clone() : null)
                .toArray(ItemStack[]::new);
        String dye = station.getDyeColor() != null ? station.getDyeColor().name() : "";
        int cranks = station.getCranksRemaining();
        int hasItems = station.hasItems() ? 1 : 0;
        savePackingStationRaw(loc, itemsCopy, dye, cranks, hasItems);
    }

    /**
     * The item array is written as ItemSerializer.serializeArray text into the items_base64
     * column.
     */
    private void savePackingStationRaw(Location loc, ItemStack[] itemsCopy, String dye, int cranks, int hasItems) {
        String sql = """
                    INSERT OR REPLACE INTO packing_stations_manual
                    (world, x, y, z, items_base64, dye_color, cranks, has_items)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                """;
        synchronized (connection) {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, loc.getWorld().getName());
                ps.setInt(2, loc.getBlockX());
                ps.setInt(3, loc.getBlockY());
                ps.setInt(4, loc.getBlockZ());

                // serialized loaded cigarettes
                ps.setString(5, ItemSerializer.serializeArray(itemsCopy));

                ps.setString(6, dye);
                ps.setInt(7, cranks);
                ps.setInt(8, hasItems);

                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save packing station", e);
            }
        }
    }

    /**
     * A SQL error ends the loop; stations read before it are still returned.
     */
    public List<PackingStation> loadAllPackingStations() {
        List<PackingStation> list = new ArrayList<>();
        String sql = "SELECT * FROM packing_stations_manual";
        synchronized (connection) {
            try (Statement stmt = connection.createStatement();
                    ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    World world = plugin.getServer().getWorld(rs.getString("world"));
                    if (world == null)
                        continue;
                    Location loc = new Location(world, rs.getInt("x"), rs.getInt("y"), rs.getInt("z"));

                    PackingStation station = new PackingStation(loc);

                    // restore the loaded cigarettes
                    String itemsData = rs.getString("items_base64");
                    if (itemsData != null && !itemsData.isEmpty()) {
                        // Null slots are dropped, so cigarettes come back packed at the front in
                        // their original order; for example, [A, null, B] restores as [A, B].
                        ItemStack[] items = ItemSerializer.deserializeArray(itemsData);
                        // keep only non-null items
                        List<ItemStack> cigList = new ArrayList<>();
                        for (ItemStack is : items) {
                            if (is != null)
                                cigList.add(is);
                        }
                        // The list is cleared first, so the stored cigarettes replace its contents
                        // rather than being added to them.
                        station.getLoadedCigarettes().clear();
                        station.getLoadedCigarettes().addAll(cigList);
                    }

                    String dyeStr = rs.getString("dye_color");
                    if (dyeStr != null && !dyeStr.isEmpty()) {
                        try {
                            station.setDyeColor(DyeColor.valueOf(dyeStr));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    station.setCranksRemaining(rs.getInt("cranks"));
                    // has_items is restored from its stored flag, not recomputed from the loaded
                    // cigarettes.
                    station.setHasItems(rs.getInt("has_items") == 1);

                    list.add(station);
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load packing stations", e);
            }
        }
        return list;
    }

    public void removePackingStation(Location loc) {
        async(() -> {
            synchronized (connection) {
                deleteByLocation("packing_stations_manual", loc);
            }
        });
    }

    // hookah stations

    public void saveHookahStation(HookahStation station) {
        // Reads the station's state when the I/O thread runs the task.
        async(() -> saveHookahStationSync(station));
    }

    /**
     * All hookah state is one string from HookahData.serialize(); a null display id becomes SQL
     * NULL.
     */
    public void saveHookahStationSync(HookahStation station) {
        String sql = """
                    INSERT OR REPLACE INTO hookah_stations
                    (world, x, y, z, hookah_data, display_entity)
                    VALUES (?, ?, ?, ?, ?, ?)
                """;
        synchronized (connection) {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                Location loc = station.getLocation();
                ps.setString(1, loc.getWorld().getName());
                ps.setInt(2, loc.getBlockX());
                ps.setInt(3, loc.getBlockY());
                ps.setInt(4, loc.getBlockZ());
                ps.setString(5, station.getData().serialize());
                ps.setString(6, station.getDisplayEntityId() != null ? station.getDisplayEntityId().toString() : null);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save hookah station", e);
            }
        }
    }

    /**
     * Same world-skipping rule as the other loaders; a SQL error ends the loop and keeps the
     * stations read so far.
     */
    public List<HookahStation> loadAllHookahStations() {
        List<HookahStation> list = new ArrayList<>();
        String sql = "SELECT * FROM hookah_stations";
        synchronized (connection) {
            try (Statement stmt = connection.createStatement();
                    ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    World world = plugin.getServer().getWorld(rs.getString("world"));
                    if (world == null)
                        continue;
                    Location loc = new Location(world, rs.getInt("x"), rs.getInt("y"), rs.getInt("z"));

                    // The stored text is passed to HookahData.deserialize, and the result goes
                    // straight to the constructor.
                    HookahStation station = new HookahStation(loc, HookahData.deserialize(rs.getString("hookah_data")));

                    String displayStr = rs.getString("display_entity");
                    if (displayStr != null && !displayStr.isEmpty()) {
                        station.setDisplayEntityId(UUID.fromString(displayStr));
                    }

                    list.add(station);
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load hookah stations", e);
            }
        }
        return list;
    }

    public void removeHookahStation(Location loc) {
        async(() -> {
            synchronized (connection) {
                deleteByLocation("hookah_stations", loc);
            }
        });
    }

    // leaderboard

    public List<LeaderboardEntry> getTopSmokers(int limit) {
        // Returns at most limit players with a total above zero, highest total first; players with
        // 0 never appear.
        List<LeaderboardEntry> list = new ArrayList<>();
        String sql = """
                    SELECT uuid, total_smoked, addiction_stage
                    FROM player_data
                    WHERE total_smoked > 0
                    ORDER BY total_smoked DESC
                    LIMIT ?
                """;
        synchronized (connection) {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setInt(1, limit);
                ResultSet rs = ps.executeQuery();
                // Ranks follow row order from 1, so equal totals still get consecutive, distinct
                // ranks; for example, totals 50, 50, 30 give ranks 1, 2, 3.
                int rank = 1;
                while (rs.next()) {
                    list.add(new LeaderboardEntry(
                            UUID.fromString(rs.getString("uuid")),
                            rs.getInt("total_smoked"),
                            rs.getInt("addiction_stage"),
                            rank++));
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load leaderboard", e);
            }
        }
        return list;
    }

    /**
     * Immutable result row; rank is assigned by getTopSmokers from row order.
     */
    public static class LeaderboardEntry {
        private final UUID uuid;
        private final int totalSmoked;
        private final int addictionStage;
        private final int rank;

        public LeaderboardEntry(UUID uuid, int totalSmoked, int addictionStage, int rank) {
            this.uuid = uuid;
            this.totalSmoked = totalSmoked;
            this.addictionStage = addictionStage;
            this.rank = rank;
        }

        public UUID getUuid() {
            return uuid;
        }

        public int getTotalSmoked() {
            return totalSmoked;
        }

        public int getAddictionStage() {
            return addictionStage;
        }

        public int getRank() {
            return rank;
        }
    }

    // cleanup

    /**
     * Shuts down the I/O executor, waiting up to 10 seconds for queued writes, then closes the connection.
     */
    public void close() {
        // shutdown() stops new tasks from being queued, and async() then runs further writes on
        // the calling thread while the queued ones finish.
        if (ioExecutor != null) {
            ioExecutor.shutdown();
            try {
                // Waits up to 10 seconds; after that, shutdownNow() interrupts the running task
                // and discards the rest of the queue.
                if (!ioExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                    plugin.getLogger().warning("Database I/O queue did not finish in 10s, forcing shutdown.");
                    ioExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                ioExecutor.shutdownNow();
                // Restores the interrupt flag, so the caller still sees the interruption.
                Thread.currentThread().interrupt();
            }
            // Clearing the field makes async() take its synchronous path from now on.
            ioExecutor = null;
        }
        try {
            // The connection closes only after the executor has finished or been abandoned, so
            // drained writes can still use it. A second close() finds the connection already
            // closed and does nothing.
            if (connection != null && !connection.isClosed()) {
                connection.close();
                plugin.getLogger().info("Database closed.");
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to close database", e);
        }
    }

    /**
     * Returns the shared connection; code in this class locks on this object before each
     * statement.
     */
    public Connection getConnection() {
        return connection;
    }
}
