/*
 * Ties a data handler to table data sets through its member class.
 */
package prinovan.util.data;

public abstract class TableDataHandler extends DataHandler<TableDataSet> {

    @Override
    public Class<TableDataSet> memberClass() {
        return TableDataSet.class;
    }

}
