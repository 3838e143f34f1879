/*
 * Keeps the five newest integer readings and averages them; add drops the oldest once a sixth
 * arrives.
 */
package com.elnetia.elnetia.entity;

import java.util.ArrayList;

public class FifoQueue {
    private ArrayList<Integer> values = new ArrayList<>();
    private final static int MAX_SIZE = 5;
    private static final String TAG = "FIFO_QUEUE";

    public FifoQueue() {

    }

    public void add(int rssi) {
        values.add(rssi);

        if (values.size() > MAX_SIZE) {
            values.remove(0);

        }

    }

    public int getAverageValue() {
        if (values.isEmpty()) {
            return 0;
        }

        int result = 0;
        try {
            int sum = 0;
            for (int i = 0; i < Math.min(values.size(), MAX_SIZE); i++) {
                sum += values.get(i);
            }
            // The cast truncates toward zero: -70, -72 and -75 sum to -217, and -217 / 3 = -72.33
            // gives -72.
            result = (int) (((float) sum) / values.size());
        }catch(Exception e) {

        }
        return result;
    }
}
