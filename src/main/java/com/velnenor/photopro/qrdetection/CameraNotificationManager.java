/*
 * Turns each QR scan result into a high-priority notification and, when the user taps it, acts on
 * the decoded text. The scanner hands raw text to mQrResultListener. That text is parsed into a
 * ParsedResult of URL, WIFI or OTHER type, which is kept in mParsedResult and read by every later
 * step. Posting the notification registers QrDetectNotifyReceiver and schedules a scanner restart
 * on the main looper. A tap opens the URL or builds a WifiConfiguration for the scanned network
 * and then opens Wi-Fi settings, while dismissing the notification restarts scanning at once.
 */
package com.velnenor.photopro.qrdetection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.velnenor.photopro.PhotoProActivity;
import com.velnenor.photopro.R;
import com.velnenor.photopro.constants.IntentConstants;
import com.velnenor.photopro.util.CamLog;
import com.velnenor.photopro.util.CommonUtility;
import com.velnenor.photopro.view.messagedialog.DialogId;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Handles QR code detection results, such as opening URLs or connecting to Wi-Fi networks.
 */
public class CameraNotificationManager {

    /**
     * Seconds since the epoch when the class is initialised, narrowed to int; one id is reused, so
     * each new notification replaces the previous one and cancel targets it.
     */
    public static final int    QRNOTIFICATIONID = (int) (System.currentTimeMillis() / 1000);
    /**
     * Five seconds; scanning resumes after this delay if the notification is left alone.
     */
    private static final long  START_QR_DETECT_DELAY_MILLIS = 5 * 1000;
    public static final String QRCHANNELID = "QR_NOTIFICATION_CHANNEL_ID";
    public static final String QRCHANNEL = "QR_NOTIFICATION_CHANNEL";
    /**
     * Action of the delete intent; QrDetectNotifyReceiver restarts scanning when it receives this.
     */
    public static final String NOTIFICATIONCANCELED = "NOTIFICATIONCAN_CELED";

    private static final char SYMBOL_BACKSLASH = '\\';
    private static final String SYMBOL_QUOTATION = "\"";
    private static final String CTA_PACKAGE = "com.velnenor.cta";

    private static final String WIFI_RESULT_TITLE_FIELD = "WIFI:";
    private static final String WIFI_RESULT_SSID_FIELD = "S:";
    private static final String WIFI_RESULT_PASSWORD_FIELD = "P:";
    private static final String WIFI_RESULT_TYPE_FIELD = "T:";
    private static final String WIFI_RESULT_HIDDEN_FIELD = "H:";
    private static final String WIFI_RESULT_TYPE_WEP = "WEP";
    private static final String WIFI_RESULT_TYPE_WPA = "WPA";
    private static final String WIFI_RESULT_TYPE_WPA2 = "WPA2";
    private static final String WIFI_RESULT_TYPE_SAE = "SAE";
    private static final String WIFI_RESULT_TYPE_NOPASS = "nopass";
    private static final char WIFI_RESULT_SEPARATOR = ';';
    /**
     * Used with String.matches, which must match the whole string; the star also accepts an empty
     * string, but the WEP length check rules that out.
     */
    private static final String HEX_DIGITS = "[0-9A-Fa-f]*";
    /**
     * A 64-digit hex string is treated as a raw WPA pre-shared key rather than a passphrase.
     */
    private static final Pattern HEX_DIGITS_64 = Pattern.compile("[0-9A-Fa-f]{64}");

    enum NetworkType {
        WEP, WPA, NO_PASSWORD;
        /**
         * Exact, case-sensitive match on the T: field value; WPA2 is folded into WPA, and null or
         * any unknown value (including "wpa" or "SAE") falls back to NO_PASSWORD.
         */
        static NetworkType forIntentValue(String networkTypeString) {
            if(networkTypeString == null){
                return NO_PASSWORD;
            }
            switch(networkTypeString) {
                case WIFI_RESULT_TYPE_WPA2:
                case WIFI_RESULT_TYPE_WPA:
                    return WPA;
                case WIFI_RESULT_TYPE_WEP:
                    return WEP;
                case WIFI_RESULT_TYPE_NOPASS:
                    return NO_PASSWORD;
                default:
                    return NO_PASSWORD;
            }
        }
    }

    private QrCodeScanner mQrCodeScanner;
    private PhotoProActivity.AutoPowerOffTimerController mAutoPowerOffTimer;
    private Context mContext;
    private ConnectivityManager mConnectivityManager;
    private Handler mHandler;
    private String mDetectResult;
    private ParsedResult mParsedResult;
    private WifiManager mWifiManager;
    /**
     * True only between posting the notification and cancelNotification, so the cancel call is
     * made once per posted notification.
     */
    private boolean mIsNotifing = false;

    /**
     * CameraNotificationManager constructor
     *
     * @param context The Context Object to use
     * @param qrCodeScanner A {@link QrCodeScanner} is the expected behaviour of a QR scanner
     */
    public CameraNotificationManager(Context context, QrCodeScanner qrCodeScanner,
                                     PhotoProActivity.AutoPowerOffTimerController autoPowerOffTimer) {
        mQrCodeScanner = qrCodeScanner;
        mContext = context;
        mAutoPowerOffTimer = autoPowerOffTimer;
        mHandler = new Handler(Looper.getMainLooper());
        // Registering here routes every scanner result into parsing and notification from
        // construction on; the main-looper handler runs the delayed restart.
        mQrCodeScanner.registerListener(mQrResultListener);
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Declaration of a listener used to notify detection results
     */
    public interface QrResultListener {
        /**
         * Called by a QR detection algorithm when the result is available
         * @param result the result provided by the algorithm
         */
        public void onDetectResult(String result);
    }

    /**
     * Interface declaring expected behaviour of a QR code scanner
     */
    public interface QrCodeScanner {

        /**
         * Must be used to start QR code detection
         */
        public void start();

        /**
         * Must be used to register a {@link QrResultListener}
         *
         * @param qrResultListener a {@link QrResultListener}
         */
        public void registerListener(QrResultListener qrResultListener);


        /**
         * Must be used to register a {@link BroadcastReceiver}
         * @param receiver the <code>BroadcastReceiver</code> object to receive the intents
         */
        public void registerReceiver(BroadcastReceiver receiver);

        /**
         * Must be used to unregister a {@link BroadcastReceiver}
         * @param receiver broadcastReceiver to unregister
         */
        public void unregisterReceiver(BroadcastReceiver receiver);

        /**
         * Must be used to ask the QR code scanner if it is ready to notify nescessary information to the user.
         * @return <code>true</code> if the QR scanner is ready to notify
         */
        public boolean readyToNotify();
    }

    /**
     * Instantiate QR code detection result listener
     */
    private QrResultListener mQrResultListener = new QrResultListener() {
        // Parsing must come first, because notifyQrDetectResult and later handleResult read
        // mParsedResult rather than the raw text.
        public void onDetectResult(String result) {
            mDetectResult = result;
            ParseResult(result);
            notifyQrDetectResult();
        }
    };

    /**
     * Posts the notification of the parsed result; tapping it or dismissing it reaches
     * QrDetectNotifyReceiver. Scanning restarts after START_QR_DETECT_DELAY_MILLIS unless the
     * notification is cancelled first.
     */
    private void notifyQrDetectResult() {
        int titleId;
        String text;
        // Picks the title and body: URL shows the link, WIFI shows the SSID, and any other type
        // shows the raw detected text.
        switch (mParsedResult.geParsedResultType()) {
            case URL:
                titleId = R.string.photopro_strings_qr_url_title_txt;
                text = mParsedResult.geUrl();
                break;
            case WIFI:
                titleId = R.string.photopro_strings_qr_wifi_title_txt;
                text = mParsedResult.getSsid();
                break;
            default:
                titleId = R.string.photopro_strings_qr_text_title_txt;
                text = mDetectResult;
                break;
        }
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not add a second channel, so calling
        // this on every detection is harmless.
        notificationManager.createNotificationChannel(new NotificationChannel(QRCHANNELID,
                QRCHANNEL, NotificationManager.IMPORTANCE_HIGH));
        Intent resultIntent = new Intent(
                IntentConstants.BroadcastIntent.ACTION_CAMERA_QR_DETECT_RESULT)
                .setPackage(mContext.getPackageName());
        // Both PendingIntents use request code 0, but their actions differ, so the system keeps
        // them as separate broadcasts.
        Intent cancelIntent = new Intent(NOTIFICATIONCANCELED)
                .setPackage(mContext.getPackageName());
        Notification notification = new Notification.Builder(mContext, QRCHANNELID)
                .setSmallIcon(R.drawable.photopro_qr_notification_icn)
                .setContentTitle(mContext.getString(titleId))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getBroadcast(mContext, 0, resultIntent,
                        PendingIntent.FLAG_IMMUTABLE))
                .setDeleteIntent(PendingIntent.getBroadcast(mContext, 0, cancelIntent,
                        PendingIntent.FLAG_IMMUTABLE))
                .build();
        // Registered once per posted notification and unregistered by the receiver after the first
        // broadcast it handles.
        mQrCodeScanner.registerReceiver(QrDetectNotifyReceiver);
        notificationManager.notify(QRNOTIFICATIONID, notification);
        mIsNotifing = true;
        // Clearing any pending restart first leaves at most one delayed start queued, even if
        // results arrive back to back.
        mHandler.removeCallbacks(mStartQrDetectorTasks);
        mHandler.postDelayed(mStartQrDetectorTasks, START_QR_DETECT_DELAY_MILLIS);
    }

    private BroadcastReceiver QrDetectNotifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A tap removes the notification and the pending restart; the result is acted on only
            // if the scanner reports it is ready, and otherwise nothing here restarts scanning.
            if (intent.getAction().equals("com.velnenor.photopro.intent.action.CAMERA_QR_SCAN_RESULT")) {
                cancelNotification();
                if (mQrCodeScanner.readyToNotify()) {
                    handleResult();
                }
            } else if (intent.getAction().equals(NOTIFICATIONCANCELED)) {
                mQrCodeScanner.start();
            }
            // Unregistering after either action means each notification drives at most one tap or
            // dismiss handling.
            mQrCodeScanner.unregisterReceiver(QrDetectNotifyReceiver);
        }
    };

    /**
     * Removes the pending restart even when no notification is showing, so callers can use this to
     * stop the timer alone.
     */
    public void cancelNotification() {
        if (mIsNotifing) {
            mIsNotifing = false;
            NotificationManager notificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(QRNOTIFICATIONID);
        }
        mHandler.removeCallbacks(mStartQrDetectorTasks);
    }

    private void handleResult() {
        // URL opens a browser; WIFI leads to a dialog or a connection attempt; OTHER text, and
        // Wi-Fi networks whose T: field is exactly "SAE", simply restart scanning.
        if (mParsedResult.geParsedResultType() == ParsedResultType.URL) {
            // Open browser to display the web page.
            openURL();
        } else if(mParsedResult.geParsedResultType() == ParsedResultType.WIFI
                && !WIFI_RESULT_TYPE_SAE.equals(mParsedResult.getNetworkEncryption())) {
            //Skip wifi if the network is using SAE.
            if (isCTAWifi()) {
                showQrWifiDialog(DialogId.APPLICATION_NOTIFICATION_NETWORK);
            } else {
                handleWifiResult();
            }
        } else {
            mQrCodeScanner.start();
        }
    }

    private final Runnable mStartQrDetectorTasks = new Runnable() {
        @Override
        public void run() {
            mQrCodeScanner.start();
        }
    };

    /**
     * A result starting with the case-sensitive "WIFI:" prefix is parsed as Wi-Fi before any URL
     * check, so such text is never treated as a link.
     */
    private void ParseResult(String detectResult) {
        if (mParsedResult != null) {
            mParsedResult = null;
        }

        if (detectResult.startsWith(WIFI_RESULT_TITLE_FIELD)) {
            mParsedResult = parseWifiResult(detectResult);
        } else if (isBasicallyValidURL(detectResult)){
            mParsedResult = new ParsedResult(detectResult, ParsedResultType.URL);
        } else {
            mParsedResult = new ParsedResult(ParsedResultType.OTHER);
        }
    }

    /**
     * Valid only after a first result has been parsed; before that mParsedResult is null.
     */
    public ParsedResultType geParsedResultType(){
        return  mParsedResult.geParsedResultType();
    }

    /**
     * Example: "WIFI:S:Home;T:WPA;P:pa\;ss;;" gives SSID "Home", type "WPA" and password "pa;ss".
     * H: becomes true only for the text "true" in any case. Without a non-empty SSID, the result
     * is still WIFI but all of its fields are empty.
     */
    private ParsedResult parseWifiResult(String detectResult) {
        int startIndex = WIFI_RESULT_TITLE_FIELD.length();
        String text = detectResult.substring(startIndex);
        String ssid = matchSinglePrefixedField(WIFI_RESULT_SSID_FIELD, text, WIFI_RESULT_SEPARATOR, false);
        if (ssid != null && !ssid.isEmpty()) {
            String password = matchSinglePrefixedField(WIFI_RESULT_PASSWORD_FIELD, text, WIFI_RESULT_SEPARATOR, false);
            String networkEncryption = matchSinglePrefixedField(WIFI_RESULT_TYPE_FIELD, text, WIFI_RESULT_SEPARATOR, false);
            boolean hidden = Boolean.parseBoolean(matchSinglePrefixedField(WIFI_RESULT_HIDDEN_FIELD, text, WIFI_RESULT_SEPARATOR, false));
            return new ParsedResult(networkEncryption, ssid, password, hidden, ParsedResultType.WIFI);
        } else {
            return new ParsedResult(null, null, null, false, ParsedResultType.WIFI);
        }
    }

    /**
     * Both checks must pass, and matches() needs the whole string to fit Patterns.WEB_URL, so text
     * followed by extra words is rejected.
     */
    private boolean isBasicallyValidURL(String uri) {
        if (uri != null && URLUtil.isValidUrl(uri)) {
            Pattern urlPattern = Patterns.WEB_URL;
            return urlPattern.matcher(uri).matches();
        }
        return false;
    }

    /**
     * Collects each value that follows prefix and ends at an unescaped endChar. The prefix is
     * found anywhere in rawText, not only at field starts. Empty values are skipped, so "P:;"
     * yields no match, and null is returned when nothing is collected.
     */
    private String[] matchPrefixedField(String prefix, String rawText, char endChar, boolean trim) {
        String[] values = new String[0];
        List<String> matches = null;
        int i = 0;
        int max = rawText.length();
        while (i < max) {
            int start = rawText.indexOf(prefix, i);
            if (start < 0) {
                break;
            }
            // Example: in "S:a\;b;", the first ';' has one preceding backslash (odd), so it is
            // skipped; the next ';' ends the value "a\;b", which unescapes to "a;b".
            start += prefix.length();
            int end = start;
            boolean done = false;
            while (!done) {
                end = rawText.indexOf(endChar, end);
                if (end < 0) {
                    // No terminating character: stop without taking the value
                    end = rawText.length();
                    done = true;
                } else if (countPrecedingBackslashes(rawText, end) % 2 != 0) {
                    // Escaped separator, keep looking
                    end++;
                } else {
                    if (matches == null) {
                        matches = new ArrayList<>(3);
                    }
                    String element = unescapeBackslash(rawText.substring(start, end));
                    if (trim) {
                        element = element.trim();
                    }
                    if (!element.isEmpty()) {
                        matches.add(element);
                    }
                    end++;
                    done = true;
                }
            }
            // When no separator was found, end equals the text length, so the outer loop ends.
            i = end;
        }
        return matches == null || matches.isEmpty() ? null : matches.toArray(values);
    }

    /**
     * Counts consecutive backslashes immediately before pos; an even count, such as "\\;", means
     * the backslashes escape each other and the separator is real.
     */
    private int countPrecedingBackslashes(CharSequence s, int pos) {
        int count = 0;
        for (int i = pos - 1; i >= 0; i--) {
            if (s.charAt(i) == SYMBOL_BACKSLASH) {
                count++;
            } else {
                break;
            }
        }
        return count;
    }

    /**
     * Returns only the first match, or null when the field is absent or empty.
     */
    private String matchSinglePrefixedField(String prefix, String rawText, char endChar, boolean trim) {
        String[] matches = matchPrefixedField(prefix, rawText, endChar, trim);
        return matches == null ? null : matches[0];
    }

    /**
     * Drops each unescaped backslash and keeps the character after it literally, so "x\;y" becomes
     * "x;y" and a doubled backslash becomes one; a trailing lone backslash is dropped.
     */
    private String unescapeBackslash(String escaped) {
        int backslash = escaped.indexOf(SYMBOL_BACKSLASH);
        if (backslash < 0) {
            return escaped;
        }
        int max = escaped.length();
        // At least one backslash is removed, so the result is at most one character shorter than
        // the input.
        StringBuilder unescaped = new StringBuilder(max - 1);
        unescaped.append(escaped.toCharArray(), 0, backslash);
        boolean nextIsEscaped = false;
        for (int i = backslash; i < max; i++) {
            char c = escaped.charAt(i);
            if (nextIsEscaped || c != SYMBOL_BACKSLASH) {
                unescaped.append(c);
                nextIsEscaped = false;
            } else {
                nextIsEscaped = true;
            }
        }
        return unescaped.toString();
    }

    private void openURL() {
        if (mContext == null) {
            return;
        }
        String url = mParsedResult.geUrl();

        if (url.startsWith("HTTP://")) {
            url = "http" + url.substring(4);
        } else if (url.startsWith("HTTPS://")) {
            url = "https" + url.substring(5);
        } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // With no activity to handle the link, the failure is logged and scanning is restarted.
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            CamLog.e("openURL ActivityNotFoundException ");
            mQrCodeScanner.start();
        }
    }

    /**
     * Restarts scanning before connecting, so detection resumes while the Wi-Fi settings screen is
     * opening.
     */
    public void handleWifiResult() {
        if (!isWifiSettingOn()) {
            showQrWifiDialog(DialogId.CONNECT_WIFI_SETTING);
        } else {
            mQrCodeScanner.start();
            connectWifiNetwork();
        }
    }

    /**
     * Open networks are configured directly; WEP and WPA are configured only with a non-empty
     * password. The Wi-Fi settings screen opens in every case, even when nothing was added.
     */
    private void connectWifiNetwork() {
        NetworkType networktype = NetworkType.forIntentValue(mParsedResult.getNetworkEncryption());

        if (networktype == NetworkType.NO_PASSWORD) {
            changeNetworkUnEncrypted();
        } else {
            String password = mParsedResult.getPassword();
            if (password != null && !password.isEmpty()) {
                switch (networktype) {
                    case WPA:
                        changeNetworkWPA();
                        break;
                    case WEP:
                        changeNetworkWEP();
                        break;
                    default:
                        break;
                }
            }
        }

        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setClassName("com.android.settings", "com.android.settings.Settings$WifiSettingsActivity");
        mContext.startActivity(intent);
    }

    /**
     * addNetwork returns -1 on failure; on success, enableNetwork with true also disables other
     * configured networks before the configuration is saved.
     */
    private void updateNetwork(WifiConfiguration config) {
        int netId = mWifiManager.addNetwork(config);
        if (netId >= 0) {
            if (mWifiManager.enableNetwork(netId, true)) {
                mWifiManager.saveConfiguration();
            } else {
                CamLog.e("CameraNotificationManager enableNetwork error" );
            }
        } else {
            CamLog.e("CameraNotificationManager  networkId error" );
        }
    }

    /**
     * Example: abc becomes "abc" with quotes added, a value already wrapped in quotes is kept, and
     * a lone quote mark (length 1) is wrapped again. A null or empty value yields "".
     */
    private String addQuotationIfNeeded(String value) {
        // Wrap the value in quotation marks unless it is already quoted
        if (TextUtils.isEmpty (value)) {
            return "";
        } else if ( value.length() < 2 || !value.startsWith(SYMBOL_QUOTATION) || !value.endsWith(SYMBOL_QUOTATION)) {
            return  (SYMBOL_QUOTATION + value + SYMBOL_QUOTATION);
        } else {
            return value;
        }
    }

    /**
     * Starts from a configuration with all algorithm and cipher sets cleared, then sets the quoted
     * SSID and the hidden flag that every network type shares.
     */
    private WifiConfiguration changeNetworkCommon() {
        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        config.SSID = addQuotationIfNeeded(mParsedResult.getSsid());
        config.hiddenSSID = mParsedResult.isHidden();

        return config;
    }

    private void changeNetworkWEP() {
        WifiConfiguration config = changeNetworkCommon();
        String password = mParsedResult.getPassword();
        int hexLength = password.length();
        // Keys of 10, 26 or 58 hex digits are passed unquoted as raw hex WEP keys; any other
        // password is quoted and used as an ASCII key.
        if (((hexLength == 10
                || hexLength == 26
                || hexLength == 58) && password.matches(HEX_DIGITS))) {
            config.wepKeys[0] = password;
        } else {
            config.wepKeys[0] = addQuotationIfNeeded(password);
        }
        // Both shared and open authentication are allowed, so either WEP mode can be negotiated.
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

        updateNetwork(config);
    }

    private void changeNetworkWPA() {
        WifiConfiguration config = changeNetworkCommon();
        if (HEX_DIGITS_64.matcher((mParsedResult.getPassword())).matches()) {
            config.preSharedKey =  mParsedResult.getPassword();
        } else {
            config.preSharedKey = addQuotationIfNeeded(mParsedResult.getPassword());
        }
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

        updateNetwork(config);
    }

    /**
     * No key management is used, so no password is set even if the code carried one.
     */
    private void changeNetworkUnEncrypted() {
        WifiConfiguration config = changeNetworkCommon();
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        updateNetwork(config);
    }

    private boolean isWifiSettingOn() {
        return  mWifiManager.isWifiEnabled();
    }

    private boolean isCTAWifi() {
        return CommonUtility.isCtaPackageInstalled(mContext);
    }

    private void showQrWifiDialog(DialogId id) {

    }

    private enum ParsedResultType {
        URL,
        WIFI,
        OTHER
    }

    private class ParsedResult {
        private String mParsedUrl = null;
        private String mParsedSsid = null;
        private String mParsedNetworkEncryption = null;
        private String mParsedPassword = null;
        /**
         * Stays true only for URL and OTHER results; the Wi-Fi constructor always replaces it with
         * the parsed H: value.
         */
        private boolean mParsedHidden = true;
        private ParsedResultType mParsedType;

        private ParsedResult(ParsedResultType type) {
            mParsedType= type;
        }

        private ParsedResult(String url, ParsedResultType type) {
            mParsedUrl = url;
            mParsedType= type;
        }

        private ParsedResult(String networkEncryption, String ssid, String password, boolean hidden, ParsedResultType type) {
            mParsedSsid = ssid;
            mParsedNetworkEncryption = networkEncryption;
            mParsedPassword = password;
            mParsedHidden = hidden;
            mParsedType= type;
        }

        private String getSsid() {
            return mParsedSsid;
        }

        private String getNetworkEncryption() {
            return mParsedNetworkEncryption;
        }


        private String getPassword() {
            return mParsedPassword;
        }

        private boolean isHidden() {
            return mParsedHidden;
        }

        private ParsedResultType geParsedResultType() {
            return mParsedType;
        }

        private String geUrl() {
            return mParsedUrl;
        }
    }

    private final class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {

        @Override
        public void onAvailable(Network network) {

        }

        @Override
        public void onLost(Network network) {

        }

        @Override
        public void onUnavailable(){

        }
    }
}
