/*
 * Handles the eew player command, which shows or stores each player's warning location and minimum
 * alert level in the EEW table, keyed by player UUID. Senders that are not players, or calls
 * without arguments, get an info banner instead. A location is stored as the English city name
 * followed by the town's index in that city's town list, with index 0 stored as the bare city
 * name; reading splits the value back into those two parts. Both subcommands write through
 * saveOrUpdatePlayer, an upsert that keeps whichever column is passed as null.
 */
package tw.pritanix.commands;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

import tw.pritanix.EarthquakeEarlyWarning;

@SuppressWarnings({"NullableProblems"})
public class Setting implements CommandExecutor {

    private final Plugin plugin = EarthquakeEarlyWarning.getProvidingPlugin(getClass());

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // The pattern variable binds player only when the sender is a Player; console senders and
        // argument-less calls both end here with true.
        if (!(sender instanceof Player player) || args.length == 0) {
            sender.sendMessage("§e------ ====== §6Earthquake Early Warning §e====== ------");
            sender.sendMessage("§e立即關注社群 >> §6https://links.example/eew §e<<");
            sender.sendMessage("§e\n本服務使用音效係由「地牛Wake Up!」授權使用");
            sender.sendMessage("§eCopyrights © 2024-2025, Example Author. All rights reserved.");
            return true;
        }
        String uuid = player.getUniqueId().toString();
        if (command.getName().equalsIgnoreCase("eew")) {
            String cityCH;
            String townCH;
            String city;
            int index;
            // Subcommands other than location and level fall out of the switch and reach the final
            // return false.
            switch (args[0]) {
                case "location":
                    if (args.length == 1) {
                        try {
                            String sql = "SELECT LOCATION FROM EEW WHERE UUID = ?";
                            try (PreparedStatement ps = EarthquakeEarlyWarning.connection.prepareStatement(sql)) {
                                ps.setString(1, uuid);
                                try (ResultSet rs = ps.executeQuery()) {
                                    // A row whose LOCATION is SQL NULL is treated like a missing
                                    // row and shows the default location.
                                    if (rs.next() && rs.getString("LOCATION") != null) {
                                        String dbValue = rs.getString("LOCATION");
                                        int storedIndex = 0;
                                        // Decoding example: "Taipei12" gives numPart "12" and
                                        // engPart "Taipei", so index 12; a bare "Taipei" leaves
                                        // numPart empty and index stays 0, the first town.
                                        String numPart = dbValue.replaceAll("[^0-9]", "");
                                        String engPart = dbValue.replaceAll("[0-9]", "");
                                        if (!numPart.isEmpty()) {
                                            try {
                                                storedIndex = Integer.parseInt(numPart);
                                            } catch (NumberFormatException ignored) {
                                            }
                                        }
                                        // An English name missing from EN_TO_CH falls back to the
                                        // default city, and a city missing from LOCATION_MAP falls
                                        // back to a one-town default list.
                                        String storedCity = EarthquakeEarlyWarning.EN_TO_CH.getOrDefault(engPart, "台北市");
                                        String storedTown = EarthquakeEarlyWarning.LOCATION_MAP.getOrDefault(storedCity, new ArrayList<>(List.of("信義區"))).get(storedIndex);
                                        player.sendMessage("§7[§cEEW§7] §a預警接受地: §b" + storedCity + "," + storedTown);
                                    } else {
                                        player.sendMessage("§7[§cEEW§7] §a預警接受地: §b台北市,信義區 §e(可使用 /eew location 更改)");
                                    }
                                }
                            }
                        } catch (SQLException e) {
                            player.sendMessage("§7[§cEEW§7] §c讀取資料時發生錯誤");
                        }
                        return true;
                    } else if (args.length == 2) {
                        player.sendMessage("§7[§cEEW§7] §c用法: /eew location <縣市> <鄉鎮>");
                        return true;
                    }
                    cityCH = args[1];
                    townCH = args[2];
                    city = EarthquakeEarlyWarning.CH_TO_EN.getOrDefault(cityCH, "Taipei");
                    try {
                        // LOCATION_MAP.get returns null for an unknown city name, so the resulting
                        // NullPointerException is caught and reported as an invalid location.
                        index = EarthquakeEarlyWarning.LOCATION_MAP.get(cityCH).indexOf(townCH);
                    } catch (Exception e) {
                        player.sendMessage("§7[§cEEW§7] §c無效的預警接受地");
                        return true;
                    }
                    // Index 0 is stored without digits, which the reading branch decodes back to
                    // 0; for example, the third town is stored as city + "2".
                    if (index == 0) {
                        // Passing null for the level keeps the player's stored level untouched.
                        saveOrUpdatePlayer(uuid, city, null);
                    } else if (index == -1) {
                        player.sendMessage("§7[§cEEW§7] §c無效的預警接受地");
                        return true;
                    } else {
                        saveOrUpdatePlayer(uuid, city + index, null);
                    }
                    player.sendMessage("§7[§cEEW§7] §a已更新預警接受地為: §b" + cityCH + "," + townCH);
                    return true;
                case "level":
                    if (args.length == 1) {
                        try {
                            String sql = "SELECT LEVEL FROM EEW WHERE UUID = ?";
                            try (PreparedStatement ps = EarthquakeEarlyWarning.connection.prepareStatement(sql)) {
                                ps.setString(1, uuid);
                                try (ResultSet rs = ps.executeQuery()) {
                                    if (rs.next()) {
                                        // getInt returns 0 for SQL NULL, so a row holding only a
                                        // location reads as the first entry of ALERT_LEVELS.
                                        int dbValue = rs.getInt("LEVEL");
                                        String alertLevel = EarthquakeEarlyWarning.ALERT_LEVELS.get(dbValue);
                                        player.sendMessage("§7[§cEEW§7] §a預警震度: §b" + alertLevel);
                                    } else {
                                        player.sendMessage("§7[§cEEW§7] §a預警震度: §b0級(含)以上 §e(可使用 /eew level 更改)");
                                    }
                                }
                            }
                        } catch (SQLException e) {
                            player.sendMessage("§7[§cEEW§7] §c讀取資料時發生錯誤");
                        }
                    } else {
                        String levelCH = args[1];
                        try {
                            // The level is stored as its position in ALERT_LEVELS, the same index
                            // the read branch looks up.
                            int level = EarthquakeEarlyWarning.ALERT_LEVELS.indexOf(levelCH);
                            if (level == -1) {
                                player.sendMessage("§7[§cEEW§7] §c用法: /eew level <級數>");
                            } else {
                                saveOrUpdatePlayer(uuid, null, level);
                            }
                        } catch (Exception e) {
                            player.sendMessage("§7[§cEEW§7] §c用法: /eew level <級數>");
                        }
                    }
                    return true;
            }
        }
        return false;
    }

    // Inserts a row for the UUID or updates the existing one; a null location or level leaves that
    // column as it was on update, but is written as NULL on a fresh insert. SQL errors are only
    // logged as a warning.
    private void saveOrUpdatePlayer(String uuid, String location, Integer level) {
        try {
            // The ON CONFLICT(UUID) clause needs a unique or primary key constraint on UUID.
            String sql = "INSERT INTO EEW (UUID, LOCATION, LEVEL) VALUES (?, ?, ?) " +
                    "ON CONFLICT(UUID) DO UPDATE SET " +
                    "LOCATION=COALESCE(?, LOCATION)," +
                    "LEVEL=COALESCE(?, LEVEL)";
            try (PreparedStatement ps = EarthquakeEarlyWarning.connection.prepareStatement(sql)) {
                ps.setString(1, uuid);
                ps.setString(2, location);
                // Placeholders 4 and 5 repeat 2 and 3 because each ? is bound separately; setNull
                // with INTEGER lets COALESCE fall back to the stored LEVEL.
                if (level != null) {
                    ps.setInt(3, level);
                } else {
                    ps.setNull(3, Types.INTEGER);
                }
                ps.setString(4, location);
                if (level != null) {
                    ps.setInt(5, level);
                } else {
                    ps.setNull(5, Types.INTEGER);
                }
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("資料庫錯誤: " + e.getMessage());
        }
    }
}
