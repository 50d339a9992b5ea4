/*
 * Defines the row-by-row contract of a handler: member class, field metadata, a next-row check and
 * the current row.
 */
package prinovan.util.data;

import prinovan.u2mv.ResultFieldSet;

public abstract class DataHandler<T extends DataSet> {
    
    public abstract Class<T> memberClass();
    public abstract ResultFieldSet fieldSet();
    public abstract boolean hasNext();
    public abstract T getRow();
    
    /**
     * Returns null unless a subclass overrides it.
     */
    public DataHandler getNestedHandler() {
        return null;
    }
    
}
