/*
 * Describes one column of a record layout by id, start position, length, data type and format, and
 * rejects a negative start or length when built. The getters only return what was passed in;
 * nothing here interprets the type or format strings.
 */
package com.ec.revn.dataloader;

public class DataColumn {

    /**
     * Constructor
     */
    public DataColumn(String id, int start, int length, String type, String format) throws Exception {
        this.id = id;
        colStart = start;
        colLength = length;
        dataType = type;
        this.format = format;

        // Zero is accepted for both start and length; only negative values throw, and the message
        // names the column id so the bad layout entry can be found.
        if (start < 0) {
            throw new Exception((new StringBuilder()).append("Invalid column start - <id> = ").append(id).append(" - <start> = ").append(start).toString());
        }
        if (length < 0) {
            throw new Exception((new StringBuilder()).append("Invalid column length - <id> = ").append(id).append(" - <length> = ").append(length).toString());
        }
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the start column
     * 
     * @return int
     */
    public int getColStart() {
        return colStart;
    }

    /**
     * Returns the column length.
     * 
     * @return int
     */
    public int getColLength() {
        return colLength;
    }

    /**
     * Returns the data type
     * 
     * @return String
     */
    public String getDataType() {
        return dataType;
    }

    /**
     * Getter for column format
     * 
     * @return column format
     */
    public String getFormat() {
        return format;
    }

    private String id;
    private int colStart;
    private int colLength;
    private String dataType;
    private String format;
}
