/*
 * Stand-in for the Vystorm Core API: how a panel open ended.
 */
package Vystorm.vystorm_core.panel;

public enum PanelOpenResult { NONE, PANEL, FALLBACK }
