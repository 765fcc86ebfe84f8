/*
 * Receives the article item whose row was clicked.
 */
package listeners;

import models.ArticleData;

public interface ReactionItemListener {

    void onItemClick(ArticleData item);
}
