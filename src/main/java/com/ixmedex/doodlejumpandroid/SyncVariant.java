package com.ixmedex.doodlejumpandroid;

/**
 * A synced property value exchanged with native in MsgSyncPropertiesData.
 */
public class SyncVariant {
}
