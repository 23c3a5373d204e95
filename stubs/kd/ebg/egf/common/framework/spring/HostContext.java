/*
 * Stand-in for the gateway host's own Spring context: the database (H2, its URL from the setting
 * ebg.db.url, a file under target/ by default), which gets the project's schema and the stand-in
 * bank's at start, its JdbcTemplate, the attachment service and SpringContextUtil.
 */
package kd.ebg.egf.common.framework.spring;

import javax.sql.DataSource;

import kd.ebg.egf.common.framework.service.file.PayAttachmentService;
import kd.ebg.note.common.utils.SpringContextUtil;

import org.h2.jdbcx.JdbcConnectionPool;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

@Configuration
public class HostContext {

    public static ConfigurableApplicationContext start() {
        return new AnnotationConfigApplicationContext(HostContext.class);
    }

    /**
     * The default file is written at each commit (WRITE_DELAY=0), so that a run that ends right
     * after its last save keeps it.
     */
    @Bean
    public DataSource dataSource(Environment environment) {
        DataSource dataSource = JdbcConnectionPool.create(
                environment.getProperty("ebg.db.url", "jdbc:h2:file:./target/ebg-note;WRITE_DELAY=0"), "sa", "");
        DatabasePopulatorUtils.execute(new ResourceDatabasePopulator(
                new ClassPathResource("note-schema.sql"), new ClassPathResource("stub-bank-schema.sql")), dataSource);
        return dataSource;
    }

    @Bean
    public JdbcTemplate jdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Bean
    public PayAttachmentService payAttachmentService() {
        return new PayAttachmentService();
    }

    @Bean
    public SpringContextUtil springContextUtil() {
        return new SpringContextUtil();
    }
}
