// The in-process host stand-in: the running host (store, current user and org, per-host services).
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.entity.MainEntityType;
import kd.bos.host.meta.EntityMetadata;
import kd.bos.host.store.Fixtures;
import kd.bos.host.store.Store;

/**
 * One host run. start() makes a fresh in-memory store, creates the tables of every entity whose
 * metadata is on the classpath (each also an entity-type object, bos_entityobject), loads the
 * preset data (the files of the classpath folder preset) and imports the fixtures in order; the
 * host is then current for all threads until close(). The current user and org are host state
 * read by RequestContext.
 */
public final class Host implements AutoCloseable {

    private static final AtomicInteger RUNS = new AtomicInteger();
    /** Folder of the preset data files every host loads before the fixtures. */
    public static final String PRESET_FOLDER = "preset";
    private static volatile Host current;

    private final Store store;
    private final String accountId;
    private volatile long currentUserId;
    private volatile long currentOrgId;
    private final Map<Object, Object> services = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile boolean closed;

    private Host(String dbName) {
        this.store = new Store(dbName);
        this.accountId = dbName;
    }

    /** Starts a fresh host (closing the current one) and loads the fixture resources in order. */
    public static synchronized Host start(String... fixtureResources) {
        if (current != null) {
            current.close();
        }
        Host host = new Host("host" + RUNS.incrementAndGet() + "_" + ProcessHandle.current().pid());
        current = host;
        try {
            List<Object[]> entityNumbers = new ArrayList<>();
            for (String name : EntityMetadata.allEntityNames()) {
                MainEntityType type = EntityMetadata.get(name);
                host.store.createTables(type);
                entityNumbers.add(new Object[]{name});
            }
            // Every entity is an entity-type object (bos_entityobject) whose id is its number.
            host.store.executeBatch("INSERT INTO " + EntityMetadata.get("bos_entityobject").getAlias()
                    + " (fid) VALUES (?)", entityNumbers);
            // Preset data (classpath preset/<name>.json, fixture format) is part of every host.
            for (String preset : EntityMetadata.resourceNames(PRESET_FOLDER)) {
                host.load(PRESET_FOLDER + "/" + preset + ".json");
            }
            host.load(fixtureResources);
        } catch (RuntimeException | Error e) {
            host.close();
            throw e;
        }
        return host;
    }

    /** The running host; throws when none was started. */
    public static Host current() {
        Host host = current;
        if (host == null) {
            throw new IllegalStateException("No host is running: call Host.start(...) first");
        }
        return host;
    }

    public static boolean isRunning() {
        return current != null;
    }

    /** Imports more fixture resources (JSON, see the host design notes). */
    public void load(String... fixtureResources) {
        if (fixtureResources != null) {
            for (String resource : fixtureResources) {
                Fixtures.load(resource);
            }
        }
    }

    public Store store() {
        return store;
    }

    /** The account (data center) id of this run. */
    public String getAccountId() {
        return accountId;
    }

    /** The current user's id; 0 until setCurrentUser is called. */
    public long getCurrentUserId() {
        return currentUserId;
    }

    public void setCurrentUser(long userId) {
        this.currentUserId = userId;
    }

    /** The current org's id; 0 until setCurrentOrg is called. */
    public long getCurrentOrgId() {
        return currentOrgId;
    }

    public void setCurrentOrg(long orgId) {
        this.currentOrgId = orgId;
    }

    /** The host clock (real time). */
    public Date now() {
        return new Date();
    }

    /**
     * A per-host service of other host parts (form registry, locks, ...), made on first use;
     * services that are AutoCloseable are closed with the host.
     */
    @SuppressWarnings("unchecked")
    public <T> T service(Class<T> key, Supplier<T> factory) {
        synchronized (services) {
            return (T) services.computeIfAbsent(key, k -> factory.get());
        }
    }

    @Override
    public void close() {
        synchronized (Host.class) {
            if (closed) {
                return;
            }
            closed = true;
            List<Object> list;
            synchronized (services) {
                list = new ArrayList<>(services.values());
                services.clear();
            }
            Collections.reverse(list);
            for (Object s : list) {
                if (s instanceof AutoCloseable c) {
                    try {
                        c.close();
                    } catch (Exception e) {
                        System.err.println("Host: closing " + s + " failed: " + e);
                    }
                }
            }
            store.close();
            if (current == this) {
                current = null;
            }
        }
    }
}
