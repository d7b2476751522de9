// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.inventory.meta.components;

import java.util.List;

/** Custom model data: lists of strings and floats a resource pack selects models by. */
public interface CustomModelDataComponent {
    List<String> getStrings();
    void setStrings(List<String> strings);
    List<Float> getFloats();
}
