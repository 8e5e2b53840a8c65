/*
 * Plain result holder for the upload calls in CloudService. Its public fields are filled from the
 * response body.
 */
package com.valnonix.slim.im.core.file;

public final class CloudResponse {
    public String hash;
    public String key;
    public String error;
}
