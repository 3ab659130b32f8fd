/*
 * Runs the game three times with the built mod and the test mod, and checks each job of the splash
 * from the lines they print. startTheGame fills the static lists plain, requested and safety once
 * for the class; every test only reads them, so the tests can run in any order. The checks use
 * assertOrder for sequences of texts and find for lines that carry values.
 */
package ca.peldevio.splashscreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testmod.TestMod;

/**
 * The jobs, each checked from what a real start of the stand-in game prints: stubs/start.sh with the built mod jar
 * and the test mod in mods/. Three starts are shared: a plain one; one whose title screen is a class_424 and whose
 * test mod calls requestCloseIfComplete; one whose title screen is a class_424 with fullscreen:true in options.txt.
 */
class JobsTest {
    /**
     * testmod.TestMod is listed twice under main and once under client, so its main entrypoint
     * runs twice and its watch timer starts once.
     */
    private static final String TEST_MOD_JSON = "{\"id\":\"testmod\",\"entrypoints\":{"
            + "\"main\":[\"testmod.TestMod\",\"testmod.TestMod\"],\"client\":[\"testmod.TestMod\"]}}";

    @TempDir
    static Path games;
    private static List<String> plain;
    private static List<String> requested;
    private static List<String> safety;
    /**
     * Measured from before the safety start until its process was killed and waited for, so it is
     * an upper bound on how late the splash closed.
     */
    private static long safetyMillis;

    @BeforeAll
    static void startTheGame() throws Exception {
        // Reading stops once both texts have appeared, in either order.
        plain = start(games.resolve("plain"), "", "[testmod] splash closed", "[Minecraft] window visible=true");
        // No main menu is reached with this title screen, so here the splash is expected to close
        // on the test mod's request.
        requested = start(games.resolve("requested"), "-Dstandin.titleScreen=progress -Dtestmod.requestClose=true",
                "[testmod] splash closed", "[Minecraft] window visible=true");
        Files.createDirectories(games.resolve("safety"));
        // Written before the start so that the game finds fullscreen:true when it reveals its
        // window.
        Files.writeString(games.resolve("safety/options.txt"), "fov:70\nfullscreen:true\n");
        long begin = System.currentTimeMillis();
        safety = start(games.resolve("safety"), "-Dstandin.titleScreen=progress", "[testmod] splash closed",
                "(fullscreen)");
        safetyMillis = System.currentTimeMillis() - begin;
    }

    @Test
    void loadsAsAModWithItsAdapterEntrypointsAndMixins() {
        assertOrder(plain, "own mod jar added to system classpath", "main start: total=3", "[testmod] main entrypoint",
                "Window #1 is being constructed");
    }

    @Test
    void instrumentedLoaderCountsEveryMainAndClientEntrypoint() {
        assertOrder(plain, "transform: net/fabricmc/loader/impl/FabricLoaderImpl", "main start: total=3 done=0",
                "main done=3/3 finished=true", "client start: total=1 done=0", "client done=1/1 finished=true");
    }

    @Test
    void splashWindowIsShownCentred() {
        Matcher shown = find(plain, "\\[testmod\\] splash shown .*x=(\\d+),y=(\\d+),width=480,height=270\\] on screen "
                + ".*width=(\\d+),height=(\\d+)");
        // Centred means half the leftover space, integer-divided: on a 1920x1080 screen x =
        // (1920-480)/2 = 720 and y = (1080-270)/2 = 405.
        assertEquals((Integer.parseInt(shown.group(3)) - 480) / 2, Integer.parseInt(shown.group(1)));
        assertEquals((Integer.parseInt(shown.group(4)) - 270) / 2, Integer.parseInt(shown.group(2)));
    }

    @Test
    void barFollowsTheStartUpToFull() {
        List<Float> bar = new ArrayList<>();
        // substring(14) drops "[testmod] bar="; the test mod prints a value only when it changes,
        // so these are the bar's steps in order.
        plain.stream().filter(l -> l.startsWith("[testmod] bar=")).forEach(l -> bar.add(Float.parseFloat(l.substring(14))));
        for (int i = 1; i < bar.size(); i++) assertTrue(bar.get(i) >= bar.get(i - 1), "bar went back: " + bar);
        // Values strictly between 0.65 and 1 only come from the reload share, after main and
        // client have finished.
        assertTrue(bar.stream().anyMatch(p -> p > 0.65f && p < 1f), "no reload share seen: " + bar);
        assertEquals(1f, bar.get(bar.size() - 1));
    }

    @Test
    void reloadCountersAndFadeReachTheMod() {
        assertOrder(plain, "done=0 total=12", "reload monitor: started=12 done=12 total=12",
                "[testmod] fade done");
    }

    @Test
    void gameWindowStaysHiddenUntilTheMainMenu() {
        assertOrder(plain, "GLFW forced to X11 backend", "actual GLFW platform: X11", "GLFW_VISIBLE=false set",
                "glfwSetWindowPos blocked until main menu", "MC window moved off-screen (orig 854x480",
                "[Minecraft] window visible=false 1x1", "Main menu reached");
        // assertOrder only checks that texts follow one another, so the first visible=true line is
        // compared with the main menu line to prove that none came earlier.
        assertTrue(indexOf(plain, "window visible=true", 0) > indexOf(plain, "Main menu reached", 0));
    }

    @Test
    void mainMenuRevealsTheWindowThenClosesTheSplash() {
        assertOrder(plain, "Main menu reached", "expand animation", "MC window restored and shown",
                "[Minecraft] window visible=true 854x480", "[testmod] splash closed");
    }

    @Test
    void mainMenuRevealsTheWindowFullscreenWhenOptionsAskForIt() {
        // The fullscreen size captured here, such as 1920x1080, must be the size that the game's
        // own visibility line reports.
        Matcher size = find(safety, "MC window restored to fullscreen \\((\\d+x\\d+)\\)");
        assertOrder(safety, "X11 path: window mapped", "MC window restored to fullscreen");
        assertTrue(safety.contains("[Minecraft] window visible=true " + size.group(1) + " (fullscreen)"));
    }

    @Test
    void safetyCloseShowsTheWindowWhenNoMainMenuComes() {
        // Because safetyMillis includes the kill and the wait, this shows only that the safety
        // close came no earlier than 60 s.
        assertTrue(safetyMillis >= 60_000L, "closed after " + safetyMillis + " ms");
        assertFalse(safety.stream().anyMatch(l -> l.contains("Main menu reached")));
        assertOrder(safety, "Emergency: reload finished but main menu never detected", "[Minecraft] window visible=true",
                "[testmod] splash closed");
    }

    @Test
    void requestCloseIfCompleteClosesTheSplashShortlyAfter() {
        Matcher closed = find(requested, "\\[testmod\\] splash closed (\\d+) ms after the request");
        // The printed delay from the request to the splash being seen closed must lie in [200,
        // 2000) ms.
        assertTrue(Integer.parseInt(closed.group(1)) >= 200 && Integer.parseInt(closed.group(1)) < 2000, closed.group());
        assertOrder(requested, "[testmod] requestCloseIfComplete", "MC window restored and shown",
                "[Minecraft] window visible=true 854x480");
        assertFalse(requested.stream().anyMatch(l -> l.contains("Main menu reached") || l.contains("Emergency")));
    }

    @Test
    void diagLogHasThePollersStart() throws IOException {
        assertTrue(Files.readString(games.resolve("plain/splashscreen-diag/diag.log")).contains("EDT-TIMER STARTED"));
    }

    /** Starts the game in dir with the test mod beside the built mod and reads what it prints until each text was in a line. */
    private static List<String> start(Path dir, String javaOpts, String... until) throws Exception {
        Files.createDirectories(dir.resolve("mods"));
        pack(dir.resolve("mods/testmod.jar"), TEST_MOD_JSON, TestMod.class);
        // stderr is merged so that one reader drains both streams and the process cannot block on
        // a full pipe.
        ProcessBuilder builder = new ProcessBuilder("bash", "stubs/start.sh", dir.toString()).redirectErrorStream(true);
        builder.environment().put("JAVA_OPTS", javaOpts);
        Process game = builder.start();
        // Children go first: destroying the bash process alone would leave the java game it
        // launched running.
        Runnable stop = () -> {
            game.descendants().forEach(ProcessHandle::destroyForcibly);
            game.destroyForcibly();
        };
        // After 150 s the kill closes the output, readLine returns null and start returns what it
        // has, so a hung game fails the assertions instead of hanging the run.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(150_000L);
                stop.run();
            } catch (InterruptedException ignored) {
            }
        });
        watchdog.start();
        List<String> lines = new ArrayList<>();
        List<String> waiting = new ArrayList<>(List.of(until));
        try (BufferedReader out = game.inputReader()) {
            for (String line; (line = out.readLine()) != null; ) {
                System.out.println(line);
                lines.add(line);
                waiting.removeIf(line::contains);
                if (waiting.isEmpty()) break;
            }
        } finally {
            // Runs whether reading ended normally or not: the game is killed once the awaited
            // lines are in, and waitFor holds until it is gone before the next start.
            watchdog.interrupt();
            stop.run();
            game.waitFor();
        }
        return lines;
    }

    /** Writes a mod jar: fabric.mod.json and the given classes. */
    static void pack(Path jar, String modJson, Class<?>... classes) throws IOException {
        // With no classes given, as in LoaderInstrumenterTest, the jar holds only fabric.mod.json
        // and its entrypoint classes must already be loadable by name.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("fabric.mod.json"));
            out.write(modJson.getBytes(StandardCharsets.UTF_8));
            for (Class<?> c : classes) {
                String name = c.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(name));
                try (InputStream in = c.getClassLoader().getResourceAsStream(name)) {
                    in.transferTo(out);
                }
            }
        }
    }

    private static Matcher find(List<String> lines, String regex) {
        Pattern pattern = Pattern.compile(regex);
        // Uses find, so the regex may match anywhere in a line; the matcher is returned after its
        // successful find, ready for group(), and no match fails the test.
        return lines.stream().map(pattern::matcher).filter(Matcher::find).findFirst()
                .orElseThrow(() -> new AssertionError("no line matches " + regex));
    }

    /** Each text stands in a line after the line of the text before it. */
    private static void assertOrder(List<String> lines, String... texts) {
        // Each search resumes at the line where the text before was found, so one line can hold
        // two consecutive texts; a missing text fails at once, before -1 could become a start
        // index.
        int at = 0;
        for (String text : texts) {
            at = indexOf(lines, text, at);
            assertTrue(at >= 0, "missing, or out of order: " + text);
        }
    }

    /** The first line from index from on that holds text, or -1. */
    private static int indexOf(List<String> lines, String text, int from) {
        for (int i = from; i < lines.size(); i++) if (lines.get(i).contains(text)) return i;
        return -1;
    }
}
