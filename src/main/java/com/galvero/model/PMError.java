/*
 * Wraps one database error kind from the nested enum, kept in a private field set once by the
 * constructor.
 */
package com.galvero.model;

public class PMError {

    public enum DDBBErrorType {
        DB_UNAUTH, DB_INSERT_FAIL, DB_UPDATE_FAIL, DB_TAG_NOT_FOUND, DB_WRONG_DATA_TAG, DB_PHOTO_NOT_FOUND, DB_WRONG_DATA_PHOTO, DB_CANCELLED
    }

    private DDBBErrorType mErrorType;

    public PMError(DDBBErrorType errorType){
        mErrorType = errorType;
    }
}
