package com.callavel.chart;

import java.io.File;

import org.dom4j.io.SAXReader;

// The host's part: reads the control and data files, calls the helper with the chart servlet URL, prints the forms.
public class ChartExample {

	public static void main(String[] args) throws Exception {
		SAXReader reader = new SAXReader();
		CallavelChartHelper helper = new CallavelChartHelper(reader.read(new File(args[0])), reader.read(new File(args[1])), args[2]);
		System.out.println(helper.executeChart().asXML());
	}
}
