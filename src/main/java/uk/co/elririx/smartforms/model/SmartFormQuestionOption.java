/*
 * A selectable option of a question, with value equality over Name, Id and Reference.
 */
package uk.co.elririx.smartforms.model;

import java.io.Serializable;
import java.util.UUID;

import uk.co.elririx.smartforms.utils.ObjectsUtils;

public class SmartFormQuestionOption implements Serializable {
    public int Id;
    public String Name;
    public UUID Reference;

    public boolean equals(Object o) {
        if(super.equals(o)) return true;

        if(!(o instanceof SmartFormQuestionOption)) return false;

        SmartFormQuestionOption other = (SmartFormQuestionOption)o;

        if(!ObjectsUtils.Equals(this.Name, other.Name)) return false;
        if(this.Id != other.Id) return false;
        // References match when both are null or both are equal; a null on only one side fails.
        if (!(this.Reference == null && other.Reference == null)) {
            if (this.Reference == null || !(this.Reference.equals(other.Reference))) return false;
        }

        return true;
    }
}
