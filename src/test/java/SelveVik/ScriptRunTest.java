package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A script file run by a request session with the default operations, as ScriptLoader runs one: tags and formatters. */
class ScriptRunTest {

	@TempDir
	Path dir;

	private String run(String script) throws Exception {
		Path file = dir.resolve("page.rsb");
		Files.writeString(file, script);
		ByteArrayOutputStream data = new ByteArrayOutputStream(), text = new ByteArrayOutputStream();
		ScriptContext context = new RequestSession("", "s1").execute(null, data, text, OperationClassResolver.getInstance(), 8);
		((ScriptCallContext) context).removeName(file.toString());
		return text.toString(StandardCharsets.UTF_8).replaceAll("\\s+", "");
	}

	@Test
	void tagsSetValuesBranchAndPrint() throws Exception {
		assertEquals("Hello,World!bignotHugeWEQD|caughtE1|after", run("<rsb:set attr=\"n\" value=\"7\"/><rsb:set attr=\"who\" value=\"World\"/>\n"
				+ "Hello, [who]!\n"
				+ "<rsb:if attr=\"n\" value=\"5\" operator=\"greaterthan\">big<rsb:else>small</rsb:else></rsb:if>\n"
				+ "<rsb:if attr=\"n\" value=\"50\" operator=\"greaterthan\">huge<rsb:else>notHuge</rsb:else></rsb:if>\n"
				+ "<rsb:select value=\"[who]\"><rsb:case value=\"Mars\">M</rsb:case><rsb:case value=\"World\">W</rsb:case></rsb:select>\n"
				+ "<rsb:equals attr=\"who\" value=\"World\">EQ</rsb:equals><rsb:equals attr=\"who\" value=\"Mars\">NE</rsb:equals>\n"
				+ "<rsb:select value=\"x\"><rsb:case value=\"Mars\">M</rsb:case><rsb:default>D</rsb:default></rsb:select>|"
				+ "<rsb:try><rsb:throw code=\"E1\" desc=\"boom\"/>notReached<rsb:catch code=\"E1\">caught [_code]</rsb:catch></rsb:try>|after"));
	}

	@Test
	void formattersTransformValuesInChains() throws Exception {
		assertEquals("WORLD|10|none|World", run("<rsb:set attr=\"who\" value=\"World\"/><rsb:set attr=\"n\" value=\"7\"/>"
				+ "[who | toupper]|[n | add(3)]|[missing | def('none')]|[who | tolower | replace('w','W')]"));
	}

	@Test
	void regexReplaceStartBeyondTheValueLeavesItUnchanged() throws Exception {
		assertEquals("World|W0rld", run("<rsb:set attr=\"who\" value=\"World\"/>[who | regexreplace('o','0','9')]|[who | regexreplace('o','0','-1')]"));
	}

	@Test
	void replaceWithHexSearchGivesTheSameResultWhenCalledAgain() throws Exception {
		ReplaceFunction f = new ReplaceFunction();
		String[] args = { "41", "b", "true" };
		assertEquals("bbC", f.evaluate("AAC", args));
		assertEquals("bbC", f.evaluate("AAC", args));
	}

	@Test
	void anOperationAppliedAgainKeepsTheParametersOfItsSource() throws Exception {
		Context context = new Context(new RequestSession("", "s1"), null, null, null, OperationClassResolver.getInstance(), 8);
		StringBuilder seen = new StringBuilder();
		context.loader = new PluginLoader() {
			@Override
			public Resolvable getOperation(String name, Context c) {
				return new Resolvable() {
					public String getName() { return name; }
					public void visit(ScriptContext data) throws CodedException2 { seen.append(data.getRoot().getValue("x#")).append('|'); }
				};
			}
		};
		RsbOperation op = new RsbOperation("echo?x=1");
		op.apply(context, false);
		op.apply(context, false);
		assertEquals("1|1|", seen.toString());
	}

	@Test
	void phoneOutputEndsWithTheItemPagesItsListLinksTo() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Context context = new Context(new RequestSession("", "s1"), null, out, null, OperationClassResolver.getInstance(), 8);
		Attribute item = new Attribute();
		item.setValue("rss:title", "First");
		PhoneRssRenderer renderer = new PhoneRssRenderer();
		renderer.visitNode(context);
		renderer.visit(context, item);
		renderer.end(context);
		String html = out.toString(StandardCharsets.UTF_8);
		assertTrue(html.contains("href=\"#item1\"") && html.contains("id=\"item1\"") && html.endsWith("</html>"), html);
	}
}
