/*
 * Part of the platform stand-in: the one H2 database behind DB, TX and the ORM (DESIGN.md). The
 * URL comes from the system property dhc.db.url. On first use every entity of the metadata gets its
 * tables (fid, f<key> columns; entry tables with fentryid, fid, fseq), and the platform's registries
 * bos_entityobject, bos_formmeta and bos_billmainentity get one row per metadata file, as deployed
 * metadata has. Each thread has its own connection; TX frames put a transaction on top of it.
 */
package kd.bos.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public final class Database {

    private static final String URL = System.getProperty("dhc.db.url", "jdbc:h2:mem:dhc;DB_CLOSE_DELAY=-1");
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static final ThreadLocal<Connection> PLAIN = new ThreadLocal<>();
    private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);
    private static volatile boolean ready;

    private Database() {
    }

    public static long genLongId() {
        return IDS.incrementAndGet();
    }

    /** The connection of the thread's current transaction, else its own auto-commit one. */
    public static Connection connection() {
        ensureSchema();
        Frame frame = FRAMES.get().peek();
        if (frame != null) {
            return frame.connection;
        }
        try {
            Connection connection = PLAIN.get();
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "sa", "");
                PLAIN.set(connection);
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens a transaction frame, or joins the current one when requiresNew is false. */
    public static Frame begin(boolean requiresNew) {
        ensureSchema();
        Frame current = FRAMES.get().peek();
        if (!requiresNew && current != null) {
            current.joins++;
            return current;
        }
        try {
            Connection connection = DriverManager.getConnection(URL, "sa", "");
            connection.setAutoCommit(false);
            Frame frame = new Frame(connection);
            FRAMES.get().push(frame);
            return frame;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends a frame: a joined one only counts down; the outermost commits, or rolls back when marked. */
    public static void end(Frame frame) {
        if (frame.joins > 0) {
            frame.joins--;
            return;
        }
        FRAMES.get().remove(frame);
        try (Connection connection = frame.connection) {
            if (frame.rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void execute(String sql, Object... params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** Empties every table and writes the registries again: a clean database for the next run. */
    public static synchronized void reset() {
        ensureSchema();
        for (String number : EntityMetadataCache.getAllNumbers()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(number);
            if (type.getTable() != null) {
                execute("DELETE FROM " + type.getTable());
                for (String entryTable : type.getEntryTables().values()) {
                    execute("DELETE FROM " + entryTable);
                }
            }
        }
        register();
    }

    private static synchronized void ensureSchema() {
        if (ready) {
            return;
        }
        try (Connection connection = DriverManager.getConnection(URL, "sa", "");
             Statement statement = connection.createStatement()) {
            for (String number : EntityMetadataCache.getAllNumbers()) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(number);
                if (type.getTable() == null) {
                    continue;
                }
                statement.execute("CREATE TABLE IF NOT EXISTS " + type.getTable() + " (fid "
                        + (type.isStringPk() ? "VARCHAR(64)" : "BIGINT") + " PRIMARY KEY" + columns(type) + ")");
                for (Map.Entry<String, String> entry : type.getEntryTables().entrySet()) {
                    statement.execute("CREATE TABLE IF NOT EXISTS " + entry.getValue() + " (fentryid BIGINT PRIMARY KEY, fid "
                            + (type.isStringPk() ? "VARCHAR(64)" : "BIGINT") + ", fseq INT"
                            + columns(type.getEntryType(entry.getKey())) + ")");
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        ready = true;
        register();
    }

    private static String columns(DynamicObjectType type) {
        StringBuilder columns = new StringBuilder();
        for (DynamicProperty property : type.getProperties()) {
            String sqlType = sqlType(property);
            if (sqlType != null && !"id".equals(property.getName()) && !"seq".equals(property.getName())) {
                columns.append(", f").append(property.getName()).append(' ').append(sqlType);
            }
        }
        return columns.toString();
    }

    private static String sqlType(DynamicProperty property) {
        switch (property.getFieldType()) {
            case "integer":
                return "INT";
            case "long":
                return "BIGINT";
            case "decimal":
                return "DECIMAL(23,10)";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "BOOLEAN";
            case "entry":
                return null;
            case "basedata":
                MainEntityType base = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
                return base != null && base.isStringPk() ? "VARCHAR(64)" : "BIGINT";
            default:
                return "VARCHAR";
        }
    }

    /** One registry row per metadata file: its number is its id in each registry. */
    private static void register() {
        String forms = EntityMetadataCache.getDataEntityType("bos_formmeta").getTable();
        String entities = EntityMetadataCache.getDataEntityType("bos_entityobject").getTable();
        String mainEntities = EntityMetadataCache.getDataEntityType("bos_billmainentity").getTable();
        for (String number : EntityMetadataCache.getAllNumbers()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(number);
            String name = type.getDisplayName().getLocaleValue();
            execute("MERGE INTO " + forms + " (fid, fnumber, fname, fbasedatafield, fmodeltype, ftype) KEY (fid) VALUES (?, ?, ?, ?, ?, ?)",
                    number, number, name, number, type.getTable() == null ? "DynamicFormModel" : "BillFormModel", "0");
            if (type.getTable() != null) {
                execute("MERGE INTO " + entities + " (fid, fnumber, fname) KEY (fid) VALUES (?, ?, ?)", number, number, name);
                execute("MERGE INTO " + mainEntities + " (fid, fnumber, fname) KEY (fid) VALUES (?, ?, ?)", number, number, name);
            }
        }
    }

    /** A transaction on its own connection; joins counts the TX.required calls that joined it. */
    public static final class Frame {

        private final Connection connection;
        private int joins;
        private boolean rollback;

        private Frame(Connection connection) {
            this.connection = connection;
        }

        public void markRollback() {
            rollback = true;
        }
    }
}
