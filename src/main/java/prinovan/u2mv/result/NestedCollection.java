package prinovan.u2mv.result;

import java.util.Map;

import prinovan.u2mv.ResultFieldSet;

/**
 * A collection of CollectionResult collections.
 */
public class NestedCollection extends CollectionResult<CollectionResult>
{
    /**
     * Create a new Collection.
     *
     * @param transferClass the transfer class as named by the server that generated the result set.
     * @param resultSet the Map containing the result set.
     * @param fields the field name field set associated with the result set.
     * @param collectionSize the total number of Collections contained in all result sets.
     */
    public NestedCollection(String transferClass, Map<String, Object> resultSet, ResultFieldSet fields, int collectionSize)
    {
        // CollectionResult.class fixes the element type; collectionSize counts collections across
        // all result sets, not only this one.
        super(transferClass, resultSet, fields, CollectionResult.class, collectionSize);
    }
}
