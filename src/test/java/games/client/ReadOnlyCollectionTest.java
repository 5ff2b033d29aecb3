/*
 * Tests ReadOnlyCollection's toArray and its refused mutators through Listed, a subclass over a
 * plain array that can either expose that array or hide it.
 */
package games.client;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

public class ReadOnlyCollectionTest {

    /** A caller's subclass over a list, with or without exposing a backing array. */
    static class Listed extends ReadOnlyCollection {
        /**
         * Stored as passed, not copied.
         */
        final Object[] backing;
        final boolean exposeArray;

        Listed(boolean exposeArray, Object... backing) {
            this.backing = backing;
            this.exposeArray = exposeArray;
        }

        /**
         * Null when not exposed, so toArray must fall back to copyInto or the iterator.
         */
        @Override public Object[] internalArray() { return exposeArray ? backing : null; }
        @Override public int offset() { return 0; }
        @Override public int length() { return backing.length; }
        @Override public Iterator iterator() { return Arrays.asList(backing).iterator(); }
        @Override public int size() { return backing.length; }

        @Override
        public int copyInto(Object[] target) {
            System.arraycopy(backing, 0, target, 0, backing.length);
            return backing.length;
        }
    }

    @Test
    public void toArrayAllocatesExactlySizedArrayOfTheArgumentsType() {
        Object[] plain = new Listed(false, "a", "b").toArray();
        assertArrayEquals(new Object[]{"a", "b"}, plain);

        // A String[1] is too short for 3 elements, so a new String[3] of the argument's type is
        // expected.
        String[] typed = (String[]) new Listed(false, "a", "b", "c").toArray(new String[1]);
        assertArrayEquals(new String[]{"a", "b", "c"}, typed);

        // Even with the backing array exposed, the result is a String[] of exactly the two
        // elements.
        String[] fromBacking = (String[]) new Listed(true, "x", "y").toArray(new String[0]);
        assertArrayEquals(new String[]{"x", "y"}, fromBacking);
    }

    @Test
    public void toArrayFillsAnExactArrayAndNullTerminatesALongOne() {
        String[] exact = new String[2];
        // An array of exactly the right length is filled and returned as is.
        assertSame(exact, new Listed(false, "a", "b").toArray(exact));
        assertArrayEquals(new String[]{"a", "b"}, exact);

        String[] longer = {"1", "2", "3", "4"};
        assertSame(longer, new Listed(false, "a", "b").toArray(longer));
        // In a longer array the slot after the last element becomes null, and slots past it keep
        // their values, such as "4".
        assertArrayEquals(new String[]{"a", "b", null, "4"}, longer);
        assertNull(longer[2]);
    }

    @Test
    public void everyMutatorIsRefused() {
        Listed collection = new Listed(false, "a");
        List<Object> others = Arrays.asList("a");
        assertThrows(UnsupportedOperationException.class, () -> collection.add("b"));
        assertThrows(UnsupportedOperationException.class, () -> collection.addAll(others));
        assertThrows(UnsupportedOperationException.class, () -> collection.remove("a"));
        assertThrows(UnsupportedOperationException.class, () -> collection.removeAll(others));
        assertThrows(UnsupportedOperationException.class, () -> collection.retainAll(others));
        assertThrows(UnsupportedOperationException.class, collection::clear);
        // The refused calls leave the one element in place.
        assertEquals(1, collection.size());
        // A null target array throws NullPointerException.
        assertThrows(NullPointerException.class, () -> collection.toArray((Object[]) null));
    }
}
