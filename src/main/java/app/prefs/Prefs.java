/*
 * Defines each stored preference as a static final entry in nested holder classes, and each entry
 * fixes a key and a default. Initialising a holder class constructs its entries, and each
 * constructor writes its default when the key is missing, so touching one entry of a holder stores
 * all of that holder's defaults. Loading Prefs already initialises the holders whose instances it
 * creates, and initAll reaches the rest. AppBase.onCreate sets the application context before
 * calling initAll, and no holder may load earlier, because each entry reads the shared preferences
 * while it is built.
 */
package app.prefs;

import app.prefs.PrefEntry.BoolPref;
import app.prefs.PrefEntry.FloatPref;
import app.prefs.PrefEntry.IntPref;
import app.prefs.PrefEntry.LongPref;
import app.prefs.PrefEntry.StringPref;

/**
 * Preference definitions, grouped by feature.
 */
public class Prefs {
    /**
     * Short names of the groups. They refer to the same static entries as the group classes.
     */
    public static final GeneralPrefs general = new GeneralPrefs();
    /**
     * These aliases are the same instance. The holder classes keep only static members, so every
     * name reaches the same entries.
     */
    public static final GeneralPrefs generalPrefs = general;
    public static final GeneralPrefs fuelSettings = general;
    /**
     * Creating these instances initialises their holder classes when Prefs loads.
     */
    public static final DdPrefs ddPrefs = new DdPrefs();
    public static final TdPrefs tdPrefs = new TdPrefs();
    public static final TdPrefs td = tdPrefs;
    public static final TdPrefs Profile = tdPrefs;
    public static final HudPrefs hud = new HudPrefs();
    public static final ClickPrefs clickPrefs = new ClickPrefs();

    /**
     * Loads the preference groups, which stores missing default values.
     */
    public static void initAll() {
        // Each line touches one entry of a different holder, covering all thirteen holders. A
        // holder left out would store its defaults only when one of its entries is first used.
        DdPrefs.archivPosition.getValue();
        GservicePrefs.calibLong.getValue();
        NewsPrefs.dailyCheck.getValue();
        HudPrefs.hudKey.getValue();
        DwaPrefs.dwaKey.getValue();
        FdPrefs.anzeigedauerMax.getValue();
        CdPrefs.anzeigedauerMax.getValue();
        PdPrefs.anzeigedauerMax.getValue();
        GdPrefs.anzeigedauerMax.getValue();
        // Touching TdAssistPrefs here initialises it directly; TdPrefs would also do so through
        // its assistPrefs field.
        TdPrefs.TdAssistPrefs.fhrAccel.getValue();
        TdPrefs.archivPosition.getValue();
        GeneralPrefs.rdy.getValue();
        ClickPrefs.lastClicked.getValue();
    }

    public static final class GeneralPrefs {
        public static final BoolPref
                elm = new BoolPref("elm", false);
        public static final BoolPref
                pr = new BoolPref("pr", false);
        public static final BoolPref
                elmSingleCar = new BoolPref("elmsinglecar", false);
        /**
         * rdy and pr together decide AppBase.getEdition.
         */
        public static final BoolPref
                rdy = new BoolPref("rdy", false);
        public static final BoolPref
                bmw = new BoolPref("bmw", false);
        public static final BoolPref
                elmPopup = new BoolPref("elmpopup", false);
        public static final IntPref
                elmLastProto = new IntPref("elmlastproto", 0);
        public static final BoolPref
                diagnose = new BoolPref("diagnose", false);
        public static final BoolPref
                elmFastQuery = new BoolPref("elmschnelleabfrage", true);
        public static final BoolPref
                elmCanMulti = new BoolPref("elmcanmulti", true);

        static {
            // only stores its default value
            new BoolPref("elmpbu", false);
        }

        public static final StringPref
                dongleMac = new StringPref("dongle_mac", "000000000000");
        /**
         * An empty default is allowed, since StringPref rejects only null.
         */
        public static final StringPref
                lastCarObj = new StringPref("lastcarobjfin", "");
        public static final StringPref
                ddDongleVersion = new StringPref("dd_dongleversion", "-");
        public static final BoolPref
                dongleFlash = new BoolPref("dongle_flash", false);
        public static final BoolPref
                voiceCheckbox = new BoolPref("pref_global_sprache_checkbox", true);
        public static final BoolPref
                beepCheckbox = new BoolPref("pref_global_pieptoene_checkbox", true);
        public static final IntPref
                dongleTiming = new IntPref("DONGLETIMING", 0);
        public static final IntPref
                currencyId = new IntPref("pref_waehrungsid", 0);
        /**
         * Stored as a float, and isDefault compares it exactly against 1.60f.
         */
        public static final FloatPref
                fuelCost = new FloatPref("pref_spritkosten", 1.60f);
        /**
         * StorageManager listens to this flag and turns it off when the SD card or its folder
         * cannot be used.
         */
        public static final BoolPref
                driveSaveSdcard = new BoolPref("DRIVEDECK_SAVE_SDCARD", false);
        public static final StringPref
                exGps = new StringPref("exgps", "");
        public static final StringPref
                skin = new StringPref("pref_skin", "pschwarz");

        /**
         * The OEM edition is the bmw flag.
         */
        public static final BoolPref oemEdition = bmw;
        /**
         * Set for an ELM327 adapter: it queries PIDs 0x60 to 0x7F itself but gives no power or
         * boost values.
         */
        public static final BoolPref HardwareInfo = elm;
    }

    public static final class ClickPrefs {
        public static final StringPref
                lastClicked = new StringPref("clicked", "");

        /**
         * Writes the default value back, so isDefault returns true afterwards.
         */
        public static void resetClicked() {
            lastClicked.setValue("");
        }
    }

    public static final class TdPrefs {
        public static final StringPref
                videoRes = new StringPref("pref_video_res", "med");
        public static final IntPref
                videoSkin = new IntPref("pref_td_video_skin", 2);
        /**
         * Uses a different key from DdPrefs.archivPosition, so the two positions are stored
         * separately.
         */
        public static final IntPref
                archivPosition = new IntPref("TD_Archiv_Position", 0);
        public static final IntPref
                latOffset = new IntPref("pref_td_options_lat_offset", 0);
        public static final IntPref
                lonOffset = new IntPref("pref_td_options_lon_offset", 0);
        public static final IntPref
                farbwahl = new IntPref("pref_td_farbwahl", 1);
        public static final IntPref
                profilW1 = new IntPref("pref_td_option_Profil_w1", 1);
        public static final IntPref
                profilW2 = new IntPref("pref_td_option_Profil_w2", 2);
        public static final IntPref
                profilW3 = new IntPref("pref_td_option_Profil_w3", 7);

        /**
         * Creating this instance initialises TdAssistPrefs, and so stores its defaults, whenever
         * TdPrefs initialises.
         */
        public static final TdAssistPrefs assistPrefs = new TdAssistPrefs();

        public static final class TdAssistPrefs {
            public static final BoolPref
                    assistSpeed = new BoolPref("pref_td_assist_Geschwindigkeit", true);
            public static final BoolPref
                    assistRpm = new BoolPref("pref_td_assist_Drehzahl", false);
            public static final BoolPref
                    assistPower = new BoolPref("pref_td_assist_Leistung", false);
            public static final BoolPref
                    assistLateral = new BoolPref("pref_td_assist_Querbeschleunigung", false);
            public static final BoolPref
                    assistAccel = new BoolPref("pref_td_assist_Beschleunigung", false);
            public static final BoolPref
                    assistBrake = new BoolPref("pref_td_assist_Bremsverzoegerung", false);

            /**
             * The fhr entries use keys separate from the assist entries above, and all six default
             * to true.
             */
            public static final BoolPref
                    fhrSpeed = new BoolPref("pref_td_fhrassist_Geschwindigkeit", true);
            public static final BoolPref
                    fhrRpm = new BoolPref("pref_td_fhrassist_Drehzahl", true);
            public static final BoolPref
                    fhrPower = new BoolPref("pref_td_fhrassist_Leistung", true);
            public static final BoolPref
                    fhrLateral = new BoolPref("pref_td_fhrassist_Querbeschleunigung", true);
            public static final BoolPref
                    fhrAccel = new BoolPref("pref_td_fhrassist_Beschleunigung", true);
            public static final BoolPref
                    fhrBrakeV = new BoolPref("pref_td_fhrassist_Bremsv", true);

            static {
                // only stores its default value
                new BoolPref("pref_td_fhrassist_Gton", true);
            }
        }
    }

    /**
     * Created as Prefs.hud, so HudPrefs initialises when Prefs loads, before initAll reaches
     * hudKey.
     */
    public static final class HudPrefs {
        public static final BoolPref
                hudKey = new BoolPref("bmwhud_key_boolean", false);
        /**
         * A default of -1 is stored like any other value, so isDefault stays true until a
         * different id is written.
         */
        public static final IntPref
                hudNetworkId = new IntPref("HUD_NETWORK_ID", -1);
    }

    /**
     * Not created by Prefs, so its defaults are stored when initAll touches dwaKey or when one of
     * its entries is first used.
     */
    public static final class DwaPrefs {
        public static final BoolPref
                dwaPopup = new BoolPref("dwapopup", true);
        public static final BoolPref
                dwaPopupShow = new BoolPref("dwapopupshow", true);
        public static final BoolPref
                dwaKey = new BoolPref("dwakey", false);
    }

    public static final class CdPrefs {
        public static final IntPref
                anzeigedauerMax = new IntPref("pref_cd_options_AnzeigedauerMax", 21);
        public static final BoolPref
                multiOrSolo = new BoolPref("pref_cd_multiodersolo", false);
    }

    public static final class DdPrefs {
        public static final IntPref
                archivPosition = new IntPref("DD_Archiv_Position", 0);
        public static final BoolPref
                topButtonKmh = new BoolPref("TopButtonView_kmh", true);
        public static final BoolPref
                topButtonAcc = new BoolPref("TopButtonView_acc", false);
        public static final BoolPref
                topButtonDistance = new BoolPref("TopButtonView_strecke", true);
        public static final BoolPref
                topButtonRpm = new BoolPref("TopButtonView_rpm", false);
        public static final IntPref
                beschlMax = new IntPref("pref_dd_beschl_manMessbereich_bis", 10);
        public static final IntPref
                chalMax = new IntPref("pref_dd_chal_manMessbereich_bis", 10);
        public static final IntPref
                elastiMin = new IntPref("pref_dd_elasti_manMessbereich_von", 10);
        public static final IntPref
                elastiMax = new IntPref("pref_dd_elasti_manMessbereich_bis", 8);
        public static final IntPref
                quarterDistance = new IntPref("pref_dd_quarter_manMessbereich_strecke", 14);
        public static final IntPref
                verzMin = new IntPref("pref_dd_verz_manMessbereich_von", 8);
    }

    public static final class NewsPrefs {
        public static final StringPref
                newsLastShown = new StringPref("newslastshown", "0");
        /**
         * The int literal 0 widens to the long default.
         */
        public static final LongPref
                dailyCheck = new LongPref("dailycheck", 0);
    }

    public static final class GservicePrefs {
        /**
         * Both calibration values default to 0f, and FloatPref returns 0f for a stored value of
         * another type.
         */
        public static final FloatPref
                calibCross = new FloatPref("GService_kalib_quer", 0f);
        public static final FloatPref
                calibLong = new FloatPref("GService_kalib_langs", 0f);
    }

    public static final class FdPrefs {
        /**
         * FdPrefs and PdPrefs hold one entry each, and initAll touches both.
         */
        public static final IntPref
                anzeigedauerMax = new IntPref("pref_fd_options_AnzeigedauerMax", 21);
    }

    public static final class PdPrefs {
        public static final IntPref
                anzeigedauerMax = new IntPref("pref_pd_options_AnzeigedauerMax", 21);
    }

    public static final class GdPrefs {
        /**
         * GdPrefs holds two int entries, so when initAll touches anzeigedauerMax, the default of
         * popupSchwelle is stored as well.
         */
        public static final IntPref
                popupSchwelle = new IntPref("pref_gd_u2einst_PopupSchwelle", 7);
        public static final IntPref
                anzeigedauerMax = new IntPref("pref_gd_options_AnzeigedauerMax", 21);
    }
}
