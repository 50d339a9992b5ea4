package prinovan.util.data;

import java.util.Map;

/**
 * A data set of a single row map.
 */
public class RowDataSet extends DataSet {

    private final Map<String, Object> row;

    public RowDataSet(Map<String, Object> row) {
        this.row = row;
    }

    @Override
    public Map<String, Object> getRow() {
        return row;
    }
}
