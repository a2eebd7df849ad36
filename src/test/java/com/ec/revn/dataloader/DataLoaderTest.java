/*
 * Drives the data loader end to end: each test writes a parameter XML of load elements into a
 * temporary folder, runs it through DataLoader.main with a paramfile argument or through the
 * DataloaderJob action on the HostTestSupport host, then checks the produced XML, fixed position
 * file, table rows or recorded procedure calls. The helpers input, csvSource, csvToTable and param
 * build the input folder and the XML fragments that the tests join into loads. Tests that read or
 * write tables call HostTestSupport.start first; the others need only the file system.
 */
package com.ec.revn.dataloader;

import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.revn.HostTestSupport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DataLoaderTest {

	/**
	 * JUnit creates a fresh folder before each test and deletes it after, so input folders,
	 * param.xml and outputs of one test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void programLoadsCsvIntoXmlAndMovesTheFileToDone() throws Exception {
		// The helper returns the folder, not the file, so the loader's fileMask picks the file out
		// of it; later asserts build paths from this folder.
		File in = input("orders1.csv", "ORDER_NO,ITEM,QTY\n1001,Widget,3\n1002,Gadget,1\n");
		File out = new File(tmp.getRoot(), "orders.xml");
		// With ignoreFirstRow the header line is skipped, and the three columnMap ids become the
		// attribute names of each row element read below.
		File param = param("<load><id>orders</id>" + csvSource(in, "<ignoreFirstRow>true</ignoreFirstRow><record><delimiter>,</delimiter><columnMap>"
				+ "<column><id>ORDER_NO</id></column><column><id>ITEM</id></column><column><id>QTY</id></column></columnMap></record>")
				+ "<target><targetType>FILE</targetType><fileType>XML</fileType><dataFilename>" + out + "</dataFilename></target></load>");

		DataLoader.main(new String[] {"paramfile=" + param});

		// JDOM returns a raw List, so each row needs a cast to Element.
		List rows = new SAXBuilder().build(out).getRootElement().getChildren("row");
		assertEquals(2, rows.size());
		Element second = (Element) rows.get(1);
		assertEquals("1002 Gadget 1", second.getAttributeValue("ORDER_NO") + " " + second.getAttributeValue("ITEM") + " "
				+ second.getAttributeValue("QTY"));
		// The source file must leave the input folder and appear once in its done subfolder, under
		// its own name plus a dot and a suffix that the test does not check.
		assertFalse(new File(in, "orders1.csv").exists());
		String[] done = new File(in, "done").list();
		assertEquals(1, done.length);
		assertTrue(done[0].startsWith("orders1.csv."));
	}

	@Test
	public void columnLocationRearrangesEachRowOfALoad() throws Exception {
		// The header H1,H2 is skipped by ignoreFirstRow, so only the row A,B,C,D passes through
		// the transform.
		File in = input("prices1.csv", "H1,H2\nA,B,C,D\n");
		File out = new File(tmp.getRoot(), "prices.xml");
		// The expected [B, X, A, C, Y] matches applying the steps in the order written with
		// 1-based numbers: remove 4 gives A,B,C; swap 1 and 3 gives C,B,A; move 1 to 3 gives
		// B,A,C; add Y at 4 gives B,A,C,Y; add X at 2 gives B,X,A,C,Y.
		File param = param("<load><id>prices</id><transforms><transform><id>ColumnLocation</id>"
				+ "<removeColumnByNumber>4</removeColumnByNumber>"
				+ "<swapColumns><sourceColumnNumber>1</sourceColumnNumber><targetColumnNumber>3</targetColumnNumber></swapColumns>"
				+ "<moveColumn><sourceColumnNumber>1</sourceColumnNumber><targetColumnNumber>3</targetColumnNumber></moveColumn>"
				+ "<addColumn><value>Y</value><columnNumber>4</columnNumber></addColumn>"
				+ "<addColumn><value>X</value><columnNumber>2</columnNumber></addColumn>"
				+ "</transform></transforms>" + csvSource(in, "<ignoreFirstRow>true</ignoreFirstRow><record><delimiter>,</delimiter></record>")
				+ "<target><targetType>FILE</targetType><fileType>XML</fileType><dataFileType><xmlFormat>element</xmlFormat></dataFileType>"
				+ "<dataFilename>" + out + "</dataFilename></target></load>");

		DataLoader.main(new String[] {"paramfile=" + param});

		Element row = new SAXBuilder().build(out).getRootElement().getChild("row");
		List values = new ArrayList();
		for (Iterator i = row.getChildren().iterator(); i.hasNext();) {
			values.add(((Element) i.next()).getText());
		}
		assertEquals("[B, X, A, C, Y]", values.toString());
	}

	@Test
	public void dataloaderJobLoadsCsvRowsIntoATable() throws Exception {
		HostTestSupport.start();
		// No header line here; each row has four fields, matching the columnCount of 4 that
		// csvToTable sets.
		File in = input("orders1.csv", "1001,Widget,3,12.50\n1002,Gadget,1,99.00\n");

		UserEventResponse response = runJob(csvToTable(in), "orders-to-table");

		assertEquals(0, response.getStatusCode());
		// rows joins the selected values of each row with ", ", so each string stands for one
		// inserted row.
		assertEquals(Arrays.asList("1001, Widget, 3, 12.50", "1002, Gadget, 1, 99.00"),
				HostTestSupport.rows("SELECT ORDER_NO, ITEM, QTY, AMOUNT FROM DL_EXAMPLE_ORDER ORDER BY ORDER_NO"));
		assertEquals(1, new File(in, "done").list().length);
	}

	@Test
	public void dataloaderJobWritesAQueryIntoAFixedPositionFile() throws Exception {
		HostTestSupport.start();
		// The rows are inserted out of order so that the query's ORDER BY, not the insert order,
		// decides that Widget is written before Gadget.
		HostTestSupport.sql("INSERT INTO DL_EXAMPLE_ORDER (ORDER_NO, ITEM, QTY) VALUES (2, 'Gadget', 10)",
				"INSERT INTO DL_EXAMPLE_ORDER (ORDER_NO, ITEM, QTY) VALUES (1, 'Widget', 3)");
		File out = tmp.newFolder("out");

		// The dataLine is a template of 7 blanks, a bar and 3 blanks; ITEM goes over columns 1 to
		// 7 and QTY over 9 to 11, so Widget padded to 7 gives "Widget |3  ", and the headerLine
		// comes first.
		UserEventResponse response = runJob("<load><id>table-to-file</id><source><sourceType>SQL</sourceType><record>"
				+ "<sql>SELECT ITEM, QTY FROM DL_EXAMPLE_ORDER ORDER BY ORDER_NO</sql></record></source>"
				+ "<target><targetType>FILE</targetType><fileType>FIXEDPOSITIONFILE</fileType><record>"
				+ "<headerLine>ITEM    QTY</headerLine><dataLine>       |   </dataLine><columnMap>"
				+ "<column><id>ITEM</id><start>1</start><length>7</length></column>"
				+ "<column><id>QTY</id><start>9</start><length>3</length></column>"
				+ "</columnMap><pathName>" + out + "</pathName><fileName>orders</fileName></record></target></load>", "table-to-file");

		assertEquals(0, response.getStatusCode());
		assertEquals(Arrays.asList("ITEM    QTY", "Widget |3  ", "Gadget |10 "), FileUtils.readLines(new File(out, "orders"), "UTF-8"));
	}

	@Test
	public void dataloaderJobWritesAQueryThroughColumnLocationIntoAFixedPositionFile() throws Exception {
		HostTestSupport.start();
		HostTestSupport.sql("INSERT INTO DL_EXAMPLE_ORDER (ORDER_NO, ITEM, QTY) VALUES (1, 'Widget', 3)");
		File out = tmp.newFolder("out");

		// Removing column 2 drops QTY from every row, so its place in the template stays blank and
		// the line ends in three spaces.
		UserEventResponse response = runJob("<load><id>q</id><transforms><transform><id>ColumnLocation</id>"
				+ "<removeColumnByNumber>2</removeColumnByNumber></transform></transforms><source><sourceType>SQL</sourceType>"
				+ "<record><sql>SELECT ITEM, QTY FROM DL_EXAMPLE_ORDER</sql></record></source><target><targetType>FILE</targetType>"
				+ "<fileType>FIXEDPOSITIONFILE</fileType><record><dataLine>       |   </dataLine><columnMap>"
				+ "<column><id>ITEM</id><start>1</start><length>7</length></column>"
				+ "<column><id>QTY</id><start>9</start><length>3</length></column>"
				+ "</columnMap><pathName>" + out + "</pathName><fileName>orders</fileName></record></target></load>", "q");

		assertEquals(0, response.getStatusCode());
		assertEquals(Arrays.asList("Widget |   "), FileUtils.readLines(new File(out, "orders"), "UTF-8"));
	}

	/** Renames every column to NEW_ plus its name. */
	public static class RenameColumns implements IDataTransform {
		/**
		 * Options are ignored; the class needs no settings.
		 */
		public void setTransformOptions(Element transformOptions) {
		}

		/**
		 * Row values pass through unchanged; only the column names are altered.
		 */
		public ArrayList onNextRowRead(ArrayList columns) {
			return columns;
		}

		/**
		 * Changes the list in place and returns it, so ITEM becomes NEW_ITEM, the id that the
		 * target columnMap of the next test looks up.
		 */
		public ArrayList onGetColumnNames(ArrayList columnNames) {
			for (int i = 0; i < columnNames.size(); i++) {
				columnNames.set(i, "NEW_" + columnNames.get(i));
			}
			return columnNames;
		}
	}

	@Test
	public void dataloaderJobGivesEverySqlRecordTypeTheTransformedColumnNames() throws Exception {
		HostTestSupport.start();
		HostTestSupport.sql("INSERT INTO DL_EXAMPLE_ORDER (ORDER_NO, ITEM, QTY) VALUES (1, 'Widget', 3)");
		File out = tmp.newFolder("out");
		// The fragment closes the source record opened before it, so one string serves both record
		// types A and B; target below does the same.
		String sql = "<sql>SELECT ITEM FROM DL_EXAMPLE_ORDER</sql></record>";
		String target = "<dataLine>      </dataLine><columnMap><column><id>NEW_ITEM</id><start>1</start><length>6</length></column>"
				+ "</columnMap><pathName>" + out + "</pathName><fileName>orders</fileName></record>";

		// The transform id is a full class name here rather than a built-in name like
		// ColumnLocation; two output lines of Widget show that both record types found NEW_ITEM.
		UserEventResponse response = runJob("<load><id>q</id><transforms><transform><id>" + RenameColumns.class.getName()
				+ "</id></transform></transforms><source><sourceType>SQL</sourceType><record><recordType>A</recordType>" + sql
				+ "<record><recordType>B</recordType>" + sql + "</source><target><targetType>FILE</targetType>"
				+ "<fileType>FIXEDPOSITIONFILE</fileType><record><recordType>A</recordType>" + target
				+ "<record><recordType>B</recordType>" + target + "</target></load>", "q");

		assertEquals(0, response.getStatusCode());
		assertEquals(Arrays.asList("Widget", "Widget"), FileUtils.readLines(new File(out, "orders"), "UTF-8"));
	}

	/**
	 * The timeout fails the test if the run hangs past 20 seconds on the loads whose query names a
	 * table that does not exist.
	 */
	@Test(timeout = 20000)
	public void dataloaderJobWritesAQueryIntoAnXmlFileAndEndsAFailingQuery() throws Exception {
		HostTestSupport.start();
		HostTestSupport.sql("INSERT INTO DL_EXAMPLE_ORDER (ORDER_NO, ITEM) VALUES (1, 'Widget')");
		File out = new File(tmp.getRoot(), "orders.xml");

		UserEventResponse response = runJob("<load><id>good</id><source><sourceType>SQL</sourceType><record>"
				+ "<sql>SELECT ORDER_NO, ITEM FROM DL_EXAMPLE_ORDER</sql></record></source><target><targetType>FILE</targetType>"
				+ "<fileType>XML</fileType><dataFilename>" + out + "</dataFilename></target></load><load><id>bad</id>"
				+ "<source><sourceType>SQL</sourceType><record><sql>SELECT X FROM NO_SUCH_TABLE</sql></record></source><target>"
				+ "<targetType>FILE</targetType><fileType>XML</fileType><dataFilename>" + out + ".bad</dataFilename></target></load>"
				+ "<load><id>bad fixed</id><source><sourceType>SQL</sourceType><record><sql>SELECT X FROM NO_SUCH_TABLE</sql>"
				+ "</record></source><target><targetType>FILE</targetType><fileType>FIXEDPOSITIONFILE</fileType><record>"
				+ "<dataLine> </dataLine><columnMap><column><id>X</id><start>1</start><length>1</length></column></columnMap>"
				+ "<pathName>" + tmp.getRoot() + "</pathName><fileName>bad</fileName></record></target></load>", "");

		// The status stays 0 and the first load's XML is written even though both later loads
		// query a table that does not exist.
		assertEquals(0, response.getStatusCode());
		Element row = new SAXBuilder().build(out).getRootElement().getChild("row");
		assertEquals("1 Widget", row.getAttributeValue("ORDER_NO") + " " + row.getAttributeValue("ITEM"));
	}

	@Test
	public void fixedPositionRecordTypesGoByKeyStringWithTheirTailorLines() throws Exception {
		File in = tmp.newFolder("in");
		// The first character of each line picks its record type: H for the year line, D for the
		// item lines.
		FileUtils.writeStringToFile(new File(in, "stock1.txt"), "H2024\nDW100 00003\nDG200 00001\n", "UTF-8");
		File out = tmp.newFolder("out");
		String target = "<pathName>" + out + "</pathName><fileName>stock</fileName></record>";
		// The key is at position 0 while column starts count from 1: from "DW100 00003", ITEM
		// start 2 length 5 gives "W100 " and QTY start 7 gives "00003"; from "H2024", YEAR gives
		// "2024". The mask st*1.txt matches stock1.txt.
		File param = param("<load><id>stock</id><source><sourceType>FILE</sourceType><fileType>FIXEDPOSITION</fileType>"
				+ "<sourceFile><pathName>" + in + "</pathName><fileMask>st*1.txt</fileMask></sourceFile>"
				+ "<record><recordType>H</recordType><keyPosition>0</keyPosition><keyString>H</keyString><columnMap>"
				+ "<column><id>YEAR</id><start>2</start><length>4</length></column></columnMap></record>"
				+ "<record><recordType>D</recordType><keyPosition>0</keyPosition><keyString>D</keyString><columnMap>"
				+ "<column><id>ITEM</id><start>2</start><length>5</length></column>"
				+ "<column><id>QTY</id><start>7</start><length>5</length></column></columnMap></record></source>"
				+ "<target><targetType>FILE</targetType><fileType>FIXEDPOSITIONFILE</fileType>"
				+ "<record><recordType>H</recordType><dataLine>YEAR     </dataLine><tailorLine>END H</tailorLine><columnMap>"
				+ "<column><id>YEAR</id><start>6</start><length>4</length></column></columnMap>" + target
				+ "<record><recordType>D</recordType><dataLine>     |    </dataLine><tailorLine>END D</tailorLine><columnMap>"
				+ "<column><id>QTY</id><start>1</start><length>5</length></column>"
				+ "<column><id>ITEM</id><start>7</start><length>4</length></column></columnMap>" + target + "</target></load>");

		DataLoader.main(new String[] {"paramfile=" + param});

		// On the D template, QTY fills columns 1 to 5 and ITEM columns 7 to 10, so "W100 " is cut
		// to "W100"; each type's tailorLine follows that type's lines.
		assertEquals(Arrays.asList("YEAR 2024", "END H", "00003|W100", "00001|G200", "END D"),
				FileUtils.readLines(new File(out, "stock"), "UTF-8"));
	}

	@Test
	public void malformedRowGoesToTheBadFileAndTheOthersLoad() throws Exception {
		HostTestSupport.start();
		// The second line has two fields against a columnCount of 4.
		File in = input("orders1.csv", "1001,Widget,3,12.50\n1002,Gadget\n1003,Sprocket,12,4.75\n");

		UserEventResponse response = runJob(csvToTable(in), "orders-to-table");

		assertEquals(0, response.getStatusCode());
		assertEquals(Arrays.asList("1001", "1003"), HostTestSupport.rows("SELECT ORDER_NO FROM DL_EXAMPLE_ORDER ORDER BY ORDER_NO"));
		// The bad row is written as read into a .bad file beside the source, and the reason into a
		// .err file, while rows 1001 and 1003 still reach the table.
		assertEquals(Arrays.asList("1002,Gadget"), FileUtils.readLines(new File(in, "orders1.csv.bad"), "UTF-8"));
		assertTrue(FileUtils.readFileToString(new File(in, "orders1.csv.err"), "UTF-8")
				.contains("There are 2 arguments on the line, there should be 4"));
	}

	@Test
	public void loadDataRejectsAnUnknownLoadIdAndALoadWithoutTarget() throws Exception {
		File in = input("orders1.csv", "1001,Widget\n");
		File param = param("<load><id>orders</id><description>no target</description>"
				+ csvSource(in, "<record><delimiter>,</delimiter></record>") + "</load>");

		try {
			// A loader built with null runs loadData directly; the id "other" is not among the
			// load ids in the file.
			new DataLoader(null).loadData(param.getPath(), "other");
			fail("unknown load id accepted");
		} catch (Exception ex) {
			assertEquals("Load other not defined in " + param.getPath(), ex.getMessage());
		}
		try {
			new DataLoader(null).loadData(param.getPath(), "orders");
			fail("load without target accepted");
		} catch (Exception ex) {
			// The message carries the load id and, after a dash, its description.
			assertEquals("No Target node found for load id: orders - no target", ex.getMessage());
		}
		// Neither rejected load got to move the source file.
		assertTrue(new File(in, "orders1.csv").exists());
	}

	@Test
	public void xmlRowOfFewerColumnsKeepsNoColumnOfTheRowBefore() throws Exception {
		File in = input("orders1.csv", "1001,Widget,3\n1002,Gadget\n");
		File out = new File(tmp.getRoot(), "orders.xml");
		File param = param("<load><id>orders</id>" + csvSource(in, "<record><delimiter>,</delimiter></record>")
				+ "<target><targetType>FILE</targetType><fileType>XML</fileType><dataFilename>" + out + "</dataFilename></target></load>");

		DataLoader.main(new String[] {"paramfile=" + param});

		Element second = (Element) new SAXBuilder().build(out).getRootElement().getChildren("row").get(1);
		// Without a columnMap, the two-field second row must have two attributes, not three
		// carried over from the first row.
		assertEquals(2, second.getAttributes().size());
	}

	@Test
	public void csvRecordTypeGoesByItsKeyValue() throws Exception {
		File in = input("stock1.csv", "H,2024\nD,W100,3\nD,G200,1\n");
		File out = new File(tmp.getRoot(), "stock.xml");
		// Only the D record type is defined, keyed on field 0, so the H line yields no row.
		File param = param("<load><id>stock</id>" + csvSource(in, "<record><recordType>D</recordType><keyColumn>0</keyColumn>"
				+ "<keyValue>D</keyValue><delimiter>,</delimiter></record>")
				+ "<target><targetType>FILE</targetType><fileType>XML</fileType><dataFilename>" + out + "</dataFilename></target></load>");

		DataLoader.main(new String[] {"paramfile=" + param});

		List rows = new SAXBuilder().build(out).getRootElement().getChildren("row");
		assertEquals(2, rows.size());
		// Default attribute names count from 1, so column2 holds the second field G200 of the last
		// D line.
		assertEquals("G200", ((Element) rows.get(1)).getAttributeValue("column2"));
	}

	@Test
	public void csvRowOfALaterRecordTypeWithAnotherColumnCountIsLoaded() throws Exception {
		File in = input("stock1.csv", "H,2024\nD,W100,3\n");
		File out = new File(tmp.getRoot(), "stock.xml");
		// The H and D record types declare different column counts; each row is checked against
		// the count of its own type.
		File param = param("<load><id>stock</id>" + csvSource(in, "<record><recordType>H</recordType><columnCount>2</columnCount>"
				+ "<keyColumn>0</keyColumn><keyValue>H</keyValue><delimiter>,</delimiter></record><record><recordType>D</recordType>"
				+ "<columnCount>3</columnCount><keyColumn>0</keyColumn><keyValue>D</keyValue><delimiter>,</delimiter></record>")
				+ "<target><targetType>FILE</targetType><fileType>XML</fileType><dataFilename>" + out + "</dataFilename></target></load>");

		DataLoader.main(new String[] {"paramfile=" + param});

		List rows = new SAXBuilder().build(out).getRootElement().getChildren("row");
		assertEquals(2, rows.size());
		assertEquals("W100", ((Element) rows.get(1)).getAttributeValue("column2"));
	}

	@Test
	public void fileMaskOfAStarTakesEveryFileAndAMaskOfMoreSegmentsRefusesAShorterName() {
		// A lone star accepts any name; "*.csv" refuses "orders1", whose name has no part to match
		// ".csv".
		assertTrue(new NameFilter("*").accept(new File("orders1.csv")));
		assertFalse(new NameFilter("*.csv").accept(new File("orders1")));
	}

	@Test
	public void fixedPositionRecordWithoutDataLineIsWrittenOverBlanksOfItsLength() throws Exception {
		// SPROCKET9 and 1234 are longer than their target fields.
		File in = input("stock1.csv", "W100,3\nSPROCKET9,1234\n");
		File out = tmp.newFolder("out");
		File param = param("<load><id>stock</id>" + csvSource(in, "<record><delimiter>,</delimiter><columnMap>"
				+ "<column><id>ITEM</id></column><column><id>QTY</id></column></columnMap></record>")
				+ "<target><targetType>FILE</targetType><fileType>FIXEDPOSITIONFILE</fileType><record><recordLength>10</recordLength>"
				+ "<columnMap><column><id>ITEM</id><start>1</start><length>6</length></column>"
				+ "<column><id>QTY</id><start>8</start><length>3</length></column></columnMap>"
				+ "<pathName>" + out + "</pathName><fileName>stock</fileName></record></target></load>");

		// With no dataLine, each line starts as 10 blanks from recordLength: "W100" fills 1 to 6,
		// "3" starts at 8, and the long values are cut to "SPROCK" and "123".
		DataLoader.main(new String[] {"paramfile=" + param});

		assertEquals(Arrays.asList("W100   3  ", "SPROCK 123"), FileUtils.readLines(new File(out, "stock"), "UTF-8"));
	}

	@Test
	public void loadedSequenceFileAdvancesTheSequence() throws Exception {
		HostTestSupport.start();
		// This row makes seqCurVal answer 6 for the test; the file name carries the number 007 in
		// place of the mask's ###.
		HostTestSupport.sql("INSERT INTO EC_CALL_RESULT (NAME, VALUE) VALUES ('EcDp_Seq.seqCurVal', '6')");
		File in = input("orders007.csv", "1001,Widget,3,12.50\n");

		UserEventResponse response = runJob("<load><id>orders</id><source><sourceType>FILE</sourceType><fileType>CSV</fileType>"
				+ "<sourceFile><pathName>" + in + "</pathName><fileMask>orders###.csv</fileMask><sequenceNo>ORDERS</sequenceNo>"
				+ "</sourceFile><record><delimiter>,</delimiter></record></source><target><targetType>SQL</targetType><record>"
				+ "<sql>INSERT INTO DL_EXAMPLE_ORDER (ORDER_NO, ITEM, QTY, AMOUNT) VALUES (?, ?, ?, ?)</sql></record></target></load>", "orders");

		assertEquals(0, response.getStatusCode());
		assertEquals(Arrays.asList("1001"), HostTestSupport.rows("SELECT ORDER_NO FROM DL_EXAMPLE_ORDER"));
		// The sequence is read, advanced and unlocked in that order, once for the single loaded
		// file.
		assertEquals(Arrays.asList("EcDp_Seq.seqCurVal(ORDERS)", "EcDp_Seq.seqNextVal(ORDERS)", "EcDp_Seq.SeqUnLock(ORDERS)"),
				HostTestSupport.calls());
	}

	/**
	 * Writes the load into param.xml and fires DataloaderJob with an empty data document and the
	 * paramfile and loadid arguments.
	 */
	private UserEventResponse runJob(String load, String loadId) throws Exception {
		return HostTestSupport.action(DataloaderJob.class,
				HostTestSupport.event("<data/>", "paramfile=" + param(load), "loadid=" + loadId));
	}

	/**
	 * Source and target both use record type ORDER, and the four placeholders take the four fields
	 * of each row in order.
	 */
	private static String csvToTable(File in) {
		return "<load><id>orders-to-table</id>" + csvSource(in, "<record><recordType>ORDER</recordType>"
				+ "<columnCount>4</columnCount><delimiter>,</delimiter></record>")
				+ "<target><targetType>SQL</targetType><record><recordType>ORDER</recordType>"
				+ "<sql>INSERT INTO DL_EXAMPLE_ORDER (ORDER_NO, ITEM, QTY, AMOUNT) VALUES (?, ?, ?, ?)</sql></record></target></load>";
	}

	private File input(String name, String content) throws IOException {
		// newFolder fails if "in" already exists, so a test can call input only once.
		File in = tmp.newFolder("in");
		FileUtils.writeStringToFile(new File(in, name), content, "UTF-8");
		return in;
	}

	private static String csvSource(File in, String rest) {
		// The mask *.csv takes every csv file in the folder; rest is placed inside the source
		// element after sourceFile.
		return "<source><sourceType>FILE</sourceType><fileType>CSV</fileType><sourceFile><pathName>" + in
				+ "</pathName><fileMask>*.csv</fileMask></sourceFile>" + rest + "</source>";
	}

	private File param(String loads) throws IOException {
		// Every call writes the same param.xml, so a later call replaces the loads of an earlier
		// one.
		File param = new File(tmp.getRoot(), "param.xml");
		FileUtils.writeStringToFile(param, "<loads>" + loads + "</loads>", "UTF-8");
		return param;
	}
}
