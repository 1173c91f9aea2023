package com.obbelix.upload.model;

/**
 * Reply of the file service's fetch_meta; the SDK hands it to the caller as it is and reads
 * nothing from it.
 */
public class FetchResponse {
}
