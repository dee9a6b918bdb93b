/*
 * Replacement for the TableView library (de.codecrafters.tableview), which is not served on Maven
 * Central. A small working table: one row per item of its data adapter, each row's cells from the
 * adapter's getCellView, their widths by the column weights, and each row's background from the row
 * background provider. Only what the app calls.
 */
package de.codecrafters.tableview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.codecrafters.tableview.model.TableColumnWeightModel;
import de.codecrafters.tableview.toolkit.TableDataRowBackgroundProviders.TableDataRowBackgroundProvider;

/**
 * Tests read child 0 as the row layout. The library's TableView instead extends LinearLayout and
 * has a header.
 */
public class TableView<T> extends ScrollView {
    private final LinearLayout rows;
    private TableDataAdapter<T> dataAdapter;
    private TableColumnWeightModel columnModel;
    private TableDataRowBackgroundProvider<? super T> backgroundProvider;

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
    }

    public TableDataAdapter<T> getDataAdapter() {
        return dataAdapter;
    }

    public void setDataAdapter(TableDataAdapter<T> dataAdapter) {
        this.dataAdapter = dataAdapter;
        layoutRows();
    }

    public TableColumnWeightModel getColumnModel() {
        return columnModel;
    }

    public void setColumnModel(TableColumnWeightModel columnModel) {
        this.columnModel = columnModel;
        layoutRows();
    }

    public void setDataRowBackgroundProvider(TableDataRowBackgroundProvider<? super T> provider) {
        this.backgroundProvider = provider;
        layoutRows();
    }

    /** This table draws no header row, so there is nothing to show or hide. */
    public void setHeaderVisible(boolean visible) {
    }

    private void layoutRows() {
        rows.removeAllViews();
        if (dataAdapter == null || columnModel == null) {
            return;
        }
        for (int r = 0; r < dataAdapter.data.size(); r++) {
            LinearLayout row = new LinearLayout(getContext());
            for (int c = 0; c < columnModel.getColumnCount(); c++) {
                row.addView(dataAdapter.getCellView(r, c, row),
                        new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, columnModel.getColumnWeight(c)));
            }
            if (backgroundProvider != null) {
                row.setBackground(backgroundProvider.getRowBackground(r, dataAdapter.getRowData(r)));
            }
            rows.addView(row);
        }
    }
}
