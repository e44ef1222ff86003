/*
 * Stand-in for the Mms provider constants of the MMS library the app was built with (not served
 * by any registry): the address of the system's APN table.
 */
package mmslib.provider;

import android.net.Uri;

public final class Mms {

    private Mms() {
    }

    public static final class Apn {
        public static final Uri CONTENT_URI = Uri.parse("content://telephony/carriers");

        private Apn() {
        }
    }
}
