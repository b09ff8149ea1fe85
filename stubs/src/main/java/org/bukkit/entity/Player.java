// Stand-in of the Bukkit API: an online player. What the player receives (messages, sounds, boss
// bars) is printed as "[NAME] ..." and kept in received, for tests.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;

public class Player extends Entity implements CommandSender {
    public final List<String> received = new ArrayList<>();
    private final String name;
    private final UUID uuid;

    // An offline-mode server derives the UUID from the name.
    public Player(String name) {
        this.name = name;
        uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public void sendMessage(String message) {
        receive(message);
    }

    /**
     * Entity, volume and pitch are ignored here, whereas a server uses them.
     */
    public void playSound(Entity entity, String sound, float volume, float pitch) {
        receive("sound: " + sound);
    }

    public void receive(String line) {
        received.add(line);
        System.out.println("[" + name + "] " + line);
    }
}
