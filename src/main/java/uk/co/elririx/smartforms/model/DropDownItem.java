/*
 * A drop-down entry linked to a form and question by reference strings, with value equality and a
 * case-insensitive ownership check.
 */
package uk.co.elririx.smartforms.model;

import java.io.Serializable;
import java.util.Objects;

public class DropDownItem implements Serializable {
    public long id;
    public String smartFormRef;
    public String questionRef;
    public String title;
    public boolean isFromOriginalQuestion;

    @Override
    public int hashCode() { return (int)id; }

    /**
     * isFromOriginalQuestion is not compared, so items that differ only in that flag are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DropDownItem that = (DropDownItem) o;

        if(this.id != that.id) return false;
        if(!Objects.equals(this.smartFormRef, that.smartFormRef)) return false;
        if(!Objects.equals(this.questionRef, that.questionRef)) return false;
        if(!Objects.equals(this.title, that.title)) return false;

        return true;
    }

    /**
     * Returns false if any of the four references is null; otherwise both must match ignoring
     * case, so "ABC" matches "abc".
     */
    public boolean doesBelongToQuestion(SmartForm smartForm, SmartFormQuestion question) {
        if(smartForm.Reference == null || question.Reference == null) return false;
        if(this.smartFormRef == null || this.questionRef == null) return false;

        return this.smartFormRef.equalsIgnoreCase(smartForm.Reference)
                && this.questionRef.equalsIgnoreCase(question.Reference);
    }

}
