/*
 * Checks the program's start-up state: SLSProperties writes SLS.properties with default values
 * when the file is missing and reads back what writeProperties saved, and the role dialog sets
 * StaticData.actor on each choice and closes on 決定.
 */
package lansalio.sls.framework.main;

import static lansalio.sls.framework.TestSupport.click;
import static lansalio.sls.framework.TestSupport.edt;
import static lansalio.sls.framework.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import lansalio.sls.framework.common.SLSProperties;

/** SLS.properties at the start, and the role dialog. */
class StartTest {

	@Test
	void aFirstRunMakesThePropertiesWithDefaultsAndTheNextRunReadsThemBack() throws Exception {
		File file = new File("SLS.properties");
		// The file is relative to the working directory; this assertion fails when that directory
		// is the project root, so a real SLS.properties there is not deleted.
		assertFalse(new File("pom.xml").exists(), "tests run outside the project's root");
		file.delete();
		SLSProperties properties = SLSProperties.getInstance();

		properties.loadProperties();
		Properties written = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			written.load(in);
		}
		for (String key : new String[] { "frameX", "frameY", "frameWidth", "frameHeight" }) {
			assertEquals("0", written.getProperty(key), key);
		}
		assertEquals("", written.getProperty("absolutePaths"));
		assertEquals("", written.getProperty("userName"));

		properties.frameX = 12;
		properties.frameHeight = 480;
		properties.userName = "hanako";
		properties.absolutePaths = "/src/a,/src/b.java,";
		properties.writeProperties();
		// Clearing the fields before loadProperties makes the assertions prove that the values
		// came from the file and not from memory.
		properties.frameX = 0;
		properties.frameHeight = 0;
		properties.userName = null;
		properties.absolutePaths = null;
		properties.loadProperties();
		assertEquals(12, properties.frameX);
		assertEquals(480, properties.frameHeight);
		assertEquals("hanako", properties.userName);
		// The saved string holds two paths and a trailing comma; the expected length of 2 means
		// the empty piece after the last comma is not counted.
		assertEquals(2, properties.getFileArray().length);
	}

	@Test
	void choosingARoleSetsTheActorAndEnablesTheButtonThatClosesTheDialog() throws Exception {
		DialogActorSetting dialog = edt(DialogActorSetting::new);
		SwingUtilities.invokeLater(() -> dialog.setVisible(true));
		waitFor("the role dialog", dialog::isShowing);
		assertFalse(edt(dialog.button::isEnabled));

		click(dialog, "クライアント役");
		assertEquals(StaticData.Actor.CLIANT, StaticData.actor);
		assertTrue(edt(dialog.button::isEnabled));
		click(dialog, "サーバ役");
		assertEquals(StaticData.Actor.SERVER, StaticData.actor);

		click(dialog, "決定");
		assertFalse(edt(dialog::isShowing));
	}
}
