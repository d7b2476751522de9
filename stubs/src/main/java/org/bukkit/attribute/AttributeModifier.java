// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.attribute;

import java.util.Objects;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A keyed change to an attribute's value. */
public class AttributeModifier implements Keyed {
    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation) {
        if (key == null || operation == null) throw new IllegalArgumentException("key and operation must not be null");
        this.key = key;
        this.amount = amount;
        this.operation = operation;
    }

    @Override public NamespacedKey getKey() { return key; }
    public double getAmount() { return amount; }
    public Operation getOperation() { return operation; }

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeModifier m && key.equals(m.key) && Double.compare(amount, m.amount) == 0 && operation == m.operation;
    }

    @Override public int hashCode() { return Objects.hash(key, amount, operation); }
    @Override public String toString() { return "AttributeModifier[" + key + ", " + amount + ", " + operation + "]"; }

    /** ADD_NUMBER adds to the base; ADD_SCALAR multiplies by (1 + sum); MULTIPLY_SCALAR_1 multiplies by each (1 + amount). */
    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }
}
