/*
 * Checks /eew through a Server that loads the plug-in into a temporary folder. It covers showing
 * and changing location and level, refusing bad values, keeping the location across a reload, and
 * tab completion. Each step goes through eew, which collects what Alice receives.
 */
package tw.pritanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// /eew and its tab completion, through the server stand-in loading plugin.yml.
class SettingTest {
    @TempDir
    File folder;
    Server server;
    Player alice;

    @BeforeEach
    void start() throws Exception {
        server = new Server();
        server.load(getClass().getClassLoader(), folder);
        alice = server.join("Alice");
    }

    @AfterEach
    void stop() {
        server.disable();
    }

    // What Alice receives for "/eew ARGS".
    private String eew(String args) {
        // Clearing first leaves only this command's replies in the result.
        alice.received.clear();
        server.dispatch(alice, "/eew " + args);
        return String.join("\n", alice.received);
    }

    @Test
    void bannerAndUsage() {
        assertTrue(eew("").contains("Earthquake Early Warning"));
        List<String> console = new ArrayList<>();
        // A console sender that records instead of printing, so its reply can be checked; for the
        // console, even "eew location" brings the banner.
        server.dispatch(new ConsoleCommandSender() {
            @Override
            public void sendMessage(String message) {
                console.add(message);
            }
        }, "eew location");
        assertTrue(console.get(0).contains("Earthquake Early Warning"));
        // where is no subcommand, so the false return from the executor makes the server send the
        // usage from plugin.yml.
        assertEquals("/eew [location [<縣市> <鄉鎮>] | level [<級數>]]", eew("where"));
    }

    @Test
    void locationIsShownSetRefusedAndKept() throws Exception {
        assertTrue(eew("location").endsWith("台北市,信義區 §e(可使用 /eew location 更改)"));
        assertTrue(eew("location 台中市 西屯區").endsWith("已更新預警接受地為: §b台中市,西屯區"));
        assertTrue(eew("location").endsWith("台中市,西屯區"));
        eew("location 高雄市 鹽埕區");
        assertTrue(eew("location").endsWith("高雄市,鹽埕區"));
        // An unknown city and a town of another city are both refused, and the stored 高雄市,鹽埕區
        // stays.
        assertTrue(eew("location 東京都 新宿區").endsWith("無效的預警接受地"));
        assertTrue(eew("location 高雄市 西屯區").endsWith("無效的預警接受地"));
        assertTrue(eew("location 高雄市").endsWith("用法: /eew location <縣市> <鄉鎮>"));

        // Same folder with a new Server: the location is read back from data.db.
        server.disable();
        server = new Server();
        server.load(getClass().getClassLoader(), folder);
        alice = server.join("Alice");
        assertTrue(eew("location").endsWith("預警接受地: §b高雄市,鹽埕區"));
    }

    @Test
    void levelIsShownSetAndRefused() {
        assertTrue(eew("level").endsWith("0級(含)以上 §e(可使用 /eew level 更改)"));
        eew("location 台中市 西屯區");
        eew("level 3級(含)以上");
        assertTrue(eew("level").endsWith("預警震度: §b3級(含)以上"));
        assertTrue(eew("location").endsWith("台中市,西屯區"));
        // 8級 is not in ALERT_LEVELS, so the usage is sent and 3級(含)以上 stays.
        assertTrue(eew("level 8級").endsWith("用法: /eew level <級數>"));
        assertTrue(eew("level").endsWith("3級(含)以上"));
    }

    @Test
    void tabCompletion() {
        // The trailing space yields one empty argument, so the first-level choices come back.
        assertEquals(List.of("location", "level"), server.tabComplete(alice, "/eew "));
        assertEquals(EarthquakeEarlyWarning.ALERT_LEVELS, server.tabComplete(alice, "/eew level "));
        List<String> cities = server.tabComplete(alice, "/eew location ");
        assertEquals(List.copyOf(EarthquakeEarlyWarning.LOCATION_MAP.keySet()), cities);
        List<String> towns = server.tabComplete(alice, "/eew location 台中市 ");
        // Taichung's list has 29 towns, with 西屯區 at index 5.
        assertEquals(29, towns.size());
        assertEquals("西屯區", towns.get(5));
        // An unknown city gets one placeholder entry rather than an empty list.
        assertEquals(List.of("(無效的縣市)"), server.tabComplete(alice, "/eew location 東京都 "));
    }
}
