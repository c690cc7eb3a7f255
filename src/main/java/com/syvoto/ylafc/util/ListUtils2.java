package com.syvoto.ylafc.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Utility methods for working with lists.
 */
@Deprecated
@ApiMarker
public class ListUtils2 {
  /**
   * Static helpers only; the private constructor keeps the class from being instantiated.
   */
  private ListUtils2() {
  }

  public static <T> void addAllNonEmpty(ArrayList<T> list, Collection<? extends T> items) {
    if (!items.isEmpty()) {
      AddAllHelper.addAll(list, items);
    }
  }

  /**
   * Matches are collected first so the list is not changed while it is being iterated. removeAll
   * then drops every element equal to any match.
   */
  public static <T> void removeMatching(List<T> list, Predicate<? super T> predicate) {
    List<T> matches = new ArrayList<>();
    for (T t : list) {
      if (predicate.test(t)) {
        matches.add(t);
      }
    }
    list.removeAll(matches);
  }

  /**
   * The list must not be empty, since size 0 gives index -1.
   */
  public static <T> T removeLast(List<T> list) {
    return list.remove(list.size() - 1);
  }

  /**
   * Counts positions while iterating, so linked lists need no indexed get. Returns -1 when nothing
   * matches.
   */
  @ApiMarker
  public static <T> int indexOfFirst(List<T> list, Predicate<T> predicate) {
    int index = 0;
    for (T item : list) {
      if (predicate.test(item)) {
        return index;
      }
      index++;
    }
    return -1;
  }

  /**
   * Checks if two ArrayLists have equal elements.
   *
   * @param list1 the first ArrayList
   * @param list2 the second ArrayList
   * @return true if both ArrayLists are identical or their elements and size match
   */
  public static <T> boolean listsEqual(ArrayList<T> list1, ArrayList<T> list2) {
    // The same reference is equal without a scan. Elements are compared with Objects.equals, so
    // null equals null.
    if (list1 == list2) {
      return true;
    } else if (list1.size() != list2.size()) {
      return false;
    }
    for (int i = 0; i < list1.size(); i++) {
      if (!Objects.equals(list1.get(i), list2.get(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Converts the supplied {@link Iterable} into an {@link ArrayList}.
   *
   * @param iterable the {@link Iterable} to convert.
   * @return the newly created {@link ArrayList}.
   */
  public static <T> ArrayList<T> toList(Iterable<T> iterable) {
    ArrayList<T> result = new ArrayList<>();
    iterable.forEach(result::add);
    return result;
  }

  /**
   * Removes count elements from index on; for example, index 2 with count 3 drops positions 2, 3
   * and 4.
   */
  public static <T> void removeRange(ArrayList<T> list, int index, int count) {
    list.subList(index, index + count).clear();
  }

  public static <T> int indexOfLast(List<T> list, Predicate<T> predicate) {
    for (int index = list.size() - 1; index >= 0; --index) {
      if (predicate.test(list.get(index))) {
        return index;
      }
    }
    return -1;
  }

}
