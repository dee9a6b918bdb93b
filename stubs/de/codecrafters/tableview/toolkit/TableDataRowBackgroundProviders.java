/* Replacement for the TableView library's TableDataRowBackgroundProviders (not served). */
package de.codecrafters.tableview.toolkit;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public final class TableDataRowBackgroundProviders {
    public interface TableDataRowBackgroundProvider<T> {
        Drawable getRowBackground(int rowIndex, T rowData);
    }

    /** Even rows (the first, the third, ...) take the first colour, odd rows the second. */
    public static <T> TableDataRowBackgroundProvider<T> alternatingRowColors(int colorEvenRows, int colorOddRows) {
        return (rowIndex, rowData) -> new ColorDrawable(rowIndex % 2 == 0 ? colorEvenRows : colorOddRows);
    }
}
