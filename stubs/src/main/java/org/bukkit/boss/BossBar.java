// Stand-in of the Bukkit API: a boss bar. Its players see it, as "bossbar: TITLE PROGRESS", when they
// are added and at each progress update while it is visible, and see it hidden.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;
    private double progress = 1.0;
    private boolean visible = true;

    public BossBar(String title) {
        this.title = title;
    }

    public void addPlayer(Player player) {
        players.add(player);
        show(player);
    }

    /**
     * Viewers see no update here, whereas a server shows them the new title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    // as on a server, a progress outside 0.0 to 1.0 (NaN too) is refused
    public void setProgress(double progress) {
        if (!(progress >= 0.0 && progress <= 1.0)) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
        players.forEach(this::show);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        players.forEach(visible ? this::show : player -> player.receive("bossbar hidden: " + title));
    }

    private void show(Player player) {
        if (visible) {
            player.receive("bossbar: " + title + " " + progress);
        }
    }
}
