// Stand-in of the Bukkit API: the colours this project uses.
package org.bukkit.boss;

public enum BarColor {
    RED
}
