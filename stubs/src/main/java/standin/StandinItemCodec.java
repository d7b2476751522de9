// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.KeybindComponent;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.TranslationArgument;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * The stand-in's byte form of items: magic, material name, amount, then the meta fields (see StandinItemMeta.write).
 * Components are written as their tree (text / translatable / keybind content, style, children), so they read back equal.
 */
public final class StandinItemCodec {
    private static final int ITEM_MAGIC = 0x53544931;   // "STI1"
    private static final int ARRAY_MAGIC = 0x53544131;  // "STA1"
    private static final int MAX_LENGTH = 1 << 24;

    private StandinItemCodec() { }

    /**
     * Paper writes items as compressed NBT with a data version; these bytes use this stub's own
     * layout, so neither side can read the other's.
     */
    public static byte[] encode(ItemStack item) {
        if (item == null || item.isEmpty()) throw new IllegalArgumentException("Cannot serialize an empty item");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(ITEM_MAGIC);
            writeItem(out, item);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot serialize " + item + ": " + e.getMessage(), e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack decode(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != ITEM_MAGIC) throw new IOException("Not a serialized item");
            ItemStack item = readItem(in);
            if (in.read() != -1) throw new IOException("Trailing bytes after item");
            return item;
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot deserialize item: " + e.getMessage(), e);
        }
    }

    /** Null and empty stacks are kept as empty entries. */
    public static byte[] encodeAll(ItemStack[] items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(ARRAY_MAGIC);
            out.writeInt(items.length);
            for (ItemStack item : items) {
                boolean present = item != null && !item.isEmpty();
                out.writeBoolean(present);
                if (present) writeItem(out, item);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot serialize items: " + e.getMessage(), e);
        }
        return bytes.toByteArray();
    }

    /** Empty entries come back as ItemStack.empty(). */
    public static ItemStack[] decodeAll(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != ARRAY_MAGIC) throw new IOException("Not a serialized item array");
            ItemStack[] items = new ItemStack[readLength(in)];
            for (int i = 0; i < items.length; i++) items[i] = in.readBoolean() ? readItem(in) : ItemStack.empty();
            if (in.read() != -1) throw new IOException("Trailing bytes after items");
            return items;
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot deserialize items: " + e.getMessage(), e);
        }
    }

    private static void writeItem(DataOutputStream out, ItemStack item) throws IOException {
        writeString(out, item.getType().name());
        out.writeInt(item.getAmount());
        StandinItemMeta meta = item.hasItemMeta() ? (StandinItemMeta) item.getItemMeta() : null;
        out.writeBoolean(meta != null);
        if (meta != null) meta.write(out);
    }

    private static ItemStack readItem(DataInputStream in) throws IOException {
        String name = readString(in);
        Material type;
        try {
            type = Material.valueOf(name);
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown material " + name);
        }
        ItemStack item = new ItemStack(type, in.readInt());
        if (in.readBoolean()) {
            StandinItemMeta meta = StandinItemMeta.forMaterial(type);
            if (meta == null) throw new IOException("Meta on " + type);
            meta.read(in);
            item.setItemMeta(meta);
        }
        return item;
    }

    // ---- strings ----

    static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[readLength(in)];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    static void writeOptString(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) writeString(out, s);
    }

    static String readOptString(DataInputStream in) throws IOException {
        return in.readBoolean() ? readString(in) : null;
    }

    static int readLength(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > MAX_LENGTH) throw new IOException("Bad length " + n);
        return n;
    }

    // ---- components ----

    static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    static void writeOptComponent(DataOutputStream out, Component c) throws IOException {
        out.writeBoolean(c != null);
        if (c != null) writeComponent(out, c);
    }

    static Component readOptComponent(DataInputStream in) throws IOException {
        return in.readBoolean() ? readComponent(in) : null;
    }

    static void writeComponent(DataOutputStream out, Component c) throws IOException {
        if (c instanceof TextComponent t) {
            out.writeByte(1);
            writeString(out, t.content());
        } else if (c instanceof TranslatableComponent t) {
            out.writeByte(2);
            writeString(out, t.key());
            writeOptString(out, t.fallback());
            out.writeInt(t.arguments().size());
            for (TranslationArgument a : t.arguments()) {
                Object v = a.value();
                if (v instanceof Component arg) { out.writeByte('C'); writeComponent(out, arg); }
                else if (v instanceof Boolean b) { out.writeByte('B'); out.writeBoolean(b); }
                else if (v instanceof Integer i) { out.writeByte('I'); out.writeInt(i); }
                else if (v instanceof Long l) { out.writeByte('L'); out.writeLong(l); }
                else if (v instanceof Float f) { out.writeByte('F'); out.writeFloat(f); }
                else if (v instanceof Double d) { out.writeByte('D'); out.writeDouble(d); }
                else throw new IOException("Unsupported translation argument " + v);
            }
        } else if (c instanceof KeybindComponent k) {
            out.writeByte(3);
            writeString(out, k.keybind());
        } else {
            // Score, selector, NBT and other component kinds throw in this stub, while Paper's
            // serialized items keep any component an item can carry.
            throw new IOException("Unsupported component " + c.getClass().getName());
        }
        writeStyle(out, c.style());
        out.writeInt(c.children().size());
        for (Component child : c.children()) writeComponent(out, child);
    }

    static Component readComponent(DataInputStream in) throws IOException {
        int kind = in.readByte();
        Component c;
        switch (kind) {
            case 1 -> c = Component.text(readString(in));
            case 2 -> {
                String key = readString(in);
                String fallback = readOptString(in);
                int n = readLength(in);
                List<ComponentLike> args = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    int tag = in.readByte();
                    args.add(switch (tag) {
                        case 'C' -> TranslationArgument.component(readComponent(in));
                        case 'B' -> TranslationArgument.bool(in.readBoolean());
                        case 'I' -> TranslationArgument.numeric(in.readInt());
                        case 'L' -> TranslationArgument.numeric(in.readLong());
                        case 'F' -> TranslationArgument.numeric(in.readFloat());
                        case 'D' -> TranslationArgument.numeric(in.readDouble());
                        default -> throw new IOException("Bad argument tag " + tag);
                    });
                }
                c = Component.translatable(key, fallback, args);
            }
            case 3 -> c = Component.keybind(readString(in));
            default -> throw new IOException("Bad component tag " + kind);
        }
        c = c.style(readStyle(in));
        int n = readLength(in);
        List<Component> children = new ArrayList<>(n);
        for (int i = 0; i < n; i++) children.add(readComponent(in));
        return children.isEmpty() ? c : c.children(children);
    }

    private static void writeStyle(DataOutputStream out, Style s) throws IOException {
        TextColor color = s.color();
        out.writeByte(color == null ? 0 : color instanceof NamedTextColor ? 1 : 2);
        if (color != null) out.writeInt(color.value());
        for (TextDecoration d : TextDecoration.values()) out.writeByte(s.decoration(d).ordinal());
        Key font = s.font();
        writeOptString(out, font == null ? null : font.asString());
        writeOptString(out, s.insertion());
        ClickEvent click = s.clickEvent();
        out.writeBoolean(click != null);
        if (click != null) {
            writeString(out, click.action().name());
            writeString(out, click.value());
        }
        HoverEvent<?> hover = s.hoverEvent();
        out.writeBoolean(hover != null);
        if (hover != null) {
            // Only SHOW_TEXT hover events are written here; SHOW_ITEM and SHOW_ENTITY throw,
            // though Paper keeps them.
            if (hover.action() != HoverEvent.Action.SHOW_TEXT) throw new IOException("Unsupported hover event " + hover.action());
            writeComponent(out, (Component) hover.value());
        }
    }

    private static Style readStyle(DataInputStream in) throws IOException {
        Style.Builder b = Style.style();
        int colorKind = in.readByte();
        if (colorKind != 0) {
            int value = in.readInt();
            TextColor named = colorKind == 1 ? NamedTextColor.namedColor(value) : null;
            b.color(named != null ? named : TextColor.color(value));
        }
        TextDecoration.State[] states = TextDecoration.State.values();
        for (TextDecoration d : TextDecoration.values()) {
            int st = in.readByte();
            if (st < 0 || st >= states.length) throw new IOException("Bad decoration state " + st);
            b.decoration(d, states[st]);
        }
        String font = readOptString(in);
        if (font != null) b.font(Key.key(font));
        String insertion = readOptString(in);
        if (insertion != null) b.insertion(insertion);
        if (in.readBoolean()) {
            String action = readString(in);
            try {
                b.clickEvent(ClickEvent.clickEvent(ClickEvent.Action.valueOf(action), readString(in)));
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad click action " + action);
            }
        }
        if (in.readBoolean()) b.hoverEvent(HoverEvent.showText(readComponent(in)));
        return b.build();
    }
}
