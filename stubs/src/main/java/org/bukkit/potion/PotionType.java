// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.potion;

/** Base potion kinds (what a brewed potion item is); the plug-in only ever clears it (null). */
public enum PotionType { }
