/*
 * Records the set name and item count of a binary-set transfer; formatResult adds two indented
 * lines holding the class name and the transfer class.
 */
package prinovan.u2mv.result;

import java.util.ArrayList;

public class BinarySetResult extends TransferResult {
	final String setName;
	final int itemCount;
	
	public BinarySetResult(String transferClass, String setName, int itemCount) { 
		super(transferClass);
		this.setName = setName;
		this.itemCount = itemCount;
	}
	
	public String setName() {return setName;}
	public int itemCount() {return itemCount;}
	
	@Override
	void formatResult(ArrayList<String> lines, String indent) {
		lines.add(indent + getClass().getName() + ':');
		lines.add(indent + "transferClass = " + transferClass);
	}
}
