package com.zalletor.rf.bo;

/**
 * One row of table rfVersion: a table's number and its version.
 */
public class Version {
    private int tableNo; //表编号
    private int tableVersion; //表版本

    public void setTableNo(int tableNo) {
        this.tableNo = tableNo;
    }

    public int getTableVersion() {
        return tableVersion;
    }

    public void setTableVersion(int tableVersion) {
        this.tableVersion = tableVersion;
    }
}
