/*
 * Broadcasts a tsunami warning issued from the server console to every online player as a sound,
 * chat text and a red boss bar. The text is also kept in static fields, so players who join while
 * the warning is active receive the same alert on their own bar. Each broadcast schedules a task
 * 12000 ticks later that hides its bar, and a counter lets only the newest broadcast's task clear
 * the shared state. Senders other than the console do nothing, but the command still returns true.
 */
package tw.pritanix.commands;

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
import org.jetbrains.annotations.NotNull;

import tw.pritanix.EarthquakeEarlyWarning;

@SuppressWarnings({"NullableProblems"})
public class Tsunami implements CommandExecutor, Listener {

    private final Plugin plugin = EarthquakeEarlyWarning.getProvidingPlugin(getClass());

    // Shared with onPlayerJoin; set by a broadcast and cleared only by the newest broadcast's
    // timer.
    public static boolean hasTsunami = false;
    public static String tsunamiText = "";
    // counts the broadcasts, so that only the latest one's timer ends the warning
    private static int warnings = 0;

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (sender instanceof ConsoleCommandSender) {
            // 把參數合併成文字，"\n" 與 "|" 轉為換行
            String text = String.join(" ", args).replace("\\n", "\n§4").replace("|", "\n§c");

            // One bar per broadcast, shared by every player who was online at that moment.
            BossBar bossbar = Bukkit.createBossBar("§c海嘯警報", BarColor.RED, BarStyle.SOLID);

            hasTsunami = true;
            tsunamiText = text;

            // Only players online now are covered here; later arrivals are handled by
            // onPlayerJoin.
            plugin.getServer().getOnlinePlayers().forEach(player -> {
                player.playSound(player, "tsu", 1, 1);
                player.sendMessage("§c"
                        + "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n⚠ 【海嘯警報】" // 換行
                        + "\n" + text + "\n " // 換行 + 空格
                );
                player.sendMessage("§a以上皆為預估值，實際應以中央氣象署為準");
                player.sendMessage("§a此服務由「範例預警團隊」提供, 立即關注社群");
                player.sendMessage("§a>> §bhttps://links.example/eew §a<<"
                        + " \n " // 空格
                );
                bossbar.addPlayer(player);
            });

            // 12000 ticks is 10 minutes at 20 ticks per second. Each broadcast hides its own bar;
            // a newer warning stays until its own timer ends.
            int warning = ++warnings;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                bossbar.setVisible(false);
                // Example: broadcast A sets warnings to 1 and B, five minutes later, sets 2; A's
                // task then sees 1 != 2 and only hides its bar, and B's task clears the state five
                // minutes after that.
                if (warning != warnings) return;
                hasTsunami = false;
                tsunamiText = "";
            }, 12000L);
        }
        return true;
    }

    // LOWEST priority makes this handler run before others for the same join event.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (hasTsunami) {

            Player player = event.getPlayer();

            BossBar bossbar = Bukkit.createBossBar("§c海嘯警報", BarColor.RED, BarStyle.SOLID);

            player.playSound(player, "tsu", 1, 1);
            // Joiners see the stored text directly after the warning sign, without the bracketed
            // heading line the broadcast adds.
            player.sendMessage("§c"
                    + "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n" // 換行
                    + "⚠ " + tsunamiText
                    + "\n " // 換行 + 空格
            );
            player.sendMessage("§a以上皆為預估值，實際應以中央氣象署為準");
            player.sendMessage("§a此服務由「範例預警團隊」提供, 立即關注社群");
            player.sendMessage("§a>> §bhttps://links.example/eew §a<<"
                    + " \n " // 空格
            );
            bossbar.addPlayer(player);

            // The joiner's bar is timed from the join, so it can stay visible after hasTsunami has
            // already been cleared.
            Bukkit.getScheduler().runTaskLater(plugin, () -> bossbar.setVisible(false), 12000L);
        }
    }
}
