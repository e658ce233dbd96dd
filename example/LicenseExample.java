/*
 * Runs the library's jobs in order against one database. It first executes the schema.sql resource
 * found beside GrantRepository through Jdbi, before any repository touches the database. It then
 * reads the instance ID and the trusted-grant count from a GrantRepository, takes and releases
 * cores through AllocationRepository, and appends and verifies audit events. The instance ID from
 * the first step is reused as the allocation holder and as the audit log's instance.
 */
import com.zenreza.license.audit.AuditEvent;
import com.zenreza.license.audit.AuditEventType;
import com.zenreza.license.audit.AuditLog;
import com.zenreza.license.db.GrantRepository;
import com.zenreza.license.db.LicenseDataSource;
import com.zenreza.license.enforcement.AllocationRepository;
import com.zenreza.license.jwt.KeyStore;
import com.zenreza.license.security.SecurityConfig;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jdbi.v3.core.Jdbi;

/**
 * Walks the library's jobs on one database: schema, instance ID, verified grants,
 * a pool of 8 cores and the audit log.
 *
 * <p>Arguments: [jdbcUrl [user [password]]]; the default is an H2 file under target/.
 */
public class LicenseExample {

    public static void main(String[] args) throws Exception {
        // With no arguments the URL is the absolute path of target/license-example behind
        // jdbc:h2:, so it is independent of how the relative path would later be resolved.
        String url = args.length > 0 ? args[0]
                : "jdbc:h2:" + Path.of("target", "license-example").toAbsolutePath();
        // A missing user or password falls back to an empty string, so passing only a URL still
        // connects with empty credentials.
        String user = args.length > 1 ? args[1] : "";
        String password = args.length > 2 ? args[2] : "";

        try (InputStream in = GrantRepository.class.getResourceAsStream("schema.sql")) {
            String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // useHandle opens one handle, runs the whole script through it and closes the handle
            // afterwards.
            Jdbi.create(url, user, password).useHandle(h -> h.createScript(schema).execute());
        }

        // No key is trusted here, so no stored grant passes the license check.
        GrantRepository grants = new GrantRepository(new LicenseDataSource(url, user, password),
                new KeyStore(Map.of()), new SecurityConfig(Map.of()));
        String instanceId = grants.getInstanceId();
        System.out.println("instance ID: " + instanceId);
        System.out.println("trusted grants: " + grants.findAll().size());

        AllocationRepository pool = new AllocationRepository(url, user, password, 60);
        // The printed labels read the last two arguments as cores asked for and cores in the pool:
        // here 4 of 8 for this instance.
        var first = pool.allocate("example-grant", instanceId, 4, 8);
        System.out.println("4 of 8 cores: " + first.outcome());
        // A second holder asks for 6 of the same 8. With the first 4 still held, that makes 10
        // against 8; the print shows the outcome and the usage the decision saw.
        var second = pool.allocate("example-grant", "other-instance", 6, 8);
        System.out.println("6 more: " + second.outcome() + " (" + second.usedAtDecision() + " in use)");
        System.out.println("released: " + pool.release("example-grant", instanceId));

        // The MAC address is null, so append stamps null on each event and the hash writes that
        // field as "-".
        AuditLog audit = new AuditLog(url, user, password, instanceId, null);
        // Both events go in one append call, so they get consecutive sequence numbers and are
        // stored in one transaction.
        audit.append(List.of(event(AuditEventType.ALLOCATED), event(AuditEventType.QUOTA_EXCEEDED)));
        System.out.println("audit chain: " + audit.verify());
        System.out.println("ALLOCATED events: " + audit.count("example-grant", AuditEventType.ALLOCATED));
    }

    /**
     * Sets only the grant ID and type; append fills the chain fields, and it needs a non-null type
     * because it calls name() on it.
     */
    private static AuditEvent event(AuditEventType type) {
        AuditEvent e = new AuditEvent();
        e.setGrantId("example-grant");
        e.setEventType(type);
        return e;
    }
}
