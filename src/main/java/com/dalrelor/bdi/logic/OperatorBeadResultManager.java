/*
 * Builds the answers an operator can give about a bead test result and maps each answer to
 * localized text. Answers are OperatorBeadResult objects carrying one of three integer ids. Agree
 * is always offered, and the single disagree option depends on whether the device reported the
 * bead as complete. getDescription turns an id back into a string resource.
 */
package com.dalrelor.bdi.logic;

import android.content.Context;
import android.util.Log;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.objects.BDIResponseCode;
import com.dalrelor.bdi.objects.OperatorBeadResult;

import java.util.ArrayList;
import java.util.List;

public class OperatorBeadResultManager {
    private final static String TAG = OperatorBeadResultManager.class.getSimpleName();
    private String getLogTAG() {
        return TAG;
    }

    /**
     * These ids are stored in OperatorBeadResult and matched by both switches below, so a new id
     * needs a case in each one.
     */
    private static final int OPERATOR_BEAD_RESULT_AGREE = 1;
    private static final int OPERATOR_BEAD_RESULT_DISAGREE_BEAD_SPLIT = 2;
    private static final int OPERATOR_BEAD_RESULT_DISAGREE_BEAD_NOT_SPLIT = 3;

    /**
     * Always returns two entries, agree first, then the disagree option. A code equal to
     * BDIManager.BEAD_STATUS_BEAD_COMPLETE selects "disagree, bead split"; any other code selects
     * "disagree, bead not split". testResultCode and its code must be non-null, since equals is
     * called on the code.
     */
    public List<OperatorBeadResult> getOperatorBeadResultResponses(BDIResponseCode testResultCode) {
        List<OperatorBeadResult> operatorBeadResultList = new ArrayList<>();
        final OperatorBeadResult agree = getOperatorBeadResultResponse(OPERATOR_BEAD_RESULT_AGREE);
        operatorBeadResultList.add(agree);

        if (testResultCode.getCode().equals(BDIManager.BEAD_STATUS_BEAD_COMPLETE)) {
            final OperatorBeadResult disagreeBeadSplit = getOperatorBeadResultResponse(OPERATOR_BEAD_RESULT_DISAGREE_BEAD_SPLIT);
            operatorBeadResultList.add(disagreeBeadSplit);
        } else {
            final OperatorBeadResult disagreeBeadNotSplit = getOperatorBeadResultResponse(OPERATOR_BEAD_RESULT_DISAGREE_BEAD_NOT_SPLIT);
            operatorBeadResultList.add(disagreeBeadNotSplit);
        }
        return operatorBeadResultList;
    }

    /**
     * Creates a new object for each call. An unknown id, such as 4, logs a warning and returns
     * null, so callers passing outside ids must check for null.
     */
    public OperatorBeadResult getOperatorBeadResultResponse(final int id) {
        switch (id) {
            case OPERATOR_BEAD_RESULT_AGREE:
                return new OperatorBeadResult(OPERATOR_BEAD_RESULT_AGREE);
            case OPERATOR_BEAD_RESULT_DISAGREE_BEAD_SPLIT:
                return new OperatorBeadResult(OPERATOR_BEAD_RESULT_DISAGREE_BEAD_SPLIT);
            case OPERATOR_BEAD_RESULT_DISAGREE_BEAD_NOT_SPLIT:
                return new OperatorBeadResult(OPERATOR_BEAD_RESULT_DISAGREE_BEAD_NOT_SPLIT);
            default:
                Log.w(getLogTAG(), "Unsupported operator bead result id " + id);
                return null;
        }
    }

    /**
     * A null result throws IllegalArgumentException, while an unknown id only logs a warning and
     * returns null. The context is used solely to look up the string resources.
     */
    public String getDescription(final Context context, OperatorBeadResult operatorBeadResult) {
        if (operatorBeadResult == null) {
            throw new IllegalArgumentException("operatorBeadResult must not be null");
        }

        switch (operatorBeadResult.getId()) {
            case OPERATOR_BEAD_RESULT_AGREE:
                return context.getResources().getString(R.string.operator_bead_result_agree);

            case OPERATOR_BEAD_RESULT_DISAGREE_BEAD_NOT_SPLIT:
                return context.getResources().getString(R.string.operator_bead_result_disagree_bead_not_split);

            case OPERATOR_BEAD_RESULT_DISAGREE_BEAD_SPLIT:
                return context.getResources().getString(R.string.operator_bead_result_disagree_bead_split);

            default:
                Log.w(getLogTAG(), "Unsupported operator bead result id " + operatorBeadResult.getId());
                return null;
        }

    }

}
