// Stand-in for AChartEngine (not served by any registry here): only what the history charts call.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Values in categories 1, 2, 3... in the order they were added.
 */
public class CategorySeries {
    private final String mTitle;
    private final List<Double> mValues = new ArrayList<Double>();

    public CategorySeries(String title) {
        mTitle = title;
    }

    public void add(double value) {
        mValues.add(value);
    }

    /**
     * The values as points with x = 1..n.
     */
    public XYSeries toXYSeries() {
        XYSeries series = new XYSeries(mTitle);
        for (int i = 0; i < mValues.size(); i++) {
            series.add(i + 1, mValues.get(i));
        }
        return series;
    }
}
