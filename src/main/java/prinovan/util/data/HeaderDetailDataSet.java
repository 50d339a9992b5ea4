/*
 * Adds one header map to the multi-row detail cursor, built either from detail rows or from field
 * metadata plus a row count.
 */
package prinovan.util.data;

import java.util.List;
import java.util.Map;

import prinovan.u2mv.ResultFieldSet;

public class HeaderDetailDataSet extends MultiRowDataSet {
    
    private final Map<String, Object> header;

    public HeaderDetailDataSet(Map<String, Object> header,
            List<Map<String, Object>> detailRows) {
        super(detailRows);
        this.header = header;
    }

    /**
     * No detail rows are stored by this constructor, so getRow gives null at every position.
     */
    public HeaderDetailDataSet(Map<String, Object> header, ResultFieldSet detailFields, int totalRows) {
        super(detailFields, totalRows);
        this.header = header;
    }

    public Map<String, Object> getHeader() {
        return header;
    }
}
