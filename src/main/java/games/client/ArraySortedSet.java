/*
 * Immutable navigable sorted set backed by a ReadOnlyList that must already be sorted by the
 * stored comparator. Every lookup runs Collections.binarySearch with that comparator and turns the
 * result into a list index through indexAfter or indexOfCeiling. Range views come from
 * createSubset, which slices the list with subList and never copies elements. All mutators throw
 * UnsupportedOperationException. The descending view is built once and linked back to this set.
 */
package games.client;

import checks.Failures;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;

public final class ArraySortedSet extends ReadOnlySortedSet implements NavigableSet, Iterable {
  /**
   * Shared empty set in natural order; empty results whose comparator equals NaturalOrder.INSTANCE
   * reuse it instead of allocating.
   */
  public static final ArraySortedSet EMPTY;
  /**
   * Binary search and the merge walks below are correct only while elements stay sorted by this
   * comparator.
   */
  public final transient Comparator comparator;
  public final transient ReadOnlyList elements;
  /**
   * Built lazily by descendingSet; the two sets then point at each other.
   */
  public transient ArraySortedSet descending;

  static {
    EMPTY = new ArraySortedSet(ArrayReadOnlyList.EMPTY, NaturalOrder.INSTANCE);
  }

  public ArraySortedSet(ReadOnlyList elements, Comparator comparator) {
    this.comparator = comparator;
    this.elements = elements;
  }

  @Override
  public Object[] internalArray() {
    return this.elements.internalArray();
  }

  public void addFirst(Object o) {
    throw new UnsupportedOperationException();
  }

  public void addLast(Object o) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int offset() {
    return this.elements.offset();
  }

  @Override
  public Object ceiling(Object o) {
    // Gives the index of an equal element, else the insertion point. With [2,4,6], ceiling(5)
    // searches to -3, ~(-3) = 2, so it returns 6; ceiling(7) gives 3 == size, so null.
    int index = indexOfCeiling(o, true);
    return (index == elements.size()) ? null : elements.get(index);
  }

  @Override
  public Comparator comparator() {
    return comparator;
  }

  @Override
  public boolean contains(Object o) {
    // Null is never contained, and a ClassCastException from the comparator counts as absent
    // instead of propagating.
    if (o != null) {
      try {
        return Collections.binarySearch(this.elements, o, this.comparator) >= 0;
      } catch (ClassCastException e) {
        return false;
      }
    }
    return false;
  }

  @Override
  public boolean containsAll(Collection collection) {
    // The linear merge below is used only when the other collection is ordered by the same
    // comparator and has at least two elements; otherwise each element is checked one by one
    // through contains.
    if (!ErrorReporter.sameComparator(comparator, collection) || collection.size() <= 1) {
      return super.containsAll(collection);
    }
    ReadOnlyListIterator elementIterator = this.elements.listIterator(0);
    Iterator iterator = collection.iterator();
    if (elementIterator.hasNext()) {
      Object wanted = iterator.next();
      Object element = elementIterator.next();
      while (true) {
        try {
          // Both sequences ascend. This set advances while its element is smaller, a larger
          // element means the wanted one is missing, and a match moves to the next wanted element.
          // [1,3,5] against [3,5]: 1<3 advance, 3==3 take 5, 3<5 advance, 5==5 with nothing left,
          // so true.
          int compare = comparator.compare(element, wanted);
          if (compare < 0) {
            if (!elementIterator.hasNext()) return false;
            element = elementIterator.next();
          } else if (compare != 0) return false;
          else if (!iterator.hasNext()) return true;
          else
            wanted = iterator.next();
        } catch (NullPointerException | ClassCastException e) {
          return false;
        }
      }

    }

    // Reached only when this set is empty while the collection has two or more elements.
    return false;
  }

  @Override
  public Iterator descendingIterator() {
    return this.elements.reverse().listIterator(0);
  }

  @Override
  public NavigableSet descendingSet() {
    ArraySortedSet sortedSet = this.descending;
    if (sortedSet == null) {
      // If the reversed comparator equals natural order, an empty set can reuse EMPTY.
      Comparator comparator = Collections.reverseOrder(this.comparator);
      if (isEmpty()) {
        if (NaturalOrder.INSTANCE.equals(comparator)) {
          sortedSet = EMPTY;
        } else {
          sortedSet = new ArraySortedSet(ArrayReadOnlyList.EMPTY, comparator);
        }
      } else {
        sortedSet = new ArraySortedSet(this.elements.reverse(), comparator);
      }
      // Linking both ways makes descendingSet().descendingSet() return this very instance.
      this.descending = sortedSet;
      sortedSet.descending = this;
    }
    return sortedSet;
  }

  @Override
  public int length() {
    return this.elements.length();
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Set) {
      Set set = (Set) o;
      // Sizes must match first; an empty set with an equally empty Set is then equal without any
      // comparison.
      if (elements.size() == set.size()) {
        if (this.isEmpty()) {
          return true;
        }
        if (!ErrorReporter.sameComparator(comparator, set)) {
          // With a different ordering, equal sizes plus containment of every element is enough for
          // set equality.
          return this.containsAll(set);
        }
        // Same ordering, so elements must pair up position by position; a shorter iterator throws
        // NoSuchElementException, which becomes false.
        Iterator iterator = set.iterator();
        try {
          ReadOnlyListIterator elementIterator = elements.listIterator(0);
          while (elementIterator.hasNext()) {
            Object element = elementIterator.next();
            Object other = iterator.next();
            if (other == null || comparator.compare(element, other) != 0) {
              return false;
            }
          }
          return true;
        } catch (ClassCastException | NoSuchElementException ignored) {
          return false;
        }
      }
    }
    return false;
  }

  @Override
  public int copyInto(Object[] array) {
    return this.elements.copyInto(array);
  }

  @Override
  public Object first() {
    if (!isEmpty()) {
      return this.elements.get(0);
    }
    androidx.activity.result.c.l();
    return null;
  }

  @Override
  public Object floor(Object o) {
    // Inclusive indexAfter minus one is the last element not above o. With [2,4,6], floor(4) gives
    // 2-1 = 1, so 4; floor(1) gives 0-1 = -1, so null.
    int position = indexAfter(o, true) - 1;
    return (position == -1) ? null : this.elements.get(position);
  }

  public Object getFirst() {
    return first();
  }

  public Object getLast() {
    return last();
  }

  @Override
  public SortedSet headSet(Object toElement) {
    // A null bound throws NullPointerException before any search.
    Objects.requireNonNull(toElement);
    return createSubset(0, indexAfter(toElement, false));
  }

  @Override
  public Object higher(Object o) {
    int index = indexOfCeiling(o, false);
    return (index == elements.size()) ? null : elements.get(index);
  }

  @Override
  public Iterator iterator() {
    return this.elements.listIterator(0);
  }

  // index just past the last element below (or, if inclusive, equal to) o
  public int indexAfter(Object o, boolean inclusive) {
    Objects.requireNonNull(o);
    int binarySearch = Collections.binarySearch(this.elements, o, this.comparator);
    // Found at p: inclusive gives p+1, exclusive gives p; not found, ~result is the insertion
    // point either way. With [2,4,6]: indexAfter(4,false)=1, indexAfter(4,true)=2,
    // indexAfter(5,_)=2.
    return binarySearch >= 0 ? inclusive ? binarySearch + 1 : binarySearch : ~binarySearch;
  }

  // index of the first element above (or, if inclusive, equal to) element
  public int indexOfCeiling(Object element, boolean inclusive) {
    Objects.requireNonNull(element);
    int position = Collections.binarySearch(this.elements, element, this.comparator);
    // Found at p: inclusive gives p, exclusive gives p+1; otherwise the insertion point. With
    // [2,4,6], indexOfCeiling(4,false)=2.
    return position >= 0 ? inclusive ? position : position + 1 : ~position;
  }

  /**
   * Takes the half-open index range [fromIndex, toIndex). The full range returns this, and an
   * empty or inverted range returns an empty set with the same comparator.
   */
  public ArraySortedSet createSubset(int fromIndex, int toIndex) {
    if (fromIndex == 0 && toIndex == this.elements.size()) {
      return this;
    }
    if (fromIndex < toIndex) {
      return new ArraySortedSet(this.elements.subList(fromIndex, toIndex), comparator);
    } else if (NaturalOrder.INSTANCE.equals(comparator)) {
      return EMPTY;
    } else {
      return new ArraySortedSet(ArrayReadOnlyList.EMPTY, comparator);
    }
  }

  @Override
  public Object last() {
    if (!isEmpty()) {
      return this.elements.get(this.elements.size() - 1);
    }
    androidx.activity.result.c.l();
    return null;
  }

  @Override
  public Object lower(Object element) {
    // Exclusive indexAfter minus one is the last element strictly below; -1 means none, so null.
    int position = indexAfter(element, false) - 1;
    return (position == -1) ? null : this.elements.get(position);
  }

  @Override
  public Object pollFirst() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object pollLast() {
    throw new UnsupportedOperationException();
  }

  public Object removeFirst() {
    throw new UnsupportedOperationException();
  }

  public Object removeLast() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int size() {
    return this.elements.size();
  }

  @Override
  public SortedSet subSet(Object fromElement, Object toElement) {
    Objects.requireNonNull(fromElement);
    Objects.requireNonNull(toElement);
    // A reversed range goes to Failures.rejectRange. Otherwise the head is trimmed first, then the
    // tail is trimmed on the resulting set.
    if (this.comparator.compare(fromElement, toElement) <= 0) {
      ArraySortedSet tailSubSet = this.createSubset(this.indexOfCeiling(fromElement, true), this.elements.size());
      // indexAfter runs on tailSubSet because its indices are relative to the trimmed list. With
      // [1,3,5,7], subSet(3,7) gives tail [3,5,7], and indexAfter(7,false)=2 gives [3,5].
      return tailSubSet.createSubset(0, tailSubSet.indexAfter(toElement, false));
    } else {
      Failures.rejectRange();
    }
    return null;
  }

  @Override
  public SortedSet tailSet(Object fromElement) {
    Objects.requireNonNull(fromElement);
    return this.createSubset(this.indexOfCeiling(fromElement, true), this.elements.size());
  }

  @Override
  public NavigableSet headSet(Object element, boolean inclusive) {
    Objects.requireNonNull(element);
    return createSubset(0, indexAfter(element, inclusive));
  }

  @Override
  public NavigableSet tailSet(Object fromElement, boolean inclusive) {
    Objects.requireNonNull(fromElement);
    return createSubset(indexOfCeiling(fromElement, inclusive), this.elements.size());
  }

  @Override
  public NavigableSet subSet(Object fromElement, boolean fromInclusive, Object toElement, boolean toInclusive) {
    Objects.requireNonNull(fromElement);
    Objects.requireNonNull(toElement);
    if (this.comparator.compare(fromElement, toElement) <= 0) {
      // Same two-step trim as subSet(Object, Object), with each bound's inclusiveness passed to
      // its own index helper.
      ArraySortedSet tailSubSet = this.createSubset(this.indexOfCeiling(fromElement, fromInclusive), this.elements.size());
      return tailSubSet.createSubset(0, tailSubSet.indexAfter(toElement, toInclusive));
    } else {
      Failures.rejectRange();
    }
    return null;
  }
}
