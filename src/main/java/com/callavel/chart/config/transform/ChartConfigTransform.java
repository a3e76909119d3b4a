/*
 * Flattens a chart description into the config document that BuildChart reads. Every attribute of
 * the chart's config child is copied onto a new config root. Each series under series-set then
 * becomes a config series carrying name, value, rows and category.
 */
package com.callavel.chart.config.transform;

import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ChartConfigTransform {

	public Document transform(Document chartDoc) {
		Document configDoc = DocumentHelper.createDocument();
		Element config = configDoc.addElement("config");
		Element chart = chartDoc.getRootElement();
		// If the chart root lacks a config child, or at 92 a series-set child, these calls throw
		// NullPointerException.
		for (Iterator iterator = chart.element("config").attributeIterator(); iterator.hasNext();) {
			Attribute attribute = (Attribute) iterator.next();
			config.addAttribute(attribute.getName(), attribute.getValue());
		}
		Element seriesSet = chart.element("series-set");
		for (Iterator iterator = seriesSet.elementIterator("series"); iterator.hasNext();) {
			Element source = (Element) iterator.next();
			Element series = config.addElement("series");
			series.addAttribute("name", source.attributeValue("name"));
			series.addAttribute("value", source.attributeValue("value"));
			// A series' own rows and category win over those of its series-set.
			series.addAttribute("rows", source.attributeValue("rows", seriesSet.attributeValue("rows")));
			// Example: in a set with rows '/r', a series without rows gets '/r', while one with
			// rows '/s' keeps '/s'.
			series.addAttribute("category", source.attributeValue("category", seriesSet.attributeValue("category")));
		}
		return configDoc;
	}
}
