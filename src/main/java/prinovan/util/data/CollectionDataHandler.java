/*
 * Ties a data handler to collection data sets by reporting that class as its member type.
 */
package prinovan.util.data;

public abstract class CollectionDataHandler extends DataHandler<CollectionDataSet> {

    @Override
    public Class<CollectionDataSet> memberClass() {
        return CollectionDataSet.class;
    }

}
