/*
 * Suggests arguments for the eew command. The first argument is a subcommand. For location, it
 * then offers a Chinese city name, followed by that city's towns taken from LOCATION_MAP; for
 * level, it offers the ten threshold choices.
 */
package tw.pritanix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;

public class tabCompleter implements TabCompleter {

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, Command command, @NotNull String alias, String[] args) {
        // 宣告要回傳的清單
        List<String> suggestions = new ArrayList<>();

        if (command.getName().equalsIgnoreCase("eew")) {
            if (args.length == 1) {
                // While the first word is being typed, only the two subcommands are offered.
                suggestions = Arrays.asList("location", "level");
            } else {
                // Unknown first words match no case and leave the list empty.
                switch (args[0]) {
                    case "location":
                        if (args.length == 2) {
                            suggestions = Arrays.asList("台北市", "新北市", "桃園市", "新竹市(縣)", "苗栗縣", "台中市", "南投縣",
                                    "彰化縣", "雲林縣", "嘉義市(縣)", "台南市", "高雄市", "屏東縣", "基隆市", "宜蘭縣", "花蓮縣",
                                    "台東縣", "連江縣", "金門縣", "澎湖縣");
                        } else if (args.length == 3) {
                            // LOCATION_MAP is keyed by the Chinese city name typed as the second
                            // argument, so the names offered above must match its keys.
                            if (EarthquakeEarlyWarning.LOCATION_MAP.containsKey(args[1])) {
                                suggestions = EarthquakeEarlyWarning.LOCATION_MAP.get(args[1]);
                            } else {
                                // A placeholder entry tells the player the typed city is not
                                // recognised.
                                suggestions = List.of("(無效的縣市)");
                            }
                        }
                        break;
                    case "level":
                        // These choices are offered for every argument after the first, not only
                        // the second.
                        suggestions = Arrays.asList("0級(含)以上", "1級(含)以上", "2級(含)以上", "3級(含)以上", "4級(含)以上", "5弱(含)以上", "5強(含)以上", "6弱(含)以上", "6強(含)以上", "7級(含)以上");
                        break;
                }
            }
        }
        // Returns an empty list for other commands and for unhandled positions.
        return suggestions;
    }
}
