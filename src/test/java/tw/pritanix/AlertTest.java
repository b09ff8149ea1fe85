/*
 * Drives the plug-in end to end. Each test loads it into a fresh Server in a temporary folder and
 * serves mceew.json over HTTP through DataSource. It then dispatches commands and advances the
 * scheduler tick by tick, and checks what each Player collected in received. The earthquake test
 * writes the file before alerting; the failure test never writes it.
 */
package tw.pritanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.DataSource;
import tw.pritanix.commands.EarthquakeAlert;
import tw.pritanix.commands.Tsunami;

// Console earthquake and tsunami alerts, with standin.DataSource serving a temporary file.
class AlertTest {
    @TempDir
    Path folder;
    Path file;
    HttpServer dataSource;
    Server server;
    JavaPlugin plugin;

    @BeforeEach
    void start() throws Exception {
        // alerts that a failed test left standing
        EarthquakeAlert.hasEarthquake = false;
        Tsunami.hasTsunami = false;
        file = folder.resolve("mceew.json");
        dataSource = DataSource.serve(file);
        server = new Server();
        // load already runs onEnable, so the database and commands exist before any test step,
        // with the data folder inside the temporary folder.
        plugin = server.load(getClass().getClassLoader(), folder.toFile());
    }

    @AfterEach
    void stop() {
        // Closes the plug-in's database before JUnit removes the temporary folder; the HTTP server
        // then stops with no delay.
        server.disable();
        dataSource.stop(0);
    }

    // The fetch answers on other threads: tick until it has been handled, for at most 10 seconds.
    private void tickUntil(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of one tick plus 50 ms give the 10-second bound. The check comes first, so an
        // already handled fetch costs no ticks.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            server.tick(1);
            Thread.sleep(50);
        }
        // Fails the test when the bound ran out before the condition held.
        assertTrue(done.getAsBoolean());
    }

    private static boolean got(Player player, String line) {
        // A substring match, so a message counts even when it carries more text around the
        // expected line.
        return player.received.stream().anyMatch(received -> received.contains(line));
    }

    @Test
    void earthquakeReachesThePlayersWhoseLevelIsReached() throws Exception {
        // Taipei has no suffix because its town index is 0, the default 台北市信義區 of Alice and Dave.
        // Taichung5 is index 5 of the Taichung list, 西屯區, where Bob and Erin are.
        Files.writeString(file, "{\"data\": {\"Taipei\": {\"level\": \"5 強\", \"second\": \"12\"},"
                + " \"Taichung5\": {\"level\": \"3 級\", \"second\": \"25\"}}}");
        Player dave = server.join("Dave");
        server.dispatch(dave, "/eew level 4級(含)以上");
        Player alice = server.join("Alice");
        Player bob = server.join("Bob");
        server.dispatch(bob, "/eew location 台中市 西屯區");
        server.dispatch(bob, "/eew level 4級(含)以上");
        Player erin = server.join("Erin");
        server.dispatch(erin, "/eew location 台中市 西屯區");
        // Drops the replies to the settings commands, so later checks see only the alert.
        List.of(dave, bob, erin).forEach(player -> player.received.clear());

        // The text before | becomes the headline and the text after it the red second line, as the
        // first assertion shows.
        server.dispatch(server.console, "earthquake 花蓮外海地震|請注意安全");
        // Erin, the last player to join, is the one whose first message is waited for.
        tickUntil(() -> !erin.received.isEmpty());
        assertTrue(got(alice, "⚠ 【地震速報】\n花蓮外海地震\n§c請注意安全\n "));
        assertTrue(got(alice, "所在地震度及抵達時間: 5 強, 12 秒 (台北市信義區)"));
        assertTrue(got(dave, "所在地震度及抵達時間: 5 強, 12 秒 (台北市信義區)"));
        assertTrue(got(erin, "所在地震度及抵達時間: 3 級, 25 秒 (台中市西屯區)"));
        // Bob's 3 級 is below his threshold 4級(含)以上, so he gets nothing, while Dave's 5 強 passes
        // the same threshold.
        assertEquals(List.of(), bob.received);
        // The plevel number matches the level's position in ALERT_LEVELS: 5強 is index 6 and 3級 is
        // index 3.
        assertTrue(alice.received.contains("sound: plevel6"));
        assertTrue(erin.received.contains("sound: plevel3"));

        // At 20 ticks a second, 60 ticks is 3 seconds, still before Alice's 12-second arrival.
        server.tick(60);
        assertTrue(alice.received.contains("sound: x2s"));
        assertTrue(erin.received.containsAll(List.of("sound: 2x", "sound: x5s")));
        assertFalse(alice.received.contains("sound: arrive"));
        // 260 ticks in all pass 240, Alice's 12 seconds, so her bar has shown its last second and
        // been hidden after the arrive sound.
        server.tick(200);
        assertTrue(got(alice, "bossbar: §45 強§c地震, §41 §c秒後抵達"));
        assertEquals(List.of("sound: arrive", "bossbar hidden: §45 強§c地震, §41 §c秒後抵達"),
                alice.received.subList(alice.received.size() - 2, alice.received.size()));

        // Carol joins while the Taipei alert is still running and gets its line on joining.
        Player carol = server.join("Carol");
        assertTrue(got(carol, "所在地震度及抵達時間: 5 強, 12 秒 (台北市信義區)"));
        // By 1260 ticks Erin's 25 seconds (500 ticks) are past, and Frank, joining after that,
        // gets nothing.
        server.tick(1000);
        assertTrue(erin.received.contains("sound: arrive"));
        assertEquals(List.of(), server.join("Frank").received);
    }

    @Test
    void failedFetchIsLoggedAndAlertsNobody() throws Exception {
        Player alice = server.join("Alice");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        // Attached to the plug-in's own logger, where the fetch warning is written.
        plugin.getLogger().addHandler(handler);
        server.dispatch(server.console, "earthquake x");
        tickUntil(() -> {
            // StreamHandler buffers its output, so it is flushed before each look at the bytes.
            handler.flush();
            return log.toString().contains("WARNING: 請求失敗，HTTP 狀態碼：404");
        });
        plugin.getLogger().removeHandler(handler);
        // A further second of ticks shows that nothing was queued for Alice after the failure.
        server.tick(20);
        assertEquals(List.of(), alice.received);
        assertEquals(List.of(), server.join("Bob").received);
        server.tick(1200);
    }

    @Test
    void tsunamiReachesEveryoneForTenMinutes() {
        Player alice = server.join("Alice");
        server.dispatch(alice, "/tsunami 假警報");
        // A player sending the command gets nothing, not even a usage line, so get(0) below is the
        // first thing the console's alert sent.
        assertEquals(List.of(), alice.received);

        server.dispatch(server.console, "tsunami 海嘯警報測試");
        assertEquals("sound: tsu", alice.received.get(0));
        assertTrue(got(alice, "⚠ 【海嘯警報】\n海嘯警報測試\n "));
        assertTrue(alice.received.contains("bossbar: §c海嘯警報 1.0"));
        // 12000 ticks is ten minutes at 20 ticks a second, and at 11999 the bar is still up.
        server.tick(11999);
        Player bob = server.join("Bob");
        // Bob joins late and gets a shorter message without the heading.
        assertTrue(got(bob, "⚠ 海嘯警報測試\n "));
        assertFalse(got(alice, "bossbar hidden"));
        server.tick(1);
        assertTrue(alice.received.contains("bossbar hidden: §c海嘯警報"));
        assertEquals(List.of(), server.join("Carol").received);
        // Bob's bar outlasts Alice's and is hidden by 12000 ticks after his own join.
        server.tick(12000);
        assertTrue(bob.received.contains("bossbar hidden: §c海嘯警報"));
    }
}
