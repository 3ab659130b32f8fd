/*
 * Holds splash-screen progress as static state shared by the loader hooks, the reload monitor and
 * the UI, mostly guarded by one lock. Bridge reaches onEntrypointPhaseStart and
 * onEntrypointProcessed by reflection for the main and client phases, and setReloadMonitorValues
 * feeds the reload counters. getOverallProgress combines these into one 0..1 value weighted
 * 40/25/35, where client and reload count only once the phase before them is finished. isComplete
 * requires every phase that was seen to be finished plus reloadDone. Each classloader that loads
 * this class gets its own statics, so a system property numbers the copies.
 */
package ca.peldevio.splashscreen;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread-safe voortgang voor het splashscreen.
 *
 * Gewicht: main pool 40%, client pool 25%, reload 35%.
 */
public final class LoaderProgress {
    // Kopie-teller over alle klasse-kopieën: elke classloader heeft eigen statics, dus de stand staat in een system property
    private static final AtomicInteger copyIdCounter =
        new AtomicInteger(Integer.getInteger("splashscreen.loaderProgressCopies", 0));
    /**
     * Example: the first copy reads the property as 0 and gets id 1, writes "1" back in the static
     * block, and a second copy then reads 1 and gets id 2.
     */
    private static final int COPY_ID = copyIdCounter.incrementAndGet();

    /**
     * The three shares sum to 1.0, so all phases complete give exactly 1.
     */
    private static final float MAIN_SHARE     = 0.40f;
    private static final float CLIENT_SHARE   = 0.25f;
    private static final float RELOAD_SHARE   = 0.35f;

    private static final Object lock = new Object();

    /**
     * Read and written without the lock, unlike the other flags.
     */
    private static boolean uiReady;

    private static int     mainTotal;
    private static int     mainDone;
    private static boolean mainSeen;       // invokeEntrypoints("main") is gestart
    private static boolean mainFinished;   // alle main-entrypoints verwerkt

    private static int     clientTotal;
    private static int     clientDone;
    private static boolean clientSeen;
    private static boolean clientFinished;

    private static float   reloadProgress = 0f;     // NaN = indeterminate
    private static boolean reloadDone;

    private static boolean mainMenuReached;
    private static boolean fadeStarted;
    private static boolean fadeDone;

    // ReloadMonitor aggregaat: bron voor de reload-voortgang.
    private static int reloadStarted;
    private static int reloadDoneCount;
    private static int reloadTotal;

    static {
        // Publishes this copy's id so the next class copy's counter starts from it.
        System.setProperty("splashscreen.loaderProgressCopies", Integer.toString(COPY_ID));
        System.out.println("[LoaderProgress] class loaded copy=" + COPY_ID + " classloader="
            + (LoaderProgress.class.getClassLoader() == null ? "<bootstrap>"
                : LoaderProgress.class.getClassLoader().getClass().getSimpleName() + "@"
                    + System.identityHashCode(LoaderProgress.class.getClassLoader())));
    }

    private LoaderProgress() {}

    /** Kopie-id van deze klasse-kopie. */
    public static int copyId() { return COPY_ID; }

    public static void setUiReady(boolean r) { uiReady = r; }
    public static boolean isUiReady() { return uiReady; }

    public static void setMainMenuReached(boolean v) { synchronized (lock) { mainMenuReached = v; } }
    public static boolean isMainMenuReached() { synchronized (lock) { return mainMenuReached; } }

    public static void setFadeStarted(boolean v) { synchronized (lock) { fadeStarted = v; } }
    public static boolean isFadeStarted() { synchronized (lock) { return fadeStarted; } }

    public static void setFadeDone(boolean v) { synchronized (lock) { fadeDone = v; } }
    public static boolean isFadeDone() { synchronized (lock) { return fadeDone; } }

    private static void notifyBar() {
        // No-op.
    }

    // ---- ReloadMonitor aggregate ----
    public static void setReloadMonitorValues(int started, int done, int total) {
        synchronized (lock) {
            reloadStarted = started;
            reloadDoneCount = done;
            reloadTotal = total;
            System.out.println("[LoaderProgress] reload monitor: started=" + started + " done=" + done + " total=" + total);
        }
    }

    /** Leest de laatste geaggregeerde monitor-waarden. 0..1, 0 als totaal 0. */
    public static float getReloadProgressFromMonitor() {
        synchronized (lock) {
            System.out.println("[LoaderProgress] reload compute: started=" + reloadStarted + " done=" + reloadDoneCount + " total=" + reloadTotal);
            // A zero or negative total yields 0 rather than dividing by it.
            if (reloadTotal <= 0) return 0f;
            // Example: done 30 of total 120 gives 0.25; the clamp keeps a done count above total
            // at 1.
            return clamp01((float) reloadDoneCount / reloadTotal);
        }
    }

    // ---- Entry-point hooks (aangeroepen via reflectie vanuit Bridge) ----
    public static void onEntrypointPhaseStart(String key, int total) {
        synchronized (lock) {
            switch (key) {
                case "main":
                    mainSeen = true;
                    // Keeps the larger total when the phase starts more than once and treats a
                    // negative total as 0; e.g. totals 50 then 40 leave 50.
                    mainTotal = Math.max(mainTotal, Math.max(total, 0));
                    // A zero total finishes the phase at once; otherwise a repeat start whose
                    // total does not exceed the done count pins done to total and finishes it.
                    if (mainTotal == 0) mainFinished = true;
                    else if (mainDone >= mainTotal) { mainDone = mainTotal; mainFinished = true; }
                    System.out.println("[LoaderProgress] main start: total=" + mainTotal + " done=" + mainDone);
                    break;
                case "client":
                    clientSeen = true;
                    clientTotal = Math.max(clientTotal, Math.max(total, 0));
                    if (clientTotal == 0) clientFinished = true;
                    else if (clientDone >= clientTotal) { clientDone = clientTotal; clientFinished = true; }
                    System.out.println("[LoaderProgress] client start: total=" + clientTotal + " done=" + clientDone);
                    break;
                default:
                    break;
            }
        }
    }

    public static void onEntrypointProcessed(String key) {
        synchronized (lock) {
            switch (key) {
                case "main":
                    // Done never passes total, so extra calls are ignored; with total 0 it stays 0
                    // and the next line marks the phase finished.
                    if (mainDone < mainTotal) mainDone++;
                    mainFinished = mainDone >= mainTotal;
                    // Logs only every 100th entrypoint and at the finish to limit output.
                    if (mainDone % 100 == 0 || mainFinished)
                        System.out.println("[LoaderProgress] main done=" + mainDone + "/" + mainTotal + " finished=" + mainFinished);
                    break;
                case "client":
                    if (clientDone < clientTotal) clientDone++;
                    clientFinished = clientDone >= clientTotal;
                    if (clientDone % 100 == 0 || clientFinished)
                        System.out.println("[LoaderProgress] client done=" + clientDone + "/" + clientTotal + " finished=" + clientFinished);
                    break;
                default:
                    break;
            }
        }
    }

    public static void setReloadProgress(float p) {
        synchronized (lock) {
            // Non-finite input is normalised to NaN, the marker for indeterminate.
            reloadProgress = Float.isFinite(p) ? p : Float.NaN;
        }
    }

    public static void setReloadDone(boolean done) {
        synchronized (lock) { reloadDone = done; }
    }

    /** Totale voortgang 0..1 over alle drie de fases. */
    public static float getOverallProgress() {
        synchronized (lock) {
            float p = 0f;
            // Example: main 200/200 adds 0.40; client seen at 30/60 adds 0.25 × 0.5 = 0.125,
            // giving 0.525 before reload counts.
            if (mainSeen)       p += MAIN_SHARE * clamp01(mainTotal > 0 ? (float) mainDone / mainTotal : 1f);
            if (mainFinished && clientSeen) p += CLIENT_SHARE * clamp01(clientTotal > 0 ? (float) clientDone / clientTotal : 1f);
            if (clientFinished) {
                // Uses the monitor counters, not reloadProgress; calling the synchronized getter
                // while holding lock works because Java monitors are reentrant.
                p += RELOAD_SHARE * clamp01(getReloadProgressFromMonitor());
            }
            return clamp01(p);
        }
    }

    public static boolean isComplete() {
        synchronized (lock) {
            // A phase never started does not block completion, but reloadDone must always be set.
            return (!mainSeen || mainFinished) && (!clientSeen || clientFinished) && reloadDone;
        }
    }

    private static float clamp01(float x) {
        return x < 0f ? 0f : (x > 1f ? 1f : x);
    }
}
