// Stand-in of the Bukkit API: the priorities this project uses, and the default.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, NORMAL
}
