/*
 * Picks one JSON item at random with probability proportional to its integer weight field, using
 * rejection sampling: an index is drawn uniformly, then accepted with probability equal to its
 * weight divided by the largest weight.
 */
package com.priredex.common.utils;

import com.google.common.primitives.Doubles;
import com.google.gson.JsonObject;

import java.util.List;

public class StochasticUniversalSampling {
    public static JsonObject getStochasticallyAccepted(List<JsonObject> items) {
        int count = items.size();
        double[] weight = new double[count];
        int i = 0;
        for (JsonObject e : items) {
            // A missing weight counts as 1; a present one is truncated to an int by getAsInt.
            int currentWeight = 1;
            if (e.has("weight")) {
                currentWeight = e.get("weight").getAsInt();
            }
            weight[i++] = currentWeight;
        }
        // Doubles.max throws IllegalArgumentException for an empty list.
        double maxWeight = Doubles.max(weight);
        int index = 0;
        boolean notAccepted = true;
        // Example: weights 1 and 3 give acceptance chances of 1/3 and 1, so the second item is
        // chosen three times as often. The loop needs at least one positive weight to end.
        while (notAccepted) {
            index = (int) (count * Math.random());
            if (Math.random() < weight[index] / maxWeight) {
                notAccepted = false;
            }
        }
        return items.get(index);
    }
}
