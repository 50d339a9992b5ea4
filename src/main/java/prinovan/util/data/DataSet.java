package prinovan.util.data;

import java.util.Map;

public abstract class DataSet {
    
    /**
     * Subclasses decide which row is current. MultiRowDataSet returns null outside its cursor
     * range and when it holds no rows.
     */
    public abstract Map<String, Object> getRow();

}
