// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** A persistent data container in memory: key -> primitive value (arrays copied in and out). */
public final class StandinPersistentDataContainer implements PersistentDataContainer {
    /** Primitive classes a container can hold, in the order of their tags in the byte form. */
    private static final Class<?>[] KINDS = {Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class,
            String.class, byte[].class, int[].class, long[].class};

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public StandinPersistentDataContainer() { }

    /** A deep copy. */
    public StandinPersistentDataContainer copy() {
        StandinPersistentDataContainer c = new StandinPersistentDataContainer();
        values.forEach((k, v) -> c.values.put(k, copyValue(v)));
        return c;
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(value, "value");
        Object primitive = type.toPrimitive(value);
        // Nested containers and container arrays, which Bukkit can store, are refused here with
        // IllegalArgumentException.
        if (kind(primitive) < 0) throw new IllegalArgumentException("Unsupported primitive type: " + primitive.getClass());
        values.put(key, copyValue(primitive));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        // A value stored under another primitive type gives null here, unlike Bukkit, whose get
        // throws IllegalArgumentException in that case.
        if (v == null || !type.getPrimitiveType().isInstance(v)) return null;
        return type.fromPrimitive(type.getPrimitiveType().cast(copyValue(v)));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        return v != null && type.getPrimitiveType().isInstance(v);
    }

    @Override public void remove(NamespacedKey key) { values.remove(key); }
    public boolean isEmpty() { return values.isEmpty(); }

    private static int kind(Object v) {
        for (int i = 0; i < KINDS.length; i++) if (KINDS[i].isInstance(v)) return i;
        return -1;
    }

    private static Object copyValue(Object v) {
        if (v instanceof byte[] a) return a.clone();
        if (v instanceof int[] a) return a.clone();
        if (v instanceof long[] a) return a.clone();
        return v;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandinPersistentDataContainer c) || c.values.size() != values.size()) return false;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet())
            if (!Objects.deepEquals(e.getValue(), c.values.get(e.getKey()))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet())
            h += e.getKey().hashCode() ^ Arrays.deepHashCode(new Object[]{e.getValue()});
        return h;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        values.forEach((k, v) -> {
            String text = Arrays.deepToString(new Object[]{v});
            sb.append(sb.length() > 1 ? ", " : "").append(k).append('=').append(text, 1, text.length() - 1);
        });
        return sb.append('}').toString();
    }

    /** Writes the entries: count, then key, kind tag and value for each. */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            StandinItemCodec.writeString(out, e.getKey().asString());
            Object v = e.getValue();
            int kind = kind(v);
            out.writeByte(kind);
            switch (kind) {
                case 0 -> out.writeByte((Byte) v);
                case 1 -> out.writeShort((Short) v);
                case 2 -> out.writeInt((Integer) v);
                case 3 -> out.writeLong((Long) v);
                case 4 -> out.writeFloat((Float) v);
                case 5 -> out.writeDouble((Double) v);
                case 6 -> StandinItemCodec.writeString(out, (String) v);
                case 7 -> { byte[] a = (byte[]) v; out.writeInt(a.length); out.write(a); }
                case 8 -> { int[] a = (int[]) v; out.writeInt(a.length); for (int x : a) out.writeInt(x); }
                case 9 -> { long[] a = (long[]) v; out.writeInt(a.length); for (long x : a) out.writeLong(x); }
                default -> throw new IOException("Unsupported value " + v);
            }
        }
    }

    /** Reads what write() wrote into this (empty) container. */
    void read(DataInputStream in) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            NamespacedKey key = NamespacedKey.fromString(StandinItemCodec.readString(in));
            if (key == null) throw new IOException("Bad key in data container");
            int kind = in.readByte();
            Object v = switch (kind) {
                case 0 -> in.readByte();
                case 1 -> in.readShort();
                case 2 -> in.readInt();
                case 3 -> in.readLong();
                case 4 -> in.readFloat();
                case 5 -> in.readDouble();
                case 6 -> StandinItemCodec.readString(in);
                case 7 -> { byte[] a = new byte[StandinItemCodec.readLength(in)]; in.readFully(a); yield a; }
                case 8 -> { int[] a = new int[StandinItemCodec.readLength(in)]; for (int j = 0; j < a.length; j++) a[j] = in.readInt(); yield a; }
                case 9 -> { long[] a = new long[StandinItemCodec.readLength(in)]; for (int j = 0; j < a.length; j++) a[j] = in.readLong(); yield a; }
                default -> throw new IOException("Bad value tag " + kind);
            };
            values.put(key, v);
        }
    }
}
