/*
 * Stores, loads and deletes a form's retention container, keyed by the form; saving also receives
 * the form's current answers.
 */
package uk.co.elririx.smartforms.interfaces;

import uk.co.elririx.smartforms.containers.SmartFormAnswers;
import uk.co.elririx.smartforms.containers.SmartFormRetentionContainer;
import uk.co.elririx.smartforms.model.SmartForm;

public interface ISmartFormRetentionContainerRepository {
    void saveRetentionContainer(SmartForm form, SmartFormAnswers answers, SmartFormRetentionContainer retentionContainer);

    SmartFormRetentionContainer getRetentionContainer(SmartForm form);

    void deleteRetentionContainer(SmartForm form);
}
