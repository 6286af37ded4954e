/*
 * Exposes Robot Framework keywords for four on-behalf-of operations: registration, unregistration,
 * licence acquisition and licence release. Each operation has its own manager object. Every
 * operation follows the same cycle: a Define keyword creates a listener under a caller-chosen id,
 * one or more Call keywords send requests tied to that id, and a GetResults keyword turns a
 * timeout text into milliseconds, waits for the replies and returns them as a list. Each keyword
 * writes a structured log entry before delegating, with password values replaced by asterisks.
 * Unregistration and release also have keywords that send without a listener, so no replies are
 * collected for those requests.
 */
package com.selvolix.robotframework.ionbotlibrary.keywords;

import com.selvolix.jmix.logging.ILogger;
import com.selvolix.robotframework.ionbotlibrary.application.ITimeParser;
import com.selvolix.robotframework.ionbotlibrary.application.TimeParser;
import com.selvolix.robotframework.ionbotlibrary.base.IonBotLogFactory;
import com.selvolix.robotframework.ionbotlibrary.keywords.japi.LicOnBehalfOfDataStruct;
import com.selvolix.robotframework.ionbotlibrary.keywords.japi.RegOnBehalfOfDataStruct;
import com.selvolix.robotframework.ionbotlibrary.keywords.japi.ReleaseAuthenticatedLicenceManager;
import com.selvolix.robotframework.ionbotlibrary.keywords.japi.UnRegisterOnBehalfOfManager;
import com.selvolix.robotframework.ionbotlibrary.keywords.japi.events.AcqLicOnBehalfOfEvt;
import com.selvolix.robotframework.ionbotlibrary.keywords.japi.events.RegOnBehalfOfEvt;
import com.selvolix.robotframework.ionbotlibrary.keywords.japi.events.RelLicOnBehalfOfEvt;
import com.selvolix.robotframework.ionbotlibrary.keywords.japi.events.UnRegOnBehalfOfEvt;

import java.util.List;

import org.robotframework.javalib.annotation.RobotKeyword;
import org.robotframework.javalib.annotation.RobotKeywords;

@RobotKeywords
public class JapiRepository {

    /**
     * Version and scope values under the names Robot Framework looks for. Where GLOBAL is applied
     * as the library scope, one instance serves the whole run, so a listener defined in one test
     * can still be called or read in a later test.
     */
    public static final String ROBOT_LIBRARY_VERSION = "0.0.1";
    public static final String ROBOT_LIBRARY_SCOPE = "GLOBAL";
    private static final String LOGGER_KEY = "JapiRepository";

    private final ILogger logger;
    private final ITimeParser timeParser;

    /**
     * Each manager keeps its own id-to-listener map, so the same listener id can be used
     * independently for each of the four operations.
     */
    private final RegOnBehalfOfDataStruct registerOnBehalOfManager;
    private final LicOnBehalfOfDataStruct acquireLicenseManager;
    private final UnRegisterOnBehalfOfManager unregisterOnBehalfManager;
    private final ReleaseAuthenticatedLicenceManager releaseLicenseManager;

    /**
     * Builds the default collaborators, with each manager starting with no listeners defined.
     */
    public JapiRepository() {
        this(
                new IonBotLogFactory().createLogger(),
                new TimeParser(),
                new RegOnBehalfOfDataStruct(),
                new LicOnBehalfOfDataStruct(),
                new UnRegisterOnBehalfOfManager(),
                new ReleaseAuthenticatedLicenceManager());
    }

    /**
     * Takes every collaborator from the caller, so another logger, time parser or manager can be
     * supplied. Nothing here checks for null, so a null argument only fails when a keyword first
     * uses it.
     */
    public JapiRepository(
            ILogger logger,
            ITimeParser timeParser,
            RegOnBehalfOfDataStruct registerOnBehalOfManager,
            LicOnBehalfOfDataStruct acquireLicenseManager,
            UnRegisterOnBehalfOfManager unregisterOnBehalfManager,
            ReleaseAuthenticatedLicenceManager releaseLicenseManager) {
        this.logger = logger;
        this.timeParser = timeParser;
        this.registerOnBehalOfManager = registerOnBehalOfManager;
        this.acquireLicenseManager = acquireLicenseManager;
        this.unregisterOnBehalfManager = unregisterOnBehalfManager;
        this.releaseLicenseManager = releaseLicenseManager;
    }

    /**
     * Creates a fresh registration listener under lnerId. Defining an id that already exists
     * replaces the earlier listener in the map, and the replies held by the earlier one can no
     * longer be fetched.
     */
    @RobotKeyword
    public void APIRegOnBehalfOfListenerDefine(String lnerId) {
        logger.key("RegisterOnBehalfOf")
                .action("Define")
                .token("Listener", lnerId)
                .end();

        registerOnBehalOfManager.defineListener(lnerId);
    }

    /**
     * MKVAPI RegisterOnBehalfOf
     *
     * Example:
     *
     * <pre>{@code
     * | APIRegOnBehalfOfListenerDefine      |                  | listId          |
     * | APIRegOnBehalfOfListenerCall        | listId           | bo_app_id       | user | password | license |
     *
     * }</pre>
     */
    @RobotKeyword
    public void APIRegOnBehalfOfListenerCall(
            String lnerId, String component, String user, String password, String license) {
        // Only the password is masked in the log; the real value is still passed on to the
        // manager. The listener must have been defined first, otherwise the manager throws
        // IllegalArgumentException.
        logger.key("RegisterOnBehalfOf")
                .action("Call")
                .token("Listener", lnerId)
                .token("Component", component)
                .token("User", user)
                .token("Password", "******")
                .token("License", license)
                .end();

        registerOnBehalOfManager.sendRequest(lnerId, component, user, password, license);
    }

    @RobotKeyword
    public void APIRegOnBehalfOfListenerCallWithPasswordChange(
            String lnerId,
            String component,
            String user,
            String password,
            String newPassword,
            String license) {
        // Also passes newPassword, and because it is not null the manager picks the
        // password-changing registerOnBehalfOf overload. Both passwords appear as asterisks in the
        // log.
        logger.key("RegisterOnBehalfOf")
                .action("Call With Password Change")
                .token("Listener", lnerId)
                .token("Component", component)
                .token("User", user)
                .token("Password", "******")
                .token("New Password", "******")
                .token("License", license)
                .end();

        registerOnBehalOfManager.sendRequest(lnerId, component, user, password, newPassword, license);
    }

    @RobotKeyword
    public List<RegOnBehalfOfEvt> APIRegOnBehalfOfListenerGetResults(String lnerId, String timeout) {
        // Logged before the wait starts. If the wait times out and throws, only this entry appears
        // and the later Get Results entry is never written.
        logger.key("RegisterOnBehalfOf")
                .action("Remove")
                .token("Listener", lnerId)
                .token("Timeout", timeout)
                .end();

        // The timeout text is converted to milliseconds by timeParser. The manager removes the
        // listener while fetching, so each defined id can be read once and must be defined again
        // before it can be reused.
        final long timeoutMs = timeParser.parse(timeout);
        final List<RegOnBehalfOfEvt> results = registerOnBehalOfManager.getListenerResults(lnerId, timeoutMs);

        logger.key("RegisterOnBehalfOf")
                .action("Get Results")
                .token("Listener", lnerId)
                .token("Timeout", timeout)
                .token("Results", results)
                .end();
        return results;
    }

    @RobotKeyword
    public void APIUnRegOnBehalfOf(String component, String token) {
        // Fire-and-forget unregistration. The manager receives a null listener id, so it calls the
        // platform without a listener and no reply can be fetched later.
        logger.key("UnRegisterOnBehalfOf")
                .action("Call")
                .token("Component", component)
                .token("Token", token)
                .end();

        // The manager expects the listener id, then the token, then the component, which is a
        // different order from this keyword's arguments.
        unregisterOnBehalfManager.sendRequest(null, token, component);
    }

    @RobotKeyword
    public void APIUnRegOnBehalfOfListenerDefine(String lnerId) {
        logger.key("UnRegisterOnBehalfOf")
                .action("Define")
                .token("Listener", lnerId)
                .end();

        unregisterOnBehalfManager.defineListener(lnerId);
    }

    @RobotKeyword
    public void APIUnRegOnBehalfOfListenerCall(String lnerId, String component, String token) {
        // Sends one unregistration tied to lnerId. Several calls may share one listener, and the
        // replies to all of them go to that listener's single collector.
        logger.key("UnRegisterOnBehalfOf")
                .action("Call")
                .token("Listener", lnerId)
                .token("Component", component)
                .token("Token", token)
                .end();

        unregisterOnBehalfManager.sendRequest(lnerId, token, component);
    }

    @RobotKeyword
    public List<UnRegOnBehalfOfEvt> APIUnRegOnBehalfOfListenerGetResults(
            String lnerId, String timeout) throws InterruptedException {
        logger.key("UnRegisterOnBehalfOf")
                .action("Remove")
                .token("Listener", lnerId)
                .token("Timeout", timeout)
                .end();

        // The same convert, wait and remove pattern as the registration results. Unlike the
        // registration path, which wraps InterruptedException, here the checked exception passes
        // straight through to Robot Framework.
        final long timeoutMs = timeParser.parse(timeout);
        final List<UnRegOnBehalfOfEvt> results =
                unregisterOnBehalfManager.getListenerResults(lnerId, timeoutMs);

        logger.key("UnRegisterOnBehalfOf")
                .action("Get Results")
                .token("Listener", lnerId)
                .token("Timeout", timeout)
                .token("Results", results)
                .end();
        return results;
    }

    @RobotKeyword
    public void APIAcquireByFeatureLicOnBehalfOfListenerDefine(String lnerId) {
        logger.key("AcquireByFeatureLicOnBehalfOf")
                .action("Define")
                .token("Listener", lnerId)
                .end();

        acquireLicenseManager.defineListener(lnerId);
    }

    @RobotKeyword
    public void APIAcquireByFeatureLicOnBehalfOfListenerCall(
            String lnerId, String token, String license, int numLicenses) {
        // The token is logged in full; only registration passwords are masked.
        logger.key("AcquireByFeatureLicOnBehalfOf")
                .action("Call")
                .token("Listener", lnerId)
                .token("License", license)
                .token("NumLicenses", numLicenses)
                .token("Token", token)
                .end();

        // A numLicenses of 1 makes the manager use lockOnBehalfOf, and any other count uses
        // acquireLicensesOnBehalfOf.
        acquireLicenseManager.sendRequest(lnerId, token, license, numLicenses);
    }

    @RobotKeyword
    public List<AcqLicOnBehalfOfEvt> APIAcquireByFeatureLicOnBehalfOfListenerGetResults(
            String lnerId, String timeout) throws InterruptedException {
        logger.key("AcquireByFeatureLicOnBehalfOf")
                .action("Remove")
                .token("Listener", lnerId)
                .token("Timeout", timeout)
                .end();

        // Returns only the acquisition events that matched a token and licence requested through
        // this listener. The listener id is removed from the manager by this call.
        final long timeoutMs = timeParser.parse(timeout);
        final List<AcqLicOnBehalfOfEvt> results =
                acquireLicenseManager.getResults(lnerId, timeoutMs);

        logger.key("AcquireByFeatureLicOnBehalfOf")
                .action("Get Results")
                .token("Listener", lnerId)
                .token("Timeout", timeout)
                .token("Results", results)
                .end();
        return results;
    }

    @RobotKeyword
    public void APIReleaseByFeatureLicOnBehalfOf(String token, String license, int numLicenses) {
        logger.key("ReleaseByFeatureLicOnBehalfOf")
                .action("Call")
                .token("License", license)
                .token("NumLicenses", numLicenses)
                .token("Token", token)
                .end();

        // Fire-and-forget release. With a null listener id the manager calls
        // releaseAuthenticatedLicense without a listener. A false return still raises
        // IllegalStateException, but no reply is collected.
        releaseLicenseManager.sendRequest(null, token, license, numLicenses);
    }

    @RobotKeyword
    public void APIReleaseByFeatureLicOnBehalfOfListenerDefine(String lnerId) {
        logger.key("ReleaseByFeatureLicOnBehalfOf")
                .action("Define")
                .token("Listener", lnerId)
                .end();

        releaseLicenseManager.defineListener(lnerId);
    }

    @RobotKeyword
    public void APIReleaseByFeatureLicOnBehalfOfListenerCall(
            String lnerId, String token, String license, int numLicenses) {
        logger.key("ReleaseByFeatureLicOnBehalfOf")
                .action("Call")
                .token("Listener", lnerId)
                .token("License", license)
                .token("NumLicenses", numLicenses)
                .token("Token", token)
                .end();

        // Release tied to lnerId. A count of exactly 1 selects the release overload without a
        // count; for example, numLicenses 3 goes through the overload that takes the count.
        releaseLicenseManager.sendRequest(lnerId, token, license, numLicenses);
    }

    @RobotKeyword
    public List<RelLicOnBehalfOfEvt> APIReleaseByFeatureLicOnBehalfOfGetResults(
            String lnerId, String timeout) throws InterruptedException {
        logger.key("ReleaseByFeatureLicOnBehalfOf")
                .action("Remove")
                .token("Listener", lnerId)
                .token("Timeout", timeout)
                .end();

        // Same timeout conversion and one-shot removal of the listener id as the other GetResults
        // keywords.
        final long timeoutMs = timeParser.parse(timeout);
        final List<RelLicOnBehalfOfEvt> results =
                releaseLicenseManager.getListenerResults(lnerId, timeoutMs);

        logger.key("ReleaseByFeatureLicOnBehalfOf")
                .action("Get Results")
                .token("Listener", lnerId)
                .token("Timeout", timeout)
                .token("Results", results)
                .end();
        return results;
    }
}
