package com.mivorio.dev686881.app880142;

/**
 * Receives the outcome of a stream's statistics lookup for one track.
 */
interface MediaTaskListener {
    /** The stream's statistics, or ShoutcastInfo.empty() when it has none. */
    void onShoutcastInfo(ShoutcastInfo aInfo);
    /**
     * The lookup failed. The codes -1 (the server answered with an HTML page that isn't the
     * statistics) and -3 (the server answered with something that isn't an HTML page at all) say
     * that this server has no statistics to give: a listener keeps aText, the stream's url, as the
     * screen's lastBadHtml so that the stream isn't asked again. Other codes (no answer, an HTTP
     * error) may pass, and leave lastBadHtml alone.
     */
    void onError(String aText, int aCode);
}
