/*
 * Runs the capture of one smart form at a time. It shows the form through SmartFormPresenter,
 * receives input, date, dropdown and photo events as the presenter's delegate, and records answers
 * into one shared SmartFormAnswers. Answer changes and saves are posted to a private background
 * thread, so they run one at a time in arrival order, while dialog work goes through the
 * presenter's runOnUiThread. m_currentForm links these steps: show sets it, answers are dropped
 * while it is null, and dismiss or completion clears it. A capture starts with captureFormData or
 * reshowForm, which store the callback that later receives the SmartFormResult.
 */
package uk.co.elririx.smartforms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.elririx.dynamicviewbuilder.interfaces.DateTimePickerValueSelectedListener;
import uk.co.elririx.dynamicviewbuilder.interfaces.DynamicViewBuilderLog;
import uk.co.elririx.dynamicviewbuilder.interfaces.OnSpinnerItemSelectedListener;
import uk.co.elririx.dynamicviewbuilder.interfaces.TextChangedWatcher;
import uk.co.elririx.dynamicviewbuilder.objects.GalleryPhoto;
import uk.co.elririx.dynamicviewbuilder.views.PhotoGallery;
import uk.co.elririx.smartforms.annotations.SmartFormClass;
import uk.co.elririx.smartforms.annotations.SmartFormField;
import uk.co.elririx.smartforms.containers.PhotoMetaDataCollection;
import uk.co.elririx.smartforms.containers.SmartFormAnswers;
import uk.co.elririx.smartforms.containers.SmartFormRetentionContainer;
import uk.co.elririx.smartforms.interfaces.ISmartFormEventListener;
import uk.co.elririx.smartforms.interfaces.ISmartFormLocationProvider;
import uk.co.elririx.smartforms.interfaces.ISmartFormPresenterDelegate;
import uk.co.elririx.smartforms.interfaces.ISmartFormRepository;
import uk.co.elririx.smartforms.interfaces.ISmartFormsLogger;
import uk.co.elririx.smartforms.model.PhotoMetaData;
import uk.co.elririx.smartforms.model.SmartForm;
import uk.co.elririx.smartforms.model.SmartFormQuestion;
import uk.co.elririx.smartforms.model.SmartFormResult;
import uk.co.elririx.smartforms.model.SmartFormRetention;
import uk.co.elririx.smartforms.repository.SmartFormRetentionCoordinator;
import uk.co.elririx.smartforms.utils.Convert;
import uk.co.elririx.smartforms.utils.DefaultDebugLog;

public class SmartFormManager implements ISmartFormPresenterDelegate {
    /**
     * These type codes are compared with question.Type in mapResultToObject, where only input,
     * dropdown and date picker questions are copied onto fields.
     */
    public static final int TYPE_INPUT = 1;
    public static final int TYPE_DROPDOWN = 2;
    public static final int TYPE_DATEPICKER = 3;
    public static final int TYPE_PHOTO = 4;
    /**
     * The same pattern is used by the presenter, by the date picker listener when storing answers,
     * and by mapResultToObject when parsing them back, so stored dates round-trip.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final int TYPE_EDITABLE_DROPDOWN = 5;
    private final SmartFormRetentionCoordinator m_retentionCoordinator;
    private final ISmartFormLocationProvider m_locationProvider;
    private final ISmartFormRepository m_repository;
    private final SmartFormPresenter m_presenter;
    private final SmartFormAnswers m_answers;
    /**
     * Its single looper thread serialises the handling of answer events and retention saves, so
     * those run in the order they were posted.
     */
    private final Handler m_dataProcessingHandler;
    private final int m_requestCode;
    /**
     * Read from both the UI thread and the data thread; show sets it, while dismiss and
     * raiseSmartFormCaptureComplete null it.
     */
    private SmartForm m_currentForm;
    private SmartFormCallback m_callback;
    private ISmartFormEventListener m_eventListener;

    public SmartFormManager(
            final FragmentActivity activity,
            final ISmartFormLocationProvider locationProvider,
            final ISmartFormRepository repository,
            final ISmartFormsLogger logger,
            final int requestCode) {
        m_repository = repository;
        m_locationProvider = locationProvider;
        // Starts as a no-op, so raising a result before any capture has set a callback does not
        // fail on null.
        m_callback = (result) -> {
        };
        m_requestCode = requestCode;

        // Falls back to DefaultDebugLog for internal logging, but setDynamicViewBuilderLogger
        // below receives the original argument, so a null logger leaves the dynamic view builder's
        // log untouched.
        final ISmartFormsLogger log;
        if (logger != null) {
            log = logger;
        } else {
            log = new DefaultDebugLog();
        }

        m_answers = new SmartFormAnswers(activity.getResources(), log);
        m_presenter = new SmartFormPresenter(activity, DATE_FORMAT, this, repository, log);
        final HandlerThread handlerThread = new HandlerThread("smartform.datahandler.thread");

        // The thread is started before getLooper, which returns null for a thread that is not
        // alive.
        handlerThread.start();
        m_dataProcessingHandler = new Handler(handlerThread.getLooper());
        m_retentionCoordinator = new SmartFormRetentionCoordinator(activity, repository, log);

        setDynamicViewBuilderLogger(logger);
    }

    @Override
    protected void finalize() {
        // Drops any pending posts, then quits the looper so the background thread can end.
        m_dataProcessingHandler.removeCallbacksAndMessages(null);
        m_dataProcessingHandler.getLooper().quit();
    }

    @Override
    public void afterTextChanged(
            final int questionIndex,
            final Editable editable) {
        textChangedWatcher.afterTextChanged(questionIndex, editable);
    }

    private final TextChangedWatcher textChangedWatcher =
            new TextChangedWatcher() {
                @Override
                public void afterTextChanged(
                        final int index,
                        final Editable editable) {
                    // Text answers are stored as plain strings on the data thread.
                    m_dataProcessingHandler.post(() -> addAnswerToHash(index, editable.toString()));
                }
            };

    @Override
    public void onItemSelected(
            final int index,
            final AdapterView<?> adapterView,
            final View view,
            final int position,
            final long id) {
        onSpinnerItemSelectedListener.onItemSelected(index, adapterView, view, position, id);
    }

    @Override
    public void onEditableItemSelected(
            final int index,
            final String text) {
        // Text typed into an editable dropdown is stored as-is, not as an option id.
        m_dataProcessingHandler.post(() -> addAnswerToHash(index, text));
    }

    @Override
    public void onExistingPhotosLoaded(
            final SmartFormQuestion question,
            final List<GalleryPhoto> photos,
            final SmartFormRetention retentions) {
        m_dataProcessingHandler.post(
                () -> {
                    final PhotoMetaDataCollection photoMetaDatas = PhotoMetaDataCollection.CreateFrom(retentions);

                    // The metadata is added only when the retention holds at least one photo
                    // record.
                    if (photoMetaDatas.count() > 0) {
                        m_answers.addPhotoMetaData(question, photoMetaDatas);
                    }
                });
    }

    @Override
    public void onClearSmartFormTapped(final SmartForm smartForm) {
        m_dataProcessingHandler.post(
                () -> {
                    // Clears retained data, then restarts capture of the same form with the
                    // current callback, so the user gets an empty form.
                    m_retentionCoordinator.clearSmartFormTapped(smartForm);
                    captureFormData(smartForm, m_callback);
                });
    }

    @Override
    public void onSubmitTapped(final SmartForm smartForm) {
        m_dataProcessingHandler.post(
                () -> {
                    // Validation runs on the data thread, after any answer posts queued before the
                    // tap.
                    final List errors = m_answers.validateAnswers(smartForm, m_presenter);

                    if (errors.isEmpty()) {
                        final SmartFormManager.MessageBoxCallback cb =
                                ok -> {
                                    if (ok) {
                                        final SmartFormResult form = new SmartFormResult(smartForm);

                                        form.AnswerPayload = m_answers.json();
                                        form.Answers = m_answers;
                                        // Saved before the posted dismiss and
                                        // raiseSmartFormCaptureComplete, both of which null
                                        // m_currentForm, which saveRetentionContainer passes to
                                        // the coordinator.
                                        saveRetentionContainer();

                                        m_presenter.runOnUiThread(
                                                () -> {
                                                    dismiss();
                                                    raiseSmartFormCaptureComplete(form);
                                                });
                                    }
                                };

                        // The cache is cleared when the completion prompt is shown, before the
                        // user confirms.
                        m_retentionCoordinator.clearCache(smartForm);
                        m_presenter.runOnUiThread(() -> m_presenter.showComplete(cb));
                    } else {
                        m_presenter.runOnUiThread(() -> m_presenter.showError(errors));
                    }
                });
    }

    @Override
    public void onCancelTapped(final SmartForm smartForm) {
        // Runs on the caller's thread rather than the data thread; the result carries no payload,
        // only Cancelled set to true.
        final SmartFormResult result = new SmartFormResult(smartForm);

        result.Cancelled = true;
        m_retentionCoordinator.clearCache(smartForm);

        m_presenter.runOnUiThread(
                () -> {
                    dismiss();
                    raiseSmartFormCaptureComplete(result);
                });
    }

    @Override
    public void onValueSelected(
            final int index,
            final Date date) {
        dateTimePickerValueSelectedListener.onValueSelected(index, date);
    }

    @Override
    public void onPhotoQuestionCaptured(
            final SmartForm smartForm,
            final SmartFormQuestion question,
            final PhotoGallery.ImageData imageData) {
        m_dataProcessingHandler.post(
                () -> {
                    // Stores the image, records its metadata on the question's answer, then
                    // persists the retention container so the photo survives a restart.
                    m_repository.saveSmartFormPhoto(smartForm, question, imageData);

                    final PhotoMetaData photoMetaData = new PhotoMetaData();
                    photoMetaData.created = new Date();
                    photoMetaData.reference = imageData.getUuid();
                    photoMetaData.location = m_locationProvider.lastLocation();

                    addPhotoMetaDataToQuestionAnswer(question, imageData);
                    saveRetentionContainer();
                });
    }

    @Override
    public void onPhotoQuestionDeleted(
            final SmartForm smartForm,
            final SmartFormQuestion question,
            final UUID reference) {
        m_dataProcessingHandler.post(
                () -> {
                    // Deletes the stored photo and its metadata entry, then persists the reduced
                    // answers.
                    m_repository.deleteSmartFormPhoto(smartForm, question, reference);
                    m_answers.removePhotoMetaDataFromQuestionAnswer(question, reference);

                    saveRetentionContainer();
                });
    }

    public void dismiss() {
        // Clearing the current form first makes any answer events still queued on the data thread
        // be dropped.
        m_currentForm = null;
        m_presenter.dismiss();
    }

    public void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {
        m_presenter.onActivityResult(requestCode, resultCode, data);
    }

    public void onPause() {
        // Caches the answers under the current form, which may be null if no capture is running.
        cacheAnswers();
    }

    public void onSaveInstanceState(final Bundle outState) {
        final SmartForm currentForm = m_currentForm;
        // Saves state only while a form is being captured; the form reference goes under the key
        // "current_form".
        if ((outState != null) && (currentForm != null)) {
            outState.putString("current_form", currentForm.Reference);
            m_presenter.saveInstanceState(outState);
        }
    }

    /**
     * Restores the presenter's state and returns the saved form reference, or null when there is
     * no bundle or no reference was stored.
     */
    public String restoreSaveInstanceStateFormReference(final Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return null;
        }

        m_presenter.restoreInstanceState(savedInstanceState);

        return savedInstanceState.getString("current_form");
    }

    public boolean isCapturing() {
        return m_presenter.isShowing();
    }

    public AlertDisposeToken reshowForm(
            final SmartForm smartForm,
            final Bundle savedInstanceState,
            final SmartFormCallback callback) {
        m_callback = callback;

        // Unlike captureFormData, it reuses retention loaded for instance restoration, and it
        // neither clears answers nor removes expired values.
        final AlertDisposeToken token =
                show(
                        smartForm,
                        m_retentionCoordinator.loadContainerForInstanceRestoration(smartForm));
        restoreSaveInstanceStateFormReference(savedInstanceState);

        return token;
    }

    public AlertDisposeToken captureFormData(
            final SmartForm smartForm,
            final SmartFormCallback callback) {
        m_callback = callback;

        // Any form already on screen is dismissed and previous answers are cleared before the new
        // form loads. Only the dialog is dismissed here: show below sets the current form at once,
        // and a full dismiss posted from the data thread would run after it and clear it.
        m_presenter.runOnUiThread(m_presenter::dismiss);
        // Answers are cleared on the calling thread, so answer posts already queued on the data
        // thread may still add to the cleared set; they are dropped only if m_currentForm is null
        // when they run.
        m_answers.clearAnswers();

        // A null form ends the capture at once with a null result and returns a token whose
        // dispose does nothing.
        if (smartForm == null) {
            m_presenter.runOnUiThread(() -> raiseSmartFormCaptureComplete(null));

            return () -> {
            };
        }

        if (m_eventListener != null) {
            m_presenter.runOnUiThread(() -> m_eventListener.OnSmartFormLoaded(smartForm));
        }

        final SmartFormRetentionContainer container =
                m_retentionCoordinator.loadContainerForNewInstance(smartForm);
        // Expired retained values are removed before the form is shown, so they never prefill it.
        container.removeExpiredValues();

        return show(smartForm, container);
    }

    private AlertDisposeToken show(
            final SmartForm smartForm,
            final SmartFormRetentionContainer container) {
        // Set synchronously, before the dialog exists, so answer events that arrive while it is
        // being built are kept.
        m_currentForm = smartForm;

        // The dialog is created later on the UI thread, and the AtomicReference lets the token,
        // called on any thread, see it. Disposing before the dialog exists or after it has closed
        // does nothing.
        final AtomicReference<AlertDialog> dialog = new AtomicReference<>(null);

        m_presenter.runOnUiThread(
                () -> dialog.set(m_presenter.show(smartForm, container, m_requestCode)));

        return () -> {
            final AlertDialog d = dialog.get();

            if (d != null && d.isShowing()) {
                d.dismiss();
            }
        };
    }

    public void setEventListener(final ISmartFormEventListener eventListener) {
        m_eventListener = eventListener;
    }

    public Object mapResultToObject(
            final Context context,
            final Object object,
            final SmartFormResult result)
            throws Exception {
        Object mappedObject = object;
        final ReflectionManager reflectionManager = new ReflectionManager();
        final JSONObject jObj = new JSONObject(result.AnswerPayload);

        // With no object given, it looks for an annotated class whose SmartFormClass value is the
        // same UUID as the form's Reference and instantiates it through its no-arg constructor.
        // The loop does not stop at the first match, so the last matching class wins.
        if (mappedObject == null) {
            final Class[] classes =
                    reflectionManager.getClasses(context, SmartFormClass.class);

            for (final Class clz : classes) {
                final SmartFormClass classAnnotation =
                        (SmartFormClass) clz.getAnnotation(SmartFormClass.class);

                if ((classAnnotation != null) &&
                        UUID.fromString(classAnnotation.value()).equals(UUID.fromString(result.SmartForm.Reference))) {
                    mappedObject = clz.newInstance();
                }
            }
        }

        if (mappedObject == null) {
            return null;
        }

        // Each annotated public field names a question by UUID, and that UUID string is also the
        // key in the JSON answer payload.
        final Field[] fields = reflectionManager.getFields(mappedObject.getClass(), SmartFormField.class);

        for (final Field field : fields) {
            final SmartFormField nameAnnotation =
                    field.getAnnotation(SmartFormField.class);
            final String name = nameAnnotation.value();

            try {
                final SmartFormQuestion question =
                        result.SmartForm.getSmartFormQuestion(UUID.fromString(name));

                // Fields whose UUID is not a question of this form are skipped.
                if (question == null) {
                    continue;
                }

                if (question.Type == TYPE_INPUT) {
                    field.set(mappedObject, Convert.changeType(jObj.get(name), field.getType()));
                } else if (question.Type == TYPE_DROPDOWN) {
                    field.set(
                            mappedObject,
                            Convert.changeType(question.Options[jObj.getInt(name)].Name, field.getType()));
                } else if (question.Type == TYPE_DATEPICKER) {
                    // Date answers are parsed back with DATE_FORMAT in the UK locale.
                    field.set(
                            mappedObject,
                            Convert.changeType(
                                    new SimpleDateFormat(DATE_FORMAT, Locale.UK).parse(jObj.getString(name)),
                                    field.getType()));
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }

        return mappedObject;
    }

    public void setSaveAnswersInContainerFunction(final SaveAnswersInContainer saveAnswersInContainer) {
        m_retentionCoordinator.setSaveAnswersInContainerFunction(saveAnswersInContainer);
    }

    private void cacheAnswers() {
        m_retentionCoordinator.cacheAnswers(m_currentForm, m_answers);
    }

    private void raiseSmartFormCaptureComplete(final SmartFormResult result) {
        // Cleared before the callback, so a capture started inside the callback keeps the current
        // form that its own show sets.
        m_currentForm = null;

        m_callback.SmartFormCaptureComplete(result);
    }

    private void saveRetentionContainer() {
        m_retentionCoordinator.saveAnswers(m_currentForm, m_answers);
    }

    private void addAnswerToHash(
            final int index,
            final Object answer) {
        // A local copy is taken because the UI thread may null the field; when no form is current
        // the answer is dropped, and index selects the question by its position in Questions.
        final SmartForm currentForm = m_currentForm;
        if (currentForm == null) {
            return;
        }

        final SmartFormQuestion smartFormQuestion = currentForm.Questions[index];

        m_answers.addAnswerToHash(smartFormQuestion, answer);
    }

    // region Nested type: AlertDisposeToken
    @FunctionalInterface
    public interface AlertDisposeToken {
        void dispose();
    }
    // endregion

    // region Nested type: MessageBoxCallback
    public interface MessageBoxCallback {
        void execute(boolean completed);
    }
    // endregion

    // region Nested type: SaveAnswersInContainer
    @FunctionalInterface
    public interface SaveAnswersInContainer {
        SmartFormRetentionContainer execute(
                SmartForm smartForm,
                SmartFormAnswers answers,
                SmartFormRetentionContainer existing);
    }
    // endregion

    // region Nested type: SmartFormCallback
    @FunctionalInterface
    public interface SmartFormCallback {
        void SmartFormCaptureComplete(final SmartFormResult result);
    }
    // endregion

    private final OnSpinnerItemSelectedListener onSpinnerItemSelectedListener =
            new OnSpinnerItemSelectedListener() {
                @Override
                public void onItemSelected(
                        final int index,
                        final AdapterView<?> adapterView,
                        final View view,
                        final int position,
                        final long id) {
                    // The spinner row id, not the position, is stored as the answer, and
                    // mapResultToObject later uses it as an index into Options.
                    m_dataProcessingHandler.post(() -> addAnswerToHash(index, id));
                }
            };

    private final DateTimePickerValueSelectedListener dateTimePickerValueSelectedListener
            = new DateTimePickerValueSelectedListener() {

        @Override
        public void onValueSelected(int index, Date value) {
            // The picked date is stored as a DATE_FORMAT string through Joda's DateTime in the
            // default time zone.
            m_dataProcessingHandler.post(() -> addAnswerToHash(index, new DateTime(value).toString(DATE_FORMAT)));
        }
    };


    private void addPhotoMetaDataToQuestionAnswer(
            final SmartFormQuestion question,
            final PhotoGallery.ImageData imageData) {
        // The metadata pairs the image's UUID with the current time and the provider's last known
        // location.
        final PhotoMetaData photoMetaData = new PhotoMetaData();
        photoMetaData.created = new Date();
        photoMetaData.reference = imageData.getUuid();
        photoMetaData.location = m_locationProvider.lastLocation();
        m_answers.addPhotoMetaData(question, photoMetaData);
    }

    private void setDynamicViewBuilderLogger(final ISmartFormsLogger log) {
        // Routes the dynamic view builder's debug and error output to the smart forms logger; with
        // a null logger nothing is installed.
        if (log != null) {
            DynamicViewBuilderLog.Instance.setInstance(
                    new DynamicViewBuilderLog() {
                        @Override
                        public void debug(
                                final String tag,
                                final String msg) {
                            log.debug(tag, msg);
                        }

                        @Override
                        public void error(
                                final String tag,
                                final Throwable t,
                                final String msg) {
                            log.error(tag, t, msg);
                        }
                    });
        }
    }
}
