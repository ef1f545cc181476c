/*
 * Checks the factory's sandbox watcher, a background thread found by its name, which reloads the
 * bundle definition when the sandbox tables change. The first test starts the watcher by hand and
 * inserts a newer attribute. It then waits until getDefinition returns a new instance, checks that
 * further polls without a change keep that instance, and stops the thread. The second test shows
 * that auto-start starts the thread during create() and that destroy() ends it. Zero start delay
 * and one-unit pauses keep the polling fast, and tearDown destroys the factory after each test.
 */
package io.oblevik.persistence.sandbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.oblevik.persistence.example.DemoDatabase;
import io.oblevik.persistence.factory.OblevikPersistenceFactory;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.service.BundleService;

import java.sql.Timestamp;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class OblevikPersistenceRuntimeWatcherTest {

    /**
     * The thread name is how the tests pick out watcher threads among all the live threads.
     */
    private static final String WATCHER_NAME = "oblevik-persistence-watcher";

    private final DataSource dataSource = DemoDatabase.create();

    private final OblevikPersistenceFactory factory = new OblevikPersistenceFactory();

    @AfterEach
    void tearDown() {
        factory.destroy();
    }

    @Test
    void definitionChangeReloadsDefinitionAndStopEndsWatcher() throws Exception {
        BundleService service = create(false);
        Set<Thread> before = watcherThreads();
        factory.startSandboxWatcher();
        // Comparing against the snapshot taken before the start isolates the thread this test
        // started.
        Thread watcher = newWatcherThread(before);

        BundleDef initial = service.getDefinition("demo");
        assertNull(initial.findType("Person").getProp("email"));

        // a new attribute of Person, stamped later than everything the demo definition holds
        new JdbcTemplate(dataSource).update("insert into sandboxattribute (id, type_id, name, smartparamtypename, multivalue,"
                + " gmopersistence, modifieddate) values (?, ?, ?, ?, ?, ?, ?)",
                20, 2, "email", "string", false, "GENERIC", new Timestamp(System.currentTimeMillis() + 60_000));

        // Polls for up to 5 seconds for getDefinition to return a new instance.
        assertTrue(waitFor(() -> service.getDefinition("demo") != initial, 5000), "definition not reloaded after change");
        BundleDef reloaded = service.getDefinition("demo");
        assertNotSame(initial, reloaded);
        assertNotNull(reloaded.findType("Person").getProp("email"));

        // two more polls without a change keep the reloaded definition cached
        Thread.sleep(2200);
        assertTrue(watcher.isAlive());
        // Without a change, the polls must keep serving the same cached instance rather than
        // reloading it.
        assertSame(reloaded, service.getDefinition("demo"));

        factory.stopSandboxWatcher();
        watcher.join(3000);
        // Stopping must end the thread within the 3 seconds allowed for the join.
        assertFalse(watcher.isAlive(), "watcher thread still running after stopSandboxWatcher()");
    }

    @Test
    void autoStartStartsWatcherAndDestroyEndsIt() throws Exception {
        Set<Thread> before = watcherThreads();
        // With auto-start on, create() itself starts the watcher, so the new thread must exist
        // right after it.
        create(true);
        Thread watcher = newWatcherThread(before);
        assertTrue(watcher.isAlive());

        factory.destroy();
        watcher.join(3000);
        assertFalse(watcher.isAlive(), "watcher thread still running after destroy()");
    }

    private BundleService create(boolean autoStart) {
        factory.setDataSource(dataSource);
        factory.setDefaultProfile("demo");
        // No start delay and minimal pauses let the watcher poll often enough to finish within the
        // test's timeouts.
        factory.setSandboxWatcherStartDelay(0);
        factory.setSandboxWatcherPause(1);
        factory.setSandboxWatcherErrorPause(1);
        factory.setAutoStartWatchers(autoStart);
        return factory.create();
    }

    private static Set<Thread> watcherThreads() {
        // Thread.getAllStackTraces lists the live threads; only those named as the watcher and
        // still alive are kept.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> WATCHER_NAME.equals(t.getName()) && t.isAlive())
                .collect(Collectors.toSet());
    }

    // the watcher thread started since 'before' was taken (other tests may leave theirs running)
    private static Thread newWatcherThread(Set<Thread> before) {
        Set<Thread> started = watcherThreads();
        started.removeAll(before);
        // More than one new thread, or none, fails here, so a second thread started by the same
        // factory would be caught.
        assertEquals(1, started.size(), "expected one new watcher thread");
        return started.iterator().next();
    }

    /**
     * Checks the condition every 50 ms and returns false only once the deadline has passed; the
     * condition is tested before the deadline on each round.
     */
    private static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }
}
