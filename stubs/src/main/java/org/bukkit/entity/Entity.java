// Stand-in of the Bukkit API: something in the world that a sound can be played at.
package org.bukkit.entity;

public class Entity {
}
