package prinovan.u2mv.result;

import java.util.Map;

import prinovan.u2mv.ResultFieldSet;

/**
 * A collection of TableResults.
 */
public class TableCollection extends CollectionResult<TableResult>
{
    /**
     * Create a new Collection.
     *
     * @param transferClass the transfer class as named by the server that generated the result set.
     * @param resultSet the Map containing the result set.
     * @param fields the field name field set associated with the result set.
     * @param collectionSize the total number of Collections contained in all result sets.
     */
    public TableCollection(String transferClass, Map<String,Object> resultSet, ResultFieldSet fields, int collectionSize)
    {
        // TableResult.class is passed as the element type; collectionSize is the total across all
        // result sets.
        super(transferClass, resultSet, fields, TableResult.class, collectionSize);
    }
}
