/* Replacement for the TableView library's SimpleTableDataAdapter (not served): the app names only its class, for a log tag. */
package de.codecrafters.tableview.toolkit;

public class SimpleTableDataAdapter {
}
