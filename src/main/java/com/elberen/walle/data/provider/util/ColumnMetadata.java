package com.elberen.walle.data.provider.util;

/**
 * Describes one table column by its name, type and index in the table.
 */
public interface ColumnMetadata {
	/**
	 * Returns the name of the column
	 *
	 * @return The name of the column
	 */
	String getName();

	/**
	 * Returns the column type
	 *
	 * @return The column type
	 */
	String getType();

	/**
	 * Returns the index of the column in the tables
	 *
	 * @return The index of the column in the tables
	 */
	int getIndex();
}
