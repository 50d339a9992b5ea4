package prinovan.u2mv.result;

import java.util.List;
import java.util.Map;

import prinovan.u2mv.ResultFieldSet;

/**
 * A MultiRowResult holding a table of rows.
 */
public class TableResult extends MultiRowResult
{
	/**
	 * Create a new TableResult.
	 *
	 * @param resultRows the data set.
	 * @param fields the field names of the data set.
	 */
	public TableResult(String transferClass, List<Map<String,Object>> resultRows, ResultFieldSet fields, int totalRows)
	{
		// totalRows can exceed resultRows.size() when this is one part of a larger transfer.
		super(transferClass, resultRows, fields, totalRows);
	}
}
