/*
 * A single form question holding identifiers, display text, validation text, type codes, options
 * and retention. It offers value equality and UUID parsing of its two references. Its display name
 * appends photo limits and a retention marker. Retention in seconds comes from SecondsRetention,
 * or otherwise from days.
 */
package uk.co.elririx.smartforms.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.UUID;

import uk.co.elririx.smartforms.utils.ObjectsUtils;

public class SmartFormQuestion implements Serializable {
    /**
     * Regex requiring at least one character that is not a newline.
     */
    public static String VALIDATION_REQUIRED = "[^\n]+";
    /**
     * Regex accepting only digits, including an empty string.
     */
    public static String VALIDATION_NUMERIC = "^[0-9]*$";

    public String Reference;
    public String Name;
    public String Description;
    public String Validation;
    public String QuestionReference;
    public int Type;
    public int InputType;
    public boolean Scannable = true;
    public SmartFormQuestionOption[] Options;
    public Integer SecondsRetention;
    private Integer DaysRetention;

    /// Overrides default constructor to ensure that InputType is set
    public SmartFormQuestion() {
        this.InputType = android.text.InputType.TYPE_CLASS_TEXT;
    }

    public boolean equals(Object o) {
        // After the identity check it compares field by field, including both retention values and
        // the options array element by element; hashCode is not overridden.
        if(super.equals(o)) return true;

        if(!(o instanceof SmartFormQuestion)) return false;

        SmartFormQuestion other = (SmartFormQuestion)o;

        if(!ObjectsUtils.Equals(this.DaysRetention, other.DaysRetention)) return false;
        if(!ObjectsUtils.Equals(this.SecondsRetention, other.SecondsRetention)) return false;
        if(!ObjectsUtils.Equals(this.Description, other.Description)) return false;
        if(!ObjectsUtils.Equals(this.Name, other.Name)) return false;
        if(!ObjectsUtils.Equals(this.Reference, other.Reference)) return false;
        if(!(this.QuestionReference == null && other.QuestionReference == null)) {
            if(!ObjectsUtils.Equals(this.QuestionReference, other.QuestionReference)) return false;
        }
        if(this.Scannable != other.Scannable) return false;
        if(!ObjectsUtils.Equals(this.Validation, other.Validation)) return false;
        if(this.Type != other.Type) return false;
        if(this.InputType != other.InputType) return false;
        if(!Arrays.equals(this.Options, other.Options)) return false;


        return true;


    }

    public int getSecondsRetention(){
        // An explicit SecondsRetention wins; otherwise days are converted, so 2 days gives 172800
        // and no retention gives 0.
        if(SecondsRetention == null){
            return getDaysRetentionInSeconds();
        }
        else{
            return SecondsRetention;
        }
    }

    public boolean hasValidation() {
        return Validation != null && !Validation.isEmpty();
    }

    public String getDisplayName() {
        String displayName = Name;

        if(hasValidation()) {
            // Photo questions treat Validation as photo-limit text; other types get only the
            // retention marker.
            if(Type == QuestionTypes.TYPE_PHOTO.value)
            {
                try {
                    SmartFormPhotoValidation validation = SmartFormPhotoValidation.getValidation(Validation);

                    // The minimum is shown only above 1: min 2 and max 6 give " (2 min, 6 max)",
                    // while min 1 and max 4 give " (4 max)".
                    String minPhotos = ((validation.getMinimumPhotos() > 1) ? String.format("%d min, ", validation.getMinimumPhotos()) : "");
                    displayName += String.format(" (%s%d max)", minPhotos, validation.getMaximumPhotos());
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
            }

            // The asterisk reflects only DaysRetention, not SecondsRetention, and is added only
            // when validation is present.
            displayName += ((getDaysRetentionInSeconds()>0)?"*":"");
        }
        return displayName;
    }

    public UUID getUUID() {
        return UUID.fromString(this.Reference);
    }

    public UUID getQuestionUUID() {
        return UUID.fromString(this.QuestionReference);
    }

    // Converts the retention in days to seconds
    private int getDaysRetentionInSeconds() {
        if(DaysRetention == null) return 0;
        // 86400 is the number of seconds per day.
        return DaysRetention * 86400;
    }
}
