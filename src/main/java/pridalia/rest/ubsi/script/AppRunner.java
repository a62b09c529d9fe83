/*
 * Runs once after the Spring context starts. It clamps the configured token timeout into the range
 * 1 to 60 and stores it in Token.timeout, then calls Starter.startup with the server port and
 * context path and logs the URL it returns.
 */
package pridalia.rest.ubsi.script;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

import pridalia.ubsi.rest.Starter;

@Component
public class AppRunner implements ApplicationRunner{
    @Value("${server.servlet.context-path}")
    String contextPath;
    @Value("${server.port}")
    int port;
    @Value("${rus.token.timeout}")
    int timeout;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // Out-of-range values are pulled to the nearest bound, so 0 becomes 1 and 90 becomes 60.
        if (timeout < 1)
            Token.timeout = 1;
        else if (timeout > 60)
            Token.timeout = 60;
        else
            Token.timeout = timeout;

        String url = Starter.startup(".", false, port, contextPath);
        LoggerFactory.getLogger(AppRunner.class).info("startup -> " + url);
    }
}
