// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.entity;

/** An invisible box that players can click. */
public interface Interaction extends Entity {
    float getInteractionWidth();
    void setInteractionWidth(float width);
    float getInteractionHeight();
    void setInteractionHeight(float height);
    boolean isResponsive();
    void setResponsive(boolean responsive);
}
