/*
 * Ties a data handler to header-detail data sets by reporting that class as its member type.
 */
package prinovan.util.data;

public abstract class HeaderDetailDataHandler extends DataHandler<HeaderDetailDataSet> {

    @Override
    public Class<HeaderDetailDataSet> memberClass() {
        return HeaderDetailDataSet.class;
    }
}
