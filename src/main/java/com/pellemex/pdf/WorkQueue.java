/*
 * Marker interface over a raw Queue type; it adds no members.
 */
package com.pellemex.pdf;

import java.util.Queue;

public interface WorkQueue extends Queue { }
