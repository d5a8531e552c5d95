/*
 * Carries an upload location together with its OSSAccessKeyId, Signature, policy and key fields.
 */
package com.allaren.ficc.model;

public class FetchUrlModel {
    public String location;
    public String OSSAccessKeyId;
    public String Signature;
    public String policy;
    public String key;
}
