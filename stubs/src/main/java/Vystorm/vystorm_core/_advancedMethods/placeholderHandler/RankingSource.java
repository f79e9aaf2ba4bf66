/*
 * Stand-in for the Vystorm Core API: computes a ranking's best rows, at most size of them.
 */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.List;
import java.util.UUID;

@FunctionalInterface
public interface RankingSource {
    record Row(UUID player, String name, double value) {}

    List<Row> top(int size);
}
