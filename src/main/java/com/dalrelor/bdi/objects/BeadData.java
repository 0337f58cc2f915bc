/*
 * Serializable record of one bead check that gathers what is captured for it: timestamps, job and
 * device details, hardware information, photos, location, parameters, the device log, operator
 * outcome, welder and account references and failure notes. The constructor stamps the creation
 * time and pre-builds the hardware, parameter, log and location objects so callers can fill them
 * in place, while device info, operator result, welder, profile and the later dates stay null
 * until set. Photos, failure statuses and associations are final lists that callers extend through
 * the returned list or the add methods, never by replacing them.
 */
package com.dalrelor.bdi.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import uk.co.elririx.cplogin.managers.WelderManager;

public class BeadData implements Serializable {
    private static final long serialVersionUID = -604653099537866254L;

    /**
     * Random per instance at construction; setUUID replaces it.
     */
    private UUID UUID = java.util.UUID.randomUUID();

    private int beadNumber;

    private Date createdDate;

    private Date completedDate;

    private Date beadIssuedDate;

    private Date bdiLogReceivedDate;

    private JobDetails jobDetails = new JobDetails();

    private DeviceInfo deviceInfo;

    private BDIHardwareInformation bdiHardwareInformation;

    private final List<Photo> photos;

    private GPSCoordinates beadCheckLocationCoordinates;

    private BeadParameters beadParameters;

    private BDILog bdiLog;

    /**
     * These boxed flags start false, but their setters accept null, so a caller unboxing them into
     * a boolean must handle null.
     */
    private Boolean preBDIPhotosCompleted = false;

    private OperatorBeadResult operatorBeadResult;

    private Boolean failed = false;

    private UUID welder;

    private UUID profile;

    private String account;

    private int appStatusFlags;

    private final List<String> failureStatuses;

    private final List<Association> associations;

    /**
     * Only createdDate is set here, to the current time; completedDate, beadIssuedDate and
     * bdiLogReceivedDate stay null until their setters run.
     */
    public BeadData() {
        super();
        createdDate = Calendar.getInstance().getTime();
        photos = new ArrayList<>();
        bdiHardwareInformation = new BDIHardwareInformation();
        beadParameters = new BeadParameters();
        failureStatuses = new ArrayList<>();
        associations = new ArrayList<>();
        bdiLog = new BDILog();
        beadCheckLocationCoordinates = new GPSCoordinates();
    }

    public UUID getUUID() {
        return UUID;
    }

    public void setUUID(UUID UUID) {
        this.UUID = UUID;
    }

    public void setBeadNumber(int beadNumber) {
        this.beadNumber = beadNumber;
    }

    public int getBeadNumber() {
        return beadNumber;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getCompletedDate() {
        return completedDate;
    }

    public void setCompletedDate(Date completedDate) {
        this.completedDate = completedDate;
    }

    public Date getBeadIssuedDate() {
        return beadIssuedDate;
    }

    public void setBeadIssuedDate(Date beadIssuedDate) {
        this.beadIssuedDate = beadIssuedDate;
    }

    public Date getBDILogReceivedDate() {
        return bdiLogReceivedDate;
    }

    public void setBDILogReceivedDate(Date bdiLogReceivedDate) {
        this.bdiLogReceivedDate = bdiLogReceivedDate;
    }

    public JobDetails getJobDetails() {
        return jobDetails;
    }

    public void setJobDetails(JobDetails jobDetails) {
        this.jobDetails = jobDetails;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public BDIHardwareInformation getBDIHardwareInformation() {
        return bdiHardwareInformation;
    }

    public void setBDIHardwareInformation(BDIHardwareInformation bdiHardwareInformation) {
        this.bdiHardwareInformation = bdiHardwareInformation;
    }

    /**
     * Returns the live list, so additions through it change this bead's photos.
     */
    public List<Photo> getPhotos() {
        return photos;
    }

    /**
     * Builds a new list of the photos whose type equals the given one; for example, with three
     * stored photos of which one matches, it returns a one-element list and leaves the stored list
     * unchanged. A stored photo with a null type throws here, because equals is called on that
     * type.
     */
    public List<Photo> getPhotos(final Photo.PhotoType photoType) {
        List<Photo> photos = new ArrayList<>();

        // An absent list yields an empty result instead of an exception.
        if (this.photos == null) {
            return photos;
        }

        for (Photo photo : this.photos) {
            if (photo.getPhotoType().equals(photoType)) {
                photos.add(photo);
            }
        }

        return photos;
    }

    public GPSCoordinates getBeadCheckLocationCoordinates() {
        return beadCheckLocationCoordinates;
    }

    public void setBeadCheckLocationCoordinates(GPSCoordinates coordinates) {
        beadCheckLocationCoordinates = coordinates;
    }

    public BeadParameters getBeadParameters() {
        return beadParameters;
    }

    public void setBeadParameters(BeadParameters beadParameters) {
        this.beadParameters = beadParameters;
    }

    public void setOperatorBeadResult(final OperatorBeadResult operatorBeadResult) {
        this.operatorBeadResult = operatorBeadResult;
    }

    public BDILog getBDILog() {
        return bdiLog;
    }

    public void setBDILog(BDILog bdiLog) {
        this.bdiLog = bdiLog;
    }

    public Boolean getFailed() {
        return failed;
    }

    public void setFailed(Boolean failed) {
        this.failed = failed;
    }

    public OperatorBeadResult getOperatorBeadResult() {
        return operatorBeadResult;
    }

    public void setPperatorBeadResult(final OperatorBeadResult operatorBeadResult) {
        this.operatorBeadResult = operatorBeadResult;
    }

    public Boolean getPreBDIPhotosCompleted() {
        return preBDIPhotosCompleted;
    }

    public void setPreBDIPhotosCompleted(Boolean preBDIPhotosCompleted) {
        this.preBDIPhotosCompleted = preBDIPhotosCompleted;
    }

    public UUID getWelder() {
        return welder;
    }

    public void setWelder(UUID welder) {
        this.welder = welder;
    }

    /**
     * Holds only the UUID parsed from the profile reference; the account is kept in its own field.
     */
    public UUID getProfile() { return profile; }

    /**
     * Sets account before parsing Reference with UUID.fromString, so a Reference that is null or
     * not in UUID form throws after account has already changed, leaving profile at its old value.
     */
    public void setWelderProfile(WelderManager.WelderProfile profile) {
        this.account = profile.Account;
        this.profile = java.util.UUID.fromString(profile.Reference);
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getAppStatusFlags() {
        return appStatusFlags;
    }

    public void setAppStatusFlags(int appStatusFlags) {
        this.appStatusFlags = appStatusFlags;
    }

    /**
     * Live list; entries added through it or through addFailureStatus keep their order, duplicates
     * included.
     */
    public List<String> getFailureStatuses() {
        return failureStatuses;
    }

    public void addFailureStatus(final String statusReason) {
        failureStatuses.add(statusReason);
    }

    /**
     * Wraps the pair in a new Association and appends it; adding the same pair twice stores it
     * twice.
     */
    public void addAssociation(final UUID type, final UUID reference) {
        associations.add(new Association(type, reference));
    }

    /**
     * Private and non-static, so it is created only through addAssociation and is serialized
     * together with the enclosing bead.
     */
    private class Association implements Serializable {

        private final UUID type;

        private final UUID reference;

        public Association(final UUID type, final UUID reference) {
            this.type = type;
            this.reference = reference;
        }
    }

    public OperatorBeadResult getOperatorBeadResult(final OperatorBeadResult operatorBeadResult) {
        return operatorBeadResult;
    }

}
