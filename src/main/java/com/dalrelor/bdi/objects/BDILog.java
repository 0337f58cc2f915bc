/*
 * Serializable record of one bead's device log: identifiers, split and size counts, the parsed
 * table held in an inner BeadLog, and lists of parse errors, failure statuses and failure causes.
 * BeadLog is a non-static inner class whose constructors write the enclosing log's parseErrors
 * field, so building a BeadLog changes the outer object's error list. A default BDILog therefore
 * ends up with an empty parseErrors list, while failureStatuses and failureCauses stay null until
 * set.
 */
package com.dalrelor.bdi.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BDILog implements Serializable {
    private static final long serialVersionUID = -7960293248619164527L;

    private UUID beadUUID;

    /**
     * Boxed, so it may be null, unlike the int counters beside it.
     */
    private Long beadNumber;

    private int beadSplits;

    private int logSize;

    /**
     * This initializer runs in every BDILog construction, and the BeadLog it creates replaces
     * parseErrors with a fresh empty list.
     */
    private BeadLog beadLog = new BeadLog();

    private List<String> parseErrors;

    private List<String> failureStatuses;

    private List<String> failureCauses;

    public BDILog() {
        super();
    }

    public BDILog(UUID beadUUID
            , Long beadNumber
            , int beadSplits
            , int logSize
            , BeadLog beadLog
            , final List<String> parseErrors
            , final List<String> failureStatuses
            , final List<String> failureCauses) {
        // this() runs the field initializers first, so the default BeadLog and its empty
        // parseErrors list are built and then discarded when the arguments are assigned below.
        this();
        this.beadUUID = beadUUID;
        this.beadNumber = beadNumber;
        this.beadSplits = beadSplits;
        this.logSize = logSize;
        this.beadLog = beadLog;
        // Assigned after the beadLog step, so the parseErrors argument replaces whatever the
        // BeadLog initializer put there.
        this.parseErrors = parseErrors;
        this.failureStatuses = failureStatuses;
        this.failureCauses = failureCauses;
    }

    public UUID getBeadUUID() {
        return beadUUID;
    }

    public void setBeadUUID(UUID beadUUID) {
        this.beadUUID = beadUUID;
    }

    public Long getBeadNumber() {
        return beadNumber;
    }

    public void setBeadNumber(Long beadNumber) {
        this.beadNumber = beadNumber;
    }

    public int getBeadSplits() {
        return beadSplits;
    }

    public void setBeadSplits(int beadSplits) {
        this.beadSplits = beadSplits;
    }

    public int getLogSize() {
        return logSize;
    }

    public void setLogSize(int logSize) {
        this.logSize = logSize;
    }

    public BeadLog getBeadLog() {
        return beadLog;
    }

    /**
     * Does not touch parseErrors; only a BeadLog constructor does that, and only on the BDILog
     * instance it was created inside.
     */
    public void setBeadLog(BeadLog beadLog) {
        this.beadLog = beadLog;
    }


    public List<String> getFailureStatuses() {
        return failureStatuses;
    }

    public List<String> getFailureCauses() {
        return failureCauses;
    }

    public void setFailureStatus(List<String> failureStatuses) {
        this.failureStatuses = failureStatuses;
    }

    public void setFailureCauses(List<String> failureCauses) {
        this.failureCauses = failureCauses;
    }


    public List<String> getParseErrors() {
        return parseErrors;
    }

    public void setParseErrors(List<String> parseErrors) {
        this.parseErrors = parseErrors;
    }

    // contains the log data
    public class BeadLog implements Serializable {
        private static final long serialVersionUID = 6409421832409364066L;

        /**
         * Headers and values both start empty, so a default BeadLog never returns null from its
         * getters until a setter stores null.
         */
        private List<String> headers = new ArrayList<>();

        /**
         * The inner type is ArrayList, so setValues and the full constructor need rows of that
         * concrete type.
         */
        private List<ArrayList<String>> values = new ArrayList<>();

        /**
         * Replacing the outer list here means any errors already stored on the enclosing BDILog
         * are dropped whenever a BeadLog is built inside it.
         */
        public BeadLog() {
            super();
            parseErrors = new ArrayList<>();
        }

        /**
         * The given parse errors are stored in the enclosing log, whose parseErrors hold them.
         */
        public BeadLog(List<String> logHeaders, List<ArrayList<String>> logValues, List<String> parseErrors) {
            // this() first installs an empty outer list, which the assignment below then replaces;
            // the lists given are stored as references, not copied.
            this();
            this.headers = logHeaders;
            this.values = logValues;
            BDILog.this.parseErrors = parseErrors;
        }

        public List<String> getHeaders() {
            return headers;
        }

        public void setHeaders(List<String> headers) {
            this.headers = headers;
        }

        public List<ArrayList<String>> getValues() {
            return values;
        }

        public void setValues(List<ArrayList<String>> values) {
            this.values = values;
        }
    }
}
