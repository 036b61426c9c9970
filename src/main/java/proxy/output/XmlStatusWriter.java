/*
 * Writes status records as one XML document: each record becomes an element named by its kind,
 * holding an escaped value element per field. Both the full output and an error are wrapped in the
 * XML header and the status root.
 */
package proxy.output;

import java.util.List;

/**
 * One XML document: a status element holding an element per record, with an element per
 * value.
 */
public class XmlStatusWriter extends StatusWriter
{
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<status>\n";
	private static final String TAIL = "</status>\n";

	protected void record(StringBuilder out, String kind, List<String[]> fields)
	{
		out.append("  <").append(kind).append(">\n");
		for (String[] f : fields)
			out.append("    <value name=\"").append(escape(f[0])).append("\">")
				.append(escape(f[1])).append("</value>\n");
		out.append("  </").append(kind).append(">\n");
	}

	private static String escape(String s)
	{
		// Ampersands are replaced first, so the entities made for the other characters are not
		// escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;");
	}

	public String getOutputAsString()
	{
		return HEAD + super.getOutputAsString() + TAIL;
	}

	public String error(Exception ex)
	{
		return HEAD + super.error(ex) + TAIL;
	}
}
