/*
 * Tests for Transform: each one writes small xlsx workbooks into a temporary folder, runs
 * Transform.main on that folder, then reads the JSON files left there and checks their fields. The
 * order is always the same: sheet writes the input, main converts it, and json reads one result by
 * file name. The first sheet row gives the keys, and each later row is expected to become one file
 * named after its id cell.
 */
package fr.mellanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransformTest {

	/**
	 * Each test gets a fresh, empty root folder, so files from one test never reach another test's
	 * conversion.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Writes a one-sheet workbook; a Date cell gets a yyyy-mm-dd format, a null leaves the cell missing.
	private void sheet(String name, Object[]... rows) throws Exception {
		XSSFWorkbook workbook = new XSSFWorkbook();
		CellStyle dateStyle = workbook.createCellStyle();
		dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
		Sheet sheet = workbook.createSheet();
		for (int r = 0; r < rows.length; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				Object value = rows[r][c];
				if (value == null) {
					continue;
				}
				Cell cell = row.createCell(c);
				if (value instanceof Date) {
					cell.setCellValue((Date) value);
					cell.setCellStyle(dateStyle);
				} else if (value instanceof Double) {
					cell.setCellValue((Double) value);
				} else if (value instanceof Boolean) {
					cell.setCellValue((Boolean) value);
				} else {
					// Any other non-null value is cast to String, so numbers must be passed as
					// Double; an Integer would throw ClassCastException here.
					cell.setCellValue((String) value);
				}
			}
		}
		try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), name))) {
			workbook.write(out);
		}
	}

	private JSONObject json(String name) throws Exception {
		// The name is given without its extension, so json("bob") opens bob.json in the root
		// folder.
		return new JSONObject(new String(Files.readAllBytes(new File(tmp.getRoot(), name + ".json").toPath())));
	}

	@Test
	public void eachRowBecomesAJsonFileKeyedByTheHeader() throws Exception {
		sheet("people.xlsx",
				new Object[] { "name", "id", "values", "count", "ratio" },
				new Object[] { " Ann ", " ann ", "[1,2.5]", 42.0, 4.5 },
				new Object[] { null, "bob", null, 7.0, 0.25 },
				new Object[] { "Cy", 3.0, "[3]", true, 0.5 });
		// The expectations below show the rules: the id " ann " gives the file ann.json, yet its
		// field keeps the spaces; "[1,2.5]" becomes a JSON array; 42.0 comes back as "42" and 4.5
		// as "4.5"; and the numeric id 3.0 names the file 3.json.
		Transform.main(new String[] { tmp.getRoot().getPath() });
		JSONObject ann = json("ann");
		assertEquals(" Ann ", ann.getString("name"));
		assertEquals(" ann ", ann.getString("id"));
		assertEquals(1.0, ann.getJSONArray("values").getDouble(0), 0);
		assertEquals(2.5, ann.getJSONArray("values").getDouble(1), 0);
		assertEquals("42", ann.getString("count"));
		assertEquals("4.5", ann.getString("ratio"));
		assertEquals("7", json("bob").getString("count"));
		assertEquals("0.25", json("bob").getString("ratio"));
		assertEquals("0.5", json("3").getString("ratio"));
	}

	@Test
	public void aDateCellIsWrittenAsTheDateNotItsSerialNumber() throws Exception {
		// GregorianCalendar months count from zero, so 2 is the third month.
		Date date = new GregorianCalendar(2024, 2, 15).getTime();
		sheet("dates.xlsx", new Object[] { "name", "id", "born" }, new Object[] { "Ann", "ann", date });
		Transform.main(new String[] { tmp.getRoot().getPath() });
		// The stored cell holds a serial number, so matching Date.toString() shows the
		// date-formatted cell was read back as a Date.
		assertEquals(date.toString(), json("ann").getString("born"));
	}

	@Test
	public void aNameLeadingOutOfTheFolderIsSkipped() throws Exception {
		sheet("people.xlsx",
				new Object[] { "name", "id" },
				new Object[] { "Eve", "../x" },
				new Object[] { "Bob", "bob" });
		Transform.main(new String[] { tmp.getRoot().getPath() });
		// "../x" would point at the root's parent; no file may appear there, and the next row must
		// still be converted.
		assertFalse(new File(tmp.getRoot().getParentFile(), "x.json").exists());
		assertEquals("Bob", json("bob").getString("name"));
	}

	@Test
	public void aBrokenFileIsReportedAndTheOthersAreConverted() throws Exception {
		sheet("people.xlsx", new Object[] { "name", "id" }, new Object[] { "Bob", "bob" });
		// These bytes are not a valid workbook, so reading this file fails while people.xlsx stays
		// readable.
		Files.write(new File(tmp.getRoot(), "broken.xlsx").toPath(), "not a workbook".getBytes());
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(output));
		try {
			Transform.main(new String[] { tmp.getRoot().getPath() });
		} finally {
			// Restoring in finally keeps System.out redirected for no later test, even if main
			// throws.
			System.setOut(console);
		}
		assertTrue(output.toString().contains("exception occurred"));
		assertEquals("Bob", json("bob").getString("name"));
	}
}
