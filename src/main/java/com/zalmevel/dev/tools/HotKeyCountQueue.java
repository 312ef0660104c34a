/*
 * Hands capture file names from the sampler to the analyzer through one static queue that holds at
 * most 500 names.
 */
package com.zalmevel.dev.tools;

import java.util.concurrent.ArrayBlockingQueue;

public class HotKeyCountQueue {

    private static ArrayBlockingQueue<String> queue = new ArrayBlockingQueue<>(500);

    public static void addQueue(String fileName) {
        // add throws IllegalStateException instead of blocking when 500 names are already waiting.
        queue.add(fileName);
    }

    public static String getFromQueue() throws InterruptedException {
            return queue.take();
    }

}
