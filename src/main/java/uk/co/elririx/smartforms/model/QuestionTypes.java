/*
 * Question kinds, each carrying the integer code compared against SmartFormQuestion.Type.
 */
package uk.co.elririx.smartforms.model;

public enum QuestionTypes {
    TYPE_INPUT(1),
    TYPE_DROPDOWN(2),
    TYPE_DATEPICKER(3),
    TYPE_PHOTO(4),
    TYPE_EDITABLE_DROPDOWN(5);


    public final int value;

    QuestionTypes(int protoId) {
        this.value = protoId;
    }
}
