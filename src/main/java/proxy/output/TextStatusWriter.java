package proxy.output;

import java.util.List;

/**
 * Plain text: the kind of each record on a line, then a line per value.
 */
public class TextStatusWriter extends StatusWriter
{
	protected void record(StringBuilder out, String kind, List<String[]> fields)
	{
		out.append(kind).append('\n');
		for (String[] f : fields)
			out.append("  ").append(f[0]).append(": ").append(f[1]).append('\n');
	}
}
