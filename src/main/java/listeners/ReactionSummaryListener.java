/*
 * Receives the reaction summary entry that the user clicked.
 */
package listeners;

import models.ReactionSummary;

public interface ReactionSummaryListener {

    void onSummaryClick(ReactionSummary summary);
}
