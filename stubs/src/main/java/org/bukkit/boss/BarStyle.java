// Stand-in of the Bukkit API: the styles this project uses.
package org.bukkit.boss;

public enum BarStyle {
    SOLID
}
