/*
 * Static helpers for formatting times, dates and file sizes, for testing text as an integer, email
 * or URL, for turning plain text into HTML links, and for reading file details out of chat file
 * messages. Two groups share stored preferences keyed by a friend id plus a suffix. createGuid
 * reads the "deviceUID" value and writes it to an h.txt file. shouldResendInfo compares the stored
 * core version, device name, OS and UID with the running device and rewrites them when any differ.
 * containsUrl needs both URL_REGEX and DOMAIN_EXT to agree, and getFileName and getFileSize parse
 * the same JSON layout.
 */
package com.quarelio.android.base.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;

import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.xmpp.smack.model.CryptoFile;
import com.quarelio.android.base.xmpp.smack.model.Device;
import com.quarelio.android.base.xmpp.smack.models.ChatContentType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class StringIntUtils {

    /**
     * A match needs an http, https, ftp or file scheme followed by "://", and its last character
     * cannot be ".", ",", ";", ":", "!" or "?", so trailing sentence punctuation is left out of
     * the match.
     */
    private final static String URL_REGEX = "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";

    // Known top-level domain endings
    public static final List< String > DOMAIN_EXT = Arrays.asList( ".zone", ".zero", ".you", ".yoga", ".xyz", ".xxx", ".wtf", ".wow", ".world", ".works", ".work", ".winners", ".wine", ".win", ".wiki", ".whoswho", ".wedding", ".wed", ".website", ".webcam", ".weather", ".watches", ".watch", ".wang", ".voyage", ".voting", ".vote", ".vodka", ".vision", ".vip", ".villas", ".video", ".vet", ".vacations", ".university", ".tunes", ".tube", ".trust", ".travelersinsurance", ".travel", ".training", ".trading", ".trade", ".toys", ".town", ".tours", ".top", ".tools", ".today", ".tires", ".tips", ".tickets", ".theatre", ".theater", ".tennis", ".tel", ".technology", ".tech", ".team", ".taxi", ".tax", ".tattoo", ".talk", ".systems", ".surgery", ".surf", ".support", ".supply", ".supplies", ".sucks", ".style", ".study", ".studio", ".stream", ".store", ".spreadbetting", ".spot", ".space", ".song", ".solutions", ".solar", ".software", ".social", ".soccer", ".smile", ".sky", ".skin", ".ski", ".site", ".singles", ".silk", ".showtime", ".show", ".shopping", ".shop", ".shoes", ".sexy", ".sex", ".services", ".select", ".security", ".secure", ".science", ".school", ".scholarships", ".save", ".sale", ".safe", ".run", ".rsvp", ".room", ".rodeo", ".rocks", ".rip", ".rich", ".reviews", ".review", ".rest", ".republican", ".report", ".repair", ".rentals", ".rent", ".ren", ".rehab", ".red", ".recipes", ".realty", ".realestate", ".read", ".radio", ".racing", ".qpon", ".protection", ".property", ".properties", ".promo", ".prof", ".productions", ".pro", ".prime", ".press", ".post", ".porn", ".poker", ".plus", ".plumbing", ".place", ".pizza", ".pink", ".pin", ".pid", ".pictures", ".pics", ".physio", ".photos", ".photography", ".photo", ".pharmacy", ".pet", ".pay", ".party", ".parts", ".partners", ".page", ".origins", ".organic", ".open", ".ooo", ".online", ".onl", ".ong", ".one", ".off", ".now", ".ninja", ".ngo", ".news", ".new", ".network", ".navy", ".name", ".museum", ".movie", ".mov", ".motorcycles", ".mortgage", ".money", ".moe", ".mobily", ".mobi", ".mint", ".menu", ".men", ".memorial", ".meme", ".meet", ".media", ".mba", ".markets", ".marketing", ".market", ".management", ".makeup", ".luxury", ".luxe", ".love", ".lotto", ".lol", ".locker", ".loans", ".loan", ".living", ".live", ".link", ".limo", ".limited", ".like", ".lighting", ".lifeinsurance", ".life", ".lgbt", ".legal", ".lease", ".lawyer", ".law", ".latino", ".land", ".kitchen", ".kim", ".joy", ".jobs", ".jewelry", ".investments", ".international", ".insure", ".insurance", ".institute[72]", ".ink", ".ing", ".info", ".ice", ".how", ".house", ".hot", ".hosting", ".host", ".horse", ".homesense", ".homes", ".homegoods", ".holiday", ".holdings", ".hockey", ".hiv", ".hiphop", ".here", ".help", ".healthcare", ".health", ".hangout", ".hair", ".guru", ".guitars", ".guide", ".group", ".gripe", ".green", ".graphics", ".gop", ".golf", ".gold", ".global", ".glass", ".gives", ".gifts", ".gift", ".garden", ".games", ".game", ".gallery", ".fyi", ".furniture", ".fund", ".fun", ".frontdoor", ".free", ".foundation", ".forum", ".forsale", ".football", ".foodnetwork", ".food", ".foo", ".fly", ".flowers", ".florist", ".flights", ".fitness", ".fit", ".fishing", ".fish", ".fire", ".financial", ".finance", ".final", ".film", ".feedback", ".fast", ".fashion", ".farm", ".fans", ".fan", ".family", ".faith", ".fail", ".express", ".exposed", ".expert", ".exchange", ".events", ".estate", ".esq", ".equipment", ".engineering", ".engineer", ".energy", ".email", ".education", ".eco", ".eat", ".earth", ".duck", ".download", ".domains", ".dog", ".doctor", ".diy", ".discount", ".directory", ".direct", ".digital", ".diet", ".diamonds", ".dev", ".design", ".dentist", ".dental", ".democrat", ".delivery", ".degree", ".deals", ".deal", ".day", ".dating", ".date", ".dance", ".dad", ".cruises", ".cricket", ".creditcard", ".credit", ".courses", ".coupons", ".coupon", ".country", ".coop", ".cool", ".cooking", ".contractors", ".contact", ".consulting", ".construction", ".condos", ".computer", ".company", ".community", ".college", ".coffee", ".codes", ".coach", ".club", ".cloud", ".clothing", ".clinic", ".click", ".cleaning", ".claims", ".city", ".circle", ".church", ".christmas", ".cheap", ".chat", ".channel", ".cfd", ".ceo", ".center", ".catholic", ".catering", ".casino", ".cash", ".case", ".cars", ".careers", ".career", ".care", ".cards", ".capital", ".cancerresearch", ".camp", ".camera", ".cam", ".call", ".cafe", ".cab", ".buzz", ".buy", ".business", ".builders", ".build", ".broker", ".box", ".boutique", ".bot", ".book", ".boo", ".blue", ".blog", ".blockbuster", ".blackfriday", ".black", ".biz", ".bio", ".bingo", ".bike", ".bid", ".bet", ".bestbuy", ".best", ".beer", ".beauty", ".baseball", ".bargains", ".barefoot", ".bar", ".band", ".baby", ".aws", ".autos", ".auto", ".author", ".audio", ".audible", ".auction", ".attorney", ".associates", ".art", ".army", ".archi", ".app", ".apartments", ".airforce", ".agency", ".aero", ".adult", ".ads", ".actor", ".active", ".accountants", ".accountant", ".academy", ".zw", ".zm", ".za", ".yt", ".ye", ".ws", ".wf", ".vu", ".vn", ".vi", ".vg", ".ve", ".vc", ".va", ".uz", ".uy", ".us", ".um", ".uk", ".ug", ".ua", ".tz", ".tw", ".tv", ".tt", ".tr", ".tp", ".to", ".tn", ".tm", ".tl", ".tk", ".tj", ".th", ".tg", ".tf", ".td", ".tc", ".sz", ".sy", ".sx", ".sv", ".su", ".st", ".ss", ".sr", ".so", ".sn", ".sm", ".sl", ".sk", ".sj", ".si", ".sh", ".sg", ".se", ".sd", ".sc", ".sb", ".sa", ".rw", ".ru", ".rs", ".ro", ".re", ".qa", ".py", ".pw", ".pt", ".ps", ".pr", ".pn", ".pm", ".pl", ".pk", ".ph", ".pg", ".pf", ".pe", ".pa", ".om", ".nz", ".nu", ".nr", ".np", ".no", ".nl", ".ni", ".ng", ".nf", ".ne", ".nc", ".na", ".mz", ".my", ".mx", ".mw", ".mv", ".mu", ".mt", ".ms", ".mr", ".mq", ".mp", ".mo", ".mn", ".mm", ".ml", ".mk", ".mh", ".mg", ".mf", ".me", ".md", ".mc", ".ma", ".ly", ".lv", ".lu", ".lt", ".ls", ".lr", ".lk", ".li", ".lc", ".lb", ".la", ".kz", ".ky", ".kw", ".kr", ".kp", ".kn", ".km", ".ki", ".kh", ".kg", ".ke", ".jp", ".jo", ".jm", ".je", ".it", ".is", ".ir", ".iq", ".io", ".in", ".im", ".il", ".ie", ".id", ".hu", ".ht", ".hr", ".hn", ".hm", ".hk", ".gy", ".gw", ".gu", ".gt", ".gs", ".gr", ".gq", ".gp", ".gn", ".gm", ".gl", ".gi", ".gh", ".gg", ".gf", ".ge", ".gd", ".gb", ".ga", ".fr", ".fo", ".fm", ".fk", ".fj", ".fi", ".eu", ".et", ".es", ".er", ".eh", ".eg", ".ee", ".ec", ".dz", ".do", ".dm", ".dk", ".dj", ".de", ".cz", ".cy", ".cx", ".cw", ".cv", ".cu", ".cr", ".co", ".cn", ".cm", ".cl", ".ck", ".ci", ".ch", ".cg", ".cf", ".cd", ".cc", ".ca", ".bz", ".by", ".bw", ".bv", ".bt", ".bs", ".br", ".bq", ".bo", ".bn", ".bm", ".bl", ".bj", ".bi", ".bh", ".bg", ".bf", ".be", ".bd", ".bb", ".ba", ".az", ".ax", ".aw", ".au", ".at", ".as", ".ar", ".aq", ".ao", ".an", ".am", ".al", ".ai", ".ag", ".af", ".ae", ".ad", ".ac", ".mil", ".gov", ".edu", ".int", ".net", ".org", ".com" );

    public static String getIdFromThePlatformUrl(String platformUrl) {
        if (platformUrl != null) {
            // With no "/" lastIndexOf gives -1, so the whole string comes back; with a trailing
            // "/" the result is an empty string.
            int n = platformUrl.lastIndexOf("/");
            return platformUrl.substring(n + 1);
        }

        return null;
    }

    public static int mod(int a, int b) {
        // Java's % keeps the sign of a, so a negative remainder is shifted into 0..b-1; e.g.
        // mod(-7, 3): -7 % 3 = -1, plus 3 gives 2.
        int res = a % b;
        if (res < 0)
            res += b;
        return res;
    }

    public static String stringForTimeForVideo(int timeMs) {

        StringBuilder sFormatterBuilder = new StringBuilder();
        Formatter sFormatter = new Formatter(sFormatterBuilder, Locale.getDefault());
        // The milliseconds are split as a count of seconds, e.g. 3725000 gives "1:02:05", and
        // 125000 gives " 2:05" because %2d pads minutes with a space, not a zero.
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        // Hours are not wrapped, so 90000000 ms (90000 s) gives "25:00:00".
        int hours = totalSeconds / 3600;

        sFormatterBuilder.setLength(0);
        if (hours > 0) {
            return sFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return sFormatter.format("%2d:%02d", minutes, seconds).toString();
        }

    }

    public static String stringForTime(int totalSeconds) {

        StringBuilder sFormatterBuilder = new StringBuilder();
        Formatter sFormatter = new Formatter(sFormatterBuilder, Locale.getDefault());

        // Leftover seconds are dropped: 3725 gives "1h 02min", and 59 gives "00min".
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        sFormatterBuilder.setLength(0);
        if (hours > 0) {
            return sFormatter.format("%dh %02dmin", hours, minutes).toString();
        } else {
            return sFormatter.format("%02dmin", minutes).toString();
        }

    }

    public static String getDate(long time) {
        try {
            // The pattern is 12-hour time with an AM/PM marker, in the default locale and time
            // zone; any formatting exception yields "xx" instead.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
            return sdf.format(new java.util.Date(time));
        } catch (Exception e) {
            return "xx";
        }
    }

    public static boolean isInteger(String s) {
        try {
            // Null, empty, non-numeric and out-of-int-range strings all return false; " 5" also
            // fails because parseInt does not trim.
            Integer.parseInt(s);
        } catch(NumberFormatException e) {
            return false;
        } catch(NullPointerException e) {
            return false;
        }
        // only got here if we didn't return false
        return true;
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before the platform email pattern is applied.
        return (!TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * Calculates a check digit for the given string
     *
     * @return check digit
     */
    public static int checkdigit(String str) throws Exception {
        // Characters are read from the right, and each one must appear in the allowed alphabet,
        // which only validates it. The digit value is the character code minus 48, and the
        // characters at even positions from the right are doubled, folding values of 5 and above.
        // For "12", '2' is doubled to 4 and '1' stays 1, so the sum is 5. The result is (10 -
        // (5+10) % 10) % 10 = 5.
        str = str.trim().toUpperCase();
        int sum = 0;
        for (int i = 0; i < str.length(); i++) {
            int codepoint = str.charAt(str.length() - i - 1);
            int ordinal = "0123456789ABCDEFGHIJKLMNOPQRSTUVYWXZ_".indexOf(codepoint);
            if (ordinal == -1)
                throw new Exception("\"" + ((char) codepoint) + "\" is an invalid character");
            int digit = codepoint - 48;
            if (i % 2 == 0)
                digit = digit * 2 - (digit / 5) * 9;
            sum += digit;
        }
        return (10 - ((Math.abs(sum) + 10) % 10)) % 10;
    }

    public static String getApplicationPath(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        int flags = 0;
        PackageInfo packageInfo = null;
        try {
            // Flags 0 asks for the basic package info only; the data directory comes from its
            // applicationInfo.
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo.applicationInfo.dataDir;
    }

    public static void createGuid(String friendEmail, String filPath, Context context) {
        boolean success = true;
        // A new file is written only when shouldGenerateGuid says the stored identity is missing
        // or belongs to another email. Otherwise success stays true, so device information is
        // still cached.
        if (shouldGenerateGuid(friendEmail, filPath)) {
            // The value is the per-friend "deviceUID" preference that shouldResendInfo stores.
            String guid = SharedPreferencesManager.getSharedPreferences(context).restoreStringValue(friendEmail + "deviceUID");
            File file = new File(filPath, "h.txt");
            String filepath = file.getAbsolutePath();
            success = writeGuidToFile(filepath, guid.getBytes());
        }

        if (success) {
            Device.getInstance(context).cacheDeviceInformation(context);
        } else {
            Logger.info("Failed to write device information to device.properties file");
        }
    }

    private static boolean shouldGenerateGuid(String friendEmail, String filPath) {
        // Any of these gives true: no email in the crypto file at filPath, an email that differs
        // from friendEmail ignoring case, or no guid.
        String email = CryptoFile.getEmail(filPath);
        if (email == null) {
            return true;
        }
        if (!email.equalsIgnoreCase(friendEmail)) {
            return true;
        }
        String guid = CryptoFile.getGuid(filPath);
        return guid == null;
    }

    public static boolean writeGuidToFile(String path, byte[] data) {
        try {
            File file = new File(path);
            // The file is created if absent, and FileOutputStream then replaces any earlier
            // contents with data.
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos;
            fos = new FileOutputStream(path);
            fos.write(data);
            fos.close();
        } catch (IOException e) {
            // Only IOException is caught; it is logged and reported as false, so createGuid skips
            // caching device information.
            Logger.info("Could not write guid to file. Fatal Error.");
            return false;
        }
        return true;
    }

    public static boolean containsUrl(String message) {

        if (message == null)
            return false;

        // The whole message is lowercased first, so both the regex and the domain-ending lookup
        // ignore case.
        String iMessage = message.toLowerCase();

        Pattern p = Pattern.compile(URL_REGEX);
        Matcher m = p.matcher(iMessage);

        String ending = "";
        if (iMessage.contains(".")) {
            int n = iMessage.lastIndexOf(".");
            ending = iMessage.substring(n, iMessage.length());

            if (ending.endsWith("/"))
                ending = ending.substring(0, ending.length() - 1);

            if (ending.contains("/"))
                ending = ending.substring(0, ending.indexOf("/"));
        }

        // Both conditions must hold: the regex finds a URL somewhere, and the ending is an exact
        // entry of DOMAIN_EXT.
        if (m.find() && DOMAIN_EXT.contains(ending)) {
            return true;
        }

        return false;
    }

    public static String makeUrl(String message) {

        // The whole message is lowercased, so the output text and link targets lose their original
        // case.
        String value = message.toLowerCase();

        String url = "";
        // Each whitespace-separated token that java.net.URL accepts becomes an anchor whose href
        // and text are the HTML-encoded URL. Any other token is HTML-encoded as plain text. Every
        // token is followed by a space, so an empty message gives " ".
        String[] parts = value.split("\\s+");
        for (String item : parts) {
            try {
                URL url2 = new URL(item);
                String encodedUrl = TextUtils.htmlEncode(url2.toString());
                url += "<a href=\"" + encodedUrl + "\">" + encodedUrl + "</a> ";
            } catch (MalformedURLException mfu) {
                url += TextUtils.htmlEncode(item) + " ";
            }
        }

        return url;
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        Spanned result;
        // API 24 and above need the mode argument; FROM_HTML_MODE_LEGACY matches the behaviour of
        // the older single-argument call used below it.
        if (Build.VERSION.SDK_INT >= 24) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    public static boolean shouldResendInfo(String friendId, Context context) {
        boolean shouldResend = false;

        String coreVersion = SharedPreferencesManager.getSharedPreferences(context).restoreStringValue(friendId + "coreVersion");
        String deviceName = SharedPreferencesManager.getSharedPreferences(context).restoreStringValue(friendId + "deviceName");
        String deviceUID = SharedPreferencesManager.getSharedPreferences(context).restoreStringValue(friendId + "deviceUID");
        String deviceOS = SharedPreferencesManager.getSharedPreferences(context).restoreStringValue(friendId + "deviceOS");

        // Nothing is resent only when the stored core version is "1", the stored name and OS match
        // Build.MODEL and Build.VERSION.RELEASE ignoring case, and a non-empty UID exists. A
        // missing preference fails equalsIgnoreCase, so the first call for a friend returns true.
        if (String.valueOf(1).equalsIgnoreCase(coreVersion) && Build.MODEL.equalsIgnoreCase(deviceName) && Build.VERSION.RELEASE.equalsIgnoreCase(deviceOS) && deviceUID != null && deviceUID.length() > 0) {
            shouldResend = false;
        } else {
            shouldResend = true;
            // The current values are stored, including a UID from Installation.id, so a repeat
            // call on the same device returns false.
            SharedPreferencesManager.getSharedPreferences(context).saveStringValue(friendId + "coreVersion", String.valueOf(1));
            SharedPreferencesManager.getSharedPreferences(context).saveStringValue(friendId + "deviceName", Build.MODEL);
            SharedPreferencesManager.getSharedPreferences(context).saveStringValue(friendId + "deviceOS", Build.VERSION.RELEASE);
            SharedPreferencesManager.getSharedPreferences(context).saveStringValue(friendId + "deviceUID", Installation.id(context, friendId));
        }
        return shouldResend;
    }

	public static String readableFileSize(long size) {
        if(size <= 0) return "0";
        String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        // The unit index is the floor of log base 1024 of size: 1536 gives 1.058, so the index is
        // 1, and 1536/1024 = 1.5 is shown as "1.5 kB". The units only go up to TB, and zero or
        // negative sizes return "0".
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

	public static String getFileName(String string) {
        String fileName = string;
        // Only text that contains both "filename" and "filelink" is parsed; any other text is
        // returned unchanged as the name.
        if (fileName.contains("filename") && fileName.contains("filelink") ) {

            if (fileName.startsWith(ChatContentType.FILE.getStrValue()))
                fileName = fileName.substring(ChatContentType.FILE.getStrValue().length());

            // The JSON starts at the first "{" after the optional FILE content-type prefix is
            // removed.
            String json = fileName.substring(fileName.indexOf("{"), fileName.length());

            try {
                JSONObject fileInfo = new JSONObject(json);
                fileName = fileInfo.getString("filename");

                // A name containing "%" is returned as stored. Other names are URL-decoded as
                // UTF-8, which turns "+" into a space, e.g. "a+b.txt" becomes "a b.txt".
                if (fileName.contains("%"))
                    return fileName;

                fileName = URLDecoder.decode(fileName, "UTF-8");

            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
                // A JSON or decoding failure is reported as the literal name "Parsing error"
                // rather than as an exception.
                fileName = "Parsing error";
            }
        }
        return fileName;
    }

    public static long getFileSize(String string) {
        String fileName = string;
        // This uses the same detection and prefix stripping as getFileName. It returns 0 when the
        // markers are absent or when the JSON or its "filesize" field cannot be read.
        if (fileName.contains("filename") && fileName.contains("filelink") ) {

            if (fileName.startsWith(ChatContentType.FILE.getStrValue()))
                fileName = fileName.substring(ChatContentType.FILE.getStrValue().length());

            String json = fileName.substring(fileName.indexOf("{"), fileName.length());

            try {
                JSONObject fileInfo = new JSONObject(json);
                return fileInfo.getLong("filesize");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public static boolean isSameDay(long timeMessage, long now) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(new Date(timeMessage));
        c2.setTime(new Date(now));

        // Both times are read in the default time zone; the same year and day-of-year means the
        // same calendar day.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isEven(int i) {
        // Testing the low bit also works for negatives, e.g. -3 & 1 is 1, so -3 is odd.
        return (i & 1) == 0;
    }
}
