/*
 * Outcome of filling a form: the form, an answer payload string, a cancelled flag and structured
 * answers.
 */
package uk.co.elririx.smartforms.model;

import java.io.Serializable;

import uk.co.elririx.smartforms.containers.SmartFormAnswers;
import uk.co.elririx.smartforms.utils.ObjectsUtils;

public class SmartFormResult implements Serializable {
    public SmartForm SmartForm;
    public String AnswerPayload;
    public boolean Cancelled;
    public SmartFormAnswers Answers;

    public SmartFormResult(SmartForm sf) {
        this.SmartForm = sf;
    }

    public boolean equals(Object o) {
        // Equality covers Cancelled, AnswerPayload and the form, but not Answers.
        if(super.equals(o)) return true;

        if(!(o instanceof SmartFormResult)) return false;

        SmartFormResult other = (SmartFormResult)o;

        if(other.Cancelled != this.Cancelled) return false;
        if(!ObjectsUtils.Equals(this.AnswerPayload, other.AnswerPayload)) return false;
        if(!ObjectsUtils.Equals(this.SmartForm, other.SmartForm)) return false;

        return true;
    }
}
