/*
 * Holds the location permission name as a string constant for use in code.
 */
package com.peltaria.tutechan;

public final class Manifest {
    public static final class permission {
        /**
         *定位权限
         */
        public static final java.lang.String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    };
}
