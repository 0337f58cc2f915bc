/*
 * Stores per-question values to be offered again later, each with an expiry, in an array matched
 * to questions by case-insensitive reference. Lookups treat an expired entry as absent. Saving
 * refreshes a live entry in place or replaces an expired one with a new entry, and
 * removeExpiredValues drops entries past their expiry.
 */
package uk.co.elririx.smartforms.containers;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import uk.co.elririx.smartforms.model.SmartFormQuestion;
import uk.co.elririx.smartforms.model.SmartFormRetention;

public class SmartFormRetentionContainer {
    /**
     * May be null, which the lookup and removeExpiredValues treat as empty; removeAll leaves an
     * empty array.
     */
    public SmartFormRetention[] Values;

    public SmartFormRetention getRetainedValueForQuestion(SmartFormQuestion question) {

        if(Values == null) {
            return null;
        }

        for (SmartFormRetention retention : Values) {
            // The first entry with a matching reference decides: if it has expired, the result is
            // null even when a later duplicate would match.
            if(retention.Reference.equalsIgnoreCase(question.Reference)) {
                if(!retention.hasExpired())
                {
                    return retention;
                }
                return null;
            }
        }

        return null;
    }

    public void saveAnswerForQuestion(SmartFormQuestion question, SmartFormAnswers answers) {
        // Copies the question's current answer, which may be null, into the retained values.
        Object result = answers.getAnswer(question);

        this.setRetainedValueForQuestion(question, result);
    }

    public void removeExpiredValues() {
        if(Values == null) {
            return;
        }

        List<SmartFormRetention> retentionList = new ArrayList<>();

        for(SmartFormRetention value : Values) {
            if(!value.hasExpired()) {
                retentionList.add(value);
            }
        }

        Values = retentionList.toArray(new SmartFormRetention[0]);
    }

    public void removeAll() {
        Values = new SmartFormRetention[0];
    }

    private void setRetainedValueForQuestion(SmartFormQuestion question, Object value) {
        SmartFormRetention existing = this.getRetainedValueForQuestion(question);

        if(existing == null)
        {
            SmartFormRetention newRetention = new SmartFormRetention();
            newRetention.Reference = question.Reference;
            newRetention.Value = value;
            // The expiry counts from now: with getSecondsRetention of 3600, the entry is valid for
            // one hour.
            DateTime expiry = new DateTime().plusSeconds(question.getSecondsRetention());
            newRetention.ValidTo = expiry.toDate();

            List<SmartFormRetention> retentionList = new ArrayList<>();

            if(Values != null) {
                // An expired entry for this question is replaced, so that lookups find the new one.
                for(SmartFormRetention retention : Values) {
                    if(!retention.Reference.equalsIgnoreCase(question.Reference)) {
                        retentionList.add(retention);
                    }
                }
            }

            retentionList.add(newRetention);

            Values = retentionList.toArray(new SmartFormRetention[0]);
        }
        else
        {
            // A live entry is updated in place, and its expiry restarts from now rather than
            // keeping the old deadline.
            existing.Value = value;
            DateTime expiry = new DateTime().plusSeconds(question.getSecondsRetention());
            existing.ValidTo = expiry.toDate();
        }
    }
}
