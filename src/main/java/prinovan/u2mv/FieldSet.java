/*
 * Pairs a FieldList of names with a SubFieldList of per-field definitions at matching indexes,
 * plus named IndexedSubSets. addSubSet replaces each member field's definition with a
 * SubIndexedDef wrapped around the old one, and coreFieldSet unwraps those into a new set that
 * shares the same field names. Only the no-argument and capacity constructors create the subSets
 * map; the other constructors leave it null, so the subset methods need a set built one of those
 * two ways.
 */
package prinovan.u2mv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

class FieldSet {
  private final FieldList fields;
  private SubFieldList subFields;
  private final LinkedHashMap<String, IndexedSubSet> subSets;

  FieldSet() {
    this(16);
  }

  FieldSet(int capacity) {
    fields = new FieldList(capacity);
    subFields = new SubFieldList(capacity);
    subSets = new LinkedHashMap<String, IndexedSubSet>();
  }

  FieldSet(String[] fieldNames) {
    fields = new FieldList(fieldNames);
    subFields = new SubFieldList(fields.size());
    subSets = null;
  }

  FieldSet(Collection<String> fieldNames) {
    fields = new FieldList(fieldNames);
    subFields = new SubFieldList(fields.size());
    subSets = null;
  }

  FieldSet(String[] fieldNames, SubFieldDef[] subDefArray) {
    fields = new FieldList(fieldNames);
    subFields = new SubFieldList(subDefArray);
    subSets = null;
  }

  FieldSet(FieldList fields, SubFieldList subFields) {
    this.fields = fields;
    this.subFields = subFields;
    subSets = null;
  }

  int addField(String fieldName) {
    return fields.add(fieldName);
  }

  void addFields(Collection<String> fieldNames) {
    fields.addFields(fieldNames);
  }

  String getField(int index) {
    return fields.getField(index);
  }

  List<String> getFields() {
    return fields.getFields();
  }

  void addSubField(SubFieldDef subDef) {
    subFields.add(subDef);
  }

  void setSubField(int index, SubFieldDef subDef) {
    // newCount is the gap between index and the list end, e.g. size 2 and index 4 give 2, so two
    // nulls are appended and the definition lands at 4; index equal to size just appends, and a
    // smaller index overwrites.
    int newCount = index - subFields.size();
    if (newCount >= 0) {
      for (; newCount > 0; newCount--) {
        subFields.add(null);
      }
      subFields.add(subDef);
    } else {
      subFields.set(index, subDef);
    }
  }

  SubFieldDef getSubField(String key) {
    // The definition is found at the name's position in the field list; an unknown name gives
    // null.
    int index = fields.indexOf(key);
    if (index == -1)
      return null;
    else
      return getSubField(index);
  }

  SubFieldDef getSubField(int index) {
    // An IndexOutOfBoundsException from the list is turned into null.
    try {
      return subFields.get(index);
    } catch (IndexOutOfBoundsException e) {
      return null;
    }
  }

  String subFieldTypeName(String key) {
    // Unlike getSubField, an unknown name throws ConnectionFault, while a known name with no
    // definition returns null.
    int index = fields.indexOf(key);
    if (index >= 0) {
      SubFieldDef subDef = subFields.get(index);
      if (subDef == null)
        return null;
      return subDef.typeName();
    }

    throw new ConnectionFault("Field " + key + " not found.");
  }

  void addSubSet(String subSetName, IndexedSubSet subSet) {
    subSets.put(subSetName, subSet);
    // Each listed index must already exist in the sub-field list; a field placed in two subsets
    // ends up wrapped twice.
    Iterator<Integer> iter = subSet.iterator();
    while (iter.hasNext()) {
      int fieldIndex = iter.next();
      SubFieldDef subDef = subFields.get(fieldIndex);
      subFields.set(fieldIndex, new SubIndexedDef(subSet, subDef));
    }
  }

  IndexedSubSet getSubSet(String subSetName) {
    return subSets.get(subSetName);
  }

  FieldSet coreFieldSet() {
    // Only one level of SubIndexedDef is removed per field, so a doubly wrapped definition stays
    // wrapped once.
    int fieldCount = subFields.size();
    SubFieldList coreSubFields = new SubFieldList(fieldCount);
    for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
      SubFieldDef subDef = subFields.get(fieldIndex);
      if (subDef instanceof SubIndexedDef) {
        SubIndexedDef indexedSubDef = (SubIndexedDef) subDef;
        subDef = indexedSubDef.nestedSubDef();
      }
      coreSubFields.set(fieldIndex, subDef);
    }

    // The new set shares this set's FieldList object, so names added to either appear in both.
    return new FieldSet(fields, coreSubFields);
  }

  boolean contains(String key) {
    return fields.contains(key);
  }

  FieldList fields() {
    return fields;
  }

  SubFieldList subFields() {
    return subFields;
  }

  List<String> subSetNames() {
    // A copy of the names, in the order the subsets were added.
    return new ArrayList<String>(subSets.keySet());
  }

  int fieldCount() {
    return fields.size();
  }

  public Iterator<String> fieldIterator() {
    return fields.iterator();
  }

}
