/*
 * Serializable result of an update check: the current version, whether an update exists, and
 * nested update details with a change log.
 */
package com.dalrelor.bdi.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BDIFirmwareUpdateCheckResult implements Serializable {
    private static final long serialVersionUID = -6873729261215932633L;

    public Version CurrentVersion;

    public boolean UpdateAvailable;

    public UpdateInformation UpdateDetails;

    /**
     * Non-static inner class, so each instance keeps a hidden link to its outer result and
     * serializing it also writes that outer object; the same holds for ChangeLogUpdate.
     */
    public class UpdateInformation implements Serializable {
        private static final long serialVersionUID = 9204371133999491895L;

        public UUID Guid;

        public String Version;

        public Date Date;

        /**
         * Starts as an empty list rather than null.
         */
        public List<ChangeLogUpdate> ChangeLog = new ArrayList<ChangeLogUpdate>();

        public int Size;

        public class ChangeLogUpdate implements Serializable {
            private static final long serialVersionUID = -78536160257220915L;
            public String Version;
            public String Changes;
        }
    }
}
