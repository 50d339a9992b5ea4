package prinovan.u2mv.result;

import java.util.HashMap;
import java.util.Map;

import prinovan.u2mv.ConnectionFault;
import prinovan.u2mv.ResultFieldSet;
import prinovan.util.Convert;
import prinovan.util.xml.Tag;

/**
 * A RowResult representing a "&lt;tag&gt;" element.
 * <p>
 * TagResult can be built from a {@link prinovan.util.xml.Tag} object,
 * whose data is stored under these keys:
 *
 * <ul>
 *   <li><b>&amp;attributes</b><br>the attributes
 *       of the tag element.</li>
 *   <li><b>&amp;value</b><br>the value of the &lt;tag&gt; element.</li>
 * </ul>
 */
public class TagResult extends RowResult
{
	/**
	 * Create a new TagResult.
	 *
	 * @param transferClass the transfer class as named by the server that generates the result set.
	 * @param hash the result Map.
	 * @param fields the field names associated with the results.
	 */
	public TagResult(String transferClass, Map<String,Object> hash, ResultFieldSet fields)
	{
		super(transferClass, hash, fields);
	}

	/**
	 * Create a new TagResult.
	 *
	 * @param transferClass the transfer class as named by the server that generates the result set.
	 * @param tag the Tag object.
	 * @param fields the field names associated with the results.
	 */
	public TagResult(String transferClass, Tag tag, ResultFieldSet fields)
	{
		// buildMap runs before the super constructor, so it must be static and cannot use instance
		// state.
		super(transferClass, buildMap(tag), fields);
	}

	private static Map<String,Object> buildMap(Tag tag)
	{
		// The Tag's value and attributes are stored under "&"-prefixed keys, the same keys the
		// accessors below read.
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("&value", tag.value());
		map.put("&attributes", tag.attributes());
		return map;
	}

	/**
	 * Returns true if the &value field is a Map.
	 */
	public boolean valueIsMap()
	{
		// "&value" may hold a Map or a scalar, so this decides whether getValueResult or getValue
		// applies.
		return isMap("&value");
	}

	/**
	 * Returns the &value field as a RowResult and assumes that
	 * valueIsMap() has also been called and the result was true.
	 */
	public RowResult getValueResult()
	{
		return getSubMap("&value");
	}

	/**
	 * Returns the value of the &value field as a String.
	 */
	public String getValue()
	{
		return getString("&value");
	}

	/**
	 * Get the attributes subfield of the TagResult as a RowResult.
	 */
	public RowResult getAttributesResult()
	{
		return getSubMap("&attributes");
	}

	/**
	 * Get the attributes subfield of the TagResult as a Map<String,String>.
	 * Will return null if there is no attributes result.
	 */
	public Map<String,String> getAttributes()
	{
		// Any exception, including one from Convert.toStringMap, becomes a ConnectionFault
		// carrying only its message; the original is not attached as the cause.
		try
		{
			RowResult result = getAttributesResult();
			if (result == null) return null;
			return Convert.toStringMap(result.resultData());
		}
		catch (Exception e) {throw  new ConnectionFault(e.getMessage());}
	}
}
