package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A script file run by a request session: its tags set values, branch and print. */
class ScriptRunTest {

	@TempDir
	Path dir;

	private String run(String script) throws Exception {
		Path file = dir.resolve("page.rsb");
		Files.writeString(file, script);
		ByteArrayOutputStream data = new ByteArrayOutputStream(), text = new ByteArrayOutputStream();
		ScriptContext context = new RequestSession("", "s1").execute(null, data, text, null, 8);
		((ScriptCallContext) context).removeName(file.toString());
		return text.toString(StandardCharsets.UTF_8).replaceAll("\\s+", "");
	}

	@Test
	void tagsSetValuesBranchAndPrint() throws Exception {
		assertEquals("Hello,World!bignotHugeWEQ", run("<rsb:set attr=\"n\" value=\"7\"/><rsb:set attr=\"who\" value=\"World\"/>\n"
				+ "Hello, [who]!\n"
				+ "<rsb:if attr=\"n\" value=\"5\" operator=\"greaterthan\">big<rsb:else>small</rsb:else></rsb:if>\n"
				+ "<rsb:if attr=\"n\" value=\"50\" operator=\"greaterthan\">huge<rsb:else>notHuge</rsb:else></rsb:if>\n"
				+ "<rsb:select value=\"[who]\"><rsb:case value=\"Mars\">M</rsb:case><rsb:case value=\"World\">W</rsb:case></rsb:select>\n"
				+ "<rsb:equals attr=\"who\" value=\"World\">EQ</rsb:equals><rsb:equals attr=\"who\" value=\"Mars\">NE</rsb:equals>"));
	}
}
