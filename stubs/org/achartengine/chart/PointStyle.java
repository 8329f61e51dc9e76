// A small stand-in for the achartengine chart library, written for this project, with only the
// members the app calls.
package org.achartengine.chart;

/**
 * How the points of a series are marked. The app only uses POINT, and the lines are drawn the
 * same way whatever the style.
 */
public enum PointStyle {
	POINT
}
