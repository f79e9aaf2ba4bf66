/*
 * Stand-in for the Paper API: org.bukkit.Sound, the sounds the plug-in plays.
 */
package org.bukkit;

public enum Sound {
    BLOCK_IRON_TRAPDOOR_CLOSE, BLOCK_NOTE_BLOCK_HAT, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_ITEM_FRAME_ADD_ITEM,
    ITEM_BOOK_PAGE_TURN, UI_BUTTON_CLICK, UI_CARTOGRAPHY_TABLE_TAKE_RESULT
}
