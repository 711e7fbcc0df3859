/*
 * Model wrapper around one article row, with the row open to direct edits.
 */
package su.zenlebex.client494_Bizon.model;

import db.ArticleEntity;

public class Article {
    public ArticleEntity data;

    public Article(ArticleEntity data) {
        this.data = data;
    }
}
