/*
 * Holds an ordered list of field indexes that FieldSet.addSubSet walks to wrap each listed field's
 * definition; a list given to the constructor is stored as given, not copied.
 */
package prinovan.u2mv;

import java.util.ArrayList;
import java.util.Iterator;

class IndexedSubSet {
  ArrayList<Integer> indexedFields;
  
  IndexedSubSet() {
    indexedFields = new ArrayList<Integer>();
  }
  
  IndexedSubSet(ArrayList<Integer> indexedFields) {
    this.indexedFields = indexedFields;
  }
  
  boolean add(int index) {
    return indexedFields.add(index);
  }

  int get(int index) {
    return indexedFields.get(index);
  }
  
  int size() {
    return indexedFields.size();
  }
  
  Iterator<Integer> iterator() {
    return indexedFields.iterator();
  }
}
