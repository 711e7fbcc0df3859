/*
 * Plain mutable holder for one row of the channels table.
 */
package db;

public class ChatChannelEntity {
    public int id;
    public String name;
    public String type;
}
