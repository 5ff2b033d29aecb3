/*
 * Checks that AbstractValue takes equals, hashCode and toString from the key getValue() returns,
 * using a record key and two unrelated subclasses.
 */
package games.client;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class AbstractValueTest {

    /**
     * A record, so two keys with the same name and number are equal and share a hash.
     */
    record Key(String name, int number) implements ValueKey {}

    static class Score extends AbstractValue {
        final Key key;
        Score(Key key) { this.key = key; }
        @Override public ValueKey getValue() { return key; }
    }

    static class Rank extends AbstractValue {
        final Key key;
        Rank(Key key) { this.key = key; }
        @Override public ValueKey getValue() { return key; }
    }

    @Test
    public void equalityHashAndTextComeFromTheKey() {
        Score a = new Score(new Key("gold", 3));
        assertEquals(new Score(new Key("gold", 3)), a);
        // A Rank equals a Score with the same key, so equality ignores the subclass.
        assertEquals(new Rank(new Key("gold", 3)), a);
        assertNotEquals(new Score(new Key("gold", 4)), a);
        // A bare Key with the same fields is still not equal to the Score.
        assertNotEquals(new Key("gold", 3), a);
        assertEquals(new Key("gold", 3).hashCode(), a.hashCode());
        assertEquals(new Key("gold", 3).toString(), a.toString());
    }
}
