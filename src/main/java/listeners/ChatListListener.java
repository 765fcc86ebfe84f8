/*
 * Receives the article item that was clicked in a list.
 */
package listeners;

import models.ArticleData;

public interface ChatListListener {

    void onItemClick(ArticleData item);
}
