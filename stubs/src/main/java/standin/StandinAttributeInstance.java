// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.kyori.adventure.key.Key;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;

/** An attribute of an entity: value = (base + sum ADD_NUMBER) * (1 + sum ADD_SCALAR) * product(1 + MULTIPLY_SCALAR_1). */
public class StandinAttributeInstance implements AttributeInstance {
    private final double defaultValue;
    private double base;
    private final Map<String, AttributeModifier> modifiers = new LinkedHashMap<>();

    public StandinAttributeInstance(Attribute attribute, double base) {
        this.defaultValue = base;
        this.base = base;
    }

    public void setBaseValue(double value) { base = value; }
    public double getDefaultValue() { return defaultValue; }
    @Override public Collection<AttributeModifier> getModifiers() { return new ArrayList<>(modifiers.values()); }

    @Override
    public void addModifier(AttributeModifier modifier) {
        if (modifier == null) throw new IllegalArgumentException("modifier must not be null");
        String k = modifier.getKey().asString();
        if (modifiers.containsKey(k)) throw new IllegalArgumentException("Modifier is already applied on this attribute: " + k);
        modifiers.put(k, modifier);
    }

    @Override public void removeModifier(Key key) { if (key != null) modifiers.remove(key.asString()); }
    public void clearModifiers() { modifiers.clear(); }

    @Override
    public double getValue() {
        double value = base, scalar = 1;
        for (AttributeModifier m : modifiers.values())
            if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) value += m.getAmount();
            else if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) scalar += m.getAmount();
        value *= scalar;
        for (AttributeModifier m : modifiers.values())
            if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) value *= 1 + m.getAmount();
        // Returned unclamped, whereas the server clamps an attribute's value to that attribute's
        // allowed range.
        return value;
    }
}
