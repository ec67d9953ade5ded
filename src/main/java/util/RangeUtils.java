/*
 * Keeps a value inside a range (MainActivity) and closes a media3 data source ignoring errors
 * (DataChunkLoader).
 */
package util;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;

public final class RangeUtils {
    private RangeUtils() {
    }

    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public static void closeQuietly(DataSource dataSource) {
        DataSourceUtil.closeQuietly(dataSource);
    }
}
