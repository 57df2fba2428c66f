/*
 * Holds package-wide constants: a preferences name, string keys, and six distinct integer codes
 * from 0 to 5 named for start configurations.
 */
package com.zenlalin.xeoma;

class CommonConstants {
    static final String PREFERENCES_NAME = "com.zenlalin.xeoma";
    static final String SERIALIZED_DATA_KEY = "SerializedData";
    static final String IS_FIRST_START_KEY = "isFirstStart";
    static final String IS_SERVER_STARTED_KEY = "isServerStarted";
    static final String IS_SHARED_DIR_IGNORED = "isSharedDirIgnored";

    static final int START_CORE_AND_CLIENT_FULL = 0;
    static final int START_CORE_WD = 1;
    static final int START_CLIENT_ONLY = 2;
    static final int START_CLIENT_ONLY_LIMITED = 3;
    static final int START_CORE_AND_CLIENT_LIMITED = 4;
    static final int START_CLIENT_LIMITED_WITHOUT_CORE_RUN_ABILITY = 5;
}
