// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.block.data;

/** Block data with an age (crops), 0..getMaximumAge(). */
public interface Ageable extends BlockData {
    int getAge();

    void setAge(int age);

    int getMaximumAge();
}
