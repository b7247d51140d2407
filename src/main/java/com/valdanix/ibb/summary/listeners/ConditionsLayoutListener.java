/*
 * Callbacks for a conditions list: a row click passes the condition, its deduplicated entry and
 * position, and warnings take condition-procedure data with a position.
 */
package com.valdanix.ibb.summary.listeners;

import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.DeduplicatedCondition;

public interface ConditionsLayoutListener {
    void onRowClicked(Condition condition, DeduplicatedCondition deduplicatedCondition, int position);

    void showConditionWarnings(ConditionsProcedures conditionsProcedures, int position);
}
