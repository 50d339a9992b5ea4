/*
 * Gathers member results of type T under a header row; the list starts empty and grows by
 * addResult. collectionSize is the count given at construction and is kept apart from the list, so
 * resultCount may differ from it.
 */
package prinovan.u2mv.result;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import prinovan.u2mv.ResultFieldSet;

public abstract class CollectionResult<T extends DataResult> extends RowResult implements Iterable<T> {
  private final ArrayList<T> list;
  private final int collectionSize;
  private final Class<T> memberClass;

  public CollectionResult(String transferClass, Map<String, Object> collectionHeader, 
      ResultFieldSet headerFields, Class<T> memberClass, int collectionSize) {
    super(transferClass, collectionHeader, headerFields);
    this.list = new ArrayList<T>();
    this.memberClass = memberClass;
    this.collectionSize = collectionSize;
  }

  public void addResult(T result) {
    list.add(result);
  }

  public Iterator<T> iterator() {
    return list.iterator();
  }

  public T getResult(int index) {
    // Indexes follow the order of addResult calls; an out-of-range index throws from ArrayList.
    return list.get(index);
  }

  public int resultCount() {
    return list.size();
  }

  public int collectionSize() {
    return collectionSize;
  }

  public Class<T> memberClass() {
    return memberClass;
  }
}
