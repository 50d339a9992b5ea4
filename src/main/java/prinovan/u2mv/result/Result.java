package prinovan.u2mv.result;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Result is the top-most component of the Result class hierarchy.
 * Result is responsible for two things:
 *  <li>Implementation of formatted toString() method that displays all available data contained within result.</li>
 *  <li>Implementation of printResult() method that prints all available data contained within result to a PrintStream.</li>
 */
public abstract class Result
{
	/**
	 * Return the name of this object's class.
	 */
	public String className()
	{
		return this.getClass().getName();
	}

	/**
	 * Returns a String representation of this Result.<br>
	 * Format output for debugging display.
	 * @return The Result formatted on a single line.
	 */
	public String toString()
	{
		List<String> resultLines = formatResult();
		StringBuilder result = new StringBuilder();
		// lineState joins the first two lines with a space; resultState tracks being inside
		// braces, where entries after the first are separated by ", ". For example
		// "a","b","{","x","y","}","c" gives "a b {x, y}, c".
		int lineState = 0;
		int resultState = 0;
		for (String line: resultLines)
		{
			// Trimming drops the indentation, so a brace is recognised only when it stands alone
			// on its line.
			line = line.trim();

			if (line.equals("{"))
			{
				resultState = 1;
				result.append(" "+line);
				continue;
			}

			if (line.equals("}"))
			{
				resultState = 0;
				result.append(line);
				continue;
			}

			// lineState is never reset, so only the first two lines of the whole output get this
			// treatment.
			if (lineState == 0)
			{
				result.append(line);
				lineState++;
				continue;
			}

			if (lineState == 1)
			{
				result.append(" "+line);
				lineState++;
				continue;
			}

			if (resultState == 1)
			{
				resultState = 2;
				result.append(line);
				continue;
			}

			if (resultState == 2)
			{
				result.append(", "+line);
				continue;
			}

			result.append(", "+line);
		}
		return result.toString();
	}

	/**
	 * Prints result contents to System.out.
	 */
	public void printResult()
	{
		printResult(System.out);
	}

	/**
	 * Prints formatted result contents to PrintStream "out".
	 *
	 * @param out the PrintStream to which the result will be printed.
	 */
	public void printResult(PrintStream out)
	{
		List<String> lines = formatResult();
		out.println();
		for (String s: lines) out.println(s.toString());
		out.println();
	}

	/**
	 * Abstract method to store the result in a List of Strings.
	 *
	 * @param lines List for storing formatted lines of result.
	 * @param indent String containing spaces or tabs to indent lines of formatted result
	 */
	abstract void formatResult(ArrayList<String> lines, String indent);

	/**
	 * Display Result contents as a List of Strings.
	 */
	public List<String> formatResult()
	{
		ArrayList<String> lines = new ArrayList<String>();
		String indent = "";
		formatResult(lines, indent);
		return lines;
	}
}
