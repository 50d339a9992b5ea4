package prinovan.u2mv.result;

import java.util.Map;

import prinovan.u2mv.ResultFieldSet;

/** Set of records with the same layout retrieved in a collated group.
 * Collated groups can represent parent/child relationships or unrelated groups of various types,
 * each identified by the header.
 * <p>Data is organized in a DataCollection object in which rows are either a header row
 * or a detail row.  Rows are mixed within a collection, but in a pre-defined order.
 * Each row contains a field for every possible value from any row in the collection.
 * Empty values are represented by null values.  This allows the reported for row fields to be the
 * same.
 * The group does not define the type of each record.
 * Instead, a field is designated to indicate the type, allowing a single collection to contain multiple
 * series of related types.
 */
public class HeaderDetailCollection extends CollectionResult<HeaderDetailResult>
{
  /** Initializes the collection.
   * @param transferClass Name of the class to use to transfer the data over the database connection.
   * @param collectionData Raw data for individual data rows.
   * @param fieldSet Description of fields contained in the rows elements of the data.
   * @param collectionSize Number of items in the collection.
   */
    public HeaderDetailCollection(String transferClass,
	Map<String, Object> collectionData, ResultFieldSet fieldSet,
	int collectionSize)
    {
	// Header and detail rows share one field set and the same row class, HeaderDetailResult. A
	// designated field in each row tells header and detail apart, so rows are not distinguished by
	// class. Empty values in a row are null.
	super(transferClass, collectionData, fieldSet,
	    HeaderDetailResult.class, collectionSize);
    }
}
