/*
 * Shows a smart form as a modal AlertDialog whose rows are built by a DynamicViewBuilder, one row
 * per supported question, pre-filled from retained values. show() must run first; it creates the
 * builder and dialog that setError, onActivityResult, isShowing, dismiss and saveInstanceState
 * then act on. User events (text changes, selections, dates, photos, submit, clear, cancel) are
 * passed to the delegate and not handled here. The builder's request code is saved into a Bundle
 * so restoreInstanceState can rebuild the builder after the activity is recreated, before any new
 * show() call.
 */
package uk.co.elririx.smartforms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import uk.co.elririx.dynamicviewbuilder.DynamicViewBuilder;
import uk.co.elririx.dynamicviewbuilder.adapters.SimpleSpinnerAdapter;
import uk.co.elririx.dynamicviewbuilder.interfaces.OnSpinnerItemSelectedListener;
import uk.co.elririx.dynamicviewbuilder.interfaces.TextChangedWatcher;
import uk.co.elririx.dynamicviewbuilder.objects.DynamicView;
import uk.co.elririx.dynamicviewbuilder.views.DateTimePicker;
import uk.co.elririx.dynamicviewbuilder.views.DropDown;
import uk.co.elririx.dynamicviewbuilder.views.Input;
import uk.co.elririx.dynamicviewbuilder.views.PhotoGallery;
import uk.co.elririx.smartforms.containers.DropDownAdapter;
import uk.co.elririx.smartforms.containers.EditableDropDownAdapter;
import uk.co.elririx.smartforms.containers.SmartFormRetentionContainer;
import uk.co.elririx.smartforms.interfaces.IEditableDropDownRepository;
import uk.co.elririx.smartforms.interfaces.ISmartFormPhotoRepository;
import uk.co.elririx.smartforms.interfaces.ISmartFormPresenterDelegate;
import uk.co.elririx.smartforms.interfaces.ISmartFormsLogger;
import uk.co.elririx.smartforms.model.DropDownItem;
import uk.co.elririx.smartforms.model.QuestionTypes;
import uk.co.elririx.smartforms.model.SmartForm;
import uk.co.elririx.smartforms.model.SmartFormPhotoValidation;
import uk.co.elririx.smartforms.model.SmartFormQuestion;
import uk.co.elririx.smartforms.model.SmartFormQuestionOption;
import uk.co.elririx.smartforms.model.SmartFormRetention;
import uk.co.elririx.smartforms.repository.EditableDropDownDefaultRepository;

/**
 * Smart form presenter is responsible for rendering the smart form views to the screen. The smart form is displayed
 * through an alert dialog. Most methods in this presenter should be called on the UI thread.
 */
public class SmartFormPresenter
{
    /**
     * Bundle key for the builder's intent request code; restoreInstanceState uses its absence to
     * detect that no form was shown.
     */
    private static final String REQUEST_CODE_BUNDLE_KEY = "sfp_dvb_reqcod";

    // Spinner item id that stands for the "edit / add new item" entry
    private static final long EDIT_ITEM_ID = EditableDropDownAdapter.DROPDOWN_ID_ADD_CUSTOM;

    private final FragmentActivity activity;

    private final ISmartFormsLogger logger;

    private final ISmartFormPhotoRepository photoRepository;

    private final ISmartFormPresenterDelegate delegate;

    private final String dateFormat;

    /**
     * Null until show() or restoreInstanceState() creates it; each show() replaces it, so later
     * calls act on the most recent form only.
     */
    private DynamicViewBuilder m_dynamicViewBuilder;

    /**
     * The current form dialog; dismiss() sets it back to null so isShowing() then returns false.
     */
    private AlertDialog m_alertDialog;

    /**
     * @param activity        The activity for the smart forms
     * @param dateFormat      Format used to parse retained date values
     * @param delegate        Delegate responding to user interaction events
     * @param photoRepository Repository supplying the photos for photo questions
     * @param logger          Logger for debug and error output
     */
    SmartFormPresenter(final FragmentActivity activity, final String dateFormat, final ISmartFormPresenterDelegate delegate, final ISmartFormPhotoRepository photoRepository,
                       final ISmartFormsLogger logger)
    {
        this.activity = activity;
        this.logger = logger;
        this.photoRepository = photoRepository;
        this.delegate = delegate;
        this.dateFormat = dateFormat;
    }

    /**
     * Shows an error on the Input row at the given index and does nothing if no form is built or
     * that row is not an Input.
     */
    public void setError(String error, int index)
    {
        // The field is copied to a local so the null check and the lookup see the same builder
        // even if show() replaces it meanwhile.
        DynamicViewBuilder dynamicViewBuilder = m_dynamicViewBuilder;
        if (dynamicViewBuilder == null)
        {
            return;
        }

        DynamicView item = dynamicViewBuilder.getItem(index);
        if (item instanceof Input)
        {
            final Input input = (Input) item;

            // Setting the error touches a view, so it is posted to the UI thread and this method
            // can be called from any thread.
            runOnUiThread(() ->
            {
                input.setError(error);
            });
        }
    }

    /**
     * Closing the dialog and clearing the field together means a second call does nothing.
     */
    void dismiss()
    {
        if (m_alertDialog != null)
        {
            m_alertDialog.dismiss();
        }

        m_alertDialog = null;
    }

    boolean isShowing()
    {
        return m_alertDialog != null && m_alertDialog.isShowing();
    }

    /**
     * Camera and picker results reach the form only through this method; before show() or a
     * restore they are logged and dropped.
     */
    void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        logger.debug("SF-PHOT", "SmartFormPresenter onActivityResult called with request code " + requestCode + " and result code " + resultCode);

        if (m_dynamicViewBuilder == null)
        {
            return;
        }

        // The builder was created with the request code given to show(), so it can match the
        // result to its own request.
        m_dynamicViewBuilder.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds every question row, renders them into the inflated layout, then replaces any open
     * form dialog with a new one and shows it.
     */
    AlertDialog show(final SmartForm smartForm, final SmartFormRetentionContainer retainedValues, final int requestCode)
    {
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View formContainerView = inflater.inflate(R.layout.layout_smartform, null);
        ((TextView) formContainerView.findViewById(R.id.smartform_description)).setText(smartForm.Description);

        // A new builder per call, so rows from an earlier form are never mixed into this one.
        m_dynamicViewBuilder = new DynamicViewBuilder(activity, requestCode, BuildConfig.DEBUG);

        for (int i = 0; i < smartForm.Questions.length; i++)
        {
            // Each question is built inside its own try, so one bad question is logged and skipped
            // while the rest still render. Dropdowns with no options and unknown types are skipped
            // quietly. The index i is the question's position in Questions even when earlier ones
            // were skipped.
            try
            {
                final SmartFormQuestion question = smartForm.Questions[i];
                // May be null when nothing was retained; every create method checks for this.
                final SmartFormRetention retained = retainedValues.getRetainedValueForQuestion(question);

                if (question.Type == QuestionTypes.TYPE_INPUT.value)
                {
                    final Input input = createInput(inflater, i, question, retained);
                    m_dynamicViewBuilder.addItem(input);
                }
                else if (question.Type == QuestionTypes.TYPE_DROPDOWN.value && question.Options != null && question.Options.length > 0)
                {
                    final DropDown dropdown = createDropDown(inflater, i, question, retained);
                    m_dynamicViewBuilder.addItem(dropdown);
                }
                else if (question.Type == QuestionTypes.TYPE_EDITABLE_DROPDOWN.value)
                {
                    final DropDown dropDown = createEditableDropDown(inflater, i, smartForm, question, retained);
                    m_dynamicViewBuilder.addItem(dropDown);
                }
                else if (question.Type == QuestionTypes.TYPE_DATEPICKER.value)
                {
                    final DateTimePicker picker = createDateTimePicker(inflater, i, question, retained);
                    m_dynamicViewBuilder.addItem(picker);
                }
                else if (question.Type == QuestionTypes.TYPE_PHOTO.value)
                {
                    final PhotoGallery photoContainer = createPhotoGallery(smartForm, inflater, i, question, retained);
                    m_dynamicViewBuilder.addItem(photoContainer);
                }
            }
            catch (final Exception e)
            {
                logError(e);
            }
        }

        // Rows are rendered only after all have been added, into the container inside the form
        // layout.
        final LinearLayout questionContainer = formContainerView.findViewById(R.id.dynamic_question_container);
        m_dynamicViewBuilder.renderView(questionContainer);

        // The old dialog is closed before the field is overwritten; otherwise it would stay on
        // screen with nothing left to dismiss it.
        if (m_alertDialog != null && m_alertDialog.isShowing())
        {
            m_alertDialog.dismiss();
        }

        m_alertDialog = createAlertDialog(smartForm, formContainerView);
        m_alertDialog.show();

        return m_alertDialog;
    }

    void showComplete(final SmartFormManager.MessageBoxCallback callback)
    {
        final String message = activity.getResources().getString(R.string.completeSmartFormConfirm);
        showMessageBox(message, callback, callback);
    }

    /**
     * Shows every message as a bullet followed by a blank line in one OK-only box; an empty list
     * gives an empty message.
     */
    void showError(final List<String> errorMessages)
    {
        final StringBuilder builder = new StringBuilder();
        for (final String error : errorMessages)
        {
            builder.append("\u2022 ").append(error).append("\r\n\r\n");
        }
        showMessageBox(builder.toString(), null, null);
    }

    void runOnUiThread(final Runnable runnable)
    {
        activity.runOnUiThread(runnable);
    }

    /**
     * Also stores the request code, so restoreInstanceState can rebuild a builder with the same
     * code when none exists.
     */
    void saveInstanceState(final Bundle savedInstanceState)
    {
        final DynamicViewBuilder dynamicViewBuilder = m_dynamicViewBuilder;
        if (dynamicViewBuilder != null)
        {
            dynamicViewBuilder.saveInstanceState(savedInstanceState);
            savedInstanceState.putInt(REQUEST_CODE_BUNDLE_KEY, dynamicViewBuilder.getIntentRequestCode());
        }
    }

    /**
     * After recreation the builder is null; if a request code was saved a new builder is made so
     * its state and later activity results can still be restored.
     */
    void restoreInstanceState(final Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
        {
            return;
        }
        if (m_dynamicViewBuilder == null)
        {
            // No key means no form was built before the save, so there is nothing to restore.
            if (!savedInstanceState.containsKey(REQUEST_CODE_BUNDLE_KEY))
            {
                return;
            }

            final int requestCode = savedInstanceState.getInt(REQUEST_CODE_BUNDLE_KEY);
            m_dynamicViewBuilder = new DynamicViewBuilder(activity, requestCode, BuildConfig.DEBUG);
        }

        m_dynamicViewBuilder.restoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the form dialog. Buttons get empty listeners here only so they exist; the real click
     * handlers are attached once the dialog is shown.
     */
    private AlertDialog createAlertDialog(final SmartForm smartForm, final View questionsView)
    {
        // Not cancellable, so back presses and outside taps cannot close the form; only the
        // delegate's handling of the buttons can.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setView(questionsView).setTitle(smartForm.Name)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.action_OK), (dialog, which) ->
                {/* Overridden further down */})
                .setNeutralButton(getString(R.string.action_clear), (dialog, which) ->
                {/* Overridden further down */});

        if (smartForm.Cancellable)
        {
            builder.setNegativeButton(getString(R.string.action_cancel), (dialog, which) ->
            {/* Overridden further down */});
        }

        final AlertDialog result = builder.create();

        // getButton returns the buttons only after show(). Listeners set directly on the buttons
        // replace AlertDialog's own handling, so a tap does not close the dialog and the delegate
        // decides, for example after validation, whether to dismiss.
        result.setOnShowListener(dialog ->
        {
            // Clear first asks for confirmation, and only a yes reaches the delegate.
            result.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view ->
            {
                SmartFormManager.MessageBoxCallback callback = confirmed ->
                {
                    if (confirmed)
                    {
                        delegate.onClearSmartFormTapped(smartForm);
                    }
                };
                showMessageBox(activity.getResources().getString(R.string.smartFormClearConfirm), callback, callback);
            });

            result.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view ->
                    delegate.onSubmitTapped(smartForm)
            );

            // The negative button exists only for cancellable forms, so this check matches the one
            // used when building.
            if (smartForm.Cancellable)
            {
                result.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view ->
                        delegate.onCancelTapped(smartForm)
                );
            }
        });

        return result;
    }

    /**
     * Builds a text row. The prompt is the description, or the name when the description is null
     * or empty.
     */
    private Input createInput(final LayoutInflater inflater, final int i, final SmartFormQuestion question, final SmartFormRetention retained)
    {
        final String prompt;
        if (question.Description == null || question.Description.length() == 0)
        {
            prompt = question.Name;
        }
        else
        {
            prompt = question.Description;
        }

        final Input.Builder builder = new Input.Builder(activity, i, inflater.inflate(R.layout.layout_smartform_input, null));

        final Input input = builder.setTitle(question.getDisplayName())
                .setScannable(question.Scannable)
                .setPrompt(prompt)
                .setTextChangedWatcher(new TextChangedWatcher()
                {
                    @Override
                    public void afterTextChanged(final int index, final Editable s)
                    {
                        delegate.afterTextChanged(index, s);
                    }
                }).setInputType(question.InputType)
                .create();

        // Any retained value is written back as its string form, e.g. a retained 12.5 gives
        // "12.5".
        if (retained != null && retained.Value != null)
        {
            input.setText(retained.Value.toString());
        }

        return input;
    }

    /**
     * Builds a fixed-option dropdown whose default item comes from the retained numeric value.
     */
    private DropDown createDropDown(final LayoutInflater inflater, final int i, final SmartFormQuestion question, final SmartFormRetention retained)
    {
        List data = new ArrayList<>();

        // For required questions a "---" entry with the not-selected id is put first, so every
        // real option moves down one position.
        if (isDropDownRequired(question))
        {
            data.add(SimpleSpinnerAdapter.createMap(DropDownAdapter.DROPDOWN_INDEX_NOT_SELECTED, "---"));
        }

        for (final SmartFormQuestionOption option : question.Options)
        {
            data.add(SimpleSpinnerAdapter.createMap(option.Id, option.Name));
        }

        // Retained values may arrive as decimal strings, so they are parsed as a double and
        // truncated: "3.0" becomes 3, "2.9" becomes 2. Text that is not a number is logged and the
        // default stays 0.
        int defaultItem = 0;
        try
        {
            if (retained != null && retained.Value != null)
            {
                defaultItem = (int) Double.parseDouble(retained.Value.toString());
            }
        }
        catch (Exception e)
        {
            logError(e);
        }

        final DropDownAdapter adapter = DropDownAdapter.Create(activity, data);

        OnSpinnerItemSelectedListener listener = new OnSpinnerItemSelectedListener()
        {
            @Override
            public void onItemSelected(int index, AdapterView<?> parent, View view, int position, long id)
            {
                // The edit id only shows a toast here; every other selection goes to the delegate
                // with its index and id.
                if (id == EDIT_ITEM_ID)
                {
                    Toast.makeText(activity, "Edit option tapped", Toast.LENGTH_LONG).show();
                }
                else
                {
                    delegate.onItemSelected(index, parent, view, position, id);
                }
            }
        };

        final DropDown.Builder builder = new DropDown.Builder(activity,  i, inflater.inflate(R.layout.layout_smartform_dropdown, null));

        return builder.setTitle(question.getDisplayName())
                .setDefaultItem(defaultItem)
                .setSpinnerAdapter(adapter)
                .setSpinnerItemSelectedListener(listener)
                .create();
    }

    /**
     * Builds a dropdown whose items come from a repository and can be added or deleted by the
     * user.
     */
    private DropDown createEditableDropDown(final LayoutInflater inflater, final int i, final SmartForm form, final SmartFormQuestion question, final SmartFormRetention retained)
    {
        final IEditableDropDownRepository repository = new EditableDropDownDefaultRepository(activity);

        int defaultItem = 0;

        // The default is only looked up for a String value, matched against item titles ignoring
        // case.
        if (retained != null && retained.Value instanceof String)
        {
            String value = ((String) retained.Value);

            // The loop does not stop at the first match, so with duplicate titles the last
            // matching item's id becomes the default.
            for (DropDownItem item : repository.getEditableDropDownItems(form, question))
            {
                if (item.title != null && item.title.equalsIgnoreCase(value))
                {
                    defaultItem = (int) item.id;
                }
            }
        }

        final EditableDropDownAdapter adapter = EditableDropDownAdapter.Create(activity, form, question, repository);

        OnSpinnerItemSelectedListener listener = new OnSpinnerItemSelectedListener()
        {
            @Override
            public void onItemSelected(int index, final AdapterView<?> parent, View view, final int position, long id)
            {
                // Choosing the edit entry opens a dialog for a new item instead of reporting a
                // selection.
                if (id == EDIT_ITEM_ID)
                {
                    AlertDialog.Builder addNewItemDialogBuilder = new AlertDialog.Builder(activity)
                            .setTitle("Add")
                            .setMessage("Add new item")
                            .setCancelable(false);

                    final EditText input = new EditText(activity);
                    addNewItemDialogBuilder.setView(input);
                    addNewItemDialogBuilder.setPositiveButton("Add", (dialog, which) ->
                    {
                        String value = input.getText().toString();

                        // Pattern.matches must match the whole value: with Validation "[0-9]+",
                        // "12a" fails and "12" passes.
                        if (question.hasValidation() && !Pattern.matches(question.Validation, value))
                        {
                            String message = activity.getString(R.string.invalid);

                            if (question.Name != null && question.Name.length() > 0)
                            {
                                message += ": " + question.Name;
                            }

                            new AlertDialog.Builder(activity)
                                    .setTitle(activity.getString(R.string.error))
                                    .setMessage(message)
                                    .create()
                                    .show();

                            // After a rejected value the spinner goes back to position 0 so the
                            // edit entry is not left selected.
                            parent.setSelection(0);

                            return;
                        }

                        // The repository stores the item; only a non-null result refreshes the
                        // adapter and reselects the tapped position.
                        DropDownItem newItem = repository.saveItem(form, question, value);

                        if (newItem != null)
                        {
                            adapter.notifyDataSetChanged();
                            parent.setSelection(position);
                        }
                    });

                    // Cancelling also resets to position 0, for the same reason as a rejected
                    // value.
                    addNewItemDialogBuilder.setNegativeButton("Cancel", (dialog, which) -> parent.setSelection(0));

                    AlertDialog dialog = addNewItemDialogBuilder.create();
                    dialog.show();

                }
                else
                {
                    // Normal picks are looked up by id and passed on by title; ids with no stored
                    // item are ignored.
                    DropDownItem selectedItem = repository.getItem(form, question, id);
                    if (selectedItem != null)
                    {
                        delegate.onEditableItemSelected(index, selectedItem.title);
                    }
                }
            }
        };

        final DropDown dropDown = new DropDown.Builder(activity,  i, inflater.inflate(R.layout.layout_smartform_dropdown, null))
                .setTitle(question.getDisplayName())
                .setDefaultItem(defaultItem)
                .setSpinnerAdapter(adapter)
                .setSpinnerItemSelectedListener(listener)
                .create();

        // Deleting asks first; on yes the item is removed, the spinner is reset to 0, and the
        // adapter is refreshed so the row disappears.
        adapter.setOnDeleteTapped(item ->
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);

            alert.setTitle("Delete?")
                    .setMessage("Delete '" + item.title + "'?")
                    .setPositiveButton("Yes", (dialog, which) ->
            {
                repository.deleteItem(item);

                final AdapterView<?> adapterView = dropDown.getContainerView().findViewById(R.id.spinner);
                adapterView.setSelection(0);

                adapter.notifyDataSetChanged();
            })
                    .setNegativeButton("No", (dialog, which) ->
            {
                // Do nothing
            });

            alert.create().show();
        });

        return dropDown;
    }

    /**
     * True only when Validation is exactly "required", case-sensitive.
     */
    private boolean isDropDownRequired(final SmartFormQuestion question)
    {
        return question.hasValidation() && question.Validation.equals("required");
    }

    /**
     * Builds a date/time row whose start value is the retained date, or the current time.
     */
    private DateTimePicker createDateTimePicker(final LayoutInflater inflater, final int i, final SmartFormQuestion question, final SmartFormRetention retained)
    {
        Date defaultValue = new Date();

        if (retained != null && retained.Value != null)
        {
            try
            {
                // Retained dates are parsed with the configured pattern and Locale.UK; if parsing
                // fails it is logged and the current time is kept.
                final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.UK);
                defaultValue = sdf.parse(retained.Value.toString());
            }
            catch (final Exception e)
            {
                logError(e);
            }
        }

        // The delegate is given the start value before the row exists, so a date counts as chosen
        // even if the user never opens the picker.
        delegate.onValueSelected(i, defaultValue);

        return new DateTimePicker.Builder(activity, activity.getSupportFragmentManager(), i, inflater.inflate(R.layout.layout_smartform_datetime, null))
                .setTitle(question.getDisplayName())
                .setDateTimeTriggerButton(R.id.dateTimeTriggerButton)
                .setDateTimePickerValueSelectedListener(delegate)
                .setDefaultValue(defaultValue)
                .create();
    }

    /**
     * Builds a photo row pre-loaded with the repository's retained photos and capped at the
     * maximum from the question's validation.
     */
    private PhotoGallery createPhotoGallery(final SmartForm form, final LayoutInflater inflater, final int i, final SmartFormQuestion question, final SmartFormRetention retained)
    {
        final SmartFormPhotoValidation validation = SmartFormPhotoValidation.getValidation(question.Validation);

        final List cachedImages = photoRepository.getRetainedPhotos(retained, form, question);

        // Used only in log lines; a missing Reference is logged as the text "null".
        String contextId = question.Reference != null ? question.Reference : "null";

        // The delegate is told about the preloaded photos before the row is created.
        delegate.onExistingPhotosLoaded(question, cachedImages, retained);

        return new PhotoGallery.Builder(activity, i, inflater.inflate(R.layout.layout_smartform_photo_gallery, null), photoRepository.getPhotoFileProviderNamespace())
                .setTitle(question.getDisplayName())
                .setImageProvider(photoRepository)
                .setDeletePhotoListener((viewId, photoUuid) -> delegate.onPhotoQuestionDeleted(form, question, photoUuid))
                .setPhotoCapturedListener((viewId, imageData) ->
                {
                    logger.debug("SF-PHOT", "Photo captured with id " + viewId + " for question " +contextId);

                    delegate.onPhotoQuestionCaptured(form, question, imageData);
                })
                .setOnCapturePhotoListener((viewId, numberOfPhotos, maximumAllowed) ->
                        logger.debug("SF-PHOT", "On capture photo listener called " + viewId + " for question " + contextId))
                .setMaximumNumberPhotos(validation.getMaximumPhotos())
                .setContainerTriggersTakePhoto(true)
                .setPhotos(cachedImages)
                .create();
    }

    /**
     * Shows a non-cancellable box. With no callbacks it has only OK; with a yes callback it has
     * Yes/No, or just OK when no callback is null. Both buttons report through yesCallback, true
     * for yes and false for no; callers here pass the same callback twice.
     */
    private void showMessageBox(final String message, final SmartFormManager.MessageBoxCallback yesCallback, final SmartFormManager.MessageBoxCallback noCallback)
    {
        final AlertDialog.Builder messageBoxBuilder = new AlertDialog.Builder(activity).setTitle(getString(R.string.app_name).toString()).setMessage(message).setCancelable(false);

        if (yesCallback == null && noCallback == null) // Only have a positive button
        {
            messageBoxBuilder.setPositiveButton(getString(R.string.action_OK).toString(), null);
        }
        else if (yesCallback != null) // Have yes / no buttons
        {
            messageBoxBuilder.setPositiveButton(getString(noCallback == null ? R.string.action_OK : R.string.action_yes), (dialog, which) -> yesCallback.execute(true));

            if (noCallback != null)
            {
                messageBoxBuilder.setNegativeButton(getString(R.string.action_no).toString(), (dialog, which) -> yesCallback.execute(false));
            }
        }

        messageBoxBuilder.create().show();
    }

    /**
     * Resolves a string resource and never throws: a missing resource or Resources object gives
     * "**" so dialogs still get a label.
     */
    private CharSequence getString(final int resourceId)
    {
        final Resources resources = activity.getResources();

        if (resources == null)
        {
            return "**";
        }

        try
        {
            return resources.getText(resourceId);
        }
        catch (final Resources.NotFoundException e)
        {
            logError(e);
            return "**";
        }
    }

    /**
     * Errors are logged under this class's simple name, with no extra message.
     */
    private void logError(Throwable e)
    {
        logger.error(this.getClass().getSimpleName(), e, null);
    }
}
