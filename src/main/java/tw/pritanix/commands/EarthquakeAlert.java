/*
 * Delivers earthquake early-warning alerts to players in-game. A console command stores the alert
 * text and starts an asynchronous fetch of per-location intensity and arrival-time data. When that
 * fetch succeeds, it broadcasts to every online player whose stored threshold is met. The static
 * fields hasEarthquake, earthquakeText and earthquakeData are shared state, so players who join
 * during an alert get the same messages, sound cues and countdown boss bar. Each player's location
 * key and minimum level are read from the EEW table by UUID, falling back to Taipei and level 0. A
 * 1200-tick timer after the latest command clears the alert.
 */
package tw.pritanix.commands;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;

import tw.pritanix.EarthquakeEarlyWarning;

public class EarthquakeAlert implements CommandExecutor, Listener {
    /**
     * Resolved once per instance through the static getProvidingPlugin lookup and used for every
     * scheduler call and log line below.
     */
    private final Plugin plugin = EarthquakeEarlyWarning.getProvidingPlugin(this.getClass());
    /**
     * Written from the HTTP callback thread and read on the main thread, hence volatile; it
     * becomes true only after a successful fetch.
     */
    public static volatile boolean hasEarthquake = false;
    public static String earthquakeText = "";
    /**
     * Maps a location key to a map holding "level" and "second" strings; it is null until the
     * first successful fetch and is then replaced whole by each fetch.
     */
    public static Map<String, Map<String, String>> earthquakeData;
    // counts the alert commands, so that only the latest one's timer removes the earthquakeText
    private static int alerts = 0;
    // alert levels, from lowest to highest
    public static final ArrayList<String> ALERT_LEVELS = new ArrayList<>(List.of("0 級", "1 級", "2 級", "3 級", "4 級", "5 弱", "5 強", "6 弱", "6 強", "7 級"));

    // Command to send earthquake hint
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Only the console can raise an alert; any other sender is ignored but still gets true, so
        // no usage text appears. For example, one argument "M6\nEast|Leave" becomes "M6", a new
        // line starting §4 "East", and a new line starting §c "Leave".
        if (sender instanceof ConsoleCommandSender) {
            // join the args to string, turn a literal "\n" into a dark red new line and "|" into a red new line
            earthquakeText = String.join(" ", args)
                    .replace("\\n", "\n§4")
                    .replace("|", "\n§c");
            // The fetch runs off the main thread, and the text stored above is shown only once
            // that fetch sets hasEarthquake.
            new BukkitRunnable() {
                @Override
                public void run() {
                    fetchEarthquakeDataAsync();
                }
            }.runTaskAsynchronously(plugin);

            // Wait for 60 seconds(1200 ticks) to remove the earthquakeText, unless a newer alert came
            int alert = ++alerts;
            // Each command captures its own count: if a second command arrives 30 s after the
            // first, alerts is 2, the first timer sees 1 != 2 and does nothing, and the second
            // timer clears the alert at 90 s.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (alert != alerts) return;
                // Clearing the flag stops late joiners from being alerted; earthquakeData is left
                // as it was.
                hasEarthquake = false;
                earthquakeText = "";
            }, 1200L);
        }
        return true;
    }

    // Player join event
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Check if there is an earthquake
        if (hasEarthquake) {
            Player player = event.getPlayer();
            // Fallback used when the player's location key has no entry in the data; it copies the
            // Taipei entry, so the data must contain a Taipei key.
            Map<String, String> defaultMap = new HashMap<>() {
                {
                    put("level", earthquakeData.get("Taipei").get("level"));
                    put("second", earthquakeData.get("Taipei").get("second"));
                }
            };

            // The stored LEVEL is compared with the position in ALERT_LEVELS: with LEVEL 5, a "5
            // 弱" (index 5) is shown but a "4 級" (index 4) is not; a level string outside the list
            // gives -1 and is never shown.
            int alertLevel = getPlayerLevel(player);
            String location = getPlayerLocation_EN(player);
            String level = earthquakeData.getOrDefault(location, defaultMap).get("level");
            String second = earthquakeData.getOrDefault(location, defaultMap).get("second");

            // Check if the message level is at least the player's alert level
            if (ALERT_LEVELS.indexOf(level) >= alertLevel) {
                // Print the earthquake text and location
                player.sendMessage("§c\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n⚠ 【地震速報】\n" + earthquakeText + "\n ");
                // The second value must parse as an integer, because the sound and boss bar calls
                // below convert it with Integer.parseInt.
                player.sendMessage("§c所在地震度及抵達時間: " + level + ", " + second + " 秒 (" + getPlayerLocation_CH(player) + ") §e(可使用 /eew location 更改所在地)");
                player.sendMessage("§a以上皆為預估值，實際應以中央氣象署為準");
                player.sendMessage("§a此服務由「範例預警團隊」提供, 立即關注社群");
                player.sendMessage("§a>> §bhttps://social.example/alerts §a<< \n ");
                // Play sound
                playLevelSound(player, level, Integer.parseInt(second));
                // Show bossbar
                showEarthquakeCountdownBossBar(player, level, Integer.parseInt(second));
            }
        }
    }

    // region Player Information
    // get the player's earthquake alert location (Chinese city and town name)
    private String getPlayerLocation_CH(Player player) {
        // Rebuilds a readable place name from the stored key: its digits are the town's index in
        // that city's town list, and the remaining characters are the English city key.
        String uuid = player.getUniqueId().toString();
        try {
            String sql = "SELECT LOCATION FROM EEW WHERE UUID = ?";
            try (PreparedStatement ps = EarthquakeEarlyWarning.connection.prepareStatement(sql)) {
                ps.setString(1, uuid);
                try (ResultSet rs = ps.executeQuery()) {
                    // A missing row or a NULL LOCATION (only a level set) both mean the default.
                    if (rs.next() && rs.getString("LOCATION") != null) {
                        String dbValue = rs.getString("LOCATION");

                        // 分離數字與英文
                        int index = 0;

                        // For a stored "Abc12", numPart is "12" and engPart is "Abc".
                        String numPart = dbValue.replaceAll("[^0-9]", "");
                        String engPart = dbValue.replaceAll("[0-9]", "");

                        if (!numPart.isEmpty()) {
                            try {
                                // A digit run too long for an int leaves the index at 0.
                                index = Integer.parseInt(numPart);
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        // Unknown city keys fall back to 台北市; a city missing from LOCATION_MAP
                        // falls back to a one-town list where only index 0 exists.
                        String city = EarthquakeEarlyWarning.EN_TO_CH.getOrDefault(engPart, "台北市");
                        String town = EarthquakeEarlyWarning.LOCATION_MAP.getOrDefault(city, new ArrayList<>(List.of("信義區"))).get(index);

                        return city + town;
                    } else {
                        return "台北市信義區"; // Default value if no location is found
                    }
                }

            }
        } catch (SQLException e) {
            // The red error text takes the place of the location name in the alert line.
            return "§c讀取資料時發生錯誤";
        }
    }

    // get the player's earthquake alert location (stored English key)
    private String getPlayerLocation_EN(Player player) {
        String uuid = player.getUniqueId().toString();
        try {
            String sql = "SELECT LOCATION FROM EEW WHERE UUID = ?";
            try (PreparedStatement ps = EarthquakeEarlyWarning.connection.prepareStatement(sql)) {
                ps.setString(1, uuid);
                try (ResultSet rs = ps.executeQuery()) {
                    // Returns the raw key, digits included, which is what the fetched data is
                    // looked up by; a row whose LOCATION is NULL yields null.
                    if (rs.next()) {
                        return rs.getString("LOCATION");
                    } else {
                        return "Taipei"; // Default value if no location is found
                    }
                }
            }
        } catch (SQLException e) {
            return "Taipei"; // Return default value on error
        }
    }

    // get the player's earthquake alert level
    private int getPlayerLevel(Player player) {
        String uuid = player.getUniqueId().toString();
        try {
            String sql = "SELECT LEVEL FROM EEW WHERE UUID = ?";
            try (PreparedStatement ps = EarthquakeEarlyWarning.connection.prepareStatement(sql)) {
                ps.setString(1, uuid);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // getInt returns 0 for a NULL LEVEL, the same as a missing row, so such
                        // players are shown every level.
                        return rs.getInt("LEVEL");
                    } else {
                        return 0; // Default value if no level is found
                    }
                }
            }
        } catch (SQLException e) {
            return 0; // Return default value on error
        }
    }

    // endregion Player Information

    // region BossBar
    // show the earthquake countdown in bossbar
    public void showEarthquakeCountdownBossBar(Player player, String level, int second) {
        // The bar is created per player and per alert and is only ever hidden, never removed from
        // the player.
        BossBar bossbar = Bukkit.createBossBar("§4" + level + "§c地震, §4" + second + " §c秒後抵達", BarColor.RED, BarStyle.SOLID);

        // send a countdown to the player with the bossbar, update every 1 second
        new BukkitRunnable() {
            // Counts down once per 20-tick run, starting at the arrival seconds from the data.
            int remaining = second;

            @Override
            public void run() {
                // cancel() only stops later runs; the rest of this run still executes, so the
                // final tick shows 0 and an empty bar.
                if (remaining <= 0) {
                    player.playSound(player, "arrive", 1F, 1F);
                    bossbar.setVisible(false);
                    cancel();
                }

                int secsLeft = Math.max(0, remaining);

                // Example with second 25: at 20 it plays "2x", then "x0s" 5 ticks later; at 10 it
                // plays "x0s"; from 5 down to 1 it plays "5" to "1".
                if (secsLeft >= 10 && secsLeft % 10 == 0) {
                    if (secsLeft >= 20) {
                        player.playSound(player, (secsLeft / 10) + "x", 1F, 1F);
                        Bukkit.getScheduler().runTaskLater(plugin, () -> player.playSound(player, "x0s", 1F, 1F), 5L);
                    } else {
                        player.playSound(player, "x0s", 1F, 1F);
                    }
                }
                if (secsLeft <= 5 && secsLeft > 0) {
                    player.playSound(player, secsLeft + "", 1F, 1F);
                }

                bossbar.setTitle("§4" + level + "§c地震, §4" + remaining + " §c秒後抵達");
                // Math.max(1, second) avoids dividing by zero when the arrival time is 0; with
                // second 25 and 10 left, the progress is 0.4.
                bossbar.setProgress(Math.max(0.0, (double) remaining / Math.max(1, second)));
                remaining--;
            }
        }.runTaskTimer(plugin, 0, 20L);

        // The bar is added after the timer is scheduled, but the first run only happens on a later
        // tick, so the player already sees it.
        bossbar.addPlayer(player);
    }

    // endregion BossBar

    // region Sound
    // play sound based on the alert level
    public void playLevelSound(Player player, String level, int second) {
        // Each entry of ALERT_LEVELS plays "plevel" plus its index, for example "5 強" at index 6
        // plays plevel6; any other string plays eqalert.
        switch (level) {
            case "0 級":
                player.playSound(player, "plevel0", 1F, 1F);
                break;
            case "1 級":
                player.playSound(player, "plevel1", 1F, 1F);
                break;
            case "2 級":
                player.playSound(player, "plevel2", 1F, 1F);
                break;
            case "3 級":
                player.playSound(player, "plevel3", 1F, 1F);
                break;
            case "4 級":
                player.playSound(player, "plevel4", 1F, 1F);
                break;
            case "5 弱":
                player.playSound(player, "plevel5", 1F, 1F);
                break;
            case "5 強":
                player.playSound(player, "plevel6", 1F, 1F);
                break;
            case "6 弱":
                player.playSound(player, "plevel7", 1F, 1F);
                break;
            case "6 強":
                player.playSound(player, "plevel8", 1F, 1F);
                break;
            case "7 級":
                player.playSound(player, "plevel9", 1F, 1F);
                break;
            default:
                player.playSound(player, "eqalert", 1F, 1F);
        }

        // read the second and play the sound
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // After 50 ticks (2.5 s) the arrival time is announced. A value of 34 plays "3x", then
            // "x4s" 5 ticks later. A value of 15 plays only "x5s", and 8 or 9 plays "8s" or "9s".
            // Below 8, nothing plays.
            if (second >= 20) {
                player.playSound(player, (second / 10) + "x", 1F, 1F);
                Bukkit.getScheduler().runTaskLater(plugin, () -> player.playSound(player, "x" + second % 10 + "s", 1F, 1F), 5L);
            } else if (second >= 10) {
                player.playSound(player, "x" + second % 10 + "s", 1F, 1F);
            } else if (second >= 8) {
                player.playSound(player, second + "s", 1F, 1F);
            }
        }, 50L);
    }
    // endregion Sound

    // region Fetch Earthquake Data
    public void fetchEarthquakeDataAsync() {
        // Runs inside an async Bukkit task, and the response callback runs on an HttpClient
        // thread, so all player work is passed back to the main thread below.
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create("http://data-source.example:30006/mceew"))
                .GET()
                .build();
        CompletableFuture<HttpResponse<String>> future = client.sendAsync(request, HttpResponse.BodyHandlers.ofString());
        future.thenAccept(
                response -> {
                    if (response.statusCode() == 200) {
                        String body = response.body();
                        JsonElement jsonElement = JsonParser.parseString(body);
                        if (jsonElement.isJsonObject()) {
                            JsonObject obj = jsonElement.getAsJsonObject();
                            // The "data" object maps each location key to an object of string
                            // fields, of which only "level" and "second" are read.
                            JsonObject data = obj.getAsJsonObject("data");

                            Gson gson = new Gson();
                            Type type = new TypeToken<Map<String, Map<String, String>>>() {}.getType();
                            Map<String, Map<String, String>> result = gson.fromJson(data, type);
                            // Set before the broadcast, so players who join from now on are
                            // alerted through onPlayerJoin as well.
                            earthquakeData = result;
                            hasEarthquake = true;
                            Map<String, String> defaultMap = new HashMap<>() {
                                {
                                    put("level", result.get("Taipei").get("level"));
                                    put("second", result.get("Taipei").get("second"));
                                }
                            };

                            // loop all players, and run on main thread
                            Bukkit.getScheduler().runTask(plugin, () -> plugin.getServer().getOnlinePlayers().forEach(player -> {
                                // Each online player gets the same threshold check and output as a
                                // player joining during the alert.
                                int alertLevel = getPlayerLevel(player);
                                String location = getPlayerLocation_EN(player);
                                String level = result.getOrDefault(location, defaultMap).get("level");
                                String second = result.getOrDefault(location, defaultMap).get("second");

                                if (ALERT_LEVELS.indexOf(level) >= alertLevel) {
                                    // show the earthquake info
                                    player.sendMessage("§c\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n⚠ 【地震速報】\n" + earthquakeText + "\n ");
                                    player.sendMessage("§c所在地震度及抵達時間: " + level + ", " + second + " 秒 (" + getPlayerLocation_CH(player) + ") §e(可使用 /eew location 更改所在地)");
                                    player.sendMessage("§a以上皆為預估值，實際應以中央氣象署為準");
                                    player.sendMessage("§a此服務由「範例預警團隊」提供, 立即關注社群");
                                    player.sendMessage("§a>> §bhttps://social.example/alerts §a<< \n ");
                                    playLevelSound(player, level, Integer.parseInt(second));
                                    showEarthquakeCountdownBossBar(player, level, Integer.parseInt(second));
                                }
                            }));
                        }
                    } else {
                        // A non-200 status only logs a warning; earthquakeData and hasEarthquake
                        // keep their previous values.
                        plugin.getLogger().warning("請求失敗，HTTP 狀態碼：" + response.statusCode());
                    }
                }
        ).exceptionally(e -> {
            // Network failures and exceptions thrown inside the callback, such as malformed JSON,
            // end up here and are only logged.
            plugin.getLogger().warning(e.toString());
            return null;
        });
    }
    // endregion Fetch Earthquake Data
}
