// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.entity;

import org.bukkit.util.Transformation;

/** A display entity (item or block shown in the world). */
public interface Display extends Entity {
    void setTransformation(Transformation transformation);
    Transformation getTransformation();
}
