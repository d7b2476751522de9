// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import org.bukkit.inventory.ItemStack;

/** An object stream that can also write ItemStacks (as their serializeAsBytes() form). */
public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        // Only ItemStacks are replaced, as bytes; Bukkit's stream wraps every
        // ConfigurationSerializable object as its serialized map.
        if (obj instanceof ItemStack item) return new SerializedItem(item.isEmpty() ? null : item.serializeAsBytes());
        return super.replaceObject(obj);
    }

    /** What an ItemStack becomes in the stream; null bytes stand for an empty stack. */
    static final class SerializedItem implements Serializable {
        private static final long serialVersionUID = 1L;
        final byte[] bytes;

        SerializedItem(byte[] bytes) { this.bytes = bytes; }
    }
}
