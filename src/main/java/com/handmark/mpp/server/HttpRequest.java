package com.handmark.mpp.server;

/**
 * A plain GET of the URL a subclass puts in mUrl, with no servlet parameters and no body.
 */
public class HttpRequest extends MppServerBase {

    public HttpRequest() {
        super();
        mDo_post = false;
    }

    @Override
    protected String TAG() {
        return "HttpRequest";
    }

    @Override
    protected String ConstructPOST() {
        return null;
    }
}
