/*
 * A form definition made of metadata and an ordered question array. It provides value equality and
 * lookup of a question by either of its two UUIDs.
 */
package uk.co.elririx.smartforms.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.UUID;

import uk.co.elririx.smartforms.utils.ObjectsUtils;

public class SmartForm implements Serializable {
    public String Reference;
    public String Name;
    public String Description;
    public int Stage;
    public boolean Cancellable = false;
    public boolean EnableValidation = true;
    public SmartFormQuestion[] Questions;

    public SmartForm() {
    }

    public boolean equals(Object o) {
        // After the identity check it compares Stage, Name, Description, the questions element by
        // element, and both flags; Reference is not compared.
        if(super.equals(o)) return true;

        if(!(o instanceof SmartForm)) return false;

        SmartForm other = (SmartForm)o;

        if(this.Stage != other.Stage) return false;
        if(!ObjectsUtils.Equals(this.Name, other.Name)) return false;
        if(!ObjectsUtils.Equals(this.Description, other.Description)) return false;
        if(!Arrays.equals(this.Questions, other.Questions)) return false;
        if(this.Cancellable != other.Cancellable) return false;
        if(this.EnableValidation != other.EnableValidation) return false;

        return true;

    }

    public SmartFormQuestion getSmartFormQuestion(UUID referenceUUID) {
        // Linear scan that parses each question's Reference and returns null when none matches;
        // Questions must be non-null.
        for(SmartFormQuestion sfq: Questions) { if(sfq.getUUID().equals(referenceUUID)) return sfq; }

        return null;
    }

    /**
     * Same scan using QuestionReference, so every question checked before a match needs a
     * parseable QuestionReference, or parsing throws.
     */
    public SmartFormQuestion getSmartFormQuestionByQuestionReference(UUID referenceUUID) {
        for(SmartFormQuestion sfq: Questions) {
            if(sfq.getQuestionUUID().equals(referenceUUID)) return sfq;
        }

        return null;
    }

}
