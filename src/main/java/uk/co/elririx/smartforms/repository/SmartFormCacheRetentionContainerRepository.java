/*
 * Persists the retained answers of each form as a JSON file in the app cache directory, one file
 * per form reference. getRetentionContainer reads that file in full and parses it into a
 * CacheContainer. It falls back to an empty container when the file is absent, parses to null, or
 * any exception is thrown and logged. saveRetentionContainer acts only on CacheContainer
 * instances: it calls removeAll, records each question's current answer with a one-day expiry,
 * then overwrites the file. The nested CacheContainer finds retained values by question reference,
 * ignoring case, and either appends to or updates its Values array.
 */
package uk.co.elririx.smartforms.repository;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

import uk.co.elririx.smartforms.containers.SmartFormAnswers;
import uk.co.elririx.smartforms.containers.SmartFormRetentionContainer;
import uk.co.elririx.smartforms.interfaces.ISmartFormRetentionContainerRepository;
import uk.co.elririx.smartforms.interfaces.ISmartFormsLogger;
import uk.co.elririx.smartforms.model.SmartForm;
import uk.co.elririx.smartforms.model.SmartFormQuestion;
import uk.co.elririx.smartforms.model.SmartFormRetention;

public class SmartFormCacheRetentionContainerRepository implements ISmartFormRetentionContainerRepository {

    private final Context context;
    private final ISmartFormsLogger logger;
    private final Gson gson;

    private static final String TAG = "SFCache";

    public SmartFormCacheRetentionContainerRepository(Context context, ISmartFormsLogger logger) {
        this.context = context;
        this.logger = logger;
        // A plain Gson instance with default settings serves both reading and writing.
        this.gson = new GsonBuilder().create();
    }

    @Override
    public SmartFormRetentionContainer getRetentionContainer(SmartForm smartForm) {

        try {
            File retentionFile = getRetentionValuesPath(smartForm);
            // A missing file skips the read and ends in an empty container below, so callers
            // always get a non-null result.
            if (retentionFile.exists()) {

                final StringBuilder stringBuilder = new StringBuilder();
                String line;

                try (BufferedReader reader = new BufferedReader(new FileReader(retentionFile))) {
                    // readLine strips line terminators, so the lines are joined without them; Gson
                    // does not need whitespace between tokens, and it escapes newlines inside
                    // strings.
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                }

                // Parsing into CacheContainer rather than the base class matters:
                // saveRetentionContainer ignores any container that is not a CacheContainer. Gson
                // returns null for empty text, which the next check turns into an empty container.
                final CacheContainer retentionContainer = gson.fromJson(stringBuilder.toString(), CacheContainer.class);
                if (retentionContainer == null) {
                    return new CacheContainer();
                }
                return retentionContainer;
            }
        } catch (Exception ex) {
            // Read and parse failures, malformed JSON included, are only logged; the caller still
            // gets an empty container.
            logger.error(TAG, ex, ex.getMessage());
        }

        return new CacheContainer();
    }

    @Override
    public void saveRetentionContainer(SmartForm smartForm, SmartFormAnswers answers,
                                       SmartFormRetentionContainer retainedValues) {
        // A container of any other type is ignored silently, and nothing is written.
        if (!(retainedValues instanceof CacheContainer)) {
            return;
        }
        final CacheContainer container = (CacheContainer) retainedValues;

        try {
            // removeAll runs first, and each question's answer is then recorded again with a fresh
            // expiry.
            container.removeAll();

            // Every question in the form gets an entry holding whatever getAnswer returns for it.
            for (SmartFormQuestion question : smartForm.Questions) {
                container.saveAnswerForQuestion(question, answers);
            }

            final File retentionFile = getRetentionValuesPath(smartForm);
            // FileOutputStream truncates an existing file, so each save replaces the whole
            // previous content. getBytes uses the platform default charset.
            try (FileOutputStream stream = new FileOutputStream(retentionFile)) {
                stream.write(gson.toJson(container).getBytes());
            }
        } catch (Exception ex) {
            logger.error(TAG, ex, ex.getMessage());
        }
    }

    @Override
    public void deleteRetentionContainer(SmartForm smartForm) {
        final File retentionFile = getRetentionValuesPath(smartForm);
        if (retentionFile.exists()) {
            // The result of delete is not checked, so a failed delete goes unreported.
            retentionFile.delete();
        }
    }

    private File getRetentionValuesPath(SmartForm smartForm) {
        // The reference is appended straight after the prefix: reference "F1" gives
        // "smartform-retentionF1.json" in the shared cache directory.
        String filename = "smartform-retention" + smartForm.Reference + ".json";
        return new File(context.getCacheDir(), filename);
    }


    public static class CacheContainer extends SmartFormRetentionContainer {

        @Override
        public SmartFormRetention getRetainedValueForQuestion(SmartFormQuestion question) {
            // Values stays null until the first answer is saved.
            if (Values == null) {
                return null;
            }

            for (SmartFormRetention val : Values) {
                // The first case-insensitive match wins, so references "q1" and "Q1" share a
                // single entry.
                if (val.Reference.equalsIgnoreCase(question.Reference)) {
                    return val;
                }
            }
            return null;
        }

        @Override
        public void saveAnswerForQuestion(SmartFormQuestion question, SmartFormAnswers answers) {

            final SmartFormRetention retainedValue = getRetainedValueForQuestion(question);
            final Object answer = answers.getAnswer(question);
            // The expiry is one calendar day after the moment of saving, in the device's default
            // time zone. A save at 10:00 gives a ValidTo of 10:00 the next day.
            final Date retainedUntil = new DateTime().plusDays(1).toDate();

            if (retainedValue == null) {
                final SmartFormRetention newVal = new SmartFormRetention();
                newVal.Reference = question.Reference;
                newVal.Value = answer;
                newVal.ValidTo = retainedUntil;

                // Values is an array, so it is copied into a list, extended by one entry and
                // converted back, growing its length by one.
                List<SmartFormRetention> values = new ArrayList<>();
                if (Values != null) {
                    values.addAll(Arrays.asList(Values));
                }
                values.add(newVal);
                Values = values.toArray(new SmartFormRetention[0]);
            } else {
                // An existing entry is updated in place, which changes the array the container
                // already holds.
                retainedValue.Value = answer;
                retainedValue.ValidTo = retainedUntil;
            }
        }

        @Override
        public void removeExpiredValues() {
            // Drops only the values whose ValidTo has passed.
            super.removeExpiredValues();
        }
    }
}
