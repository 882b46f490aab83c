package ru.ok.api.utils;

import java.util.Collections;
import java.util.List;

/**
 * API servers the debug "server" setting picks from by index (AccountUtils.getServerUrl).
 */
public final class ApiServers {

    private ApiServers() {
    }

    public static final class Hosts {
        public static final String PRODUCTION = "https://api.ok.ru/";

        /**
         * Index 0 is the production server, the default of the setting.
         */
        public static final List<String> URLS = Collections.singletonList(PRODUCTION);

        private Hosts() {
        }
    }
}
