package prinovan.util.data;

import java.util.Map;

public abstract class DataSet {
    
    /**
     * Subclasses decide which row is current. MultiRowDataSet returns null outside its cursor
     * range.
     */
    public abstract Map<String, Object> getRow();

}
