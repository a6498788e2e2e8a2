package app.monitor;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class AppCatalog {
    /**
     * Keys are the lowercased, single-spaced form that findByName builds, so each new key must
     * already be lowercase with one space between words.
     */
    public static final Map<String, KnownApp> apps = g2.s_2.k0(
            new f2.d_2("youtube",          new KnownApp("com.google.android.youtube", "video",      "YouTube")),
            new f2.d_2("youtube kids",     new KnownApp("com.google.android.apps.youtube.kids", "video", "YouTube Kids")),
            new f2.d_2("tiktok",           new KnownApp("com.zhiliaoapp.musically", "video",  "TikTok")),
            new f2.d_2("netflix",          new KnownApp("com.netflix.mediaclient", "video",   "Netflix")),
            new f2.d_2("vieon",            new KnownApp("com.vieon",               "video",   "VieON")),
            new f2.d_2("fpt play",         new KnownApp("com.fptplay",             "video",   "FPT Play")),
            new f2.d_2("facebook",         new KnownApp("com.facebook.katana",     "social",  "Facebook")),
            new f2.d_2("instagram",        new KnownApp("com.instagram.android",   "social",  "Instagram")),
            new f2.d_2("zalo",             new KnownApp("com.zing.zalo",           "social",  "Zalo")),
            new f2.d_2("messenger",        new KnownApp("com.facebook.orca",       "social",  "Messenger")),
            new f2.d_2("telegram",         new KnownApp("org.telegram.messenger",  "social",  "Telegram")),
            new f2.d_2("whatsapp",         new KnownApp("com.whatsapp",            "social",  "WhatsApp")),
            new f2.d_2("threads",          new KnownApp("com.instagram.barcelona",  "social",  "Threads")),
            new f2.d_2("roblox",           new KnownApp("com.roblox.client",       "games",   "Roblox")),
            new f2.d_2("roblox vn",        new KnownApp("com.roblox.client.vnggames", "games", "Roblox VN")),
            new f2.d_2("roblox vng",       new KnownApp("com.roblox.client.vnggames", "games", "Roblox VN")),
            new f2.d_2("play together",    new KnownApp("com.haegin.playtogether", "games",   "Play Together")),
            new f2.d_2("minecraft",        new KnownApp("com.mojang.minecraftpe",  "games",   "Minecraft")),
            new f2.d_2("free fire",        new KnownApp("com.dts.freefireth",      "games",   "Free Fire")),
            new f2.d_2("pubg",             new KnownApp("com.tencent.ig",          "games",   "PUBG Mobile")),
            new f2.d_2("pubg mobile",      new KnownApp("com.tencent.ig",          "games",   "PUBG Mobile")),
            new f2.d_2("liên quân",        new KnownApp("com.garena.game.kgvn",    "games",   "Liên Quân Mobile")),
            new f2.d_2("lien quan",        new KnownApp("com.garena.game.kgvn",    "games",   "Liên Quân Mobile")),
            new f2.d_2("candy crush",      new KnownApp("com.king.candycrushsaga", "games",   "Candy Crush Saga")),
            new f2.d_2("brawl stars",      new KnownApp("com.supercell.brawlstars", "games",  "Brawl Stars")),
            new f2.d_2("clash of clans",   new KnownApp("com.supercell.clashofclans", "games","Clash of Clans")),
            new f2.d_2("hay day",          new KnownApp("com.supercell.hayday",    "games",   "Hay Day")),
            new f2.d_2("stumble guys",     new KnownApp("com.kitkagames.fallbuddies", "games","Stumble Guys")),
            new f2.d_2("genshin",          new KnownApp("com.miHoYo.GenshinImpact", "games",  "Genshin Impact")),
            new f2.d_2("honkai",           new KnownApp("com.HoYoverse.hkrpgoversea",  "games","Honkai: Star Rail")),
            new f2.d_2("chrome",           new KnownApp("com.android.chrome",          "browser","Chrome")),
            new f2.d_2("cốc cốc",          new KnownApp("com.coccoc.trinhduyet",        "browser","Cốc Cốc")),
            new f2.d_2("coc coc",          new KnownApp("com.coccoc.trinhduyet",        "browser","Cốc Cốc")),
            new f2.d_2("firefox",          new KnownApp("org.mozilla.firefox",           "browser","Firefox")),
            new f2.d_2("samsung internet", new KnownApp("com.sec.android.app.sbrowser", "browser","Samsung Internet")),
            new f2.d_2("duolingo",         new KnownApp("com.duolingo",            "study",   "Duolingo")),
            new f2.d_2("khan academy",     new KnownApp("org.khanacademy.android",  "study",   "Khan Academy")),
            new f2.d_2("google classroom", new KnownApp("com.google.android.apps.classroom", "study","Google Classroom")),
            new f2.d_2("zoom",             new KnownApp("us.zoom.videomeetings",    "study",   "Zoom")),
            new f2.d_2("microsoft teams",  new KnownApp("com.microsoft.teams",      "study",   "Microsoft Teams")),
            new f2.d_2("violet",           new KnownApp("com.violet",                "study",   "Violet")),
            new f2.d_2("shopee",           new KnownApp("com.shopee.vn",            "other",   "Shopee")),
            new f2.d_2("lazada",           new KnownApp("com.lazada.android",        "other",   "Lazada")),
            new f2.d_2("tiki",             new KnownApp("com.tiki.app",              "other",   "Tiki")),
            new f2.d_2("grab",             new KnownApp("com.grabtaxi.passenger",   "other",   "Grab")),
            new f2.d_2("spotify",          new KnownApp("com.spotify.music",        "other",   "Spotify")),
            new f2.d_2("capcut",           new KnownApp("com.lemon.lvoverseas",     "other",   "CapCut")),
            new f2.d_2("nhaccuatui",       new KnownApp("com.nct",                   "other",   "NhacCuaTui")),
            new f2.d_2("zing mp3",         new KnownApp("com.zing.mp3",              "other",   "Zing MP3"))
    );

    /**
     * Looks up an app by its display name and returns null when nothing matches exactly.
     */
    public static KnownApp findByName(String name) {
        s2.h.e(name, "name");
        // Locale.ROOT keeps the lowercasing the same on every device locale.
        String clean = y2.f_2.I0(name).toString().toLowerCase(Locale.ROOT);
        // Any run of whitespace becomes one space, so "Clash  of\tClans" turns into "clash of
        // clans" and matches its key.
        clean = Pattern.compile("\\s+").matcher(clean).replaceAll(" ");
        return apps.get(clean);
    }

    /**
     * Scans every entry, since the map is keyed by name rather than package. Returns null when no
     * entry has this package.
     */
    public static KnownApp findByPackage(String packageName) {
        s2.h.e(packageName, "packageName");
        for (KnownApp app : apps.values()) {
            // Entries that share a package also share the rest of their fields, so the first match
            // is as good as any.
            if (s2.h.a(app.packageName, packageName)) return app;
        }
        return null;
    }
}
