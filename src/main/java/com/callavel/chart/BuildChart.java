/*
 * Builds a vertical bar chart from two dom4j documents. The config root supplies the title, axis
 * labels and an optional link. Each of its series children names XPath expressions that are
 * evaluated against the data document. Every row matched yields one bar value, keyed by the series
 * name and the row's category.
 */
package com.callavel.chart;

import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.urls.StandardCategoryURLGenerator;
import org.jfree.data.category.DefaultCategoryDataset;

public class BuildChart {
	private Document configDoc, dataDoc;

	public BuildChart(Document configDoc, Document dataDoc) {
		this.configDoc = configDoc;
		this.dataDoc = dataDoc;
	}

	public JFreeChart createChart() {
		Element config = configDoc.getRootElement();
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for (Iterator iterator = config.elementIterator("series"); iterator.hasNext();) {
			Element series = (Element) iterator.next();
			// rows is evaluated against the whole data document, while value and category are read
			// relative to each matched row. Example: rows '/data/row', value '@v' and category
			// '@c' on a row with c='A' and v='1' add 1.0 under series S, category A. A non-numeric
			// value throws NumberFormatException.
			for (Iterator rows = dataDoc.selectNodes(series.attributeValue("rows")).iterator(); rows.hasNext();) {
				Node row = (Node) rows.next();
				dataset.addValue(Double.parseDouble(row.valueOf(series.attributeValue("value"))),
						series.attributeValue("name"), row.valueOf(series.attributeValue("category")));
			}
		}
		JFreeChart chart = ChartFactory.createBarChart(config.attributeValue("title"), config.attributeValue("x-label"),
				config.attributeValue("y-label"), dataset, PlotOrientation.VERTICAL, true, true, false);
		// The link is the "model#url#" prefix of each bar's URL, which CallavelChartHelper splits.
		String link = config.attributeValue("link");
		// An absent or empty link leaves the bars with no URLs.
		if (link != null && !link.equals("")) {
			chart.getCategoryPlot().getRenderer().setBaseItemURLGenerator(new StandardCategoryURLGenerator(link));
		}
		return chart;
	}
}
