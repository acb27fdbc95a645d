/*
 * Sends requests to a set of backend URLs and turns each JSON reply into a typed ServiceResult, or
 * null when anything fails. Each public method builds a parameter map or a JSON body and picks its
 * URL from ZangiWrapper.getUrlByType, then calls sendRequest or requestJson. sendRequest either
 * makes a blocking HTTP call through doGet or doPost, or, when useRTMP is true, hands the request
 * to ZangiWrapper.httpRequest and blocks on a PendingResponse until ResponseCallback fills it. The
 * waiting thread and the callback meet through the static pendingResponses map, keyed by a
 * per-request stream name. The constructor registers that callback, so getInstance must run before
 * any such reply can be delivered.
 */
package com.zalrebex.zangi.core.services.impl;

import android.text.TextUtils;
import android.util.Base64;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.endtoend.SendKeysJson;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.http.CallBackCallOutPriceName;
import com.zalrebex.zangi.core.model.http.CountryPriceItem;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.RateRequestItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.services.ConnectivityService;
import com.zalrebex.zangi.core.enums.UrlType;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.NumberUtils;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.wrapper.RequestCallback;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * Its ConnectivityService methods report false for both isSuspended and isActive.
 */
public class ZangiHttpService implements ConnectivityService {

    /**
     * Canonical class name used as the tag for every log call in this class.
     */
    private static final String TAG = ZangiHttpService.class.getCanonicalName();
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference to an
     * object whose construction other threads cannot yet see.
     */
    private static volatile ZangiHttpService instance = null;
    /**
     * One-shot switch set by transferCredit and read, then cleared, by the next HTTP call in
     * sendRequest, so only that call is sent through doGet instead of doPost.
     */
    private boolean useGetOnce;

    /**
     * Shared by all instances: sendRequest puts an entry before dispatching a request over
     * useRTMP, ResponseCallback removes it to deliver the reply, and sendRequest's finally block
     * removes it again after a timeout or failure.
     */
    static Map<String, PendingResponse> pendingResponses = Collections.synchronizedMap(new HashMap<String, PendingResponse>());

    /**
     * Lazily creates the single instance; most calls take the unlocked path once it exists.
     */
    public static ZangiHttpService getInstance() {
        // Reads the volatile field once into a local, so the fast path costs a single volatile
        // read and returns the same reference it tested.
        ZangiHttpService localInstance = instance;
        if (localInstance == null) {
            synchronized (ZangiHttpService.class) {
                // Reads the field again under the lock because another thread may have created the
                // instance between the first check and acquiring the lock.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ZangiHttpService();
                }
            }
        }
        return localInstance;
    }

    /**
     * Registers a new ResponseCallback with ZangiWrapper; since the callback only uses the static
     * map, it can deliver replies to any waiting thread.
     */
    protected ZangiHttpService() {
        ZangiWrapper.setRequestCallBack(new ResponseCallback());
    }

    /**
     * Adds HTTP Basic authorization from the stored username and password, and adds nothing when
     * NumberUtils.isNullOrEmpty reports either one as empty.
     */
    private static void addAuthHeader(HttpURLConnection httpCon) {
        String username = Engine.getInstance().getServicesH().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        String password = Engine.getInstance().getServicesH().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null);

        if (!NumberUtils.isNullOrEmpty(username) && !NumberUtils.isNullOrEmpty(password)) {
            try {
                // When isTabBarHidden is true the token encodes "username:password", for example
                // "u:p" becomes "dTpw"; otherwise the PREFIX URL value is put in front of the
                // username before encoding. NO_WRAP keeps the token on one line, since a header
                // value cannot contain line breaks.
                String authToken = AppConstants.isTabBarHidden ? Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP) : Base64.encodeToString((ZangiWrapper.getUrlByType(UrlType.PREFIX.ordinal()) + username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
                httpCon.setRequestProperty("Authorization", "Basic " + authToken);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a GET with the parameters in the query string and returns the whole response body as
     * bytes. It is synchronized on this, like doPost and doPostBody, so each instance runs at most
     * one of these calls at a time.
     */
    protected byte[] doGet(String url, Map<String, String> parameters) throws IOException {
        synchronized (this) {
            StringBuffer sb = new StringBuffer(url);
            // Example: url "B" with {a="1 2"} builds "B?a=1+2&" before the last character is
            // removed. URLEncoder turns the space into "+".
            if (parameters != null && parameters.size() > 0) {
                sb.append("?");
                for (Map.Entry<String, String> element : parameters.entrySet()) {
                    sb.append(element.getKey());
                    sb.append("=");
                    // The one-argument URLEncoder.encode uses the platform's default charset.
                    sb.append(URLEncoder.encode(element.getValue()));
                    sb.append("&");
                }
            }

            // removes the last character, the trailing '&' when parameters were appended
            URLConnection urlConnection = new URL(sb.toString().substring(0, sb.toString().length() - 1)).openConnection();
            // Connect and read each time out after 20 s. A timeout throws an IOException, which
            // sendRequest catches and logs before returning null.
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);
            // Identifies the caller through custom headers instead of Basic auth: the display
            // name, the PREFIX URL value and the stored password, which is sent as an empty string
            // when none is stored.
            urlConnection.setRequestProperty("x-access-number", PhoneUtils.getDisplayName());
            urlConnection.setRequestProperty("x-access-prefix", ZangiWrapper.getUrlByType(UrlType.PREFIX.ordinal()));
            String passwordAccess = Engine.getInstance().getServicesH().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
            urlConnection.setRequestProperty("x-access-token", passwordAccess);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // For an HTTP error status, getInputStream throws an IOException, so error bodies are
            // never read or parsed.
            InputStream inputStream = urlConnection.getInputStream();

            // Reads 16 KiB chunks until read returns -1, which collects the entire reply in
            // memory.
            byte[] buffer = new byte[16 * 1024];

            int nRead;
            while ((nRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                data.write(buffer, 0, nRead);
            }

            data.flush();
            return data.toByteArray();
        }
    }


    /**
     * Sends the parameters as a form-encoded POST body. The parameters must not be null, because
     * the loop calls entrySet on them directly.
     */
    protected byte[] doPost(String url, Map<String, String> parameters) throws IOException {
        synchronized (this) {
            StringBuffer sb = new StringBuffer();

            // The body keeps its trailing '&': {a="1"} becomes "a=1&".
            for (Map.Entry<String, String> element : parameters.entrySet()) {
                sb.append(element.getKey());
                sb.append("=");
                sb.append(URLEncoder.encode(element.getValue()));
                sb.append("&");
            }
            String query = sb.toString();

            // URLEncoder output is ASCII, so the UTF-8 byte count equals the character count and
            // matches the Content-Length sent below.
            byte[] postData = query.getBytes("UTF-8");
            int postDataLength = postData.length;
            URL urlConnection = new URL(url);
            // When isTypingIndicatorEnabled is set, the cast to HttpsURLConnection requires an
            // https URL. Any other URL throws ClassCastException, which sendRequest logs before
            // returning null.
            HttpURLConnection httpCon = AppConstants.isTypingIndicatorEnabled ? (HttpsURLConnection) urlConnection.openConnection() :(HttpURLConnection) urlConnection.openConnection();
            // Connect and read each time out after 20000 ms. doPostBody uses the same timeouts.
            httpCon.setConnectTimeout(20000);
            httpCon.setReadTimeout(20000);
            // Redirects are not followed, so a 3xx reply is read and returned as the body.
            httpCon.setInstanceFollowRedirects(false);
            httpCon.setRequestMethod("POST");

            // Picks the auth scheme: with isReadReceiptsEnabled the access number and token
            // headers are sent; otherwise addAuthHeader adds Basic auth. doPostBody makes the same
            // choice.
            if (AppConstants.isReadReceiptsEnabled) {
                httpCon.setRequestProperty("x-access-number", PhoneUtils.getDisplayName());
                String passwordAccess = Engine.getInstance().getServicesH().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
                httpCon.setRequestProperty("x-access-token", passwordAccess);
            } else {
                addAuthHeader(httpCon);
            }

            httpCon.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
            httpCon.setRequestProperty("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
            httpCon.setRequestProperty("Accept-Charset", "utf-8");
            // Content-Length is set to the byte length of the encoded body.
            httpCon.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            httpCon.setUseCaches(false);
            httpCon.setDoInput(true);
            // setDoOutput(true) must come before getOutputStream, or the connection throws a
            // ProtocolException.
            httpCon.setDoOutput(true);

            // Writes the body. getInputStream then completes the request and blocks until the
            // reply arrives or the read timeout expires.
            DataOutputStream wr = new DataOutputStream(httpCon.getOutputStream());
            wr.write(postData);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            InputStream inputStream = httpCon.getInputStream();

            // A 1 KiB buffer only changes the chunk size; the bytes returned are the same as with
            // the larger buffers elsewhere.
            byte[] buffer = new byte[1024];

            int nRead;
            while ((nRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                data.write(buffer, 0, nRead);
            }

            data.flush();

            return data.toByteArray();
        }
    }

    /**
     * Posts a raw string, the JSON text built by requestJson, as a UTF-8 body and returns the
     * reply bytes. It uses the same timeouts, auth choice and redirect setting as doPost.
     */
    protected byte[] doPostBody(String url, String string) throws IOException {
        synchronized (this) {
            byte[] postData = string.getBytes("UTF-8");
            int postDataLength = postData.length;

            URL urlConnection = new URL(url);
            HttpURLConnection httpCon = AppConstants.isTypingIndicatorEnabled ? (HttpsURLConnection) urlConnection.openConnection() :(HttpURLConnection) urlConnection.openConnection();
            httpCon.setConnectTimeout(20000);
            httpCon.setReadTimeout(20000);
            // Enables output before getOutputStream is called further down, as the connection
            // requires.
            httpCon.setDoOutput(true);
            httpCon.setInstanceFollowRedirects(false);
            httpCon.setRequestMethod("POST");

            if (AppConstants.isReadReceiptsEnabled) {
                httpCon.setRequestProperty("x-access-number", PhoneUtils.getDisplayName());
                String passwordAccess = Engine.getInstance().getServicesH().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
                httpCon.setRequestProperty("x-access-token", passwordAccess);
            } else {
                addAuthHeader(httpCon);
            }
            httpCon.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
            httpCon.setRequestProperty("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
            httpCon.setRequestProperty("Accept-Charset", "utf-8");
            // Content-Length is the UTF-8 byte count, which can exceed string.length() when the
            // body holds non-ASCII characters.
            httpCon.setRequestProperty("Content-Length", Integer.toString(postDataLength));

            httpCon.setUseCaches(false);

            DataOutputStream wr = new DataOutputStream(httpCon.getOutputStream());
            wr.write(postData);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            InputStream inputStream = httpCon.getInputStream();

            // Collects the whole reply in 16 KiB chunks until end of stream.
            byte[] buffer = new byte[16 * 1024];

            int nRead;
            while ((nRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                data.write(buffer, 0, nRead);
            }

            data.flush();

            return data.toByteArray();
        }
    }



    /**
     * Posts a JSON body through doPostBody and parses the reply into typeReference. Any exception,
     * whether from the network, from parsing or from a null body, is logged and produces null. The
     * cast to T is unchecked, so a type mismatch only shows up at the caller's assignment.
     */
    protected <T> T requestJson(String url, String body, TypeReference typeReference) {
        T serviceResult = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Extra fields in the reply are ignored instead of failing the parse, so the server
            // can add fields without breaking these types.
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            AppLogger.logInfo(TAG, "!!!!!getResponse HTTP start URL=" + url);
            byte[] data = doPostBody(url, body);
            // The bytes are decoded with the platform default charset for logging only; parsing
            // uses the raw bytes.
            AppLogger.logInfo(TAG, "!!!!!getResponse HTTP end =" + new String(data));
            serviceResult = (T) mapper.readValue(data, typeReference);
        }  catch (Exception e) {
            String message = e.getMessage();
            // Exceptions such as NullPointerException may carry no message, so a fixed text
            // replaces null before it is logged.
            if (message == null) {
                message = "NullPointerException";
            }
            AppLogger.logError(TAG, message);
            AppLogger.logInfoException(TAG, message, e);
        }
        return serviceResult;
    }
    /**
     * Dispatches a form-style request over HTTP when useRTMP is false, or through
     * ZangiWrapper.httpRequest when it is true, then parses the JSON reply into typeReference.
     * Both paths catch every exception and return null when there is a failure, a timeout or no
     * reply.
     */
    protected <T> T sendRequest(String url, Map<String, String> map, TypeReference typeReference, boolean useRTMP) {
        T serviceResult = null;

        if (!useRTMP) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                AppLogger.logInfo(TAG, "!!!!!getResponse HTTP start URL=" + url);

                byte[] data;

                // The flag is cleared before doGet runs, so the next request falls back to doPost
                // even if this GET throws.
                if (useGetOnce) {
                    useGetOnce = false;
                    data = doGet(url, map);
                } else {
                    data = doPost(url, map);
                }

                String fromServer = new String(data);
                AppLogger.logInfo(TAG, "!!!!!getResponse HTTP end =" + fromServer);
                // A reply containing "User is not logged in" triggers a re-registration with the
                // stored credentials, unless isReadReceiptsEnabled is set. The current request is
                // not retried, and its reply is still parsed below.
                if (fromServer.contains("User is not logged in")) {
                    String username = Engine.getInstance().getServicesH().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
                    String password = Engine.getInstance().getServicesH().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null);
                    if (!AppConstants.isReadReceiptsEnabled) {
                        // registerUser goes through sendRequest again over HTTP on this same
                        // thread, so the caller waits for that extra round trip as well.
                        registerUser(username, password, ZangiWrapper.getUrlByType(UrlType.ENGINE_VERSION.ordinal()));
                    }
                }
                // Parses the original reply, whatever the outcome of any re-registration above.
                serviceResult = (T) mapper.readValue(data, typeReference);
            } catch (Exception e) {
                String message = e.getMessage();
                if (message == null) {
                    message = "NullPointerException";
                }
                AppLogger.logError(TAG, message);
                AppLogger.logInfoException(TAG, message, e);
            }
        } else {
            // The current time in milliseconds names this request. ResponseCallback uses the name
            // to find the waiting PendingResponse.
            String streamName = String.valueOf(System.currentTimeMillis());
            try {
                // When the engine is not connected, the method returns null at once. The finally
                // block still runs and finds no entry to remove.
                if (!Engine.getInstance().getServicesP().isConnected()) {
                    AppLogger.logInfo(TAG, "!!!!!HTTP SERVICE  httpRequest engine is NOT CONNECTED skipping");
                    return null;
                }

                PendingResponse pendingResponse = new PendingResponse();
                ObjectMapper objectMapper = new ObjectMapper();
                // The parameter map is sent as one JSON object, for example {"number":"123"}.
                String rtmpParams = objectMapper.writeValueAsString(map);

                // The entry must exist before httpRequest is called, because ResponseCallback
                // drops replies whose stream name it cannot find.
                pendingResponses.put(streamName, pendingResponse);
                AppLogger.logInfo(TAG, "!!!!!getResponse RTMP start URL=" + url);
                ZangiWrapper.httpRequest(streamName, url, rtmpParams);
                // wait for ResponseCallback to deliver the answer, at most 20 seconds
                synchronized (pendingResponse) {
                    pendingResponse.wait(20000);
                }
                AppLogger.logInfo(TAG, "!!!!!getResponse RTMP end");

                ObjectMapper objectMapper1 = new ObjectMapper();
                // A null payload means no reply came within the wait, so the method returns null.
                if (pendingResponse.payload != null) {
                    serviceResult = (T) objectMapper1.readValue(pendingResponse.payload, typeReference);
                }
            } catch (Exception e) {
                String message = e.getMessage();
                if (message == null) {
                    message = "NullPointerException";
                }
                AppLogger.logError(TAG, message);
                AppLogger.logInfoException(TAG, message, e);
            } finally {
                // Removes the entry whatever the outcome; a reply that arrives after a timeout
                // then finds no entry and is ignored.
                pendingResponses.remove(streamName);
            }
        }

        return serviceResult;
    }

    /**
     * When not using RTMP, sets useGetOnce so that this request goes out as a GET with the
     * parameters in the URL. The LinkedHashMap keeps the query order fixed as
     * "?username=…&amount=…".
     */
    public ServiceResult<Boolean> transferCredit(String username, String amount, boolean useRTMP) {
        useGetOnce = !useRTMP;
        Map<String, String> map = new LinkedHashMap<>();
        map.put("username", username);
        map.put("amount", amount);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.ADD_CREDIT_TRANSFER.ordinal()), map, new TypeReference<ServiceResult<Boolean>>() {
        }, useRTMP);
    }

    /**
     * Always uses HTTP. It is also called by sendRequest when a reply says the user is not logged
     * in. With isTabBarHidden it adds an empty "reseller" field and posts to the REGISTER3 URL;
     * otherwise it posts to REGISTER_USER.
     */
    public ServiceResult<LoginResultItem> registerUser(String username, String password, String engineVersion) {
        Map<String, String> map = new HashMap<>();
        map.put("password", password);
        map.put("version", engineVersion);
        map.put("username", username);
        map.put("android", "1");

        if (AppConstants.isTabBarHidden) {
            map.put("reseller", "");
            return sendRequest(ZangiWrapper.getUrlByType(UrlType.REGISTER3.ordinal()), map, new TypeReference<ServiceResult<LoginResultItem>>() {
            }, false);
        }

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.REGISTER_USER.ordinal()), map, new TypeReference<ServiceResult<LoginResultItem>>() {
        }, false);
    }

    /**
     * Posts the new password to the SET_PASSWORD URL over HTTP.
     */
    public ServiceResult<LoginResultItem> setPassword(String password) {
        Map<String, String> map = new HashMap<>();
        map.put("password", password);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.SET_PASSWORD.ordinal()), map, new TypeReference<ServiceResult<LoginResultItem>>() {
        }, false);
    }

    /**
     * Sends the contact list as one JSON array string under "contacts", then converts the server's
     * integer reply into a boolean result.
     */
    public ServiceResult<Boolean> blockContacts(List<String> v, String command, boolean useRTMP) throws IOException {
        Map<String, String> params = new HashMap<>();
        ObjectMapper objectMapper = new ObjectMapper();
        String rtmpParams = objectMapper.writeValueAsString(v);
        params.put("contacts", rtmpParams);
        params.put("action", command);

        ServiceResult<Integer> result = sendRequest(ZangiWrapper.getUrlByType(UrlType.BLOCK_CONTACTS.ordinal()), params, new TypeReference<ServiceResult<Integer>>() {
        }, useRTMP);

        ServiceResult<Boolean> serviceResult = null;
        // A null result, from a failure or timeout, stays null. Otherwise the message and status
        // are copied and the body maps 1 to true and any other integer to false. A null body
        // leaves the body unset.
        if (result != null) {
            serviceResult = new ServiceResult<>();
            serviceResult.setMessage(result.getMessage());
            serviceResult.setStatus(result.getStatus());

            if (result.getBody() != null) {
                Integer body = result.getBody();
                serviceResult.setBody(body == 1);
            }
        }

        return serviceResult;
    }

    /**
     * Posts the card value to the CHARGING_CARD URL.
     */
    public ServiceResult<Boolean> chargeCard(String card, boolean useRTMP) throws IOException {
        Map<String, String> params = new HashMap<>();
        ObjectMapper objectMapper = new ObjectMapper();
        params.put("card", card);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.CHARGING_CARD.ordinal()), params, new TypeReference<ServiceResult<Boolean>>() {
        }, useRTMP);
    }

    /**
     * Builds the same request and uses the same URL as blockContacts, but reads the reply body as
     * a list of strings.
     */
    public ServiceResult<List<String>> getBlockedContacts(List<String> v, String command, boolean useRTMP) throws IOException {
        Map<String, String> params = new HashMap<>();
        ObjectMapper objectMapper = new ObjectMapper();
        String rtmpParams = objectMapper.writeValueAsString(v);
        params.put("contacts", rtmpParams);
        params.put("action", command);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.BLOCK_CONTACTS.ordinal()), params, new TypeReference<ServiceResult<List<String>>>() {
        }, useRTMP);
    }

    /**
     * Appends params to the URL as a path segment without encoding it, so base "B" and params "x"
     * give "B/x". The parameter map is empty, so an HTTP POST carries an empty body.
     */
    public ServiceResult<RateRequestItem> getRates(String params, boolean useRTMP) throws IOException {
        Map<String, String> map = new HashMap<>();
        ObjectMapper objectMapper = new ObjectMapper();
        return sendRequest(ZangiWrapper.getUrlByType(UrlType.PRICES.ordinal()) + "/" + params, map, new TypeReference<ServiceResult<RateRequestItem>>() {
        }, useRTMP);
    }

    /**
     * Sends the number to the GET_CALL_PRICE URL and parses the reply as a
     * CallBackCallOutPriceName.
     */
    public ServiceResult<CallBackCallOutPriceName> getCallPrice(String number, boolean useRTMP) throws IOException {
        Map<String, String> map = new HashMap<>();
        ObjectMapper objectMapper = new ObjectMapper();
        map.put("number", number);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.GET_CALL_PRICE.ordinal()), map, new TypeReference<ServiceResult<CallBackCallOutPriceName>>() {
        }, useRTMP);
    }

    /**
     * regionCode becomes a path segment after the ADDITIONAL_PRICES URL, while country travels as
     * a parameter.
     */
    public ServiceResult<CountryPriceItem> getAdditionalPrices(String country, String regionCode, boolean useRTMP) throws IOException {
        Map<String, String> map = new HashMap<>();
        ObjectMapper objectMapper = new ObjectMapper();
        map.put("country", country);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.ADDITIONAL_PRICES.ordinal()) + "/" + regionCode, map, new TypeReference<ServiceResult<CountryPriceItem>>() {
        }, useRTMP);
    }

    /**
     * Converts the three integer ids to decimal strings and sends all seven values over HTTP. Each
     * key and value is written to the debug log first.
     */
    public ServiceResult<Boolean> addCryptKeys(String identityKeyPublic, String signedKeyPublic, String signedPreKeySignature, String sessionKeyPublic, int signedPreKeyId, int sessionPreKeyId, int registrationId) throws IOException {
        Map<String, String> map = new HashMap<>();
        map.put("identityKeyPublic", identityKeyPublic);
        map.put("signedKeyPublic", signedKeyPublic);
        map.put("signedPreKeySignature", signedPreKeySignature);
        map.put("sessionKeyPublic", sessionKeyPublic);
        map.put("signedPreKeyId", String.valueOf(signedPreKeyId));
        map.put("sessionPreKeyId", String.valueOf(sessionPreKeyId));
        map.put("registrationId", String.valueOf(registrationId));

        for (String key : map.keySet()) {
            AppLogger.logDebug(TAG, "addCryptKey = " + key + " value = " + map.get(key));
        }
        return sendRequest(ZangiWrapper.getUrlByType(UrlType.ADD_CRYPT_KEY.ordinal()), map, new TypeReference<ServiceResult<Boolean>>() {
        }, false);
    }

    /**
     * Requests the key bundle for a number over HTTP and parses it as SendKeysJson.
     */
    public ServiceResult<SendKeysJson> getCryptKey(String number) {
        Map<String, String> params = new HashMap<>();
        params.put("number", number);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.GET_CRYPT_KEY.ordinal()), params, new TypeReference<ServiceResult<SendKeysJson>>() {
        }, false);
    }

    /**
     * Asks the IS_USER_REGISTERED URL about one number and returns its boolean answer.
     */
    public ServiceResult<Boolean> isUserRegistered(String number, boolean useRTMP) {
        Map<String, String> map = new HashMap<>();
        map.put("number", number);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.IS_USER_REGISTERED.ordinal()), map, new TypeReference<ServiceResult<Boolean>>() {
        }, useRTMP);
    }

    /**
     * Puts the checkSum argument under "countryCode" and the code argument under "username". Both
     * branches send the same map to the same URL.
     */
    public ServiceResult<String> checkNumber(String code, String checkSum, boolean useRTMP) {
        Map<String, String> map = new HashMap<>();
        map.put("countryCode", checkSum);

        if (AppConstants.isTabBarHidden) {
            map.put("username", code);
            return sendRequest(ZangiWrapper.getUrlByType(UrlType.CHECK_NUMBER.ordinal()), map, new TypeReference<ServiceResult<String>>() {
            }, useRTMP);
        }

        map.put("username", code);
        return sendRequest(ZangiWrapper.getUrlByType(UrlType.CHECK_NUMBER.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, useRTMP);
    }

    /**
     * Includes only the fields that are non-empty; the number is countryCode followed by
     * phoneNumber, so "1" and "555" give "1555". When both fields are empty, an empty map is
     * posted.
     */
    public ServiceResult<String> checkPasswordExists(String phoneNumber, String email, String countryCode) {
        Map<String, String> map = new HashMap<>();

        if (!TextUtils.isEmpty(phoneNumber)) {
            map.put("number", countryCode + phoneNumber);
        }

        if (!TextUtils.isEmpty(email)) {
            map.put("email", email);
        }


        return sendRequest(ZangiWrapper.getUrlByType(UrlType.CHECK_IS_PASSWORD_EXIST.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    /**
     * Sends the numbers as a JSON array under "contacts" and the JSON form of 1, the text "1",
     * under "list". If serialization fails, the error is printed and the request goes out with
     * whatever entries were added.
     */
    public ServiceResult<List<String>> checkNumbers(List<String> v, boolean useRTMP) {
        Map<String, String> map = new HashMap<>();
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            map.put("contacts", objectMapper.writeValueAsString(v));
            map.put("list", objectMapper.writeValueAsString(1));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.CHECK_NUMBERS.ordinal()), map, new TypeReference<ServiceResult<List<String>>>() {
        }, useRTMP);
    }

    /**
     * password must not be null, because length() is called on it; an empty password is left out
     * of the map. Both branches send the same request to SET_VERIFY_CALL.
     */
    public ServiceResult<SignInResponse> signIn(String username, String password, String verifyCode, boolean useRTMP) {
        Map<String, String> map = new HashMap<>();
        map.put("username", username);

        if (password.length() != 0) {
            map.put("password", password);
        }
        map.put("verifycode", verifyCode);

        if (AppConstants.isTabBarHidden) {
            return sendRequest(ZangiWrapper.getUrlByType(UrlType.SET_VERIFY_CALL.ordinal()), map, new TypeReference<ServiceResult<String>>() {
            }, useRTMP);
        }

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.SET_VERIFY_CALL.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, useRTMP);
    }

    /**
     * Posts an empty parameter map and parses the reply as a list of integers.
     */
    public ServiceResult<List<Integer>> getMyStickers(boolean useRTMP) {
        Map<String, String> map = new HashMap<>();
        return sendRequest(ZangiWrapper.getUrlByType(UrlType.GET_MY_STICKERS.ordinal()), map, new TypeReference<ServiceResult<List<Integer>>>() {
        }, useRTMP);
    }

    /**
     * The code argument is sent as "language", alongside country, tab and os.
     */
    public ServiceResult<StickersServiceResultItem> getStickerPackageByVirus(String tab, String os, String code, String country, boolean useRTMP) {
        Map<String, String> map = new HashMap<>();
        map.put("language", code);
        map.put("country", country);
        map.put("tab", tab);
        map.put("os", os);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.PACKAGE_BY_COUNTRY_VIRUS.ordinal()), map, new TypeReference<ServiceResult<StickersServiceResultItem>>() {
        }, useRTMP);
    }

    /**
     * Uses the same URL as getStickerPackageByVirus, but without a "tab" field.
     */
    public ServiceResult<StickersServiceResultItem> getStickerPackageByLocale(String locale, String country, String os, boolean useRTMP) {
        Map<String, String> map = new HashMap<>();
        map.put("language", locale);
        map.put("country", country);
        map.put("os", os);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.PACKAGE_BY_COUNTRY_VIRUS.ordinal()), map, new TypeReference<ServiceResult<StickersServiceResultItem>>() {
        }, useRTMP);
    }

    /**
     * Posts an empty map and reads the reply as a list of strings.
     */
    public ServiceResult<List<String>> getStickersCountries(boolean useRTMP) {
        Map<String, String> map = new HashMap<>();
        return sendRequest(ZangiWrapper.getUrlByType(UrlType.GET_STICKERS_COUNTRY.ordinal()), map, new TypeReference<ServiceResult<List<String>>>() {
        }, useRTMP);
    }

    /**
     * Sends packageId as "stickerPackageId" together with language and os.
     */
    public ServiceResult<StickerListItem> getStickerPackage(String packageId, String locale, boolean useRTMP, String os) {
        Map<String, String> map = new HashMap<>();
        map.put("stickerPackageId", packageId);
        map.put("language", locale);
        map.put("os", os);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.GET_PACKAGE.ordinal()), map, new TypeReference<ServiceResult<StickerListItem>>() {
        }, useRTMP);
    }

    /**
     * Sends bucketId to the ANDROID_PAYMENTS URL and returns its boolean answer.
     */
    public ServiceResult<Boolean> checkPaymentBucket(String bucketId, boolean useRTMP) {
        Map<String, String> map = new HashMap<>();
        map.put("bucketId", bucketId);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.ANDROID_PAYMENTS.ordinal()), map, new TypeReference<ServiceResult<Boolean>>() {
        }, useRTMP);
    }

    /**
     * Sends the recipient and message text to the SEND_SMS URL.
     */
    public ServiceResult<String> sendSms(String to, String message, boolean useRTMP) {
        Map<String, String> map = new HashMap<>();
        map.put("to", to);
        map.put("message", message);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.SEND_SMS.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, useRTMP);
    }



    /**
     * A null img is sent as an empty string, since URLEncoder.encode throws on null in the HTTP
     * path.
     */
    public ServiceResult<Boolean> editProfile(String fName, String lName, String img, boolean useRTMP) {
        Map<String, String> map = new HashMap<>();
        map.put("fName", fName);
        map.put("lName", lName);
        map.put("img", img == null ? "" : img);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.PROFILE_EDIT.ordinal()), map, new TypeReference<ServiceResult<Boolean>>() {
        }, useRTMP);
    }

    /**
     * Requests the profile for username and parses it as a UserProfileObject.
     */
    public ServiceResult<UserProfileObject> getProfile(String username, boolean useRTMP) {
        Map<String, String> map = new HashMap<>();
        map.put("username", username);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.PROFILE_GET.ordinal()), map, new TypeReference<ServiceResult<UserProfileObject>>() {
        }, useRTMP);
    }

    /**
     * Carries no parameters, so an HTTP call posts an empty body.
     */
    public ServiceResult<Boolean> rateUser(boolean useRTMP) {
        HashMap<String, String> map = new HashMap<>();
        return sendRequest(ZangiWrapper.getUrlByType(UrlType.RATE_USER.ordinal()), map, new TypeReference<ServiceResult<Boolean>>() {
        }, useRTMP);
    }

    /**
     * Posts no parameters and returns the reply body as a string.
     */
    public ServiceResult<String> getUserMining(boolean useRTMP) {
        HashMap<String, String> map = new HashMap<>();
        return sendRequest(ZangiWrapper.getUrlByType(UrlType.GET_USER_MINING.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, useRTMP);
    }



    /**
     * Sends the country value to the DELETE_ROAMING_NUMBER_ISO URL.
     */
    public ServiceResult<String> deleteRoamingNumber(String country, boolean useRTMP) {
        Map<String, String> map = new HashMap<>();
        map.put("country", country);
        return sendRequest(ZangiWrapper.getUrlByType(UrlType.DELETE_ROAMING_NUMBER_ISO.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, useRTMP);
    }

    /**
     * Serializes the whole roaming number object to JSON and sends it as the single
     * "roamingNumber" field.
     */
    public ServiceResult<String> editRoamingNumber(ZangiRoamingNumber roamingNumber, boolean useRTMP) throws IOException {
        Map<String, String> map = new HashMap<>();
        ObjectMapper objectMapper = new ObjectMapper();
        String rtmpParams = objectMapper.writeValueAsString(roamingNumber);
        map.put("roamingNumber", rtmpParams);
        return sendRequest(ZangiWrapper.getUrlByType(UrlType.EDIT_ROAMING_NUMBER_ISO.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, useRTMP);
    }

    /**
     * Posts no parameters and parses the reply as a set of ZangiRoamingNumber.
     */
    public ServiceResult<Set<ZangiRoamingNumber>> getRoamingList(boolean useRTMP) throws IOException {
        Map<String, String> map = new HashMap<>();
        return sendRequest(ZangiWrapper.getUrlByType(UrlType.GET_ROAMING_LIST_ISO.ordinal()), map, new TypeReference<ServiceResult<Set<ZangiRoamingNumber>>>() {
        }, useRTMP);
    }

    /**
     * The iso argument is sent under the "country" key.
     */
    public ServiceResult<String> setRoamingActive(String iso, boolean useRTMP) throws IOException {
        Map<String, String> map = new HashMap<>();
        map.put("country", iso);
        return sendRequest(ZangiWrapper.getUrlByType(UrlType.SET_ROAMING_ACTIVE_ISO.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, useRTMP);
    }

    /**
     * Posts the contacts as a JSON array body through requestJson, which has no RTMP path. A
     * serialization failure propagates as an exception instead of returning null.
     */
    public ServiceResult<ZangiContactsSet> importContacts(Collection<ZangiContact> l) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        String body = objectMapper.writeValueAsString(l);
        return requestJson(ZangiWrapper.getUrlByType(UrlType.IMPORT_CONTACTS.ordinal()),
                body, new TypeReference<ServiceResult<ZangiContactsSet>>() {
                });
    }

    /**
     * Posts the contacts as a JSON array over HTTP and returns the server's list of contacts.
     */
    public ServiceResult<List<ZangiContact>> addContacts(Collection<ZangiContact> l) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        String body = objectMapper.writeValueAsString(l);
        return requestJson(ZangiWrapper.getUrlByType(UrlType.ADD_CONTACTS.ordinal()),
                body, new TypeReference<ServiceResult<List<ZangiContact>>>() {
                });
    }

    /**
     * Sends the ids as one JSON array string, so ids 1 and 2 become "[1,2]".
     */
    public ServiceResult<Boolean> deleteContacts(Collection<Long> l, boolean useRTMP) throws IOException {
        Map<String, String> map = new HashMap<>();
        ObjectMapper objectMapper = new ObjectMapper();
        String rtmpParams = objectMapper.writeValueAsString(l);
        map.put("contacts", rtmpParams);
        return sendRequest(ZangiWrapper.getUrlByType(UrlType.DELETE_CONTACTS.ordinal()), map, new TypeReference<ServiceResult<Boolean>>() {
        }, useRTMP);
    }

    /**
     * Same JSON body path as addContacts, posted to the UPDATE_CONTACTS URL.
     */
    public ServiceResult<List<ZangiContact>> updateContacts(Collection<ZangiContact> l) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        String body = objectMapper.writeValueAsString(l);

        return requestJson(ZangiWrapper.getUrlByType(UrlType.UPDATE_CONTACTS.ordinal()),
                body, new TypeReference<ServiceResult<List<ZangiContact>>>() {
                });
    }

    /**
     * The key comes from AppConstants.lastSyncTimeKey and the value is lastTime written as a
     * decimal string.
     */
    public ServiceResult<ZangiContactsSet> diffContacts(long lastTime, boolean useRTMP) throws IOException {
        Map<String, String> map = new HashMap<>();
        map.put(AppConstants.lastSyncTimeKey, String.valueOf(lastTime));
        return sendRequest(ZangiWrapper.getUrlByType(UrlType.DIFF_CONTACTS.ordinal()), map, new TypeReference<ServiceResult<ZangiContactsSet>>() {
        }, useRTMP);
    }

    /**
     * Serializes the single contact to JSON under "contact".
     */
    public ServiceResult<String> addToFavorite(ZangiContact c, boolean useRTMP) throws IOException {
        Map<String, String> map = new HashMap<>();
        ObjectMapper objectMapper = new ObjectMapper();
        String rtmpParams = objectMapper.writeValueAsString(c);
        map.put("contact", rtmpParams);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.ADD_TO_FAVORITE.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, useRTMP);
    }

    /**
     * The request goes over HTTP with no parameters.
     */
    public ServiceResult<ZangiUserBalance> getUserBalance(boolean b) {
        HashMap<String, String> map = new HashMap<>();
        return sendRequest(ZangiWrapper.getUrlByType(UrlType.GET_USER_BALANCE.ordinal()), map, new TypeReference<ServiceResult<ZangiUserBalance>>() {
        }, false);
    }

    /**
     * With isReadReceiptsEnabled it sends countryCode, and the argument named username goes under
     * "regionCode"; otherwise only "language" is added beside the phone.
     */
    public ServiceResult<String> getVerify(String phone, String countryCode, String language, String username, boolean useRTMP) {
        Map<String, String> map = new HashMap<>();
        map.put("username", phone);

        if (AppConstants.isReadReceiptsEnabled) {
            map.put("countryCode", countryCode);
            map.put("regionCode", username);
        } else {
            map.put("language", language);
        }

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.GET_VERIFY.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, useRTMP);
    }

    /**
     * Uses the same GET_VERIFY URL as getVerify, with verificationKey under "audio", mcc under
     * "countryCode" and a fixed "android"="1".
     */
    public ServiceResult<String> requestVerifyCode(String phone, String language, String mcc, String verificationKey, boolean useRTMP) {
        Map<String, String> map = new HashMap<>();
        map.put("username", phone);
        map.put("language", language);
        map.put("audio", verificationKey);
        map.put("android", "1");
        map.put("countryCode", mcc);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.GET_VERIFY.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, useRTMP);
    }

    /**
     * The phone is sent under "callee".
     */
    public ServiceResult<String> requestCallback(String phone, boolean useRTMP) throws IOException {
        Map<String, String> map = new HashMap<>();
        map.put("callee", phone);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.CALLBACK.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, useRTMP);
    }

    /**
     * The device argument is sent under "version", and the reply body is read as a
     * string-to-string map.
     */
    public ServiceResult<Map<String, String>> getSettings(String device, boolean useRTMP) throws IOException {
        Map<String, String> map = new HashMap<>();
        map.put("version", device);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.SETTINGS.ordinal()), map, new TypeReference<ServiceResult<Map<String, String>>>() {
        }, useRTMP);
    }

    /**
     * Posts no parameters and reads the reply body as a string map.
     */
    public ServiceResult<Map<String, String>> getLocation(boolean useRTMP) throws IOException {
        Map<String, String> map = new HashMap<>();

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.LOCATION.ordinal()), map, new TypeReference<ServiceResult<Map<String, String>>>() {
        }, useRTMP);
    }

    /**
     * The number argument is sent under "qrcode", together with the login and password.
     */
    public ServiceResult<String> qrCodeLogin(String number, String login, String password, boolean useRTMP) throws IOException {
        Map<String, String> map = new HashMap<>();
        map.put("qrcode", number);
        map.put("username", login);
        map.put("password", password);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.QR_CODE.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, useRTMP);
    }

    /**
     * Always uses HTTP. The two branches send different field sets: one sends pushToken with an
     * empty voipPushToken and platform "2", the other sends deviceID with "android"="true".
     */
    public ServiceResult<String> registerPushNotification(String token, String engineVersion, String osVersion, String appVersion) throws IOException {
        AppLogger.logInfo(TAG, "registerPushNotification");
        Map<String, String> map = new HashMap<>();

        if (AppConstants.isReadReceiptsEnabled) {
            map.put("pushToken", token);
            map.put("voipPushToken", "");
            map.put("engineVersion", engineVersion);
            map.put("appVersion", appVersion);
            map.put("platform", "2");
            map.put("platform_version", osVersion);
        } else {
            map.put("deviceID", token);
            map.put("android", "true");
            map.put("version", engineVersion);
            map.put("osVersion", osVersion);
        }

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.REGISTER_PUSH_NOTIFICATION.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    /**
     * Sends the device id with "android"="true" to the UNREGISTER_PUSH_NOTIFICATION URL.
     */
    public ServiceResult<String> unregisterPushNotification(String deviceId, boolean useRTMP) {
        AppLogger.logInfo(TAG, "unRegisterPushNotification");
        Map<String, String> map = new HashMap<>();
        map.put("deviceID", deviceId);
        map.put("android", "true");

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.UNREGISTER_PUSH_NOTIFICATION.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, useRTMP);
    }

    /**
     * Always uses the RTMP path, so it returns null when the engine is not connected. join is sent
     * as "1" or "0".
     */
    public ServiceResult<Boolean> setJoin(boolean join) throws IOException {
        Map<String, String> map = new HashMap<>();
        map.put("join", join ? "1" : "0");

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.SET_USER_SETTINGS.ordinal()), map, new TypeReference<ServiceResult<Boolean>>() {
        }, true);
    }

    /**
     * Always uses the RTMP path. amount and currency are added only when both price and currency
     * are non-null.
     */
    public ServiceResult<Boolean> verifyAndroidPurchase(String packageName, String productId, String token, String price, String currency) throws IOException {
        Map<String, String> map = new HashMap<>();
        map.put("packageName", packageName);
        map.put("productId", productId);
        map.put("token", token);

        if (price != null && currency != null) {
            map.put("amount", price);
            map.put("currency", currency);
        }
        return sendRequest(ZangiWrapper.getUrlByType(UrlType.ANDROID_PURCHASES.ordinal()), map, new TypeReference<ServiceResult<Boolean>>() {
        }, true);
    }

    /**
     * Posts no parameters over HTTP and returns a boolean answer.
     */
    public ServiceResult<Boolean> checkPurchasesLimit() throws IOException {
        HashMap<String, String> map = new HashMap<>();
        return sendRequest(ZangiWrapper.getUrlByType(UrlType.CHECK_PURCHASES_LIMIT.ordinal()), map, new TypeReference<ServiceResult<Boolean>>() {
        }, false);
    }

    /**
     * Posts no parameters to the STRIPE_KEY URL over HTTP and returns the reply body as a string.
     */
    public ServiceResult<String> getStripeKey() {
        AppLogger.logInfo(TAG, "getStripeKey");
        HashMap<String, String> map = new HashMap<>();
        return sendRequest(ZangiWrapper.getUrlByType(UrlType.STRIPE_KEY.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    /**
     * The amount is sent as the decimal string of the long, so 500 becomes "500".
     */
    public ServiceResult<String> makeStripePayment(String token, long amount) {
        AppLogger.logInfo(TAG, "makeStripePayment");
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("amount", String.valueOf(amount));

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.STRIPE_PAYMENT.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    /**
     * The number is sent under "user" to the DELETE_USER URL over HTTP.
     */
    public ServiceResult<String> deleteAccount(String number) {
        AppLogger.logInfo(TAG, "deleteAccount");
        Map<String, String> map = new HashMap<>();
        map.put("user", number);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.DELETE_USER.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    /**
     * The prefix argument is sent under "code" and the number argument under "description".
     */
    public ServiceResult<String> addCreditAfterInvite(String amount, String currency, String prefix, String number, boolean useRTMP) {
        AppLogger.logInfo(TAG, "addCreditAfterInvite");
        Map<String, String> map = new HashMap<>();
        map.put("amount", amount);
        map.put("currency", currency);
        map.put("code", prefix);
        map.put("description", number);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.ADD_CREDIT.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, useRTMP);
    }


    /**
     * Sends bucket, method and path and returns the URL string from the reply body.
     */
    public ServiceResult<String> getSignedUrl(String bucket, String method, String path, boolean useRTMP) {
        Map<String, String> map = new HashMap<>();
        map.put("bucket", bucket);
        map.put("method", method);
        map.put("path", path);

        return sendRequest(ZangiWrapper.getUrlByType(UrlType.GET_SIGNED_URL.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, useRTMP);
    }

    /**
     * Logs "stop" and reports false.
     */
    @Override
    public boolean isSuspended() {
        AppLogger.logInfo(TAG, "stop");
        return false;
    }

    /**
     * Reports false unconditionally.
     */
    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * Holds the reply for one request sent over useRTMP; payload stays null until ResponseCallback
     * stores a reply.
     */
    static class PendingResponse {
        public String payload = null;
    }

    /**
     * Runs on the thread that delivers the reply and wakes the thread waiting in sendRequest.
     */
    static class ResponseCallback implements RequestCallback {
        @Override
        public void onServiceResponse(String streamName, String responseString) {
            // Removing the entry means each stream name is answered at most once; replies for
            // unknown or expired names are dropped.
            final PendingResponse pendingResponse = pendingResponses.remove(streamName);
            if (pendingResponse != null) {
                // The payload is written before the monitor is entered, and the waiter must
                // reacquire that monitor after notifyAll, so the waiter sees the write once wait
                // returns.
                pendingResponse.payload = responseString;
                synchronized (pendingResponse) {
                    pendingResponse.notifyAll();
                }
            }
        }
    }
}
