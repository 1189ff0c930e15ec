/*
 * Keeps a log of usage events, one JSON line per event with a sequence number, status and
 * timestamp, and reports that log to the licence server. A single shared instance is built from
 * the ColdFusion home. Building it seeds an in-memory log from chunks stored in the usage jar,
 * then reads the first and last sequence numbers back from it. configure starts a daemon task.
 * Each period, that task appends an event with recordEvent and then calls syncUsage, which posts a
 * usage ping and uploads the log in batches of up to ten before rewriting it. Posts that fail can
 * store a grace deadline beside the jar, and posts that succeed clear it.
 */
package coldfusion.license.UsageAnalytics.utils;

import coldfusion.license.pojo.UsageDataModel;
import coldfusion.license.LicenseManager;
import coldfusion.license.UsageAnalytics.UsageCacheTimer;
import coldfusion.log.CFLogs;
import coldfusion.serverless.InMemoryFile;
import coldfusion.serverless.InMemoryOutputStream;
import coldfusion.serverless.ServerlessUtil;
import coldfusion.util.RB;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UsageLogger {

    /**
     * initialSeqNo is the number on the first log line, and localSeqNo is the number on the last
     * line, which recordEvent increments. serverSeqNo is the last sequence a usage reply carried
     * and stays 0 until one does.
     */
    private long initialSeqNo = 0, localSeqNo = 0, serverSeqNo = 0;

    private Path localLogPath = null;
    private static UsageLogger instance = null;
    private InMemoryFile logFile = null;
    private File jarFile = null;
    /**
     * Becomes true when the jar file existed during seeding, or after a recount upload returns
     * true. While it is false, syncUsage renumbers every entry.
     */
    private Boolean initialized = false;
    // identifiers for the posting service
    private String identifier = null, secondaryIdentifier = null;
    private String jarPath = null;
    private Boolean gracePeriodEnabled = false;
    private long graceMinutes = 21600L; // 15 days
    // the event recorded for each period in which the server ran
    public static final String USAGE_EVENT = "running";
    private ScheduledExecutorService executor = null;

    /**
     * The grace length is replaced from the minutes property only when the override property
     * matches the expected token. Seeding must run before loadSequenceNumbers, because that method
     * reads the in-memory file that seeding creates.
     */
    private UsageLogger(String coldFusionHome, Boolean allowGrace){
        String token = System.getProperty("coldfusion.graceTime.overrideToken");
        if(token != null){
            if(token.trim().equals("GRACE_OVERRIDE_TOKEN")){
                // Integer.valueOf throws when the minutes property is absent or not an integer, so
                // no instance is created in that case.
                graceMinutes = Integer.valueOf(System.getProperty("coldfusion.license.graceTimeInMinutes"));
            }
        }
        // seed log file from the jar's embedded file
        localLogPath = Paths.get(coldFusionHome +
                File.separator + "logs" + File.separator + "licUsage.log");
        this.jarPath = coldFusionHome + File.separator + "lib" + File.separator + "cfusion-ua.jar";
        this.gracePeriodEnabled = allowGrace;
        seedLogFromJar();
        // Load sequence numbers
        loadSequenceNumbers();
    }

    /**
     * Creates the instance lazily on the first call with a non-null home. Later calls ignore
     * cfHome and only update the grace flag, and only when allowGrace is non-null.
     */
    public static UsageLogger getInstance(String cfHome, Boolean allowGrace){
        if(instance == null && cfHome != null)
            instance = new UsageLogger(cfHome, allowGrace);
        if(allowGrace != null && instance != null)
            instance.setGracePeriodEnabled(allowGrace);
        return instance;
    }

    /**
     * Returns null until the two-argument getInstance has built the instance.
     */
    public static UsageLogger getInstance(){
        return instance;
    }

    public static boolean isInitialized(){
        return instance != null;
    }

    /**
     * Starts the periodic usage report that an online licence's usage settings ask for: every
     * logFrequencyInHrs hours an event is recorded and the log is synced; a cloud online licence
     * keeps a grace period while the licence server cannot be reached.
     */
    public static synchronized void configure(Boolean requireUsage, Integer logFrequencyInHrs, String cfRoot, Boolean isCloudOnline){
        // When usage reporting is not required, nothing is created or scheduled, and any task
        // already running is left as it is.
        if(requireUsage == null || !requireUsage.booleanValue())
            return;
        final UsageLogger logger = getInstance(cfRoot, isCloudOnline == null ? Boolean.FALSE : isCloudOnline);
        if(logger == null)
            return;
        // without a frequency: daily, as CFService schedules its usage task
        long hours = (logFrequencyInHrs == null || logFrequencyInHrs.intValue() <= 0) ? 24 : logFrequencyInHrs.intValue();
        // Cancels the task of an earlier configure call, so reconfiguring never leaves two
        // schedules running.
        logger.shutdown();
        logger.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "UsageLogger");
            // A daemon thread, so the schedule alone never keeps the JVM running.
            t.setDaemon(true);
            return t;
        });
        // The first run starts at once. With a frequency of 6, runs happen at hours 0, 6, 12 and
        // so on. An exception escaping one run suppresses every later run, as with any fixed-rate
        // task.
        logger.executor.scheduleAtFixedRate(() -> {
            logger.recordEvent(USAGE_EVENT);
            logger.syncUsage();
        }, 0, hours, TimeUnit.HOURS);
    }

    public synchronized void shutdown(){
        if(executor != null){
            // shutdownNow interrupts a run in progress instead of waiting for it to finish.
            executor.shutdownNow();
            executor = null;
        }
    }

    public Boolean getGracePeriodEnabled() {
        return gracePeriodEnabled;
    }

    public void setGracePeriodEnabled(Boolean gracePeriodEnabled) {
        this.gracePeriodEnabled = gracePeriodEnabled;
    }

    /**
     * Runs only while logFile is null. The jar's chunks are read even when the jar file is
     * missing. Any exception is swallowed, which can leave the in-memory file empty or unset.
     */
    private void seedLogFromJar(){
        jarFile = new File(jarPath);
        JarResourceReader reader = new JarResourceReader();
        String[] linesArr = reader.readChunks("", jarPath);
        if(logFile == null){
            try {
                logFile = new InMemoryFile(localLogPath.toString(), jarFile);
                if(jarFile.exists()){
                    initialized = true;
                    StringBuilder sb = new StringBuilder();
                    for (String l : linesArr) {
                        // Drops the first and last character of each chunk line and undoes Java
                        // escapes before concatenating. A line shorter than two characters throws,
                        // and the catch below swallows that exception.
                        sb.append(StringEscapeUtils.unescapeJava(l.substring(1, l.length()-1)));
                    }
                    ByteArrayInputStream bais = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
                    // available() on a ByteArrayInputStream equals the remaining byte count, so
                    // this single read copies every byte.
                    byte[] array = new byte[bais.available()];
                    bais.read(array);
                    InMemoryOutputStream imos = new InMemoryOutputStream(logFile);
                    imos.write(array);
                    imos.close();
                }
                else {
                    initialized = false;
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * The first line sets initialSeqNo and the last line sets localSeqNo, so a one-line log sets
     * both from the same entry. An empty log changes neither. Any read or parse failure resets
     * both to 0.
     */
    private void loadSequenceNumbers(){
        try {
            String log = new String(logFile.read(), StandardCharsets.UTF_8);
            Scanner scanner = new Scanner(log);
            String lastItem = null;
            // deserialize each line and save seq num
            ObjectMapper mapper = new ObjectMapper();
            if(scanner.hasNextLine()){
                lastItem = scanner.nextLine();
                JsonNode uObj = mapper.readTree(lastItem);
                if(uObj.hasNonNull("no")) {
                    initialSeqNo = uObj.get("no").longValue();
                    if(initialSeqNo < 0)
                        initialSeqNo = 0;
                }
            }
            // Intermediate lines are skipped without parsing; only the final one matters.
            while (scanner.hasNextLine()){
                lastItem = scanner.nextLine();
            }

            if(lastItem != null){
                JsonNode latest = mapper.readTree(lastItem);
                if(latest.hasNonNull("no"))
                    localSeqNo = latest.get("no").longValue();
            }
            scanner.close();
        } catch (Exception e) {
            initialSeqNo = localSeqNo = 0;
        }
        if(initialSeqNo < 0)
            initialSeqNo = 0;
        if(localSeqNo < 0)
            localSeqNo = 0;
    }

    /**
     * Returns false only when the post yields null, meaning the server could not be reached. Any
     * exception still returns true, so syncUsage goes on to upload. A reply carrying data.seq
     * updates serverSeqNo, which then decides whether syncUsage renumbers the log.
     */
    private Boolean reportUsage(){
        // fetch the identifiers once, later calls reuse them
        if(identifier == null || secondaryIdentifier == null){
            LicenseManager lm = new LicenseManager();
            identifier = lm.getIdentifier();
            secondaryIdentifier = lm.getSecondaryIdentifier();
        }
        // send usage

        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> payload = new HashMap<>();
        try {
            payload.put("identifier", identifier);
            payload.put("identifier_2", secondaryIdentifier);
            payload.put("requestId", UUID.randomUUID().toString().toUpperCase());
            LicenseHttpClient connector = new LicenseHttpClient();
            String result = connector.post("v2/usage", payload);
            String jarFolder = Paths.get(jarPath).getParent().toString();
            // With the default 21600 minutes, a failure at epoch millisecond T stores a deadline
            // of T + 1,296,000,000.
            if (result == null) {
                // server unreachable: store the end of the grace period
                if (gracePeriodEnabled)
                    UsageCacheTimer.storeGraceDeadline(jarFolder, Instant.now().toEpochMilli()
                            + TimeUnit.MINUTES.toMillis(graceMinutes));
                return false;
            }
            // A successful reply clears a stored or active grace deadline, but only when grace is
            // enabled.
            if(gracePeriodEnabled){
                if(UsageCacheTimer.isGraceActive() || UsageCacheTimer.hasGraceDeadline(jarFolder))
                    UsageCacheTimer.clearGraceDeadline(jarFolder);
            }
            try{
                JsonNode uObj = mapper.readTree(result);
                if(uObj.hasNonNull("data")){
                    if(uObj.get("data").hasNonNull("seq")){
                        serverSeqNo = uObj.get("data").get("seq").asLong();
                    }
                    CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseManager.class,
                            "LicenseDataLog.message.usage.serverSeqNo",
                            Long.valueOf(uObj.get("data").get("seq").asLong())));
                }
            }
            catch (IOException ex){}
        }
        catch (Exception ie){
            return true; // do not consider event as failed
        }
        return true;
    }

    /**
     * Increments before appending, so when localSeqNo is 5 the new line gets 6. The counter
     * advances even if the append fails.
     */
    public void recordEvent(String message){
        // append item to log as a line and increase sequence number
        ++localSeqNo;
        appendEntry(message, localSeqNo);
    }

    // reports usage and uploads the log
    public boolean syncUsage(){

        // Runs a full recount when the server is ahead, for example server 12 against local 8, or
        // when the log was never initialized. Otherwise existing numbers are kept. Returns true
        // whenever reportUsage did, whatever the upload outcome.
        if(reportUsage()){
            String logText = new String(logFile.read(), StandardCharsets.UTF_8);
            if(serverSeqNo > localSeqNo || !initialized){
                if(uploadEntries(logText, true)) {
                    if(!initialized)
                        initialized = true;
                }
            }
            else {
                uploadEntries(logText, false);
            }
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the whole text: the existing content, then a line separator only if that content is
     * non-empty, then the new JSON line. The whole log is then rewritten through persistLog.
     * Always returns true, and failures are only logged at debug level.
     */
    private boolean appendEntry(String msg, long seqNo) {
        try {
            String log;
            StringBuilder sb = new StringBuilder();
            if(logFile.read() != null){
                log = new String(logFile.read(), StandardCharsets.UTF_8);
                sb.append(log);
            }
            else {
                log = new String();
            }
            UsageDataModel model = new UsageDataModel();
            model.setNo(seqNo);
            model.setStatus(msg);
            model.setTimestamp(Long.valueOf(Instant.now().toEpochMilli()).toString());
            if(!log.isEmpty())
                sb.append(System.lineSeparator());
            // The JSON keys come from UsageDataModel's getters, which include "no", the key
            // loadSequenceNumbers reads.
            JSONObject jObj = new JSONObject(model);
            sb.append(jObj.toString());
            persistLog(sb.toString());
        }
        catch (Exception ex){
            CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseManager.class,
                    "LicenseDataLog.message.usage.errorLocalLogging"));
        }
        return true;
    }

    /**
     * Without recount, lines numbered at or below serverSeqNo stay in the rewritten log but are
     * not sent, and the other lines are sent unchanged. With recount, every numbered line is
     * renumbered from serverSeqNo+1; with serverSeqNo 12, three lines become 13, 14 and 15. Blank
     * lines and lines without a number are left out of the rewritten log.
     */
    private Boolean uploadEntries(String text, Boolean recount){
        // iterate through lines of text and post them in batches
        StringBuilder sb = new StringBuilder();
        Long currentSeq = serverSeqNo;
        Boolean result = true;
        JSONArray arr = new JSONArray();
        try {
            // deserialize each line and process
            Scanner scanner = new Scanner(text);
            ObjectMapper mapper = new ObjectMapper();
            while (scanner.hasNextLine()) {
                String s = scanner.nextLine();
                if(s.length() == 0)
                    continue;
                UsageDataModel data = mapper.readValue(s, UsageDataModel.class);
                if(data.getNo() != null){
                    Long seqNo = data.getNo();
                    // keep lines the server already counted
                    if(seqNo <= currentSeq && !recount){
                        if(sb.length() != 0)
                            sb.append(System.lineSeparator());
                        sb.append(s);
                        continue;
                    }
                    if(!recount && seqNo >= currentSeq){
                        // keep the number of lines the server has not counted yet
                        if(sb.length() != 0)
                            sb.append(System.lineSeparator());
                        sb.append(s);
                    }
                    else {
                        // renumber the entry after the server's sequence
                        ++currentSeq;
                        data.setNo(currentSeq);
                        if(sb.length() != 0)
                            sb.append(System.lineSeparator());
                        sb.append(new JSONObject(data).toString());
                    }
                    // After one batch fails, later entries are no longer sent, although they are
                    // still kept in the rewritten log.
                    if(result){
                        // can make a bulk report
                        arr.put(new JSONObject(data));
                        // Flushes at every tenth entry and when the text has no further lines, so
                        // 23 new entries go out as batches of 10, 10 and 3.
                        if(arr.length() != 10 && scanner.hasNextLine())
                            continue;

                        result = sendBatch(arr);
                        arr = new JSONArray();
                    }
                }
            }
            scanner.close();
            // rebuild cache with new serial numbers
            persistLog(sb.toString());
            loadSequenceNumbers();
        } catch (Exception e) {
            CFLogs.LICENSINGDATA_LOG.info(RB.getString(LicenseManager.class,
                    "LicenseDataLog.message.usage.errorServerLogging"));
            return false;
        }
        return true;
    }

    /**
     * Wraps the batch with both identifiers and a fresh request id under "data". The grace
     * deadline is stored or cleared as in reportUsage. The seq in the reply is only logged and
     * never updates serverSeqNo.
     */
    private boolean sendBatch(JSONArray arr){
        // POSTs list of items
        ObjectMapper mapper = new ObjectMapper();
        JSONObject data = new JSONObject();
        JSONObject payload = new JSONObject();
        try {
            data.put("usage", arr);
            data.put("identifier", identifier);
            data.put("identifier_2", secondaryIdentifier);
            data.put("requestId", UUID.randomUUID().toString().toUpperCase());
            payload.put("data", data);
            LicenseHttpClient connector = new LicenseHttpClient();
            String result = connector.post("v2/usage", payload);
            String jarFolder = Paths.get(jarPath).getParent().toString();
            if (result != null) {
                if(gracePeriodEnabled){
                    if(UsageCacheTimer.isGraceActive() || UsageCacheTimer.hasGraceDeadline(jarFolder))
                        UsageCacheTimer.clearGraceDeadline(jarFolder);
                }
                JsonNode uObj = mapper.readTree(result);
                if(uObj.hasNonNull("data")){
                    if(uObj.get("data").hasNonNull("seq")){
                        CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseManager.class,
                                "LicenseDataLog.message.usage.serverSeqNo",
                                Long.valueOf(uObj.get("data").get("seq").asLong())));
                    }
                }
            }
            else {
                if (gracePeriodEnabled)
                    UsageCacheTimer.storeGraceDeadline(jarFolder,
                            Instant.now().toEpochMilli()
                                    + TimeUnit.MINUTES.toMillis(graceMinutes));
                return false;
            }
        }
        catch (Exception e){
            return false;
        }
        return true;
    }

    /**
     * The in-memory write always happens, and in a Lambda environment the method stops there.
     * Otherwise it deletes the plain licUsage.log file and stores the log as chunks in the usage
     * jar. The jarFile field is reassigned to the log path as part of this.
     */
    private void persistLog(String log){
        // write file to local memory
        logFile.write(log.getBytes());

        // save log region only for usual usage
        if(ServerlessUtil.isLambdaEnv())
            return;

        // remove the plain log file and store the log in the jar
        jarFile = new File(localLogPath.toString());
        if(jarFile.exists())
            jarFile.delete();
        try {
            Path jarFolder = Paths.get(jarPath).getParent();
            String[] inLog = splitIntoChunks(log);
            JarResourceWriter.writeChunks(1L, inLog, jarFolder.toString(), jarPath);
        }
        catch (Exception ex){
            CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseManager.class,
                    "LicenseDataLog.message.usage.errorLocalLogging"));
        }
    }

    /**
     * Cuts the text into chunks of 60000 characters, so 130000 characters become 60000, 60000 and
     * 10000. An empty string gives an empty array.
     */
    private String[] splitIntoChunks(String source){
        List<String> result = new ArrayList<>();
        Integer sizeChunk = 60000;
        for(int i = 0; i < source.length(); i += sizeChunk){
            result.add(source.substring(i, Math.min(i + sizeChunk, source.length())));
        }
        return result.toArray(new String[result.size()]);
    }

    private void onCreate(){
    }

    private void onDestroy(){
    }

    private long getInitialSeqNo(){
        return initialSeqNo;
    }

    private long getLocalSeqNo(){
        return localSeqNo;
    }

    private Path getLocalLogPath(){
        return localLogPath;
    }

    /**
     * Clears both local counters but leaves serverSeqNo unchanged.
     */
    private void resetSeqNumbers(){
        initialSeqNo = localSeqNo = 0;
    }
}
