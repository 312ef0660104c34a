/*
 * Unchecked exception that the sampler's monitor callback throws after 3000 ms to end a capture.
 */
package com.zalmevel.dev.tools;

public class StopMonitorException extends RuntimeException {

    public StopMonitorException(String message) {
        super(message);
    }

}
