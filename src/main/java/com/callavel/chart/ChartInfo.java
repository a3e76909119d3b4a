/*
 * Holds a rendering info with a file string and a map string, all set once in the constructor and
 * only read back.
 */
package com.callavel.chart;

import org.jfree.chart.ChartRenderingInfo;

public class ChartInfo {
	private ChartRenderingInfo info;
	private String file;
	private String map;

	public ChartInfo(ChartRenderingInfo info, String file, String map) {
		this.info = info;
		this.file = file;
		this.map = map;
	}

	public ChartRenderingInfo getInfo() {
		return info;
	}

	public String getFile() {
		return file;
	}

	public String getMap() {
		return map;
	}
}
