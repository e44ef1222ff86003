/*
 * Holds the integer IDs that the activities pass to setContentView and findViewById, grouped into
 * nested classes by resource kind: drawables, layouts, animations, strings, colors, attributes and
 * views. Each value must equal the ID the packaged resources really carry. A layout ID that
 * matches nothing makes setContentView throw Resources.NotFoundException, and a view ID missing
 * from the current layout makes findViewById return null. All constants in one nested class share
 * the same upper 16 bits, for example 0x7F03 for layouts, and differ only in the lower 16.
 */
package com.landicorp.andcomlib;

/**
 * Final and holding only static members, the class serves purely as a namespace for constants.
 */
public final class ResourceIds {

    /**
     * Two drawable IDs, consecutive in the low half: 0x7F020000 and 0x7F020001.
     */
    public static final class DrawableRes {
        public static final int drawable01 = 0x7F020000;
        public static final int drawable02 = 0x7F020001;
    }
    /**
     * Twenty layout IDs run consecutively from 0x7F030000 to 0x7F030013 with no gaps. Because each
     * value is a literal, any change to the layouts in the resources requires editing these
     * numbers by hand.
     */
    public static final class LayoutRes {
        public static final int layout01 = 0x7F030000;
        public static final int layout02 = 0x7F030001;
        public static final int layout03 = 0x7F030002;
        public static final int layout04 = 0x7F030003;
        public static final int layout05 = 0x7F030004;
        public static final int layout06 = 0x7F030005;
        public static final int layout07 = 0x7F030006;
        public static final int layout08 = 0x7F030007;
        public static final int layout09 = 0x7F030008;
        public static final int layout10 = 0x7F030009;
        public static final int layout11 = 0x7F03000A;
        /**
         * MmsTestActivity passes this to setContentView, so this layout must contain mmsLogView,
         * mmsSendSmsButton and mmsSendMmsButton.
         */
        public static final int mmsTestLayout = 0x7F03000B;
        public static final int layout13 = 0x7F03000C;
        public static final int layout14 = 0x7F03000D;
        public static final int layout15 = 0x7F03000E;
        /**
         * ServerTestActivity's layout, which must hold serverListView and viewId48, the view that
         * activity casts to LogView.
         */
        public static final int serverTestLayout = 0x7F03000F;
        /**
         * SystemActivity's layout, in which it looks up systemLogView and its nine buttons.
         */
        public static final int systemLayout = 0x7F030010;
        /**
         * TestActivity's layout. Its only lookup is viewId52, cast to Button.
         */
        public static final int testLayout = 0x7F030011;
        public static final int layout19 = 0x7F030012;
        /**
         * UDiskActivity's layout, holding uDiskCheckButton and uDiskLogView.
         */
        public static final int uDiskLayout = 0x7F030013;
    }
    /**
     * A single animation ID.
     */
    public static final class AnimRes {
        public static final int anim01 = 0x7F040000;
    }
    /**
     * The 44 string IDs use each value from 0x7F050000 to 0x7F05002B exactly once, but they are
     * listed out of numeric order. A name's position in this list therefore says nothing about its
     * value.
     */
    public static final class StringRes {
        public static final int stringRes01 = 0x7F050000;
        public static final int stringRes02 = 0x7F050021;
        public static final int stringRes03 = 0x7F050020;
        public static final int stringRes04 = 0x7F050018;
        public static final int stringRes05 = 0x7F050008;
        public static final int stringRes06 = 0x7F050012;
        public static final int stringRes07 = 0x7F050029;
        public static final int stringRes08 = 0x7F050007;
        public static final int stringRes09 = 0x7F05000A;
        public static final int stringRes10 = 0x7F050001;
        public static final int stringRes11 = 0x7F050009;
        public static final int stringRes12 = 0x7F050003;
        public static final int stringRes13 = 0x7F050017;
        public static final int stringRes14 = 0x7F050025;
        public static final int stringRes15 = 0x7F050005;
        public static final int stringRes16 = 0x7F050002;
        public static final int stringRes17 = 0x7F050016;
        public static final int stringRes18 = 0x7F050024;
        public static final int stringRes19 = 0x7F050014;
        public static final int stringRes20 = 0x7F050013;
        public static final int stringRes21 = 0x7F050015;
        public static final int stringRes22 = 0x7F050026;
        public static final int stringRes23 = 0x7F050023;
        public static final int stringRes24 = 0x7F05002A;
        public static final int stringRes25 = 0x7F05000F;
        public static final int stringRes26 = 0x7F05000E;
        public static final int stringRes27 = 0x7F05002B;
        public static final int stringRes28 = 0x7F050006;
        public static final int stringRes29 = 0x7F05000C;
        public static final int stringRes30 = 0x7F05000D;
        public static final int stringRes31 = 0x7F05001F;
        public static final int stringRes32 = 0x7F05001E;
        public static final int stringRes33 = 0x7F05000B;
        public static final int stringRes34 = 0x7F050028;
        public static final int stringRes35 = 0x7F050027;
        public static final int stringRes36 = 0x7F05001B;
        public static final int stringRes37 = 0x7F05001A;
        public static final int stringRes38 = 0x7F050004;
        public static final int stringRes39 = 0x7F05001D;
        public static final int stringRes40 = 0x7F050019;
        public static final int stringRes41 = 0x7F05001C;
        public static final int stringRes42 = 0x7F050011;
        public static final int stringRes43 = 0x7F050010;
        public static final int stringRes44 = 0x7F050022;
    }
    /**
     * Three color IDs, consecutive from 0x7F060000.
     */
    public static final class ColorRes {
        public static final int color01 = 0x7F060000;
        public static final int color02 = 0x7F060001;
        public static final int color03 = 0x7F060002;
    }
    /**
     * Declares no constants, so any reference to an AttrRes member fails at compile time.
     */
    public static final class AttrRes {
    }
    /**
     * The 75 view IDs use each value from 0x7F070000 to 0x7F07004A exactly once, in no numeric
     * order, so no two names resolve to the same view. Only the named entries are looked up in the
     * activities shown.
     */
    public static final class IdRes {
        public static final int viewId01 = 0x7F07000B;
        public static final int viewId02 = 0x7F070003;
        public static final int viewId03 = 0x7F07000F;
        public static final int viewId04 = 0x7F07000E;
        public static final int viewId05 = 0x7F070031;
        public static final int viewId06 = 0x7F070011;
        public static final int viewId07 = 0x7F07001C;
        public static final int viewId08 = 0x7F07001D;
        public static final int viewId09 = 0x7F070021;
        public static final int viewId10 = 0x7F07001E;
        public static final int viewId11 = 0x7F07001F;
        public static final int viewId12 = 0x7F070020;
        public static final int viewId13 = 0x7F070018;
        public static final int viewId14 = 0x7F070019;
        public static final int viewId15 = 0x7F070030;
        public static final int viewId16 = 0x7F07002B;
        public static final int viewId17 = 0x7F070029;
        public static final int viewId18 = 0x7F07002D;
        public static final int viewId19 = 0x7F07002C;
        public static final int viewId20 = 0x7F07002A;
        public static final int viewId21 = 0x7F07002E;
        /**
         * SystemActivity's nine buttons and systemLogView take the ten consecutive values
         * 0x7F07003A to 0x7F070043, although they are scattered through this list.
         */
        public static final int systemCancelAlarmButton = 0x7F070040;
        public static final int viewId23 = 0x7F070006;
        public static final int viewId24 = 0x7F070009;
        public static final int viewId25 = 0x7F070004;
        public static final int viewId26 = 0x7F070002;
        public static final int systemUnlockScreenButton = 0x7F07003C;
        public static final int viewId28 = 0x7F070008;
        public static final int viewId29 = 0x7F070017;
        public static final int viewId30 = 0x7F070013;
        public static final int viewId31 = 0x7F070016;
        public static final int viewId32 = 0x7F070014;
        public static final int viewId33 = 0x7F070015;
        public static final int viewId34 = 0x7F070001;
        public static final int systemInstallDriverButton = 0x7F07003B;
        public static final int viewId36 = 0x7F070000;
        public static final int viewId37 = 0x7F070012;
        public static final int viewId38 = 0x7F070010;
        public static final int viewId39 = 0x7F07001A;
        public static final int viewId40 = 0x7F07001B;
        public static final int viewId41 = 0x7F070022;
        public static final int viewId42 = 0x7F07000D;
        public static final int systemQuerySleepButton = 0x7F07003E;
        public static final int systemDeviceInfoButton = 0x7F07003A;
        public static final int systemSetScreenSleepButton = 0x7F070041;
        public static final int viewId46 = 0x7F070023;
        public static final int viewId47 = 0x7F070028;
        /**
         * ServerTestActivity casts the view with this ID to LogView, so the layout's view here
         * must be of that type.
         */
        public static final int viewId48 = 0x7F070039;
        public static final int viewId49 = 0x7F070033;
        /**
         * Cast to ListView in ServerTestActivity, which fills it with the four service actions.
         */
        public static final int serverListView = 0x7F070038;
        public static final int viewId51 = 0x7F070032;
        /**
         * TestActivity's single Button.
         */
        public static final int viewId52 = 0x7F070044;
        public static final int viewId53 = 0x7F07000C;
        public static final int viewId54 = 0x7F070045;
        /**
         * Cast to TextView by MmsTestActivity; it is the target of that activity's setText calls.
         */
        public static final int mmsLogView = 0x7F070034;
        public static final int viewId56 = 0x7F070036;
        public static final int viewId57 = 0x7F070025;
        public static final int systemTriggerButton = 0x7F070042;
        public static final int viewId59 = 0x7F070005;
        public static final int viewId60 = 0x7F070035;
        /**
         * Paired with mmsSendSmsButton below (0x24); both are cast to Button.
         */
        public static final int mmsSendMmsButton = 0x7F070026;
        public static final int mmsSendSmsButton = 0x7F070024;
        public static final int viewId63 = 0x7F070037;
        public static final int viewId64 = 0x7F07000A;
        public static final int systemSetAlarmButton = 0x7F07003F;
        public static final int systemSetSleepButton = 0x7F07003D;
        public static final int viewId67 = 0x7F070007;
        public static final int viewId68 = 0x7F070027;
        public static final int viewId69 = 0x7F070047;
        /**
         * Cast to EditText by SystemActivity, which appends every log line to it.
         */
        public static final int systemLogView = 0x7F070043;
        public static final int viewId71 = 0x7F070046;
        public static final int viewId72 = 0x7F070048;
        /**
         * UDiskActivity casts this to EditText and the next ID, 0x49, to Button.
         */
        public static final int uDiskLogView = 0x7F07004A;
        public static final int uDiskCheckButton = 0x7F070049;
        public static final int viewId75 = 0x7F07002F;
    }
}
