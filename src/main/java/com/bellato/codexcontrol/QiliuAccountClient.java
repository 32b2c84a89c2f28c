package com.bellato.codexcontrol;

import org.json.JSONObject;

/** Client of the account service: sign-in, the account's model catalog and the studio templates. */
final class QiliuAccountClient {
    private QiliuAccountClient() {}

    /** One catalog group of the account. */
    static final class Group {
    }

    static JSONObject studioTemplates(String accessToken) throws Exception {
        throw new UnsupportedOperationException("studioTemplates");
    }
}
