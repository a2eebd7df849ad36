package com.ec.revn.dataloader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void programLoadsCsvIntoXmlAndMovesTheFileToDone() throws Exception {
		File in = input("orders1.csv", "ORDER_NO,ITEM,QTY\n1001,Widget,3\n1002,Gadget,1\n");
		File out = new File(tmp.getRoot(), "orders.xml");
		File param = param("<load><id>orders</id>" + csvSource(in, "<ignoreFirstRow>true</ignoreFirstRow><record><delimiter>,</delimiter></record>")
				+ "<target><targetType>FILE</targetType><fileType>XML</fileType><dataFilename>" + out + "</dataFilename></target></load>");

		DataLoader.main(new String[] {"paramfile=" + param});

		List rows = new SAXBuilder().build(out).getRootElement().getChildren("row");
		assertEquals(2, rows.size());
		Element second = (Element) rows.get(1);
		assertEquals("1002 Gadget 1", second.getAttributeValue("column1") + " " + second.getAttributeValue("column2") + " "
				+ second.getAttributeValue("column3"));
		assertFalse(new File(in, "orders1.csv").exists());
		String[] done = new File(in, "done").list();
		assertEquals(1, done.length);
		assertTrue(done[0].startsWith("orders1.csv."));
	}

	@Test
	public void columnLocationRearrangesEachRowOfALoad() throws Exception {
		File in = input("prices1.csv", "A,B,C,D\n");
		File out = new File(tmp.getRoot(), "prices.xml");
		File param = param("<load><id>prices</id><transforms><transform><id>ColumnLocation</id>"
				+ "<removeColumnByNumber>4</removeColumnByNumber>"
				+ "<swapColumns><sourceColumnNumber>1</sourceColumnNumber><targetColumnNumber>3</targetColumnNumber></swapColumns>"
				+ "<moveColumn><sourceColumnNumber>1</sourceColumnNumber><targetColumnNumber>3</targetColumnNumber></moveColumn>"
				+ "<addColumn><value>X</value><columnNumber>2</columnNumber></addColumn>"
				+ "</transform></transforms>" + csvSource(in, "<record><delimiter>,</delimiter></record>")
				+ "<target><targetType>FILE</targetType><fileType>XML</fileType><dataFileType><xmlFormat>element</xmlFormat></dataFileType>"
				+ "<dataFilename>" + out + "</dataFilename></target></load>");

		DataLoader.main(new String[] {"paramfile=" + param});

		Element row = new SAXBuilder().build(out).getRootElement().getChild("row");
		List values = new ArrayList();
		for (Iterator i = row.getChildren().iterator(); i.hasNext();) {
			values.add(((Element) i.next()).getText());
		}
		assertEquals("[B, X, A, C]", values.toString());
	}

	@Test
	public void loadDataRejectsAnUnknownLoadIdAndALoadWithoutTarget() throws Exception {
		File in = input("orders1.csv", "1001,Widget\n");
		File param = param("<load><id>orders</id><description>no target</description>"
				+ csvSource(in, "<record><delimiter>,</delimiter></record>") + "</load>");

		try {
			new DataLoader(null).loadData(param.getPath(), "other");
			fail("unknown load id accepted");
		} catch (Exception ex) {
			assertEquals("Load other not defined in " + param.getPath(), ex.getMessage());
		}
		try {
			new DataLoader(null).loadData(param.getPath(), "orders");
			fail("load without target accepted");
		} catch (Exception ex) {
			assertEquals("No Target node found for load id: orders - no target", ex.getMessage());
		}
		assertTrue(new File(in, "orders1.csv").exists());
	}

	private File input(String name, String content) throws IOException {
		File in = tmp.newFolder("in");
		write(new File(in, name), content);
		return in;
	}

	private static String csvSource(File in, String rest) {
		return "<source><sourceType>FILE</sourceType><fileType>CSV</fileType><sourceFile><pathName>" + in
				+ "</pathName><fileMask>*.csv</fileMask></sourceFile><errorFile><fileExtension>err</fileExtension></errorFile>"
				+ "<badFile><fileExtension>bad</fileExtension></badFile>" + rest + "</source>";
	}

	private File param(String loads) throws IOException {
		File param = new File(tmp.getRoot(), "param.xml");
		write(param, "<loads>" + loads + "</loads>");
		return param;
	}

	private static void write(File file, String content) throws IOException {
		FileWriter writer = new FileWriter(file);
		writer.write(content);
		writer.close();
	}
}
