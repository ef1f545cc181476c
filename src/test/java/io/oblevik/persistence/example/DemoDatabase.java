package io.oblevik.persistence.example;

import io.oblevik.persistence.cache.MapBundleCache;
import io.oblevik.persistence.factory.OblevikPersistenceFactory;
import io.oblevik.persistence.service.BundleService;

import java.util.UUID;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * A fresh in-memory H2 database with the library's schema and the "demo" definition.
 */
public final class DemoDatabase {

    /**
     * The "demo" definition as definition text.
     */
    public static final String DEFINITION_TEXT = """
            def /Policy table bundle
              number string column policy_no
              note string
              persons Person*
              holder Person
              start date column start_date
              agent Agent
            def Person table person
              name string column name
              age integer column age
              nick string
            def Agent table agent
              name string column name
              licensed boolean column licensed
              email string
            """;

    private DemoDatabase() {
    }

    public static DataSource create() {
        JdbcDataSource ds = new JdbcDataSource();
        // VALUE is a column of the bundle table; lower-case names let metadata lookups match.
        ds.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE;DATABASE_TO_LOWER=TRUE");
        // Scripts run in the listed order: the library schema first, then the demo definition.
        new ResourceDatabasePopulator(
                new ClassPathResource("oblevik-persistence-schema.sql"),
                new ClassPathResource("demo-definition.sql")).execute(ds);
        return ds;
    }

    /**
     * The "demo" profile's service on a fresh database, with a bundle cache of its own.
     */
    public static BundleService service() {
        OblevikPersistenceFactory factory = new OblevikPersistenceFactory();
        factory.setDataSource(create());
        factory.setDefaultProfile("demo");
        // Each service gets its own cache, so services never share cached bundles.
        factory.setCache(new MapBundleCache());
        return factory.create();
    }

}
