/*
 * Keeps answers for a form in two stores: a durable repository supplied by the caller and a cache
 * repository it builds itself. A load method must run first, since it fills both container fields
 * that saving and caching later write into. saveAnswers passes the answers through a replaceable
 * function that rebuilds the durable container, persists the result if there is one, and then
 * writes the cache. Clearing deletes from one or both stores.
 */
package uk.co.elririx.smartforms.repository;

import android.content.Context;

import uk.co.elririx.smartforms.SmartFormManager;
import uk.co.elririx.smartforms.containers.SmartFormAnswers;
import uk.co.elririx.smartforms.containers.SmartFormRetentionContainer;
import uk.co.elririx.smartforms.interfaces.ISmartFormRetentionContainerRepository;
import uk.co.elririx.smartforms.interfaces.ISmartFormsLogger;
import uk.co.elririx.smartforms.model.SmartForm;
import uk.co.elririx.smartforms.model.SmartFormQuestion;

/**
 * Coordinates the storage, retrieval and clearing of retained and cached form answers
 */
public class SmartFormRetentionCoordinator {

    /**
     * Defaults to keeping only answers for questions with a positive retention period; callers may
     * swap it via setSaveAnswersInContainerFunction.
     */
    private SmartFormManager.SaveAnswersInContainer saveAnswersInContainerFunction;

    /**
     * Both containers stay null until one of the load methods runs.
     */
    private SmartFormRetentionContainer m_container;
    private SmartFormRetentionContainer m_cacheContainer;
    private final ISmartFormRetentionContainerRepository repository;
    private final SmartFormCacheRetentionContainerRepository cacheRepository;

    public SmartFormRetentionCoordinator(Context context, ISmartFormRetentionContainerRepository repository, ISmartFormsLogger logger)
    {
        this.repository = repository;
        this.cacheRepository = new SmartFormCacheRetentionContainerRepository(context, logger);
        this.saveAnswersInContainerFunction = (form, answers, container) -> {
            // Returns null, so nothing is persisted, when the container or form is null or there
            // are no answers.
            if (container != null && form != null && answers.hasAnswers()) {
                container.removeAll();
                //we will remove all items in the container and then add back in only retention answers so old data is removed
                for (SmartFormQuestion question : form.Questions) {
                    // A question with retention 0 is dropped even if answered; one with 30 and an
                    // answer is written back.
                    if (question.getSecondsRetention() > 0) {
                        if (answers.hasAnswerForQuestion(question)) {
                            container.saveAnswerForQuestion(question, answers);
                        }
                    }
                }
                return container;
            }
            return null;
        };
    }

    public void clearSmartFormTapped(SmartForm form)
    {
        // we want to clear everything when requested, we don't want selected answers because the user has chosen to clear all
        repository.deleteRetentionContainer(form);
        cacheRepository.deleteRetentionContainer(form);
    }

    public void clearCache(SmartForm form) {
        cacheRepository.deleteRetentionContainer(form);
    }

    public SmartFormRetentionContainer loadContainerForInstanceRestoration(SmartForm form) {
        m_container = repository.getRetentionContainer(form);
        m_cacheContainer = cacheRepository.getRetentionContainer(form);
        // Both loads fill both fields; this one hands back the cached container, the other the
        // durable one.
        return m_cacheContainer;
    }

    public SmartFormRetentionContainer loadContainerForNewInstance(SmartForm form)
    {
        m_container = repository.getRetentionContainer(form);
        m_cacheContainer = cacheRepository.getRetentionContainer(form);
        return m_container;
    }

    public void setSaveAnswersInContainerFunction(SmartFormManager.SaveAnswersInContainer saveAnswersInContainerFunction) {
        this.saveAnswersInContainerFunction = saveAnswersInContainerFunction;
    }

    public void saveAnswers(final SmartForm form, SmartFormAnswers answers)
    {
        // Before any load m_container is null, so the default function returns null and the
        // repository is not written.
        SmartFormRetentionContainer updatedContainer = saveAnswersInContainerFunction.execute(form, answers, m_container);
        if (updatedContainer != null) {
            repository.saveRetentionContainer(form, answers, updatedContainer);
        }
        // The cache is written even when the durable save was skipped.
        cacheAnswers(form, answers);
    }

    public void cacheAnswers(SmartForm form, SmartFormAnswers answers)
    {
        if (m_cacheContainer != null && form != null)
        {
            cacheRepository.saveRetentionContainer(form, answers, m_cacheContainer);
        }
    }
}
