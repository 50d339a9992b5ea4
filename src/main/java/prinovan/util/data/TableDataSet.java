/*
 * Adds no state to the multi-row cursor and is built from row maps or from field metadata and a
 * row count.
 */
package prinovan.util.data;

import java.util.List;
import java.util.Map;

import prinovan.u2mv.ResultFieldSet;

public class TableDataSet extends MultiRowDataSet {
    
    public TableDataSet(List<Map<String, Object>> rows) {
        super(rows);
    }

    public TableDataSet(ResultFieldSet fields, int totalRows) {
        super(fields, totalRows);
    }
}
