package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JTextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two jobs of the view and dialog classes: CREATE LOCAL VIEW through the driver (the view is saved
 * in the UserDefinedViews file and read back under the UserViews schema by a later connection), and
 * the connection dialog's settings table, headless: rows are added as the dialog's Basic tab adds
 * them (shown names indented or marked required, keyed by property name), a value typed into a row
 * reaches the dialog under the row's property, and the dialog writes it back to the row it finds by
 * that property. Line breaks show as \n in the table. The dialog's settings, read from the shipped
 * hierarchy resource, hold DataSource in the Basic table, and over the connection string the dialog
 * builds from them its Data Model lists the folder's table and its Query tab gives the rows.
 */
class SettingsAndViewsTest {

	@TempDir
	Path dir;

	@Test
	void localViewIsSavedAndQueriedUnderUserViews() throws Exception {
		DriverJobsTest.writePeople(dir);
		String url = "jdbc:xbase:DataSource=" + dir + ";UserDefinedViews=" + dir.resolve("views.json");
		try (Connection c = DriverManager.getConnection(url)) {
			assertFalse(c.createStatement().execute("CREATE LOCAL VIEW older AS SELECT NAME, AGE FROM people WHERE AGE > 30"));
		}
		assertTrue(Files.readString(dir.resolve("views.json")).contains("\"older\""));
		try (Connection c = DriverManager.getConnection(url);
				ResultSet rs = c.createStatement().executeQuery("SELECT NAME, AGE FROM UserViews.older")) {
			assertTrue(rs.next());
			assertEquals("Alice 34", rs.getString(1).trim() + " " + rs.getInt(2));
			assertFalse(rs.next());
		}
	}

	@Test
	void aFailedViewSaveLeavesTheViewsFileFreeForTheNextSave() throws Exception {
		DriverJobsTest.writePeople(dir);
		Path views = dir.resolve("sub").resolve("views.json");
		String url = "jdbc:xbase:DataSource=" + dir + ";UserDefinedViews=" + views;
		String create = "CREATE LOCAL VIEW older AS SELECT NAME, AGE FROM people WHERE AGE > 30";
		try (Connection c = DriverManager.getConnection(url)) {
			assertThrows(java.sql.SQLException.class, () -> c.createStatement().execute(create));
		}
		Files.createDirectories(views.getParent());
		// the save is tried again, from another thread, once the folder exists
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> {
			try (Connection c = DriverManager.getConnection(url)) {
				assertFalse(c.createStatement().execute(create));
			}
		});
		assertTrue(Files.readString(views).contains("\"older\""));
	}

	@Test
	void typedValueIsCommittedUnderItsPropertyAndShownInItsRow() {
		System.setProperty("java.awt.headless", "true");
		ParameterTreeModel model = new ParameterTreeModel();
		model.addEntry("Basic", "Data Source *", "DataSource", "string", "/data", null, false, false, false);
		model.addEntry("Basic", "  Other", "Other", "string", "", null, false, false, false);
		TreeGridTable table = new TreeGridTable();
		table.setRecordModel(model);
		table.initComponents();
		List<String> committed = new ArrayList<>();
		// What ConnectionDialog.setCellValue does with the edit: store it in the row of that property.
		table.setCellFilter((name, value) -> {
			committed.add(name + "=" + value);
			table.setRecord(model.indexOfName(name), value);
		});

		int row = 2; // row 0 is the group, 1 Data Source, 2 Other
		JTextField field = (JTextField) table.getCellEditor(row, 1).getTableCellEditorComponent(table, table.getValueAt(row, 1), true, row, 1);
		field.setText("row=1\\nrow=2");
		field.postActionEvent();

		assertEquals(List.of("Other=row=1\nrow=2"), committed);
		assertEquals(2, model.indexOfName("Other"));
		assertEquals("row=1\\nrow=2", table.getValueAt(row, 1));
		assertEquals("/data", table.getValueAt(1, 1));
	}

	@Test
	void shippedSettingsHoldDataSourceAndTheDialogQueriesTheFolder() throws Exception {
		System.setProperty("java.awt.headless", "true");
		DriverJobsTest.writePeople(dir);
		ConnectionDialog dialog = new ConnectionDialog("en"); // headless: no window, settings not read yet
		Method load = ConnectionDialog.class.getDeclaredMethod("loadHierarchyJson");
		load.setAccessible(true);
		load.invoke(dialog);
		dialog.loadBasicModel(null, null);
		assertNotNull(dialog.findBasicSetting("DataSource"));
		// What setCellValue does with a value typed into the Basic table's DataSource row.
		for (SettingEntry s : dialog.allSettings) {
			if ("DataSource".equals(s.propertyName))
				s.setValue(dir.toString());
		}

		// The Data Model tab and its Query tab, over the connection string the dialog builds.
		ItemGroup tables = new ItemGroup();
		dialog.loadTables(tables);
		assertNull(tables.getError());
		assertEquals(1, tables.getItems().size());
		QueryRequest query = new QueryRequest("SELECT NAME, AGE FROM people", 10);
		dialog.executeQuery(query);
		assertNull(query.getError());
		assertEquals(2, query.getRows().size());
	}
}
