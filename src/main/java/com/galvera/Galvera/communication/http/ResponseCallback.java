/*
 * The callback type that HttpApi.request takes; it adds nothing to ProgressCallback.
 */
package com.galvera.Galvera.communication.http;

public interface ResponseCallback extends ProgressCallback {
}
