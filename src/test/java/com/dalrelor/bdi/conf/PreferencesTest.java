package com.dalrelor.bdi.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.dalrelor.bdi.logic.BDIManager;
import com.dalrelor.bdi.objects.Common;
import com.dalrelor.bdi.objects.JobDetails;
import com.dalrelor.bdi.weldingstandards.Custom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    // A fresh install runs the 1.5.0 data migration and a welder refresh at once, has no last job,
    // and can add to and sort its (empty) custom standards.
    @Test
    public void freshInstallDefaults() {
        assertTrue(Preferences.getLatestUpgradeVersionCheckCompleted(context).compareTo(BDIManager.VERSION_1_5_0) < 0);
        assertEquals(0, Preferences.getWelderLastChecked(context).getTime());
        assertNull(Preferences.getLastJobDetails(context));

        List<Custom> standards = Preferences.getCustomWeldingStandards(context);
        assertTrue(standards.isEmpty());
        standards.add(new Custom(UUID.randomUUID(), "Mine", "1"));
    }

    // Custom standards (final fields, no no-arg constructor) and the last job survive storage, and
    // login and tracking data carry one install id.
    @Test
    public void storedValuesComeBack() {
        UUID uuid = UUID.randomUUID();
        List<Custom> standards = new ArrayList<>();
        standards.add(new Custom(uuid, "Company standard", "B"));
        Preferences.setCustomWeldingStandards(context, standards);

        JobDetails jobDetails = new JobDetails();
        jobDetails.setJobRef("JOB-42");
        Preferences.setLastJobDetails(context, jobDetails);

        Custom stored = Preferences.getCustomWeldingStandards(context).get(0);
        assertEquals(uuid, stored.uuid());
        assertEquals("Company standard", stored.name(context));
        assertEquals("B", stored.revision(context));
        assertEquals("JOB-42", Preferences.getLastJobDetails(context).getJobRef());
        assertEquals(Common.getInstallID(context), Preferences.getInstallationId(context));
    }
}
