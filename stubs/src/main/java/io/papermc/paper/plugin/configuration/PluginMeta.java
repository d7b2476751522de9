// Stand-in for the Paper server API, written for this project (not Paper's code).
package io.papermc.paper.plugin.configuration;

/** What a plug-in's descriptor (plugin.yml) says about it. */
public interface PluginMeta {
    String getVersion();
}
