/*
 * Stand-in for the Vystorm Core API: a ranking's label and description (text or Lang refs).
 */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

public record RankingInfo(String label, String description) {
    public static RankingInfo of(String label, String description) { return new RankingInfo(label, description); }
}
