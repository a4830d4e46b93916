// Stand-in for jtpl (net.sf.jtpl), written from this app's use of it.
package net.sf.jtpl;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text template with blocks marked <code>&lt;!-- BEGIN: name --&gt;</code> ...
 * <code>&lt;!-- END: name --&gt;</code> and variables written <code>{name}</code>.
 */
public class Template {

	private static final Pattern VARIABLE = Pattern.compile("\\{([\\w.]+)\\}");

	private final String template;
	private final Map<String, String> vars = new HashMap<String, String>();
	private final StringBuilder out = new StringBuilder();

	/**
	 * @param template
	 * 		the template text
	 */
	public Template(String template) {
		this.template = template;
	}

	/**
	 * Sets the value that replaces {varName} in blocks parsed from now on.
	 */
	public void assign(String varName, String varData) {
		vars.put(varName, varData);
	}

	/**
	 * Appends the block's text to the output, with every variable replaced by its assigned value
	 * (unassigned ones by nothing).
	 * 
	 * @throws IllegalArgumentException
	 * 		if the template has no such block
	 */
	public void parse(String blockName) throws IllegalArgumentException {
		String name = Pattern.quote(blockName);
		Matcher block = Pattern.compile("<!--\\s*BEGIN:\\s*" + name + "\\s*-->(.*?)<!--\\s*END:\\s*"
				+ name + "\\s*-->", Pattern.DOTALL).matcher(template);
		if (!block.find()) {
			throw new IllegalArgumentException("Block not found: " + blockName);
		}
		Matcher var = VARIABLE.matcher(block.group(1));
		StringBuffer text = new StringBuffer();
		while (var.find()) {
			String value = vars.get(var.group(1));
			var.appendReplacement(text, Matcher.quoteReplacement(value == null ? "" : value));
		}
		var.appendTail(text);
		out.append(text);
	}

	/**
	 * @return the text of all parsed blocks
	 */
	public String out() {
		return out.toString();
	}
}
