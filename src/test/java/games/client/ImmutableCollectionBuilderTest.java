/*
 * Tests ImmutableCollectionBuilder's growth and checks through a do-nothing subclass, reading its
 * contents array, size and forceCopy flag directly.
 */
package games.client;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

public class ImmutableCollectionBuilderTest {

    static class Builder extends ImmutableCollectionBuilder {}

    @Test
    public void addsAndGrowsByHalfPlusOne() {
        Builder builder = new Builder();
        // A new builder starts with room for 4.
        assertEquals(4, builder.contents.length);
        for (int i = 0; i < 5; i++) {
            builder.addElement("e" + i);
        }
        assertEquals(5, builder.size);
        // The fifth add grows 4 to 4 + 4/2 + 1 = 7.
        assertEquals(7, builder.contents.length);
        assertArrayEquals(new Object[]{"e0", "e1", "e2", "e3", "e4"}, Arrays.copyOf(builder.contents, 5));
    }

    @Test
    public void expandCapacityJumpsToPowerOfTwoAndClampsOverflow() {
        // A need of 3 fits in 4, so capacity stays 4; a need of 20 is more than 4 + 2 + 1 = 7, so
        // the expected result is 32, the power of two above 20.
        assertEquals(4, ImmutableCollectionBuilder.expandCapacity(4, 3));
        assertEquals(32, ImmutableCollectionBuilder.expandCapacity(4, 20));
        // The sum overflows int, and the result is expected to be clamped to Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, ImmutableCollectionBuilder.expandCapacity(1_500_000_000, 1_500_000_001));
    }

    @Test
    public void forceCopyCopiesOnceEvenWithRoom() {
        Builder builder = new Builder();
        Object[] before = builder.contents;
        // forceCopy makes the next add copy the array even with room; the add after that reuses
        // the copy.
        builder.forceCopy = true;
        builder.addElement("a");
        assertNotSame(before, builder.contents);
        Object[] copied = builder.contents;
        builder.addElement("b");
        assertSame(copied, builder.contents);
    }

    @Test
    public void refusesNullAndSizeOverflow() {
        Builder builder = new Builder();
        assertThrows(NullPointerException.class, () -> builder.addElement(null));
        // The null is refused before size changes.
        assertEquals(0, builder.size);
        builder.addElement("a");
        IllegalStateException overflow = assertThrows(IllegalStateException.class,
                () -> builder.ensureCapacity(Integer.MAX_VALUE));
        assertEquals("cannot store more than Integer.MAX_VALUE elements", overflow.getMessage());
    }
}
