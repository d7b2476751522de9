// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.util.logging.Logger;

/** A loaded plug-in. */
public interface Plugin {
    String getName();

    PluginMeta getPluginMeta();

    Logger getLogger();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
