// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import org.bukkit.inventory.ItemStack;

/** Reads what a BukkitObjectOutputStream wrote, giving back ItemStacks equal to those written. */
public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        // Only items come back, from bytes; Bukkit's stream rebuilds ConfigurationSerializable
        // objects from their maps.
        if (obj instanceof BukkitObjectOutputStream.SerializedItem s)
            return s.bytes == null ? ItemStack.empty() : ItemStack.deserializeBytes(s.bytes);
        return super.resolveObject(obj);
    }
}
