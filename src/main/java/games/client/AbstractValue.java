/*
 * Gives subclasses value semantics by sending equals, hashCode and toString to the ValueKey from
 * getValue(); all three are final.
 */
package games.client;

public abstract class AbstractValue {

    public AbstractValue() {}

    @Override
    public final boolean equals(Object o) {
        if(o == this)            
            return true;
        // Instances of different subclasses are equal when their keys are equal; getValue() must
        // not return null.
        if(o instanceof AbstractValue)
            return getValue().equals(((AbstractValue) o).getValue());
        else
            return false;
    }

    public abstract ValueKey getValue();

    @Override
    public final int hashCode() {
        return getValue().hashCode();
    }

    @Override
    public final String toString() {
        return getValue().toString();
    }

    public AbstractValue(int i) {}
}
