/*
 * Runs each database-backed processor end to end. serve starts an HTTP server that hands out one
 * document per id, and harvest writes two properties files: one for the harvester, pointing
 * baseURL at that server, and one for the processor, pointing dbUrl at this test's H2 database.
 * java then starts the harvester main class with both files and a file of reference ids, and
 * returns its exit status and output as a Run. The assertions read back the rows the processor
 * wrote through rows, or, for Oracle Financials, the file of recorded calls.
 */
package edu.stanford.processor;

import static edu.stanford.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import edu.stanford.TestSupport.Run;

/**
 * The database processors, each started by a harvester in file mode on the stand-in database.
 */
class DatabaseProcessorsTest {

  /**
   * JUnit gives each test a fresh directory, and the properties files, the refids file and the
   * database all live in it, so no test sees another's data.
   */
  @TempDir
  Path dir;

  /**
   * This is the JDBC URL returned by h2 for dir; it is passed to the processor as both dbUrl and
   * dbSID and is also used by sql and rows.
   */
  String db;
  /**
   * harvest sets this field, and it stays null when a test, such as the coursework one, starts no
   * document server, which is why stop checks it.
   */
  HttpServer server;

  @BeforeEach
  void database() throws Exception {
    db = h2(dir);
  }

  @AfterEach
  void stop() {
    if (server != null) {
      // A delay of 0 stops the server at once, so its port is free before the next test.
      server.stop(0);
    }
  }

  /** Serves the documents and runs the harvester on their ids; returns its output. */
  private String harvest(String mainClass, String harvesterProps, String processorProps, Map<String, String> docs,
      String refids) throws Exception {
    server = serve(docs);
    // LOG4J comes first so the harvester's log lines reach the captured output that some
    // assertions search.
    Path harvester = write(dir.resolve("harvester.properties"), LOG4J + "baseURL=" + baseUrl(server) + "\n"
        + harvesterProps);
    Path processor = write(dir.resolve("processor.properties"), "dbDriver=org.h2.Driver\ndbUser=sa\ndbUrl=" + db
        + "\ndbSID=" + db + "\n" + processorProps);
    Run run = java(mainClass, harvester.toString(), processor.toString(), write(dir.resolve("refids"), refids).toString());
    // The output is used as the failure message, so a nonzero exit shows the harvester's log.
    assertEquals(0, run.status, run.output);
    return run.output;
  }

  private void sql(String sql) throws Exception {
    // User sa with an empty password matches the dbUser given to the processor, and both the
    // connection and the statement close after the one statement runs.
    try (Connection conn = DriverManager.getConnection(db, "sa", ""); Statement stmt = conn.createStatement()) {
      stmt.execute(sql);
    }
  }

  /**
   * roid is "RO-" plus the admin id, and the scope text is the admin id plus " scope", so A2 gives
   * roid RO-A2 and the text "A2 scope"; the PeopleSoft SA and Oracle Financials rows expect
   * exactly these derived values.
   */
  private static String privilege(String entitlement, String adminid, String limits) {
    return "<privilege entitlement=\"" + entitlement + "\"><scope adminid=\"" + adminid + "\" roid=\"RO-" + adminid
        + "\">" + adminid + " scope</scope>" + limits + "</privilege>";
  }

  private static String domain(String id, String privileges) {
    return "<domain id=\"" + id + "\">" + privileges + "</domain>";
  }

  /**
   * One limit with two values, used to show that processors write one row per limit value.
   */
  private static final String TWO_VALUES = "<limit id=\"lim\"><value type=\"T\">v1</value><value type=\"T\">v2</value></limit>";

  @Test
  void iSpaceWritesWRAndN() throws Exception {
    // dave and erin already have rows before the run, so the expected result shows what happens to
    // rows that exist already.
    sql("INSERT INTO ispc_can_edit VALUES ('dave', 'R')");
    sql("INSERT INTO ispc_can_edit VALUES ('erin', 'W')");
    harvest("edu.stanford.harvester.Harvester", "authDomain=ispace\n",
        "processor=edu.stanford.processor.authority.ISpaceProcessor\n", Map.of(
            "ada", privileges("ada", "1", "Ada", domain("ispace", privilege("ispace:coordinator", "A", "")
                + privilege("ispace:user", "A", ""))),
            "alan", privileges("alan", "2", "Alan", domain("ispace", privilege("ispace:user", "A", ""))),
            "carl", privileges("carl", "3", "Carl", domain("other", privilege("ispace:coordinator", "A", ""))),
            "dave", privileges("dave", "4", "Dave", domain("ispace", privilege("ispace:other", "A", ""))),
            "erin", privileges("erin", "5", "Erin", domain("ispace", privilege("ispace:coordinator", "A", "")))),
        "ada\nalan\ncarl\ndave\nerin\n");

    // coordinator gives W even when user is also held, user alone gives R, and any other ispace
    // entitlement gives N; carl's privilege is outside the ispace domain, so he gets no row, and
    // dave's earlier R becomes a single N row rather than a second row.
    assertEquals(List.of("ada|W", "alan|R", "dave|N", "erin|W"),
        rows(db, "SELECT user_id, rw FROM ispc_can_edit ORDER BY user_id"));
  }

  @Test
  void peopleSoftSAWritesARowPerPrivilegeOrLimitValue() throws Exception {
    harvest("edu.stanford.harvester.Harvester", "authDomain=hr\n",
        "processor=edu.stanford.processor.authority.PeopleSoftSAProcessor\n", Map.of(
            "ada", privileges("ada", "1", "Ada", domain("hr:ps", privilege("hr:view", "A1", "")
                + privilege("hr:edit", "A2", TWO_VALUES)) + domain("fin", privilege("fin:x", "A3", "")))),
        "ada\n");

    // hr:edit's two limit values give two rows that differ only in the value column, while
    // hr:view, which has no limits, gives one row with null limit columns. fin:x is missing
    // because authDomain=hr leaves the fin domain out. PROCESSED starts as N and STF_AUTH_SCOPE
    // holds xxx.
    assertEquals(List.of(
        "hr:ps|ada|1|Ada|hr:edit|A2 scope|A2|null|lim|T|v1|N|xxx",
        "hr:ps|ada|1|Ada|hr:edit|A2 scope|A2|null|lim|T|v2|N|xxx",
        "hr:ps|ada|1|Ada|hr:view|A1 scope|A1|null|null|null|null|N|xxx"),
        rows(db, "SELECT STF_AUTH_DOMAIN_ID, OPRID, EMPLID, NAME, STF_AUTH_ENTITLEID, STF_AUTH_PRVLMTRO,"
            + " STF_AUTH_PRVSCPSY, STF_AUTH_PRVLMTOR, STF_AUTH_PRVLMTID, STF_AUTH_PRVLMTVTY, STF_AUTH_PRVLMTVTX,"
            + " PROCESSED, STF_AUTH_SCOPE FROM SYSADM.PS_STF_AUTH_XMLIN ORDER BY 5, 11"));
  }

  @Test
  void pinnacleWritesARowPerPrivilegeOrLimitValueAndNoneWithoutEntitlement() throws Exception {
    harvest("edu.stanford.harvester.Harvester", "authDomain=pinn\n",
        "processor=edu.stanford.processor.authority.PinnacleProcessor\n", Map.of(
            "ada", privileges("ada", "1", "Ada", domain("pinnacle", privilege("pinn:view", "A1", "")
                + privilege("pinn:edit", "A2", TWO_VALUES))),
            "alan", privileges("alan", "2", "Alan", domain("pinnacle", "<privilege><scope adminid=\"B9\"/></privilege>"))),
        "ada\nalan\n");

    // alan's privilege has no entitlement attribute, which the processor records as NONE next to
    // his scope admin id B9; ada gets one row per limit value, as in the SA case.
    assertEquals(List.of("ada|1|Ada|pinn:edit|A2|v1", "ada|1|Ada|pinn:edit|A2|v2", "ada|1|Ada|pinn:view|A1|null",
        "alan|2|Alan|NONE|B9|null"), rows(db, "SELECT * FROM PINN_CUSTOM.AUTH_MGR_FEED ORDER BY 1, 4, 6"));
  }

  @Test
  void rm3FiltersEntitlementsAndRevokesWhenNoneIsLeft() throws Exception {
    // entitlementIds lists text to keep: report_viewer keeps rm3:finance_report_viewer and ADMIN
    // keeps rm3:hr_admin, while rm3:hr_other matches neither.
    harvest("edu.stanford.authority.harvester.Harvester", "authDomain=rm3\n",
        "processor=edu.stanford.processor.authority.rm3Processor\nentitlementIds=report_viewer,ADMIN\n", Map.of(
            "ada", privileges("ada", "1", "Ada", domain("rm3", privilege("rm3:finance_report_viewer", "A1", TWO_VALUES)
                + privilege("rm3:hr_admin", "A2", "") + privilege("rm3:hr_other", "A3", ""))),
            "alan", privileges("alan", "2", "Alan", domain("rm3", privilege("rm3:hr_other", "A3", "")))),
        "ada\nalan\n");

    // The rows show case-insensitive matching (ADMIN keeps hr_admin). The text before the first
    // underscore becomes USERGROUP, and the rest, with spaces for underscores, becomes
    // ENTITLEMENT_ID. The limit values v1 and v2 appear upper-cased as AUTHORITY_SCOPE. alan keeps
    // nothing, so he gets one row with OP_TYPE D and null fields.
    assertEquals(List.of(
        "ada|1|Ada|admin|null|hr|null|A2|N",
        "ada|1|Ada|report viewer|V1|finance|null|A1|N",
        "ada|1|Ada|report viewer|V2|finance|null|A1|N",
        "alan|2|Alan|null|null|null|D|null|N"),
        rows(db, "SELECT SUNETID, UNIVID, NAME, ENTITLEMENT_ID, AUTHORITY_SCOPE, USERGROUP, OP_TYPE, ADMIN_ID, STATUS"
            + " FROM BO_USER_INPUT ORDER BY 1, 4, 5"));
  }

  @Test
  void courseworkWritesAWaitingRowPerReferenceId() throws Exception {
    // No document server is started, and the harvester file holds only the logging settings.
    Path harvester = write(dir.resolve("harvester.properties"), LOG4J);
    Path processor = write(dir.resolve("processor.properties"), "processor=edu.stanford.processor.person.CourseworkProcessor\n"
        + "dbDriver=org.h2.Driver\ndbUrl=" + db + "\ndbUser=sa\nactorId=actor\nchannel=course\n");

    // The refids file has a blank line between c1 and c2; that line produces the logged error and
    // no row, and the run still exits 0.
    Run run = java("edu.stanford.harvester.Harvester2", harvester.toString(), processor.toString(),
        write(dir.resolve("refids"), "c1\n\nc2\n").toString());

    assertEquals(0, run.status, run.output);
    assertTrue(run.output.contains("ERROR CourseworkProcessor - No REFID in Event"), run.output);
    // The IDs run 1 and 2 with no gap for the blank line. Each row is waiting with no failures,
    // its creator comes from dbUser, and its actor and channel come from the processor properties.
    assertEquals(List.of("1|c1|waiting|sa|actor|course|0", "2|c2|waiting|sa|actor|course|0"),
        rows(db, "SELECT ID, REF, STATUS, CREATOR_ID, ACTOR_ID, CHANNEL, FAIL_COUNT FROM stan_events ORDER BY ID"));
  }

  @Test
  void oracleFinancialsCallsThePackageWithTwelveValues() throws Exception {
    // The assertion expects the configured driver to have written each prepared call, with its
    // twelve parameters, as one line in this file.
    Path calls = dir.resolve("calls.txt");
    String approval = "<limit id=\"financial:approval_limit\"><value type=\"N\">500</value></limit>";
    String pta = "<limit id=\"financial:scope\"><value type=\"PTA\">1-2-3</value><value type=\"PTA\">4-5-6</value></limit>";
    String designation = "<designation><privilege entitlement=\"financial:acting_approver\"><person sunetid=\"bob\"/>"
        + "</privilege></designation>";
    harvest("edu.stanford.harvester.Harvester", "authDomain=financial\n",
        "processor=edu.stanford.processor.authority.OracleFinancialsProcessor\ndbDriver=oraclestandin.OracleStandInDriver\n"
            + "dbUrl=jdbc:oracle-stand-in:" + calls + "\n", Map.of(
            "ada", privileges("ada", "1", "Ada", domain("financial", privilege("financial_gl:approve", "A1", pta + approval)
                + privilege("financial_ap:enter", "A2", "")) + designation),
            "alan", privileges("alan", "2", "Alan", "")),
        "ada\nalan\n");

    String call = "begin xxdl_registry_int.insert_au_intf_tables(?,?,?,?,?,?,?,?,?,?,?,?); end; ";
    // financial_gl:approve has two PTA values, so it gives two calls that share the approval limit
    // 500. financial_ap:enter has no limits, so its type is ORGANIZATION and its value is its
    // admin id A2. The text between financial_ and the colon and the text after the colon fill the
    // seventh and eighth slots, and bob from the designation fills the last slot of every ada
    // call. alan has no privileges, so his one call carries only his sunetid and univid.
    assertEquals(call + "[ada, 1, Ada, financial_gl:approve, RO-A1, A1, gl, approve, PTA, 1-2-3, 500, bob]\n"
        + call + "[ada, 1, Ada, financial_gl:approve, RO-A1, A1, gl, approve, PTA, 4-5-6, 500, bob]\n"
        + call + "[ada, 1, Ada, financial_ap:enter, RO-A2, A2, ap, enter, ORGANIZATION, A2, null, bob]\n"
        + call + "[alan, 2, null, null, null, null, null, null, null, null, null, null]\n", read(calls));
  }
}
