/*
 * Stand-in for the CFX API's query type (com.allaire.cfx.Query), which no Maven registry serves.
 * Only the members the server's code calls.
 */
package com.allaire.cfx;

public interface Query {

    String[] getColumns();

    int getRowCount();

    /** The value at row and column, both 1-based. */
    String getData(int row, int col);
}
