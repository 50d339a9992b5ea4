/*
 * Pairs a header row, inherited from RowDataSet, with a typed list of member data sets that
 * callers can iterate, count or query for their element class.
 */
package prinovan.util.data;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CollectionDataSet<T extends DataSet> extends RowDataSet implements Iterable<T> {
    
    List<T> members;
    Class<T> memberClass;

    public CollectionDataSet(Map<String, Object> collectionHeader, Class<T> memberClass,
            List<T> members) {
        super(collectionHeader);
        // Kept as passed, so collectionSize and iterator read this same list, and a null list
        // makes both throw.
        this.members = members;
        this.memberClass = memberClass;
    }

    public Class<T> memberClass() {
        return memberClass;
    }

    public int collectionSize() {
        return members.size();
    }
    
    @Override
    public Iterator<T> iterator() {
        return members.iterator();
    }
}
