/*
 * Base collection that rejects every mutation with UnsupportedOperationException and builds
 * toArray on copyInto. A subclass that exposes a backing array through internalArray, offset and
 * length lets toArray copy that slice directly. Subclasses without one keep the null default and
 * the throwing offset and length, which toArray then never calls.
 */
package games.client;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;

public abstract class ReadOnlyCollection extends AbstractCollection implements Serializable {
  public static final Object[] EMPTY_ARRAY = new Object[0];

  /**
   * Null means there is no backing array, so toArray falls back to allocating an array and calling
   * copyInto.
   */
  public Object[] internalArray() {
    return null;
  }

  @Override
  public final boolean add(Object o) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean addAll(Collection collection) {
    throw new UnsupportedOperationException();
  }

  public int offset() {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void clear() {
    throw new UnsupportedOperationException();
  }

  public int length() {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean remove(Object o) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean removeAll(Collection collection) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean retainAll(Collection collection) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final Spliterator spliterator() {
    return Spliterators.spliterator(this, Spliterator.ORDERED | Spliterator.NONNULL | Spliterator.IMMUTABLE);
  }

  @Override
  public final Object[] toArray(Object[] other) {
    Objects.requireNonNull(other);
    int size = size();
    int length = other.length;
    if (length < size) {
      Object[] internal = internalArray();
      if (internal != null) {
        // The backing slice from offset() to length() is copied straight into a new array with the
        // same runtime type as the argument.
        return Arrays.copyOfRange(internal, offset(), length(), other.getClass());
      }
      // A non-empty argument is first cut to zero length so that only its component type carries
      // over, then resized to exactly size for copyInto to fill.
      other = length == 0 ? other : Arrays.copyOf(other, 0);
      other = Arrays.copyOf(other, size);
    } else if (length > size) {
      // When the given array is longer, the slot right after the last element is set to null, as
      // Collection.toArray requires.
      other[size] = null;
    }
    copyInto(other);
    return other;
  }

  @Override
  public final Object[] toArray() {
    // A zero-length argument always takes the allocate-and-copy path, so the returned array has
    // exactly size slots.
    return toArray(EMPTY_ARRAY);
  }

  public abstract int copyInto(Object[] array);
}
