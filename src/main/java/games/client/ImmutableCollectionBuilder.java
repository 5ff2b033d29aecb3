/*
 * Array buffer for building immutable collections. It starts with capacity 4, and addElement
 * rejects null, makes room through ensureCapacity and then appends at size. When forceCopy is set,
 * the next ensureCapacity copies the array even if it is large enough, then clears the flag.
 */
package games.client;

import checks.Failures;

import java.util.Arrays;
import java.util.Objects;

public abstract class ImmutableCollectionBuilder {
  public Object[] contents;
  public boolean forceCopy;
  public int size;

  public ImmutableCollectionBuilder() {
    ErrorReporter.checkNonNegative(4, "initialCapacity");
    this.contents = new Object[4];
    this.size = 0;
  }

  public static int expandCapacity(int oldCapacity, int minCapacity) {
    // A negative minimum means size plus the requested room overflowed int.
    if (minCapacity < 0) {
      Failures.rejectWithMessage("cannot store more than Integer.MAX_VALUE elements");
      return 0;
    } else if (minCapacity > oldCapacity) {
      // Grows to 1.5x plus one: old 4, min 5 gives 7. If that is still short, it jumps to the next
      // power of two at or above min: min 20 gives highestOneBit(19)=16, doubled to 32.
      int newCapacity = oldCapacity + (oldCapacity >> 1) + 1;
      if (newCapacity < minCapacity) {
        int highestOneBit = Integer.highestOneBit(minCapacity - 1);
        newCapacity = highestOneBit + highestOneBit;
      }
      // Doubling or the 1.5x step can overflow, and the result is then clamped to
      // Integer.MAX_VALUE.
      if (newCapacity < 0) {
        newCapacity = Integer.MAX_VALUE;
      }
      return newCapacity;
    }
    return oldCapacity;
  }

  public final void addElement(Object element) {
    Objects.requireNonNull(element);
    ensureCapacity(1);
    this.contents[this.size++] = element;
  }

  public final void ensureCapacity(int minCapacity) {
    int length = this.contents.length;

    int expand = expandCapacity(length, this.size + minCapacity);
    if (expand > length || this.forceCopy) {
      this.contents = Arrays.copyOf(this.contents, expand);
      this.forceCopy = false;
    }
  }
}
