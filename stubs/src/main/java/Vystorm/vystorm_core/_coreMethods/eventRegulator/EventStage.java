/*
 * Stand-in for the Vystorm Core API: the stage at which a shared event handler runs.
 */
package Vystorm.vystorm_core._coreMethods.eventRegulator;

public enum EventStage { ACT }
