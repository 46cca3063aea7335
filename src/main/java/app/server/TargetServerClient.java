/*
 * Sends form-encoded POST requests to a tracking web service and turns each reply into a status
 * code, or into a code plus a date string. Every request is built the same way: an ordered
 * argument map becomes a URL-encoded body, sent with a fixed key header and 14-second timeouts,
 * and the reply lines are joined and parsed as JSON or as a plain integer. retrieveTargets also
 * merges the reply into the static maps BaseActivity.targets and BaseActivity.targetInfo, updating
 * a target's position and adding, updating or deleting its points of interest. startPolling runs
 * that refresh every three seconds for each known target while the running flag stays true.
 */
package app.server;

import android.util.Log;

import com.privonor.lockonme.activities.BaseActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds no per-instance state: all fields and methods are static and are shared by every caller
 * and thread.
 */
public final class TargetServerClient {

    /**
     * Sent as the LOMwsKeyM header on every request; the static initializer below appends a suffix
     * once, so no request ever sees the bare starting value.
     */
    private static String wsKey = "WSK";
    /**
     * True while the polling thread's loop is active; it is set false only after that loop ends,
     * so callers can read it to tell whether a poller is still alive.
     */
    public static volatile boolean polling = false;
    /**
     * Loop condition of the polling thread; it must already be true when startPolling is called,
     * or the thread sets polling, finds running false and exits at once. Setting it false stops
     * polling after the current sleep.
     */
    public static volatile boolean running = false;

    /**
     * ===========================================================================
     * WebService  ==>  static initialisation
     * ===========================================================================
     */
    static {
        // Runs once when the class loads, before any method can send the header.
        wsKey = wsKey + "-YOUR_SERVICE_KEY";
    }

    /**
     * The service URL, read at each request from the system property "lockonme.tracking.url"
     * (default: the service's own URL). A URL that cannot be built fails that request with -49.
     */
    private static URL url() throws MalformedURLException {
        return new URL(System.getProperty("lockonme.tracking.url", "https://www.tracking-host.example/serverscript2.php"));
    }

    /**
     * ===========================================================================
     * WebService  ==>  fetchLastUploadTime
     * ===========================================================================
     */
    public static ServerResponse fetchLastUploadTime(String userID, String traCODE) {
        // Starts at -49 so any path that leaves the try without reaching the parse still reports
        // the unknown-error code.
        int code = -49;
        // Stays empty unless the whole reply parses, so callers see an empty date on every failure
        // code.
        String TuploadDate = "";


        try {

            String urlParameters;

            // LinkedHashMap keeps insertion order, so the body always lists str_operation first
            // and the other fields in the order they are put.
            Map<String, String> arguments = new LinkedHashMap<>();
            arguments.put("str_operation", "ConnTargetGetLastPosBrdTime");
            arguments.put("p_userID", userID);
            arguments.put("p_trackCODE", traCODE);
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : arguments.entrySet()) {
                if (body.length() != 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                body.append('=');
                // A null argument becomes the four-letter text null through String.valueOf, so it
                // is sent rather than rejected.
                body.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            urlParameters = body.toString();

            // URLEncoder output is plain ASCII, so the UTF-8 byte count equals the character count
            // and the Content-Length below matches what is written.
            final byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);

            // url() is rebuilt on each call; a malformed property value throws
            // MalformedURLException, which lands in the generic catch and yields -49.
            HttpURLConnection link = (HttpURLConnection) url().openConnection();
            link.setRequestMethod("POST");
            link.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            link.setRequestProperty("Content-Length", String.valueOf(postData.length));
            link.setRequestProperty("LOMwsKeyM", wsKey);
            // Connect and read limits are each 14000 ms; hitting either throws
            // SocketTimeoutException, which is mapped to -10.
            link.setConnectTimeout(14000);
            link.setReadTimeout(14000);
            link.setDoInput(true);
            link.setDoOutput(true);

            // Obtaining the output stream opens the connection; the body must be fully written and
            // the stream closed before the reply is read.
            DataOutputStream wr = new DataOutputStream(link.getOutputStream());
            wr.write(postData);

            wr.flush();
            wr.close();

            // An HTTP error status makes getInputStream throw an IOException, so such replies end
            // as -49 rather than being parsed.
            InputStream is = link.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String response;
            StringBuilder builder = new StringBuilder();
            // readLine drops line breaks, so a reply spread over several lines is concatenated
            // into one string before parsing.
            while ((response = br.readLine()) != null) {
                builder.append(response);
            }

            is.close();
            isr.close();
            br.close();

            // The reply must be a single JSON object; anything else throws and the method returns
            // -49.
            JSONObject myResponse = new JSONObject(builder.toString());

            // statusCode is read first, but if TuploadDate is then missing the exception
            // overwrites code with -49, so a partial reply never returns the server's status.
            code = myResponse.getInt("statusCode");
            TuploadDate = myResponse.getString("TuploadDate");


        } catch (SocketTimeoutException e) {
            // Only timeouts get their own code; every other failure, including parse errors,
            // shares -49.
            code = -10;  //timeout
        } catch (Exception e) {
            code = -49;  //unknown exception
        }

        // Bundles the status and date; on failure the date is the empty string set at the start.
        return new ServerResponse(code, TuploadDate);
    }

    /**
     * ===========================================================================
     * WebService  ==>  connectTarget
     * ===========================================================================
     */
    public static ServerResponse connectTarget(String userID, String userPWD, String traCODE) {
        // Same request pattern as fetchLastUploadTime, but also sends the password and reads
        // TcreationDate from the reply.
        int code = -49;
        String TcreationDate = "";


        try {
            String urlParameters;

            Map<String, String> arguments = new LinkedHashMap<>();
            arguments.put("str_operation", "AUTHtargetConnect");
            arguments.put("p_userID", userID);
            arguments.put("p_userPWD", userPWD);
            arguments.put("p_trackCODE", traCODE);
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : arguments.entrySet()) {
                if (body.length() != 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                body.append('=');
                body.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            urlParameters = body.toString();

            final byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);

            HttpURLConnection link = (HttpURLConnection) url().openConnection();
            link.setRequestMethod("POST");
            link.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            link.setRequestProperty("Content-Length", String.valueOf(postData.length));
            link.setRequestProperty("LOMwsKeyM", wsKey);
            link.setConnectTimeout(14000);
            link.setReadTimeout(14000);
            link.setDoInput(true);
            link.setDoOutput(true);
            // Only this request disables the connection cache; the other methods leave the
            // default.
            link.setUseCaches(false);

            DataOutputStream wr = new DataOutputStream(link.getOutputStream());

                // write the data
            wr.write(postData);

            wr.flush();
            wr.close();

            InputStream is = link.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String response;
            StringBuilder builder = new StringBuilder();
            while ((response = br.readLine()) != null) {
                builder.append(response);
            }

            is.close();
            isr.close();
            br.close();

            JSONObject myResponse = new JSONObject(builder.toString());

            code = myResponse.getInt("statusCode");
            // As above, a reply without TcreationDate turns an already-read statusCode into -49.
            TcreationDate = myResponse.getString("TcreationDate");

        } catch (SocketTimeoutException e) {
            code = -10;  //timeout
        } catch (Exception e) {
            code = -49;  //unknown exception
        }

        return new ServerResponse(code, TcreationDate);
    }

    /**
     * ===========================================================================
     * WebService  ==>  clearLocation
     * ===========================================================================
     */
    public static int clearLocation(String userID, String userPWD, String traCODE) {

        // Sends the clearLocationBRD operation; unlike the JSON methods the reply is expected to
        // be a bare integer.
        String urlParameters;
        int code = -49;

        try {
            Map<String, String> arguments = new LinkedHashMap<>();
            arguments.put("str_operation", "clearLocationBRD");
            arguments.put("p_userID", userID);
            arguments.put("p_userPWD", userPWD);
            arguments.put("p_trackCODE", traCODE);
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : arguments.entrySet()) {
                if (body.length() != 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                body.append('=');
                body.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            urlParameters = body.toString();

            final byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);

            HttpURLConnection link = (HttpURLConnection) url().openConnection();
            link.setRequestMethod("POST");
            link.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            link.setRequestProperty("Content-Length", String.valueOf(postData.length));
            link.setRequestProperty("LOMwsKeyM", wsKey);
            link.setConnectTimeout(14000);
            link.setReadTimeout(14000);
            link.setDoInput(true);
            link.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(link.getOutputStream());

                // write the data
            wr.write(postData);

            wr.flush();
            wr.close();

            InputStream is = link.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String response;
            StringBuilder builder = new StringBuilder();
            while ((response = br.readLine()) != null) {
                builder.append(response);
            }

            is.close();
            isr.close();
            br.close();

            // Trimming removes surrounding whitespace, so a reply such as " 1 " parses to 1; any
            // non-numeric text throws NumberFormatException and gives -49.
            code = Integer.parseInt(builder.toString().trim());

        } catch (SocketTimeoutException e) {
            code = -10;  //timeout
        } catch (Exception e) {
            code = -49;  //unknown exception
        }

        return code;
    }

    /**
     * ===========================================================================
     * WebService  ==>  retrieve targets from server
     * ===========================================================================
     */
    private static void retrieveTargets(String userID, String traCODE) {

        // Scans the shared targets map for the one entry whose key is userID/traCODE; other
        // entries are skipped and the loop breaks after the match, so at most one request is sent.
        for (Map.Entry<String, String[]> targetEntry : BaseActivity.targets.entrySet()) {
            // A target that is not in targets causes no request and no change to targetInfo.
            if (targetEntry.getKey().equals(userID + "/" + traCODE)) {
                try {

                    String urlParameters;

                    Map<String, String> arguments = new LinkedHashMap<>();
                    arguments.put("str_operation", "RETRIEVEtarget");
                    // The key is split at its first slash: for u7/TC9, p_tID is u7 and p_tTC is
                    // TC9. A userID containing a slash would therefore be cut at that slash.
                    arguments.put("p_tID", targetEntry.getKey().substring(0, targetEntry.getKey().indexOf("/")));
                    arguments.put("p_tTC", targetEntry.getKey().substring(targetEntry.getKey().indexOf("/") + 1));
                    StringBuilder body = new StringBuilder();
                    for (Map.Entry<String, String> entry : arguments.entrySet()) {
                        if (body.length() != 0) body.append('&');
                        body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                        body.append('=');
                        body.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                    }
                    urlParameters = body.toString();

                    final byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);

                    HttpURLConnection link = (HttpURLConnection) url().openConnection();
                    link.setRequestMethod("POST");
                    link.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    link.setRequestProperty("Content-Length", String.valueOf(postData.length));
                    link.setRequestProperty("LOMwsKeyM", wsKey);
                    link.setConnectTimeout(14000);
                    link.setReadTimeout(14000);
                    link.setDoInput(true);
                    link.setDoOutput(true);

                    DataOutputStream wr = new DataOutputStream(link.getOutputStream());

                        // write the data
                    wr.write(postData);

                    wr.flush();
                    wr.close();

                    InputStream is = link.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(isr);

                    String response;
                    StringBuilder builder = new StringBuilder();
                    while ((response = br.readLine()) != null) {
                        builder.append(response);
                    }

                    is.close();
                    isr.close();
                    br.close();

                    // The reply is expected to hold an object under the name 0 with the target's
                    // position, further named objects with POI fields, and a top-level serverTIME
                    // string.
                    JSONObject myResponse = new JSONObject(builder.toString());

                    String XCOORD;
                    String YCOORD;
                    String direction;
                    String uploadDATE;
                    String[] targetInfoArray;

                    // The position is only taken for entries whose kind field is 1, and only when
                    // the server's XCOORD is not the text null; otherwise targetInfo keeps its old
                    // position for this key.
                    if (targetEntry.getValue()[0].equals("1") && !myResponse.getJSONObject("0").getString("XCOORD").equals("null")) {


                        //=======================================================================================
                        // ---> put location info in targetInfo
                        //===============================================================++++++===========
                        XCOORD = myResponse.getJSONObject("0").getString("XCOORD");
                        YCOORD = myResponse.getJSONObject("0").getString("YCOORD");
                        if (!myResponse.getJSONObject("0").getString("direction").isEmpty()) {
                            direction = myResponse.getJSONObject("0").getString("direction");
                        } else {
                            // An empty direction is stored as 0 so the stored value is never
                            // blank.
                            direction = "0";
                        }
                        uploadDATE = myResponse.getJSONObject("0").getString("uploadTIME");

                        // Both the upload time and serverTIME are parsed with this pattern in the
                        // device's default time zone; a value that does not match throws
                        // ParseException and aborts the rest of the refresh.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
                        Date targetDATE = dateFormat.parse(uploadDATE);

                        String serverTIME = myResponse.getString("serverTIME");

                        Date currentDATE = dateFormat.parse(serverTIME);

                        // Shifts the upload time by the device-minus-server clock difference.
                        // Example: server 12:00:00, device 12:00:05 gives millis 5000, so an
                        // upload at 11:59:50 is stored as 11:59:55 in device time.
                        long millis = System.currentTimeMillis() - currentDATE.getTime();
                        Date finalDate = new Date(targetDATE.getTime() + millis);

                        // The adjusted time is written back in the same pattern, so later parsing
                        // with that pattern still works.
                        uploadDATE = new SimpleDateFormat("yyyy-M-dd HH:mm:ss").format(finalDate);

                            // if targetInfo already contains target
                        if (BaseActivity.targetInfo.containsKey(targetEntry.getKey())) {

                            //update-----------------------------------------------------------------------------------------------------------
                            BaseActivity.targetInfo.get(targetEntry.getKey())[0] = XCOORD;        //XCOORD
                            // For an existing entry only position, upload time and direction are
                            // replaced; the other slots, such as kind and visibility, keep their
                            // current values.
                            BaseActivity.targetInfo.get(targetEntry.getKey())[1] = YCOORD;        //YCOORD
                            BaseActivity.targetInfo.get(targetEntry.getKey())[6] = uploadDATE;    //uploadTIME
                            BaseActivity.targetInfo.get(targetEntry.getKey())[11] = direction;    //direction

                                // create a new entry
                        } else {

                            //create --------------------------------------------------------------------------------------------------------------------------------------
                            targetInfoArray = new String[]{XCOORD, YCOORD, "", "", "", "", uploadDATE, "moving", "", "", "visible", direction, "", "", "", "", "0"};
                            // A new target entry has 17 slots: 0-1 coordinates, 6 upload time, 7
                            // kind set to moving, 10 visible, 11 direction, 16 set to 0, the rest
                            // empty.
                            BaseActivity.targetInfo.put(targetEntry.getKey(), targetInfoArray);

                        }

                    }


                    //=======================================================================================
                    // ---> put POI info in targetInfo
                    //=======================================================================================
                    for (int d = 0; d < myResponse.names().length() - 1; d++) {

                        // Walks the names returned by names() but stops one short of its length,
                        // so the last name in that array is never read. Each visited name must map
                        // to an object with a POItitle string, or getJSONObject throws and the
                        // remaining steps are skipped.
                        String POItitle = myResponse.getJSONObject(myResponse.names().getString(d)).getString("POItitle");

                        // A title of the literal text null marks a slot with no POI, for example
                        // the object that carries the target's own position.
                        if (!POItitle.equals("null")) {

                            String POItargeterNumber = targetEntry.getKey(); // = userID/TC ==> targets key

                            // POI keys extend the target key with the title, e.g. u7/TC9/Home, so
                            // two POIs of the same target with the same title share one entry.
                            String POIKey = POItargeterNumber + "/" + POItitle;

                            String XPOI = myResponse.getJSONObject(myResponse.names().getString(d)).getString("XpoiCOORD");
                            String YPOI = myResponse.getJSONObject(myResponse.names().getString(d)).getString("YpoiCOORD");
                            String iconPOI = myResponse.getJSONObject(myResponse.names().getString(d)).getString("POIicon");
                            String notePOI = myResponse.getJSONObject(myResponse.names().getString(d)).getString("POInote");
                            String imageURLPOI = myResponse.getJSONObject(myResponse.names().getString(d)).getString("POIimgURL");
                            String urlPOI = myResponse.getJSONObject(myResponse.names().getString(d)).getString("POIurl");

                            // if POI already exist in user's targetInfo
                            if (BaseActivity.targetInfo.containsKey(POIKey)) {


                                // if POI coordinates changed -> update POI info
                                if (!BaseActivity.targetInfo.get(POIKey)[0].equals(XPOI) || !BaseActivity.targetInfo.get(POIKey)[1].equals(YPOI)) {
                                    //update POI-------------------------------------------------------------------------------
                                    BaseActivity.targetInfo.get(POIKey)[0] = XPOI;         //XPOI
                                    // An existing POI is rewritten only when X or Y differs; a
                                    // change of icon, note or URLs alone, with the same
                                    // coordinates, is not applied.
                                    BaseActivity.targetInfo.get(POIKey)[1] = YPOI;         //YPOI
                                    BaseActivity.targetInfo.get(POIKey)[12] = iconPOI;     //POIicon
                                    BaseActivity.targetInfo.get(POIKey)[13] = notePOI;     //POInote
                                    BaseActivity.targetInfo.get(POIKey)[14] = imageURLPOI; //POIimgURL
                                    BaseActivity.targetInfo.get(POIKey)[15] = urlPOI;      //POIurl

                                }
                                // create a new POI entry
                            } else if (BaseActivity.targets.containsKey(targetEntry.getKey())) {

                                // The entry is only created if the target is still in targets,
                                // which another thread may have changed since the outer loop
                                // started.
                                String POIkind;
                                // Kind 1 gives targetPOI and kind 2 gives userPOI; any other kind
                                // stores an empty kind, which the deletion pass below does not
                                // recognise as a POI.
                                if (targetEntry.getValue()[0].equals("1")) POIkind = "targetPOI";
                                else if (targetEntry.getValue()[0].equals("2")) POIkind = "userPOI";
                                else POIkind = "";

                                //create POI--------------------------------------------------------------------------
                                targetInfoArray = new String[]{XPOI, YPOI, "", "", "", "", "", POIkind, targetEntry.getKey(), POItitle, "visible", "0", iconPOI, notePOI, imageURLPOI, urlPOI, "0"};
                                // Slot 7 holds the POI kind and slot 8 the owning target key; the
                                // deletion pass relies on both to find this target's POIs.
                                BaseActivity.targetInfo.put(POIKey, targetInfoArray);

                            }

                        }



                    }

                    //======================================================================================================
                    // Delete POI when not existing anymore on server
                    //======================================================================================================
                    for (Iterator<Map.Entry<String, String[]>> it = BaseActivity.targetInfo.entrySet().iterator(); it.hasNext(); ) {
                        // Iterates the shared targetInfo map with an explicit iterator so that
                        // stale POIs can be dropped with it.remove() during the walk.
                        Map.Entry<String, String[]> targetEntry2 = it.next();
                        // Only entries whose kind is targetPOI or userPOI are candidates; target
                        // position entries are never removed here.
                        if (targetEntry2.getValue()[7].equals("targetPOI") || targetEntry2.getValue()[7].equals("userPOI")) {
                                // Restricts deletion to POIs owned by the target just fetched, so
                                // POIs of other targets survive this pass.
                                if (targetEntry2.getValue()[8].equals(targetEntry.getKey())) {

                                    Boolean exist = false;

                                    // Uses the same stop-one-short bound as the update loop, so a
                                    // POI whose title appears only under the last name is treated
                                    // as gone.
                                    for (int e = 0; e < myResponse.names().length() - 1; e++) {
                                        String POItitle2 = myResponse.getJSONObject(myResponse.names().getString(e)).getString("POItitle");
                                        if (!POItitle2.equals("null")) {
                                            String POIKey2 = targetEntry.getKey() + "/" + POItitle2;
                                            if (targetEntry2.getKey().equals(POIKey2)) exist = true;
                                        }
                                    }
                                    if (exist == false) {
                                        // Removing through the iterator keeps the walk valid;
                                        // calling targetInfo.remove here would make the next
                                        // it.next() throw ConcurrentModificationException.
                                        it.remove();
                                    }

                                }

                        }
                    }




                } catch (Exception e) {
                    // Every failure, including network errors, JSON errors and date parsing, is
                    // only logged; whatever was written to targetInfo before the failure stays.
                    Log.i("stuff", "retrieveTargetsFromServer --> Erreur " + e);
                }
                // Reached after the matching entry whether or not its refresh succeeded, ending
                // the scan.
                break;
            }
        }
    }

    public static void retrieveTargetsAsync(final String userID, final String traCODE) {
        // Starts one new thread per call with no limit, so overlapping calls for the same target
        // can update targetInfo at the same time.
        new Thread(() -> retrieveTargets(userID, traCODE)).start();
    }

    /**
     * ===========================================================================
     * WebService  ==>  removePOI
     * ===========================================================================
     */
    public static int removePoi(String userID, String userPWD, String traCODE, String POItitle) {

        // Sends removePOI with the credentials and title; the reply is parsed as a bare integer
        // like clearLocation.
        String urlParameters;
        int code = -49;

        try {
            Map<String, String> arguments = new LinkedHashMap<>();
            arguments.put("str_operation", "removePOI");
            arguments.put("p_userID", userID);
            arguments.put("p_userPWD", userPWD);
            arguments.put("p_trackCODE", traCODE);
            // The title is sent as given; retrieveTargets later uses the same text as the last
            // part of the POI key.
            arguments.put("p_POItitle", POItitle);
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : arguments.entrySet()) {
                if (body.length() != 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                body.append('=');
                body.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            urlParameters = body.toString();

            final byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);

            HttpURLConnection link = (HttpURLConnection) url().openConnection();
            link.setRequestMethod("POST");
            link.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            link.setRequestProperty("Content-Length", String.valueOf(postData.length));
            link.setRequestProperty("LOMwsKeyM", wsKey);
            link.setConnectTimeout(14000);
            link.setReadTimeout(14000);
            link.setDoInput(true);
            link.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(link.getOutputStream());

                // write the data
            wr.write(postData);

            wr.flush();
            wr.close();

            InputStream is = link.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String response;
            StringBuilder builder = new StringBuilder();
            while ((response = br.readLine()) != null) {
                builder.append(response);
            }

            is.close();
            isr.close();
            br.close();

            // Same plain-integer parsing as clearLocation: trimmed text, any non-number gives -49.
            code = Integer.parseInt(builder.toString().trim());

        } catch (SocketTimeoutException e) {
            code = -10;  //timeout
        } catch (Exception e) {
            code = -49;  //unknown exception
        }

        return code;
    }

    /**
     * ===========================================================================
     * WebService  ==>  removeTarget
     * ===========================================================================
     */
    public static int removeTarget(String userID, String userPWD, String traCODE) {

        // Sends removeTarget; this only contacts the server and does not touch targets or
        // targetInfo.
        String urlParameters;
        int code = -49;

        try {
            Map<String, String> arguments = new LinkedHashMap<>();
            arguments.put("str_operation", "removeTarget");
            arguments.put("p_userID", userID);
            arguments.put("p_userPWD", userPWD);
            arguments.put("p_trackCODE", traCODE);
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : arguments.entrySet()) {
                if (body.length() != 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                body.append('=');
                body.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            urlParameters = body.toString();

            final byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);

            HttpURLConnection link = (HttpURLConnection) url().openConnection();
            link.setRequestMethod("POST");
            link.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            link.setRequestProperty("Content-Length", String.valueOf(postData.length));
            link.setRequestProperty("LOMwsKeyM", wsKey);
            link.setConnectTimeout(14000);
            link.setReadTimeout(14000);
            link.setDoInput(true);
            link.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(link.getOutputStream());

                // write the data
            wr.write(postData);

            wr.flush();
            wr.close();

            InputStream is = link.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String response;
            StringBuilder builder = new StringBuilder();
            while ((response = br.readLine()) != null) {
                builder.append(response);
            }

            is.close();
            isr.close();
            br.close();

            // Same plain-integer parsing as clearLocation: trimmed text, any non-number gives -49.
            code = Integer.parseInt(builder.toString().trim());

        } catch (SocketTimeoutException e) {
            code = -10;  //timeout
        } catch (Exception e) {
            code = -49;  //unknown exception
        }

        return code;
    }

    /**
     * ===========================================================================
     * Method  ==>  startPolling  (asynchronous)
     * ===========================================================================
     */
    public static void startPolling() {

        // The poller is an anonymous Runnable on its own thread, so startPolling returns at once;
        // nothing stops a second call from starting a second poller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Set inside the thread, so polling can still be false for a moment after
                // startPolling returns.
                polling = true;
                // Each pass starts one refresh thread per target and does not wait for them, so
                // with a 14-second timeout several passes' requests for the same target can run at
                // once.
                while (running) {
                    try {
                        // If another thread changes targets during this walk, the
                        // ConcurrentModificationException ends the pass early; remaining targets
                        // wait for the next pass.
                        for (Map.Entry<String, String[]> targetEntry : BaseActivity.targets.entrySet()) {

                            // The key is split at its first slash back into userID and traCODE,
                            // which retrieveTargets joins again to find the same entry.
                            TargetServerClient.retrieveTargetsAsync(targetEntry.getKey().substring(0, targetEntry.getKey().indexOf("/")),
                                    targetEntry.getKey().substring(targetEntry.getKey().indexOf("/") + 1));
                        }
                    } catch (ConcurrentModificationException ignored) {
                    }

                    try {
                        // Three seconds between passes; an interrupt only prints its stack trace
                        // and the loop continues while running is true.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Cleared only after the loop, so polling stays true until the last sleep has
                // finished.
                polling = false;
                // Inside the anonymous class, this is the Runnable itself, not the Thread running
                // it.
                releasePollingThread(this);
            }
        }).start();
    }

    /**
     * Static synchronized, so a call holds the class lock for its duration; the body does nothing.
     */
    private static synchronized void releasePollingThread(Runnable runnable) {

    }

    /**
     * ===========================================================================
     * WebService  ==>  authenticateTarget
     * ===========================================================================
     */
    public static ServerResponse authenticateTarget(String userID, String traCODE) {
        // Sends AUTHtarget with only userID and track code, no password, and reads statusCode and
        // TcreationDate like connectTarget.
        int code = -49;
        String TcreationDate = "";

        try {
            String urlParameters;

            Map<String, String> arguments = new LinkedHashMap<>();
            arguments.put("str_operation", "AUTHtarget");
            arguments.put("p_userID", userID);
            arguments.put("p_trackCODE", traCODE);
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : arguments.entrySet()) {
                if (body.length() != 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                body.append('=');
                body.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            urlParameters = body.toString();

            final byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);

            HttpURLConnection link = (HttpURLConnection) url().openConnection();
            link.setRequestMethod("POST");
            link.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            link.setRequestProperty("Content-Length", String.valueOf(postData.length));
            link.setRequestProperty("LOMwsKeyM", wsKey);
            link.setConnectTimeout(14000);
            link.setReadTimeout(14000);
            link.setDoInput(true);
            link.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(link.getOutputStream());

                // write the data
            wr.write(postData);

            wr.flush();
            wr.close();

            InputStream is = link.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String response;
            StringBuilder builder = new StringBuilder();
            while ((response = br.readLine()) != null) {
                builder.append(response);

            }

            is.close();
            isr.close();
            br.close();

            JSONObject myResponse = new JSONObject(builder.toString());

            code = myResponse.getInt("statusCode");
            // A missing TcreationDate replaces an already-read statusCode with -49, as in the
            // other JSON methods.
            TcreationDate = myResponse.getString("TcreationDate");

        } catch (SocketTimeoutException e) {
            code = -10;  //timeout
        } catch (Exception e) {
            code = -49;  //unknown exception
        }

        return new ServerResponse(code, TcreationDate);
    }

    /**
     * ===========================================================================
     * WebService  ==>  verifyCredentials
     * ===========================================================================
     */
    public static int verifyCredentials(String userID, String userPWD, String traCODE) {

        // Sends the four-field credential request and returns the server's integer reply.
        String urlParameters;
        int code = -49;

        try {
            Map<String, String> arguments = new LinkedHashMap<>();
            // The operation name here is the literal string 2, unlike the word names the other
            // methods send.
            arguments.put("str_operation", "2");
            arguments.put("p_userID", userID);
            arguments.put("p_userPWD", userPWD);
            arguments.put("p_trackCODE", traCODE);
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : arguments.entrySet()) {
                if (body.length() != 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                body.append('=');
                body.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            urlParameters = body.toString();

            final byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);

            HttpURLConnection link = (HttpURLConnection) url().openConnection();
            link.setRequestMethod("POST");
            link.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            link.setRequestProperty("Content-Length", String.valueOf(postData.length));
            link.setRequestProperty("LOMwsKeyM", wsKey);
            link.setConnectTimeout(14000);
            link.setReadTimeout(14000);
            link.setDoInput(true);
            link.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(link.getOutputStream());

                // write the data
            wr.write(postData);

            wr.flush();
            wr.close();

            InputStream is = link.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String response;
            StringBuilder builder = new StringBuilder();
            while ((response = br.readLine()) != null) {
                builder.append(response);
            }

            is.close();
            isr.close();
            br.close();

            // Same plain-integer parsing as clearLocation: trimmed text, any non-number gives -49.
            code = Integer.parseInt(builder.toString().trim());

        } catch (SocketTimeoutException e) {
            code = -10;  //timeout
        } catch (Exception e) {
            code = -49;  //unknown exception
        }

        return code;
    }


    /**
     * ===========================================================================
     * WebService  ==>  uploadPOI
     * ===========================================================================
     */
    public static int uploadPoi(String userID, String userPWD, String traCODE, String POItitle,
                                String POInote, String POIurl, String POIimgURL, String POIicon, String POIlat, String POIlon) {

        // Sends a full POI record with the credentials; the parameter order of the method differs
        // from the field order in the body.
        String urlParameters;
        int code = -49;

        try {
            Map<String, String> arguments = new LinkedHashMap<>();
            arguments.put("str_operation", "uploadPOI");
            arguments.put("p_userID", userID);
            arguments.put("p_userPWD", userPWD);
            arguments.put("p_trackCODE", traCODE);
            arguments.put("p_POItitle", POItitle);
            // Latitude and longitude are placed right after the title, before icon, note and URLs;
            // the server sees this order regardless of the argument order.
            arguments.put("p_POIlat", POIlat);
            arguments.put("p_POIlon", POIlon);
            arguments.put("p_POIicon", POIicon);
            arguments.put("p_POInote", POInote);
            arguments.put("p_POIurl", POIurl);
            arguments.put("p_POIimgURL", POIimgURL);
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : arguments.entrySet()) {
                if (body.length() != 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                body.append('=');
                body.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            urlParameters = body.toString();

            final byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);

            HttpURLConnection link = (HttpURLConnection) url().openConnection();
            link.setRequestMethod("POST");
            link.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            link.setRequestProperty("Content-Length", String.valueOf(postData.length));
            link.setRequestProperty("LOMwsKeyM", wsKey);
            link.setConnectTimeout(14000);
            link.setReadTimeout(14000);
            link.setDoInput(true);
            link.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(link.getOutputStream());

                // write the data
            wr.write(postData);

            wr.flush();
            wr.close();

            InputStream is = link.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String response;
            StringBuilder builder = new StringBuilder();
            while ((response = br.readLine()) != null) {
                builder.append(response);
            }

            is.close();
            isr.close();
            br.close();

            // Same plain-integer parsing as clearLocation: trimmed text, any non-number gives -49.
            code = Integer.parseInt(builder.toString().trim());

        } catch (SocketTimeoutException e) {
            code = -10;  //timeout
            // Logs -10 under the stuff tag before returning it.
            Log.i("stuff", "TESTcode: " + code);
        } catch (Exception e) {
            // code is only assigned by the final parse, so when this branch runs it still holds
            // -49; the log line shows that value with the exception.
            Log.i("stuff", "TESTcode: " + code + " UploadPOIexception: " + e);
            code = -49;  //unknown exception
        }

        return code;
    }
}
