/*
 * A form fragment that collects a machine serial number, a joint number, a welding standard, a
 * pipe material, and a pipe size with SDR. The size and SDR are either picked from fixed spinner
 * lists or typed as a custom size and wall thickness, and the result goes to the host activity as
 * BeadParameters. newInstance seeds a PipeDetails from earlier parameters; that record,
 * selectedWeldingStandard and pipeInputMode are the shared state the listeners and setters write
 * to. onResume runs initForm, which fills the views from that state, rebuilds the adapters and
 * wires the listeners. Next runs validateForm, then a confirmation dialog, and only then calls the
 * host's beadDetailsFragmentFinished.
 */
package com.dalrelor.bdi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalrelor.bdi.adapters.MaterialAdapater;
import com.dalrelor.bdi.adapters.PipeSDRAdapter;
import com.dalrelor.bdi.adapters.PipeSizeAdapater;
import com.dalrelor.bdi.helpers.MathHelper;
import com.dalrelor.bdi.helpers.StringHelper;
import com.dalrelor.bdi.interfaces.Material;
import com.dalrelor.bdi.interfaces.WeldingStandard;
import com.dalrelor.bdi.materials.PE100;
import com.dalrelor.bdi.materials.PE80;
import com.dalrelor.bdi.objects.BeadParameters;
import com.dalrelor.bdi.objects.PipeDetails;
import com.dalrelor.bdi.objects.PipeInputMode;
import com.dalrelor.bdi.weldingstandards.Custom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BeadDetailsFragment extends Fragment {

    private static final String TAG = "JobDetailsFragment";

    private String getLogTAG(){
        return TAG;
    }

    /**
     * Set in onAttach to the host context, which must implement the listener; every action that
     * leaves the form goes through it.
     */
    private BeadDetailsFragmentListener fragmentCallback;

    // form fields
    private EditText machineSerialNumberEditText = null;
    private EditText jointNumberEditText = null;
    private Button jointNumberIncrementButton = null;
    private Button jointNumberDecrementButton = null;
    private TextView weldingStandardTextView = null;
    private RadioGroup pipeInputRadioGroup = null;
    private LinearLayout pipeInputViewStandardLinearLayout = null;
    private LinearLayout pipeInputViewCustomLinearLayout = null;
    private Spinner pipeMaterialSpinner = null;
    private Spinner pipeDiameterSpinner = null;
    private Spinner pipeSDRSpinner = null;
    private EditText pipeCustomSizeEditText = null;
    private EditText pipeCustomWallThicknessEditText = null;

    // spinner adapters
    private ArrayList<Material> materials;
    /**
     * Rebuilt by refreshAdapters on every initForm, so they always point at the current theme
     * wrapper.
     */
    private MaterialAdapater pipeMaterialAdapter;
    private PipeSizeAdapater pipeDiameterAdapter;
    private PipeSDRAdapter pipeSDRAdapter;

    // local state variables
    private PipeInputMode pipeInputMode;

    // data
    private WeldingStandard selectedWeldingStandard = null;
    /**
     * The one mutable record the form edits in place; created in newInstance and replaced with an
     * empty one by the Clear dialog.
     */
    private PipeDetails selectedPipeDetails = null;

    /**
     * State is written straight into fields rather than an arguments Bundle; setRetainInstance in
     * onCreate keeps this instance, and so these fields, across configuration changes.
     */
    protected static BeadDetailsFragment newInstance(BeadParameters details, List<WeldingStandard> supportedWeldingStandards){
        BeadDetailsFragment fragment = new BeadDetailsFragment();

        // Both materials are built here, so a restored material is one of these same instances and
        // the equals match in initialiseMaterialSpinner finds it.
        fragment.materials = new ArrayList<>();
        fragment.materials.add(new PE80());
        fragment.materials.add(new PE100());

        fragment.selectedPipeDetails = new PipeDetails();

        // With null details the record stays empty and no welding standard or material is chosen;
        // validateForm will flag them.
        if (details != null) {

            fragment.selectedPipeDetails.setMachineBDIUUID(details.getMachineBDIUUID());
            fragment.selectedPipeDetails.setMachineSerialNumber(details.getMachineSerialNumber());
            fragment.selectedPipeDetails.setWeldNumber(details.getWeldNumber());
            fragment.selectedPipeDetails.setIsCustomPipe(details.getIsCustomPipeSize());
            fragment.selectedPipeDetails.setSize(details.getPipeSize());
            fragment.selectedPipeDetails.setSDR(details.getPipeSDR());

            // The restored mode decides which input panel initForm shows first.
            fragment.pipeInputMode = fragment.selectedPipeDetails.getIsCustomPipe() ? PipeInputMode.CUSTOM : PipeInputMode.STANDARD;

            // Matched by id; if no supported standard has the stored id, selectedWeldingStandard
            // stays null and must be picked again.
            for(WeldingStandard w : supportedWeldingStandards){
                if(w.id() == details.getWeldingStandardID()){
                    fragment.selectedWeldingStandard = w;
                    break;
                }
            }

            // Same id lookup for the material; no match leaves the material unset.
            for(Material m : fragment.materials){
                if(m.id() == details.getPipeMaterialID()){
                    fragment.selectedPipeDetails.setMaterial(m);
                    break;
                }
            }

        } else {

            fragment.pipeInputMode = PipeInputMode.STANDARD;

        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allow fragment to survive config change
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LayoutInflater localInflater = LayoutInflater.from(getContextThemeWrapper());
        // Inflated through the themed wrapper so the layout is styled by Theme_AppCompat_Light
        // over the activity's context.
        View v = localInflater.inflate(R.layout.fragment_bead_details, container, false);

        machineSerialNumberEditText = v.findViewById(R.id.edittext_machine_serial_number);
        jointNumberEditText = v.findViewById(R.id.edittext_joint_number);
        jointNumberDecrementButton = v.findViewById(R.id.decrement_button);
        jointNumberIncrementButton = v.findViewById(R.id.increment_button);
        weldingStandardTextView = v.findViewById(R.id.textview_welding_standard);
        pipeMaterialSpinner = v.findViewById(R.id.spinner_pipe_material);
        pipeInputRadioGroup = v.findViewById(R.id.radiogroup_pipe_input);
        pipeInputViewStandardLinearLayout = v.findViewById(R.id.pipe_input_view_standard);
        pipeInputViewCustomLinearLayout = v.findViewById(R.id.pipe_input_view_custom);
        pipeDiameterSpinner = v.findViewById(R.id.spinner_pipe_diameter);
        pipeSDRSpinner = v.findViewById(R.id.spinner_pipe_sdr);
        pipeCustomSizeEditText = v.findViewById(R.id.edittext_custom_pipe_size);
        pipeCustomWallThicknessEditText = v.findViewById(R.id.edittext_custom_pipe_wall_thickness);

        ImageButton machineSerialNumberScanButton = v.findViewById(R.id.button_machine_serial_number_scan);
        machineSerialNumberScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Scan machine serial number button clicked");
                // Scanning is left wholly to the host; this fragment only raises the request.
                fragmentCallback.beadDetailsRequestBarcode();
            }
        });

        weldingStandardTextView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The text view stands in for a spinner: the standard is chosen outside this
                // fragment and pushed back through setWeldingStandard.
                fragmentCallback.beadDetailsManageWeldingStandardsRequested();
            }
        });

        View clearButton = v.findViewById(R.id.clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle(R.string.dialog_clear_title);
                builder.setMessage(R.string.dialog_clear_message);
                builder.setPositiveButton(R.string.action_clear, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the record and the standard are reset; pipeInputMode is kept, and
                        // in standard mode initForm then reads the spinners' current selections
                        // into the new record.
                        selectedPipeDetails = new PipeDetails();
                        selectedWeldingStandard = null;
                        initForm();
                    }
                });
                builder.setNegativeButton(R.string.action_cancel, null);
                builder.create().show();
            }
        });

        View nextButton = v.findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation and confirmation both happen inside finish before the host is told
                // anything.
                finish();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails fast at attach time, so fragmentCallback is never an unrelated type when a
            // button is pressed.
            fragmentCallback = (BeadDetailsFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context +
                    " must implement BeadDetailsFragmentListener");
        }
    }

    /**
     * Callbacks the host must provide: receiving finished parameters, running a barcode scan, and
     * managing welding standards.
     */
    public interface BeadDetailsFragmentListener {
        void beadDetailsFragmentFinished(BeadParameters bead);
        void beadDetailsRequestBarcode();
        void beadDetailsManageWeldingStandardsRequested();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The form is rebuilt from stored state on every resume, including after a configuration
        // change, when the retained fragment gets fresh views from onCreateView.
        initForm();

        // Focus starts on the serial number field, with an implicit request to show the soft
        // keyboard.
        machineSerialNumberEditText.requestFocus();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(jointNumberEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * With updateEditText true the field is rewritten and the cursor moved to the end; either way
     * the value is stored in the record. Watchers pass false because rewriting the text from
     * inside afterTextChanged would fire the watcher again.
     */
    public void setMachineSerialNumber(String machineSerialNumber, boolean updateEditText){
        if (updateEditText) {
            machineSerialNumberEditText.setText(String.valueOf(machineSerialNumber));
            machineSerialNumberEditText.setSelection(machineSerialNumberEditText.getText().length());
        }
        selectedPipeDetails.setMachineSerialNumber(machineSerialNumber);
    }

    /**
     * Must run after onCreateView has bound the views, since every step below reads or writes
     * them.
     */
    private void initForm() {
        setMachineSerialNumber(selectedPipeDetails.getMachineSerialNumber(), true);
        // Stores each edit into the record without touching the field.
        machineSerialNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setMachineSerialNumber(machineSerialNumberEditText.getText().toString(), false);
            }
        });

        // An empty field stores a null weld number, since getJointNumber returns null for empty
        // text.
        setJointNumber(selectedPipeDetails.getWeldNumber(), true);
        jointNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setJointNumber(getJointNumber(), false);
            }
        });

        // Keeps the stored size in step with the typed size; it also fires when
        // copyStandardPipeDetailsToCustom writes this field.
        pipeCustomSizeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setPipeSizeFromCustom();
            }
        });

        // Each thickness edit stores an SDR re-derived from the stored size and the typed
        // thickness.
        pipeCustomWallThicknessEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setPipeSDRFromCustom();
            }
        });

        jointNumberDecrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decrementJointNumber();
            }
        });

        jointNumberIncrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                incrementJointNumber();
            }
        });

        // Order matters: spinners need their adapters first, and updatePipeInputMode in standard
        // mode reads the spinners' selected items, so they must already be set up.
        refreshAdapters();
        initialiseSpinners();
        updatePipeInputMode(true);

        // Installed after the initial updatePipeInputMode(true), so the first programmatic check
        // does not come back through this listener; false is passed because the group already
        // shows the user's choice.
        pipeInputRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (R.id.radio_pipe_input_standard == checkedId) {
                    pipeInputMode = PipeInputMode.STANDARD;
                    updatePipeInputMode(false);

                } else if (R.id.radio_pipe_input_custom == checkedId) {
                    pipeInputMode = PipeInputMode.CUSTOM;
                    updatePipeInputMode(false);
                }
            }
        });
    }

    /**
     * An empty field counts as 1, so the first tap gives 0; the value never drops below 0, e.g. 5
     * becomes 4 and 0 stays 0.
     */
    private void decrementJointNumber() {
        Integer currentJointNumber = getJointNumber();
        if (null == currentJointNumber) {
            currentJointNumber = 1;

        } if (currentJointNumber > 0) {
            setJointNumber(currentJointNumber - 1, true);
        }
    }

    /**
     * An empty field counts as 0, so the first tap gives 1; the Integer.MAX_VALUE check stops the
     * +1 from overflowing.
     */
    private void incrementJointNumber() {

        Integer currentJointNumber = getJointNumber();
        if (null == currentJointNumber) {
            currentJointNumber = 0;

        } if (currentJointNumber < Integer.MAX_VALUE) {
            setJointNumber(currentJointNumber + 1, true);
        }
    }

    /**
     * Carries the current size and SDR over when switching to custom input, so the custom fields
     * start from the last standard values, or from the stored custom values when the form is
     * restored.
     */
    private void copyStandardPipeDetailsToCustom() {
        if(selectedPipeDetails != null) {
            pipeCustomSizeEditText.setText(String.valueOf(selectedPipeDetails.getSize()));
        }

        // The thickness is written to two decimals with a point, as Double.parseDouble reads it, and
        // its watcher then re-derives the SDR from that text rather than keeping the standard value.
        pipeCustomWallThicknessEditText.setText(String.format(Locale.US, "%.2f", calculateCustomWallThickness()));
    }

    /**
     * Keeps the radio group, the visible panel, the stored size and SDR, and the custom flag
     * consistent with pipeInputMode.
     */
    private void updatePipeInputMode(Boolean updateRadioGroup) {

        switch (pipeInputMode) {
            case STANDARD:
                if (updateRadioGroup) {
                    pipeInputRadioGroup.check(R.id.radio_pipe_input_standard);
                }
                pipeInputViewStandardLinearLayout.setVisibility(View.VISIBLE);
                pipeInputViewCustomLinearLayout.setVisibility(View.GONE);

                setPipeSizeFromStandard();
                setPipeSDRFromStandard();

                selectedPipeDetails.setIsCustomPipe(false);
                break;

            case CUSTOM:
                // Done first so the setPipe...FromCustom calls below read the freshly written text
                // rather than stale input.
                copyStandardPipeDetailsToCustom();

                if (updateRadioGroup) {
                    pipeInputRadioGroup.check(R.id.radio_pipe_input_custom);
                }
                pipeInputViewStandardLinearLayout.setVisibility(View.GONE);
                pipeInputViewCustomLinearLayout.setVisibility(View.VISIBLE);

                // Reads back what was just written, so the stored SDR becomes the one re-derived
                // from the two-decimal thickness text, not the exact standard value.
                setPipeSizeFromCustom();
                setPipeSDRFromCustom();

                selectedPipeDetails.setIsCustomPipe(true);
        }
    }

    /**
     * Entry point for a standard chosen outside the fragment; it only stores the standard and
     * updates its label.
     */
    public void setWeldingStandard(WeldingStandard weldingStandard){
        selectedWeldingStandard = weldingStandard;
        initialiseWeldingStandardFakeSpinner();
    }

    /**
     * Called from each initForm, so every resume gets new adapters bound to a fresh theme wrapper.
     */
    private void refreshAdapters(){
        refreshMaterialSpinner();
        refreshDiameterSpinner();
        refreshSDRAdapter();
    }

    private void refreshMaterialSpinner(){
        Log.v(getLogTAG(), "Refreshing materials");
        ContextThemeWrapper contextThemeWrapper = getContextThemeWrapper();
        pipeMaterialAdapter = new MaterialAdapater(contextThemeWrapper, materials);
    }

    private void refreshDiameterSpinner(){
        Log.v(getLogTAG(), "Refreshing diameters");
        // Fixed list of standard diameters; confirmBeadParameters shows pipe size in mm.
        List<Integer> pipes = new ArrayList<>();
        pipes.add(110);
        pipes.add(125);
        pipes.add(140);
        pipes.add(160);
        pipes.add(180);
        pipes.add(200);
        pipes.add(225);
        pipes.add(250);
        pipes.add(280);
        pipes.add(315);
        pipes.add(355);
        pipes.add(400);
        pipes.add(450);
        pipes.add(500);
        pipes.add(560);
        pipes.add(630);
        pipes.add(710);
        pipes.add(800);
        pipes.add(900);
        pipes.add(1000);

        // Get a theme wrapper
        ContextThemeWrapper contextThemeWrapper = getContextThemeWrapper();
        pipeDiameterAdapter = new PipeSizeAdapater(contextThemeWrapper, pipes);
    }

    /**
     * Returns a new wrapper on each call; it depends on getActivity, so it is only usable while
     * the fragment is attached.
     */
    private ContextThemeWrapper getContextThemeWrapper() {
        // Helper function to get a theme wrapper
        return new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light);
    }

    private void refreshSDRAdapter(){
        Log.v(getLogTAG(), "Refreshing SDRs");

        // Fixed list of standard SDR values; custom input is the only way to get an SDR outside
        // this list.
        List<Double> SDRs = new ArrayList<>();
        SDRs.add(7.4);
        SDRs.add(9.0);
        SDRs.add(11.0);
        SDRs.add(13.6);
        SDRs.add(17.0);
        SDRs.add(17.6);
        SDRs.add(21.0);
        SDRs.add(26.0);
        SDRs.add(33.0);
        SDRs.add(41.0);

        // Get a theme wrapper
        ContextThemeWrapper contextThemeWrapper = getContextThemeWrapper();
        pipeSDRAdapter = new PipeSDRAdapter(contextThemeWrapper, SDRs);
    }

    private void initialiseSpinners(){
        initialiseWeldingStandardFakeSpinner();
        initialiseMaterialSpinner();
        initialiseDiameterSpinner();
        initialiseSDRSpinner();
    }

    /**
     * Shows the chosen standard's name, or clears the label when none is chosen, e.g. after Clear.
     */
    private void initialiseWeldingStandardFakeSpinner() {
        if(selectedWeldingStandard != null){
            weldingStandardTextView.setText(selectedWeldingStandard.name(getContext()));
        } else {
            weldingStandardTextView.setText("");
        }
    }

    private void initialiseMaterialSpinner(){
        // set up spinners
        pipeMaterialSpinner.setClickable(true);
        pipeMaterialSpinner.setAdapter(pipeMaterialAdapter);
        // The spinner is the only source of the material; onNothingSelected clears it so
        // validation reports it missing.
        pipeMaterialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Material m = pipeMaterialAdapter.getItem(position);
                Log.v(getLogTAG(), "Pipe material selected " + m);

                selectedPipeDetails.setMaterial(m);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                Log.v(getLogTAG(), "No pipe material selected");
                selectedPipeDetails.setMaterial(null);
            }
        });

        // select previously chosen options if they exist
        Material material = selectedPipeDetails.getMaterial();
        // Restores the earlier choice by index; a null or unmatched material leaves the spinner at
        // its current position.
        for(int i=0; i<pipeMaterialAdapter.getCount(); i++) {
            if(pipeMaterialAdapter.getItem(i).equals(material)){
                pipeMaterialSpinner.setSelection(i);
                break;
            }
        }
    }

    private void initialiseDiameterSpinner(){
        // set up spinners
        pipeDiameterSpinner.setClickable(true);
        pipeDiameterSpinner.setAdapter(pipeDiameterAdapter);
        pipeDiameterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                int diameter = pipeDiameterAdapter.getItem(position);
                Log.v(getLogTAG(), "Pipe diameter selected " + diameter);

                // The logged diameter is not stored; setPipeSizeFromStandard re-reads the
                // spinner's selected item, which holds the same value.
                setPipeSizeFromStandard();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                Log.v(getLogTAG(), "No pipe diameter selected");
                selectedPipeDetails.setSize(0);
            }
        });

        // select previously chosen options if they exist; custom sizes are not in the spinner
        if(!selectedPipeDetails.getIsCustomPipe()){
            int size = selectedPipeDetails.getSize();
            // The int size is boxed, so Integer.equals compares values, e.g. a stored 315 selects
            // index 9.
            for (int i = 0; i < pipeDiameterAdapter.getCount(); i++) {
                if (pipeDiameterAdapter.getItem(i).equals(size)) {
                    pipeDiameterSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    private void initialiseSDRSpinner(){
        // set up spinners
        pipeSDRSpinner.setClickable(true);
        pipeSDRSpinner.setAdapter(pipeSDRAdapter);
        pipeSDRSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Double sdr = pipeSDRAdapter.getItem(position);
                Log.v(getLogTAG(), "Pipe SDR selected " + sdr);

                // Like the diameter listener, the stored SDR is re-read from the spinner's
                // selected item.
                setPipeSDRFromStandard();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                Log.v(getLogTAG(), "No pipe SDR selected");
                selectedPipeDetails.setSDR(0.0);
            }
        });

        // select previously chosen options if they exist
        Double sdr = selectedPipeDetails.getSDR();
        // Double.equals needs an exact match: a stored 17.6 selects its entry, but a derived value
        // such as 17.59 matches nothing and leaves the spinner where it was.
        for(int i=0; i<pipeSDRAdapter.getCount(); i++) {
            if(pipeSDRAdapter.getItem(i).equals(sdr)){
                pipeSDRSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Empty text gives null, which callers treat as no joint number; otherwise the text is parsed
     * as an int.
     */
    private Integer getJointNumber() {
        String jointNumberStr = jointNumberEditText.getText().toString();
        return (jointNumberStr.length() > 0) ? Integer.parseInt(jointNumberStr) : null;
    }

    /**
     * A null number writes an empty field, and the record stores the null as it is.
     */
    private void setJointNumber(Integer jointNumber, boolean updateEditText) {
        if (updateEditText) {
            jointNumberEditText.setText(jointNumber == null ? "" : String.valueOf(jointNumber));
            jointNumberEditText.setSelection(jointNumberEditText.getText().length());
        }
        selectedPipeDetails.setWeldNumber(jointNumber);
    }

    private void setPipeSizeFromStandard() {
        // The selected item is the Integer from the diameter list, unboxed by the cast, so the
        // spinner must already have an adapter with items.
        int pipeSize = (int) pipeDiameterSpinner.getSelectedItem();
        selectedPipeDetails.setSize(pipeSize);
    }

    private void setPipeSDRFromStandard() {
        double pipeSDR = (double) pipeSDRSpinner.getSelectedItem();
        selectedPipeDetails.setSDR(pipeSDR);
    }

    /**
     * Empty text stores 0, which validateForm then rejects as an invalid size.
     */
    private void setPipeSizeFromCustom() {
        String pipeSizeStr = pipeCustomSizeEditText.getText().toString();
        int pipeSize = (pipeSizeStr.length() > 0) ? Integer.parseInt(pipeSizeStr) : 0;
        selectedPipeDetails.setSize(pipeSize);
    }

    private void setPipeSDRFromCustom() {
        selectedPipeDetails.setSDR(calculateCustomSDR());
    }

    private double calculateCustomWallThickness() {
        return MathHelper.calculateWallThickness(selectedPipeDetails.getSize(), selectedPipeDetails.getSDR());
    }

    /**
     * Uses the stored size, kept current by the size watcher, and the typed thickness; an empty
     * thickness is passed to calculateSDR as 0.
     */
    private double calculateCustomSDR() {
        double pipeSize = selectedPipeDetails.getSize();
        String pipeWallThicknessStr = pipeCustomWallThicknessEditText.getText().toString();
        double pipeWallThickness = (pipeWallThicknessStr.length() > 0) ? Double.parseDouble(pipeWallThicknessStr) : 0;
        return MathHelper.calculateSDR(pipeSize, pipeWallThickness);
    }


    /**
     * validateForm returns true on errors, so any error stops here with its messages already
     * shown.
     */
    private void finish() {

        // Validate
        if (validateForm()) {
            return;
        }

        // Built before the dialog, so the confirmed parameters are exactly those shown in the
        // confirmation message.
        final BeadParameters beadParameters = getBeadParameters();
        confirmBeadParameters(beadParameters, new Runnable() {
            @Override
            public void run() {
                fragmentCallback.beadDetailsFragmentFinished(beadParameters);
            }
        });
    }

    /**
     * Copies the record into a new BeadParameters; it relies on validateForm having run, because
     * the material and the standard are dereferenced without checks.
     */
    private BeadParameters getBeadParameters() {
        BeadParameters bp = new BeadParameters();
        bp.setMachineBDIUUID(selectedPipeDetails.getMachineBDIUUID());
        bp.setMachineSerialNumber(selectedPipeDetails.getMachineSerialNumber());
        bp.setWeldNumber(selectedPipeDetails.getWeldNumber());
        bp.setIsCustomPipeSize(selectedPipeDetails.getIsCustomPipe());
        bp.setPipeSize(selectedPipeDetails.getSize());
        // In custom mode the SDR is recomputed from the current size and thickness text instead of
        // using the stored value.
        bp.setPipeSDR(selectedPipeDetails.getIsCustomPipe() ? calculateCustomSDR() : selectedPipeDetails.getSDR());
        bp.setPipeMaterialID(selectedPipeDetails.getMaterial().id());
        bp.setWeldingStandardID(selectedWeldingStandard.id());

        // Only custom standards carry their uuid, name and revision; built-in ones are identified
        // by id alone and get null details.
        if (selectedWeldingStandard instanceof Custom) {
            Custom customWeldingStandard = (Custom) selectedWeldingStandard;
            bp.setWeldingStandardCustomDetails(new BeadParameters.CustomWeldingStandardDetails(
                    customWeldingStandard.uuid(),
                    customWeldingStandard.name(getContext()),
                    customWeldingStandard.revision(getContext())
            ));

        } else {
            bp.setWeldingStandardCustomDetails(null);

        }

        return bp;
    }

    // Returns true when the form has errors
    private boolean validateForm() {
        boolean invalid = false;

        // Errors from a previous attempt are cleared first, so only current problems are marked.
        jointNumberEditText.setError(null);
        weldingStandardTextView.setError(null);

        // Joint number and standard errors appear inline on their fields; pipe problems are
        // collected for a single dialog.
        Integer jointNumber = getJointNumber();
        if (null == jointNumber) {
            jointNumberEditText.setError(getResources().getString(R.string.bead_details_validator_joint_number_missing));
            invalid = true;
        }

        if (null == selectedWeldingStandard) {
            weldingStandardTextView.setError(getResources().getString(R.string.bead_details_validator_welding_standard_missing));
            invalid = true;
        }

        // For example, a missing joint number and a custom size of 0 give an inline joint error
        // plus a dialog with one size line, and the method returns true.
        List<String> errors = new ArrayList<>();
        if (null == selectedPipeDetails) {
            errors.add(getResources().getString(R.string.bead_details_validator_pipe_details_missing));

        } else {
            if (null == selectedPipeDetails.getMaterial()) {
                errors.add(getResources().getString(R.string.bead_details_validator_material_missing));
            }
            // A size of 0 also covers the spinner's onNothingSelected and an empty custom size
            // field.
            if (selectedPipeDetails != null && selectedPipeDetails.getSize() <= 0) {
                errors.add(getResources().getString(R.string.bead_details_validator_pipe_size_invalid));
            }

            if (selectedPipeDetails != null && selectedPipeDetails.getSDR() <= 0) {
                errors.add(getResources().getString(R.string.bead_details_validator_pipe_sdr_invalid));
            }
        }

        // All pipe errors are shown together, one per line, in one alert.
        if (errors.size() > 0) {
            invalid = true;

            String errorMessage = StringHelper.join("\n", errors);

            ContextThemeWrapper contextThemeWrapper = getContextThemeWrapper();

            new AlertDialog.Builder(contextThemeWrapper)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getText(R.string.dialog_error))
                    .setMessage(errorMessage)
                    .setPositiveButton(getResources().getText(android.R.string.ok), null)
                    .show();
        }

        return invalid;
    }

    /**
     * Only the pipe size is shown for confirmation; the negative button just closes the dialog so
     * the user can edit the form.
     */
    private void confirmBeadParameters(BeadParameters beadParameters, final Runnable then) {

        String message = "Pipe size: " + String.valueOf(beadParameters.getPipeSize()) +
                "mm\n" +
                "Is this correct?";
        ContextThemeWrapper contextThemeWrapper = getContextThemeWrapper();
        new AlertDialog.Builder(contextThemeWrapper)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Confirm pipe size")
                .setMessage(message)
                .setNegativeButton("No, Edit size", null)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback runs only on Yes, so the host receives parameters the user
                        // has confirmed.
                        then.run();
                    }
                })
                .show();
    }
}
