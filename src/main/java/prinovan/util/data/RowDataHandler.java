/*
 * Ties a data handler to single-row data sets through its member class.
 */
package prinovan.util.data;

public abstract class RowDataHandler extends DataHandler<RowDataSet> {

    @Override
    public Class<RowDataSet> memberClass() {
        return RowDataSet.class;
    }
}
