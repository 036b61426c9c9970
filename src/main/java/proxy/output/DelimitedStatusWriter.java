package proxy.output;

import java.util.List;

/**
 * A line per record: its kind and its values joined by the delimiter.
 */
public class DelimitedStatusWriter extends StatusWriter
{
	private final String m_delimiter;

	public DelimitedStatusWriter(String delimiter)
	{
		m_delimiter = delimiter;
	}

	protected void record(StringBuilder out, String kind, List<String[]> fields)
	{
		out.append(kind);
		for (String[] f : fields)
			out.append(m_delimiter).append(f[1]);
		out.append('\n');
	}
}
