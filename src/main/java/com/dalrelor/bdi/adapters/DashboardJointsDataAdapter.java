/*
 * Builds dashboard rows for welded joints and for uploads still in progress. Each source object is
 * first turned into a ViewModel holding ready-made strings and a background drawable, and getView
 * copies these into four text fields and the container background. Besides ArrayAdapter's own
 * items, the adapter keeps m_joints, which holds the same ViewModel instances.
 * updateUploadProgress searches m_joints by UUID and rewrites the message, and the change shows
 * through getItem because both lists share the objects.
 */
package com.dalrelor.bdi.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.managers.PostmanPat;
import com.dalrelor.bdi.objects.BeadData;
import com.dalrelor.bdi.objects.BeadParameters;
import com.dalrelor.bdi.objects.JobDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

public class DashboardJointsDataAdapter extends ArrayAdapter<DashboardJointsDataAdapter.ViewModel> {

    private final Activity m_activity;

    public DashboardJointsDataAdapter(Activity activity, int resource) {
        super(activity, resource);
        m_activity = activity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewModel model = getItem(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) m_activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.activity_dashboard_element, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.container = convertView.findViewById(R.id.element_container);
            viewHolder.field1 = convertView.findViewById(R.id.element_field_1);
            viewHolder.field2 = convertView.findViewById(R.id.element_field_2);
            viewHolder.field3 = convertView.findViewById(R.id.element_field_3);
            viewHolder.field4 = convertView.findViewById(R.id.element_field_4);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // When the item is null, the recycled row keeps whatever text and background it last
        // showed.
        if (model != null) {
            viewHolder.field1.setText(model.created);
            viewHolder.field4.setText(model.message);
            viewHolder.field3.setText(model.jointNumber);
            viewHolder.field2.setText(model.actionStatus);

            viewHolder.container.setBackgroundResource(model.colour);
        }

        return convertView;
    }

    /**
     * This overloads ArrayAdapter.add with a different parameter type. It converts the joint and
     * appends it to both lists, so the lists stay in the same order.
     */
    public void add(PostmanPat.PostmanPatJoint object) {
        ViewModel viewModel = ViewModel.Create(object);
        super.add(viewModel);
        m_joints.add(viewModel);
    }

    /**
     * Only add(PostmanPatJoint) and addUploadingJob put entries here, so updateUploadProgress can
     * only find rows added through those two methods.
     */
    private final List<ViewModel> m_joints = new ArrayList<>();

    public void addUploadingJob(BeadData beadData) {
        ViewModel viewModel = ViewModel.CreateFromUploading(beadData);
        // A bead without job details or bead parameters produces no row at all.
        if (viewModel == null) return;

        // Inserting at index 0 in both lists puts the newest upload at the top.
        m_joints.add(0, viewModel);
        insert(viewModel, 0);
    }

    public void updateUploadProgress(UUID beadDataUUID, int percentage) {
        for(ViewModel model : m_joints) {
            // Only the first row with a matching UUID is updated; the loop breaks after it.
            if (model.referenceEqualsUuid(beadDataUUID)) {
                model.updateUploadPercentage(percentage);
                notifyDataSetChanged();

                break;
            }
        }
    }

    public static class ViewHolder {
        public View container;
        public TextView field1;
        public TextView field2;
        public TextView field3;
        public TextView field4;
    }

    public static class ViewModel {

        /**
         * Background choice: confirmation 0 keeps "acceptable". Confirmation 1 gives "good" unless
         * ConformantStatus is 0, in which case it stays "acceptable". Any other confirmation
         * value, such as -1, uses the conformant status: 0 gives "bad", 1 gives "good" and
         * anything else gives "blank". For example, confirmation -1 with conformant 0 gives the
         * "bad" background.
         */
        public static ViewModel Create(PostmanPat.PostmanPatJoint joint) {
            String reference = joint.Ref;
            // Produces day/month/year with a 24-hour time, for example "05/03/2021 14:07:09".
            String created = new DateTime(joint.Created).toString("dd/MM/yyyy HH:mm:ss");
            String jointNumber = String.format(Locale.getDefault(), "Joint %d", joint.Jnt);
            // A null title marks joints that offer no cut-out action.
            String cutOutMenuTitle = joint.canBeCutOut() ? "Cut-out confirmation" : null;
            int colour = R.drawable.app_background_acceptable;

            // Confirmation status: -1 pending, 0 cut-out confirmed, 1 acceptable.
            // Conformant status: -1 n/a, 0 non-conformant, 1 conformant.
            switch (joint.ConfirmationStatus) {
                case 0:
                    break;

                case 1: {
                    if (joint.ConformantStatus != 0) {
                        colour = R.drawable.app_background_good;
                    }

                    break;
                }

                default: {
                    switch (joint.ConformantStatus) {
                        case 0:
                            colour = R.drawable.app_background_bad;
                            break;

                        case 1:
                            colour = R.drawable.app_background_good;
                            break;

                        default:
                            colour = R.drawable.app_background_blank;
                            break;
                    }

                    break;
                }
            }

            // Conformant values other than -1, 0 and 1 leave the message empty.
            String message = "";
            switch (joint.ConformantStatus) {
                case 1: message = "Conformant \u2713"; break;
                case 0: message = "Non-Conformant"; break;
                case -1: message = "n/a"; break;
            }

            String actionStatus = "";
            // Confirmation -1 with conformant 0 gives "Action required"; confirmation -1 with any
            // other conformant value gives "Pending confirmation". Confirmation values outside -1,
            // 0 and 1 leave the status empty.
            switch (joint.ConfirmationStatus) {
                case -1: {
                    switch (joint.ConformantStatus) {
                        case 0:
                            actionStatus = "\u26a0 Action required";
                            break;
                        default:
                            actionStatus = "Pending confirmation";
                            break;
                    }

                    break;
                }

                case 0: {
                    actionStatus = "Cut-out confirmed";
                    break;
                }

                case 1: {
                    actionStatus = "Acceptable \u2713";
                    break;
                }
            }

            // For example, Jnt 12 and UID 345 give "Joint 12 (345)". This is stored as
            // menuHeadingTitle.
            String pageTitle = String.format(Locale.getDefault(), "Joint %d (%d)", joint.Jnt, joint.UID);

            return new ViewModel(reference, pageTitle, actionStatus, message, colour, created, jointNumber, cutOutMenuTitle);
        }

        /**
         * Returns null when job details or bead parameters are missing, and addUploadingJob skips
         * the row in that case. The reference is the bead's UUID string, which is what
         * referenceEqualsUuid compares against.
         */
        public static ViewModel CreateFromUploading(BeadData beadData) {
            JobDetails jobDetails = beadData.getJobDetails();
            BeadParameters beadParameters = beadData.getBeadParameters();

            if (jobDetails == null || beadParameters == null)
                return null;

            String reference = beadData.getUUID().toString();
            String created = new DateTime(beadData.getCreatedDate()).toString("dd/MM/yyyy HH:mm:ss");
            String actionStatus = "Uploading...";
            String message = "";
            int colour = R.drawable.app_background_blank;
            // The joint label comes from the bead parameters' weld number, so it reads the same as
            // a finished joint's label.
            String jointNumber = String.format(Locale.getDefault(), "Joint %d", beadParameters.getWeldNumber());

            return new ViewModel(reference, null, actionStatus, message, colour, created, jointNumber, null);
        }

        public final String reference;
        public final String menuHeadingTitle;
        public final String actionStatus;
        /**
         * The only non-final field, because upload progress rewrites it after construction.
         */
        public String message;
        public final int colour;
        public final String created;
        public final String jointNumber;
        public final String cutOutMenuTitle;

        private ViewModel(String reference, String menuHeadingTitle, String actionStatus, String message, int colour, String created, String jointNumber, String cutOutMenuTitle) {
            this.reference = reference;
            this.menuHeadingTitle = menuHeadingTitle;
            this.actionStatus = actionStatus;
            this.message = message;
            this.colour = colour;
            this.created = created;
            this.jointNumber = jointNumber;
            this.cutOutMenuTitle = cutOutMenuTitle;
        }

        /**
         * Compares the UUID's string form with reference. A joint row matches only if its Ref
         * holds that exact string.
         */
        public boolean referenceEqualsUuid(UUID uuid) {
            return reference != null && reference.equals(uuid.toString());
        }

        public void updateUploadPercentage(int percentage) {
            // For example, 45 becomes "45% uploaded". The value is not clamped.
            message = percentage + "% uploaded";
        }
    }
}
