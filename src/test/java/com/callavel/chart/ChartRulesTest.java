package com.callavel.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

import com.callavel.chart.config.transform.ChartConfigTransform;

public class ChartRulesTest {
	private CallavelChartHelper helper;

	private Document render(String chartAttributes, String configAttributes) throws Exception {
		Document control = DocumentHelper.parseText("<rdl:report xmlns:rdl='urn:rdl'><rdl:report-chart id='c' "
				+ chartAttributes + "><rdl:chart><config " + configAttributes
				+ "/><series-set rows='/data/row' category='@c'><series name='S' value='@v'/></series-set></rdl:chart></rdl:report-chart></rdl:report>");
		helper = new CallavelChartHelper(control, DocumentHelper.parseText("<data><row c='A' v='1'/></data>"),
				"http://host/chart?a=1");
		return helper.executeChart();
	}

	private void assertSize(String width, String height, Document forms) {
		assertEquals(width, forms.valueOf("/forms/img/@width"));
		assertEquals(height, forms.valueOf("/forms/img/@height"));
	}

	private Element bar(String link) throws Exception {
		return (Element) render("", "link=\"" + link + "\"").selectSingleNode("//area[@title]");
	}

	@Test
	public void sizeComesFromStyleThenAttributesThenDefaults() throws Exception {
		assertSize("400", "375", render("style='width:400px' width='10' height='10'", ""));
		assertSize("120", "90", render("width='120' height='90'", ""));
		assertSize("500", "375", render("style='' width=''", ""));
		Document forms = render("style='height:375.6px'", "");
		assertSize("500", "375.6", forms);
		String src = forms.valueOf("/forms/img/@src");
		assertTrue(src, src.startsWith("http://host/chart?a=1&filename=jfreechart-"));
		assertEquals(375, ImageIO.read(new File(System.getProperty("java.io.tmpdir"), src.split("filename=")[1])).getHeight());
		try {
			render("width='wide'", "");
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void linkModelsGiveTheirHandlers() throws Exception {
		assertEquals("javaScript:callavel.xbl('xreport_window_dialog').open( null ,'/d.jsp' , '?series=S&category=A');",
				bar("dialog#/d.jsp#").attributeValue("onclick"));
		Element replace = bar("replace#/ignored#");
		assertEquals("javaScript:window.location=callavel.Request.addBsessionid('?series=S&category=A')",
				replace.attributeValue("onclick"));
		assertEquals("javaScript:void(0);", replace.attributeValue("href"));
		assertEquals("javaScript:callavel.Portal.openWindow('/it\\u0027s.jsp','?series=S&category=A');",
				bar("window#/it's.jsp#").attributeValue("onclick"));
		for (String link : new String[] { "", "window#/detail.jsp", "popup#/d.jsp#" }) {
			Element area = bar(link);
			assertNull(link, area.attribute("onclick"));
			assertNull(link, area.attribute("href"));
		}
	}

	@Test
	public void configKeepsItsAttributesAndSeriesInheritFromTheirSet() throws Exception {
		render("", "title='T' x-label='X' y-label='Y' link='window#/d.jsp#'");
		Element config = helper.getConfigDoc().getRootElement();
		assertEquals("T X Y window#/d.jsp#", config.attributeValue("title") + " " + config.attributeValue("x-label") + " "
				+ config.attributeValue("y-label") + " " + config.attributeValue("link"));
		Document chart = DocumentHelper.parseText("<chart><config/><series-set rows='/r' category='@c'>"
				+ "<series name='A' value='@a'/><series name='B' value='@b' rows='/s' category='@d'/></series-set></chart>");
		Element own = (Element) new ChartConfigTransform().transform(chart).selectSingleNode("/config/series[@name='B']");
		Element inherited = (Element) own.getParent().selectSingleNode("series[@name='A']");
		assertEquals("/r @c", inherited.attributeValue("rows") + " " + inherited.attributeValue("category"));
		assertEquals("/s @d @b", own.attributeValue("rows") + " " + own.attributeValue("category") + " " + own.attributeValue("value"));
	}
}
