/*
 * Runs CallavelChartHelper end to end on the example control and data files. The first test checks
 * the img and map elements of the returned forms, then reads back the PNG saved in the temp
 * directory. The second test points java.io.tmpdir at a plain file, so saving fails, and expects
 * ServletException.
 */
package com.callavel.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Test;

public class CallavelChartHelperTest {

	private CallavelChartHelper exampleHelper() throws Exception {
		SAXReader reader = new SAXReader();
		return new CallavelChartHelper(reader.read(new File("example/control.xml")),
				reader.read(new File("example/data.xml")), "http://host/chartDisplay");
	}

	@Test
	public void rendersTheExampleAsImageAndMap() throws Exception {
		Document forms = exampleHelper().executeChart();
		Element img = (Element) forms.selectSingleNode("/forms/img");
		String src = img.attributeValue("src");
		// The saved image's generated name, beginning with jfreechart-, is appended as a filename
		// parameter to the servlet URL given to the helper.
		assertTrue(src, src.startsWith("http://host/chartDisplay?filename=jfreechart-"));
		assertEquals("400", img.attributeValue("width"));
		assertEquals("300", img.attributeValue("height"));
		assertEquals("#sales_map", img.attributeValue("usemap"));
		// Expects four clickable areas in the map, each with a title and an openWindow onclick.
		assertEquals(4, forms.selectNodes("/forms/map[@name='sales_map']/area[@title][starts-with(@onclick,"
				+ "'javaScript:callavel.Portal.openWindow(')]").size());
		Element bar = (Element) forms.selectSingleNode("//area[@title='(Revenue, South) = 90.5']");
		// The window link model turns each bar's URL into an openWindow call with the page and a
		// series and category query.
		assertEquals("javaScript:callavel.Portal.openWindow('/detail.jsp','?series=Revenue&category=South');",
				bar.attributeValue("onclick"));
		// The image is read back from java.io.tmpdir by the name after filename=, so the helper
		// must have written it there.
		BufferedImage png = ImageIO.read(new File(System.getProperty("java.io.tmpdir"), src.split("filename=")[1]));
		assertEquals(400, png.getWidth());
		assertEquals(300, png.getHeight());
	}

	@Test
	public void failsWhenTheImageCannotBeSaved() throws Exception {
		File notADirectory = File.createTempFile("not-a-dir", ".txt");
		String tmpdir = System.getProperty("java.io.tmpdir");
		// An existing regular file used as the temp directory makes the save fail. The finally
		// block restores the property and deletes the file so later tests see the real temp
		// directory.
		System.setProperty("java.io.tmpdir", notADirectory.getPath());
		try {
			exampleHelper().executeChart();
			// fail throws AssertionError, which the ServletException catch does not swallow.
			fail("a chart whose image was not saved was returned");
		} catch (ServletException expected) {
		} finally {
			System.setProperty("java.io.tmpdir", tmpdir);
			notADirectory.delete();
		}
	}
}
