/*
 * Keeps an ordered list of distinct field names, where a name's position is its field index. add
 * returns the existing index for a duplicate, and set can pad the list with nulls so a name lands
 * at a chosen position.
 */
package prinovan.u2mv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class FieldList implements Iterable<String> {
  private ArrayList<String> fieldList;
  
  FieldList(String[] names) {
    this(Arrays.asList(names));
  }
  
  FieldList(Collection<String> names) {
    this(names.size());
    addFields(names);
  }

  FieldList(int capacity) {
    fieldList = new ArrayList<String>(capacity);
  }
  
  FieldList() {
    fieldList = new ArrayList<String>(16);
  }

  void addFields(Collection<String> fieldList) {
    for (String field : fieldList) {
      add(field);
    }
  }
  
  // Adds a field to the field list
  int add(String field) {
    // A duplicate leaves the list unchanged and returns its current index, e.g. adding "B" to [A,
    // B] returns 1.
    int index = fieldList.indexOf(field);
    if (index == -1) {
      fieldList.add(field);
      index = fieldList.size() - 1;
    }
    return index;
  }
  
  // Inserts a field in the indicated position
  void set(int index, String field) {
    // A name already present anywhere is ignored, even if it sits at a different index than the
    // one asked for.
    if (fieldList.contains(field)) {
      return; 
    }

    // newCount is how many slots must be appended to reach index, e.g. size 2 and index 4 give 3,
    // so two nulls are added and the field lands at 4; a value below 1 means the index already
    // exists and is overwritten.
    int newCount = index - fieldList.size() + 1;
    if (newCount < 1) {
      fieldList.set(index, field);
    } else {
      for (; newCount > 1; newCount--) {
        fieldList.add(null);
      }
      fieldList.add(field);
    }
  }

  // Gets the indicated field in the field list
  String get(int index) {
    // An out-of-range index gives null instead of throwing.
    try {
      return fieldList.get(index);
    } catch (IndexOutOfBoundsException e) {
      return null;
    }
  }

  /**
   * Unlike get, this dereferences the result, so an out-of-range or null-padded index ends in a
   * NullPointerException.
   */
  String getField(int index) {
    return get(index).toString();
  }

  /**
   * The backing list itself is returned, so changes made through it alter this FieldList.
   */
  List<String> getFields() {
    return fieldList;
  }

  int indexOf(String key) {
    return fieldList.indexOf(key);
  }

  boolean contains(String key) {
    return fieldList.contains(key);
  }

  public int size() {
    return fieldList.size();
  }

  @Override
  public Iterator<String> iterator() {
    return fieldList.iterator();
  }

  @Override
  public String toString() {
    // Names are joined with commas and no spaces; a padded null slot prints as "null".
    StringBuilder builder = new StringBuilder();
    boolean firstField = true;
    for (String field : fieldList) {
      if (firstField) {
        firstField = false;
      } else {
        builder.append(",");
      }
      builder.append(field);
    }
    return builder.toString();
  }

}
