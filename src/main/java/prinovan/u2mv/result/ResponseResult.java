package prinovan.u2mv.result;

import java.util.Map;

import prinovan.u2mv.ResultFieldSet;

/**
 * A RowResult for transfers that are responses.
 */
public class ResponseResult extends RowResult
{
	/**
	 * Create a new ResponseResult.
	 *
	 * @param transferClass the transfer class as named by the server that generates the result set.
	 * @param hash the Map containing the result set.
	 * @param fields the field names associated with the Map.
	 */
	public ResponseResult(String transferClass, Map<String,Object> hash, ResultFieldSet fields)
	{
		super(transferClass, hash, fields);
	}

	/**
	 * Create a new ResponseResult with a field set generated from the Map.
	 *
	 * @param transferClass the transfer class as named by the server that generates the result set.
	 * @param hash the Map containing the result set.
	 */
	public ResponseResult(String transferClass, Map<String,Object> hash)
	{
		// Without an explicit field set, one is generated from the map, so field names follow the
		// data rather than a declared layout.
		this(transferClass, hash, ResultFieldSet.generateFieldSet(hash));
	}
}
