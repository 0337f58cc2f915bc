/*
 * Enumerates three upload outcomes: success, network failure, or any other error.
 */
package com.dalrelor.bdi.objects;

public enum BDIDataUploadResult {
    Success,
    NetworkFailure,
    Error
}
