/*
 * Records the resource name and size of a binary transfer; formatResult writes only the class name
 * and the transfer class, not the name or size.
 */
package prinovan.u2mv.result;

import java.util.ArrayList;

public class BinaryResult extends TransferResult {
	final String resourceName;
	final int size;
	
	public BinaryResult(String transferClass, String resourceName, int size) {
		super(transferClass);
		this.resourceName = resourceName;
		this.size = size;
	}
	
	public String resourceName() {return resourceName;}
	public int size() {return size;}

	@Override
	void formatResult(ArrayList<String> lines, String indent) {
		lines.add(indent + getClass().getName() + ':');
		lines.add(indent + "transferClass = " + transferClass);
	}
}
