/*
 * Renders the chart described by a control document as a PNG image and returns a dom4j document
 * holding an img element and a matching HTML image map. executeChart reads the id and size from
 * the rdl:report-chart element and copies config and series-set from rdl:chart into a new chart
 * document. It transforms that document into configDoc and passes it with dataDoc to BuildChart.
 * The saved image's filename is appended to chartServlet to form the img src, and each entity
 * JFreeChart records while rendering becomes one area element.
 */
package com.callavel.chart;

import com.callavel.chart.config.transform.ChartConfigTransform;

import java.util.Iterator;

import javax.servlet.ServletException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.servlet.ServletUtilities;

public class CallavelChartHelper {
	private final static String CHART_HREF_MODEL_WINDOW = "window";
	private final static String CHART_HREF_MODEL_DIALOG = "dialog";
	private final static String CHART_HREF_MODEL_REPLACE = "replace";

	/**
	 * Every constructor call overwrites this initial value.
	 */
	private String chartServlet = "http://localhost:8080/ReportServer/chartDisplay";
	private Document controlDoc, configDoc, dataDoc;

	public CallavelChartHelper(Document controlDoc, Document dataDoc, String chartServlet) {
		this.controlDoc = controlDoc;
		this.dataDoc = dataDoc;
		this.chartServlet = chartServlet;

	}

	public Document executeChart() throws ServletException {
		Document outDoc = DocumentHelper.createDocument();
		Element forms = outDoc.addElement("forms");

		// The control document must contain an rdl:report-chart element, since its id, style,
		// width and height attributes are read here.
		Element reportChart = (Element) controlDoc.selectSingleNode(".//child::*[name()='rdl:report-chart']");
		String id = reportChart.attributeValue("id");
		String width = "500";
		String height = "375";
		String style = reportChart.attributeValue("style");
		// A non-empty style attribute takes precedence, so width and height attributes are then
		// ignored, and any dimension missing from the style keeps its 500 or 375 default.
		if (style != null && !style.equals("")) {
			String[] styles = style.split(";");
			for (String s : styles) {
				if (s.indexOf(":") != -1) {
					// Keys and values are trimmed, so " height : 300px" is read as key "height"
					// with value "300px".
					String[] styleValues = s.split(":");
					// drop the two-character unit suffix, e.g. "px"
					if (styleValues[0].trim().equalsIgnoreCase("width")) {
						String value = styleValues[1].trim();
						width = value.substring(0, value.length() - 2);
					} else if (styleValues[0].trim().equalsIgnoreCase("height")) {
						String value = styleValues[1].trim();
						height = value.substring(0, value.length() - 2);
					}
				}
			}
		} else {
			String _width = reportChart.attributeValue("width");
			String _height = reportChart.attributeValue("height");
			if (_width != null && !_width.equalsIgnoreCase("")) {
				width = _width;
			} else {
				width = "500";
			}
			if (_height != null && !_height.equals("")) {
				height = _height;
			} else {
				height = "375";
			}
		}

		Document chartDoc = DocumentHelper.createDocument();
		Element chartElement = chartDoc.addElement("chart");
		Element chartNode = (Element) controlDoc.selectSingleNode(".//child::*[name()='rdl:chart']");
		chartElement.add((Element) chartNode.element("config").clone());
		chartElement.add((Element) chartNode.element("series-set").clone());
		// Clones are added because the original elements still belong to controlDoc; configDoc is
		// replaced on every run.
		configDoc = (new ChartConfigTransform()).transform(chartDoc);

		// Fractional sizes are floored for rendering, so "600.7" draws at 600, while the img
		// attributes keep the unfloored strings.
		int intWidth = (int) Math.floor(Double.parseDouble(width));
		int intHeight = (int) Math.floor(Double.parseDouble(height));

		String mapName = id + "_map";

		BuildChart build = new BuildChart(configDoc, dataDoc);
		JFreeChart chart = build.createChart();
		ChartRenderingInfo info = new ChartRenderingInfo();
		String filename;
		try {
			// Rendering fills info with the chart entities that drive the image map below.
			filename = ServletUtilities.saveChartAsPNG(chart, intWidth, intHeight, info, null);
		} catch (Exception e) {
			throw new ServletException("Saving the chart image failed", e);
		}
		ChartInfo chartInfo = new ChartInfo(info, filename, mapName);
		Element html = forms.addElement("img");
		html.addAttribute("src", getGraphURL(chartInfo.getFile()));
		html.addAttribute("id", id);
		html.addAttribute("width", width);
		html.addAttribute("height", height);
		html.addAttribute("border", "0");
		// The map name is the chart id plus "_map", so id "sales" gives usemap "#sales_map".
		html.addAttribute("usemap", "#" + chartInfo.getMap());

		Element map = forms.addElement("map");
		map.addAttribute("name", chartInfo.getMap());

		EntityCollection entities = chartInfo.getInfo().getEntityCollection();
		for (Iterator iterator = entities.iterator(); iterator.hasNext();) {
			ChartEntity ce = (ChartEntity) iterator.next();
			addChartMapArea(map, ce);
		}
		return outDoc;
	}

	/**
	 * Adds one area per entity; a title is set only for a non-empty tooltip, and onclick and href
	 * are set only when the URL splits into exactly three parts whose model is window, replace or
	 * dialog.
	 */
	private void addChartMapArea(Element map, ChartEntity ce) {
		Element area = map.addElement("area");
		area.addAttribute("shape", ce.getShapeType());
		area.addAttribute("coords", ce.getShapeCoords());
		if (ce.getToolTipText() != null && !ce.getToolTipText().equals("")) {
			area.addAttribute("title", ce.getToolTipText());
		}
		if (ce.getURLText()!=null && !ce.getURLText().equals("")) {
			// URL text has the form "model#url#param"
			String urlText=ce.getURLText();
			// Unescapes "&amp;" first, since dom4j escapes '&' again when the attribute is
			// written.
			urlText=urlText.replaceAll("&amp;", "&");
			String[] urlNodes = urlText.split("#");
			// "window#report.jsp#a=1" gives three parts; a URL with any extra '#' gives more parts
			// and no link.
			if (urlNodes.length == 3) {
				String model = urlNodes[0];
				String url = escapeJsString(urlNodes[1]);
				String param = escapeJsString(urlNodes[2]);
				if (model.equalsIgnoreCase(CHART_HREF_MODEL_WINDOW)) {	
					area.addAttribute("onclick","javaScript:callavel.Portal.openWindow('"+url+"','"+param+"');");
					area.addAttribute("href","javaScript:void(0);");					
				} else if (model.equalsIgnoreCase(CHART_HREF_MODEL_REPLACE)) {
					// The replace model ignores the url part and navigates to param alone.
					area.addAttribute("onclick","javaScript:window.location=callavel.Request.addBsessionid('"+param+"')");
					area.addAttribute("href","javaScript:void(0);");					
				} else if (model.equalsIgnoreCase(CHART_HREF_MODEL_DIALOG)) {
					area.addAttribute("onclick","javaScript:callavel.xbl('xreport_window_dialog').open( null ,'"+url+"' , '" + param + "');");
					area.addAttribute("href","javaScript:void(0);");					
				}
			}

		}
	}

	private static String escapeJsString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
					|| c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private String getGraphURL(String filename) {
		return chartServlet
				+ (chartServlet.indexOf('?') >= 0 ? "&" : "?")
				+ "filename=" + filename;
	}

	/**
	 * Stays null until executeChart runs or a document is set.
	 */
	public Document getConfigDoc() {
		return configDoc;
	}

	public void setConfigDoc(Document configDoc) {
		this.configDoc = configDoc;
	}

	public Document getDataDoc() {
		return dataDoc;
	}

	public void setDataDoc(Document dataDoc) {
		this.dataDoc = dataDoc;
	}

	public Document getControlDoc() {
		return controlDoc;
	}

	public void setControlDoc(Document controlDoc) {
		this.controlDoc = controlDoc;
	}

	public String getChartServlet() {
		return chartServlet;
	}

	public void setChartServlet(String chartServlet) {
		this.chartServlet = chartServlet;
	}
}
