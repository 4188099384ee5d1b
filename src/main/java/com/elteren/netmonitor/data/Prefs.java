/*
 * Stores the app's settings in one private SharedPreferences file and hands them out through
 * static typed getters and setters, each taking a Context. Most choices are enums saved as their
 * ordinal int through read and write. They are read back through a bounds check that falls back to
 * the getter's default. Booleans, ints, longs and strings are stored directly. Every write calls
 * commit, so it has finished before the setter returns. The enums' labels feed menus through
 * labels, whose array order matches the ordinals that are stored.
 */
package com.elteren.netmonitor.data;

import android.content.Context;
import android.content.SharedPreferences;

/** Shared preferences — just a key/value store with typed getters and setters. */
public final class Prefs {

    /**
     * Name of the preferences file; every key below lives in it, so clear wipes all of them
     * together.
     */
    private static final String FILE = "nm";

    /**
     * These strings are the names on disk; renaming one loses the value saved under the old name,
     * and that setting reads as its default again.
     */
    private static final String K_SIMPLE = "simple";
    private static final String K_PANEL = "panel";
    private static final String K_GRAPH = "graph";
    private static final String K_START = "start";
    private static final String K_THEME = "theme";
    private static final String K_SETTINGS_PAGE = "spage";
    private static final String K_DETAILS = "details";
    private static final String K_MEGABYTES = "bytes";
    private static final String K_OVERLAY = "overlay";
    private static final String K_POSITION = "pos";
    private static final String K_SIZE_LEGACY = "ovsize";   // old size, kept for migration
    /**
     * Once this key holds a value, overlaySize ignores the legacy key entirely.
     */
    private static final String K_SIZE = "ovsize2";
    private static final String K_SHOW = "ovshow";
    private static final String K_STYLE = "ovstyle";
    private static final String K_COLOUR_MODE = "colmode";
    private static final String K_4K_SPEED = "k4";
    private static final String K_HD_SPEED = "hdt";
    private static final String K_SPEED_HISTORY = "hist";
    private static final String K_DROP_LOG = "log";
    private static final String K_SYSTEM_ITEM = "sys";
    private static final String K_PHONE_VIEW = "phone";
    private static final String K_PHONE_KEY = "phonekey";
    private static final String K_STATUS_SPEED = "sbspeed";
    private static final String K_DATA_NETS = "datanets";
    private static final String K_UPDATE_CHECK = "updates";
    private static final String K_UPDATE_CHECKED = "updatechecked";
    private static final String K_UPDATE_VERSION = "updateversion";
    private static final String K_UPDATE_APK = "updateapk";
    private static final String K_ASKED_USAGE = "askedusage";
    private static final String K_ROTATION = "rotation";

    /** Choices offered for the 4K and HD speed thresholds. */
    public static final int[] UHD_4K_STEPS = {15, 20, 25, 30, 40, 50};
    /**
     * The setters take any int, not only these steps; the defaults of 25 and 10 used by uhd4kSpeed
     * and hdSpeed both appear in the lists.
     */
    public static final int[] HD_STEPS = {3, 5, 8, 10, 12};

    /**
     * Lets labels turn any of the enums below into display strings without knowing which enum it
     * is.
     */
    public interface Labelled { String label(); }

    /**
     * Entry i of the result is the label of values[i], so with values() a menu position equals the
     * ordinal that write stores; Theme.values() gives Dark, Light, Black at 0, 1, 2.
     */
    public static String[] labels(Labelled[] values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) out[i] = values[i].label();
        return out;
    }

    /**
     * Only static members; there are no instances.
     */
    private Prefs() { }

    // --- Enums ---

    public enum ViewMode { SIMPLE, FULL }

    /** Screen shown at launch. */
    public enum StartScreen implements Labelled {
        /**
         * Like every enum here it is saved by ordinal, so new constants must go at the end;
         * reordering would make stored ints pick different choices.
         */
        LAST_USED("Last used"),
        SIMPLE("Simple"),
        FULL("Full"),
        SYSTEM("System");

        private final String label;
        StartScreen(String label) { this.label = label; }

        public String label() { return label; }
    }

    /** Colour scheme. */
    public enum Theme implements Labelled {
        DARK("Dark"),
        LIGHT("Light"),
        BLACK("Black");

        private final String label;
        Theme(String label) { this.label = label; }

        public String label() { return label; }
    }

    /** Which panel is showing: apps by today / this week / this month, or another view. */
    public enum Panel {
        /**
         * isApps depends on the three APPS_ constants coming first; a constant placed before
         * APPS_MONTH would count as an apps panel.
         */
        APPS_TODAY, APPS_WEEK, APPS_MONTH, DROPS, COMPARE, SYSTEM;

        /**
         * True for ordinals 0 to 2; DROPS, COMPARE and SYSTEM give false.
         */
        public boolean isApps() { return ordinal() <= APPS_MONTH.ordinal(); }
    }

    /** How much history the history graphs cover. "Live" is the last two minutes,
     *  "Today" the whole day. */
    public enum GraphRange implements Labelled {
        LIVE("2 min"),
        MINUTES_15("15 min"),
        HOUR("1 hour"),
        TODAY("Today");

        private final String label;
        GraphRange(String label) { this.label = label; }

        public String label() { return label; }
    }

    public enum OverlayPosition implements Labelled {
        /**
         * The constants run across a three-by-three grid in reading order, which row and column
         * depend on.
         */
        TOP_LEFT("Top left"), TOP_MIDDLE("Top middle"), TOP_RIGHT("Top right"),
        MIDDLE_LEFT("Middle left"), CENTER("Center"), MIDDLE_RIGHT("Middle right"),
        BOTTOM_LEFT("Bottom left"), BOTTOM_MIDDLE("Bottom middle"), BOTTOM_RIGHT("Bottom right");

        private final String label;

        OverlayPosition(String label) { this.label = label; }

        public String label() { return label; }

        /**
         * Example: MIDDLE_RIGHT has ordinal 5, so row 5 / 3 = 1 and column 5 % 3 = 2; BOTTOM_LEFT
         * at 6 gives row 2, column 0.
         */
        public int row() { return ordinal() / 3; }
        public int column() { return ordinal() % 3; }
    }

    public enum OverlaySize implements Labelled {
        /**
         * Ordinals 0 to 4 are what K_SIZE holds; the legacy mapping in overlaySize adds one to an
         * old index, so an old 0 now reads as SMALL.
         */
        TINY("Tiny", "Tiny", 8),
        SMALL("Small", "Small", 11),
        MEDIUM("Medium", "Medium", 16),
        LARGE("Large", "Large", 22),
        EXTRA_LARGE("Extra large", "XL", 30);

        private final String label;
        private final String shortLabel;
        /** Text size for the box. */
        public final int sp;

        OverlaySize(String label, String shortLabel, int sp) {
            this.label = label;
            this.shortLabel = shortLabel;
            this.sp = sp;
        }

        public String label() { return label; }
        /** Shorter form of the label. */
        public String shortLabel() { return shortLabel; }
    }

    public enum OverlayShow implements Labelled {
        ALWAYS("Always"),
        PROBLEMS_ONLY("Problems only");

        private final String label;

        OverlayShow(String label) { this.label = label; }

        public String label() { return label; }
    }

    /** How the overlay box is drawn. */
    public enum BoxStyle implements Labelled {
        DARK("Dark"),
        SEE_THROUGH("See-through"),
        SOLID("Solid"),
        HIGH_CONTRAST("High contrast"),
        PURE_BLACK("Pure black");

        private final String label;

        BoxStyle(String label) { this.label = label; }

        public String label() { return label; }
    }

    /** How the speed colour is shown. */
    public enum ColourMode implements Labelled {
        FILL("Fill"),
        OUTLINE("Outline"),
        OFF("Off");

        private final String label;

        ColourMode(String label) { this.label = label; }

        public String label() { return label; }
    }

    /** The three places a connection speed can sit, each with its own colour. */
    public enum SpeedLevel implements Labelled {
        /**
         * key names the preferences entry that holds this level's chosen colour, separate from the
         * K_ constants; standard is what colour returns before anything is saved.
         */
        UHD_4K("4K", "c4k", SpeedColour.GREEN),
        HD("HD", "chd", SpeedColour.AMBER),
        SLOW("Slow", "cslow", SpeedColour.RED);

        private final String label;
        private final String key;
        /** The colour this level starts on. */
        public final SpeedColour standard;

        SpeedLevel(String label, String key, SpeedColour standard) {
            this.label = label;
            this.key = key;
            this.standard = standard;
        }

        public String label() { return label; }
    }

    /** A choice of tints. Each comes as a fill colour and a brighter shade of the
     *  same colour. */
    public enum SpeedColour implements Labelled {
        /**
         * The first three numbers are the fill red, green and blue, the last three the bright
         * shade's, as the constructor assigns them.
         */
        GREEN("Green", 0x14, 0x82, 0x3C, 0x66, 0xBB, 0x6A),
        AMBER("Amber", 0xAA, 0x78, 0x00, 0xFF, 0xCA, 0x28),
        RED("Red", 0xA0, 0x23, 0x23, 0xE5, 0x73, 0x73),
        BLUE("Blue", 0x19, 0x5A, 0xBE, 0x64, 0xA0, 0xFF),
        PURPLE("Purple", 0x6E, 0x32, 0xA0, 0xBA, 0x82, 0xE6),
        CYAN("Cyan", 0x00, 0x82, 0x96, 0x4D, 0xD0, 0xE1),
        ORANGE("Orange", 0xC8, 0x5A, 0x00, 0xFF, 0x98, 0x00),
        PINK("Pink", 0xB4, 0x28, 0x6E, 0xF0, 0x62, 0x92),
        GREY("Grey", 0x5A, 0x5A, 0x5A, 0xAA, 0xAA, 0xAA);

        private final String label;
        private final int[] fill;
        private final int[] bright;

        /**
         * fill and bright hand out clones, so a caller that changes a returned array leaves the
         * enum's own values untouched.
         */
        SpeedColour(String label, int fr, int fg, int fb, int br, int bg, int bb) {
            this.label = label;
            this.fill = new int[]{fr, fg, fb};
            this.bright = new int[]{br, bg, bb};
        }

        public String label() { return label; }
        /** The fill colour as {r, g, b}. */
        public int[] fill() { return fill.clone(); }
        /** The brighter shade as {r, g, b}. */
        public int[] bright() { return bright.clone(); }
    }

    public enum Rotation implements Labelled {
        UPRIGHT("Upright"),
        SIDEWAYS("Sideways"),
        AUTO("Auto-rotate");

        private final String label;

        Rotation(String label) { this.label = label; }

        public String label() { return label; }
    }

    public enum DataNetworks implements Labelled {
        WIFI("Wi-Fi & cable"),
        BOTH("Wi-Fi & mobile data");

        private final String label;

        DataNetworks(String label) { this.label = label; }

        public String label() { return label; }
    }

    // --- Accessors ---

    public static ViewMode viewMode(Context ctx) {
        // Kept as a boolean rather than an ordinal: true, and also a missing entry, mean SIMPLE.
        return prefs(ctx).getBoolean(K_SIMPLE, true) ? ViewMode.SIMPLE : ViewMode.FULL;
    }

    public static void setViewMode(Context ctx, ViewMode mode) {
        put(ctx, K_SIMPLE, mode == ViewMode.SIMPLE);
    }

    /**
     * read falls back to APPS_TODAY both when nothing is stored and when the stored int matches no
     * Panel ordinal.
     */
    public static Panel panel(Context ctx) { return read(ctx, K_PANEL, Panel.APPS_TODAY); }

    public static void setPanel(Context ctx, Panel panel) { write(ctx, K_PANEL, panel); }

    public static GraphRange graphRange(Context ctx) { return read(ctx, K_GRAPH, GraphRange.LIVE); }

    public static void setGraphRange(Context ctx, GraphRange range) { write(ctx, K_GRAPH, range); }

    public static StartScreen startScreen(Context ctx) {
        return read(ctx, K_START, StartScreen.LAST_USED);
    }

    public static void setStartScreen(Context ctx, StartScreen screen) {
        write(ctx, K_START, screen);
    }

    public static Theme theme(Context ctx) { return read(ctx, K_THEME, Theme.DARK); }

    public static void setTheme(Context ctx, Theme theme) { write(ctx, K_THEME, theme); }

    /**
     * A plain int with no range check; callers must cope with any stored page number.
     */
    public static int settingsPage(Context ctx) { return prefs(ctx).getInt(K_SETTINGS_PAGE, 0); }

    public static void setSettingsPage(Context ctx, int page) { put(ctx, K_SETTINGS_PAGE, page); }

    public static boolean showDetails(Context ctx) {
        return prefs(ctx).getBoolean(K_DETAILS, false);
    }

    public static void setShowDetails(Context ctx, boolean show) {
        put(ctx, K_DETAILS, show);
    }

    public static boolean megabytes(Context ctx) { return prefs(ctx).getBoolean(K_MEGABYTES, false); }

    public static void setMegabytes(Context ctx, boolean on) { put(ctx, K_MEGABYTES, on); }

    public static boolean overlayOn(Context ctx) { return prefs(ctx).getBoolean(K_OVERLAY, false); }

    public static void setOverlayOn(Context ctx, boolean on) { put(ctx, K_OVERLAY, on); }

    public static OverlayPosition overlayPosition(Context ctx) {
        return read(ctx, K_POSITION, OverlayPosition.TOP_RIGHT);
    }

    /**
     * Two commits run in order: first the grid spot, then both drag coordinates are removed, so
     * draggedPosition returns null afterwards.
     */
    public static void setOverlayPosition(Context ctx, OverlayPosition position) {
        write(ctx, K_POSITION, position);
        clearDraggedPosition(ctx);   // a new spot cancels any dragged one
    }

    /**
     * Nothing is written back to K_SIZE here, so the legacy value is converted on every call until
     * setOverlaySize stores a current one. Example: legacy 2 reads as index 3, LARGE. Legacy 4
     * becomes 5, outside the five sizes, so SMALL is returned.
     */
    public static OverlaySize overlaySize(Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        if (!prefs.contains(K_SIZE) && prefs.contains(K_SIZE_LEGACY)) {
            // Shift the old index up one for the current size list.
            return at(OverlaySize.values(), prefs.getInt(K_SIZE_LEGACY, 0) + 1, OverlaySize.SMALL);
        }
        return read(ctx, K_SIZE, OverlaySize.SMALL);
    }

    public static void setOverlaySize(Context ctx, OverlaySize size) { write(ctx, K_SIZE, size); }

    public static OverlayShow overlayShow(Context ctx) {
        return read(ctx, K_SHOW, OverlayShow.ALWAYS);
    }

    public static void setOverlayShow(Context ctx, OverlayShow show) {
        write(ctx, K_SHOW, show);
    }

    public static BoxStyle boxStyle(Context ctx) { return read(ctx, K_STYLE, BoxStyle.DARK); }

    public static void setBoxStyle(Context ctx, BoxStyle style) { write(ctx, K_STYLE, style); }

    public static ColourMode colourMode(Context ctx) {
        return read(ctx, K_COLOUR_MODE, ColourMode.FILL);
    }

    public static void setColourMode(Context ctx, ColourMode mode) { write(ctx, K_COLOUR_MODE, mode); }

    /**
     * Each level reads its own key, so the three colours are stored independently; a level with
     * nothing saved gives its standard colour.
     */
    public static SpeedColour colour(Context ctx, SpeedLevel level) {
        return read(ctx, level.key, level.standard);
    }

    public static void setColour(Context ctx, SpeedLevel level, SpeedColour colour) {
        write(ctx, level.key, colour);
    }

    /**
     * Both thresholds are stored as plain ints; nothing here checks that the 4K value is above the
     * HD one.
     */
    public static int uhd4kSpeed(Context ctx) { return prefs(ctx).getInt(K_4K_SPEED, 25); }

    public static void setUhd4kSpeed(Context ctx, int mbps) { put(ctx, K_4K_SPEED, mbps); }

    public static int hdSpeed(Context ctx) { return prefs(ctx).getInt(K_HD_SPEED, 10); }

    public static void setHdSpeed(Context ctx, int mbps) { put(ctx, K_HD_SPEED, mbps); }

    public static boolean speedHistory(Context ctx) {
        return prefs(ctx).getBoolean(K_SPEED_HISTORY, true);
    }

    public static void setSpeedHistory(Context ctx, boolean on) {
        put(ctx, K_SPEED_HISTORY, on);
    }

    public static boolean dropLog(Context ctx) {
        return prefs(ctx).getBoolean(K_DROP_LOG, true);
    }

    public static void setDropLog(Context ctx, boolean on) {
        put(ctx, K_DROP_LOG, on);
    }

    public static boolean systemItem(Context ctx, int index, boolean def) {
        // The key is the prefix plus the index, so index 3 reads "sys3"; each index is a separate
        // flag and the caller supplies its default.
        return prefs(ctx).getBoolean(K_SYSTEM_ITEM + index, def);
    }

    public static void setSystemItem(Context ctx, int index, boolean on) {
        put(ctx, K_SYSTEM_ITEM + index, on);
    }

    public static boolean phoneView(Context ctx) {
        return prefs(ctx).getBoolean(K_PHONE_VIEW, false);
    }

    public static void setPhoneView(Context ctx, boolean on) {
        put(ctx, K_PHONE_VIEW, on);
    }

    public static String phoneKey(Context ctx) {
        return prefs(ctx).getString(K_PHONE_KEY, null);
    }

    public static void setPhoneKey(Context ctx, String key) {
        // Written with its own commit because the put helpers cover only booleans and ints.
        prefs(ctx).edit().putString(K_PHONE_KEY, key).commit();
    }

    public static boolean statusSpeed(Context ctx) {
        return prefs(ctx).getBoolean(K_STATUS_SPEED, false);
    }

    public static void setStatusSpeed(Context ctx, boolean on) {
        put(ctx, K_STATUS_SPEED, on);
    }

    /** Wi-Fi only by default on a TV, mobile data as well elsewhere. */
    public static DataNetworks dataNetworks(Context ctx) {
        // The default is worked out on each read and never stored, so while the key is unset the
        // result follows the Device check.
        return read(ctx, K_DATA_NETS, Device.isTv(ctx) ? DataNetworks.WIFI : DataNetworks.BOTH);
    }

    public static void setDataNetworks(Context ctx, DataNetworks nets) {
        write(ctx, K_DATA_NETS, nets);
    }

    /** On by default. */
    public static boolean updateCheck(Context ctx) {
        return prefs(ctx).getBoolean(K_UPDATE_CHECK, true);
    }

    public static void setUpdateCheck(Context ctx, boolean on) {
        put(ctx, K_UPDATE_CHECK, on);
    }

    /** When the updater last asked. 0 means it never has. */
    public static long updateChecked(Context ctx) {
        return prefs(ctx).getLong(K_UPDATE_CHECKED, 0);
    }

    public static void setUpdateChecked(Context ctx, long when) {
        // Stored as a long through its own commit; the helpers have no long variant.
        prefs(ctx).edit().putLong(K_UPDATE_CHECKED, when).commit();
    }

    /** The newest release found as {version, apk}, or null when there wasn't one. */
    public static String[] updateFound(Context ctx) {
        // The version entry decides whether anything was found. The apk entry is read only then.
        // The second element can still be null if no apk string was saved.
        String version = prefs(ctx).getString(K_UPDATE_VERSION, null);
        return version == null
                ? null
                : new String[]{version, prefs(ctx).getString(K_UPDATE_APK, null)};
    }

    public static void setUpdateFound(Context ctx, String version, String apk) {
        // Both strings go in one commit, so the version and apk are always written together.
        prefs(ctx).edit()
                .putString(K_UPDATE_VERSION, version)
                .putString(K_UPDATE_APK, apk)
                .commit();
    }

    /** Whether Usage access has already been asked for. */
    public static boolean askedUsageAccess(Context ctx) {
        return prefs(ctx).getBoolean(K_ASKED_USAGE, false);
    }

    public static void setAskedUsageAccess(Context ctx) {
        // A one-way flag: no setter returns it to false; only clear resets it.
        put(ctx, K_ASKED_USAGE, true);
    }

    /** Defaults to upright on a phone and sideways otherwise. */
    public static Rotation rotation(Context ctx) {
        // As with dataNetworks, the default follows the Device check on each read until a rotation
        // is saved.
        return read(ctx, K_ROTATION,
                Device.isPhone(ctx) ? Rotation.UPRIGHT : Rotation.SIDEWAYS);
    }

    public static void setRotation(Context ctx, Rotation rotation) {
        write(ctx, K_ROTATION, rotation);
    }

    public static boolean keepScreenOn(Context ctx) {
        // K_KEEP_ON is declared further down; method bodies may use a static constant declared
        // later in the class.
        return prefs(ctx).getBoolean(K_KEEP_ON, false);
    }

    public static void setKeepScreenOn(Context ctx, boolean on) {
        put(ctx, K_KEEP_ON, on);
    }

    private static final String K_KEEP_ON = "awake";

    /**
     * The drag switch and the saved coordinates are separate entries; clearing the coordinates
     * leaves the switch as it was.
     */
    private static final String K_DRAG = "ovdrag";
    private static final String K_DRAG_X = "ovx";
    private static final String K_DRAG_Y = "ovy";

    public static boolean overlayDrag(Context ctx) {
        return prefs(ctx).getBoolean(K_DRAG, false);
    }

    public static void setOverlayDrag(Context ctx, boolean on) {
        put(ctx, K_DRAG, on);
    }

    /** Where the overlay was dragged to, or null while it is still on a stock spot. */
    public static int[] draggedPosition(Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        // Both coordinates must exist; one on its own counts as no dragged position, so the zero
        // defaults below are never returned for a missing entry.
        if (!prefs.contains(K_DRAG_X) || !prefs.contains(K_DRAG_Y)) return null;
        return new int[]{prefs.getInt(K_DRAG_X, 0), prefs.getInt(K_DRAG_Y, 0)};
    }

    public static void setDraggedPosition(Context ctx, int x, int y) {
        // x and y go in one commit, so the pair is stored together.
        prefs(ctx).edit().putInt(K_DRAG_X, x).putInt(K_DRAG_Y, y).commit();
    }

    public static void clearDraggedPosition(Context ctx) {
        prefs(ctx).edit().remove(K_DRAG_X).remove(K_DRAG_Y).commit();
    }

    public static void clear(Context ctx) {
        // Removes every key in the file, including the legacy size and the dragged coordinates, so
        // each getter returns its default afterwards.
        prefs(ctx).edit().clear().commit();
    }

    // --- Helpers ---

    private static SharedPreferences prefs(Context ctx) {
        // Looked up through the Context on every call rather than cached, which is why every
        // accessor needs a Context.
        return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static void put(Context ctx, String key, boolean value) {
        // commit writes synchronously on the calling thread, like every other write in this class.
        prefs(ctx).edit().putBoolean(key, value).commit();
    }

    private static void put(Context ctx, String key, int value) {
        prefs(ctx).edit().putInt(key, value).commit();
    }

    private static <E extends Enum<E>> E read(Context ctx, String key, E def) {
        // getDeclaringClass gives the enum type even for a constant with its own body, so
        // getEnumConstants lists every constant in ordinal order.
        E[] all = def.getDeclaringClass().getEnumConstants();
        // The default's ordinal is the fallback for a missing key, and at also catches stored ints
        // that match no constant; for Theme a stored 7 returns DARK.
        return at(all, prefs(ctx).getInt(key, def.ordinal()), def);
    }

    private static <E extends Enum<E>> void write(Context ctx, String key, E value) {
        // Only the position is saved, not the constant's name.
        put(ctx, key, value.ordinal());
    }

    private static <E> E at(E[] all, int index, E def) {
        // Negative or too-large indexes give def; index 3 in a three-element array is out of
        // range.
        return index >= 0 && index < all.length ? all[index] : def;
    }
}
