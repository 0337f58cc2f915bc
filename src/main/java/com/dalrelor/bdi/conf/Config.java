package com.dalrelor.bdi.conf;

/**
 * Server addresses. The welder handler keeps no port, because cplogin re-roots its path and query
 * on the welder's own server.
 */
public class Config {

    public static final String WELDER_HANDLER_URL = "https://uk.service.example/bdi/welders";

    public static final String UPLOAD_URL = "https://uk.service.example/bdi/upload";

    public static final String BDI_OFFLINE_FIRMWARE_DOWNLOAD_URL = "https://uk.service.example/bdi/firmware";

    public static final String VERSION_CHECK_URL = "https://uk.service.example/bdi/version";

    public static final String MESSAGE_HANDLER_URL = "https://portal.example/bdi/messages";
}
