/*
 * Maps lowercase, single-spaced app names, including alternate spellings, to catalog entries that
 * hold a package name, a category and a display label. Entries can be looked up by a free-typed
 * name or by exact package name. Name lookup normalises its input to the same shape as the keys
 * and then does a single map get, while package lookup scans the entries in turn. Both return null
 * when nothing matches, so callers must handle an unknown app.
 */
package app.monitor;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class AppCatalog {
    /**
     * Keys must already be trimmed, lowercase and single-spaced, because findByName normalises
     * only its input and never the keys; a key with capitals or a double space could never be
     * found. The second constructor argument is one of six category strings: video, social, games,
     * browser, study or other. Several packages appear under more than one key, such as spellings
     * with and without diacritics. Their entries hold identical values, so which one findByPackage
     * returns makes no difference to the fields. A repeated key would keep only its last value.
     */
    public static final Map<String, KnownApp> apps = MapsKt.mapOf(
            new Pair<>("youtube",          new KnownApp("com.google.android.youtube", "video",      "YouTube")),
            new Pair<>("youtube kids",     new KnownApp("com.google.android.apps.youtube.kids", "video", "YouTube Kids")),
            new Pair<>("tiktok",           new KnownApp("com.zhiliaoapp.musically", "video",  "TikTok")),
            new Pair<>("netflix",          new KnownApp("com.netflix.mediaclient", "video",   "Netflix")),
            new Pair<>("vieon",            new KnownApp("com.vieon",               "video",   "VieON")),
            new Pair<>("fpt play",         new KnownApp("com.fptplay",             "video",   "FPT Play")),
            new Pair<>("facebook",         new KnownApp("com.facebook.katana",     "social",  "Facebook")),
            new Pair<>("instagram",        new KnownApp("com.instagram.android",   "social",  "Instagram")),
            new Pair<>("zalo",             new KnownApp("com.zing.zalo",           "social",  "Zalo")),
            new Pair<>("messenger",        new KnownApp("com.facebook.orca",       "social",  "Messenger")),
            new Pair<>("telegram",         new KnownApp("org.telegram.messenger",  "social",  "Telegram")),
            new Pair<>("whatsapp",         new KnownApp("com.whatsapp",            "social",  "WhatsApp")),
            new Pair<>("threads",          new KnownApp("com.instagram.barcelona",  "social",  "Threads")),
            new Pair<>("roblox",           new KnownApp("com.roblox.client",       "games",   "Roblox")),
            new Pair<>("roblox vn",        new KnownApp("com.roblox.client.vnggames", "games", "Roblox VN")),
            new Pair<>("roblox vng",       new KnownApp("com.roblox.client.vnggames", "games", "Roblox VN")),
            new Pair<>("play together",    new KnownApp("com.haegin.playtogether", "games",   "Play Together")),
            new Pair<>("minecraft",        new KnownApp("com.mojang.minecraftpe",  "games",   "Minecraft")),
            new Pair<>("free fire",        new KnownApp("com.dts.freefireth",      "games",   "Free Fire")),
            new Pair<>("pubg",             new KnownApp("com.tencent.ig",          "games",   "PUBG Mobile")),
            new Pair<>("pubg mobile",      new KnownApp("com.tencent.ig",          "games",   "PUBG Mobile")),
            new Pair<>("liên quân",        new KnownApp("com.garena.game.kgvn",    "games",   "Liên Quân Mobile")),
            new Pair<>("lien quan",        new KnownApp("com.garena.game.kgvn",    "games",   "Liên Quân Mobile")),
            new Pair<>("candy crush",      new KnownApp("com.king.candycrushsaga", "games",   "Candy Crush Saga")),
            new Pair<>("brawl stars",      new KnownApp("com.supercell.brawlstars", "games",  "Brawl Stars")),
            new Pair<>("clash of clans",   new KnownApp("com.supercell.clashofclans", "games","Clash of Clans")),
            new Pair<>("hay day",          new KnownApp("com.supercell.hayday",    "games",   "Hay Day")),
            new Pair<>("stumble guys",     new KnownApp("com.kitkagames.fallbuddies", "games","Stumble Guys")),
            new Pair<>("genshin",          new KnownApp("com.miHoYo.GenshinImpact", "games",  "Genshin Impact")),
            new Pair<>("honkai",           new KnownApp("com.HoYoverse.hkrpgoversea",  "games","Honkai: Star Rail")),
            new Pair<>("chrome",           new KnownApp("com.android.chrome",          "browser","Chrome")),
            new Pair<>("cốc cốc",          new KnownApp("com.coccoc.trinhduyet",        "browser","Cốc Cốc")),
            new Pair<>("coc coc",          new KnownApp("com.coccoc.trinhduyet",        "browser","Cốc Cốc")),
            new Pair<>("firefox",          new KnownApp("org.mozilla.firefox",           "browser","Firefox")),
            new Pair<>("samsung internet", new KnownApp("com.sec.android.app.sbrowser", "browser","Samsung Internet")),
            new Pair<>("duolingo",         new KnownApp("com.duolingo",            "study",   "Duolingo")),
            new Pair<>("khan academy",     new KnownApp("org.khanacademy.android",  "study",   "Khan Academy")),
            new Pair<>("google classroom", new KnownApp("com.google.android.apps.classroom", "study","Google Classroom")),
            new Pair<>("zoom",             new KnownApp("us.zoom.videomeetings",    "study",   "Zoom")),
            new Pair<>("microsoft teams",  new KnownApp("com.microsoft.teams",      "study",   "Microsoft Teams")),
            new Pair<>("violet",           new KnownApp("com.violet",                "study",   "Violet")),
            new Pair<>("shopee",           new KnownApp("com.shopee.vn",            "other",   "Shopee")),
            new Pair<>("lazada",           new KnownApp("com.lazada.android",        "other",   "Lazada")),
            new Pair<>("tiki",             new KnownApp("com.tiki.app",              "other",   "Tiki")),
            new Pair<>("grab",             new KnownApp("com.grabtaxi.passenger",   "other",   "Grab")),
            new Pair<>("spotify",          new KnownApp("com.spotify.music",        "other",   "Spotify")),
            new Pair<>("capcut",           new KnownApp("com.lemon.lvoverseas",     "other",   "CapCut")),
            new Pair<>("nhaccuatui",       new KnownApp("com.nct",                   "other",   "NhacCuaTui")),
            new Pair<>("zing mp3",         new KnownApp("com.zing.mp3",              "other",   "Zing MP3"))
    );

    /**
     * Matching is exact after normalisation, with no partial matching: "  Foo   Bar " becomes "foo
     * bar" and matches only a key spelled exactly that way, while "foobar" would not match it.
     */
    public static KnownApp findByName(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        // Locale.ROOT keeps the lowercasing independent of the device language; diacritics are
        // kept, so an accented name matches only an accented key.
        String clean = StringsKt.trim(name).toString().toLowerCase(Locale.ROOT);
        // Collapses each run of whitespace, including tabs and newlines, into one space, so
        // differences in internal spacing still hit the key.
        clean = Pattern.compile("\\s+").matcher(clean).replaceAll(" ");
        return apps.get(clean);
    }

    /**
     * Returns the first entry in map iteration order whose package equals the argument exactly,
     * case included, or null when none does; every entry may be checked, so the cost grows with
     * the catalog.
     */
    public static KnownApp findByPackage(String packageName) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        for (KnownApp app : apps.values()) {
            if (Intrinsics.areEqual(app.packageName, packageName)) return app;
        }
        return null;
    }
}
