package prinovan.u2mv.result;

import java.util.ArrayList;

/**
 * A result that carries only a code and a message, such as an OK or an EOF packet. Either may be
 * null: an empty packet field is left out of the parsed map.
 */
public abstract class BasicResult extends Result
{
	private final String code;
	private final String message;

	BasicResult(String code, String message)
	{
		this.code = code;
		this.message = message;
	}

	public String code() {return code;}
	public String message() {return message;}

	@Override
	void formatResult(ArrayList<String> lines, String indent)
	{
		lines.add(indent + getClass().getName() + ':');
		lines.add(indent + "code = " + code);
		lines.add(indent + "message = " + message);
	}
}
