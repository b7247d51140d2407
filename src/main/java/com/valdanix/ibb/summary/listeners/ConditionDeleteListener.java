/*
 * Callback that receives a condition to delete, with its deduplicated entry and row position.
 */
package com.valdanix.ibb.summary.listeners;

import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.DeduplicatedCondition;

public interface ConditionDeleteListener {
    void onDelete(Condition condition, DeduplicatedCondition deduplicatedCondition, int position);
}
