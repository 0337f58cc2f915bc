/*
 * Serializable, mutable record of job identifiers: project, job reference, location reference and
 * two optional data fields.
 */
package com.dalrelor.bdi.objects;

import java.io.Serializable;

public class JobDetails implements Serializable {

    /**
     * A fixed UID keeps previously serialized instances readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 7575966450253107310L;
    private String jobRef;
    private String locationRef;
    private String project;
    private String optionalData1;
    private String optionalData2;

    /**
     * Every field starts as an empty string rather than null, so getters return "" until they are
     * set. The setters accept any value, null included.
     */
    public JobDetails() {
        this.project = "";
        this.jobRef = "";
        this.locationRef = "";
        this.optionalData1 = "";
        this.optionalData2 = "";
    }

    public String getJobRef() {
        return jobRef;
    }

    public void setJobRef(String jobRef) {
        this.jobRef = jobRef;
    }

    public String getLocationRef() {
        return locationRef;
    }

    public void setLocationRef(String locationRef) {
        this.locationRef = locationRef;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }
    
    public String getOptionalData1() {
        return optionalData1;
    }
    
    public void setOptionalData1(String optionalData1) {
        this.optionalData1 = optionalData1;
    }

    public String getOptionalData2() {
        return optionalData2;
    }

    public void setOptionalData2(String optionalData2) {
        this.optionalData2 = optionalData2;
    }

}
