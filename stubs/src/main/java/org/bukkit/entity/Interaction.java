// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.entity;

/** An invisible box that players can click. */
public interface Interaction extends Entity {
    void setInteractionWidth(float width);
    void setInteractionHeight(float height);
    void setResponsive(boolean responsive);
}
