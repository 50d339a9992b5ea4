/*
 * Provides a forward cursor over a row count, backed either by a list of row maps or, holding no
 * rows, by field metadata and a given total.
 */
package prinovan.util.data;

import java.util.List;
import java.util.Map;

import prinovan.u2mv.ResultFieldSet;

public abstract class MultiRowDataSet extends DataSet {
    private final List<Map<String, Object>> rows;
    private final ResultFieldSet fields;
    int totalRows;
    int activeRow = -1;
    
    public MultiRowDataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
        // A null list counts as zero rows, so the first hasNext returns false.
        totalRows = rows != null ? rows.size() : 0;
        fields = null;
    }
    
    public MultiRowDataSet(ResultFieldSet fields, int totalRows) {
        this.fields = fields;
        this.totalRows = totalRows;
        rows = null;
    }
    
    public boolean hasNext() {
        // Pre-increments on every call, even when returning false; with 2 rows the calls give
        // true, true, false and leave activeRow at 2.
        return (++activeRow < totalRows);
    }
    
    /**
     * A set built from field metadata and a row count holds no rows, so it gives null too.
     */
    public Map<String, Object> getRow() {
        if (rows == null || activeRow < 0 || activeRow >= totalRows)
            return null;
        return rows.get(activeRow);
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public ResultFieldSet getFieldSet() {
        return fields;
    }

    public int totalRows() {
        return totalRows;
    }
    
}
