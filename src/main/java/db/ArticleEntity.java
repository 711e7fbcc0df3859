/*
 * Plain mutable holder for one row of the articles table.
 */
package db;

public class ArticleEntity {
    public int id;
    public String name;
    public String text;
}
